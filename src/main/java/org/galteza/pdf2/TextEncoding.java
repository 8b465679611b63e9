package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A single-byte encoding: each byte of a string selects one glyph of the font. The font
 * encodings (STANDARD, SYMBOL, DINGBATS, FORM_FONT and those made by
 * {@link FontEncoding#create}) start from a table of 256 codes; a glyph of the font that has no
 * code there is given a free code the first time it is written, and listed in the Differences
 * array of this encoding dictionary. The text encodings UTF16, PDFDocEncoding and LATIN1 only
 * convert text to and from the bytes of PDF strings, as {@link PdfEncoding#UCS},
 * {@link PdfEncoding#PDF_2} and {@link PdfEncoding#WIN} do.
 */
final class TextEncoding extends FontEncoding {

    /** StandardEncoding over the glyphs of the text standard fonts (the font's built-in encoding) */
    static final TextEncoding STANDARD = (TextEncoding)FontEncoding.DEFAULT;
    /** The built-in encoding of the Symbol font */
    static final TextEncoding SYMBOL = (TextEncoding)create(StandardEncodings.symbolCodeNames, StandardEncodings.symbolGlyphNames, StandardEncodings.glyphToUnicode);
    /** The built-in encoding of the ZapfDingbats font */
    static final TextEncoding DINGBATS = (TextEncoding)create(StandardEncodings.dingbatsCodeNames, StandardEncodings.dingbatsGlyphNames, StandardEncodings.dingbatsGlyphToUnicode);
    /** WinAnsiEncoding over the glyphs of the text standard fonts, used by the default form font */
    static final TextEncoding FORM_FONT = withBase((TextEncoding)create(StandardEncodings.winAnsiCodeNames, StandardEncodings.standardGlyphNames, StandardEncodings.glyphToUnicode), "WinAnsiEncoding");

    /** Text as UTF-16 with a byte order mark where needed */
    static final TextEncoding UTF16 = new TextEncoding(0, "UTF16");
    /** Text as PDFDocEncoding */
    static final TextEncoding PDFDocEncoding = new TextEncoding(1, "PDFDocEncoding");
    /** Text as WinAnsiEncoding (Latin-1) */
    static final TextEncoding LATIN1 = new TextEncoding(2, "WinAnsiEncoding");

    private final int codec;
    private String name;
    private final String[] glyphNames;
    private final int[] codes;
    private final GlyphNameMap unicodeMaps;
    private final Map<Integer,Integer> unicodeToCode;
    private int[] byteOf;
    private final TreeMap<Integer,String> differences = new TreeMap<Integer,String>();

    private TextEncoding(int codec, String name) {
        this.codec = codec;
        this.name = name;
        glyphNames = null;
        codes = null;
        unicodeMaps = null;
        unicodeToCode = null;
    }

    /**
     * codes gives the glyph code at each byte (-1 for none; the array is copied), unicodeMaps
     * the text of each glyph code, and unicodeToCode the glyph code of each code point. name is
     * the name of the encoding the codes follow (null for one of the font's own), written as the
     * BaseEncoding if isBase is set.
     */
    TextEncoding(String[] glyphNames, int[] codes, GlyphNameMap unicodeMaps, Map<Integer,Integer> unicodeToCode, String name, boolean isBase) {
        this.codec = -1;
        this.glyphNames = glyphNames;
        this.codes = codes.clone();
        this.unicodeMaps = unicodeMaps;
        this.unicodeToCode = unicodeToCode;
        this.name = name;
        if (isBase) {
            put("BaseEncoding", PdfName.valueOf(name));
        }
    }

    private static TextEncoding withBase(TextEncoding enc, String baseEncoding) {
        enc.name = baseEncoding;
        enc.put("BaseEncoding", PdfName.valueOf(baseEncoding));
        return enc;
    }

    private PdfEncoding codec() {
        return codec == 0 ? PdfEncoding.UCS : codec == 1 ? PdfEncoding.PDF_2 : PdfEncoding.WIN;
    }

    @Override
    String getEncodingName() {
        return name;
    }

    @Override
    int encode(int unicode) {
        if (codec >= 0) {
            return unicode;
        }
        Integer g = unicodeToCode.get(unicode);
        return g == null ? -1 : g.intValue();
    }

    /**
     * Return the byte that selects the glyph code, giving it a free byte if it has none.
     * Returns -1 if the glyph has no byte and none is free.
     */
    synchronized int codeOf(int glyph) {
        if (byteOf == null) {
            byteOf = new int[glyphNames.length];
            java.util.Arrays.fill(byteOf, -1);
            for (int b = 255; b >= 0; b--) {
                if (codes[b] >= 0 && codes[b] < byteOf.length) {
                    byteOf[codes[b]] = b;
                }
            }
        }
        if (glyph < 0 || glyph >= byteOf.length) {
            return -1;
        }
        if (byteOf[glyph] < 0) {
            for (int b = 33; b < 256; b++) {
                if (codes[b] < 0) {
                    codes[b] = glyph;
                    byteOf[glyph] = b;
                    differences.put(b, glyphNames[glyph]);
                    writeDifferences();
                    break;
                }
            }
        }
        return byteOf[glyph];
    }

    private void writeDifferences() {
        PdfArray a = new PdfArray(differences.size() * 2);
        int last = -2;
        for (Map.Entry<Integer,String> e : differences.entrySet()) {
            if (e.getKey() != last + 1) {
                a.add(PdfNumber.valueOf(e.getKey()));
            }
            a.add(PdfName.valueOf(e.getValue()));
            last = e.getKey();
        }
        put("Differences", a);
    }

    @Override
    int writeTo(int unicode, OutputStream out) throws IOException {
        if (codec >= 0) {
            byte[] b = encodeText(new String(Character.toChars(unicode)));
            if (out != null) {
                out.write(b);
            }
            return b.length;
        }
        int b = codeOf(encode(unicode));
        if (b < 0) {
            return 0;
        }
        if (out != null) {
            out.write(b);
        }
        return 1;
    }

    @Override
    byte[] encodeText(CharSequence s) {
        if (codec >= 0) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                codec().write(s.toString(), out);
            } catch (IOException never) { }
            return out.toByteArray();
        }
        return super.encodeText(s);
    }

    @Override
    String decode(byte[] buf, int off) {
        int glyph = codes[buf[off] & 0xff];
        return glyph < 0 ? null : unicodeMaps.getUnicode(glyph);
    }

    @Override
    public String read(byte[] buf, int off, int len) {
        return codec >= 0 ? codec().read(buf, off, len) : super.read(buf, off, len);
    }

    @Override
    public void write(String s, OutputStream out) throws IOException {
        if (codec >= 0) {
            codec().write(s, out);
        } else {
            super.write(s, out);
        }
    }

    /**
     * Return the character shown by each of the 256 codes, 0 where a code shows none; null for
     * the text encodings.
     */
    synchronized char[] getCharTable() {
        if (codec >= 0) {
            return null;
        }
        char[] table = new char[256];
        for (int b = 0; b < 256; b++) {
            String u = codes[b] < 0 ? null : unicodeMaps.getUnicode(codes[b]);
            if (u != null && u.length() > 0) {
                table[b] = u.charAt(0);
            }
        }
        return table;
    }

    /**
     * Return the characters this encoding shows without adding codes, each once.
     */
    char[] getCharacters() {
        char[] table = getCharTable();
        if (table == null) {
            return new char[0];
        }
        StringBuilder sb = new StringBuilder();
        for (char c : table) {
            if (c != 0 && sb.indexOf(String.valueOf(c)) < 0) {
                sb.append(c);
            }
        }
        return sb.toString().toCharArray();
    }

    public String toString() {
        return name == null ? "FontSpecific" : name;
    }
}
