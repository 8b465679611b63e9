/*
 * Adapts a TrueTypeFontProgram to java.awt.Font so that Java2D code can draw its glyphs.
 * Characters go through program.getGlyphIndex to glyph ids, and integer codes go through an
 * optional glyphMap. A TrueTypeGlyphVector turns those ids into advances and outlines using the
 * program's widths and units per em. Size and transform are held in this class's own fields and
 * change only on clones made by deriveFont, so the receiver stays as it was. Many metric and
 * layout queries throw UnsupportedOperationException.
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
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

class TrueTypeAwtFont extends Font implements Cloneable /* live up to the name */ {

    /**
     * Supplies names, glyph ids, widths, outlines and style flags. Clones share it, and equals
     * compares it by identity.
     */
    private final TrueTypeFontProgram program;
    private AffineTransform transform;
    private float size; // kept here rather than in Font's own size
    /**
     * Optional table from incoming glyph codes to the program's glyph ids, read only by
     * createGlyphVector(FontRenderContext, int[]). When it is null, codes are used as glyph ids
     * unchanged.
     */
    private int[] glyphMap;

    /**
     * Starts at size 1 with an identity transform, and deriveFont produces scaled or transformed
     * variants from there.
     */
    TrueTypeAwtFont(TrueTypeFontProgram program, int[] glyphMap) {
	super((Map)null);
        this.program = program;
        this.size = 1f;
        this.glyphMap = glyphMap;
        this.transform = new AffineTransform();
    }

    TrueTypeFontProgram getFontProgram() {
        return program;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrueTypeAwtFont))
            return false;

        final TrueTypeAwtFont f = (TrueTypeAwtFont)o;
        if (f.program != program)
            return false;
        // Sizes must match exactly as floats, which is the same value hashCode folds in through
        // floatToIntBits.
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
        // Built from the same three fields that equals compares, so equal fonts hash alike.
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
                    if (canDisplay(s.codePointAt(i))) {
                        // Skips the low surrogate, because the code point check has already
                        // covered it.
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
        // Glyph index 0 is this font's missing glyph, which matches getMissingGlyphCode.
        return program.getGlyphIndex(c) != 0;
    }

    @Override
    public String getFamily() {
        return program.getName();
    }

    @Override
    public String getFamily(Locale l) {
        return program.getName();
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
        return 0f;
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
        return null;
    }

    /**
     * Raw outline lookup used by the glyph vector, which handles ids that are out of range or
     * yield no outline.
     */
    private Shape getGlyphShape(int glyphID) {
        return program.getGlyphOutline(glyphID);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, String s) {
        final int s1[] = new int[s.length()];
        for (int i0=0;i0<s1.length;i0++) {
            s1[i0] = program.getGlyphIndex(s.charAt(i0));
        }
        return new TrueTypeGlyphVector(this,s1,size,frc);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, char[] s) {
        final int s1[] = new int[s.length];
        for (int i0=0;i0<s1.length;i0++) {
            s1[i0] = program.getGlyphIndex(s[i0]);
        }
        return new TrueTypeGlyphVector(this,s1,size,frc);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, int [] glyphCodes) {
        if (glyphMap!=null) {
            int[] s1 = new int[glyphCodes.length];
            for (int i=0;i<glyphCodes.length;i++) {
                int o = glyphCodes[i];
                s1[i] = (o<glyphMap.length ? glyphMap[o] : 0);
            }
            // The caller's array is left untouched and the remapped copy is used instead.
            glyphCodes = s1;
        }
        return new TrueTypeGlyphVector(this,glyphCodes,size,frc);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        TrueTypeAwtFont f = null;
        try {
            f = (TrueTypeAwtFont)super.clone();
            f.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {
            // Not gonna happen
        }
        return f;
    }

    @Override
    public Font deriveFont(AffineTransform trans) {
        TrueTypeAwtFont f = (TrueTypeAwtFont)clone();
        // Appends trans after the existing transform, working on the clone's own copy.
        f.transform.concatenate(trans);
        return f;
    }

    @Override
    public Font deriveFont(float size) {
        TrueTypeAwtFont f = (TrueTypeAwtFont)clone();
        f.size = size;
        return f;
    }

    @Override
    public Font deriveFont(int style) {
        return (TrueTypeAwtFont)clone();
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
        return 0;
    }

    @Override
    public int getSize() {
        // Truncates toward zero, so a size of 10.7 reports 10.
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
        return transform;
    }

    @Override
    public boolean hasUniformLineMetrics() {
        return program.hasUniformMetrics();
    }

    @Override
    public boolean isBold() {
        return program.isBold();
    }

    @Override
    public boolean isItalic() {
        // Italic is decided from the program's italic angle, where any nonzero value counts.
        return program.getItalicAngle() != 0;
    }

    @Override
    public boolean isPlain() {
        // Plain means the program reports neither bold nor oblique.
        return (!program.isBold() && !program.isOblique());
    }

    @Override
    public boolean isTransformed() {
        // A null transform and an identity transform both count as untransformed.
        return (transform != null && !transform.isIdentity());
    }

    @Override
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] text, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }


    /**
     * Feeds per-glyph advances and outlines to BaseGlyphVector from the owning font's program.
     */
    private static class TrueTypeGlyphVector extends BaseGlyphVector {
        
        TrueTypeGlyphVector(TrueTypeAwtFont font, int[] glyphCodes, float size, FontRenderContext frc) {
            super(font,glyphCodes,size,frc);
        }

        @Override
        float getGlyphAdvance(int glyph) {
            float width;
            if (glyph == 0 || glyph >= font.getNumGlyphs()) {
                setMissingGlyphs();
                width = 0;
            } else {
                final TrueTypeAwtFont ff = (TrueTypeAwtFont)font;
                width = (float)ff.program.getGlyphWidth(glyph) / ff.program.getUnitsPerEm();
            }
            return width;
        }

        @Override
        Shape getGlyphShape(int glyph) {
            Shape s = null;
            if (glyph > 0 && glyph < font.getNumGlyphs()) {
                final TrueTypeAwtFont ff = (TrueTypeAwtFont)font;
                s = ff.getGlyphShape(glyph);
            }
            if (s==null) {
                setMissingGlyphs();
                final TrueTypeAwtFont ff = (TrueTypeAwtFont)font;
                s = ff.getGlyphShape(0);
            }
            return s;
        }
    }
    
}
