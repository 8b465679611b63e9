package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The single-byte encoding of an embedded TrueType or OpenType font. The font's family tells
 * how its cmap is read: a DEFAULT_FAMILY font maps Unicode to glyphs, any other family is a
 * symbolic font whose glyphs are found at U+F000 plus the code. The names give the glyph name
 * of each of the 256 codes: the WinAnsiEncoding names for text fonts, SYMBOL_NAMES or
 * DINGBATS_NAMES for fonts laid out as Symbol or ZapfDingbats.
 */
final class FontFamily extends FontEncoding {

    /** The family of a font with a Unicode cmap */
    static final int DEFAULT_FAMILY = 0;
    /** The family of a font with only a symbol cmap */
    static final int SYMBOL_FAMILY = 1;

    static final String[] SYMBOL_NAMES = StandardEncodings.symbolCodeNames;
    static final String[] DINGBATS_NAMES = StandardEncodings.dingbatsCodeNames;
    static final String[] TEXT_NAMES = StandardEncodings.winAnsiCodeNames;

    private final int family;
    private final char[] table = new char[256];

    FontFamily(int family, String[] names) {
        this.family = family;
        Map<String,String> unicodes = names == DINGBATS_NAMES ? StandardEncodings.dingbatsGlyphToUnicode : StandardEncodings.glyphToUnicode;
        for (int i = 0; i < 256; i++) {
            String u = names[i] == null ? null : unicodes.get(names[i]);
            if (u != null) {
                table[i] = u.charAt(0);
            }
        }
        if (names == TEXT_NAMES) {
            put("BaseEncoding", PdfName.valueOf("WinAnsiEncoding"));
        }
    }

    @Override
    String getEncodingName() {
        return family == DEFAULT_FAMILY ? "WinAnsiEncoding" : null;
    }

    /**
     * Return the character each code is looked up by in the font's cmap: with a Unicode map
     * the Unicode character of the code, else (a symbolic font) U+F000 plus the code.
     */
    char[] getCharTable(boolean unicode) {
        char[] out = table.clone();
        if (!unicode) {
            for (int i = 0; i < 256; i++) {
                if (out[i] != 0) {
                    out[i] = (char)(0xf000 + i);
                }
            }
        }
        return out;
    }

    /**
     * Return the characters whose glyphs this encoding uses, each once.
     */
    char[] getGlyphChars(boolean unicode) {
        char[] t = getCharTable(unicode);
        StringBuilder sb = new StringBuilder();
        for (char c : t) {
            if (c != 0 && sb.indexOf(String.valueOf(c)) < 0) {
                sb.append(c);
            }
        }
        return sb.toString().toCharArray();
    }

    @Override
    int encode(int unicode) {
        if (unicode == 0xa0) {
            unicode = ' ';
        }
        for (int i = 1; i < 256; i++) {
            if (table[i] == unicode) {
                return i;
            }
        }
        return -1;
    }

    @Override
    int writeTo(int unicode, OutputStream out) throws IOException {
        int code = encode(unicode);
        if (code < 0) {
            return 0;
        }
        if (out != null) {
            out.write(code);
        }
        return 1;
    }

    @Override
    String decode(byte[] buf, int off) {
        char c = table[buf[off] & 0xff];
        return c == 0 ? null : String.valueOf(c);
    }
}
