package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Locale;

/**
 * The base class for fonts.
 */

public abstract class PDFFont extends TypedDictionary 
{
    private static final byte[] closingBytes;
    private String baseName;
    private FontEncoding encoding;
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    static {
        closingBytes = asciiBytes(decode(toChars("")));
    }

    PDFFont() {
        super(strings[5]);
        finishInit();
    }
    
    /**
     * Get the left-profile information for a string. This implementation always returns zero.
     * @param ahoj the string to get the left-profile information for
     * @return the left profile of the string
     */
    public float getLeft(String ahoj) { return 0f; }
    
    // advance width of the range including kerning, in em units
    float measureText(char[] text, int offset, int length) {
        int left = 0;
        int i = offset;
        int c1 = 0;

        while (i < offset+length) {
            int c = text[i];
            if (c >= 0xd800 && c <= 0xdbff) {
                i++;
                c = combineSurrogates(c, text[i]);
            }
            if (!isIgnorable(c)) {
                c = normalizeChar(c);
                left += getRight(c);
                if (c1 != 0)
                    left += getKerning(c1, c);
                c1 = c;
            }
            else if (c==0x200c) {
                c1 = c;
            }
            i++;
        }
        return left / 1000f;
    }
    
    /**
     * Get the top-profile information for a string, which is the highest top
     * of any of its glyphs.
     *
     * @param text the string to get the top-profile information for
     * @return the top profile of the string
     */
    public float getTop(String text) {
        int max = 0;
        int len = text.length();
        for (int k=0; k<len; k++) {
            int c = text.charAt(k);
            if (c >= 0xd800 && c <= 0xdbff) {
                k++;
                c = combineSurrogates(c, text.charAt(k));
            }
            if (!isIgnorable(c)) {
                int r = getTop(normalizeChar(c));
                if (r > max) {
                    max = r;
                }
            }
        }
        return max / 1000f;
    }

    /**
     * Get the bottom-profile information for a string, which is the lowest bottom
     * of any of its glyphs.
     *
     * @param text the string to get the bottom-profile information for
     * @return the bottom profile of the string
     */
    public float getBottom(String text) {
        int min = 0;
        int len = text.length();
        if (len==0) {
            min = 10000;
        }
        for (int k=0; k<len; k++) {
            int c = text.charAt(k);
            if (c >= 0xd800 && c <= 0xdbff) {
                k++;
                c = combineSurrogates(c, text.charAt(k));
            }
            if (!isIgnorable(c)) {
                int r = getBottom(normalizeChar(c));
                if (r < min)
                    min = r;
            }
        }
        return min / 1000f;
    }

    /**
     * Get the left-profile information for a glyph.
     *
     * @param glyphCode the glyph code in the font to get the left-profile information for
     * @return the left profile glyph information for a font
     */
    protected int getLeft(int glyphCode) { return 0; }

    /**
     * Get the right-profile information for a glyph.
     *
     * @param glyphCode the glyph code in the font to get the right-profile information for
     * @return the right profile glyph information for a font
     * @see #getLeft(int) 
     */
    protected int getRight(int glyphCode) {
        int cid = toCID(glyphCode);
        return cid > 0 ? getCIDWidth(cid) : 0;
    }

    /**
     * Get the top-profile information for a glyph.
     *
     * @param glyphCode the glyph code in the font to get the top-profile information for
     * @return the top profile glyph information for a font
     * @see #getLeft(int) 
     */
    protected int getTop(int glyphCode) {
        int cid = toCID(glyphCode);
        return cid > 0 ? getCIDTop(cid) : 0;
    }

    /**
     * Get the bottom-profile information for a glyph.
     *
     * @param glyphCode the glyph code in the font to get the bottom-profile information for
     * @return the bottom profile glyph information for a font
     * @see #getLeft(int) 
     */
    protected int getBottom(int glyphCode) {
        int cid = toCID(glyphCode);
        return cid > 0 ? getCIDBottom(cid) : 0;
    }

    /**
     * Check if a character is defined in this font.
     *
     * @param c the character to check the existence of
     * @return true if this character is defined, false otherwise
     */
    public final boolean isDefined(char c) { 
        return getRight(c) != 0;
    }

    /**
     * Check if a character is defined in this font.
     * 
     * @param gi the code of the character to check the existence of
     * @return true if this character is defined, false otherwise
     * @see #isDefined(char) 
     */
    public boolean isDefined(int gi) {
        return getRight(gi)!=0;
    }

