package uk.co.braleria.yago;

/**
 * thrown by an ArgReader when the text given can't be turned into a value
 */
public class InvalidArgException extends Exception {

	private final String argValue;

	public InvalidArgException(String message, String argValue) {
		super(message);
		this.argValue = argValue;
	}

	public String getArgValue() {
		return argValue;
	}
}
