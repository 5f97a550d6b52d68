package com.welmebex.jnetstream.io;

import java.io.EOFException;

/**
 * Thrown when a packet stream ends before its first packet record.
 */
public class EOPacketStream extends EOFException {

	private static final long serialVersionUID = 1L;

	public EOPacketStream(String message) {
		super(message);
	}
}
