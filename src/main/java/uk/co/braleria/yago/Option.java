package uk.co.braleria.yago;

/**
 * a command line option: given as -name (or, where it has them, -c / --longname),
 * followed by its value when it has an ArgReader; without one it is a flag.
 */
public class Option<T> extends Argument<T> {

	private final Character shortChar;
	private final String longName;

	public Option(String name, boolean required, char shortChar, String longName, ArgReader<T> reader, String description) {
		super(required, reader, name, description);
		this.shortChar = shortChar;
		this.longName = longName;
	}

	public Option(String name, boolean required, ArgReader<T> reader, String description) {
		super(required, reader, name, description);
		this.shortChar = null;
		this.longName = null;
	}

	public Option(String name, boolean required, String description) {
		this(name, required, null, description);
	}

	/** true when word, with its dashes stripped, names this option */
	public boolean isNamedBy(String word) {
		if (longName == null) {
			return getName().equals(word);
		}
		return word.equals(longName) || word.equals(String.valueOf(shortChar));
	}

	/** the way the option is given on the command line, e.g. "-c, --cachesize" */
	public String getSwitches() {
		return longName == null ? "-" + getName() : "-" + shortChar + ", --" + longName;
	}
}
