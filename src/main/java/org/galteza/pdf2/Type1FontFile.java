/*
 * Parses an embedded Type 1 font program far enough to learn its name, font matrix, built-in
 * encoding and glyph names. The constructor buffers the whole stream and splits it into cleartext
 * and encrypted part, by Length1/Length2 or by finding "eexec". It tokenizes the cleartext with
 * PostScript to fill the name, matrix and encoding, then decrypts the rest and walks past the
 * Subrs to the CharStrings, collecting one name per charstring. All fields are set during
 * construction.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Type 1 font program as embedded in a PDF (the cleartext part, then the eexec-encrypted
 * part, binary or hex). It reads the font name, matrix and encoding from the cleartext, and the
 * names of the glyphs from the encrypted part.
 */
final class Type1FontFile {

    private String fontName;
    /**
     * Kept when the cleartext has no /FontMatrix: 1000 glyph units to one text unit.
     */
    private double[] fontMatrix = { 0.001, 0, 0, 0.001, 0, 0 };
    /**
     * Indexed by code 0–255; entries stay null unless StandardEncoding or a "dup code /name put"
     * sets them.
     */
    private final String[] encoding = new String[256];
    /**
     * Keeps CharStrings order; a name defined twice is kept once.
     */
    private final Set<String> glyphNames = new LinkedHashSet<String>();

