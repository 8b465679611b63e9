/*
 * Presents a list of backed streams as one continuous stream by keeping a flat array of non-empty
 * segments and an index of the segment now being read. A position is mapped to a segment by
 * subtracting each earlier segment's length in turn, and seek, fetch and createSubStream all do
 * this the same way. Reads go only to the current segment. When that segment is used up, the index
 * moves on and the next segment is seeked to 0, so a single read never spans two segments.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of BackedInputStream that wraps multiple source streams in one
 */
final class ConcatenatedBackedInputStream extends BackedInputStream {
	/**
	 * Holds only non-empty segments, with any nested concatenation replaced by its own segments,
	 * so no element is itself a concatenation.
	 */
	private final BackedInputStream[] segments;
	private final long totalLength;
	/**
	 * Index of the segment that reads come from; it equals segments.length once the end of the
	 * whole stream is reached.
	 */
	private int currentIndex;

	/**
	 * Create a new instance that reads from the contents of multiple streams
	 *
	 * @param segments a List of all streams to be concatenated. Empty streams are skipped and the first
	 * remaining stream must be at position 0
	 */
	ConcatenatedBackedInputStream(final List<BackedInputStream> segments) {
		// The first pass only counts slots so the array can be sized exactly, and the second pass
		// fills them in the same order.
		int segmentLen = 0;
		for (int i = 0; i < segments.size(); i++) {
			final BackedInputStream in = segments.get(i);
			if (in.length() > 0L) {
				segmentLen += (in instanceof ConcatenatedBackedInputStream) ? ((ConcatenatedBackedInputStream) in).segments.length : 1;
			}
		}
		this.segments = new BackedInputStream[segmentLen];
		long totalLength = 0;
		for (int i = 0, j = 0; i < segments.size(); i++) {
			final BackedInputStream segment = segments.get(i);
			if (segment.length() > 0L) {
				if (segment instanceof ConcatenatedBackedInputStream) {
					final BackedInputStream[] bis = ((ConcatenatedBackedInputStream) segment).segments;
					System.arraycopy(bis, 0, this.segments, j, bis.length);
					j += bis.length;
				} else {
					this.segments[j++] = segment;
				}
				totalLength += segment.length();
			}
		}
		// Only the first segment's position is checked, since each later segment is seeked to 0
		// when reading reaches it.
		if (this.segments[0].tell() != 0L) {
			throw new IllegalStateException("stream not at start");
		}
		this.totalLength = totalLength;
	}

	@Override
	public boolean isFileBased() {
		for (final BackedInputStream bis : segments) {
			if (bis.isFileBased()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNetworkBased() {
		for (final BackedInputStream bis : segments) {
			if (bis.isNetworkBased()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public BackedInputStream createSubStream(long start, long length) {
		// -1 means up to the end, e.g. start 10 of a total of 30 gives length 20.
		if (length == -1L) {
			length = length() - start;
		}
		if (start + length > length() || start < 0L || length < 0L) {
			throw new IllegalArgumentException();
		}
		if (length == 0L) {
			return BackedInputStream.getInstance(new byte[0], 0, 0);
		}
		List<BackedInputStream> l = null;
		for (int i = 0; i < segments.length && length > 0L; i++) {
			final long slen = segments[i].length();
			if (start < slen) {
				// A range that ends strictly inside one segment is handed straight to it. With
				// segments of 10 and 20, start 12 and length 5 skip the first segment (start
				// becomes 2), and the second returns its own sub stream at 2..7.
				if (l == null && start + length < slen) {
					return segments[i].createSubStream(start, length);
				}
				if (l == null) {
					l = new ArrayList<BackedInputStream>();
				}
				// After the first overlapping segment, start has gone negative, so later pieces
				// begin at 0. With the same segments, start 5 and length 10 take 5..10 of the
				// first and 0..5 of the second.
				final long sstart = Math.max(start, 0L);
				final long slen2 = Math.min(slen, sstart + length) - sstart;
				l.add(segments[i].createSubStream(sstart, slen2));
				length -= slen2;
			}
			start -= slen;
		}
		return new ConcatenatedBackedInputStream(l);
	}

	@Override
	public long length() {
		return totalLength;
	}

	@Override
	public void fetch(long start, long length) {
		for (int i = 0; i < segments.length && length > 0L; i++) {
			final long slen = segments[i].length();
			if (start < slen) {
				final long sstart = Math.max(start, 0L);
				final long slen2 = Math.min(slen, sstart + length) - sstart;
				segments[i].fetch(sstart, slen2);
				length -= slen2;
			}
			start -= slen;
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		if (pos > totalLength || pos < 0L) {
			throw new EOFException();
		}
		// A position exactly at a segment's end falls through to offset 0 of the next segment.
		for (int i = 0; i < segments.length; i++) {
			final long slen = segments[i].length();
			if (pos < slen) {
				segments[i].seek(pos);
				currentIndex = i;
				return;
			}
			pos -= slen;
		}
		// pos is the total length: the end of the last segment
		currentIndex = segments.length;
	}

	@Override
	public long tell() {
		if (currentIndex == segments.length) {
			return totalLength;
		}
		long tell = 0L;
		for (int i = 0; i < currentIndex; i++) {
			tell += segments[i].length();
		}
		tell += segments[currentIndex].tell();
		return tell;
	}

	@Override
	public void close() throws IOException {
		for (int i = 0; i < segments.length; i++) {
			segments[i].close();
		}
	}

	@Override
	public int read() throws IOException {
		if (currentIndex == segments.length) {
			return -1;
		}
		final int rv = segments[currentIndex].read();
		// Moving on as soon as a segment is used up keeps currentIndex on a segment with data
		// left, so tell and available already see the next one.
		if (segments[currentIndex].tell() == segments[currentIndex].length() && ++currentIndex < segments.length) {
			segments[currentIndex].seek(0L);
		}
		return rv;
	}

	@Override
	public int available() throws IOException {
		return currentIndex == segments.length ? 0 : segments[currentIndex].available();
	}

	@Override
	public int read(final byte[] b, final int off, int len) throws IOException {
		if (currentIndex == segments.length) {
			return -1;
		}
		// The request is capped at the current segment's data, so the count returned can be below
		// len even when more segments follow. When available reports 0, at most 1024 of the bytes
		// still left in the segment are asked for.
		long available = segments[currentIndex].available();
		if (available == 0L) {
			available = Math.min(1024L, segments[currentIndex].length() - segments[currentIndex].tell());
		}
		if (len > available) {
			len = (int) available;
		}
		final int rv = segments[currentIndex].read(b, off, len);
		if (segments[currentIndex].tell() == segments[currentIndex].length() && ++currentIndex < segments.length) {
			segments[currentIndex].seek(0L);
		}
		return rv;
	}
}
