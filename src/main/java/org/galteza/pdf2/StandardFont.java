/*
 * Represents one of the fourteen built-in PDF Type 1 fonts, identified by an index from 0 to 13
 * into parallel name and metric tables. The constructor writes the BaseFont, Subtype and
 * FontDescriptor entries and chooses encoding data for the font. It builds a FontEncoding from
 * per-type lookup tables that initEncodingTables fills once and that all instances share. Glyph
 * widths, bounds and kerning are read from a resource in a static initializer, and ascent, descent
 * and the other descriptor values sit in inline arrays. For the first twelve types, bit 0 of the
 * index means bold and bit 1 means italic, and the style methods flip these bits to reach sibling
 * fonts.
 */
package org.galteza.pdf2;

import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.SparseArray;
import org.galteza.util.json.Json;

/**
 * A reference to a PDF Standard Font. Each StandardFont has a <i>type</i> as
 * defined in the public static constants.
 */
public final class StandardFont extends PDFFont {

    /**
     * Indexed by the type constants; shortNames at the same index holds the abbreviated form,
     * which forName also accepts.
     */
    static final String[] fontNames = {
        "Times-Roman", 
        "Times-Bold", 
        "Times-Italic", 
        "Times-BoldItalic", 
        "Helvetica",
        "Helvetica-Bold", 
        "Helvetica-Oblique", 
        "Helvetica-BoldOblique", 
        "Courier",
        "Courier-Bold",
        "Courier-Oblique",
        "Courier-BoldOblique", 
        "Symbol",
        "ZapfDingbats"};

    private static final String[] shortNames = {
        "TiRo", "TiBo", "TiIt", "TiBI", "Helv", "HeBo",
        "HeOb", "HeBO", "Cour", "CoBo", "CoOb",
        "CoBO", "Symb", "ZaDb"
    };

    /* Font "enum" */

    /** The type for "Times-Roman" */
    public static final int TIMES=0;
    /** The type for "Times-Bold" */
    public static final int TIMESBOLD=1;
    /** The type for "Times-Italic" */
    public static final int TIMESITALIC=2;
    /** The type for "Times-BoldItalic" */
    public static final int TIMESBOLDITALIC=3;
    /** The type for "Helvetica" */
    public static final int HELVETICA=4;
    /** The type for "Helvetica-Bold" */
    public static final int HELVETICABOLD=5;
    /** The type for "Helvetica-Oblique" */
    public static final int HELVETICAOBLIQUE=6;
    /** The type for "Helvetica-BoldOblique" */
    public static final int HELVETICABOLDOBLIQUE=7;
    /** The type for "Courier" */
    public static final int COURIER=8;
    /** The type for "Courier-Bold" */
    public static final int COURIERBOLD=9;
    /** The type for "Courier-Oblique" */
    public static final int COURIEROBLIQUE=10;
    /** The type for "Courier-BoldOblique" */
    public static final int COURIERBOLDOBLIQUE=11;
    /** The type for "Symbol" */
    public static final int SYMBOL=12;
    /** The type for "ZapfDingbats" */
    public static final int ZAPFDINGBATS=13;

    private final int type;