    /**
     * Get the width of a character.
     *
     * @param c the character to get the width for
     * @return the width of the character
     */
    public final int getCharWidth(char c) {
        return getRight(c) - getLeft(c);
    }

    /**
     * Get the width of a character.
     * 
     * @param gi the code of the character to get the width for
     * @return the width of the character
     */
    public final int getCharWidth(int gi) {
        return getRight(gi) - getLeft(gi);
    }

    /**
     * Get the right-profile information for a string, which is its advance
     * width including kerning.
     * @param text the string to get the right-profile information for
     * @return the right profile of the string
     */
    public float getRight(String text) {
        char[] chars = text.toCharArray();
        return measureText(chars, 0, chars.length);
    }

    /**
     * Get the ascender of the font.
     * @return the distance between the baseline and the highest glyph for the font
     */
    public abstract float getAscender();

    /**
     * Get the descender of the font.
     * @return the distance between the baseline and the lowest glyph for the font
     */
    public abstract float getDescender();

    /**
     * Get the distance between text lines for a font
     * @return the leading distance for multi-line text using this font
     */
    public abstract float getDefaultLeading();

    /**
     * Get the <b>proposed</b> thickness for an underline.
     * @return the proposed thickness for an underline
     * @see #getUnderlinePosition
    **/
    public abstract float getUnderlineThickness();

    /**
     * Get the <b>proposed</b> position of the underline.
     * @return the proposed position for an underline
     * @see #getUnderlineThickness
     */
    public abstract float getUnderlinePosition();

    /**
     * Get the thickness of a strikeout line.
     * @return the strikeout thickness
     * @see #getStrikeoutPosition()
     */
    public abstract float getStrikeoutThickness();

    /**
     * Get the position of a strikeout line.
     * @return the strikeout position
     * @see #getStrikeoutThickness()
     */
    public abstract float getStrikeoutPosition();

    /**
     * Get the size of the subscript using the font.
     * @return the subscript size
     * @see #getSubscriptPosition
     * @see #getSuperscriptPosition
     */
    public abstract float getSubscriptSize();
    
    /**
     * Get the position of the subscript using the font.
     * @return the subscript position
     * @see #getSubscriptSize
     * @see #getSuperscriptPosition
     */
    public abstract float getSubscriptPosition();
    
    /**
     * Get the superscript position using the font.
     * @return the superscript position
     * @see #getSubscriptSize
     * @see #getSubscriptPosition
     */
    public abstract float getSuperscriptPosition();
    
    FontEncoding getDescriptor() {
        return (FontEncoding)get(strings[0]);
    }
    
    /**
     * The encoding of this font.
     */
    FontEncoding getEncoding() {
        return encoding != null ? encoding : getDescriptor();
    }

    /**
     * Set the encoding of this font.
     */
    void setEncoding(FontEncoding fe) {
        encoding = fe;
        setDescriptor(fe);
    }

    void setFamily(FontFamily family) {
        setEncoding(family);
    }

    void setGlyphMap(GlyphMap map) {
        setEncoding(map);
    }

    /**
     * The name of the font's encoding, such as "WinAnsiEncoding", or "" if it has none.
     */
    public String getEncodingName() {
        FontEncoding fe = getEncoding();
        String name = fe == null ? null : fe.getEncodingName();
        return name == null ? "" : name;
    }

    /**
     * Ends the set-up of a font made with an encoding: one without gets the default.
     */
    void finishInit() {
        if (getEncoding() == null) {
            setEncoding(FontEncoding.DEFAULT);
        }
    }

    // the glyph code of a character through the encoding, 0 or less for none
    private int toCID(int c) {
        FontEncoding fe = getEncoding();
        return fe == null ? -1 : fe.encode(c);
    }

    /** The advance width of a glyph code, in thousandths of an em. */
    int getCIDWidth(int cid) { return 0; }

    /** The top of a glyph code, in thousandths of an em. */
    int getCIDTop(int cid) { return (int)(getAscender() * 1000); }

    /** The bottom of a glyph code, in thousandths of an em. */
    int getCIDBottom(int cid) { return (int)(getDescender() * 1000); }

    /** The kerning between two glyph codes, in thousandths of an em. */
    int getCIDKerning(int cid1, int cid2) { return 0; }

