package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream of some ranges of another stream. The ranges are pairs of an offset and a
 * length, in ascending order; offsets count from where the stream stands when this one
 * starts reading. Bytes between the ranges are skipped, and the stream ends after the last
 * range. The underlying stream is not closed.
 */
final class RangeInputStream extends InputStream {

    private final InputStream in;
    private final int[] ranges;
    private int index;      // the range being read, counted in pairs
    private long pos;       // bytes read or skipped from in

    RangeInputStream(InputStream in, int[] ranges) {
        this.in = in;
        this.ranges = ranges;
    }

    // Return the bytes left in the current range, skipping up to the next range if needed
    private long available2() throws IOException {
        while (index < ranges.length) {
            long start = ranges[index], end = start + ranges[index + 1];
            while (pos < start) {
                long n = in.skip(start - pos);
                if (n <= 0) {
                    if (in.read() < 0) {
                        return 0;
                    }
                    n = 1;
                }
                pos += n;
            }
            if (pos < end) {
                return end - pos;
            }
            index += 2;
        }
        return 0;
    }

    @Override
    public int read() throws IOException {
        if (available2() == 0) {
            return -1;
        }
        int c = in.read();
        if (c >= 0) {
            pos++;
        }
        return c;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        long left = available2();
        if (left == 0) {
            return -1;
        }
        int n = in.read(buf, off, (int)Math.min(len, left));
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public void close() {
    }
}
