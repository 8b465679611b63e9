/*
 * Holds a fixed run of glyph codes laid out along one baseline, with subclasses supplying each
 * glyph's shape and raw advance. The constructor adds up the advances into a flat x,y position
 * array. Every outline, bound and metric is then worked out on demand by transforming the subclass
 * shape through getGlyphPlacement. Glyph positions and per-glyph transforms can be changed
 * afterwards, and setGlyphTransform may shift all later glyphs to keep the spacing consistent.
 * Default layout, justification info and per-glyph pixel bounds throw
 * UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

abstract class BaseGlyphVector extends GlyphVector {

    protected final Font font;
    protected final float size;
    protected final AffineTransform fontmatrix;
    /**
     * Optional per-glyph transform, applied between the position translation and the size scaling;
     * a null entry means none.
     */
    protected final AffineTransform[] matrix;
    protected final FontRenderContext frc;
    protected final int[] glyphs;
    /**
     * Interleaved x,y pairs: one per glyph plus a trailing pair holding the pen position after the
     * last glyph, so the advance of glyph i is positions[2i+2] - positions[2i].
     */
    protected final float[] positions;
    private boolean missingGlyphs;
    private boolean missingChecked;
    /**
     * Shape in unscaled glyph space for the code, or null, which getGlyphOutline replaces with an
     * empty path.
     */
    abstract Shape getGlyphShape(int glyphcode);
    abstract float getGlyphAdvance(int glyphcode);

    BaseGlyphVector(Font font, int[] glyphs, float size, FontRenderContext frc) {
        this.font = font;
        this.frc = frc;
        this.size = size;
        this.glyphs = glyphs;
        this.fontmatrix = font.getTransform();
        // Only the x scale of the font transform feeds into advances; every y position starts at
        // 0.
        float d = (float)fontmatrix.getScaleX();
        positions = new float[2*(glyphs.length+1)];
        for (int i=0;i<glyphs.length;i++) {
            // Each x is the previous x plus advance × size × d; for example, advances 0.5 and 0.6
            // at size 10 with d 1 give positions [0,0, 5,0, 11,0].
            positions[(i+1)*2] = positions[i*2] + getGlyphAdvance(glyphs[i]) * size * d;
        }
        this.matrix = new AffineTransform[glyphs.length];
    }

    public Font getFont() {
        return font;
    }

    public FontRenderContext getFontRenderContext() {
        return frc;
    }

    public void performDefaultLayout() {
        throw new UnsupportedOperationException();
    }

    public int getNumGlyphs() {
        return glyphs.length;
    }

    public int getGlyphCode(int glyphIndex) {
        return glyphs[glyphIndex];
    }

    /**
     * Reads numEntries codes starting at beginGlyphIndex; a supplied array must hold at least
     * numEntries, and a range past the last glyph throws ArrayIndexOutOfBoundsException.
     */
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) 
            codeReturn = new int[numEntries];
        for (int i=0;i<numEntries;i++) {
            codeReturn[i] = getGlyphCode(beginGlyphIndex+i);
        }
        return codeReturn;
    }

    public int getGlyphCharIndex(int glyphIndex) {
        return super.getGlyphCharIndex(glyphIndex);
    }

    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) 
            codeReturn = new int[numEntries];
        for (int i=0;i<numEntries;i++) {
            codeReturn[i] = getGlyphCharIndex(beginGlyphIndex+i);
        }
        return codeReturn;
    }

    public Rectangle2D getLogicalBounds() {
        return getOutline().getBounds2D();
    }

    public Rectangle2D getVisualBounds() {
        return getLogicalBounds();
    }

    /**
     * renderFRC is not used; the bounds come from the outline, so bounds spanning 0.3 to 4.2 with
     * x 0 give an origin of 0 and a width of 5.
     */
    public Rectangle getPixelBounds(FontRenderContext renderFRC, float x, float y) {
        Rectangle2D r = getVisualBounds();
        // The origin is rounded down and the far edges rounded up, so fractional bounds are
        // not clipped.
        double x0 = Math.floor(r.getMinX() + x), y0 = Math.floor(r.getMinY() + y);
        return new Rectangle((int)x0, (int)y0, (int)(Math.ceil(r.getMaxX() + x) - x0), (int)(Math.ceil(r.getMaxY() + y) - y0));
    }

    public Shape getOutline() {
        GeneralPath g = new GeneralPath();
        for (int i=0;i<glyphs.length;i++) {
            g.append(getGlyphOutline(i).getPathIterator(null), false);
        }
        return g;
    }

    public Shape getOutline(float x, float y) {
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(getOutline());
    }

    /**
     * Maps glyph space to user space: translate to the glyph's pen position, apply its own
     * transform if set, scale by size with y negated, then apply the font's transform.
     */
    AffineTransform getGlyphPlacement(int i) {
        AffineTransform at = AffineTransform.getTranslateInstance(positions[i*2], positions[i*2+1]);
        if (matrix[i] != null) {
            at.concatenate(matrix[i]);
        }
        at.concatenate(AffineTransform.getScaleInstance(size, -size));
        at.concatenate(fontmatrix);
        return at;
    }

    public Shape getGlyphOutline(int glyphIndex) {
        Shape g = getGlyphShape(glyphs[glyphIndex]);
        if (g == null) {
            g = new GeneralPath();
        }
        AffineTransform at = getGlyphPlacement(glyphIndex);
        return at.createTransformedShape(g);
    }

    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(getGlyphOutline(glyphIndex));
    }

    public Point2D getGlyphPosition(int glyphIndex) {
        return new Point2D.Float(positions[glyphIndex*2], positions[glyphIndex*2+1]);
    }

    public void setGlyphPosition(int glyphIndex, Point2D newPos) {
        positions[glyphIndex*2] = (float)newPos.getX();
        positions[glyphIndex*2+1] = (float)newPos.getY();
    }

    public AffineTransform getGlyphTransform(int glyphIndex) {
        return matrix[glyphIndex];
    }

    /**
     * Keeps the spacing in step with the new transform by removing the old transform's x
     * translation and scale from the current advance and applying the new one's. If that changes
     * the advance by more than 10% of the new value, it moves every later position, including the
     * trailing pair, by the difference. Example: advance 5, no old transform, new x scale 1.2
     * gives 6, and 1/6 is over 0.1, so later glyphs move right by 1; scale 1.08 (5.4) leaves them
     * in place.
     */
    public void setGlyphTransform(int glyphIndex, AffineTransform newTX) {
        float was = positions[(glyphIndex+1)*2] - positions[glyphIndex*2];
        float adv = was;
        if (matrix[glyphIndex] != null)
            adv = (float)((float)(was - matrix[glyphIndex].getTranslateX()) / matrix[glyphIndex].getScaleX());
        if (newTX != null)
            adv = (float)((float)(adv * newTX.getScaleX()) + newTX.getTranslateX());
        if (Math.abs(adv-was)/adv > 0.1) {
            for (int i=glyphIndex+1;i<=glyphs.length;i++) {
                positions[i*2] += (adv-was);
            }
        }
        matrix[glyphIndex] = newTX;
    }

    /**
     * numEntries may reach glyphs.length + 1 because the trailing pair is stored too; the result
     * is a copy, so writing to it does not move glyphs.
     */
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        if (positionReturn == null) {
            positionReturn = new float[numEntries*2];
        }
        System.arraycopy(positions, beginGlyphIndex*2, positionReturn, 0, numEntries*2);
        return positionReturn;
    }

    public Shape getGlyphLogicalBounds(int glyphIndex) {
        return getGlyphOutline(glyphIndex).getBounds2D();
    }

    public Shape getGlyphVisualBounds(int glyphIndex) {
        return getGlyphLogicalBounds(glyphIndex);
    }

    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext renderFRC, float x, float y) {
        throw new UnsupportedOperationException();
    }

    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        Shape shape = getGlyphOutline(glyphIndex);
        if (shape == null)
            return null;
        Rectangle2D r = shape.getBounds2D();
        // The advance is the x distance to the next position, the bounds are those of the placed
        // outline, and type 0 is GlyphMetrics.STANDARD.
        return new GlyphMetrics(positions[(glyphIndex+1)*2] - positions[(glyphIndex)*2], r.getBounds2D(), (byte)0);
    }

    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks each outline on the first call only and caches the answer; setMissingGlyphs can set
     * the flag at any time, and later changes are not rechecked.
     */
    boolean hasMissingGlyphs() {
        if (!missingChecked) {
            for (int i=0;i<glyphs.length;i++) {
                if (getGlyphOutline(i) == null) {
                    missingGlyphs = true;
                    break;
                }
            }
            missingChecked = true;
        }
        return missingGlyphs;
    }

    protected void setMissingGlyphs() {
        missingGlyphs = true;
    }

    /**
     * Identity only: two vectors with the same codes and layout are unequal.
     */
    public boolean equals(GlyphVector rhs) {
        return rhs == this;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        for (int i=0;i<getNumGlyphs();i++) {
            if (i>0)
                buffer.append(' ');
            // Shows the raw advance from the subclass, before size and font scaling.
            buffer.append("{gid:" + getGlyphCode(i) + ",adv:" + getGlyphAdvance(glyphs[i]) + "}");
        }
        buffer.append(']');
        return buffer.toString();
    }
    
}
