/*
 * Serves a String as a seekable byte stream in which each char becomes one byte from its low 8
 * bits. A single int cursor is shared by reads, seek and writeTo. Sub streams and buffers are
 * built from substrings, so they keep their own cursors.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

final class StringBackedInputStream extends BackedInputStream {
    private final String data;
    private int position;

    StringBackedInputStream(final String data) {
        this.data = data;
    }

    @Override
    public boolean isFileBased() {
        return false;
    }

    @Override
    public BackedInputStream createSubStream(final long pos, long length) {
        // Any negative length means the rest of the string, e.g. pos 3 in a string of 10 gives
        // length 7.
        if (length < 0L) {
            length = length() - pos;
        }
        if ((pos > data.length()) || (pos + length > data.length())) {
            throw new StringIndexOutOfBoundsException();
        }
        return new StringBackedInputStream(data.substring((int) pos, (int) (pos + length)));
    }

    @Override
    public BFOBuffer getBFOBuffer(final long pos, long length) {
        if (length < 0L) {
            length = length() - pos;
        }
        if ((pos > data.length()) || (pos + length > data.length())) {
            throw new StringIndexOutOfBoundsException();
        }
        return new BFOBuffer(data.substring((int) pos, (int) (pos + length)));
    }

    @Override
    public void seek(final long pos) throws IOException {
        // Seeking to exactly the length is allowed and leaves the stream at its end, where read
        // returns -1.
        if (pos > length() || pos < 0L) {
            throw new EOFException();
        }
        position = (int) pos;
    }

    @Override
    public long length() {
        return data.length();
    }

    @Override
    public long tell() {
        return position;
    }

    @Override
    public int available() {
        return data.length() - position;
    }

    @Override
    public void close() {
    }

    @Override
    public long writeTo(final OutputStream out, long length) throws IOException {
        if (length == -1L) {
            length = available();
        }
        // OutputStream.write keeps only the low 8 bits of each char, which matches the bytes that
        // read returns.
        for (int i = 0; i < length; i++) {
            out.write(data.charAt(position + i));
        }
        position += length;
        return length;
    }

    @Override
    public int read() throws IOException {
        if (position == data.length()) {
            return -1;
        }
        // Masking turns a char above 255 into its low byte, so the result stays in 0..255 and can
        // never be taken for -1.
        return data.charAt(position++) & 0xFF;
    }

    @Override
    public int read(final byte[] b, int off, final int len) {
        int pos = position;
        final int max = data.length();
        if (pos == max) {
            return -1;
        }
        int len2 = len;
        // A request longer than what remains is clipped, e.g. 3 chars left and len 10 return 3.
        if (len > (max - pos)) {
            len2 = max - pos;
        }
        final int end = pos + len2;
        while (pos < end) {
            b[off++] = (byte) data.charAt(pos++);
            ++position;
        }
        return len2;
    }
}
