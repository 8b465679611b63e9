/*
 * Adapts a Type1FontProgram to java.awt.Font for Java2D rendering. A GlyphEncoding maps characters
 * and code points to glyph indexes, and anything it cannot map falls back to the index of the
 * ".notdef" glyph. A Type1GlyphVector reads advances and outlines back through this font. Outlines
 * are built lazily into a cache that every clone shares. Size and transform are held here and
 * change only on clones made by deriveFont, and many metric queries throw
 * UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

class Type1AwtFont extends Font implements Cloneable /* live up to the name */ {

    private AffineTransform transform;
    /**
     * Decides which characters the font can display and which glyph each one maps to. A negative
     * index means no mapping.
     */
    private GlyphEncoding encoding;
    private final Type1FontProgram program;
    private float size;
    /**
     * Holds one slot per glyph, each filled on first request by getGlyphShape. Clones share this
     * array, so outlines built for one size are reused by the others.
     */
    private Shape[] glyphCache;
    /**
     * Index of ".notdef" among the program's glyph names, or 0 when that name is absent.
     */
    private int missingGlyph;

    Type1AwtFont(Type1FontProgram program, GlyphEncoding encoding) {
	super((Map)null);
        this.encoding = encoding;
        this.program = program;
        glyphCache = new Shape[program.getGlyphCount()];
        transform = new AffineTransform();
        size = 1f;
        // indexOf returns -1 when no name matches, and the next check replaces that with 0.
        missingGlyph = Arrays.asList(program.getGlyphNames()).indexOf(".notdef");
        if (missingGlyph<0) {
            missingGlyph = 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Type1AwtFont))
            return false;

        final Type1AwtFont f = (Type1AwtFont)o;
        if (f.program != program)
            return false;
        if (f.size != size)
            return false;
        if (transform != null) {
            if (f.transform == null || !transform.equals(f.transform)) {
                return false;
            }
        } else if (f.transform != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return program.hashCode() ^ Float.floatToIntBits(size) ^ (transform == null ? 0 : transform.hashCode());
    }

