package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream that reads only the given byte ranges of the underlying stream. The ranges
 * are given as pairs of offset and length. Bytes in the gaps between ranges must be hex digits,
 * '&lt;', '&gt;' or spaces; they are skipped, or returned as zeros if gaps are padded.
 */
class ByteRangeInputStream extends InputStream {

	private final InputStream source;
	private final long[] byteRanges;
	private final boolean padGaps;

	private long bytePos;
	private long rangeEnd;
	private int rangeIndex;
	private int zerosRemaining;
	
	ByteRangeInputStream(InputStream source, long[] byteRanges, boolean padGaps) {
		this.source = source;
		this.byteRanges = byteRanges;
		this.padGaps = padGaps;
		// Starts at -2 so the first advanceRange moves to index 0.
		this.rangeIndex = -2; // Advanced to the first range on the first read
	}

	public int read() throws IOException
	{
		// Move to the next range only once this one is used up and no padding zeros are pending.
		if (bytePos==rangeEnd && zerosRemaining==0 && !advanceRange()) {
			return -1;
		}
		if (zerosRemaining>0) {
			--zerosRemaining;
			return 0;
		}
		int result = source.read();
		if (result>=0) {
			bytePos += 1;
		}
		return result;
	}

	private boolean advanceRange() throws IOException
	{
		if ((rangeIndex+=2)>=byteRanges.length) {
			return false; // No more ranges
		}
		// Bytes between the current position and the next range's start. A first range at offset 0
		// has no gap.
		long gapAtStart = byteRanges[rangeIndex] - bytePos;
		rangeEnd = byteRanges[rangeIndex] + byteRanges[rangeIndex+1];
		if (padGaps) {
			// Gap bytes are still consumed below but reported as zeros. Ranges {0,100,150,50} then
			// give 100 bytes, 50 zeros, then 50 bytes.
			zerosRemaining = (int)gapAtStart;
		}
		for (int i=0; i<gapAtStart; i++) {
			int c = source.read();
			if (c<0) {
				throw new EOFException();
			}
			else if ((c>='0' && c<='9') || (c>='A' && c<='F') || (c>='a' && c<='f') || c=='<' || c=='>' || c==' ') {
			    bytePos += 1;
			}
			else {
				throw new IOException("Contents contains non-hex data (0x"+Integer.toHexString(c)+" at "+bytePos+")");
			}
		}
		return true;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (bytePos==rangeEnd && zerosRemaining==0 && !advanceRange()) {
			return -1;
		}
		if (zerosRemaining>0) {
			// Padding is returned on its own, before any bytes of the range that follows it.
			int avail = Math.min(zerosRemaining, len);
			for (int i=0;i<avail;i++) {
				b[off+i] = 0;
			}
			zerosRemaining -= avail;
			return avail;
		}

		// Reads stop at the range end. A negative value means the position is already past it, so
		// the ranges overlap or are out of order.
		int avail = (int)Math.min(len, rangeEnd-bytePos);
		if (avail<0) {
			throw new IOException("Invalid ByteRange "+Arrays.toString(byteRanges));
		}
		int result = source.read(b, off, avail);
		if (result>=0) {
			bytePos += result;
		}
		return result;
	}

}
