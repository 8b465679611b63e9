/*
 * Parses an sfnt font held in a byte array and exposes its metrics, its character-to-glyph map and
 * a PDF font descriptor built from them. The constructor reads the table directory and then each
 * table in a fixed order, so the later readers can rely on unitsPerEm, numGlyphs and the advances
 * already being set. Every metric is kept in font units and turned into thousandths of an em by
 * scale or into ems by em when asked for. Glyph lookups go through getGlyphIndex, which the width,
 * bounds, kerning and hasGlyph queries share. setEmbedded adds or removes the compressed copy of
 * the whole font file in the descriptor.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;
import org.galteza.util.SparseArrayInt;

/**
 * An OpenType or TrueType font file, read from its tables (head, hhea, maxp, hmtx, cmap, name,
 * post, OS/2, kern, and glyf with loca for glyph bounds), and the font descriptor that embeds
 * it. Metrics are returned in thousandths of an em, or in ems for the float ones. The whole font
 * file is embedded, as FontFile2 for TrueType outlines and as an OpenType FontFile3 for CFF
 * outlines.
 */
final class FontFileData extends TypedDictionary {

    /**
     * The complete font file; table offsets and the embedded stream both refer to it.
     */
    private final byte[] data;
    private final Map<String,int[]> tables = new HashMap<String,int[]>();
    /**
     * Metrics in font units; weight stays 400 when the font has no OS/2 table.
     */
    private int unitsPerEm, numGlyphs, ascent, descent, lineGap, capHeight, weight = 400;
    private int underlinePosition, underlineThickness, strikeoutPosition, strikeoutSize;
    private int subscriptSize, subscriptOffset, superscriptOffset;
    private int xMin, yMin, xMax, yMax, macStyle;
    private float italicAngle;
    private boolean fixedPitch, unicodeMap;
    private int[] advances;
    /**
     * Vertical glyph bounds by glyph index, read from glyf; they stay null for a font without glyf
     * and loca.
     */
    private short[] glyphTop, glyphBottom;
    /**
     * Code point to glyph index, filled by readCmap with glyph 0 and out-of-range indexes left
     * out.
     */
    private final SparseArray<Integer> charMap = new SparseArray<Integer>();
    /**
     * Kerning in font units, keyed by left glyph shifted left 16 bits OR right glyph.
     */
    private final SparseArrayInt kerning = new SparseArrayInt();
    private String[] glyphNames;
    private String psName, familyName;
    private boolean embedded;

    /**
     * Read a font file.
     * @throws IllegalArgumentException if the data is not an OpenType or TrueType font
     */
    FontFileData(byte[] data) {
        super("FontDescriptor");
        this.data = data;
        // Truncated or malformed data surfaces here as a runtime exception from the buffers (or a
        // null table), which is rethrown as IllegalArgumentException.
        try {
            readTables();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid OpenType font: " + e, e);
        }
        put("FontName", PdfName.valueOf(getName()));
        // PDF descriptor flags: 1 for fixed pitch, 32 (nonsymbolic) for a Unicode cmap or 4
        // (symbolic) otherwise, and 64 when italic.
        put("Flags", PdfNumber.valueOf((fixedPitch ? 1 : 0) | (unicodeMap ? 32 : 4) | (isItalic() ? 64 : 0)));
        PdfArray bbox = new PdfArray(4);
        bbox.add(PdfNumber.valueOf(scale(xMin)));
        bbox.add(PdfNumber.valueOf(scale(yMin)));
        bbox.add(PdfNumber.valueOf(scale(xMax)));
        bbox.add(PdfNumber.valueOf(scale(yMax)));
        put("FontBBox", bbox);
        put("ItalicAngle", PdfNumber.valueOf(italicAngle));
        put("Ascent", PdfNumber.valueOf(scale(ascent)));
        put("Descent", PdfNumber.valueOf(scale(descent)));
        // A font whose OS/2 table gives no cap height uses its ascent instead.
        put("CapHeight", PdfNumber.valueOf(scale(capHeight != 0 ? capHeight : ascent)));
        // Stem width estimated from the weight with integer arithmetic: weight 400 gives 50 +
        // 160000/6500 = 74, weight 700 gives 50 + 75 = 125.
        put("StemV", PdfNumber.valueOf(50 + weight * weight / 6500));
    }

