/*
 * Builds a non-embedded Type0 font dictionary for one of the bundled CJK fonts. Each font's
 * metrics come from a resource parsed as a PDF dictionary, loaded once per index into static
 * caches that hold the dictionary and its parsed width table. The constructor copies those metrics
 * into a descendant CIDFontType0 dictionary and its font descriptor, and adds a style suffix to
 * the base font name. It then installs a CID encoding that maps code points through the CMap named
 * by the resource's Encoding entry and writes the CIDs as Identity-H codes. The metric getters
 * read the cached dictionary and convert thousandths to fractions of an em.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.WeakHashMap;

import org.galteza.util.SemiSeekableInputStream;
import org.galteza.util.SparseArray;
import org.galteza.util.Tuple2;

/**
 * <p>A standard CJK font, which is not embedded in the PDF. Only the font metrics are
 * read from the resources bundled with this class.</p>
 *
 * <p>The supported fonts are STSong-Light, MSung-Light, MHei-Medium, HeiseiMin-W3,
 * HeiseiKakuGo-W5, HYGoThic-Medium and HYSMyeongJo-Medium.</p>
 */
public final class StandardCJKFont extends PDFFont {

    /**
     * Parallel with shortNames and indexed by fonttype; index 7 has no public constant, and its
     * short name repeats that of index 0.
     */
    private static final String[] fontNames = { "STSong-Light", "MSung-Light", "MHei-Medium", "HeiseiMin-W3", "HeiseiKakuGo-W5", "HYGoThic-Medium", "HYSMyeongJo-Medium", "STSong-Light-SansSerif" };
    private static final String[] shortNames = { "STSo", "MSun", "MHei", "KaMi", "KaGo", "HyGo", "HySm", "STSo" };

    public static final int STSONG = 0;
    public static final int MSUNG = 1;
    public static final int MHEI = 2;
    public static final int HEISEIMIN = 3;
    public static final int HEISEIKAKUGO = 4;
    public static final int HYGOTHIC = 5;
    public static final int HYSMYEONGJO = 6;

    /**
     * Style bits, combined with OR into values 0 to 3.
     */
    public static final int REGULAR = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;

    /**
     * Both caches are indexed by font index and filled lazily in the constructor while holding the
     * fontDicts lock.
     */
    private static final TypedDictionary[] fontDicts = new TypedDictionary[fontNames.length];
    private static final SparseArray<Short>[] widthTables = new SparseArray[fontNames.length];

    private static boolean utf16Enabled = (PDF.getPropertyManager().getProperty("org.galteza.pdf2.CJKUTF")!=null);
    private final int fontIndex;
    private final int style;
    private boolean unicodeMapped;
    private final int defaultWidth;

    /**
     * Per-font set of encodable code points, built on first request; fonts whose Encoding names
     * match share one set.
     */
    private static final BitSet[] definedCodepointsByFont = new BitSet[fontNames.length];

    private static final WeakHashMap<GlyphNameMap, Tuple2<int[],BitSet>> cmapCache = new WeakHashMap<>();

