package org.galteza.tiff;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of a TIFF file in big-endian order, keeping count of the position.
 */
class TiffWriter {

    private final OutputStream out;
    private int position;

    TiffWriter(OutputStream out) {
        this.out = out;
    }

    void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        position += len;
    }

    void writeShort(int v) throws IOException {
        write(v >> 8);
        write(v);
    }

    void writeInt(int v) throws IOException {
        writeShort(v >>> 16);
        writeShort(v);
    }

    /**
     * Return the number of bytes written so far
     */
    int getPosition() {
        return position;
    }

    void close() throws IOException {
        out.close();
    }
}