    private ByteBuffer buf(String tag) {
        int[] t = tables.get(tag);
        if (t == null) {
            return null;
        }
        // The slice starts at the table, so every get below uses offsets relative to the table
        // start; arrayOffset on it still gives the position in data.
        ByteBuffer b = ByteBuffer.wrap(data, t[0], t[1]).slice();
        return b;
    }

    private void readTables() {
        ByteBuffer b = ByteBuffer.wrap(data);
        int version = b.getInt(0);
        // Only the three accepted sfnt version values pass; anything else is rejected before the
        // directory is read.
        if (version != 0x00010000 && version != 0x74727565 && version != 0x4f54544f) {
            throw new IllegalArgumentException("not an sfnt");
        }
        int n = b.getShort(4) & 0xffff;
        for (int i = 0; i < n; i++) {
            // The directory header is 12 bytes and each record 16: tag, checksum, offset, length,
            // of which offset and length are kept.
            int p = 12 + i * 16;
            String tag = new String(data, p, 4, StandardCharsets.ISO_8859_1);
            tables.put(tag, new int[] { b.getInt(p + 8), b.getInt(p + 12) });
        }
        ByteBuffer head = buf("head");
        unitsPerEm = head.getShort(18) & 0xffff;
        xMin = head.getShort(36);
        yMin = head.getShort(38);
        xMax = head.getShort(40);
        yMax = head.getShort(42);
        macStyle = head.getShort(44);
        // indexToLocFormat: 0 means loca holds 16-bit offsets divided by two, otherwise 32-bit
        // offsets.
        int locaFormat = head.getShort(50);

        numGlyphs = buf("maxp").getShort(4) & 0xffff;
        ByteBuffer hhea = buf("hhea");
        ascent = hhea.getShort(4);
        descent = hhea.getShort(6);
        lineGap = hhea.getShort(8);
        int numHMetrics = hhea.getShort(34) & 0xffff;
        ByteBuffer hmtx = buf("hmtx");
        advances = new int[numGlyphs];
        for (int g = 0; g < numGlyphs; g++) {
            // Glyphs past numHMetrics reuse the last long metric's advance, as hmtx stores only a
            // left side bearing for them.
            advances[g] = hmtx.getShort(Math.min(g, numHMetrics - 1) * 4) & 0xffff;
        }

        ByteBuffer os2 = buf("OS/2");
        if (os2 != null) {
            weight = os2.getShort(4) & 0xffff;
            subscriptSize = os2.getShort(12);
            subscriptOffset = os2.getShort(16);
            superscriptOffset = os2.getShort(24);
            strikeoutSize = os2.getShort(26);
            strikeoutPosition = os2.getShort(28);
            // The typographic ascender, descender and line gap replace the hhea values when the
            // table is long enough to hold them.
            if (os2.limit() >= 74) {
                ascent = os2.getShort(68);
                descent = os2.getShort(70);
                lineGap = os2.getShort(72);
            }
            // sCapHeight exists only from OS/2 version 2 on.
            if ((os2.getShort(0) & 0xffff) >= 2 && os2.limit() >= 90) {
                capHeight = os2.getShort(88);
            }
        }
        ByteBuffer post = buf("post");
        if (post != null) {
            // italicAngle is 16.16 fixed point: a stored 0xFFF40000 becomes -12.0 degrees.
            italicAngle = post.getInt(4) / 65536f;
            underlinePosition = post.getShort(8);
            underlineThickness = post.getShort(10);
            fixedPitch = post.getInt(12) != 0;
            // Only post version 2.0 carries per-glyph names.
            if (post.getInt(0) == 0x00020000) {
                readGlyphNames(post);
            }
        }
        readCmap();
        readNames();
        readKern();
        ByteBuffer loca = buf("loca"), glyf = buf("glyf");
        if (loca != null && glyf != null) {
            glyphTop = new short[numGlyphs];
            glyphBottom = new short[numGlyphs];
            for (int g = 0; g < numGlyphs; g++) {
                // Each glyph spans from its loca offset to the next one; an empty glyph (next
                // equal to off) keeps bounds 0.
                int off = locaFormat == 0 ? (loca.getShort(g * 2) & 0xffff) * 2 : loca.getInt(g * 4);
                int next = locaFormat == 0 ? (loca.getShort(g * 2 + 2) & 0xffff) * 2 : loca.getInt(g * 4 + 4);
                if (next > off) {
                    // Glyph header holds numberOfContours, xMin, yMin, xMax, yMax, so +4 is yMin
                    // and +8 is yMax.
                    glyphBottom[g] = glyf.getShort(off + 4);
                    glyphTop[g] = glyf.getShort(off + 8);
                }
            }
        }
    }

