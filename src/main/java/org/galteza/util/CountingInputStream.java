package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple InputStream that counts how many bytes have been read from the
 * underlying stream.
 * 
 */
public class CountingInputStream extends FilterInputStream {

    /**
     * The current position, incremented as the user reads bytes
     */
    protected long pos;

    /**
     * Value of pos at the last mark, restored by reset.
     */
    private long markPosition;

    /**
     * Create a new CountingInputStream
     * @param in the underlying stream
     */
    public CountingInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    public long skip(long off) throws IOException {
        // Adds the count actually skipped, which may be less than requested.
        off = super.skip(off);
        pos += off;
        return off;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        // A -1 at end of stream is not added. FilterInputStream.read(byte[]) routes through this
        // method, so bulk reads are counted once.
        off = super.read(buf, off, len);
        if (off > 0) {
            pos += off;
        }
        return off;
    }

    /**
     * Return the current position within the stream
     * @return the current position
     */
    public long tell() {
        return pos;
    }

    public void mark(int readAheadLimit) {
        super.mark(readAheadLimit);
        markPosition = pos;
    }

    public void reset() throws IOException {
        // Called first so that pos stays unchanged if the underlying reset throws.
        super.reset();
        pos = markPosition;
    }

    public String toString() {
        return "{\"type\":\"count\",\"off\":" + pos + ",\"in\":" + in + "}";
    }
}