    /**
     * Create a new StandardCJKFont for a CJK font, with one of the following values for
     * <code>fonttype</code>: <code>STSONG</code>, <code>MSUNG</code>, <code>MHEI</code>,
     * <code>HEISEIMIN</code>, <code>HEISEIKAKUGO</code>, <code>HYGOTHIC</code>, <code>HYSMYEONGJO</code>
     * and the following values for <code>style</code>: <code>REGULAR</code>, <code>BOLD</code> or
     * <code>ITALIC</code>. The values can be combined using binary OR |, so that
     * <code>BOLD | ITALIC</code> will be marked up as a Bold Italic font.<p>
     */
    public StandardCJKFont(int fonttype, int style) {
        // The range check and the lazy fill happen under this lock, so each resource is parsed at
        // most once even with concurrent constructors; indices 0 to 7 are accepted.
        synchronized(fontDicts) {
            if (fonttype < 0 || fonttype >= fontNames.length)
                throw new IllegalArgumentException("No such font ("+fonttype+")");
            fontIndex = fonttype;
            if (fontDicts[fontIndex]==null) { // One-time setup
                InputStream in = getClass().getResourceAsStream("resources/fontmetrics/"+fontNames[fontIndex]);
                if (in==null) throw new RuntimeException("Can't initialize "+fontNames[fontIndex]+": no resources/fontmetrics/"+fontNames[fontIndex]);
                try {
                    // readObject's result is cast, so a resource that does not hold a dictionary
                    // fails with ClassCastException.
                    ContentParser cp = new ContentParser(new SemiSeekableInputStream(in, 80), true);
                    fontDicts[fontIndex] = (TypedDictionary)new PdfReader(cp).readObject();
                    cp.close();
                    // The same Widths array is later copied unchanged as the descendant font's W
                    // entry.
                    widthTables[fontIndex] = parseWidths(fontDicts[fontIndex].getArray("Widths"));
                } catch (IOException e) {
                    throw PdfObject.wrap("Can't initialize "+fontNames[fontIndex], e);
                } finally {
                    // The stream is closed on every path, and any failure while closing is
                    // ignored.
                    try { in.close(); } catch(Exception e) { }
                }
            }
        }
        // Read after leaving the lock; the entry is non-null here because it was filled above or
        // by an earlier constructor.
        TypedDictionary fd = fontDicts[fontIndex];

        markIndirect();
        this.style = style;

        // Width returned by getCIDWidth for any CID that has no entry in the width table.
        this.defaultWidth = fd.getNumber("DW").intValue();

        String fontName = fd.getName("Name").getName();
        // For example, style 3 (BOLD|ITALIC) gives "<Name>,BoldItalic"; any style outside 0 to 3
        // aborts construction.
        if (style==BOLD) fontName += ",Bold";
        else if (style==ITALIC) fontName += ",Italic";
        else if (style==(BOLD|ITALIC)) fontName += ",BoldItalic";
        else if (style!=REGULAR)
            throw new IllegalArgumentException("Invalid style: "+style+" not in range 0-3");

        // Create the font
        put("Subtype", PdfName.valueOf("Type0"));
        put("BaseFont", PdfName.valueOf(fontName));
        TypedDictionary cidfont = new TypedDictionary("Font");
        getOrCreateArray("DescendantFonts", 1).add(cidfont);
        cidfont.markIndirect();
        cidfont.put("Subtype", PdfName.valueOf("CIDFontType0"));
        cidfont.put("BaseFont", PdfName.valueOf(fontName));
        cidfont.put("DW", fd.getNumber("DW"));
        cidfont.put("W", fd.getArray("Widths"));
        TypedDictionary syst = new TypedDictionary();
        syst.put("Registry", new PDFString("Adobe",PdfEncoding.PDF_2));
        syst.put("Ordering", fd.getString("Ordering"));
        // Registry is always Adobe and Supplement is always 0; only Ordering comes from the
        // resource.
        syst.put("Supplement", PdfNumber.valueOf(0));
        cidfont.put("CIDSystemInfo", syst);
        TypedDictionary desc = cidfont.getOrCreateDictionary("FontDescriptor");
        desc.markIndirect();
        desc.put("Type", PdfName.valueOf("FontDescriptor"));
        desc.put("FontName", PdfName.valueOf(fontName));
        desc.put("ItalicAngle", fd.get("ItalicAngle"));
        desc.put("Ascent", fd.getNumber("Ascent"));
        desc.put("Descent", fd.getNumber("Descent"));
        desc.put("Flags", fd.get("Flags"));
        desc.put("StemV", fd.get("StemV"));
        desc.put("CapHeight", fd.get("CapHeight"));
        desc.put("XHeight", fd.get("XHeight"));
        desc.put("FontBBox", fd.get("FontBBox"));
        // Panose is stored inside a Style subdictionary of the descriptor, not directly in it.
        desc.getOrCreateDictionary("Style").put("Panose", fd.get("Panose"));

        String encoding = fd.getName("Encoding").getName();
        String order = fd.getString("Ordering").getText(PdfEncoding.PDF_2);
        int[] cidrange;
        // The Ordering picks the CID range table that the writer hands out through getCIDRange;
        // any other ordering aborts construction with IllegalStateException.
        if (order.equals("CNS1")) cidrange = cnsCidRanges;
        else if (order.equals("Japan1")) cidrange = japan1CidRanges;
        else if (order.equals("GB1")) cidrange = gb1CidRanges;
        else if (order.equals("Korea1")) cidrange = korea1CidRanges;
        else if (order.equals("KR")) cidrange = krCidRanges;
        else throw new IllegalStateException("Unknown order '"+order+"'");
        setEncoding(createEncoding(encoding, order, cidrange));

        finishInit();
    }

