package com.welmebex.jnetstream.io;

import com.welmebex.jnetstream.npl.SyntaxError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * A packet stream over a capture file in the raw format its sniffer wrote. The
 * constructor reads the file's header, through gzip if the file is compressed,
 * to tell its format, and closes the file again.
 */
public class RawformatInputStream implements PacketInputStream {

	/**
	 * Pcap magic number in the file's own byte order
	 */
	private static final int PCAP_MAGIC = 0xa1b2c3d4;

	/**
	 * Pcap file header length, followed by 16-byte record headers
	 */
	private static final int PCAP_HEADER = 24;

	/**
	 * Snoop identification pattern, followed by a 4-byte version and a 4-byte
	 * datalink type, then by 24-byte record headers
	 */
	private static final byte[] SNOOP_ID = "snoop\0\0\0".getBytes(StandardCharsets.US_ASCII);

	private final boolean compressed;

	private final String fileFormatName;

	/**
	 * Reads the header of a capture file and its first record header.
	 * 
	 * @param filename
	 *            path of the capture file
	 * @exception FileNotFoundException
	 *                if the file can not be opened
	 * @exception EOPacketStream
	 *                if the file ends before its first packet record
	 * @exception StreamFormatException
	 *                if the header is of no known format
	 * @exception SyntaxError
	 *                declared for streams read through NPL definitions; the
	 *                raw header reader throws none
	 */
	public RawformatInputStream(String filename) throws FileNotFoundException, EOPacketStream,
			StreamFormatException, SyntaxError, IOException {

		try (InputStream file = new BufferedInputStream(new FileInputStream(filename))) {
			// A gzip stream starts with the bytes 0x1f 0x8b.
			file.mark(2);
			compressed = (file.read() == 0x1f) && (file.read() == 0x8b);
			file.reset();

			fileFormatName = readHeader(new DataInputStream(compressed ? new GZIPInputStream(file) : file));
		} catch (EOFException e) {
			throw new EOPacketStream("file " + filename + " ends before its first packet record");
		}
	}

	/**
	 * Reads the file header and the first record header.
	 * 
	 * @return the name of the file format
	 */
	private static String readHeader(DataInputStream in) throws IOException {
		byte[] id = new byte[8];
		in.readFully(id);

		ByteBuffer header = ByteBuffer.wrap(id);
		if (header.getInt(0) != PCAP_MAGIC) {
			header.order(ByteOrder.LITTLE_ENDIAN);
		}

		String name;
		if (header.getInt(0) == PCAP_MAGIC && header.getShort(4) == 2 && header.getShort(6) == 4) {
			name = (header.order() == ByteOrder.BIG_ENDIAN) ? "PcapV2dot4" : "PcapV2dot4_LE";
			in.readFully(new byte[PCAP_HEADER - id.length + 16]);
		} else if (Arrays.equals(id, SNOOP_ID) && in.readInt() == 2) {
			name = "SnoopV2";
			in.readFully(new byte[4 + 24]);
		} else {
			throw new StreamFormatException("not a pcap 2.4 or snoop version 2 header");
		}

		return name;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public String getFileFormatName() {
		return fileFormatName;
	}
}
