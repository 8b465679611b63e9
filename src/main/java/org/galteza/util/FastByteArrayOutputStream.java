package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream without synchronization, whose contents can also be read back as
 * an InputStream without copying.
 */
public class FastByteArrayOutputStream extends OutputStream {

    protected byte[] buf;
    protected int count;

    public FastByteArrayOutputStream() {
        this(256);
    }

    public FastByteArrayOutputStream(int size) {
        buf = new byte[Math.max(size, 16)];
    }

    private void ensure(int len) {
        if (count + len > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(count + len, buf.length << 1));
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /** Return the number of bytes written since the last reset */
    public int size() {
        return count;
    }

    /** Discard the bytes written, keeping the buffer */
    public void reset() {
        count = 0;
    }

    /** Return a copy of the bytes written */
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    /** Write the bytes written to another stream */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    /** Return an InputStream over the bytes written so far, sharing the buffer */
    public InputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
