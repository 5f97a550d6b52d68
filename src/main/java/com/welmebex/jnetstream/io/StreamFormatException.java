package com.welmebex.jnetstream.io;

import java.io.IOException;

/**
 * Thrown when a stream's header is of no known capture file format.
 */
public class StreamFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	public StreamFormatException(String message) {
		super(message);
	}
}
