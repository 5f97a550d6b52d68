package com.welmebex.jnetstream.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Pattern matching the SnoopV2 format.
 */
class SnoopV2Pattern extends RandomAccessCaptureFile.Pattern {

	public boolean match(RandomAccessFile in) throws IOException {
		int now = (int) (System.currentTimeMillis() / 1000);

		boolean found = false;

		// Header order read here: original length, included length, record length, drops, seconds,
		// microseconds.
		int value = in.readInt();
		if (value <= 8 || value > 1524) { // orig length out of range
			in.seek(in.getFilePointer() - 4);
			return found; // Not a header match
		}

		value = in.readInt();
		if (value <= 8 || value > 1524) { // incl length out of range
			in.seek(in.getFilePointer() - 8);
			return found; // Not a header match
		}

		length = in.readInt();
		// Record length may reach 1600, beyond the 1540 from getMaxRecordLength().
		if (length <= 8 || length > 1600) { // rec length out of range
			in.seek(in.getFilePointer() - 12);
			return found; // Not a header match
		}

		value = in.readInt();
		// Negative drops rewind 16 bytes and fall through with found still false.
		if (value < 0) { // cumulative drops is less then zero
			in.seek(in.getFilePointer() - 16);
		} else {

			value = in.readInt();
			if (value < 0 || value > now) { // timestamp seconds is out of range
				in.seek(in.getFilePointer() - 20);
				return found; // Not a header match
			}

			value = in.readInt();
			if (value < 0 || value > 9999990) { // timestamp usec is out of range
				in.seek(in.getFilePointer() - 24);
				return found; // Not a header match
			}

			/*
			 * Match found, be sure to seek back so we can process the
			 * record without any further seeks.
			 */
			in.seek(in.getFilePointer() - 24);
			// All 24 header bytes were rewound.
			found = true;
		}
		return found;
	}

	SnoopV2Pattern() {
	}

	public int getRecordLength() {
		// The record length field already covers the whole record, so nothing is added.
		return length;
	}
}