    private void readGlyphNames(ByteBuffer post) {
        int count = post.getShort(32) & 0xffff;
        int[] index = new int[count];
        int max = 0;
        for (int i = 0; i < count; i++) {
            index[i] = post.getShort(34 + i * 2) & 0xffff;
            max = Math.max(max, index[i]);
        }
        // Indexes below 258 refer to the standard Macintosh names and get no string here; higher
        // ones index the Pascal strings that follow the index array.
        String[] custom = new String[Math.max(0, max - 257)];
        int p = 34 + count * 2;
        for (int i = 0; i < custom.length && p < post.limit(); i++) {
            int len = post.get(p) & 0xff;
            custom[i] = new String(data, post.arrayOffset() + p + 1, len, StandardCharsets.ISO_8859_1);
            p += len + 1;
        }
        glyphNames = new String[count];
        for (int i = 0; i < count; i++) {
            // Glyphs named by a standard index are left null.
            glyphNames[i] = index[i] >= 258 ? custom[index[i] - 258] : null;
        }
    }

    private void readCmap() {
        ByteBuffer cmap = buf("cmap");
        int n = cmap.getShort(2) & 0xffff;
        int best = -1, bestRank = -1;
        for (int i = 0; i < n; i++) {
            int platform = cmap.getShort(4 + i * 8) & 0xffff;
            int encoding = cmap.getShort(6 + i * 8) & 0xffff;
            int offset = cmap.getInt(8 + i * 8);
            // Preference: Windows full Unicode (3,10) highest, then Unicode platform 0 except
            // encoding 5, then Windows BMP (3,1), then Windows symbol (3,0); others are skipped,
            // and among equal ranks the first subtable wins because the test is strictly greater.
            int rank = platform == 3 && encoding == 10 ? 4 : platform == 0 && encoding != 5 ? 3 : platform == 3 && encoding == 1 ? 2 : platform == 3 && encoding == 0 ? 1 : -1;
            if (rank > bestRank) {
                best = offset;
                bestRank = rank;
            }
        }
        if (best < 0) {
            throw new IllegalArgumentException("no usable cmap");
        }
        // Only a (3,0) symbol table, rank 1, leaves the font without a Unicode map.
        unicodeMap = bestRank > 1;
        int format = cmap.getShort(best) & 0xffff;
        if (format == 4) {
            int segX2 = cmap.getShort(best + 6) & 0xffff;
            // Format 4 layout: endCode array at 14, a 2-byte pad, then startCode, idDelta and
            // idRangeOffset arrays each segX2 bytes long.
            int ends = best + 14, starts = ends + segX2 + 2, deltas = starts + segX2, ranges = deltas + segX2;
            for (int s = 0; s < segX2; s += 2) {
                int end = cmap.getShort(ends + s) & 0xffff;
                int start = cmap.getShort(starts + s) & 0xffff;
                int delta = cmap.getShort(deltas + s);
                int range = cmap.getShort(ranges + s) & 0xffff;
                // Code 0xFFFF, the final sentinel segment, is never mapped.
                for (int c = start; c <= end && c != 0xffff; c++) {
                    int g;
                    if (range == 0) {
                        // With no range offset the glyph is the code plus delta modulo 65536: code
                        // 0x41 with delta -29 gives glyph 36.
                        g = (c + delta) & 0xffff;
                    } else {
                        // idRangeOffset is relative to its own slot, so adding it to that slot's
                        // position and two bytes per code past start reaches the glyphIdArray
                        // entry.
                        g = cmap.getShort(ranges + s + range + (c - start) * 2) & 0xffff;
                        if (g != 0) {
                            g = (g + delta) & 0xffff;
                        }
                    }
                    if (g != 0 && g < numGlyphs) {
                        charMap.put(c, Integer.valueOf(g));
                    }
                }
            }
        } else if (format == 12) {
            // Format 12 groups are 12 bytes each: start code, end code, first glyph, with glyphs
            // rising with the code.
            int groups = cmap.getInt(best + 12);
            for (int i = 0; i < groups; i++) {
                int p = best + 16 + i * 12;
                int start = cmap.getInt(p), end = cmap.getInt(p + 4), g = cmap.getInt(p + 8);
                for (int c = start; c <= end; c++, g++) {
                    if (g != 0 && g < numGlyphs) {
                        charMap.put(c, Integer.valueOf(g));
                    }
                }
            }
        } else if (format == 6) {
            // Format 6 is a dense array of entryCount glyphs starting at firstCode.
            int first = cmap.getShort(best + 6) & 0xffff;
            int count = cmap.getShort(best + 8) & 0xffff;
            for (int i = 0; i < count; i++) {
                int g = cmap.getShort(best + 10 + i * 2) & 0xffff;
                if (g != 0 && g < numGlyphs) {
                    charMap.put(first + i, Integer.valueOf(g));
                }
            }
        } else if (format == 0) {
            for (int c = 0; c < 256; c++) {
                // Format 0 is a 256-byte glyph array after the 6-byte header.
                int g = cmap.get(best + 6 + c) & 0xff;
                if (g != 0 && g < numGlyphs) {
                    charMap.put(c, Integer.valueOf(g));
                }
            }
        } else {
            throw new IllegalArgumentException("cmap format " + format);
        }
    }

