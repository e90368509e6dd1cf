package uk.co.braleria.images;

/**
 * Checked exception holding only a message, passed to Exception's constructor.
 */
public class UsageException extends Exception {

	public UsageException(String message) {
		super(message);
	}

}
