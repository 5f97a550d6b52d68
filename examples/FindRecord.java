import com.welmebex.jnetstream.io.RandomAccessCaptureFile;

import java.io.EOFException;
import java.io.File;

/**
 * The library's example: finds where a packet record starts at a fraction of a
 * capture file, reads that record and prints its offset and length.
 * 
 * Usage: FindRecord FILE FRACTION
 */
public class FindRecord {

	public static void main(String[] args) throws Exception {
		RandomAccessCaptureFile capture = new RandomAccessCaptureFile(new File(args[0]));
		capture.open();
		try {
			long offset = capture.searchForPattern(Double.parseDouble(args[1]), capture.getMaxRecordLength());
			if (offset == -1) {
				System.out.println("No record start found within " + capture.getMaxRecordLength() + " bytes");
			} else {
				// The file pointer is left at the record's first byte.
				byte[] record = new byte[(int) capture.getRecordLength()];
				capture.getFile().readFully(record);
				System.out.println("Record at offset " + offset + ", length " + record.length + " bytes");
			}
		} catch (EOFException e) {
			System.out.println("No record start found before the end of the file");
		} finally {
			capture.close();
		}
	}
}
