package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * An interface describing how text Strings are converted to and from the bytes of a PDF string.
 */
interface PdfEncoding {

    /**
     * Read the supplied string using this encoding
     */
    public String read(byte[] buf, int off, int len);

    /**
     * Write the supplied String using this encoding, if possible
     */
    public void write(String s, OutputStream out) throws IOException;

    /**
     * Compare the provided String to the binary string in "buf" using
     * this encoding.
     */
    public int compare(byte[] buf, int off, int len, String s);

    /**
     * The single-byte encoding labelled "PDF"
     */
    public static final SingleByteEncoding PDF_2 = new SingleByteEncoding("", "PDF");

    public static final PdfEncoding ZAP = new SingleByteEncoding("", "");

    /**
     * The single-byte encoding labelled "WIN"
     */
    public static final PdfEncoding WIN = new SingleByteEncoding("", "WIN");

    /**
     * Reads UTF-16 (either byte order) or UTF-8 when the bytes begin with a byte order mark, otherwise PDF_2.
     * When writing, UTF-16 with a BOM is written if the String contains characters that PDF_2 can't encode,
     * otherwise PDF_2 is used.
     */
    public static final PdfEncoding UCS = new PdfEncoding() {
        public String read(byte[] buf, int off, int len) {
            if (len>3 && len%2==0 && buf[off]==(byte)0xFE && buf[off+1]==(byte)0xFF) {
                off += 2;
                len -= 2;
                char[] chars = new char[len/2];
                for (int i=0;i<chars.length;i++)
                    chars[i] = (char)(((buf[off++]&0xFF)<<8)+(buf[off++]&0xFF));
                return new String(chars);
            }
            else if (len>3 && len%2==0 && buf[off]==(byte)0xFF && buf[off+1]==(byte)0xFE) {
                off += 2;
                len -= 2;
                char[] chars = new char[len/2];
                for (int i=0;i<chars.length;i++)
                    chars[i] = (char)(((buf[off++]&0xFF))+((buf[off++]&0xFF)<<8));
                return new String(chars);
            }
            else if (len>4 && buf[off]==(byte)0xEF && buf[off+1]==(byte)0xBB && buf[off+2]==(byte)0xBF) {
                off += 3;
                len -= 3;
                if (ContentParser.isUtf8(buf, off, len, false))
                    return new String(buf, off, len, Charset.forName("UTF-8"));
                else
                    return PDF_2.read(buf, off, len);
            }
            else
                return PDF_2.read(buf, off, len);
        }

        public void write(String s, OutputStream out) throws IOException {
            if (SingleByteEncoding.canEncode(s))
                PdfEncoding.UCSALWAYS.write(s, out);
            else
                PDF_2.write(s, out);
        }

        public int compare(byte[] buf, int off, int len, String s) {
            if (len>3 && len%2==0 && buf[off]==(byte)0xFE && buf[off+1]==(byte)0xFF) {
                off += 2;
                len -= 2;
                int x = Math.min(len/2, s.length());
                for (int i=0;i<x;i++) {
                    int cmp = (char)(((buf[off++]&0xFF)<<8)+(buf[off++]&0xFF)) - s.charAt(i);
                    if (cmp != 0)
                        return cmp;
                }
                return (len/2) - s.length();
            }
            else if (len>3 && len%2==0 && buf[off]==(byte)0xFF && buf[off+1]==(byte)0xFE) {
                off += 2;
                len -= 2;
                int x = Math.min(len/2, s.length());
                for (int i=0;i<x;i++) {
                    int cmp = (char)(((buf[off++]&0xFF))+((buf[off++]&0xFF)<<8)) - s.charAt(i);
                    if (cmp != 0)
                        return cmp;
                }
                return (len/2) - s.length();
            }
            else if (len>4 && buf[off]==(byte)0xEF && buf[off+1]==(byte)0xBB && buf[off+2]==(byte)0xBF) {
                off += 3;
                len -= 3;
                if (ContentParser.isUtf8(buf, off, len, false))
                    return (new String(buf, off, len, Charset.forName("UTF-8"))).compareTo(s);
            }
            return PDF_2.compare(buf, off, len, s);
        }

        public String toString() {
            return "";
        }
    };

    /**
     * Provides the same decoding as UCS, except that "\r" and "\r\n" read in are converted to '\n'.
     * When writing, '\n' not preceded by '\r' is converted to '\r\n' (building a new String if necessary).
     */
    public static final PdfEncoding UCSNL = new PdfEncoding() {
        public String read(byte[] buf, int off, int len) {
            String s = UCS.read(buf, off, len);
            if (s.indexOf("\r")>=0) {
                do {
                    StringBuilder nl = new StringBuilder();
                    for (int i=0;i<s.length();i++) {
                        char ch = s.charAt(i);
                        if (ch=='\r') {
                            nl.append('\n');
                            if (i+1<s.length() && s.charAt(i+1)=='\n')
                                i += 1;
                        } else
                            nl.append(ch);
                    }
                    s = nl.toString();
                } while (false);
            }
            return s;
        }
        public void write(String s, OutputStream out) throws IOException {
            if (s.indexOf("\n")>=0) {
                do {
                    StringBuilder str = new StringBuilder();
                    char c = 0;
                    for (int i=0;i<s.length();i++) {
                        char d = s.charAt(i);
                        if (d=='\n' && c!='\r')
                            str.append("\r\n");
                        else
                            str.append(d);
                        c = d;
                    }
                    s = str.toString();
                } while (false);
            }
            UCS.write(s, out);
        }
        public int compare(byte[] buf, int stringOffset, int len, String otherString) {
            return UCS.compare(buf, stringOffset, len, otherString);
        }
        public String toString() {
            return "";
        }
    };

    /**
     * Write UTF-16 with a leading BOM, regardless of the characters in the string
     */
    public static final PdfEncoding UCSALWAYS = new PdfEncoding() {
        public String read(byte[] buf, int off, int len) {
            return UCS.read(buf, off, len);
        }

        public void write(String s, OutputStream out) throws IOException {
            int len = s.length();
            out.write(0xFE);
            out.write(0xFF);
            for (int i=0;i<len;i++) {
                char c = s.charAt(i);
                out.write(c>>8);
                out.write(c);
            }
        }

        public int compare(byte[] buf, int off, int len, String s) {
            return UCS.compare(buf, off, len, s);
        }

        public String toString() {
            return "UCSALWAYS";
        }
    };

}
