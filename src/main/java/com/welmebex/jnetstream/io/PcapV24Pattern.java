package com.welmebex.jnetstream.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Pattern matching PCAP format which uses big endian byte ordering.
 */
class PcapV24Pattern extends RandomAccessCaptureFile.Pattern {

	public boolean match(RandomAccessFile in) throws IOException {
		int now = (int) (System.currentTimeMillis() / 1000);

		boolean found = false;

		// Big-endian fields are read directly with readInt.
		int value = in.readInt();
		// Timestamps later than the current time are rejected.
		if (value < 0 || value > now) { // Time sec out of range
			in.seek(in.getFilePointer() - 4);
			return found; // Not a header match
		}

		value = in.readInt();
		if (value < 0 || value > 9999990) { // Time usec out of range
			in.seek(in.getFilePointer() - 8);
			return found; // Not a header match
		}

		length = in.readInt();
		if (length <= 8 || length > 1524) { // Length is out of range
			in.seek(in.getFilePointer() - 12);
			return found; // Not a header match
		}

		value = in.readInt();
		if (value <= 8 || value > 1524) { // orig length is out of range
			in.seek(in.getFilePointer() - 16);
			return found; // Not a header match
		}

		/*
		 * Match found, be sure to seek back so we can process the record
		 * without any further seeks.
		 */
		in.seek(in.getFilePointer() - 16);
		// The pointer was moved back 16 bytes to the record start.
		found = true;
		return found;
	}

	PcapV24Pattern() {
	}

	public int getRecordLength() {
		// Captured length plus the 16-byte header; 60 becomes 76.
		return length + 16;
	}

}
