/*
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.FileSeekableStream: reads a file, for JAI.create("stream", ...).
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Unlike JAI's, this cannot seek; it reads forward only.
 */
public class FileSeekableStream extends FilterInputStream {

	public FileSeekableStream(File file) throws IOException {
		super(new FileInputStream(file));
	}
}