    @Override
    public int canDisplayUpTo(String s) {
        final int l = s.length();
        for (int i=0;i<l;i++) {
            final char c = s.charAt(i);
            if (!canDisplay((char)c)) {
                if (Character.isHighSurrogate(c)) {
                    // Test another way - see if we can do the whole surrogate pair at once.
                    if (encoding.getGlyphIndex(s.codePointAt(i)) >= 0) {
                        i++;
                        continue;
                    }
                }
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean canDisplay(char c) {
        return encoding.canEncode(c);
    }

    @Override
    public boolean canDisplay(int codePoint) {
        // Code points below 0x10000 use the char check, while higher ones need a non-negative
        // index from the encoding.
        return codePoint < 0x10000 ? canDisplay((char)codePoint) : encoding.getGlyphIndex(codePoint) >= 0;
    }

    @Override
    public int canDisplayUpTo(char[] text, int start, int limit) {
        // The scan works on the substring, so its index is shifted back by start. With start 3 and
        // a failure at substring index 2, the result is 5.
        final int i = canDisplayUpTo(new String(text, start, limit - start));
        return i < 0 ? -1 : start + i;
    }

    @Override
    public int canDisplayUpTo(CharacterIterator iter, int start, int limit) {
        final StringBuilder sb = new StringBuilder();
        // Copies chars from start up to limit, then reuses the String scan and shifts its result
        // the same way.
        for (char c = iter.setIndex(start); iter.getIndex() < limit; c = iter.next()) {
            sb.append(c);
        }
        final int i = canDisplayUpTo(sb.toString());
        return i < 0 ? -1 : start + i;
    }

    @Override
    public String getFamily() {
        // No family name is reported for this font, in any locale.
        return null;
    }

    @Override
    public String getFamily(Locale l) {
        return null;
    }

    @Override
    public String getFontName() {
        return program.getName();
    }

    @Override
    public String getFontName(Locale l) {
        return program.getName();
    }

    @Override
    public float getItalicAngle() {
        return program.getItalicAngle();
    }

    @Override
    public String getName() {
        return program.getName();
    }

    @Override
    public int getNumGlyphs() {
        return program.getGlyphCount();
    }

    @Override
    public String getPSName() {
        return program.getName();
    }

    /**
     * Builds the outline on first request and keeps it in glyphCache. glyphID must lie between 0
     * and getNumGlyphs()-1.
     */
    private Shape getGlyphShape(int glyphID) {
        if (glyphCache[glyphID]==null)
            glyphCache[glyphID] = program.getGlyphPath(glyphID);
        return glyphCache[glyphID];
    }
    
    /**
     * Takes the third entry of the program's glyph bounds, scales it by the font matrix's x scale,
     * then multiplies by 1000. A value of 500 with a scale of 0.001 gives 500, which the glyph
     * vector divides by 1000 to get 0.5 em.
     */
    float getGlyphAdvance(int glyph) {
        return (float)program.getGlyphBounds(glyph)[2] * (float)program.getFontMatrix().getScaleX() * 1000f;
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, String s) {
        // Sizes the array by code points, not chars. "A" plus one supplementary character is 3
        // chars but gives two glyph codes.
        final int t[] = new int[s.codePointCount(0,s.length())];
        for (int i=0,j=0;i<s.length();) {
            int c = s.codePointAt(i);
            int n = encoding.getGlyphIndex(c);
            // Code points the encoding cannot map get the ".notdef" index, or 0, chosen in the
            // constructor.
            t[j++] = n<0 ? missingGlyph : n;
            // Supplementary code points take two chars, so the index moves past the low surrogate.
            i += c > 65535 ? 2 :1; // skip the low surrogate
        }
        return createGlyphVector(frc,t);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, char[] s) {
        // Goes through the String path so that surrogate pairs are handled as code points.
        return createGlyphVector(frc, new String(s));
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, int [] glyphCodes) {
        // Codes are used directly as glyph indexes, without passing through the encoding.
        return new Type1GlyphVector(this,glyphCodes,size,frc);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        Type1AwtFont f = null;
        try {
            f = (Type1AwtFont)super.clone();
            f.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {
            // Not gonna happen
        }
        return f;
    }

    @Override
    public Font deriveFont(AffineTransform trans) {
        Type1AwtFont f = (Type1AwtFont)clone();
        f.transform.concatenate(trans);
        return f;
    }

    @Override
    public Font deriveFont(float size) {
        Type1AwtFont f = (Type1AwtFont)clone();
        f.size = size;
        return f;
    }

    @Override
    public Font deriveFont(int style) {
        // Style is ignored, so only a new instance is returned.
        return (Type1AwtFont)clone();
    }

    @Override
    public Font deriveFont(int style, AffineTransform trans) {
        return deriveFont(trans);
    }

    @Override
    public Font deriveFont(int style, float size) {
        return deriveFont(size);
    }

    @Override
    public Font deriveFont(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<TextAttribute,?> getAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int endIndex, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int endIndex, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        // Passes through to the char[] overload, which throws UnsupportedOperationException.
        return getLineMetrics(str, 0, str.length(), frc);
    }

    @Override
    public LineMetrics getLineMetrics(String str, int beginIndex, int endIndex, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), beginIndex, endIndex, frc);
    }

    @Override
    public Rectangle2D getMaxCharBounds(FontRenderContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMissingGlyphCode() {
        // Returns the ".notdef" index found in the constructor, or 0.
        return missingGlyph;
    }

    @Override
    public int getSize() {
        // Truncates toward zero, so 10.7 reports 10.
        return (int)size;
    }

    @Override
    public float getSize2D() {
        return size;
    }

    @Override
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public AffineTransform getTransform() {
        // This returns a copy, so changing it leaves this font's rendering, equals() and
        // hashCode() unaffected.
        return new AffineTransform(transform);
    }

    @Override
    public boolean hasUniformLineMetrics() {
        return program.hasUniformMetrics();
    }

    @Override
    public boolean isBold() {
        // Style is fixed: this reports not bold, isPlain reports true and getStyle reports 0.
        return false;
    }

    @Override
    public boolean isItalic() {
        // Italic follows the program's italic angle, where any nonzero angle counts.
        return program.getItalicAngle() != 0f;
    }

    @Override
    public boolean isPlain() {
        return true;
    }

    @Override
    public boolean isTransformed() {
        return (transform != null && !transform.isIdentity());
    }

    @Override
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] text, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }


    /**
     * Reads advances and outlines for BaseGlyphVector from the owning Type1AwtFont. The vector is
     * flagged whenever a glyph named ".notdef" is used.
     */
    private static class Type1GlyphVector extends BaseGlyphVector {
        
        Type1GlyphVector(Type1AwtFont font, int[] glyphCodes, float size, FontRenderContext frc) {
            super(font,glyphCodes,size,frc);
        }

        @Override
        float getGlyphAdvance(int glyph) {
            final Type1AwtFont ff = (Type1AwtFont)font;
            if (".notdef".equals(ff.program.getGlyphName(glyph)))
                setMissingGlyphs();
            return ff.getGlyphAdvance(glyph)/1000f;
        }

        @Override
        Shape getGlyphShape(int glyph) {
            final Type1AwtFont ff = (Type1AwtFont)font;
            if (".notdef".equals(ff.program.getGlyphName(glyph)))
                setMissingGlyphs();
            return ff.getGlyphShape(glyph);
        }
    }
    
}
