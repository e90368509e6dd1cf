package uk.co.braleria.yago;

/**
 * a word on the command line that is not an option, read in the order the arguments are given
 */
public class Argument<T> {

	private final boolean required;
	private final ArgReader<T> reader;
	private final String name;
	private final String description;
	private T argValue;
	private boolean set;

	public Argument(boolean required, ArgReader<T> reader, String name, String description) {
		this.required = required;
		this.reader = reader;
		this.name = name;
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSet() {
		return set;
	}

	public T getArgValue() {
		return argValue;
	}

	/** clears the value read by an earlier parse */
	public void reset() {
		set = false;
		argValue = null;
	}

	/** false for a flag, which takes no value */
	public boolean hasReader() {
		return reader != null;
	}

	/** reads the value through this argument's reader; a flag is just set */
	public void read(String value) throws InvalidArgException {
		if (reader != null) {
			argValue = reader.readArg(value);
		}
		set = true;
	}
}
