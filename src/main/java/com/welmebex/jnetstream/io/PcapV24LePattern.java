package com.welmebex.jnetstream.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Pattern matching PCAP format which uses little endian byte ordering.
 */
class PcapV24LePattern extends RandomAccessCaptureFile.Pattern {

	public boolean match(RandomAccessFile in) throws IOException {
		int now = (int) (System.currentTimeMillis() / 1000);

		boolean found = false;

		// Fields are little-endian but readInt reads big-endian, so each value is byte-swapped.
		int value = RandomAccessCaptureFile.swapBytes(in.readInt());
		if (value < 0 || value > now) { // Time sec out of range
			// Every rejection seeks back by the bytes read so far, leaving the pointer where it
			// started.
			in.seek(in.getFilePointer() - 4);
			return found; // Not a header match
		}

		value = RandomAccessCaptureFile.swapBytes(in.readInt());
		if (value < 0 || value > 9999990) { // Time usec out of range
			in.seek(in.getFilePointer() - 8);
			return found; // Not a header match
		}

		length = RandomAccessCaptureFile.swapBytes(in.readInt());
		// Accepts captured lengths 9 to 1524; length keeps the value even when rejected.
		if (length <= 8 || length > 1524) { // Length is out of range
			in.seek(in.getFilePointer() - 12);
			return found; // Not a header match
		}

		value = RandomAccessCaptureFile.swapBytes(in.readInt());
		if (value <= 8 || value > 1524) { // orig length is out of range
			in.seek(in.getFilePointer() - 16);
			return found; // Not a header match
		}

		/*
		 * Match found, be sure to seek back so we can process the record
		 * without any further seeks.
		 */
		in.seek(in.getFilePointer() - 16);
		found = true;
		return found;
	}

	PcapV24LePattern() {
	}

	public int getRecordLength() {
		// Captured length plus the 16-byte header; 100 becomes 116.
		return length + 16;
	}

}