    /**
     * Whether the font's name is one of the standard CJK font names a viewer knows: one of the
     * seven fonts above, with no style added.
     */
    boolean hasStandardName() {
        // Excludes index 7 and every styled variant, since each of those gets a name with a suffix
        // or a non-standard base.
        return fontIndex <= HYSMYEONGJO && style == REGULAR;
    }

    public int getType() {
        return fontIndex;
    }

    @Override
    int getCIDWidth(int cid) {
        // Example: if Widths is [1 [500 600]], CID 2 gives 600, while CID 3 falls back to DW.
        Short w = widthTables[fontIndex].get(cid);
        if (w==null) return defaultWidth;
        return w.intValue();
    }

    /**
     * Every CID gets the same top and bottom: the font's ascent or descent, scaled back to
     * thousandths and truncated by the int cast.
     */
    int getCIDTop(int cid) {
        return (int)(getAscender()*1000);
    }

    int getCIDBottom(int cid) {
        return (int)(getDescender()*1000);
    }

    int getCIDKerning(int cid1, int cid2) {
        return 0;
    }

    /**
     * All resource metrics are in thousandths of an em, so a Descent of -120 gives -0.12.
     */
    public float getDefaultLeading() {
        return fontDicts[fontIndex].getNumber("Leading").intValue()/1000f;
    }

    public float getDescender() {
        return fontDicts[fontIndex].getNumber("Descent").intValue()/1000f;
    }

    public float getAscender() {
        return fontDicts[fontIndex].getNumber("Ascent").intValue()/1000f;
    }

    public float getXHeight() {
        return fontDicts[fontIndex].getNumber("XHeight").intValue()/1000f;
    }
    public float getCapHeight() {
        return fontDicts[fontIndex].getNumber("CapHeight").intValue()/1000f;
    }

    public float getUnderlinePosition() {
        return fontDicts[fontIndex].getNumber("UnderlinePos").intValue()/1000f;
    }

    public float getUnderlineThickness() {
        return fontDicts[fontIndex].getNumber("UnderlineWidth").intValue()/1000f;
    }

    public float getStrikeoutPosition() {
        return fontDicts[fontIndex].getNumber("StrikeoutPos").intValue()/1000f;
    }

    public float getStrikeoutThickness() {
        return fontDicts[fontIndex].getNumber("StrikeoutWidth").intValue()/1000f;
    }

    public float getSuperscriptPosition() {
        return .5f;
    }

    public float getSubscriptPosition() {
        return 0f;
    }

    public float getSubscriptSize() {
        return .5f;
    }

    public boolean isMonospace() {
        return false;
    }

