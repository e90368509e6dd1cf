/*
 * Builds ArgReaders for whole numbers, plain text and files; each turns the text given on the
 * command line into a value, or throws InvalidArgException carrying that text.
 */
package uk.co.braleria.yago.util;

import java.io.File;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;

/**
 * readers for the common kinds of value
 */
public class DefaultArgReaders {

	public static ArgReader<Integer> createIntReader() {
		return new ArgReader<Integer>() {
			public Integer readArg(String argValue) throws InvalidArgException {
				try {
					// The trim lets " 42 " read as 42; text outside the int range, such as
					// 3000000000, also fails as not a whole number.
					return Integer.valueOf(argValue.trim());
				} catch (NumberFormatException e) {
					throw new InvalidArgException("not a whole number", argValue);
				}
			}
		};
	}

	public static ArgReader<String> createStringReader() {
		return new ArgReader<String>() {
			public String readArg(String argValue) {
				return argValue;
			}
		};
	}

	/** @param mustExist when true the file must already exist */
	public static ArgReader<File> createFileReader(final boolean mustExist) {
		return new ArgReader<File>() {
			public File readArg(String argValue) throws InvalidArgException {
				File f = new File(argValue);
				// With mustExist false any path is accepted, even one not yet created, such as an
				// output file.
				if (mustExist && !f.exists()) {
					throw new InvalidArgException("file doesn't exist", argValue);
				}
				return f;
			}
		};
	}
}
