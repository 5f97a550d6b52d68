/*
 * Builds small capture files in a temporary directory and checks how RandomAccessCaptureFile opens
 * them, finds record starts and exposes the record it matched. capture lays out the bytes, write
 * stores them and open wraps and opens the file, so each test then searches by offset or by
 * fraction and compares the offsets and record lengths with values worked out from the layout. The
 * header patterns are also probed on their own through matches, which writes a single header and
 * checks where the file pointer ends up.
 */
package com.welmebex.jnetstream.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests on capture files written here: records with past timestamps and payload
 * bytes 0xFF, which no header pattern matches, so every match is a true record
 * start.
 */
class RandomAccessCaptureFileTest {

	/**
	 * A timestamp in seconds that is earlier than the clock, so the patterns' time check accepts
	 * it.
	 */
	private static final int TIME = 1600000000;

	@TempDir
	File dir;

	/**
	 * Builds a capture file of the named format holding records with the given
	 * captured lengths.
	 */
	private static byte[] capture(String format, int... lengths) {
		// 65536 bytes bound the file header plus all records; larger lengths overflow the buffer.
		ByteBuffer b = ByteBuffer.allocate(1 << 16);
		boolean snoop = format.equals("SnoopV2");
		if (snoop) {
			// 16-byte snoop header: the identification, version 2 and a datalink type of 4.
			b.put("snoop\0\0\0".getBytes()).putInt(2).putInt(4);
		} else {
			b.order(format.equals("PcapV2dot4_LE") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			// 24-byte pcap header whose magic number, written in the chosen order, tells the byte
			// order: version 2.4, zone, accuracy, snapshot length 65535, link type 1.
			b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
		}
		for (int length : lengths) {
			if (snoop) {
				// 24-byte snoop record header: original and included length, record length
				// including this header, drops, seconds, microseconds; length 100 gives 124.
				b.putInt(length).putInt(length).putInt(length + 24).putInt(0).putInt(TIME).putInt(0);
			} else {
				// 16-byte pcap record header: seconds, microseconds, included and original length.
				b.putInt(TIME).putInt(0).putInt(length).putInt(length);
			}
			for (int i = 0; i < length; i++) {
				b.put((byte) 0xFF);
			}
		}
		byte[] bytes = new byte[b.position()];
		// flip limits the buffer to what was written, so exactly position bytes are copied.
		b.flip().get(bytes);
		return bytes;
	}

	private File write(String name, byte[] bytes) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private RandomAccessCaptureFile open(String format, int... lengths) throws IOException {
		RandomAccessCaptureFile capture = new RandomAccessCaptureFile(write(format, capture(format, lengths)));
		capture.open();
		return capture;
	}

	@Test
	void opensEachFormatWithItsPattern() throws IOException {
		for (String format : new String[] { "PcapV2dot4", "PcapV2dot4_LE", "SnoopV2" }) {
			boolean snoop = format.equals("SnoopV2");
			RandomAccessCaptureFile capture = open(format, 100, 200);
			// The first record follows the file header: 16 bytes for snoop, 24 for pcap.
			long first = snoop ? 16 : 24;
			assertEquals(first, capture.searchForRecordStart(first, 1), format);
			assertEquals(snoop ? 124 : 116, capture.getRecordLength(), format);
			capture.close();
			assertNull(capture.getFile(), format);
		}
	}

	@Test
	void refusesFilesItCanNotReadAtRandom() throws IOException {
		assertThrows(FileNotFoundException.class, () -> new RandomAccessCaptureFile(new File(dir, "missing.pcap")));

		// Text, an empty file and a pcap header with no record are all refused as unknown.
		File[] unknown = { write("notes.txt", "no capture here\n".getBytes()), write("empty.pcap", new byte[0]),
				write("header-only.pcap", capture("PcapV2dot4")) };
		for (File file : unknown) {
			Exception e = assertThrows(UnsupportedEncodingException.class, () -> new RandomAccessCaptureFile(file));
			assertEquals("Unknown capture file format " + file.getName(), e.getMessage());
		}

		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(capture("PcapV2dot4", 100));
		}
		File compressed = write("capture.pcap.gz", gzip.toByteArray());
		Exception e = assertThrows(UnsupportedEncodingException.class, () -> new RandomAccessCaptureFile(compressed));
		assertEquals("Can not perform random access IO on compressed file capture.pcap.gz", e.getMessage());
	}

	@Test
	void findsRecordStartAtFraction() throws IOException {
		// Records start at 24, 140, 356 and 672; the file is 1088 bytes long.
		RandomAccessCaptureFile capture = open("PcapV2dot4_LE", 100, 200, 300, 400);
		// Half of 1088 is 544; the first record start at or past it is 672, with length 400 + 16.
		assertEquals(672, capture.searchForPattern(0.5, capture.getMaxRecordLength()));
		assertEquals(416, capture.getRecordLength());
		assertEquals(24, capture.searchForPattern(0.0, capture.getMaxRecordLength()));
		capture.close();
	}