    /**
     * Create a new StandardFont for the given type, which is a constant in
     * this class
     */
    public StandardFont(int type) {
        // A type with all of 0xF000 set asks for a WinAnsi-encoded variant, and the bits are
        // removed: 0xF004 stores type 4, Helvetica, with extended set to true.
        boolean extended = false;
        if ((type & 0xF000) == 0xF000) {
            extended = true;
            type -= 0xF000;
        }
        this.type = type;

        put("BaseFont", PdfName.valueOf(fontNames[this.type]));
        put("Subtype", PdfName.valueOf("Type1"));

        String[] codeNames, glyphNames;
        Map<String,String> glyphToUnicode;
        String baseEncoding=null;

        // Set up the default encoding data
        if (this.type == ZAPFDINGBATS) {
            // Symbol and ZapfDingbats have their own built-in encodings, so the extended request
            // is dropped for them.
            codeNames = StandardEncodings.dingbatsCodeNames;
            glyphNames = StandardEncodings.dingbatsGlyphNames;
            glyphToUnicode = StandardEncodings.dingbatsGlyphToUnicode;
            extended = false;
        } else if (this.type == SYMBOL) {
            codeNames = StandardEncodings.symbolCodeNames;
            glyphNames = StandardEncodings.symbolGlyphNames;
            glyphToUnicode = StandardEncodings.glyphToUnicode;
            extended = false;
        } else if (extended) {
            // Extended fonts keep the standard glyph set but take their byte-to-name assignments
            // from WinAnsi, and they name that as the base encoding.
            codeNames = StandardEncodings.winAnsiCodeNames;
            glyphNames = StandardEncodings.standardGlyphNames;
            glyphToUnicode = StandardEncodings.glyphToUnicode;
            baseEncoding = "WinAnsiEncoding";
        } else {
            codeNames = StandardEncodings.standardCodeNames;
            glyphNames = StandardEncodings.standardGlyphNames;
            glyphToUnicode = StandardEncodings.glyphToUnicode;
        }

        // This will initialize all shared tables for the encoding when the first object of
        // a given type is requested
        initEncodingTables(this.type, extended ? StandardEncodings.standardCodeNames : codeNames, glyphNames, glyphToUnicode);
        // These are references to the shared tables, which were built from the standard code names
        // even for extended fonts. That way every instance of a type sees the same tables whatever
        // its flag.
        int[] codes = encodingCodes[this.type];
        Map<String,Integer> nameToCode = StandardFont.nameToCode[this.type];
        GlyphNameMap unicodeMaps = StandardFont.unicodeMaps[this.type];
        Map<Integer,Integer> unicodeToCode = StandardFont.unicodeToCode[this.type]; 

        // Special case - if this is an extended standard font, we'll create a modified
        // encoding here that allows for the full set of assignable characters to use 
        // codepoints (as a WinAnsiEncoding font) 
        if (extended) {
            // Builds a private code table so the shared one stays standard. Each byte with a
            // non-null WinAnsi name gets the glyph index that nameToCode holds for that name, and
            // a null name gets -1.
            codes = new int[256];
            for (int i=0;i<codes.length;i++) {
                String name = codeNames[i];
                codes[i] = (name==null) ? -1 : nameToCode.get(name);
            }
        }

        FontEncoding enc = FontEncoding.create(codeNames, glyphNames, glyphToUnicode, codes, nameToCode, unicodeMaps, unicodeToCode, baseEncoding);
        setEncoding(enc);
        addFontDescriptor();

        this.finishInit();
    }

    private void addFontDescriptor() {
        TypedDictionary fd = new TypedDictionary("FontDescriptor");
        fd.setAttached();
        fd.put("FontName", PdfName.valueOf(fontNames[this.type]));
        // Sets PDF descriptor flag bits: 2 for Times or Symbol, 1 for the Courier family, 32 for
        // text fonts or 4 for Symbol and ZapfDingbats, and 64 when the italic bit is set. For
        // example, Courier-Oblique (10) gives 1+32+64 = 97.
        fd.put("Flags", PdfNumber.valueOf(((this.type<HELVETICA|| this.type==SYMBOL)?2:0)|((this.type>=COURIER&& this.type<SYMBOL)?1:0)|((this.type<SYMBOL)?32:4)|((this.type<SYMBOL&&(this.type&2)==2)?64:0)));

        PdfArray bbox = new PdfArray(4);
        // fontBBoxes holds four values per type, so type 5 reads indices 20 to 23.
        bbox.add(PdfNumber.valueOf(fontBBoxes[this.type*4]));
        bbox.add(PdfNumber.valueOf(fontBBoxes[this.type*4+1]));
        bbox.add(PdfNumber.valueOf(fontBBoxes[this.type*4+2]));
        bbox.add(PdfNumber.valueOf(fontBBoxes[this.type*4+3]));
        fd.put("FontBBox", bbox);

        // Times-BoldItalic gets -15.5. The other italic types get -15 for Times-Italic and -12
        // otherwise, while upright fonts, Symbol and ZapfDingbats get 0.
        if (this.type==TIMESBOLDITALIC) {
            fd.put("ItalicAngle", PdfNumber.valueOf(-15.5f));
        } else {
            fd.put("ItalicAngle", PdfNumber.valueOf((this.type<SYMBOL&&(this.type&2)==2)?(this.type==TIMESITALIC)?-15:-12:0));
        }
        fd.put("Ascent", PdfNumber.valueOf(ascents[this.type]));
        fd.put("Descent", PdfNumber.valueOf(descents[this.type]));
        fd.put("CapHeight", PdfNumber.valueOf(capHeights[this.type]));
        fd.put("XHeight", PdfNumber.valueOf(xHeights[this.type]));
        fd.put("StemV", PdfNumber.valueOf(stemVs[this.type]));
        put("FontDescriptor", fd);
    }

