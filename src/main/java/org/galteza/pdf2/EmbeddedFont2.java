/*
 * Renders text with a CFF font program as a java.awt.Font. String code points are mapped through
 * the GlyphLookup to font codes, optionally through glyphIds to glyph indices, and wrapped in a
 * PDFGlyphVector. That vector asks back for each glyph's outline and advance, which are parsed
 * from Type 2 charstrings on first use and kept in the paths and widths arrays. Derived fonts are
 * shallow clones that share the font program and these caches but get their own transform and
 * size. Many metric and layout queries are not supported and throw UnsupportedOperationException.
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

import org.galteza.util.SimplePath;

/**
 * A Font that draws text using an embedded CFF font program.
 */
class EmbeddedFont2 extends Font implements Cloneable {

    /**
     * Outlines are parsed lazily per glyph index and already transformed by the font matrix;
     * clones share this array, and it is also the lock for filling it.
     */
    private SimplePath[] paths;
    private GlyphLookup glyphMap;
    /**
     * Optional code-to-glyph-index table; when it is null, codes are used as glyph indices
     * directly.
     */
    private int[] glyphIds;
    /**
     * Advances per glyph index in text-space units, first taken from the PDF font widths and
     * replaced by the charstring width once that glyph's outline is loaded.
     */
    private float[] widths;
    private final FontProgram fp;
    private final AffineTransform baseTransform;
    private AffineTransform transform;
    private float size;

    EmbeddedFont2(FontProgram fp, GlyphLookup glyphMap, PDFFont font, int[] glyphIds) {
        super((Map)null);
        this.glyphMap = glyphMap;
        this.fp = fp;
        this.glyphIds = glyphIds;
        paths = new SimplePath[fp.getGlyphCount()];
        widths = new float[fp.getGlyphCount()];
        baseTransform = fp.getFontMatrix();
        transform = new AffineTransform();
        size = 1.0f;
        if (font!=null) {
            for (int i=0;i<fp.getGlyphCount();i++) {
                // For CID fonts the PDF width is keyed by the code mapped to glyph i, so widths
                // stays indexed by glyph; a width of 600 is stored as 0.6.
                int glyphId = fp.isCIDFont() ? fp.glyphToCode(i) : i;
                widths[i] = font.getWidth(glyphId) / 1000f;
            }
        }
    }

    /**
     * Equality uses only the font program's identity, the size and the transform; glyphMap and
     * glyphIds are not compared, matching hashCode.
     */
    public boolean equals(Object o) {
        if (!(o instanceof EmbeddedFont2)) return false;
        EmbeddedFont2 ef = (EmbeddedFont2)o;
        if (ef.fp != fp) return false;
        if (ef.size != size) return false;
        if (transform == null) {
            if (ef.transform != null) {
                return false;
            }
        } else {
            if (!transform.equals(ef.transform)) return false;
        }
        return true;
    }

    public int hashCode() {
        return fp.hashCode() ^ Float.floatToIntBits(size) ^ (transform == null ? 0 : transform.hashCode());
    }

