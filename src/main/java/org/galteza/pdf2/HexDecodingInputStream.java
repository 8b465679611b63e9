package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Filter InputStream that decodes hexadecimal text into a binary stream
 */
final class HexDecodingInputStream extends FilterInputStream {

    private boolean eof = false;

    HexDecodingInputStream(InputStream in) {
        super(in);
    }
    
    /**
     * Built on single-byte reads. Returns -1 only when nothing was read, otherwise the count read.
     */
    public int read(byte[] buffer, int off, int len) throws IOException {
        int n = off;
        while (n < off+len) {
            int b = read();
            if (b < 0) {
                return n == off ? -1 : n-off;
            }
            buffer[n++] = (byte)b;
        }
        return len;
    }

    public int read() throws IOException {
        if (eof)
            return -1;
        int n = 0;
        int b = 0, v = -1;
        for (;n<2;) {
            int c = in.read();
            // '>' or end of input ends the data, and every later read returns -1.
            if (c == '>' || c < 0) {
                eof = true;
                break;
            }
            // Whitespace is skipped, even between the two digits of one byte.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
                continue;
            v = c >= '0' && c <= '9' ? (c - '0') 
              : c >= 'A' && c <= 'F' ? (c - 'A' + 10) 
              : c >= 'a' && c <= 'f' ? (c - 'a' + 10) 
              : -1;
            if (v < 0) 
                throw new IOException("Illegal hex digit 0x" + Integer.toHexString(c));
            if (n++ == 0)
                b = (v << 4);
            else
                return b | v;
        }
        // An odd trailing digit becomes the high nibble with a zero low nibble, so "A>" yields
        // 0xA0.
        return (n > 0) ? b : -1;
    }
    
    public String toString() {
        return "{\"type\":\"hex\", \"in\":" + in + "}";
    }
    
}