    /**
     * The bounds of a glyph code as top, right, bottom, left, in thousandths of an em.
     */
    int[] getGlyphBBox(int cid) {
        return new int[] { getCIDTop(cid), getCIDWidth(cid), getCIDBottom(cid), 0 };
    }

    /** The CIDToGIDMap stream of a CID font, or null for none. */
    PDFStream getCIDMap() {
        return null;
    }

    /** The embedded font program, or null if the font isn't embedded. */
    PDFStream getFontFile() {
        return null;
    }

    /** Whether the font program is embedded in the document. */
    public boolean isEmbedded() {
        return getFontFile() != null;
    }

    /** A short name for the font, used as its resource name. */
    String getShortName() {
        return getBaseName();
    }

    /** Whether this is one of the standard fonts every viewer has. */
    boolean isStandard() {
        return false;
    }

    /**
     * Return the version of this font to use in a document with the given output profile.
     * This implementation returns the font itself.
     */
    PDFFont forProfile(OutputProfile profile) {
        return this;
    }

    /** The height of the lower-case letters, as a fraction of the font size. */
    public float getXHeight() {
        return getTop("x");
    }

    /** The height of the capital letters, as a fraction of the font size. */
    public float getCapHeight() {
        return getTop("H");
    }

    public boolean isItalic() {
        String n = getBaseName();
        return n.indexOf("Italic") >= 0 || n.indexOf("Oblique") >= 0;
    }

    public boolean isBold() {
        return getBaseName().indexOf("Bold") >= 0;
    }

    public boolean isSerif() {
        return false;
    }

    /** The italic version of this font; this implementation returns the font itself. */
    public PDFFont versionItalic() { return this; }

    /** The bold version of this font; this implementation returns the font itself. */
    public PDFFont versionBold() { return this; }

    /** The upright version of this font; this implementation returns the font itself. */
    public PDFFont versionNonItalic() { return this; }

    /** The non-bold version of this font; this implementation returns the font itself. */
    public PDFFont versionNonBold() { return this; }

    /** The upright non-bold version of this font; this implementation returns the font itself. */
    public PDFFont versionRegular() { return this; }

    /**
     * Return the code points this font has a glyph for.
     */
    public BitSet getDefinedCodepoints() {
        BitSet set = new BitSet();
        for (int c = 0; c < 0x10000; c++) {
            if (isDefined(c)) {
                set.set(c);
            }
        }
        return new ReadOnlyBitSet(set);
    }

    /**
     * Set the widths of the characters used: for a font whose encoding is a GlyphMap, the W
     * array of its CID font. Simple fonts get their Widths in prepareForWrite.
     */
    void computeWidths() {
        if (getEncoding() instanceof GlyphMap) {
            int[] used = ((GlyphMap)getEncoding()).getSubsetMap().keyArray();
            java.util.Arrays.sort(used);
            PdfArray w = new PdfArray(used.length * 2);
            for (int c : used) {
                PdfArray one = new PdfArray(1);
                one.add(new PdfNumber(getCharWidth(c)));
                w.add(new PdfNumber(c));
                w.add(one);
            }
            getArray("DescendantFonts").getDictionary(0).put("W", w);
        }
    }

    // The Encoding CMap, ToUnicode map and Supplement of a font with a CID encoding
    private void writeCIDEncoding(CIDEncoding fe) {
        put("Encoding", new PdfName(fe.getWriter().getCMapName()));
        TypedDictionary cidfont = getArray("DescendantFonts").getDictionary(0);
        TypedDictionary info = cidfont.getDictionary("CIDSystemInfo");
        if (info != null) {
            info.put("Supplement", new PdfNumber(fe.getSupplement()));
        }
        GlyphNameMap unicode = fe.getWriter().getToUnicode(fe.getUsed());
        if (unicode != null) {
            putToUnicode(unicode);
        }
    }

