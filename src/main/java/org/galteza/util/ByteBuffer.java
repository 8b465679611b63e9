package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A growable run of bytes that is read as text one byte to a character (ISO-8859-1), as
 * the tokens of a PDF file are.
 */
public class ByteBuffer {

    private byte[] data;
    private int start, length;

    public ByteBuffer(String s) {
        data = new byte[s.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)s.charAt(i);
        }
        length = data.length;
    }

    /**
     * Create a buffer holding a copy of <code>len</code> bytes of the array from <code>off</code>
     */
    public ByteBuffer(byte[] b, int off, int len) {
        data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        length = len;
    }

    public int length() {
        return length;
    }

    public char charAt(int i) {
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException(i);
        }
        return (char)(data[start + i] & 0xFF);
    }

    /**
     * Return the index of the first occurrence of the character, or -1
     */
    public int indexOf(char c) {
        for (int i = 0; i < length; i++) {
            if ((data[start + i] & 0xFF) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cut the buffer in place to the characters from <code>from</code> up to but not
     * including <code>to</code>
     */
    public void substringInline(int from, int to) {
        if (from < 0 || to > length || from > to) {
            throw new IndexOutOfBoundsException(from + "-" + to);
        }
        start += from;
        length = to - from;
    }

    /**
     * Parse the buffer as a decimal integer, with an optional sign
     * @throws NumberFormatException if it's not one
     */
    public int parseInt() {
        return Integer.parseInt(toString());
    }

    /**
     * Parse the buffer as a decimal number
     * @throws NumberFormatException if it's not one
     */
    public float parseFloat() {
        return Float.parseFloat(toString());
    }

    public byte[] toByteArray() {
        byte[] b = new byte[length];
        System.arraycopy(data, start, b, 0, length);
        return b;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(data, start, length);
    }

    /**
     * Return true if the buffer holds the same characters as the String
     */
    public boolean equals(String s) {
        if (s == null || s.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if ((data[start + i] & 0xFF) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        char[] c = new char[length];
        for (int i = 0; i < length; i++) {
            c[i] = (char)(data[start + i] & 0xFF);
        }
        return new String(c);
    }
}
