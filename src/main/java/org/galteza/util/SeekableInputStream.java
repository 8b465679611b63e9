package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * An InputStream that can be seeked - ie (as well as acting like
 * an InputStream) has a <code>tell()</code> method that returns the
 * current position, and a <code>seek(long)</code> method that moves to
 * any previous location.
 */
public abstract class SeekableInputStream extends InputStream implements DamageSensing {

    /**
     * Read the next byte. -1 means end-of-file
     */
    public abstract int read() throws IOException;

    /**
     * Close the stream. This will release system resources, but can also
     * render the stream totally unseekable.
     */
    public abstract void close() throws IOException;

    /**
     * Free, unmovable bytes. If this is a network stream, this may always
     * return zero; but if this is a in-memory stream Integer.MAX_VALUE is
     * a valid response.
     */
    public abstract int available() throws IOException;

    /**
     * Return the current position in the stream
     */
    public abstract long tell();

    /**
     * Move to the specified position in the stream
     */
    public abstract void seek(long pos) throws IOException;
    
    /**
     * Skip the specified number of bytes, similar to InputStream.skip(long)
     * but will always return the actual amount skipped ie it will keep trying
     * if it hasn't skipped the requested amount yet.
     */
    public long skip(long n) throws IOException {
        // Reads one byte at a time until n bytes are consumed or the stream ends, so the result is
        // the true count: skip(10) with 4 bytes left returns 4. A zero or negative n returns 0.
        long orign = n;
        try {
            while (n > 0 && read() >= 0) n--;
        } catch (IOException e) {
            throw passThrough(e);
        }
        return orign - n;
    }
    
    /**
     * Return true - this class maintains a mark point
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Starts at 0, so reset() before any mark() seeks to the start of the stream.
     */
    private long markPos;

    /**
     * Set a mark point in the stream. Subsequent calls to reset() will
     * return the stream to this point.
     */
    public void mark(int readlimit) {
        // readlimit is ignored. reset() depends only on seek() being able to reach the remembered
        // position.
        markPos = tell();
    }

    /**
     * Move the stream to the location marked by the last call to mark()
     */
    public void reset() throws IOException {
        seek(markPos);
    }

    /**
     * Read up to buf.length bytes into the buffer, as for
     * read(byte[],int,int).
     */
    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Feed all the data from the InputStream into the specified Checksum object
     */
    public void checksum(Checksum chk) throws IOException {
        // Reads from the current position to end of stream, 8K at a time. Bytes before the current
        // position are not included.
        byte buf[] = new byte[8192];
        int len;
        while ((len = read(buf, 0, buf.length)) >= 0) {
            chk.update(buf, 0, len);
        }
    }

    /**
     * Search forward for the specified byte pattern, and seek to its
     * start. After a call to <code>search</code> a subsequent call
     * to <code>matches</code> with the same parameters would return
     * true. If the pattern was not found the stream will return -1
     * on subsequent reads.
     *
     * @return true if the pattern was found
     */
    public boolean search(byte pattern[]) throws IOException {
        // Long.MAX_VALUE leaves the search effectively unbounded forwards.
        return search(pattern, Long.MAX_VALUE);
    }

    /**
     * Search forward for the specified byte pattern.
     *
     * @param pattern the pattern to search for
     * @param maxoff searches this many bytes forwards or backwards of the current position
     * @return true if the pattern was found
     */
    public boolean search(byte pattern[], long maxoff) throws IOException {
        // An empty pattern matches at once, and the position is not moved.
        if (pattern.length == 0) {
            return true;
        }
        long off = 0;
        long pos = tell();
        for (;;) {
            // Each attempt restarts at pos+off, so bytes read by a failed partial match are read
            // again on the next try.
            seek(pos + off);
            int i = 0;
            int c = 0;
            while (i < pattern.length && (c = read()) == (pattern[i] & 0xff)) i++;
            // End of stream inside a compare ends the search, even part way through a match.
            if (c == -1) {
                return false;
            } else if (i == pattern.length) {
                // Step back over the i matched bytes so the stream sits at the start of the match.
                seek(tell()-i);
                return true;
            } else {
                // A negative maxoff searches backwards. The offsets tried run from 0 up to maxoff,
                // not including it: maxoff 3 tries 0, 1 and 2, and maxoff -3 tries 0, -1 and -2.
                off += maxoff < 0 ? -1 : 1;
                // A backward search stops before going past position 0.
                if (off == maxoff || (pos + off) < 0) {
                    return false;
                }
            }
        }
    }

    /**
     * Check that the following bytes in the stream match the specified
     * pattern, then return to the starting position.
     */
    public boolean matches(byte pattern[]) throws IOException {
        boolean result = true;
        // The loop stops at the first mismatch, and the stream is then returned here whatever the
        // result. An empty pattern matches.
        long pos = tell();
        try {
            for(int i=0; result && i<pattern.length; i++) {
                result = (read() == (pattern[i] & 0xff));
            }
        } catch (IOException e) {
            try {
                throw passThrough(e);
            } catch (IOException ex) {
                throw passThrough(ex);
            }
        }
        seek(pos);
        return result;
    }