    /**
     * Return the Type of this StandardFont
     */
    public int getType() {
        return type;
    }

    @Override
    public String getBaseName() {
        return fontNames[this.type];
    }

    @Override
    String getShortName() {
        return shortNames[this.type];
    }

    @Override
    int getCIDWidth(int codepoint) { 
        // The metric arrays are indexed first by type and then by codepoint; tops, bottoms, rights
        // and lefts use the same layout.
        return widths[this.type][codepoint];
    }

    @Override
    PDFStream getCIDMap() {
        return null;
    }

    @Override
    int getCIDTop(int codepoint) {
            return tops[this.type][codepoint];
    }

    @Override
    int getCIDBottom(int codepoint) {
            return bottoms[this.type][codepoint];
    }

    @Override
    int[] getGlyphBBox(int codepoint) {
        // The returned order is top, right, bottom, left.
        return new int[] {tops[this.type][codepoint], rights[this.type][codepoint], bottoms[this.type][codepoint], lefts[this.type][codepoint]};
    }

    @Override
    int getCIDKerning(int codepoint1, int codepoint2) {
        // Courier, Symbol and ZapfDingbats get no kerning, and a codepoint above 0xFFFF cannot fit
        // in the 16-bit halves of a key.
        if (this.type >= COURIER || (codepoint1|codepoint2) > 0xffff)
            return 0;
        // kernPairs must be sorted for the binary search; each key is the first codepoint shifted
        // left 16 plus the second, so 0x41 followed by 0x56 gives 0x00410056.
        int i = Arrays.binarySearch(kernPairs, (codepoint1<<16)+codepoint2);
        if (i<0)
            return 0;
        // kernValues holds eight bytes per pair, one for each of types 0 to 7, each offset by 64:
        // a byte of 40 gives -24, and 127 is read as 92.
        byte kerning = kernValues[i*8+this.type];
        return kerning==127 ? 92 : kerning-64;
    }

    @Override
    public float getDefaultLeading() {
        return 1.2f;
    }

    @Override
    public float getStrikeoutThickness() {
        return getUnderlineThickness();
    }

    @Override
    public float getStrikeoutPosition() {
        // These fixed values are shared by all fourteen fonts and are in ems, the same unit the
        // getters below produce by dividing by 1000.
        return 0.26f;
    }

    @Override
    public float getSubscriptSize() {
        return 0.7f;
    }

    @Override
    public float getSuperscriptPosition() {
        return 0.7f;
    }

    @Override
    public float getSubscriptPosition() {
        return -0.22f;
    }

    @Override
    public float getUnderlineThickness() {
        return 0.05f;
    }

    @Override
    public float getUnderlinePosition() {
        return -0.1f;
    }

    @Override
    public float getAscender() {
        // Table values are in thousandths of an em, so Helvetica's 718 becomes 0.718.
        return ascents[this.type] / 1000f;
    }

    @Override
    public float getDescender() {
        return descents[this.type] / 1000f;
    }

    @Override
    public float getXHeight() {
        return xHeights[this.type] / 1000f;
    }

