/*
 * Checked exception naming a command-line option and the value given to it, alongside a message.
 */
package uk.co.braleria.images.gui.map;

public class InvalidArgException extends Exception {

	private String arg;
	private String argName;

	public InvalidArgException(String argName, String arg, String message)
	{
		super(message);
		this.arg=arg;
		this.argName=argName;

	}

	public String getArgValue() {
		return arg;
	}

	public String getArgName() {
		return argName;
	}

}
