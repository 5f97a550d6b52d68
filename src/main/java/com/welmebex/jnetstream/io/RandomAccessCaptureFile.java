package com.welmebex.jnetstream.io;

import com.welmebex.jnetstream.npl.SyntaxError;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A random access capture file. This class will attempt to interpret the contents of
 * a capture file as recoded by a third party sniffer such as ngrep, ethereal,
 * tcpdump, etc. The application of this api is to perform random IO on the
 * contents of the file. The classic use would be to seek half-way into a 4Gig
 * file and attempt to locate the start of a record. The record can then be
 * parsed, finding out exactly what time-stamp was recorded and then all the
 * records before and after can be acquired. <p>
 * 
 * The file is only read for record start structures. It can not perform random
 * IO on packets in a compressed file. It will throw an exception if it detects
 * a compression in the underlying file. For random IO, the application must
 * access the file directly. But obviously direct manipulation of the associated RandomAccessFile
 * may create problems with this one not reflecting the new state of the
 * RandomAccessFile pointer data members.
 */
public class RandomAccessCaptureFile {

	/*
	 * Loggin facilities
	 */
	private static final Log logger = LogFactory.getLog(RandomAccessCaptureFile.class);

	/**
	 * A Generic pattern of a layer
	 */
	abstract static class Pattern implements HeuristicPattern {
		/**
		 * Set by match() on every attempt that reaches the length field, whether it matches or
		 * not. Each file has its own pattern instances, so this holds the last match on that file.
		 */
		protected int length = 0;

		public long getMaxRecordLength() {
			// Largest captured length the pcap patterns accept, 1524, plus the 16-byte record
			// header: 1540.
			return 1524 + 16;
		}

		public abstract int getRecordLength();
	}

	/**
	 * The list of loaded patterns or formats for which the file may possibly
	 * match
	 */
	private final Map patterns = new HashMap();

	{
		/*
		 * Populate the list of patterns. The key is file type string.
		 */
		patterns.put("PcapV2dot4_LE", new PcapV24LePattern());
		// Keys must equal the names returned by getFileFormatName(); a format with no entry here
		// is rejected by the constructor.
		patterns.put("PcapV2dot4", new PcapV24Pattern());
		patterns.put("SnoopV2", new SnoopV2Pattern());
	}

	/**
	 * The file that we open stash away
	 */
	private final File file;

	/**
	 * The private reference to a random access. Non-null value when in open
	 * state, otherwise null value whn in closed state.
	 */
	private RandomAccessFile in;

	private final String fileType;

	private final HeuristicPattern pattern;

	/**
	 * Constructs a random access capture file to read from. Use the
	 * <code>open()</code> method to open the file.
	 * 
	 * @param file
	 *            the capture file
	 * @exception FileNotFoundException
	 *                if the file does not exist
	 * @exception UnsupportedEncodingException
	 *                if the file format is unknown, compressed or not
	 *                supported for random access
	 */
	public RandomAccessCaptureFile(File file) throws FileNotFoundException, UnsupportedEncodingException {

		this.file = file;

		// Checked first so a missing file reports FileNotFoundException instead of passing through
		// openFile() as an unknown format.
		if (!file.exists()) {
			throw new FileNotFoundException("file not found " + file.getName());
		}

		/*
		 * We will use raw packet input stream to utilize its functionality
		 */
		PacketInputStream i = openFile(file);
		// openFile() returns null for any open, parse or IO failure.
		if (i == null) {
			throw new UnsupportedEncodingException("Unknown capture file format " + file.getName());
		} else {
			// Byte offsets in a compressed file do not correspond to record positions.
			if (i.isCompressed()) {
				throw new UnsupportedEncodingException("Can not perform random access IO on compressed file " + file.getName());
			} else {
				this.fileType = i.getFileFormatName();
				this.pattern = (HeuristicPattern) patterns.get(fileType);
				if (pattern == null) {
					throw new UnsupportedEncodingException("Unsupported format " + fileType + " for file " + file.getName() + " for file RandomAccess");
				}
			}
		}
	}