    @Override
    public float getCapHeight() {
        return capHeights[this.type] / 1000f;
    }

    @Override
    public boolean isItalic() {
        return type < SYMBOL && (type & 2) == 2;
    }

    @Override
    public boolean isBold() {
        return type < SYMBOL && (type & 1) == 1;
    }

    @Override
    public boolean isSerif() {
        // True for Times (types 0 to 3) and for every type above 7, which covers Courier, Symbol
        // and ZapfDingbats.
        return type < HELVETICA || type > HELVETICABOLDOBLIQUE;
    }

    @Override
    public boolean isMonospace() {
        return type == COURIER || type == COURIERBOLD || type == COURIEROBLIQUE || type == COURIERBOLDOBLIQUE;
    }

    @Override
    public PDFFont versionItalic() {
        int t = type;
        if (t < SYMBOL) {
            // Setting bit 1 gives the italic sibling, so Courier-Bold (9) becomes 11. Symbol and
            // ZapfDingbats are left unchanged, and when nothing changes this same font is
            // returned.
            t |= 2;
        }
        return t==type ? this : new StandardFont(t);
    }

    @Override
    public PDFFont versionBold() {
        int t = type;
        if (t < SYMBOL) {
            t |= 1;
        }
        return t==type ? this : new StandardFont(t);
    }

    @Override
    public PDFFont versionNonItalic() {
        int t = type;
        if (t < SYMBOL) {
            t &= ~2;
        }
        return t==type ? this : new StandardFont(t);
    }

    @Override
    public PDFFont versionNonBold() {
        int t = type;
        if (t < SYMBOL) {
            t &= ~1;
        }
        return t==type ? this : new StandardFont(t);
    }

    @Override
    public PDFFont versionRegular() {
        int t = type;
        if (t < SYMBOL) {
            // Masking with 0xc keeps only the family bits, so Times-BoldItalic (3) becomes 0 and
            // Helvetica-Bold (5) becomes 4.
            t &= 0xc;
        }
        return t==type ? this : new StandardFont(t);
    }

    @Override
    PDFFont forProfile(OutputProfile profile) {
        // A new font is always built here. Every type except Symbol and ZapfDingbats then gets the
        // default encoding in place of the one the constructor set.
        StandardFont font = new StandardFont(type);
        if (type != SYMBOL && type != ZAPFDINGBATS) {
            font.setEncoding(FontEncoding.DEFAULT);
        }      
        return font;
    }

    @Override
    public BitSet getDefinedCodepoints() {
        return cachedCodepoints(type);
    }

    private static BitSet cachedCodepoints(int type) {
        // There are three cache slots: one each for Symbol and ZapfDingbats, and slot 0 shared by
        // the twelve text fonts. Those fonts' tables come from the same glyph names and Unicode
        // map, so their keys are the same.
        int i = type==SYMBOL ? 1 : (type==ZAPFDINGBATS ? 2 : 0);
        // Locking the cache makes concurrent first calls build each set once; the set is wrapped
        // read-only because the same instance is returned to every caller.
        synchronized (codepointCache) {
            if (codepointCache[i]==null) {
                BitSet set = new BitSet();
                Map<Integer,Integer> map = unicodeToCode[type];
                for (Map.Entry<Integer,Integer> e : map.entrySet()) {
                    set.set(e.getKey());
                }
                codepointCache[i] = new ReadOnlyBitSet(set);
            }
        }
        return codepointCache[i];
    }

    @Override
    boolean isStandard() {
        return true;
    }