    // A ToUnicode CMap for a font with two-byte codes
    private void putToUnicode(GlyphNameMap unicode) {
        PDFStream cmap = new PDFStream();
        try {
            FlateEncoder out = new FlateEncoder(cmap);
            try {
                out.write(asciiBytes(unicode.toCMap(2)));
                out.complete();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw PdfObject.wrap("Can't write ToUnicode map", e);
        }
        put("ToUnicode", cmap);
    }

    void setDescriptor(FontEncoding fd) {
        PdfObject po = put(strings[0], fd);
        if (po != null && getDocument() != null) {
            getDocument().getXRef().replaceObject(po, fd);
        }
    }
    
    void prepareForWrite() {
        computeWidths();
        FontEncoding fe = getEncoding();
        if (fe instanceof CIDEncoding) {
            writeCIDEncoding((CIDEncoding)fe);
        } else if (fe instanceof GlyphMap && fe.getEncodingName() != null) {
            put("Encoding", new PdfName(fe.getEncodingName()));
            GlyphNameMap unicode = new GlyphNameMap();
            for (int c : ((GlyphMap)fe).getSubsetMap().keyArray()) {
                unicode.setUnicode(c, String.valueOf((char)c));
            }
            putToUnicode(unicode);
        } else if (fe.containsKey("Differences") || fe.containsKey("BaseEncoding")) {
            put("Encoding", fe);
        }
        FontFile ff = fe.getFontFile();
        if (ff != null) {
            PDFStream pf = ff.createStream(getDocument());
            getDocument().getXRef().replaceObject(put(strings[9], pf), pf);
        }
        
        if (this instanceof OpenTypeFont && !((OpenTypeFont)this).isCFF() || this instanceof Type1Font) {
            char[] enc;
            if (fe instanceof FontFamily) {
                boolean isSymbolic = this instanceof OpenTypeFont && ((OpenTypeFont)this).usesUnicodeMap();
                enc = ((FontFamily)fe).getCharTable(isSymbolic);
            }
            else {
                enc = ((TextEncoding)fe).getCharTable();
            }
            int firstchar, lastchar;
            
            for (firstchar=0;firstchar<255&&enc[firstchar]==0;firstchar++) { }
            for (lastchar=255;lastchar>firstchar&&enc[lastchar]==0;lastchar--) { }
            
            put(strings[8], new PdfNumber(firstchar));
            put(strings[7], new PdfNumber(lastchar));
            
            PdfArray w = new PdfArray(lastchar - firstchar + 1);
            for (int i=firstchar;i<=lastchar;i++) {
                w.add(new PdfNumber(getCharWidth(enc[i])));
            }
            put(strings[6], w);
        }
        super.prepareForWrite();
    }
    
    final void writeTextArray(char[] text, int offset, int len, float cs, float ws, OutputStream out) throws IOException {
        FilterOutputStream fos = PDFString.escapeStream(out);
        FontEncoding fe = getDescriptor();
        StringBuffer sb = new StringBuffer(len);
        int end = offset+len;
        if (!(fe instanceof GlyphMap)) ws = 0f;
        int c1, c;
        c = text[offset++];
        if (c >= 0xd800 && c <= 0xdbff) {
            c = combineSurrogates(c, text[offset++]);
        }
        c = normalizeChar(c);
        if (!isIgnorable(c)) {
            if (c > 0xffff) {
                c = toSurrogateCode(c);
                sb.append((char)((c >> 16) & 0xffff));
                sb.append((char)(c & 0xffff));
            }
            else {
                sb.append((char)c);
            }
        }
        c1 = c;
        out.write('[');
        for (int i=offset;i<end;i++) {
            c = text[i];
            if (c >= 0xd800 && c <= 0xdbff) {
                c = combineSurrogates(c, text[++i]);
            }
            c = normalizeChar(c);
            if (!isIgnorable(c)) {
                if (isDefined(c)) {
                    float c2 = kerningWithSpace(c1, c, ws, cs);
                    if (c2 != 0) {
                        out.write('(');
                        fe.encode(sb, fos);
                        out.write(')');
                        try {
                            PdfNumber.writeNumber((int) -c2, out);
                        } catch (IOException e) { }
                        sb.setLength(0);
                    }
                    if (c > 0xffff) {
                        c = toSurrogateCode(c);
                        sb.append((char)((c >> 16) & 0xffff));
                        sb.append((char)(c & 0xffff));
                    }
                    else {
                        sb.append((char)c);
                    }
                    c1 = c;
                }
                else {
                    PDF.warning(strings[4], ""+strings[2]+ (char)c+strings[3]+Integer.toHexString(c)+"");
                }
            }
            else if (c==0x200c) {
                c1 = c;
            }
        }
        out.write('(');
        fe.encode(sb, fos);
        out.write(closingBytes);
    }

    /**
     * Whether this font is horizontal. Always returns true.
     */
    public final boolean isHorizontal() { return true; }

    /**
     * Should return true if this font is monospace - basically that every character has
     * the same width.
     */
    public abstract boolean isMonospace();

    /**
     * Return the version of this font to use for form fields, which must show any text
     * entered later. This implementation returns the font itself.
     */
    PDFFont derive() {
        return this;
    }

    /**
     * Get the base name for this font.
     * @return the base name for this PDFFont
     */
    public String getBaseName() {
        if (baseName==null) {
            baseName = getName(strings[1]).getName();
        }
        return baseName;
    }

    static final int normalizeChar(int c) {
        if (c == 0x2011 || c == 0x2010) return 0x2d; // 	non-breaking hyphen, hyphen -> hyphen-minus
        if (c == 0xa0) return 0x20; // non-breaking space -> space
        return c;
    }

    static final boolean isIgnorable(int c) {
        return (c == 0xad) || (c == 0xfeff) || (c >= 0x200b && c <= 0x200f);
    }

    final float kerningWithSpace(int prev, int next, float ws, float cs) {
        return getKerning(prev, next) + cs + ((next == 32) ? ws : 0f);
    }
    
    public final int getKerning(char prev, char next) {
        return getKerning((int)prev, (int)next);
    }
    
    /**
     * Get the amount of kerning between the given character codes
     */
    public int getKerning(int prev, int next) {
        int cid1 = toCID(prev), cid2 = toCID(next);
        return cid1 > 0 && cid2 > 0 ? getCIDKerning(cid1, cid2) : 0;
    }

    /**
     * Whether the font's encoding has codes of its own (a Differences array, or no base
     * encoding a viewer knows).
     */
    boolean usesCustomEncoding() {
        FontEncoding fe = getEncoding();
        return fe != null && (fe.getEncodingName() == null || fe.containsKey("Differences"));
    }
    
    String getFontName() {
        return getBaseName();
    }
    
    /**
     * Applies Ligaturization to the text, depending on the scripts found in it. The line and
     * paragraph separators (U+2028, U+2029) are converted to newline <code>\n</code> characters.
     * The <code>text</code> is modified in-place, with <code>offset</code> and <code>length</code>
     * indicating the range of characters to modify.
     * 
     * @param text the text to ligaturize
     * @param offset the start of the text
     * @param length the length of text to ligaturize
     * @param locale the locale to use for the ligaturization
     * @return the new length of the text
     */    
    public int ligaturize(char[] text, int offset, int length, Locale locale) {
        boolean en = false;
        boolean ar = false;
        boolean he = false;
        boolean hy = false;
        int c;
        for (int i=offset;i<offset+length;i++) {
            switch(c=text[i]) {
            case '\u2028':
            case '\u2029': 
                text[i] = '\n';
                break;
            default:
                if (c < 0x80) {
                    en = true;
                }
                else if (c >= 0x0530 && c < 0x0590) {
                    hy = true;
                }
                else if (c >= 0x0590 && c < 0x0600) {
                    he = true;
                }
                else if (c >= 0x0600 && c < 0x0700) {
                    ar = true;
                }
                break;
            }
        }
        
        if (!isMonospace() && en) { 
            length = LatinLigaturizer.ligaturize(text, offset, length, this, locale);
        }
        if (he) {
            length = HebrewLigaturizer.ligaturize(text, offset, length, this, locale);
        }
        if (hy) {
            length = ArmenianLigaturizer.ligaturize(text, offset, length, this, locale);
        }
        if (ar) {
            length = ArabicLigaturizer.ligaturize(text, offset, length, this, locale);
        }
        return length;
    }

    /**
     * Modifies the supplied text array, replacing straight quotes " and ' with 
     * the curved quotes used by the given Locale.
     * 
     * @param text the text to requote
     * @param off the start of the text
     * @param len the length of text to requote
     * @param locale the Locale to use
     * @return true if any of the quotes were changed
     */
    public boolean requote(char[] text, int off, int len, Locale locale) {
        int popdq = -1;
        int odq = '"';
        int cdq = '"';
        int posq = '\'';
        int csq = '\'';
        int qt;
        boolean changed = false;
        String lang = locale.getLanguage().intern();
        
        if (lang==strings[22] || lang==strings[16] ||
            lang==strings[25] || lang==strings[13] ||
            lang==strings[21] || lang==strings[10] ||
            lang==strings[15]) {                            
            odq = 0x201c;
            cdq = 0x201d;
            posq = 0x2018;
            csq = 0x2019;
        }
        else if (lang==strings[20] || lang==strings[23] || lang==strings[12]) {
            odq = 0x201e;
            cdq = 0x201c;
            posq = 0x201a;
            csq = 0x2018;
        }        
        else if (lang==strings[11] || lang==strings[17] || 
                 lang==strings[14] || lang==strings[24]) {
            odq = 0x201d;
            cdq = 0x201d;
            posq = 0x201a;
            csq = 0x2019;
        }
        else if (lang==strings[18] || lang==strings[19]) {
            odq = 0x201e;
            cdq = 0x201d;
            posq = 0x201a;
            csq = 0x2019;
        }
        
        if (!isDefined((char)odq) || !isDefined((char)cdq)) {
            odq = cdq = '"';
        }
        if (!isDefined((char)posq) || !isDefined((char)csq)) {
            posq = csq = '\'';
        }
        
        for (int i=0;i<len;i++) {
            if (text[off+i]=='"') {
                qt = (i==0 ? ' ' : text[off+i-1]);
                if (Character.isWhitespace(qt) || Character.getType(qt)==Character.START_PUNCTUATION) {
                    text[off+i] = (char)odq;
                    changed = true;
                }
                else {
                    qt = (i==len-1 ? ' ' : text[off+i+1]);
                    if (Character.isWhitespace(qt)) {
                        text[off+i] = (char)cdq;
                        changed = true;
                    } 
                    else {
                        qt = Character.getType(qt);
                        if ((qt==Character.END_PUNCTUATION || qt==Character.OTHER_PUNCTUATION) && 
                            text[off+i+1]!=cdq && text[off+i+1]!=odq && text[off+i+1]!='"') {
                            text[off+i] = (char)cdq;
                            changed = true;
                        }
                    }
                }
            }
            else if (text[off+i]=='\'') {
                if (i>0 && i<len-1 && Character.isLetter(text[off+i-1]) && Character.isLetter(text[off+i+1])) {
                    text[off+i] = (char)0x2019;
                    changed = true;
                }
                else {
                    qt = (i==0 ? ' ' : text[off+i-1]);
                    if (Character.isWhitespace(qt) || Character.getType(qt)==Character.START_PUNCTUATION) {
                        text[off+i] = (char)posq;
                        changed = true;
                    }
                    else {
                        qt = (i==len-1 ? ' ' : text[off+i+1]);
                        if (Character.isWhitespace(qt)) {
                            text[off+i] = (char)csq;
                            changed = true;
                        }
                        else {
                            qt = Character.getType(qt);
                            if ((qt==Character.END_PUNCTUATION || qt==Character.OTHER_PUNCTUATION) && 
                                text[off+i+1]!=csq && text[off+i+1]!=posq && text[off+i+1]!='\'') {
                                text[off+i] = (char)csq;
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }


    /**
     * Translate the straight quotes ' and " into the curved quotation 
     * marks used by the given Locale. 
     * @param text the text
     * @param locale the Locale to use
     * @return the text with replacement quotes
     */
    public String requote(String text, Locale locale) {
        char[] chars = text.toCharArray();
        if (requote(chars, 0, chars.length, locale)) {
            text = new String(chars, 0, chars.length);
        }
        return text;
    }

    /**
     * Applies Ligaturization to the text. See {@link #ligaturize(char[],int,int,Locale)} for details
     * @param text the text to ligaturize
     * @param locale the locale to use for the ligaturization
     * @return the ligaturized text
     * @see #ligaturize(char[],int,int,Locale)
     */
    public String ligaturize(String text, Locale locale) {
        char[] chars = text.toCharArray();
        return new String(chars, 0, ligaturize(chars, 0, chars.length, locale));
    }
    
    // packs a supplementary code point as (high surrogate << 16) | low surrogate
    static final int toSurrogateCode(int c) {
        if (c<0 || c>=0x10000) {
            c = (c&0x000003ff) | ((c<<6)&0x03ff0000);
            c -= 0x283F2400;
        }
        return c;
    }
    
    static final int combineSurrogates(int hi, int lo) {
        return (hi - 0xd7c0) << 10 | lo &0x03ff;
    }

    static final int codePointFromLong(long l) {
        return l < 0x10000 ? (int)l : combineSurrogates((int)((l>>16)&0xffff), (int)(l&0xffff));
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
