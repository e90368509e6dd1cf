package uk.co.braleria.yago;

/**
 * turns the text given for an option or argument into its value
 */
public interface ArgReader<T> {

	T readArg(String argValue) throws InvalidArgException;
}