    /**
     * The first call for a font scans every code point below 0x10FFFF and keeps those that the
     * encoding maps to a positive value; later calls return the cached read-only set.
     */
    public BitSet getDefinedCodepoints() {
        synchronized(definedCodepointsByFont) {
            if (definedCodepointsByFont[fontIndex]==null) {
                BitSet defined = new BitSet();
                FontEncoding nativeenc = getEncoding();
                for(int cp=0;cp<0x10ffff;cp++) {
                    if (nativeenc.encode(cp) > 0)
                        defined.set(cp);
                }
                definedCodepointsByFont[fontIndex] = new ReadOnlyBitSet(defined);

                // If multiple fonts all share the same encoding, don't do
                // duplicate work, just copy.
                String encoding = fontDicts[fontIndex].getName("Encoding").getName();
                // Constructing a throwaway font loads any resource not yet cached, so the first
                // call here loads all eight fonts. Fonts with the same Encoding name then reuse
                // this set instead of repeating the scan.
                for(int i=0;i<fontDicts.length;i++) {
                    if (fontDicts[i]==null)
                        new StandardCJKFont(i, 0);
                    String enc2 = fontDicts[i].getName("Encoding").getName();
                    if (i!=fontIndex && encoding.equals(enc2))
                        definedCodepointsByFont[i] = definedCodepointsByFont[fontIndex];
                }
            }
            return definedCodepointsByFont[fontIndex];
        }
    }

    @Override
    String getShortName() {
        // Index 7 returns the same short name as index 0.
        return shortNames[fontIndex];
    }

    @Override
    PDFFont forProfile(OutputProfile op) {
        // The font is returned unchanged for every output profile.
        return this;
    }

    public boolean isItalic() {
        return (style&ITALIC) == ITALIC;
    }

    public boolean isBold() {
        return (style&BOLD) == BOLD;
    }

    /**
     * Only the three gothic/sans fonts return false; index 7 counts as serif.
     */
    public boolean isSerif() {
        if (fontIndex==MHEI) return false;
        if (fontIndex==HEISEIKAKUGO) return false;
        if (fontIndex==HYGOTHIC) return false;
        return true;
    }

    /**
     * Returns this when the style already has the bit; otherwise it builds a new instance that
     * reuses the cached metrics. The other version methods follow the same rule.
     */
    public PDFFont versionBold() {
        if (isBold())
            return this;
        else
            return new StandardCJKFont(fontIndex, style|BOLD);
    }

    public PDFFont versionItalic() {
        if (isItalic())
            return this;
        else
            return new StandardCJKFont(fontIndex, style|ITALIC);
    }

    public PDFFont versionNonItalic() {
        if (!isItalic())
            return this;
        else
            return new StandardCJKFont(fontIndex, style & ~ITALIC);
    }

    public PDFFont versionNonBold() {
        if (!isBold())
            return this;
        else
            return new StandardCJKFont(fontIndex, style & ~BOLD);
    }

    public PDFFont versionRegular() {
        if (isItalic() || isBold())
            return new StandardCJKFont(fontIndex, style & ~(BOLD|ITALIC));
        else
            return this;
    }

    @Override
    PDFStream getFontFile() {
        // No font program is embedded; only the metrics are written.
        return null;
    }

