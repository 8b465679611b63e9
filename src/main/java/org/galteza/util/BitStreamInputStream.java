package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream that reads values of any number of bits. Bits are taken from
 * the most significant end of each byte first unless the stream is created as
 * least-significant-bit first. Every read method returns -1 at the end of the data.
 */
public class BitStreamInputStream extends FilterInputStream {

    private final boolean lsbFirst;
    /** Bits read from the underlying stream and not yet returned, right-aligned */
    private long buffer;
    private int bufferBits;
    /** Number of bits returned so far */
    private long position;
    private int fieldSize = 8;

    public BitStreamInputStream(InputStream in) {
        this(in, false);
    }

    /**
     * @param in the stream to read
     * @param lsbFirst if true, the bits of each byte are read from the least significant end
     */
    public BitStreamInputStream(InputStream in, boolean lsbFirst) {
        super(in);
        this.lsbFirst = lsbFirst;
    }

    /**
     * Read an unsigned value of up to 31 bits, or return -1 if the data ends first.
     */
    public int readbits(int bits) throws IOException {
        if (bits > 31) {
            throw new IllegalArgumentException("Can't read " + bits + " bits into int");
        }
        return (int)readbitslong(bits);
    }

    /**
     * Read an unsigned value of up to 63 bits, or return -1 if the data ends first.
     */
    public long readbitslong(int bits) throws IOException {
        if (bits > 63 || bits < 0) {
            throw new IllegalArgumentException("Can't read " + bits + " bits");
        }
        long value = 0;
        int have = 0;
        while (have < bits) {
            if (bufferBits == 0) {
                int c = in.read();
                if (c < 0) {
                    return -1;
                }
                buffer = c;
                bufferBits = 8;
            }
            int n = Math.min(bits - have, bufferBits);
            long part;
            if (lsbFirst) {
                part = buffer & ((1L << n) - 1);
                buffer >>>= n;
                value |= part << have;
            } else {
                part = (buffer >>> (bufferBits - n)) & ((1L << n) - 1);
                value = (value << n) | part;
            }
            bufferBits -= n;
            buffer &= (1L << bufferBits) - 1;
            have += n;
            position += n;
        }
        return value;
    }

    /**
     * Return the number of bits read so far
     */
    public long tell() {
        return position;
    }

    /**
     * Set the number of bits read by {@link #readBitField}
     */
    public void setBitFieldSize(int size) {
        fieldSize = size;
    }

    /**
     * Read a value of the size set by {@link #setBitFieldSize} (8 by default), or -1 at the end.
     */
    public int readBitField() throws IOException {
        return readbits(fieldSize);
    }

    /**
     * Read the next 8 bits, which need not start on a byte boundary.
     */
    public int read() throws IOException {
        return readbits(8);
    }

    /**
     * Read bytes of 8 bits each, which need not start on a byte boundary.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int i = 0;
        while (i < len) {
            int c = readbits(8);
            if (c < 0) {
                break;
            }
            buf[off + i++] = (byte)c;
        }
        return i == 0 ? -1 : i;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && readbits(8) >= 0) {
            i++;
        }
        return i;
    }

    public int available() throws IOException {
        return in.available() + bufferBits / 8;
    }

    public boolean markSupported() {
        return false;
    }
}
