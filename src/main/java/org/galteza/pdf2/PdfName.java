package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A PDF name, for example <code>/Type</code>. This class is immutable; the name is held
 * decoded, without the leading slash.
 */
final class PdfName extends PdfObject {

    private static final ConcurrentHashMap<String, PdfName> CACHE = new ConcurrentHashMap<String, PdfName>();

    private final String name;

    PdfName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        this.name = name;
    }

    /** Return the name, shared with other callers asking for the same one */
    static PdfName valueOf(String name) {
        PdfName n = CACHE.get(name);
        if (n == null) {
            if (CACHE.size() > 4096) {
                return new PdfName(name);
            }
            n = new PdfName(name);
            PdfName old = CACHE.putIfAbsent(name, n);
            if (old != null) {
                n = old;
            }
        }
        return n;
    }

    String getName() {
        return name;
    }

    @Override
    String stringValue() {
        return name;
    }

    boolean matches(String s) {
        return name.equals(s);
    }

    /**
     * Decode the "#xx" escapes in a name as written in a PDF (without its slash). The bytes are
     * read as UTF-8 if they form valid UTF-8, otherwise as ISO-8859-1.
     */
    static String decode(String s) {
        if (s.indexOf('#') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        byte[] b = out.toByteArray();
        return ContentParser.isUtf8(b, 0, b.length, false) ? new String(b, StandardCharsets.UTF_8) : new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Write a name, with its leading slash. Characters outside the printable ASCII range,
     * delimiters and '#' are written as "#xx" escapes of their UTF-8 bytes.
     */
    static void writeName(String name, OutputStream out) throws IOException {
        out.write('/');
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c <= 0x20 || c >= 0x7F || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
                out.write('#');
                out.write(HEX_DIGITS[c >> 4]);
                out.write(HEX_DIGITS[c & 0xF]);
            } else {
                out.write(c);
            }
        }
    }

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        writeName(name, out);
    }

    /** A name starts with a slash, so it never needs a space before it */
    @Override
    boolean canContain(PdfObject previous) {
        return false;
    }

    @Override
    boolean isImmutable() {
        return true;
    }

    @Override
    PdfObject shallowCopy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "/" + name;
    }

    @Override
    String getTypeName() {
        return "name";
    }

    @Override
    void updateDigest(MessageDigest md) {
        md.update((byte) '/');
        md.update(name.getBytes(StandardCharsets.UTF_8));
    }
}