    /**
     * Move backwards one byte in the stream
     */
    public void unread() throws IOException {
        seek(tell()-1);
    }
    
    /**
     * Write the contents of this stream to the specified OutputStream.
     */
    public long writeTo(OutputStream out) throws IOException {
        return writeTo(out, -1L);
    }
    
    /**
     * Write the contents of this stream to the specified OutputStream up
     * to a limited number of bytes
     */
    public long writeTo(OutputStream out, long limit) throws IOException {
        byte buf[] = new byte[8192];
        int len;
        long total = 0L;
        // Any negative limit means no limit.
        if (limit < 0L) limit = Long.MAX_VALUE;
        try {
            while (limit > 0L) {
                // This is never more than the buffer size, so the cast to int cannot overflow.
                // With limit 10000 it reads 8192 bytes, then at most 1808.
                len = (int)(Math.min(limit, buf.length));
                len = read(buf, 0, len);
                if (len < 0) {
                    break;
                }
                out.write(buf, 0, len);
                total += len;
                limit -= len;
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
        return total;
    }

    /**
     * Read the next byte, and throw an EOFException at end-of-file
     * @throws EOFException
     */
    public int readeof() throws IOException {
        int c;
        try {
            // Unlike read(), end of stream here is an error, so callers that need a fixed number
            // of bytes get EOFException rather than a -1 value.
            if ((c = read()) < 0) {
                throw new EOFException();
            }
            return c;
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read up to buf.length bytes into the supplied buffer.
     */
    public void readFully(byte buf[]) throws IOException {
        readFully(buf, 0, buf.length);
    }

    /**
     * Read len bytes into buf at off, running over multiple read commands if necessary
     * and stopping early at end of stream
     */
    public void readFully(byte buf[], int off, int len) throws IOException {
        try {
            // A short stream ends the loop quietly. The rest of buf is left as it was, and no
            // exception is thrown.
            while (len > 0) {
                int l = read(buf, off, len);
                if (l < 0) {
                    break;
                }
                off += l;
                len -= l;
            }
            if (len < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * False by default, so numbers are read big-endian until setBigEndian(false) is called.
     */
    private boolean littleEndian;

    /**
     * Pass true to read binary numbers in big-endian form
     */
    public void setBigEndian(boolean bigended) {
        littleEndian = !bigended;
    }

    /**
     * Read a unsigned short, either big or little-endian,
     * according to the setting of setBigEndian()
     */
    public int readUShort() throws IOException {
        try {
            if (littleEndian) {
                // Java evaluates operands left to right, so the first readeof() is the first byte
                // in the stream and the operand order is the byte order. Big-endian bytes 0x12
                // 0x34 give 0x1234. The result is in the range 0..65535.
                return readeof() | (readeof() << 8);
            } else {
                return (readeof() << 8) | readeof();
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read a signed short, either big or little-endian,
     * according to the setting of setBigEndian()
     */
    public int readShort() throws IOException {
        try {
            if (littleEndian) {
                // The cast to short sign-extends: big-endian bytes 0xFF 0xFE give -2.
                return (short)(readeof() | (readeof() << 8));
            } else {
                return (short)((readeof() << 8) | readeof());
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read a four byte int, either big or little-endian,
     * according to the setting of setBigEndian().
     * Note that to read a 32-bit quantity as an unsigned
     * value you'll have to use a long, ie
     * <code>long x = readInt() &amp; 0xFFFFFFFFL</code>
     */

    public int readInt() throws IOException {
        try {
            if (littleEndian) {
                // The same left-to-right rule applies as in readUShort(). A top byte of 0x80 or
                // more yields a negative int.
                return readeof() | (readeof() << 8) | (readeof() << 16) | (readeof() << 24);
            } else {
                return (readeof() << 24) | (readeof() << 16) | (readeof() << 8) | readeof();
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read an eight byte long, either big or little-endian,
     * according to the setting of setBigEndian().
     */

    public long readLong() throws IOException {
        try {
            if (littleEndian) {
                return (readInt() & 0xFFFFFFFFL) | (((long)(readInt())) << 32L);
            } else {
                return (((long)(readInt())) << 32L) | (readInt() & 0xFFFFFFFFL);
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read a 0-terminated string, using the specified character encoding.
     */
    public final String readZeroString(String encoding) throws IOException {
        return readZeroString(encoding, -1);
    }

    /**
     * Read a 0-terminated string of maximum length maxlen, using the specified character encoding.
     */
    public final String readZeroString(String encoding, int maxlen) throws IOException {
        try {
            if (encoding == null || "ISO-8859-1".equals(encoding)) {
                // Each byte maps straight to the char of the same value. With no maxlen, the
                // buffer starts at 256 chars.
                char b[] = new char[maxlen < 0 ? 256 : maxlen];
                int c, i = 0;
                // The zero terminator is consumed but not returned. End of stream before the
                // terminator throws EOFException.
                while ((c = readeof()) > 0) {
                    // One slot is always kept free. Unlimited reads grow the buffer by half each
                    // time: 256, 384, 576. With a maxlen, reading stops once maxlen-1 chars are
                    // stored; the byte just read is dropped, and the rest of the string, including
                    // its terminator, is left unread.
                    if (i == b.length-1) {
                        if (maxlen < 0) {
                            char c2[] = new char[b.length+(b.length >> 1)];
                            System.arraycopy(b, 0, c2, 0, b.length);
                            b = c2;
                        } else {
                            break;
                        }
                    }
                    b[i++] = (char)c;
                }
                return new String(b, 0, i);
            } else {
                // Bytes are gathered first and decoded together, so a multi-byte character is not
                // split.
                byte b[] = new byte[maxlen < 0 ? 256 : maxlen];
                int c, i = 0;
                while ((c = readeof()) > 0) {
                    if (i == b.length-1) {
                        if (maxlen < 0) {
                            byte c2[] = new byte[b.length+(b.length >> 1)];
                            System.arraycopy(b, 0, c2, 0, b.length);
                            b = c2;
                        } else {
                            break;
                        }
                    }
                    b[i++] = (byte)c;
                }
                return new String(b, 0, i, encoding);
            }
        } catch (IOException e) {
            try {
                throw passThrough(e);
            } catch (IOException ex) {
                throw passThrough(ex);
            }
        }
    }

    /**
     * Read a Pascal string - a byte length, followed by the data.
     * <b>Warning</b> Pascal strings have various conventions for
     * properly supporting non roman letters that manifest themselves
     * differently on different systems. This method makes no attempt to
     * address this.
     */
    public String readPascalString() throws IOException {
        // The length byte is 0..255, and the text is read as ISO-8859-1.
        int len = readeof();
        return readFixedString(len,null);
    }

    /**
     * Read a fixed-size string, using the specified character encoding.
     * Note this does <b>not</b> read a byte length.
     */
    public String readFixedString(int len, String encoding) throws IOException {
        try {
            if (encoding == null || "ISO-8859-1".equals(encoding)) {
                // len counts bytes. In ISO-8859-1 each byte is one char.
                char b[] = new char[len];
                for (int i=0; i<len; i++) {
                    b[i] = (char)readeof();
                }
                return new String(b, 0, len);
            } else if ("UTF-16BE".equals(encoding)) {
                // Each char takes two bytes, and an odd last byte is left unread: len 5 reads 4
                // bytes and returns 2 chars.
                char b[] = new char[len >> 1];
                for (int i=0; i<b.length; i++) {
                    b[i] = (char)((readeof() << 8) + readeof());
                }
                return new String(b, 0, b.length);
            } else if ("UTF-16LE".equals(encoding)) {
                char b[] = new char[len >> 1];
                for (int i=0; i<b.length; i++) {
                    b[i] = (char)(readeof() + (readeof() << 8));
                }
                return new String(b, 0, b.length);
            } else {
                byte b[] = new byte[len];
                for (int i=0; i<len; i++) {
                    b[i] = (byte)readeof();
                }
                return new String(b, 0, len, encoding);
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
    }

    /**
     * Read an IEEE 8-byte double float, either big or little-endian
     * according to the setting of setBigEndian().
     */
    public double readIEEEDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Read an IEEE 4-byte single float, either big or little-endian
     * according to the setting of setBigEndian().
     */
    public float readIEEEFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }
    
    /**
     * Read a 16.16 fixed - a 4 byte float, represented as integer and fractional
     * parts, either big or little-endian according to the setting of setBigEndian().
     */
    public double readFixedDouble() throws IOException {
        // A signed whole part is added to an unsigned fraction: big-endian 0xFFFF 0x8000 gives -1
        // + 0.5 = -0.5.
        return readShort() + readUShort()/65536.0d;
    }

    /**
     * Read two 4-byte integers and return their quotient as a double
     */
    public double readIntFraction() throws IOException {
        // Division is done in double, so a zero divisor gives infinity or NaN rather than an
        // exception.
        return ((double)readInt())/readInt();
    }

    /**
     * Read two 2-byte integers and return their quotient as a double
     */
    public double readShortFraction() throws IOException {
        // As in readIntFraction, a zero divisor gives infinity or NaN.
        return ((double)readShort())/readShort();
    }
    
    /**
     * Read a single 2.14 fixed value from the stream,
     * either big or little-endian according to the setting of setBigEndian().
     */
    public double read2Fraction14() throws IOException {
        int i = readShort();
        // The arithmetic shift keeps the sign, giving a whole part of -2..1, and the low 14 bits
        // are the fraction. 0x7000 gives 1 + 12288/16384 = 1.75, and 0xC000 gives -1.0.
        return (i >> 14) + (i & 0x3FFF) / (double)(1<<14); 
    }
   
    /**
     * Returns the exception unchanged so that callers can write throw passThrough(e).
     */
    private static final IOException passThrough(final IOException throwable) {
        return throwable;
    }
}