    static StandardFont forName(String name) {
        if (name == null)
            return null;

        for (int i=0;i<fontNames.length;i++) {
            // Exact full or short names are tried first, so "Helvetica-Bold" matches here.
            // Otherwise a style suffix sets the bold and italic bits and is stripped, and what
            // remains must be an Arial, Times or Courier alias. For example, "Arial,BoldItalic"
            // gives HELVETICA+3 = 7, Helvetica-BoldOblique, and unknown names return null.
            if (fontNames[i].equals(name) || shortNames[i].equals(name)) {
                return new StandardFont(i);
            }
        }       
        int type=0;
        if (name.endsWith(",Bold") || name.endsWith("-Bold")) {
            type=1;
            name = name.substring(0,name.length()-5);
        } else if (name.endsWith(",Italic") || name.endsWith("-Italic")) {
            type=2;
            name = name.substring(0,name.length()-7);
        } else if (name.endsWith(",Oblique") || name.endsWith("-Oblique")) {
            // Oblique is treated like Italic, since both use bit 1 of the type.
            type=2;
            name = name.substring(0,name.length()-8);
        } else if (name.endsWith(",BoldItalic") || name.endsWith("-BoldItalic")) {
            type=3;
            name = name.substring(0,name.length()-11);
        } else if (name.endsWith(",BoldOblique") || name.endsWith("-BoldOblique")) {
            type=3;
            name = name.substring(0,name.length()-12);
        }
        if (name.equals("Arial") || name.equals("Helvetica") || name.equals("ArialMT")) {
            return new StandardFont(HELVETICA+type);
        }
        if (name.equals("Times-Roman") || name.equals("TimesNewRoman") || name.equals("TimesNewRomanPS") || name.equals("TimesNewRomanPSMT")) {
            return new StandardFont(TIMES+type);
        }
        if (name.equals("Courier") || name.equals("CourierNew") || name.equals("CourierNewPSMT")) {
            return new StandardFont(COURIER+type);
        }
        return null;
    }

    /* Metrics for the Standard Fonts */

    // Cache of Unicode codepoints available in each font. 
    private static final BitSet[] codepointCache = new BitSet[3];

