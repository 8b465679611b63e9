package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A PDF string: a sequence of bytes, written as a literal <code>(...)</code> or as hex
 * <code>&lt;...&gt;</code>. Text is stored as PDFDocEncoding where it fits (one byte a character)
 * and as UTF-16 with a byte order mark otherwise.
 */
class PDFString extends PdfObject {

    private byte[] data;
    private boolean binary;

    PDFString(byte[] data) {
        this.data = data;
    }

    /** A text string */
    PDFString(String text) {
        this.data = encodeText(text);
    }

    /** A text string in the specified encoding */
    PDFString(String text, PdfEncoding encoding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        try {
            encoding.write(text, out);
        } catch (IOException e) {
            throw wrap(e);
        }
        this.data = out.toByteArray();
    }

    /** A date string, as "D:YYYYMMDDHHmmSS+HH'mm'" */
    PDFString(Date date) {
        this(toCalendar(date));
    }

    /** A date string, as "D:YYYYMMDDHHmmSS+HH'mm'", in the calendar's time zone */
    PDFString(Calendar cal) {
        this.data = asciiBytes(formatDate(cal));
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    /** Return the bytes of this string. The array is not copied */
    byte[] getBytes() {
        return data;
    }

    /** Return the text of this string: UTF-16 or UTF-8 if it starts with a byte order mark, else one byte a character */
    String getText() {
        return decodeText(data, 0, data.length);
    }

    /** Return the text of this string read with the specified encoding */
    String getText(PdfEncoding encoding) {
        return encoding.read(data, 0, data.length);
    }

    /** If set, the string is always written in hex */
    void setBinary(boolean binary) {
        this.binary = binary;
    }

    void setHex(boolean hex) {
        setBinary(hex);
    }

    boolean isBinary() {
        return binary;
    }

    static byte[] encodeText(String s) {
        boolean simple = true;
        for (int i = 0; i < s.length() && simple; i++) {
            char c = s.charAt(i);
            simple = c < 0x7F || (c >= 0xA1 && c <= 0xFF);
        }
        if (simple) {
            return s.getBytes(StandardCharsets.ISO_8859_1);
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
        byte[] out = new byte[b.length + 2];
        out[0] = (byte) 0xFE;
        out[1] = (byte) 0xFF;
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    static String decodeText(byte[] b, int off, int len) {
        if (len >= 2 && b[off] == (byte) 0xFE && b[off + 1] == (byte) 0xFF) {
            return new String(b, off + 2, len - 2, StandardCharsets.UTF_16BE);
        } else if (len >= 2 && b[off] == (byte) 0xFF && b[off + 1] == (byte) 0xFE) {
            return new String(b, off + 2, len - 2, StandardCharsets.UTF_16LE);
        } else if (len >= 3 && b[off] == (byte) 0xEF && b[off + 1] == (byte) 0xBB && b[off + 2] == (byte) 0xBF) {
            return new String(b, off + 3, len - 3, StandardCharsets.UTF_8);
        }
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    //------------------------------------------------------------------------------------
    // Dates

    static String formatDate(Calendar cal) {
        StringBuilder sb = new StringBuilder(24);
        sb.append("D:");
        pad(sb, cal.get(Calendar.YEAR), 4);
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        pad(sb, cal.get(Calendar.MINUTE), 2);
        pad(sb, cal.get(Calendar.SECOND), 2);
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        if (offset == 0) {
            sb.append('Z');
        } else {
            sb.append(offset < 0 ? '-' : '+');
            offset = Math.abs(offset);
            pad(sb, offset / 60, 2);
            sb.append('\'');
            pad(sb, offset % 60, 2);
            sb.append('\'');
        }
        return sb.toString();
    }

    private static void pad(StringBuilder sb, int v, int len) {
        String s = Integer.toString(v);
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        sb.append(s);
    }

    /**
     * Parse a PDF date, "D:YYYYMMDDHHmmSSOHH'mm'", where everything after the year may be
     * left out and the "D:" prefix is optional. Return null if it can't be parsed.
     */
    static Calendar parseDate(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.startsWith("D:")) {
            s = s.substring(2);
        }
        int[] f = { 0, 1, 1, 0, 0, 0 };
        int[] w = { 4, 2, 2, 2, 2, 2 };
        int pos = 0;
        for (int i = 0; i < f.length; i++) {
            if (pos + w[i] > s.length() || !Character.isDigit(s.charAt(pos))) {
                if (i == 0) {
                    return null;
                }
                break;
            }
            try {
                f[i] = Integer.parseInt(s.substring(pos, pos + w[i]));
            } catch (NumberFormatException e) {
                return null;
            }
            pos += w[i];
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        if (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '+' || c == '-') {
                String rest = s.substring(pos + 1).replace("'", "");
                try {
                    int hh = rest.length() >= 2 ? Integer.parseInt(rest.substring(0, 2)) : 0;
                    int mm = rest.length() >= 4 ? Integer.parseInt(rest.substring(2, 4)) : 0;
                    int offset = (hh * 60 + mm) * 60000 * (c == '-' ? -1 : 1);
                    tz = new java.util.SimpleTimeZone(offset, "PDF");
                } catch (NumberFormatException e) {
                    // keep UTC
                }
            }
        }
        Calendar cal = new GregorianCalendar(tz);
        cal.clear();
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal;
    }

    //------------------------------------------------------------------------------------
    // Writing

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        byte[] b = data;
        if (eh != null && eh.isRequired()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length + 32);
            OutputStream eo = eh.getEncryptionStream(bo, objnum, gen);
            eo.write(b);
            eo.close();
            b = bo.toByteArray();
        }
        if (binary) {
            out.write('<');
            for (int i = 0; i < b.length; i++) {
                out.write(HEX_DIGITS[(b[i] >> 4) & 0xF]);
                out.write(HEX_DIGITS[b[i] & 0xF]);
            }
            out.write('>');
        } else {
            OutputStream o = startString(out);
            o.write(b);
            out.write(')');
        }
    }

    /**
     * Write the opening bracket of a literal string and return a stream that writes escaped bytes
     * after it. The caller writes the closing bracket.
     */
    static OutputStream startString(OutputStream out) throws IOException {
        out.write('(');
        return escapeStream(out);
    }

    /**
     * Return a stream that escapes the bytes written to it as a literal string needs:
     * backslash, brackets and carriage returns are escaped.
     */
    static FilterOutputStream escapeStream(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(int c) throws IOException {
                c &= 0xFF;
                if (c == '(' || c == ')' || c == '\\') {
                    out.write('\\');
                    out.write(c);
                } else if (c == '\r') {
                    out.write('\\');
                    out.write('r');
                } else {
                    out.write(c);
                }
            }

            @Override
            public void write(byte[] buf, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                    write(buf[off + i]);
                }
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }

    /** A string starts with a bracket, so it never needs a space before it */
    @Override
    boolean canContain(PdfObject previous) {
        return false;
    }

    @Override
    PdfObject shallowCopy() {
        PDFString s = (PDFString) clone();
        s.data = data.clone();
        return s;
    }

    @Override
    PdfObject deepCopy(java.util.IdentityHashMap<Object, Object> copied) {
        return shallowCopy();
    }

    @Override
    String stringValue() {
        return getText();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PDFString && Arrays.equals(((PDFString) o).data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "(" + getText() + ")";
    }

    @Override
    String getTypeName() {
        return "string";
    }

    @Override
    void updateDigest(MessageDigest md) {
        md.update((byte) '(');
        md.update(data);
        md.update((byte) ')');
    }
}
