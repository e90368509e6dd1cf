/*
 * Checked exception that keeps the reference string that could not be resolved, next to its
 * message and optional cause.
 */
package uk.co.braleria.images.gui.map;

public class CannotResolveReferenceException extends Exception
{
	String ref;
	public CannotResolveReferenceException(String ref, String s) 
	{
		super(s);
		this.ref=ref;
	}

	public CannotResolveReferenceException(String ref, String string, Throwable t) 
	{
		super(string,t);
		this.ref=ref;
	}

	public String getReference() {
		return ref;
	}

}
