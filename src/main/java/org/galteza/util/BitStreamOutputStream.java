package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes values of any number of bits, most significant bit first.
 * Calling {@link #flush} pads a part-filled byte with zero bits and writes it out.
 */
public class BitStreamOutputStream extends OutputStream {

    private final OutputStream out;
    private int buffer, bufferBits;

    public BitStreamOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Write the low <code>bits</code> bits of <code>value</code>, most significant first.
     */
    public void write(int value, int bits) throws IOException {
        while (bits > 0) {
            int n = Math.min(bits, 8 - bufferBits);
            int part = (value >>> (bits - n)) & ((1 << n) - 1);
            buffer = (buffer << n) | part;
            bufferBits += n;
            bits -= n;
            if (bufferBits == 8) {
                out.write(buffer);
                buffer = bufferBits = 0;
            }
        }
    }

    /**
     * Write a single bit: 1 if true, 0 if false.
     */
    public void write(boolean bit) throws IOException {
        write(bit ? 1 : 0, 1);
    }

    /**
     * Write 8 bits.
     */
    public void write(int b) throws IOException {
        write(b, 8);
    }

    /**
     * Pad any part-filled byte with zero bits, write it and flush the underlying stream.
     */
    public void flush() throws IOException {
        if (bufferBits > 0) {
            write(0, 8 - bufferBits);
        }
        out.flush();
    }

    public void close() throws IOException {
        flush();
        out.close();
    }
}
