package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple encoding where every character is (or isn't) represented by a single byte in the range
 * 0-255
 */

final class SingleByteEncoding implements PdfEncoding {
    private final char[] glyphs;
    final byte[] codes;
    final char minChar;
    final char maxChar;
    private final String label;

    /**
     * Construct an encoding. The glyphs String must have at least 256 characters, one for each byte
     * value. Any character that isn't represented in this set (and isn't \0) is skipped when writing.
     */
    SingleByteEncoding(String glyphs, String label) {
        char minChar = 65535;
        char maxChar = 0;

        this.glyphs = glyphs.toCharArray();
        this.label = label;
        for (int i=0;i<256;i++) {
            char ch = this.glyphs[i];
            if ((ch&0xFBFC)==0xFB00)
                ch -= 0xF5E0; // shift characters in the 0xFB00 range down
            if (ch != 0 && ch < minChar)
                minChar = ch;
            if (ch > maxChar)
                maxChar = ch;
        }
        this.minChar = minChar;
        this.maxChar = maxChar;
        codes = new byte[maxChar-minChar+1];
        for (int i=0;i<256;i++) {
            char ch = this.glyphs[i];
            if ((ch&0xFBFC)==0xFB00)
                ch -= 0xF5E0; // shift characters in the 0xFB00 range down
            if (ch!=0 && codes[ch-minChar]==0)
                codes[ch-minChar] = (byte)i;
        }
    }

    /**
     * Get the code for a character. 0 indicates this character can't be represented
     */
    byte codeOf(char ch) {
        if ((ch&0xFBFC)==0xFB00)
            ch -= 0xF5E0; // shift characters in the 0xFB00 range down
        return (ch<minChar || ch>maxChar) ? 0 : codes[ch-minChar];
    }

    /**
     * Read the supplied string using this encoding
     */
    public String read(byte[] buf, int off, int len) {
        char[] chars = new char[len];
        for (int i=0;i<len;i++)
            chars[i] = glyphs[buf[off+i]&0xFF];
        return new String(chars);
    }

    public int compare(byte[] buf, int off, int len, String s) {
        int x = Math.min(len, s.length());
        for (int i=0;i<x;i++) {
            int cmp = this.glyphs[buf[off+i]&0xFF] - s.charAt(i);
            if (cmp != 0)
                return cmp;
        }
        return len - s.length();
    }

    public void write(String s, OutputStream out) throws IOException {
        int len = s.length();
        for (int i=0;i<len;i++) {
            char c = s.charAt(i);
            byte b = codeOf(c);
            if (b!=0 || c=='\0')
                out.write(b);
        }
    }

    public String toString() {
        return label;
    }

    /**
     * Return true if the supplied string contains a character that PDF_2 can't encode.
     */
    static boolean canEncode(String s) {
        for (int i=0,l=s.length();i<l;i++) {
            char c = s.charAt(i);
            if (PDF_2.codeOf(c)==0)
                return true;
        }
        return false;
    }
}
