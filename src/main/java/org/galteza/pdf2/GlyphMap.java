package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * The two-byte encoding of an OpenType font embedded as a CID font: each character is written
 * as its UTF-16 code, which is also its CID. charMap maps the characters of the font to its
 * glyphs; the characters written are collected for the subset.
 */
final class GlyphMap extends FontEncoding {

    private final LongMap<Integer> charMap;
    private final String[] glyphNames;
    private final String cmapName;
    private final SparseArray<Object> used = new SparseArray<Object>();

    /**
     * @param charMap Unicode to glyph index
     * @param glyphNames the glyph names of the font by index, or null
     * @param cmapName the name of the CMap that maps codes to CIDs, such as "Identity-H"
     */
    GlyphMap(LongMap<Integer> charMap, String[] glyphNames, String cmapName) {
        this.charMap = charMap;
        this.glyphNames = glyphNames;
        this.cmapName = cmapName;
    }

    @Override
    String getEncodingName() {
        return cmapName;
    }

    @Override
    int getCodeLength() {
        return 2;
    }

    /**
     * Return a map with every character of the font as a key.
     */
    LongMap<Object> getFullMap() {
        SparseArray<Object> map = new SparseArray<Object>();
        for (int c : charMap.keyArray()) {
            map.put(c, Boolean.TRUE);
        }
        return map;
    }

    /**
     * Return a map with every character written so far as a key.
     */
    synchronized LongMap<Object> getSubsetMap() {
        return new SparseArray<Object>(used);
    }

    /**
     * The name of a glyph, or null if the font doesn't name it.
     */
    String getGlyphName(int glyph) {
        return glyphNames == null || glyph < 0 || glyph >= glyphNames.length ? null : glyphNames[glyph];
    }

    @Override
    int encode(int unicode) {
        Integer g = charMap.get(unicode);
        return g == null || g.intValue() == 0 || unicode > 0xffff ? -1 : unicode;
    }

    @Override
    synchronized int writeTo(int unicode, OutputStream out) throws IOException {
        if (encode(unicode) < 0) {
            return 0;
        }
        used.put(unicode, Boolean.TRUE);
        if (out != null) {
            out.write(unicode >> 8);
            out.write(unicode);
        }
        return 2;
    }

    @Override
    String decode(byte[] buf, int off) {
        return String.valueOf((char)(((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff)));
    }
}