    private void readNames() {
        ByteBuffer name = buf("name");
        if (name == null) {
            return;
        }
        int count = name.getShort(2) & 0xffff;
        int strings = name.getShort(4) & 0xffff;
        for (int i = 0; i < count; i++) {
            int p = 6 + i * 12;
            int platform = name.getShort(p) & 0xffff;
            int id = name.getShort(p + 6) & 0xffff;
            int len = name.getShort(p + 8) & 0xffff;
            // Name records are 12 bytes from offset 6; string offsets count from the storage area
            // given in the header.
            int off = name.arrayOffset() + strings + (name.getShort(p + 10) & 0xffff);
            if ((id != 1 && id != 6) || (platform != 1 && platform != 3)) {
                continue;
            }
            // Windows strings are UTF-16BE; Macintosh ones are read as single bytes.
            String s = platform == 3 ? new String(data, off, len, StandardCharsets.UTF_16BE) : new String(data, off, len, StandardCharsets.ISO_8859_1);
            // A Windows record replaces any name read before it; a Macintosh one is kept only when
            // nothing was found yet.
            if (id == 6 && (psName == null || platform == 3)) {
                psName = s;
            } else if (id == 1 && (familyName == null || platform == 3)) {
                familyName = s;
            }
        }
    }

    private void readKern() {
        ByteBuffer kern = buf("kern");
        // Only kern table version 0 is read.
        if (kern == null || kern.getShort(0) != 0) {
            return;
        }
        int n = kern.getShort(2) & 0xffff;
        int p = 4;
        for (int t = 0; t < n && p + 6 <= kern.limit(); t++) {
            int length = kern.getShort(p + 2) & 0xffff;
            int coverage = kern.getShort(p + 4) & 0xffff;
            // High byte of coverage 0 means subtable format 0; bit 0 marks horizontal kerning.
            if ((coverage >> 8) == 0 && (coverage & 1) == 1) {
                int pairs = kern.getShort(p + 6) & 0xffff;
                for (int i = 0; i < pairs; i++) {
                    // Pair records start after the 14-byte subtable header and are 6 bytes: left
                    // glyph, right glyph, value, so the first int is already the left<<16|right
                    // key.
                    int q = p + 14 + i * 6;
                    kerning.put(kern.getInt(q), kern.getShort(q + 4));
                }
            }
            // Subtables are stepped by their own length, so unread formats are skipped.
            p += length;
        }
    }

