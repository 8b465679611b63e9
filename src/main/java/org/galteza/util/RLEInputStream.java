package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An {@link InputStream} that decodes run-length encoded data. A header byte
 * above 128 repeats the next byte, one up to 128 is followed by that many
 * plus one literal bytes, and 128 marks the end of the data.
 */

public class RLEInputStream extends InputStream implements ResettableFilterInputStream {

	private InputStream in;
	/**
	 * -1 means a header is read next. A repeat run counts up from its header to 256, and a literal
	 * run counts down to -1.
	 */
	private int count;
	private int value;
	/** Set once the end of the data has been read */
	private boolean eod;
	
	public RLEInputStream(InputStream in) {
		this.in = in;
		this.count = -1;
	}

	public void reset(InputStream in) {
		this.in = in;
		this.count = -1;
		this.eod = false;
	}

	private int readHeader() throws IOException {
		count = eod ? -1 : in.read();
		// End of input or header 128 ends the data, and nothing after it is read.
		if (count < 0 || count == 128) {
			eod = true;
			count = -1;
			return -1;
		} if (count <= 128) {
			/* do nothing */
		} else {
			value = in.read();
			if (value < 0) {
				return -1;
			}
		}
		return 0;
	}

	public int read() throws IOException {
		if (count < 0) {
			if (readHeader() < 0) {
				return -1;
			}
		}
		if (count > 128) {
			// Header h above 128 yields 257-h copies. For example, h=254 reads as 254, 255, 256,
			// giving three copies.
			if (count++ == 256) {
				count = -1;
			}
		} else {
			// Header n up to 127 yields n+1 literal bytes. For example, n=0 gives one byte.
			if (count-- >= 0) {
				value = in.read();
			}
		}
		return value;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read;
		if (count < 0) {
			if (readHeader() < 0) {
				return -1;
			}
		}
		if (count > 128) {
			// 257-count copies of the run remain.
			read = Math.min(length, 257 - count);
			Arrays.fill(buffer,offset,offset+read,(byte)value);
			count += read;
			if (count == 257) {
				count = -1;
			}
		} else {
			// count+1 literal bytes remain, and count drops by however many the underlying read
			// returned.
			length = Math.min(length, count + 1);
			read = in.read(buffer, offset, length);
			count -= read;
		}
		return read;
	}

	public void close() throws IOException {
		value = -1;
		count = -1;
		in.close();
	}
	
	public String toString() {
		return "{\"type\":\"rle\",\"count\":"+count+",\"val\":"+value+",\"in\":"+in+"}";
	}

}