	/**
	 * Attempt to open the capture file, but do not throw any exceptions if a
	 * problem occurrs because of a file loading issue.
	 * 
	 * @param file
	 *            the file to open
	 * @return the opened stream, or null if the file could not be opened
	 */
	private PacketInputStream openFile(File file) throws UnsupportedEncodingException {

		RawformatInputStream r = null;

		try {
			// If this throws, r stays null and the caller treats the file as an unknown format.
			r = new RawformatInputStream(file.getPath());
		} catch (FileNotFoundException e) {
			/*
			 * Ignore if file is not found, we don't care. We are just seeing if
			 * it is really a file
			 */
		} catch (EOPacketStream e) {
			/*
			 * Ignore if file contains no packets
			 */
		} catch (StreamFormatException e) {
			/*
			 * Ignore if file is not a valid stream, we don't care. We are just
			 * seeing if it is really a file
			 */
		} catch (SyntaxError e) {
			/*
			 * Ignore if file is not a valid stream, we don't care. We are just
			 * seeing if it is really a file
			 */
			if (logger.isDebugEnabled()) {
				// Stack trace is logged only when debug logging is on.
				logger.warn(e.getMessage(), e);
			} else {
				logger.warn(e.getMessage());
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.warn(e.getMessage(), e);
			} else {
				logger.warn(e.getMessage());
			}
		}

		return r;
	}

	private final static int toByte(int b) {
		return ((b < 0) ? (b + 256) : b);
	}

	static int swapBytes(int value) {
		int res = 0;

		// Arithmetic >> sign-extends the top byte, so toByte lifts a negative result back into
		// 0..255. The other bytes are masked before shifting and need no correction. Example:
		// 0x11223344 becomes 0x44332211.
		res |= toByte((value & 0xFF000000) >> 24);
		res |= toByte(value & 0x00FF0000) >> 8;
		res |= toByte(value & 0x0000FF00) << 8;
		res |= toByte(value & 0x000000FF) << 24;

		return res;
	}

	/**
	 * Open the file for reading.
	 * 
	 * @exception FileNotFoundException
	 *                File does not exists or cannot be accesed
	 */
	public void open() throws FileNotFoundException {
		in = new RandomAccessFile(file, "r");
	}

	/**
	 * Close the file.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Requires a prior open(); calling it while closed throws NullPointerException.
		in.close();
		in = null;
	}

	/**
	 * Searches for the start of a record beginning at the given fraction of
	 * the file's length.
	 * 
	 * @param percent
	 *            A number from 0.0 to 1.0
	 * @param maxSearch
	 *            the number of bytes we should search to match a pattern
	 * @return the offset where the pattern was matched, or -1 if match failed
	 * @throws EOFException
	 * @throws IOException
	 */
	public long searchForPattern(double percent, long maxSearch) throws EOFException, IOException {

		if ((percent < 0.0) || (percent > 1.0)) {
			throw new IllegalArgumentException("Percent must be in range of 0.0 to 1.0");
		}

		/*
		 * Offset is a percentage of the size of the file
		 */
		long offset = (long) ((float) file.length() * percent);

		// For a 1,000,000-byte file and percent 0.5 the search starts at offset 500,000.
		return searchForRecordStart(offset, maxSearch);
	}

	/**
	 * Scans forward one byte at a time from the given offset for at most
	 * maxSearch bytes until the pattern matches.
	 * 
	 * @return the offset where the pattern was matched, or -1 if match failed
	 */
	public long searchForRecordStart(long offset, long maxSearch) throws EOFException, IOException {
		/*
		 * Now seek to offset that we are checking out
		 */
		in.seek(offset);

		// A maxSearch of zero or less returns -1 without reading.
		for (long i = 0; i < maxSearch; i++) {

			// Every pattern restores the file pointer on both outcomes, so skipping one byte
			// always advances from the tested position. Reading past end of file throws
			// EOFException instead of returning -1.
			if (pattern.match(in)) {
				return offset;
			}

			/*
			 * Didn't find a match yet, keep looking by advancing one byte at a
			 * time
			 */
			in.skipBytes(1);
			// Keeps offset equal to the file pointer.
			offset++;

		}

		return -1; // Give up
	}

	/**
	 * To be called only if pattern was actually matched
	 * @return The length of matched record
	 */
	public final long getRecordLength() {
		// Pcap patterns add the 16-byte header; Snoop returns its record length field unchanged.
		return pattern.getRecordLength();
	}

	/**
	 * Gets the pattern's maximum record length in bytes. This is the maximum
	 * bytes that should be required in order to match a pattern on the given
	 * provider type.
	 * 
	 * @return the max record length in bytes
	 */
	public long getMaxRecordLength() {
		return pattern.getMaxRecordLength();
	}
	
	/**
	 * Get the underlying file stream. This is so that its pointer data can be directly manipulated.
	 * 
	 * @return the in
	 */
	public RandomAccessFile getFile() {
		// Null while the file is closed.
		return in;
	}

}