    private int scale(int v) {
        // Rounds to thousandths of an em: 1434 units at 2048 per em give 700.
        return (int)Math.round(v * 1000.0 / unitsPerEm);
    }

    private float em(int v) {
        return v / (float)unitsPerEm;
    }

    /** The PostScript name of the font, without spaces. */
    String getName() {
        // The PostScript name wins over the family name.
        String n = psName != null ? psName : familyName != null ? familyName : "Unnamed";
        return n.replace(" ", "");
    }

    /**
     * The name to give the font dictionary as its BaseFont. The whole font is embedded, so
     * no subset tag is added and the separator isn't used.
     */
    PdfName getFontFileObject(String separator) {
        // The separator argument is ignored.
        return PdfName.valueOf(getName());
    }

    String[] getFamilyNames() {
        if (unicodeMap) {
            return FontFamily.TEXT_NAMES;
        }
        // A symbolic font whose name contains "Dingbat" gets the ZapfDingbats layout, any other
        // the Symbol one.
        return getName().indexOf("Dingbat") >= 0 ? FontFamily.DINGBATS_NAMES : FontFamily.SYMBOL_NAMES;
    }

    int getFamily() {
        return unicodeMap ? FontFamily.DEFAULT_FAMILY : FontFamily.SYMBOL_FAMILY;
    }

    boolean isTrueType() {
        return tables.containsKey("glyf");
    }

    boolean hasUnicodeMap() {
        return unicodeMap;
    }

    boolean hasCustomEncoding() {
        return !unicodeMap;
    }

    boolean isItalic() {
        return italicAngle != 0 || (macStyle & 2) != 0;
    }

    boolean isFixedPitch() {
        return fixedPitch;
    }

    int getGlyphCount() {
        return numGlyphs;
    }

    /** The map from Unicode to glyph index. */
    LongMap<Integer> getCharMap() {
        return charMap;
    }

    /** The glyph names from the post table by glyph index, or null if the font has none. */
    String[] getNameMap() {
        return glyphNames;
    }

    /**
     * The glyph index of a code point, 0 if the font has none. A symbolic font is also looked
     * up at U+F000 plus the code.
     */
    int getGlyphIndex(int unicode) {
        Integer g = charMap.get(unicode);
        if (g == null && !unicodeMap && unicode < 0x100) {
            // Symbolic fonts usually map their glyphs in the private range, so 'A' (0x41) is
            // retried at 0xF041.
            g = charMap.get(0xf000 | unicode);
        }
        return g == null ? 0 : g.intValue();
    }

    /** The key a character is entered under in the glyph map given to setGlyphMap. */
    int getGlyphKey(char c) {
        return c;
    }