    // Glyph widths, bounds and kerning data
    private static final short[][] widths;
    private static final short[][] tops;
    private static final short[][] bottoms;
    private static final short[][] rights;
    private static final short[][] lefts;
    private static final int[] kernPairs;
    private static final byte[] kernValues;
    static {
        // Load font metrics from resource file
        java.io.InputStream in = PDF.class.getResourceAsStream("resources/StandardFontMetrics.dat");
        // Any failure while reading or decoding the CBOR resource is rethrown wrapped, which makes
        // loading this class fail; the stream is closed either way and an error on close is
        // ignored.
        try {
            Json json = Json.readCbor(in, null);
            json.setFactory(TypedJsonFactory.INSTANCE);
            widths = (short[][])json.get("width").objectValue();
            tops = (short[][])json.get("top").objectValue();
            rights = (short[][])json.get("right").objectValue();
            bottoms = (short[][])json.get("bottom").objectValue();
            lefts = (short[][])json.get("left").objectValue();
            kernPairs = (int[])json.get("kernkeys").objectValue();
            kernValues = (byte[])json.get("kernvals").objectValue();
        } catch (Exception e) {
            throw ExceptionUtil.wrapException("Can't load font metrics", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {}
        }
    }

    /**
     * The per-type metric tables are in thousandths of an em, indexed by the type constants, and
     * feed both the descriptor and the getters.
     */
    private static int[] capHeights = {
        662, 676, 653, 669, 718, 718, 718, 718, 562, 562, 562, 562, 700, 700
    };

    private static int[] xHeights = {
        450, 461, 441, 462, 523, 523, 523, 523, 426, 426, 426, 426, 350, 350
    };

    private static int[] ascents = {
        683, 683, 683, 683, 718, 718, 718, 718, 629,
        629, 629, 629, 700, 700
    };

    private static int[] descents = {
        -217, -217, -217, -217, -207, -207, -207, -207, -157,
        -157, -157, -157, -200, -200
    };

    private static int[] fontBBoxes = {
        -168, -218, 1000, 898,
        -168, -218, 1000, 935,
        -169, -217, 1010, 883,
        -200, -218, 996, 921,
        -166, -225, 1000, 931,
        -170, -228, 1003, 962,
        -170, -225, 1116, 931,
        -174, -228, 1114, 962,
        -23, -250, 715, 805,
        -113, -250, 749, 801,
        -27, -250, 849, 805,
        -57, -250, 869, 801,
        -180, -293, 1090, 1010,
        -1, -143, 981, 820
    };

    private static int[] stemVs = {
        84, 139, 76, 121, 88, 140, 88, 140,
        51, 106, 51, 106, 85, 90
    };

    // Shared per-font encoding lookup tables, built on demand
    private static int[][] encodingCodes;
    private static Map<String,Integer>[] nameToCode;
    private static GlyphNameMap[] unicodeMaps; 
    private static Map<Integer,Integer>[] unicodeToCode;

    static {
        // There are fourteen slots, one per type, each left null until initEncodingTables fills
        // it; nameToCode and unicodeToCode are raw arrays because Java cannot create generic
        // arrays.
        encodingCodes = new int[14][];
        nameToCode = new Map[14];
        unicodeMaps = new GlyphNameMap[14];
        unicodeToCode = new SparseArray[14];
    }

    // This initializes the shared codepoint-lookup tables for an encoding on demand
    private synchronized static void initEncodingTables(int type, String[] codeNames, String[] glyphNames, Map<String,String> glyphToUnicode) {
        // Because the method is synchronized and checks each type, a type's tables are built once
        // by the first constructor that needs them. Later calls do nothing.
        if (encodingCodes[type] == null) {
            encodingCodes[type] = new int[256];
            nameToCode[type] = new HashMap<String,Integer>();
            unicodeMaps[type] = new GlyphNameMap();
            unicodeToCode[type] = new SparseArray<Integer>();
            for (int i=0;i<256;i++) {
                // Codes start at -1, so bytes with no glyph in the encoding stay marked empty.
                encodingCodes[type][i] = -1;
            }
            // For each glyph index this records name to index and index to Unicode string. For
            // single-character strings it also records the Unicode value to index.
            for (int codepoint=0;codepoint<glyphNames.length;codepoint++) {
                String glyphName = glyphNames[codepoint];
                if (glyphName != null) {
                    nameToCode[type].put(glyphName, codepoint);
                    String unicode = glyphToUnicode.get(glyphName);
                    if (unicode != null) {
                        unicodeMaps[type].setUnicode(codepoint, unicode);
                        if (unicode.length()==1) {
                            char c = unicode.charAt(0); // Set the lowest one as the bestcodepoint
                            // Only the lowest index for a character is kept. A glyph for U+0020
                            // (space) also answers for 160, the no-break space.
                            if (unicodeToCode[type].get((int)c) == null) {
                                unicodeToCode[type].put((int)c, codepoint);
                                if (c == (char)32)
                                    unicodeToCode[type].put(160, codepoint);
                            }
                        }
                    }
                    // Every byte whose code name equals this glyph name maps to this index, so one
                    // glyph can fill several codes.
                    for (int i=0;i<256;i++) {
                        if (glyphName.equals(codeNames[i])) {
                            encodingCodes[type][i] = codepoint;
                        }
                    }
                }
            }
            // This step runs after the main loop, so the values it copies have already been filled
            // in.
            if (type==SYMBOL) { // Special-case, associate names as well...
                unicodeToCode[SYMBOL].put(916, unicodeToCode[SYMBOL].get(8710)); // Delta == increment
                unicodeToCode[SYMBOL].put(937, unicodeToCode[SYMBOL].get(8486)); // Omega == ohm
                unicodeToCode[SYMBOL].put(956, unicodeToCode[SYMBOL].get(181));  // mu == micro
                unicodeToCode[SYMBOL].put(8968, unicodeToCode[SYMBOL].get(9121));  // left ceiling
                unicodeToCode[SYMBOL].put(8969, unicodeToCode[SYMBOL].get(9124));  // right ceiling
                unicodeToCode[SYMBOL].put(8970, unicodeToCode[SYMBOL].get(9123));  // left floor
                unicodeToCode[SYMBOL].put(8971, unicodeToCode[SYMBOL].get(9126));  // right floor
            }
        }
    }
}
