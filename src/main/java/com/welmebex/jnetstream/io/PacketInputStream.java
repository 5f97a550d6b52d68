package com.welmebex.jnetstream.io;

/**
 * A stream of packets read from a capture file.
 */
public interface PacketInputStream {

	/**
	 * @return true if the capture file is compressed
	 */
	public boolean isCompressed();

	/**
	 * @return the name of the capture file format, such as "PcapV2dot4"
	 */
	public String getFileFormatName();
}