    boolean hasGlyph(char c) {
        return getGlyphIndex(c) != 0;
    }

    int getKerningValue(char c1, char c2) {
        // Both characters go through getGlyphIndex, so a missing glyph looks up glyph 0 in the
        // pair key.
        return scale(kerning.get(getGlyphIndex(c1) << 16 | getGlyphIndex(c2)));
    }

    int getLeft(char c) {
        return 0;
    }

    int getRight(char c) {
        int g = getGlyphIndex(c);
        // The advance width is the right edge, since the left edge is taken as 0.
        return g == 0 ? 0 : scale(advances[g]);
    }

    int getTop(char c) {
        int g = getGlyphIndex(c);
        // Without glyf bounds the font ascent stands for each glyph's top.
        return g == 0 ? 0 : scale(glyphTop != null ? glyphTop[g] : ascent);
    }

    int getBottom(char c) {
        int g = getGlyphIndex(c);
        return g == 0 ? 0 : scale(glyphBottom != null ? glyphBottom[g] : descent);
    }

    float getAscent() {
        return em(ascent);
    }

    float getDescent() {
        return em(descent);
    }

    float getLeading() {
        // descent is normally negative, so ascent 1854, descent -434 and gap 67 at 2048 per em
        // give 2355/2048, about 1.15 em.
        return em(ascent - descent + lineGap);
    }

    float getUnderlinePosition() {
        return em(underlinePosition);
    }

    float getUnderlineThickness() {
        // Metrics the font leaves at 0 fall back to fixed em values.
        return underlineThickness == 0 ? 0.05f : em(underlineThickness);
    }

    float getStrikeoutPosition() {
        return strikeoutPosition == 0 ? 0.26f : em(strikeoutPosition);
    }

    float getStrikeoutThickness() {
        return strikeoutSize == 0 ? getUnderlineThickness() : em(strikeoutSize);
    }

    float getSuperscriptPosition() {
        return superscriptOffset == 0 ? 0.7f : em(superscriptOffset);
    }

    float getSubscriptPosition() {
        // The OS/2 subscript offset is positive downwards, hence the negation.
        return subscriptOffset == 0 ? -0.22f : -em(subscriptOffset);
    }

    float getSubscriptSize() {
        return subscriptSize == 0 ? 0.7f : em(subscriptSize);
    }

    /**
     * Set how the font is subset: 0 not at all, 1 for a CID font, 2 for a single-byte font.
     * The whole font file is embedded whatever the mode, so this changes nothing.
     */
    void setSubsetMode(int mode) {
    }

    /**
     * Set the glyphs the document uses, as the keys of the map (characters, or CIDs if cid).
     * The whole font file is embedded, so this changes nothing.
     */
    void setGlyphMap(LongMap<?> map, boolean cid) {
    }

    /**
     * Set whether the font file is embedded, adding the font file stream the first time.
     */
    void setEmbedded(boolean embed) {
        // The key depends on the outlines: glyf means TrueType and FontFile2, otherwise CFF in
        // FontFile3.
        String key = isTrueType() ? "FontFile2" : "FontFile3";
        if (embed && !embedded) {
            PDFStream stream = new PDFStream();
            if (isTrueType()) {
                // Length1 records the uncompressed length of the TrueType program.
                stream.put("Length1", PdfNumber.valueOf(data.length));
            } else {
                stream.put("Subtype", PdfName.valueOf("OpenType"));
            }
            try {
                FlateEncoder fe = new FlateEncoder(stream);
                try {
                    fe.write(data);
                    fe.complete();
                } finally {
                    fe.close();
                }
            } catch (IOException e) {
                throw PdfObject.wrap("Can't embed font", e);
            }
            put(key, stream);
        } else if (!embed && embedded) {
            // Turning embedding off drops the stream, and turning it on again builds a new one.
            remove(key);
        }
        embedded = embed;
    }

    boolean isEmbedded() {
        return embedded;
    }
}
