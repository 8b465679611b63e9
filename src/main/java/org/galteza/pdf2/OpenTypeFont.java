/*
 * Turns font file bytes into a PDF font dictionary laid out in one of two ways. One is a simple
 * font built straight from the file; the other is a composite font with one descendant dictionary
 * and a glyph map as its descriptor. The constructor reads the whole stream into memory and wraps
 * it in a FontFileData. It then picks the layout and turns on subsetting and embedding. Later,
 * computeWidths collects the glyphs in use and passes them to the font data before the superclass
 * computes widths. Metric and glyph queries go to the font data, and code points above 0xFFFF get
 * 0 or false.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * An OpenType or TrueType Font.
 * @see FontFamily
 */
public final class OpenTypeFont extends PDFFont {

    /**
     * Holds -1, 1 or 2; the value 2 marks the composite layout, and isCFF, setSubset, setEmbed,
     * computeWidths and derive all branch on it.
     */
    private int fonttype;
    private FontFileData fontdata;

    private static String[] strings = {

        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),
        decodeString(decodeKey("")),

    };

    /**
     * Create a new font object from an OpenType or TrueType Font file.
     *
     * @param font The stream containing the font data. 
     * @param type The type of font embedding - must be one of <code>-1</code>, 
     *   <code>1</code> or <code>2</code>
     * @throws IllegalArgumentException if the type is not one of those values
     */
    public OpenTypeFont(InputStream font,int type) throws IOException, IllegalArgumentException {
        fonttype = type;
        if (fonttype!=-1 && fonttype!=1 && fonttype!=2) {
            throw new IllegalArgumentException(strings[18]);
        } else {
            SeekableByteArrayOutputStream buf = new SeekableByteArrayOutputStream();
            PdfObject.copyStream(font,buf,new byte[1024]);
            fontdata = new FontFileData(buf.getUnderlyingByteArray());
            // Type 2 always gets the composite layout. Type 1 gets it only when the font data
            // reports the default family and is not TrueType, and fonttype is rewritten to 2 so
            // later branches agree. Type -1 always gets the simple layout.
            if (fonttype==2 || (fonttype==1 && fontdata.getFamily()==FontFamily.DEFAULT_FAMILY && !fontdata.isTrueType())) {
                fonttype = 2;
                initAsCIDFont();
            } else {
                initFromFontFile();
            }
            // These calls reach into fontdata, so they must run after it is assigned above; with
            // fonttype 2 they give subset mode 1 and forced embedding.
            setSubset(true);
            setEmbed(true);
        }
    }

    boolean isCFF() {
        return (fonttype==2);
    }

    PdfObject deepCopy(IdentityHashMap<Object,Object> copied) {
        OpenTypeFont copy = (OpenTypeFont)super.deepCopy(copied);
        // Make sure fontdata under copy is the same as under original
        copy.fontdata = (FontFileData)copy.getResolved(strings[15]); 
        return copy;
    }

    /**
     * The subtype name depends only on isTrueType; the font data is stored in this dictionary, and
     * the family is built from the names the font file reports.
     */
    private void initFromFontFile() {
        if (fontdata.isTrueType()) {
            put(strings[5],new PdfName(strings[19]));
        } else {
            put(strings[5],new PdfName(strings[20]));
        }
        put(strings[15],fontdata);
        setFamily(new FontFamily(fontdata.getFamily(),fontdata.getFamilyNames()));
    }

    /**
     * Builds a single descendant dictionary that holds the font data, a nested dictionary with two
     * fixed strings and a zero, and the font's name. It is wrapped in a one-element array, which
     * computeWidths later reads back as element 0.
     */
    private void initAsCIDFont() {
        TypedDictionary descendantfont = new TypedDictionary();
        descendantfont.put("Type", PdfName.valueOf("Font"));
        descendantfont.put(strings[3],new PdfName(strings[4]));
        descendantfont.put(strings[10],new PdfNumber(0));
        TypedDictionary systeminfo = new TypedDictionary();
        systeminfo.put(strings[8],new PDFString(strings[12],TextEncoding.PDFDocEncoding)); 
        systeminfo.put(strings[11],new PDFString(strings[9],TextEncoding.PDFDocEncoding)); 
        systeminfo.put(strings[17],new PdfNumber(0));
        descendantfont.put(strings[16],systeminfo);
        descendantfont.put(strings[15],fontdata);
        descendantfont.put(strings[7],new PdfName(fontdata.getName()));
        if (fontdata.isTrueType()) {
            descendantfont.put(strings[5],new PdfName(strings[0]));
        } else {
            descendantfont.put(strings[5],new PdfName(strings[14]));
        }
        PdfArray desc = new PdfArray(1);
        desc.add(descendantfont);
        put(strings[5],new PdfName(strings[1]));
        put(strings[7],fontdata.getFontFileObject(strings[13]));
        put(strings[6],desc);
        // The glyph map becomes the descriptor, which the composite branch of computeWidths casts
        // back to GlyphMap.
        setGlyphMap(new GlyphMap(fontdata.getCharMap(),fontdata.getNameMap(),strings[2]));
    }

    /**
     * Specify whether this font should be subset. By default this is true
     */
    public void setSubset(boolean subset) {
        // Mode 0 means no subsetting, 1 is used for the composite layout and 2 for the simple one.
        setSubsetMode(subset ? (fonttype==2 ? 1 : 2) : 0);
    }

    /**
     * Specify the type of subsetting applied to this font.
     * @param subset the subset mode
     */
    void setSubsetMode(int subset) {
        fontdata.setSubsetMode(subset);
    }

    boolean usesUnicodeMap() {
        return fontdata.hasUnicodeMap();
    }

    /**
     * Specify whether this font should be embedded (true by default)
     */
    public void setEmbed(boolean embed) {
        // For the composite layout embedding stays on even when false is passed.
        fontdata.setEmbedded(embed || fonttype==2);
    }

    boolean usesCustomEncoding() {
        return fontdata.hasCustomEncoding();
    }

    public String getBaseName() {
        fontdata.getName(); // Recalculates the name
        // Rewrites the entry that initAsCIDFont first set, so it reflects the recalculated name
        // before the superclass builds the base name.
        put(strings[7],fontdata.getFontFileObject(strings[13]));
        return super.getBaseName();
    }

    void computeWidths() {
        if (fonttype!=2) {
            // Called only for its side effect of refreshing the name and font file entry before
            // the glyph map is built.
            getBaseName();
            LongMap actmap = new SparseArray();
            char[] cc;
            // The descriptor is either a FontFamily or a TextEncoding in this branch; each of its
            // characters is mapped to a glyph key and marked present.
            if (getDescriptor() instanceof FontFamily) {
                cc = ((FontFamily)getDescriptor()).getGlyphChars(usesUnicodeMap());
            } else {
                cc = ((TextEncoding)getDescriptor()).getCharacters();
            }
            for (int i=0;i<cc.length;i++) {
                actmap.put(fontdata.getGlyphKey(cc[i]),PdfObject.PRESENT);
            }
            fontdata.setGlyphMap(actmap,false);
        } else {
            GlyphMap glyphmap = (GlyphMap)getDescriptor();
            // With a Unicode map only the subset of glyphs in use is sent; without one the full
            // map is used.
            LongMap actmap = fontdata.hasUnicodeMap() ? glyphmap.getSubsetMap() : glyphmap.getFullMap();
            PdfArray cidfonts = getArray(strings[6]);
            cidfonts.getDictionary(0).put("",buildGlyphIndexTable(actmap,0));
            fontdata.setGlyphMap(actmap,true);
        }
        // Runs last so the font data already knows which glyphs are in use.
        super.computeWidths();
    }

    /**
     * Builds a table of entries in two forms: "start end glyph" for a run of codes that share one
     * glyph, and "start [g1 g2 ...]" for codes listed one by one. Entries whose glyph is nomglyph
     * are left out. With a null map, codes 0 to glyphCount-1 map to themselves.
     */
    private PdfArray buildGlyphIndexTable(LongMap actmap,int nomglyph) {
        PdfArray array = new PdfArray(20);
        int[] unicodes;
        if (actmap != null) {
            unicodes = actmap.keyArray();
            Arrays.sort(unicodes);
        } else {
            unicodes = new int[fontdata.getGlyphCount()];
            for (int i=0;i<unicodes.length;i++) {
                unicodes[i] = i;
            }
        }
        short[] unitoglyph = new short[(int)unicodes[unicodes.length-1]+1];
        short[] ranges = new short[unitoglyph.length];
        // Each code fills every slot after the previous key up to itself with its own glyph, so
        // codes in a gap share the next key's glyph; glyph index 0 is replaced by nomglyph.
        for (int pos=0;pos<unicodes.length;pos++) {
            short index = (short)fontdata.getGlyphIndex((int)unicodes[pos]);
            if (index==0) { index = (short)nomglyph; }
            int from = (int)(pos==0 ? unicodes[0] : unicodes[pos-1]+1);
            int to = (int)unicodes[pos]; // note unicodes[0] may not be 0!
            for (int i=from;i<=to;i++) {
                unitoglyph[i] = index;
                // ranges[i] is the distance of i from the start of its run of equal glyphs, and
                // the start slot is bumped each time the run grows, so it ends up holding the run
                // length minus one. Example: keys 65, 66, 67 with glyphs 5, 5, 9 give
                // ranges[65]=1, and the table gets 65 66 5 and then 67 [9].
                if (i>0 && unitoglyph[i]==unitoglyph[i-1]) {
                    ranges[i] = (short)(ranges[i-1]+1);
                    ranges[i-ranges[i]]++;
                }
            }
        }
        int to = 0;
        while (to < ranges.length) {
            if (ranges[to]>0) {
                // Within a range
                if (unitoglyph[to]!=nomglyph) {
                    array.add(new PdfNumber(to));
                    array.add(new PdfNumber(to+ranges[to]));
                    array.add(new PdfNumber(unitoglyph[to]));
                }
                // Skips past the whole run; the inner slots hold offsets, not lengths, and are
                // never read here.
                to += ranges[to]+1;
            } else {
                // Outside a range: list the individual glyphs
                int from2 = to;
                PdfArray subarray = new PdfArray(5);
                while (to<ranges.length && ranges[to]==0) {
                    subarray.add(new PdfNumber(unitoglyph[to++]));
                }
                // Trailing nomglyph values are trimmed, and a group left empty is dropped, so with
                // nomglyph 0 the unfilled slots below the first key produce nothing.
                while (subarray.length()>0 && subarray.get(subarray.length()-1).intValue()==nomglyph) {
                    subarray.remove2(subarray.length()-1);
                }
                if (subarray.length()>0) {
                    array.add(new PdfNumber(from2));
                    array.add(subarray);
                }
            }
        }
        return array;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDefined(int c) {
        // A code point above 0xFFFF cannot be narrowed to a char, so it is reported as undefined
        // rather than truncated.
        return c>0xffff ? false : fontdata.hasGlyph((char)c);
    }

    /** 
     * {@inheritDoc}
     */
    public int getKerning(int c1, int c2) {
        // Kerning is 0 when either character lies beyond 0xFFFF.
        return (c1<=0xffff && c2<=0xffff) ? fontdata.getKerningValue((char)c1,(char)c2) : 0;
    }

    /** 
     * {@inheritDoc}
     */
    protected int getLeft(int c) {
        return c>0xffff ? 0 : fontdata.getLeft((char)c);
    }

    /** 
     * {@inheritDoc}
     */
    protected int getRight(int c) {
        return c>0xffff ? 0 : fontdata.getRight((char)c);
    }

    /** 
     * {@inheritDoc}
     */
    protected int getTop(int c) {
        return c>0xffff ? 0 : fontdata.getTop((char)c);
    }

    /** 
     * {@inheritDoc}
     */
    protected int getBottom(int c) {
        return c>0xffff ? 0 : fontdata.getBottom((char)c);
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getDefaultLeading() {
        return fontdata.getLeading();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getDescender() {
        return fontdata.getDescent();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getAscender() {
        return fontdata.getAscent();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getUnderlinePosition() {
        return fontdata.getUnderlinePosition();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getUnderlineThickness() {
        return fontdata.getUnderlineThickness();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getStrikeoutPosition() {
        return fontdata.getStrikeoutPosition();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getStrikeoutThickness() {
        return fontdata.getStrikeoutThickness();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getSuperscriptPosition() {
        return fontdata.getSuperscriptPosition();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getSubscriptPosition() {
        return fontdata.getSubscriptPosition();
    }
    
    /** 
     * {@inheritDoc}
     */
    public float getSubscriptSize() {
        return fontdata.getSubscriptSize();
    }
    
    /** 
     * {@inheritDoc}
     */
    public boolean isMonospace() {
        return fontdata.isFixedPitch();
    }
    
    /**
     * A composite font, or one whose descriptor is a TextEncoding, is changed in place and
     * returned itself. Otherwise a deep copy gets an encoding chosen by comparing the family name
     * array by reference against the shared symbol and dingbats arrays, with STANDARD for anything
     * else.
     */
    PDFFont derive() {
        if (fonttype==2 || getDescriptor() instanceof TextEncoding) {
            setSubset(false);
            setEmbed(true);
            return this;
        }
        String[] names = fontdata.getFamilyNames();
        OpenTypeFont font = (OpenTypeFont)deepCopy(new IdentityMap<Object,Object>());
        if (names == FontFamily.SYMBOL_NAMES) {
            font.setEncoding(TextEncoding.SYMBOL);
        } else if (names == FontFamily.DINGBATS_NAMES) {
            font.setEncoding(TextEncoding.DINGBATS);
        } else {
            font.setEncoding(TextEncoding.STANDARD);
        }
        font.setSubset(false);
        font.setEmbed(true);
        return font;
    }

    private static char[] decodeKey(String in) {
        char[] k = in.toCharArray();
        if (k.length<2) {
            k[0] ^= 0x5b;
        }
        return k;
    }

    /**
     * XORs each character with a five-character key used in a cycle and returns the interned
     * result.
     */
    private static String decodeString(char[] in) {
        int l = in.length;

        for (int i=0;i<l;i+=1) {
            in[i] ^= "*{\006?[".charAt(i%5);
        }
        return new String(in).intern();
    }

}