	@Test
	void findsRecordStartFromOffset() throws IOException {
		// Records start at 16, 140 and 364; the file is 688 bytes long.
		RandomAccessCaptureFile capture = open("SnoopV2", 100, 200, 300);
		// From 141 the next start is 364; from 365 no start is found before the end, so
		// EOFException follows.
		assertEquals(364, capture.searchForRecordStart(141, capture.getMaxRecordLength()));
		assertEquals(324, capture.getRecordLength());
		assertThrows(EOFException.class, () -> capture.searchForRecordStart(365, capture.getMaxRecordLength()));
		capture.close();
	}

	@Test
	void readsTheRecordFound() throws IOException {
		RandomAccessCaptureFile capture = open("PcapV2dot4", 100, 200, 300);
		assertEquals(1540, capture.getMaxRecordLength());
		// The file is 672 bytes, 0.2 of it is 134.4, and the next start is 140.
		long offset = capture.searchForPattern(0.2, capture.getMaxRecordLength());
		assertEquals(140, offset);
		RandomAccessFile in = capture.getFile();
		assertEquals(offset, in.getFilePointer());
		byte[] record = new byte[(int) capture.getRecordLength()];
		in.readFully(record);
		// Offset 8 in a pcap record header is the included length.
		assertEquals(200, ByteBuffer.wrap(record).getInt(8));
		assertEquals((byte) 0xFF, record[record.length - 1]);
		// A bound of 1 checks just the given offset, which is a record start here.
		assertEquals(offset, capture.searchForRecordStart(offset, 1));

		// Another file of the same format leaves this file's record length as it was.
		RandomAccessCaptureFile other = open("PcapV2dot4", 50);
		assertEquals(24, other.searchForRecordStart(24, 1));
		// 200 + 16: matching on another file does not change this file's record length.
		assertEquals(216, capture.getRecordLength());
		other.close();
		capture.close();
	}

	/**
	 * Matches the pattern on a header of the given fields, and checks that the
	 * file pointer is back at the header's start either way.
	 */
	private boolean matches(HeuristicPattern pattern, ByteOrder order, int... fields) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(fields.length * 4).order(order);
		for (int field : fields) {
			b.putInt(field);
		}
		try (RandomAccessFile in = new RandomAccessFile(write("header", b.array()), "r")) {
			boolean found = pattern.match(in);
			// The pointer must be back at the header start whether or not it matched.
			assertEquals(0, in.getFilePointer());
			return found;
		}
	}

	@Test
	void patternsCheckEachHeaderField() throws IOException {
		assertEquals(0x44332211, RandomAccessCaptureFile.swapBytes(0x11223344));
		assertEquals(0xd4c3b2a1, RandomAccessCaptureFile.swapBytes(0xa1b2c3d4));

		// An hour past the clock, which every pattern must refuse.
		int future = (int) (System.currentTimeMillis() / 1000) + 3600;
		ByteOrder be = ByteOrder.BIG_ENDIAN;
		ByteOrder le = ByteOrder.LITTLE_ENDIAN;
		// 999999 microseconds and 1524 bytes are accepted; 1525 below is not, which with 16 header
		// bytes gives the maximum of 1540.
		assertTrue(matches(new PcapV24LePattern(), le, TIME, 999999, 1524, 1524));
		assertFalse(matches(new PcapV24LePattern(), le, future, 0, 100, 100));
		assertFalse(matches(new PcapV24Pattern(), be, future, 0, 100, 100));
		assertFalse(matches(new PcapV24Pattern(), be, TIME, 0, 1525, 1525));
		// A length of 8 is refused, so lengths are bounded from below as well.
		assertFalse(matches(new PcapV24Pattern(), be, TIME, 0, 8, 8));

		assertTrue(matches(new SnoopV2Pattern(), be, 100, 100, 124, 0, TIME, 0));
		// A negative drop count is refused.
		assertFalse(matches(new SnoopV2Pattern(), be, 100, 100, 124, -1, TIME, 0));
	}

	@Test
	void searchStaysWithinItsBounds() throws IOException {
		// Records start at 16, 140 and 364.
		RandomAccessCaptureFile capture = open("SnoopV2", 100, 200, 300);
		// 364 is 10 bytes past 354, so a bound of 10 misses it and 11 reaches it.
		assertEquals(-1, capture.searchForRecordStart(354, 10));
		assertEquals(364, capture.searchForRecordStart(354, 11));
		// Fractions outside 0 to 1 are rejected.
		assertThrows(IllegalArgumentException.class, () -> capture.searchForPattern(-0.1, 100));
		assertThrows(IllegalArgumentException.class, () -> capture.searchForPattern(1.1, 100));
		capture.close();
	}
}
