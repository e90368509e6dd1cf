/*
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.ForwardSeekableStream: an InputStream, for JAI.create("stream", ...).
 */
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * JAI's can seek forward; this one cannot.
 */
public class ForwardSeekableStream extends FilterInputStream {

	public ForwardSeekableStream(InputStream src) {
		super(src);
	}
}