    private CIDEncoding createEncoding(final String encoding, final String order, final int[] cidrange) {
        // "-UTF16" is stripped before the CMap lookup, so "UniGB-UTF16-H" looks up "UniGB-H".
        final GlyphNameMap writecmap = GlyphNameMap.getInstance(encoding.replaceAll("-UTF16",""));
        final GlyphNameMap identity = GlyphNameMap.getInstance("Identity-H");
        return new CIDEncoding(identity, null) {
            public String getRegistry() {
                return "Adobe-"+order;
            }
            protected Writer createWriter() {
                return new Writer() {
                    // U+00A0 is encoded as U+0020. Code points whose CMap CID is 0 return -1,
                    // marking them as not encodable.
                    int uni2cid(int cp) {
                        if (cp==0xA0) cp=0x20; // non-breaking space is written as space
                        int cid = 0;
                        cid = writecmap.getCID(cp);

                        if (cid==0) return -1; // notdef
                        else return cid;
                    }

                    // Under Identity-H the written code equals the CID.
                    int cid2code(int cid) {
                        return cid;
                    }

                    @Override
                    String getCMapName() {
                        return "Identity-H";
                    }

                    @Override
                    GlyphNameMap getToUnicode(BitSet usedcharacters) {
                        // The flag is read when the writer asks for the map, so
                        // enableUnicodeMapping only has an effect if called before then. Each set
                        // bit in usedcharacters is looked up in the Adobe-<Ordering>-UCS2 map;
                        // when the flag is unset, null is returned.
                        if (unicodeMapped) {
                            GlyphNameMap unicodemap = GlyphNameMap.getInstance("Adobe-"+fontDicts[fontIndex].getString("Ordering").getText(PdfEncoding.PDF_2)+"-UCS2");
                            GlyphNameMap map = new GlyphNameMap();
                            for(int i=usedcharacters.nextSetBit(0);i>=0;i=usedcharacters.nextSetBit(i+1)) {
                                map.setUnicode(i, unicodemap.getUnicode(i));
                            }
                            return map;
                        }
                        return null;
                    }

                    int[] getCIDRange() {
                        return cidrange;
                    }
                };
            }
        };
    }

    /**
     * Write a ToUnicode map for the characters used by this font.
     */
    void enableUnicodeMapping() {
        // Sets the flag that getToUnicode checks.
        unicodeMapped = true;
    }

    /**
     * Per-ordering tables, chosen in the constructor and returned unchanged by getCIDRange.
     */
    private static final int[] cnsCidRanges = new int[] { 14098, 17407, 17600, 18845, 18964, 19087, 19155, 19178 };
    private static final int[] gb1CidRanges = new int[] { 7716, 9896, 22126, 22352, 29063, 30283 };
    private static final int[] japan1CidRanges = new int[] { 8283, 8358, 8719, 9353, 15443, 20316, 23057, 23058 };
    private static final int[] korea1CidRanges = new int[] { 9332, 18154, 18351 };
    private static final int[] krCidRanges = new int[] { 3058, 4636, 11450, 11730, 11877, 12234, 14237, 18857, 22479, 22896 };

    // Entries are either "start [w1 w2 ...]" or "start end width"
    private static SparseArray<Short> parseWidths (PdfArray array) {
        // Example: [1 [500 600] 10 12 1000] gives CID 1 = 500, CID 2 = 600, and CIDs 10 to 12 =
        // 1000. Each width is truncated to a short.
        SparseArray<Short> widths = new SparseArray<>(256);
        int pos = 0, start = 0, end = 0, i;
        Short width;
        while (pos < array.length()) {
            start = array.getNumber(pos++).intValue();
            if (array.get(pos) instanceof PdfArray) {
                PdfArray c = array.getArray(pos++);
                for (i = 0; i < c.length(); i++)
                    widths.put(start+i, Short.valueOf((short) c.getNumber(i).intValue()));
            } else {
                end = array.getNumber(pos++).intValue();
                width = (short) array.getNumber(pos++).intValue();
                for (i = start; i <= end; i++)
                    widths.put(i, width);
            }
        }
        return widths;
    }

    /**
     * Each index is tried in order. A short name matches directly, so "STSo" always gives index 0.
     * A full name must equal "<fontName>-<Encoding>". A candidate font is built, loading its
     * resource, before the comparison is made. The result is always regular style, or null when
     * nothing matches.
     */
    static StandardCJKFont findByName(String name) {
        for(int i=0;i<fontNames.length;++i) {
            if (shortNames[i].equals(name))
                return new StandardCJKFont(i, 0);
            if (name.startsWith(fontNames[i])) {
                StandardCJKFont f = new StandardCJKFont(i, 0);
                if (name.equals(fontNames[i]+"-"+fontDicts[f.fontIndex].getName("Encoding").getName()))
                    return f;
            }
        }
        return null;
    }
}