    /**
     * Returns the index of the first character that cannot be shown, or -1. A high surrogate that
     * fails the char test is retried as a whole code point, and if that passes, its low surrogate
     * is skipped.
     */
    public int canDisplayUpTo(String str) {
        int l = str.length();
        for (int i=0;i<l;i++) {
            char c = str.charAt(i);
            if (!canDisplay(c)) {
                if (!Character.isHighSurrogate(c) || !canDisplay(str.codePointAt(i))) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    public boolean canDisplay(char c) {
        return glyphMap.canDisplay(c);
    }

    public String getFamily() {
        return fp.getFamilyName();
    }
    
    public String getFamily(Locale l) {
        return fp.getFamilyName();
    }
    
    public String getFontName() {
        return fp.getFontName();
    }
    
    public String getFontName(Locale l) {
        return fp.getFontName();
    }
    
    public float getItalicAngle() {
        return fp.getItalicAngle();
    }

    public String getName() {
        return fp.getFontName();
    }

    public int getNumGlyphs() {
        return fp.isCIDFont() ? fp.getCodeCount() : fp.getGlyphCount();
    }

    public String getPSName() {
        return fp.getFontName();
    }

    /**
     * Only Type 2 charstrings are parsed; any other type logs a warning and leaves the slot null,
     * so the method returns null and warns again on each later call.
     */
    private Shape loadGlyphShape(int glyphId) {
        synchronized(paths) {
            if (paths[glyphId]==null) {
                int cmode = fp.getCharStringType();
                if (cmode==2) {
                    CharStringParser csp = new CharStringParser(fp, glyphId);
                     paths[glyphId] = csp.getPath();
                    paths[glyphId].transform(baseTransform);
                    float w = csp.getWidth();
                    // The charstring width is in glyph units, so it is scaled by the matrix's X
                    // scale: 500 units at 0.001 becomes 0.5.
                    widths[glyphId] = w * (float)baseTransform.getScaleX();
                } else {
                    PDF.LOGGER.warning("CF1", "No parser for CFF Type " + cmode + " charstring");
                }
            }
        }
        return paths[glyphId];
    }
    
    private float getGlyphWidth(int glyphId) {
        loadGlyphShape(glyphId);
        return widths[glyphId];
    }
    
    /**
     * Converts a character code to a glyph for CID fonts and returns the advance in thousandths of
     * text space, so 0.5 becomes 500.
     */
    float getCharWidth(int charCode) {
        int glyphId = fp.isCIDFont() ? fp.codeToGlyph(charCode) : charCode;
        return getGlyphWidth(glyphId) * 1000f;
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, String str) {
        int[] a = new int[str.codePointCount(0,str.length())];
        int j = 0;
        for (int i=0;i<str.length();) {
            int cp = str.codePointAt(i);
            int gid = glyphMap.codePointToCode(cp);
            // Code points the lookup cannot map come back negative and are replaced by glyph 0; i
            // then advances two chars past a surrogate pair so that a stays aligned with code
            // points.
            a[j++] = gid<0 ? 0 : gid;
            i += cp > 0xFFFF ? 2 : 1;
        }
        return createGlyphVector(frc, a);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        return createGlyphVector(frc, new String(chars));
    }

    /**
     * Return a {@code GlyphVector}. The {@code codePoints} don't refer to the Unicode
     * codepoints, rather they are the codes the font program expects. If a glyph
     * mapping was supplied, the mapping to glyph index is done in this method.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] codePoints) {
        int[] glyphs;
        if (glyphIds!=null) {
            glyphs = new int[codePoints.length];
            for (int i=0;i<codePoints.length;i++) {
                // Each code must be a valid index into glyphIds.
                glyphs[i] = glyphIds[codePoints[i]];
            }
        } else {
            glyphs = codePoints;
        }
        return new PDFGlyphVector(this, glyphs, size, frc);
    }
    
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator iterator) {
        throw new UnsupportedOperationException();
    }

    /**
     * The shallow copy shares fp, the caches and the glyph tables; only transform is copied, so
     * deriveFont can change it without affecting this font.
     */
    public Object clone() {
        EmbeddedFont2 ef = null;
        try {
            ef = (EmbeddedFont2)super.clone();
            ef.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException ignored) { }
        return ef;
    }

    public Font deriveFont(AffineTransform trans) {
        EmbeddedFont2 ef = (EmbeddedFont2)clone();
        ef.transform.concatenate(trans);
        return ef;
    }
    
    public Font deriveFont(float pointSize) {
        EmbeddedFont2 ef = (EmbeddedFont2)clone();
        ef.size = pointSize;
        return ef;
    }
    
    /**
     * Style is ignored, and the result is an equal copy.
     */
    public Font deriveFont(int style) {
        EmbeddedFont2 ef = (EmbeddedFont2)clone();
        return ef;
    }

    public Font deriveFont(int style, AffineTransform trans) {
        return deriveFont(trans);
    }

    public Font deriveFont(int style, float pointSize) {
        return deriveFont(pointSize);
    }
    
    public Font deriveFont(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
        throw new UnsupportedOperationException();
    }
    
    public Map<TextAttribute, ?> getAttributes() {
        return Collections.emptyMap();
    }
    
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }
    
    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(char[] chars, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    public LineMetrics getLineMetrics(CharacterIterator ci, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Both String forms end in the char[] overload, which throws UnsupportedOperationException.
     */
    public LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        return getLineMetrics(str, 0, str.length(), frc);
    }
    
    public LineMetrics getLineMetrics(String str, int begin, int limit, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), begin, limit, frc);
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    public int getMissingGlyphCode() {
        return 0;
    }

    /**
     * Truncates the float size, so 10.7 reports 10.
     */
    public int getSize() {
        return (int)size;
    }

    public float getSize2D() {
        return size;
    }
    
    public Rectangle2D getStringBounds(char[] chars, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(CharacterIterator ci, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(String str, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public int getStyle() {
        return Font.PLAIN;
    }

    public AffineTransform getTransform() {
        return transform;
    }
    
    public boolean hasUniformLineMetrics() {
        return fp.hasUniformLineMetrics();
    }
    
    public boolean isBold() {
        return false;
    }

    public boolean isItalic() {
        return fp.getItalicAngle() != 0f;
    }
    
    public boolean isPlain() {
        return true;
    }
    
    public boolean isTransformed() {
        return transform==null || transform.isIdentity() ? false : true;
    }
    
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int begin, int limit, int flags) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Return the code used to render an individual character. This isn't
     * necessarily the same as the Unicode code; for CID fonts the code is
     * mapped through the font program.
     * @param str the string containing one character
     * @return the glyph code
     */
    int getGlyphCode(String str) {
        // For CID fonts the value from stringToCode is treated as a glyph index and mapped to its
        // code.
        int charCode = fp.stringToCode(str);
        return fp.isCIDFont() ? fp.glyphToCode(charCode) : charCode;
    }
    
    private static class PDFGlyphVector extends BaseGlyphVector {
        
        PDFGlyphVector(EmbeddedFont2 font, int[] glyphs, float size, FontRenderContext frc) {
            super(font, glyphs, size, frc);
        }

        /**
         * glyphIndex is the code stored in the vector; for CID fonts it is mapped to a glyph id.
         * Glyph 0 marks the vector as having missing glyphs before the advance is returned, and
         * that advance is not multiplied by size here.
         */
        @Override
        float getGlyphAdvance(int glyphIndex) {
            EmbeddedFont2 font = (EmbeddedFont2)this.font;
            int gid = font.fp.isCIDFont() ? font.fp.codeToGlyph(glyphIndex) : glyphIndex;
            if (gid == 0) {
                setMissingGlyphs();
            }
            return font.getGlyphWidth(gid);
        }
        
        /**
         * Uses the same code-to-glyph mapping as the advance and returns the cached outline, which
         * may be null for charstring types that are not parsed.
         */
        @Override
        Shape getGlyphShape(int glyphIndex) {
            EmbeddedFont2 font = (EmbeddedFont2)this.font;
            int gid = font.fp.isCIDFont() ? font.fp.codeToGlyph(glyphIndex) : glyphIndex;
            if (gid == 0) {
                setMissingGlyphs();
            }
            return font.loadGlyphShape(gid);
        }
    }
}
