package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A SeekableInputStream wrapping a plain InputStream, which can only
 * seek backwards as far as its internal buffer allows.
 */
public class SemiSeekableInputStream extends SeekableInputStream {
    private final InputStream in;
    /**
     * Circular buffer. Its length is a power of two, so pos & bufmask gives the slot for any
     * stream position.
     */
    private byte buf[];
    /**
     * minPos is the oldest position still held, endPos is one past the last byte taken from in,
     * and pos is the current position. close() sets all three to Long.MIN_VALUE.
     */
    private long minPos, endPos, pos;
    private long bufmask;
    
    /**
     * Create an SemiSeekableInputStream that backs up the methods seek(),
     * tell() and reset(). The default constructor reserves 8K of memory to do
     * this - note that this may effect your garbage collection strategy. 
     * To alter the size use the constructor SemiSeekableInputStream(InputStream, int).
     */
    public SemiSeekableInputStream(InputStream in) {
        this(in, 8192);
    }

    /**
     * Create an SemiSeekableInputStream that backs up the methods seek(),
     * tell() and reset().
     * @param bufsize the size of the buffer. This is adjusted upwards to the
     *                             nearest power of 2.
     */
    public SemiSeekableInputStream(InputStream in, int bufsize) {
        int i = 512;
        while (i < bufsize) {
            i = i << 1;
        }
        // The buffer is twice the rounded size and at least 1024 bytes: bufsize 1000 gives 2048
        // bytes and bufmask 2047.
        bufmask = ((long)(i << 1) - 1);
        this.in = in;
        buf = new byte[i << 1];
    }

    public boolean isDamaged() {
        return (in instanceof DamageSensing) && ((DamageSensing)in).isDamaged();
    }

    public String toString() {
        return "{\"type\":\"semiseek\",\"in\":" + in + "}";
    }
    
    /**
     * Read more data from the underlying stream into the circular buffer.
     * Return true at end of stream.
     */
    private boolean fillBuffer() throws IOException {
        int bufoff = (int)(endPos & bufmask);
        // Only the very first fill may use the whole buffer. Later fills take at most half, so at
        // least half a buffer of already-read bytes stays available for seeking back.
        int len = pos == 0 ? buf.length : buf.length >> 1;
        // Stop at the array end so that one read never wraps.
        len = Math.min(len, buf.length-bufoff);
        len = in.read(buf, bufoff, len);
        if (len < 0) {
            return true;
        }
        endPos += len;
        // Bytes older than one buffer length have just been overwritten.
        minPos = Math.max(minPos, endPos - buf.length);
        return false;
    }

    public int read() throws IOException {
        if (pos == endPos) {
            // A negative endPos means the stream is closed.
            if (endPos < 0 || fillBuffer()) {
                return -1;
            }
        }
        int b = buf[(int)(pos & bufmask)] & 255;
        pos++;
        return b;
    }
    
    public int read(byte b[], int off, int len) throws IOException {
        if (pos == endPos) {
            if (endPos < 0 || fillBuffer()) {
                return -1;
            }
        }
        // Returns only bytes already buffered, possibly fewer than asked, with at most one fill
        // per call.
        len = Math.min(len, (int)(endPos - pos));
        int bufoff = (int)(pos & bufmask);
        int l2 = buf.length - bufoff;
        if (l2 > len) {
            System.arraycopy(buf, bufoff, b, off, len);
            pos += len;
        } else {
            // The range wraps past the array end, so copy the tail first and then the head.
            System.arraycopy(buf, bufoff, b, off, l2);
            System.arraycopy(buf, 0, b, off+l2, len-l2);
            pos += len;
        }
        return len;
    }

    public long skip(long len) throws IOException {
        long orgpos = pos;
        while (len > 0) {
            if (pos == endPos) {
                if (endPos < 0) {
                    throw new EOFException("Stream is closed");
                } else if (fillBuffer()) {
                    return pos - orgpos;
                }
            }
            // Skipping far ahead refills repeatedly, which moves minPos forward and discards
            // earlier data.
            int l2 = (int)Math.min(endPos - pos, len);
            len -= l2;
            pos += l2;
        }
        return pos - orgpos;
    }

    public long tell() {
        return pos;
    }

    public void unread() throws IOException {
        if (pos > minPos) {
            pos--;
        } else {
            super.unread();
        }
    }

    public void seek(long pos) throws IOException {
        // Positions before minPos have been overwritten and cannot be reached again. Positions
        // past endPos are reached by reading forward.
        if (pos >= minPos) {
            if (pos <= endPos) {
                this.pos = pos;
            } else if (this.pos < 0) {
                throw new IOException("Stream is closed");
            } else {
                long l2 = pos - this.pos;
                if (skip(l2) != l2) {
                    throw new EOFException("Position " + pos + " out of range " + minPos + ".." + endPos);
                }
            }
        } else {
            throw new IOException("Position " + pos + " out of range " + minPos + ".." + endPos);
        }
    }

    public void close() throws IOException {
        minPos = endPos = pos = Long.MIN_VALUE;
        in.close();
    }

    public int available() throws IOException {
        // Buffered bytes not yet read, plus whatever in reports.
        return (int)(endPos - pos) + in.available();
    }
}