    /**
     * Read a font program.
     * @param in the font program; it is read to the end but not closed
     * @param lengths the Length1 and Length2 of the program, or null to find the parts by
     *   looking for "eexec"
     */
    Type1FontFile(InputStream in, int[] lengths) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        byte[] data = buf.toByteArray();
        int length1;
        if (lengths != null) {
            length1 = lengths[0];
        } else {
            length1 = indexOf(data, "eexec");
            if (length1 < 0) {
                throw new PostScript.PostScriptFailure("No eexec section");
            }
            // Skips "eexec" and the whitespace after it: "eexec" at offset 1000 followed by "\r\n"
            // gives a length1 of 1007.
            length1 += 5;
            while (length1 < data.length && (data[length1] == '\r' || data[length1] == '\n' || data[length1] == ' ' || data[length1] == '\t')) {
                length1++;
            }
        }
        readClearText(new PostScript(data, 0, Math.min(length1, data.length)));
        // With lengths, the encrypted part is the Length2 bytes after Length1, clamped to the
        // data; otherwise it runs to the end.
        int end = lengths != null ? Math.min(data.length, length1 + lengths[1]) : data.length;
        byte[] enc = new byte[Math.max(0, end - length1)];
        System.arraycopy(data, length1, enc, 0, enc.length);
        // Hex-form data becomes bytes first, so decrypt always sees binary.
        if (isHex(enc)) {
            enc = fromHex(enc);
        }
        // 55665 is the eexec key; the first four decrypted bytes hold no font data and are
        // dropped.
        byte[] priv = decrypt(enc, 55665, 4);
        readPrivate(new PostScript(priv, 0, priv.length));
    }

    private static int indexOf(byte[] data, String s) {
        outer:
        for (int i = 0; i + s.length() <= data.length; i++) {
            for (int j = 0; j < s.length(); j++) {
                if (data[i + j] != s.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean isHex(byte[] enc) {
        for (int i = 0; i < Math.min(4, enc.length); i++) {
            if (Character.digit(enc[i], 16) < 0) {
                return false;
            }
        }
        // Four leading hex digits mark hex data; fewer than four bytes count as binary.
        return enc.length >= 4;
    }

    private static byte[] fromHex(byte[] hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length / 2);
        int hi = -1;
        for (byte h : hex) {
            int d = Character.digit(h, 16);
            if (d < 0) {
                // Whitespace between digit pairs is skipped; an unpaired last digit is dropped.
                continue;
            }
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi << 4 | d);
                hi = -1;
            }
        }
        return out.toByteArray();
    }

    /**
     * Decrypt eexec or charstring data with the given key, dropping the first skip bytes.
     */
    static byte[] decrypt(byte[] in, int r, int skip) {
        byte[] out = new byte[Math.max(0, in.length - skip)];
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xff;
            // Each plain byte is the cipher byte XOR the high byte of r, and r then advances from
            // the cipher byte. With r 55665, a first cipher byte of 0 gives 217 and a next r of
            // 56284. The product can overflow int, which is harmless because only the low 16 bits
            // are kept.
            int p = c ^ (r >> 8);
            r = ((c + r) * 52845 + 22719) & 0xffff;
            if (i >= skip) {
                out[i - skip] = (byte)p;
            }
        }
        return out;
    }

    private void readClearText(PostScript ps) throws IOException {
        String t;
        while ((t = ps.next()) != null) {
            if (t.equals("/FontName")) {
                String name = ps.next();
                if (name != null && name.startsWith("/")) {
                    fontName = name.substring(1);
                }
            } else if (t.equals("/FontMatrix")) {
                String open = ps.next();
                // Both bracket forms are accepted; the next six tokens must be numbers.
                if (!"[".equals(open) && !"{".equals(open)) {
                    throw new PostScript.PostScriptException("FontMatrix is not an array", ps.getLocation());
                }
                double[] m = new double[6];
                for (int i = 0; i < 6; i++) {
                    m[i] = PostScript.number(ps.next(), ps);
                }
                fontMatrix = m;
            } else if (t.equals("/Encoding")) {
                String e = ps.next();
                // Any other value leaves the table null until dup entries fill it.
                if ("StandardEncoding".equals(e)) {
                    System.arraycopy(StandardEncodings.standardCodeNames, 0, encoding, 0, 256);
                }
            } else if (t.equals("dup")) {
                // dup code /name put, inside the Encoding array
                String code = ps.next();
                String name = ps.next();
                // The third token is consumed even when it isn't put; codes outside 0–255 are
                // ignored.
                if (code != null && name != null && name.startsWith("/") && "put".equals(ps.next())) {
                    int c = (int)PostScript.number(code, ps);
                    if (c >= 0 && c < 256) {
                        encoding[c] = name.substring(1);
                    }
                }
            }
        }
    }

    private void readPrivate(PostScript ps) throws IOException {
        String t;
        String last = null, beforeLast = null;
        while ((t = ps.next()) != null) {
            if (t.equals("/CharStrings")) {
                readCharStrings(ps);
                return;
            } else if ((t.equals("RD") || t.equals("-|")) && last != null && beforeLast != null) {
                // a Subrs entry: dup n len RD <binary> NP
                ps.readBinary((int)PostScript.number(last, ps));
            }
            // The token just before RD is the Subrs length; reading that binary raw keeps it from
            // being tokenized.
            beforeLast = last;
            last = t;
        }
        throw new PostScript.PostScriptFailure("No CharStrings in the font program");
    }

    private void readCharStrings(PostScript ps) throws IOException {
        String t, name = null, len = null;
        while ((t = ps.next()) != null) {
            if (t.equals("end")) {
                return;
            }
            // A new name clears a length left from the previous entry.
            if (t.startsWith("/")) {
                name = t.substring(1);
                len = null;
            } else if (t.equals("RD") || t.equals("-|")) {
                // "/A 23 RD" followed by 23 bytes adds A; other tokens such as ND become the
                // length candidate until the next name.
                if (name == null || len == null) {
                    throw new PostScript.PostScriptException("Charstring without a name or length", ps.getLocation());
                }
                ps.readBinary((int)PostScript.number(len, ps));
                glyphNames.add(name);
                name = null;
            } else {
                len = t;
            }
        }
        throw new PostScript.PostScriptFailure("CharStrings dictionary doesn't end");
    }

    String getFontName() {
        return fontName;
    }

    double[] getFontMatrix() {
        // Returns a copy, so callers can't change the parsed matrix.
        return fontMatrix.clone();
    }

    /**
     * The glyph name of each of the 256 codes of the font's built-in encoding (null for none).
     */
    String[] getEncoding() {
        return encoding.clone();
    }

    Set<String> getGlyphNames() {
        // A read-only view of the live set.
        return Collections.unmodifiableSet(glyphNames);
    }
}
