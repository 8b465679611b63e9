package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * How the text shown in a font maps to the codes written in its content strings and to the
 * glyphs of the font. The encoding is stored in the font dictionary, and doubles as the
 * {@link PdfEncoding} that turns text into the bytes of a PDF string shown in the font.
 * {@link #encode(int)} gives the glyph code of a character, which is the index the font's
 * metrics use; {@link #writeTo(int,OutputStream)} writes the bytes that select it.
 */
abstract class FontEncoding extends TypedDictionary implements PdfEncoding {

    /**
     * The encoding of the text standard fonts: StandardEncoding, extended on demand with a
     * Differences array for the other glyphs of the font.
     */
    static final FontEncoding DEFAULT = create(StandardEncodings.standardCodeNames, StandardEncodings.standardGlyphNames, StandardEncodings.glyphToUnicode);

    FontEncoding() {
        super("Encoding");
    }

    /**
     * Return the glyph code of a Unicode code point in the font, or a value of 0 or less if
     * the font has no glyph for it. This doesn't mark the character as used.
     */
    abstract int encode(int unicode);

    /**
     * Write the bytes that show the given code point, and note it as used. With a null
     * stream nothing is written, but the tables of the encoding are set up.
     * @return the number of bytes written; 0 if the character can't be shown
     */
    abstract int writeTo(int unicode, OutputStream out) throws IOException;

    /**
     * Return the Unicode text of the character code at the start of buf, or null if none.
     * The length of the code is {@link #getCodeLength()}.
     */
    abstract String decode(byte[] buf, int off);

    /**
     * The length in bytes of each character code.
     */
    int getCodeLength() {
        return 1;
    }

    /**
     * The name of this encoding, such as "WinAnsiEncoding", or null if it has none.
     */
    String getEncodingName() {
        return null;
    }

    /**
     * The font file that belongs to this encoding, or null if the font isn't embedded.
     */
    FontFile getFontFile() {
        return null;
    }

    boolean isEmbedded() {
        return getFontFile() != null;
    }

    /**
     * Write the text in sb, whose supplementary characters are packed as a high and a low
     * surrogate, as a string in this encoding. Characters the encoding can't show are skipped.
     */
    void encode(StringBuffer sb, FilterOutputStream out) throws IOException {
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            int c = sb.charAt(i);
            if (c >= 0xd800 && c <= 0xdbff && i + 1 < len) {
                c = PDFFont.combineSurrogates(c, sb.charAt(++i));
            }
            writeTo(c, out);
        }
    }

    public String read(byte[] buf, int off, int len) {
        StringBuilder sb = new StringBuilder(len);
        int n = getCodeLength();
        for (int i = off; i + n <= off + len; i += n) {
            String s = decode(buf, i);
            if (s != null) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public void write(String s, OutputStream out) throws IOException {
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            writeTo(s.codePointAt(i), out);
        }
    }

    public int compare(byte[] buf, int off, int len, String s) {
        return read(buf, off, len).compareTo(s);
    }

    /**
     * Write a string in this encoding to a byte array.
     */
    byte[] encodeText(CharSequence s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        try {
            write(s.toString(), out);
        } catch (IOException never) { }
        return out.toByteArray();
    }

    /**
     * Create a single-byte encoding for a font whose glyphs are named by glyphNames (the index
     * is the glyph code; null entries are unused), written with the codes named by codeNames.
     */
    static FontEncoding create(String[] codeNames, String[] glyphNames, Map<String,String> glyphToUnicode) {
        int[] codes = new int[256];
        Map<String,Integer> nameToCode = new HashMap<String,Integer>();
        GlyphNameMap unicodeMaps = new GlyphNameMap();
        Map<Integer,Integer> unicodeToCode = new SparseArray<Integer>();
        for (int i = 0; i < 256; i++) {
            codes[i] = -1;
        }
        for (int g = 0; g < glyphNames.length; g++) {
            String name = glyphNames[g];
            if (name == null) {
                continue;
            }
            nameToCode.put(name, g);
            String unicode = glyphToUnicode.get(name);
            if (unicode == null) {
                unicode = unicodeOfName(name);
            }
            if (unicode != null) {
                unicodeMaps.setUnicode(g, unicode);
                if (unicode.codePointCount(0, unicode.length()) == 1 && unicodeToCode.get(unicode.codePointAt(0)) == null) {
                    unicodeToCode.put(unicode.codePointAt(0), g);
                    if (unicode.charAt(0) == ' ') {
                        unicodeToCode.put(0xa0, g);
                    }
                }
            }
        }
        for (int i = 0; i < 256; i++) {
            Integer g = codeNames[i] == null ? null : nameToCode.get(codeNames[i]);
            if (g != null) {
                codes[i] = g.intValue();
            }
        }
        return create(codeNames, glyphNames, glyphToUnicode, codes, nameToCode, unicodeMaps, unicodeToCode, null);
    }

    /**
     * Create a single-byte encoding from prepared tables: codes gives the glyph code at each
     * byte (-1 for none), nameToCode the glyph code of each glyph name, unicodeMaps the text of
     * each glyph code and unicodeToCode the glyph code of each code point. baseEncoding names the
     * encoding the codes follow, or is null for the font's built-in encoding.
     */
    static FontEncoding create(String[] codeNames, String[] glyphNames, Map<String,String> glyphToUnicode, int[] codes, Map<String,Integer> nameToCode, GlyphNameMap unicodeMaps, Map<Integer,Integer> unicodeToCode, String baseEncoding) {
        return new TextEncoding(glyphNames, codes, unicodeMaps, unicodeToCode, baseEncoding);
    }

    // Glyph names of the form "uniXXXX" or "uXXXX[XX]" name their code point.
    private static String unicodeOfName(String name) {
        try {
            if (name.startsWith("uni") && name.length() == 7) {
                return String.valueOf((char)Integer.parseInt(name.substring(3), 16));
            }
            if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1), 16)));
            }
        } catch (IllegalArgumentException e) { }
        return null;
    }
}
