package com.welmebex.jnetstream.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A pattern that recognises the start of a record header in a capture file by
 * the ranges of its fields.
 */
public interface HeuristicPattern {

	/**
	 * Checks whether a record header starts at the file's current position. The
	 * file pointer is left at that position whether or not it matches.
	 * 
	 * @param in
	 *            the file to read from
	 * @return true if a record header starts here
	 * @throws IOException
	 *             EOFException if the file ends inside the tested header
	 */
	public boolean match(RandomAccessFile in) throws IOException;

	/**
	 * To be called only if pattern was actually matched
	 * 
	 * @return the length in bytes of the matched record
	 */
	public int getRecordLength();

	/**
	 * @return the max record length in bytes that the pattern accepts
	 */
	public long getMaxRecordLength();
}
