/*
 * Builds a PDF patch-mesh shading from a grid of four-cornered patches, whose shapes and corner
 * colors are supplied one patch at a time through the nested Builder. The Builder reads each
 * shape's path segments into twelve Bézier control points per patch and copies shared edges and
 * corner colors from the left and upper neighbours. It also records an SVG stop string for each
 * side. nextRow fixes the column count, and createMeshGradient checks row lengths and brings every
 * color into one color space. The resulting Paint cannot rasterize through AWT; getPattern instead
 * encodes the patches as a PDF type 6 shading inside a shading pattern, with a soft mask made from
 * the same patches when any color is translucent. Calls must run addFirst, addNext for the rest of
 * the first row, nextRow before each later row, then createMeshGradient.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.galteza.util.FixedColor;

/**
 * <p>A mesh gradient, made up of a grid of patches each bounded by four colors. Instances
 * are created with a {@link Builder} and can only be rendered into a PDF
 * (use {@link Builder#toString} to produce an SVG definition of the gradient).</p>
 */
public class MeshGradient implements Paint {

    /**
     * Patches in row-major order, columns to a row; this is the very list the Builder filled, not
     * a copy.
     */
    private final List<PatchData> patches;
    private final int columns;
    /**
     * Null only for the alpha-mask instance made inside buildPattern, which then encodes each
     * color's alpha as DeviceGray.
     */
    private final ColorSpace colorSpace;
    private final boolean hasAlpha;
    /**
     * Union of the bounds of every shape given to the Builder, before any shift applied to align a
     * shape; written as the shading's BBox.
     */
    private final Rectangle2D bounds;
    private AffineTransform transform;
    /**
     * Built on first use by getPattern and kept from then on.
     */
    private TypedDictionary pattern;

    /**
     * Used by Builder.createMeshGradient and by buildPattern for the soft mask; the transform is
     * stored as given, without copying.
     */
    private MeshGradient(final List<PatchData> patches, final int columns, final ColorSpace colorSpace, final boolean hasAlpha, final Rectangle2D bounds, final AffineTransform transform) {
        this.patches = patches;
        this.columns = columns;
        this.colorSpace = colorSpace;
        this.hasAlpha = hasAlpha;
        this.bounds = bounds;
        this.transform = transform;
    }

    /**
     * Gets the transform map the gradient is drawn with
     * onto the filled area
     */
    public AffineTransform getTransform() {
        // A copy, so changing the returned object does not change this gradient.
        return new AffineTransform(transform);
    }

    /**
     * Set the transform to map the gradient onto the filled area
     */
    public void setTransform(final AffineTransform transform) {
        // Once getPattern has built and cached the pattern, a new transform set here does not
        // reach that cached pattern.
        this.transform = new AffineTransform(transform);
    }

    @Override
    public int getTransparency() {
        // hasAlpha is true when any color added to the Builder had an alpha other than 255.
        return hasAlpha ? TRANSLUCENT : OPAQUE;
    }

    /**
     * Returns the number of columns this mesh contains. The number of rows
     * is returned by {@link #getRows}
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Returns the number of rows this mesh contains. Will always be a whole number,
     * this method is provided as a convenience
     */
    public int getRows() {
        // Exact division, because createMeshGradient rejects a final row shorter than the column
        // count; 6 patches in 3 columns give 2 rows.
        return patches.size() / columns;
    }

    /**
     * Returns one of the sets of coordinates that make up the mesh.
     *
     * @param x the column number of the coordinate
     * @param y the row number of the coordinate
     * @param z the identity of the coordinate between 0 and 11
     * @param p the point to store the result in, or null to create a new one
     */
    public Point2D getPoint(final int x, final int y, final int z, Point2D p) {
        if (x < 0 || x >= getColumns())
            throw new IllegalArgumentException("x " + x + " not in range 0.." + (getColumns()-1));
        if (y < 0 || y >= getRows())
            throw new IllegalArgumentException("y " + y + " not in range 0.." + (getRows()-1));
        if (z < 0 || z > 11)
            throw new IllegalArgumentException("z " + z + " not in range 0..11");
        if (p == null)
            p = new Point2D.Float();
        // Row-major index: with 3 columns, patch (x=1, y=2) is patches[7].
        final PatchData t = patches.get(y * columns + x);
        // Point z occupies coordinates[2z] and [2z+1]; points 0, 3, 6 and 9 are the corners, and
        // the rest are Bézier control points along the sides.
        p.setLocation(t.coordinates[(z * 2) + 0], t.coordinates[(z * 2) + 1]);
        return p;
    }

    /**
     * Returns one of the four corner colors of a patch in the mesh.
     *
     * @param x the column number of the patch
     * @param y the row number of the patch
     * @param z the identity of the color between 0 and 3
     */
    public Color getColor(final int x, final int y, final int z) {
        if (x < 0 || x >= getColumns())
            throw new IllegalArgumentException("x " + x + " not in range 0.." + (getColumns()-1));
        if (y < 0 || y >= getRows())
            throw new IllegalArgumentException("y " + y + " not in range 0.." + (getRows()-1));
        if (z < 0 || z > 3)
            throw new IllegalArgumentException("z " + z + " not in range 0..3");
        // colors[z] belongs to corner point 3z, so z=2 is the color at point 6.
        return patches.get(y * columns + x).colors[z];
    }

    @Override
    public PaintContext createContext(final ColorModel model, final Rectangle rectangle, final Rectangle2D area, final AffineTransform transform, final RenderingHints hints) {
        // The gradient has no raster form; it can only be emitted as a PDF pattern through
        // getPattern.
        throw new UnsupportedOperationException("Only for PDF");
    }

    /**
     * Synchronized so concurrent first calls build the pattern only once; the checked IOException
     * from encoding is rethrown unchecked.
     */
    synchronized TypedDictionary getPattern() {
        if (pattern == null) {
            try {
                pattern = buildPattern();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return pattern;
    }

    private TypedDictionary buildPattern() throws IOException {
        final PDFStream shading = new PDFStream();
        // The alpha mask stores 8-bit alpha values; real colors get 16 bits per component.
        final int bitsPerComponent = colorSpace == null ? 8 : 16;
        final int bitsPerCoordinate = 16;
        // Type 6 is the PDF Coons patch mesh: per patch, a flag, 12 points and 4 corner colors,
        // written in that order below.
        shading.put("ShadingType", PdfNumber.valueOf(6));
        // The cs value is only read when colorSpace is non-null, so it is then the gradient's own
        // space.
        final ColorSpace cs = (colorSpace == null ? CIEXYZConverter.getInstance() : colorSpace);
        if (colorSpace == null)
            shading.put("ColorSpace", PdfName.valueOf("DeviceGray"));
        else
            shading.put("ColorSpace", ColorSpace2.fromColorSpace(cs));
        shading.put("BitsPerCoordinate", PdfNumber.valueOf(bitsPerCoordinate));
        shading.put("BitsPerComponent", PdfNumber.valueOf(bitsPerComponent));
        shading.put("BitsPerFlag", PdfNumber.valueOf(8));
        shading.put("SuggestedFilter", PdfName.valueOf("ASCIIHexDecode"));

        final FlateEncoder enc = new FlateEncoder(shading, false);

        // The range spans every control point of every patch, not the shape bounds; it supplies
        // the Decode entries and the scaling of each coordinate below.
        float minx = patches.get(0).coordinates[0];
        float maxx = minx;
        float miny = patches.get(0).coordinates[1];
        float maxy = miny;
        for (int i = 0; i < patches.size(); i++) {
            final PatchData d = patches.get(i);
            for (int j = 0; j < 12; j++) {
                minx = Math.min(minx, d.coordinates[j * 2]);
                maxx = Math.max(maxx, d.coordinates[j * 2]);
                miny = Math.min(miny, d.coordinates[j * 2 + 1]);
                maxy = Math.max(maxy, d.coordinates[j * 2 + 1]);
            }
        }
        shading.put("BBox", new PdfArray(bounds));

        // One entry per color component, reused for every color; the mask needs just one, its gray
        // level.
        final float[] comp = new float[colorSpace == null ? 1 : colorSpace.getNumComponents()];
        // Decode layout: xmin xmax ymin ymax, then a min/max pair for each color component, in
        // component order.
        final PdfArray decode = new PdfArray(4 + 2 * comp.length);
        decode.add(PdfNumber.valueOf(minx));
        decode.add(PdfNumber.valueOf(maxx));
        decode.add(PdfNumber.valueOf(miny));
        decode.add(PdfNumber.valueOf(maxy));
        // Mask gray values are alpha bytes, so 0..255 decodes onto 0..1.
        if (colorSpace == null) {
            decode.add(PdfNumber.valueOf(0));
            decode.add(PdfNumber.valueOf(1));
        } else {
            for (int i = 0; i < comp.length; i++) {
                float min = colorSpace.getMinValue(i);
                float max = colorSpace.getMaxValue(i);
                // DeviceN components are declared as 0..1 whatever the space's own min and max
                // report.
                if (colorSpace instanceof DeviceNColorSpace) { // always pass through for DeviceColorSpaces
                    min = 0;
                    max = 1;
                }
                decode.add(PdfNumber.valueOf(min));
                decode.add(PdfNumber.valueOf(max));
            }
        }
        shading.put("Decode", decode);

        // Set to a StringBuilder to record a readable dump of the stream in a "Debug" entry
        final StringBuilder sb = null;

        for (int i = 0; i < patches.size(); i++) {
            if (sb != null && sb.length() > 0)
                sb.append(' ');
            final PatchData d = patches.get(i);
            if (sb != null) sb.append("F=0 XY=[");
            // Flag 0 starts every patch afresh with all 12 points and 4 colors, even where the
            // Builder joined it to a neighbour.
            enc.write(0);
            for (int j = 0; j < 24; ) {
                // Maps the x range onto 0..65535: with minx 10 and maxx 110, x = 60 gives
                // round(65535 × 50 / 100) = 32768. If every x were equal this is 0/0, and
                // Math.round(NaN) gives 0.
                int s = Math.round(((1 << bitsPerCoordinate) - 1) * (d.coordinates[j++] - minx) / (maxx - minx));
                // For 16-bit values the high byte is written first, then the low byte.
                if (bitsPerCoordinate == 16) enc.write(s >> 8);
                enc.write(s);
                if (sb != null) sb.append((j == 0 ? "" : " ") + s);
                s = Math.round(((1 << bitsPerCoordinate) - 1) * (d.coordinates[j++] - miny) / (maxy - miny));
                if (bitsPerCoordinate == 16) enc.write(s >> 8);
                enc.write(s);
                if (sb != null) sb.append("," + s);
            }
            if (sb != null) sb.append("] C=[");
            // Colors go out in the order colors[0..3], matching corners at points 0, 3, 6 and 9.
            for (int j = 0; j < 4; j++) {
                final Color col = d.colors[j];
                if (colorSpace == null) {
                    // In the mask bitsPerComponent is 8, so each corner writes only its single
                    // alpha byte.
                    if (bitsPerComponent == 16) enc.write(col.getAlpha());
                    enc.write(col.getAlpha());
                    if (sb != null) sb.append((j == 0 ? "" : " ") + col.getAlpha());
                } else {
                    col.getColorComponents(comp);
                    for (int k = 0; k < comp.length; k++) {
                        // Scales each component over its space's range: a component in 0..1 with
                        // value 0.25 becomes round(65535 × 0.25) = 16384.
                        int v = Math.round(((1 << bitsPerComponent) - 1) * (comp[k] - colorSpace.getMinValue(k)) / (colorSpace.getMaxValue(k) - colorSpace.getMinValue(k)));
                        if (bitsPerComponent == 16) enc.write(v >> 8);
                        enc.write(v);
                        if (sb != null) sb.append((j == 0 && k == 0 ? "" : " ") + v);
                    }
                }
            }
        }
        if (sb != null)
            shading.put("Debug", new PDFString(sb.toString(), PdfEncoding.UCS));
        // The encoded data must be completed before the encoder is closed.
        enc.complete();

        enc.close();

        final TypedDictionary pattern = new TypedDictionary();
        pattern.setAttached();
        pattern.put("Type", PdfName.valueOf("Pattern"));
        // PatternType 2 is a PDF shading pattern, which wraps the mesh shading built above.
        pattern.put("PatternType", PdfNumber.valueOf(2));
        pattern.put("Shading", shading);
        if (!transform.isIdentity())
            pattern.put("Matrix", new PdfArray(transform));

        if (hasAlpha) {
            // The soft mask is the same mesh with no color space, so each color's alpha is written instead
            final MeshGradient alpha = new MeshGradient(patches, columns, null, false, bounds, transform);
            pattern.put("SMask", PDFStyle.toObject(alpha));
        }

        return pattern;
    }

    /**
     * One patch: 12 points in 24 floats. Side k runs from point 3k through 3k+1 and 3k+2 to point
     * 3k+3, with point 12 wrapping to 0; colors[k] is the color of corner point 3k.
     */
    private static class PatchData {
        /**
         * Bit 1 marks a joinAbove, bit 2 a joinBeside.
         */
        int flags;
        /**
         * NaN marks a point not yet set; setCoordinate relies on it.
         */
        final float[] coordinates = new float[24];
        final Color[] colors = new Color[4];

        PatchData() {
            for (int i = 0 ; i < coordinates.length; i++)
                coordinates[i] = Float.NaN;
        }

        /**
         * The index wraps modulo 24, so side 3 ends on point 0. The first write to a slot wins,
         * and a later write must agree within 0.001, or an exception is thrown. This is what
         * checks that a patch's path meets the edges copied from its neighbours.
         */
        private void setCoordinate(int i, final float v) {
            i %= 24;
            if (v != v)
                throw new IllegalArgumentException("xy["+i+"] can't be set to NaN");
            if (coordinates[i] != coordinates[i])
                coordinates[i] = v;
            else if (Math.abs(coordinates[i] - v) > 0.001)
                throw new IllegalArgumentException("xy["+i+"] already set to " + coordinates[i] + ", not " + v);
        }

        /**
         * Takes the previous patch's side from point 6 to point 9, reversed, as this patch's side
         * 0: previous point 9 becomes point 0 and previous point 6 becomes point 3, along with
         * both corner colors.
         */
        void joinAbove(final PatchData previous) {
            flags |= 1;
            setCoordinate(6, previous.coordinates[12]);
            setCoordinate(7, previous.coordinates[13]);
            setCoordinate(0, previous.coordinates[18]);
            setCoordinate(1, previous.coordinates[19]);
            setCoordinate(2, previous.coordinates[16]);
            setCoordinate(3, previous.coordinates[17]);
            setCoordinate(4, previous.coordinates[14]);
            setCoordinate(5, previous.coordinates[15]);
            colors[0] = previous.colors[3];
            colors[1] = previous.colors[2];
        }
        /**
         * Takes the side from point 9 back to point 0 of the patch passed in as this patch's side
         * 1: its point 0 becomes point 3 and its point 9 becomes point 6, along with both corner
         * colors.
         */
        void joinBeside(final PatchData previous) {
            flags |= 2;
            setCoordinate(6, previous.coordinates[0]);
            setCoordinate(7, previous.coordinates[1]);
            setCoordinate(8, previous.coordinates[22]);
            setCoordinate(9, previous.coordinates[23]);
            setCoordinate(10, previous.coordinates[20]);
            setCoordinate(11, previous.coordinates[21]);
            setCoordinate(12, previous.coordinates[18]);
            setCoordinate(13, previous.coordinates[19]);
            colors[1] = previous.colors[0];
            colors[2] = previous.colors[3];
        }

        /**
         * Fills side `offset` from the iterator's current segment, starting at point 3·offset,
         * which must already be known. The hack offsets are added to every segment point, and the
         * method returns one SVG stop element. A non-null color becomes the color of the side's
         * start corner.
         */
        String toSvgStop(PathIterator ip, final int offset, final float hackx, final float hacky, final Color c) {
            if (c != null)
                colors[offset] = c;
            // An exhausted path leaves this side degenerate.
            ip = ip.isDone() ? null : ip;
            final float[] coord = new float[6];
            int i = offset * 6;
            final StringBuilder sb = new StringBuilder();
            sb.append("<stop path=\"");
            if (ip == null) {
                final float x = coordinates[i++];
                final float y = coordinates[i++];
                // All three remaining points of the side are set to its start point, collapsing
                // the side to that point; if the end corner was already set elsewhere, it must
                // equal the start.
                setCoordinate(i++, x); setCoordinate(i++, y); setCoordinate(i++, x);
                setCoordinate(i++, y); setCoordinate(i++, x); setCoordinate(i++, y);
                sb.append("l " + x + " " + y + "\"");
                if (c != null)
                    sb.append(" stop-color=\"" + PDFStyle.formatColor(c) + "\"");
                sb.append("/>");
                return sb.toString();
            } else {
                int op = ip.currentSegment(coord);
                // A close counts as a straight line to this side's end corner, which must already
                // be set. The hack is subtracted here because it is added back below.
                if (op == PathIterator.SEG_CLOSE) {
                    op = PathIterator.SEG_LINETO;
                    coord[0] = coordinates[(i + 6) % 24] - hackx;
                    coord[1] = coordinates[(i + 7) % 24] - hacky;
                }
                final float x = coordinates[i++];
                final float y = coordinates[i++];
                switch (op) {
                    case PathIterator.SEG_LINETO:
                        float x2 = coord[0] + hackx;
                        float y2 = coord[1] + hacky;
                        // Control points sit at one and two thirds of the line: from (0,0) to
                        // (3,6) they are (1,2) and (2,4), and the end is (3,6).
                        setCoordinate(i++, x + (x2 - x) / 3); setCoordinate(i++, y + (y2 - y) / 3);
                        setCoordinate(i++, x2 + (x - x2) / 3); setCoordinate(i++, y2 + (y - y2) / 3);
                        setCoordinate(i++, x2); setCoordinate(i++, y2);
                        sb.append("l " + x2 + " " + y2);
                        break;
                    case PathIterator.SEG_QUADTO:
                        x2 = coord[0] + hackx;
                        y2 = coord[1] + hacky;
                        float x3 = coord[2] + hackx;
                        float y3 = coord[3] + hacky;
                        // Turns the quadratic into an equivalent cubic: from (0,0) with control
                        // (3,3) to (6,0), the control points become (2,2) and (4,2).
                        setCoordinate(i++, x + (x2 - x) * 2 / 3); setCoordinate(i++, y + (y2 - y) * 2 / 3);
                        setCoordinate(i++, x3 + (x2 - x3) * 2 / 3); setCoordinate(i++, y3 + (y2 - y3) * 2 / 3);
                        setCoordinate(i++, x3); setCoordinate(i++, y3);
                        sb.append("q " + x2 + " " + y2 + " " + x3 + " " + y3);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        setCoordinate(i++, coord[0] + hackx); setCoordinate(i++, coord[1] + hacky);
                        setCoordinate(i++, coord[2] + hackx); setCoordinate(i++, coord[3] + hacky);
                        setCoordinate(i++, coord[4] + hackx); setCoordinate(i++, coord[5] + hacky);
                        sb.append("c " + (coord[0] + hackx) + " " + (coord[1] + hacky)
                            + " " + (coord[2] + hackx) + " " + (coord[3] + hacky)
                            + " " + (coord[4] + hackx) + " " + (coord[5] + hacky));
                        break;
                    default:
                        // A SEG_MOVETO cannot appear inside a side, since each side continues from
                        // the last point.
                        throw new IllegalStateException("Unexpected segment " + (op == PathIterator.SEG_MOVETO ? "SEG_MOVETO" : Integer.toString(op)));
                }
            }
            // Only segment-based sides consume a segment; a degenerate side returned earlier
            // without advancing.
            ip.next();
            sb.append("\"");
            if (c != null)
                sb.append(" stop-color=\"" + PDFStyle.formatColor(c) + "\"");
            sb.append("/>");
            return sb.toString();
        }

        @Override
        public String toString() {
            // Before setSvgPath runs, it falls back to the raw coordinate array.
            return svgPath == null ? Arrays.toString(coordinates) : svgPath;
        }

        /**
         * The concatenated stop elements for this patch, in the order its sides were read;
         * Builder.getPath and Builder.toString read it.
         */
        private String svgPath;
        void setSvgPath(final String path) {
            this.svgPath = path;
        }
    }

    /**
     * Builder for {@link MeshGradient} instances.
     */
    public static class Builder {
        /**
         * Zero until the first nextRow call, which sets it to the length of the first row.
         */
        private int columns;
        private List<PatchData> patches;
        private ColorSpace colorSpace;
        private Rectangle2D bounds;
        /**
         * rowOpen is true while the current row has no patch yet; in the first row that means
         * addFirst has not run.
         */
        private boolean inFirstRow = true;
        private boolean rowOpen = true;
        /**
         * hasAlpha is set when any color's alpha is not 255; the other flags record which kinds of
         * color space were seen and choose the conversion in createMeshGradient.
         */
        private boolean hasAlpha;
        private boolean hasSRGB;
        private boolean hasRgbFallback;
        private boolean needsConversion;
        private boolean mixedColorSpaces;
        private boolean hasGrayFallback, hasLab;
        private AffineTransform transform;

        /**
         * Create a new <code>Builder</code>.
         */
        public Builder() {
            patches = new ArrayList<PatchData>();
            transform = new AffineTransform();
        }

        /**
         * Adds the first patch to the gradient, a region falling inside the given patch and
         * bounded by four colors. The path must start with a SEG_MOVETO.
         *
         * @param p the patch to add
         * @param c1 one edge of the gradient
         * @param c2 another edge of the gradient
         * @param c3 another edge of the gradient
         * @param c4 another edge of the gradient
         */
        public void addFirst(final Shape p, final Color c1, final Color c2, final Color c3, final Color c4) {
            // Corners follow the path: c1 is the color at the SEG_MOVETO point, c2 the color at
            // the end of the first segment, c3 the color at the end of the second, and c4 the
            // color at the end of the third.
            addPatch(p, c1, c2, c3, c4);
        }

        /**
         * Add a new patch to the gradient, using one of the sides of the given
         * path for each color.
         *
         * @param p the patch to add
         * @param c two colors for a patch in the first row or the first column, one color otherwise
         */
        public void addNext(final Shape p, final Color ... c) {
            // addFirst must open the first row before any addNext.
            if (inFirstRow && rowOpen)
                throw new IllegalStateException("Must call addFirst first");
            if (c.length == 1 || c.length == 2)
                addPatch(p, c);
            else
                throw new IllegalStateException("Expected 1 or 2 colors");
        }

        /**
         * Normalizes the colors first, then reads the shape's segments into a new patch whose
         * shared points and colors come from its neighbours.
         */
        private void addPatch(final Shape shape, final Color ... c) {
            for (int i = 0; i < c.length; i++) {
                if (c[i] == null)
                    throw new IllegalArgumentException("Color " + i + " is null");
                hasAlpha |= c[i].getAlpha() != 255;
                ColorSpace cs = c[i].getColorSpace();
                // A DeviceN color needing a fallback is replaced by the same color in the fallback
                // space, keeping its alpha.
                if (cs instanceof DeviceNColorSpace && ((DeviceNColorSpace)cs).needsFallback()) {
                    DeviceNColorSpace dncs = (DeviceNColorSpace)cs;
                    c[i] = new FixedColor(dncs.getFallbackColorSpace(), dncs.toFallback(c[i].getColorComponents(null)), c[i].getAlpha() / 255f);
                    cs = c[i].getColorSpace();
                }
                // Spaces of these kinds keep their components; any other space is converted to the
                // default Lab space.
                if (cs instanceof ICCColorSpace || cs instanceof CalRGBColorSpace || cs instanceof ICC_ColorSpace || cs instanceof LabColorSpace || cs instanceof CIEXYZConverter || cs instanceof DeviceNColorSpace) {
                     // we'll just pass through
                } else {
                    // Anything else we'll convert to LabColorSpace
                    c[i] = LabColorSpace.convert(c[i], LabColorSpace.getInstance());
                    cs = c[i].getColorSpace();
                }
                // Spaces are compared by identity, so two distinct but equal instances also mark
                // the mesh as mixed.
                if (this.colorSpace == null)
                    this.colorSpace = cs;
                else if (this.colorSpace != cs)
                    mixedColorSpaces = true;
                if (cs.isCS_sRGB()) {
                    hasSRGB = true;
                } else if (cs instanceof LabColorSpace) {
                    hasLab = true;
                } else if ((cs instanceof DeviceNColorSpace) && ((DeviceNColorSpace)cs).getFallbackColorSpace().isCS_sRGB()) {
                    hasRgbFallback = true;
                } else if ((cs instanceof DeviceNColorSpace) && ((DeviceNColorSpace)cs).getFallbackColorSpace().getType() == ColorSpace.TYPE_Lab) {
                    hasGrayFallback = true;
                } else {
                    needsConversion = true;
                }
            }
            // A null transform gives the shape's own coordinates.
            final PathIterator ip = shape.getPathIterator(null);
            if (ip.isDone())
                throw new IllegalStateException("Unexpected end of path");
            final StringBuilder sb = new StringBuilder();
            final PatchData patch = new PatchData();
            final float[] coords = new float[6];
            int segment = ip.currentSegment(coords);
            // Four colors: the first patch. Its SEG_MOVETO becomes point 3, and the path then
            // fills sides 1, 2, 3 and 0, closing back at point 3.
            if (c.length == 4) {
                if (segment != PathIterator.SEG_MOVETO)
                    throw new IllegalArgumentException("First patch must start with a SEG_MOVE");
                patch.coordinates[6] = coords[0];
                patch.coordinates[7] = coords[1];
                ip.next();
                sb.append(patch.toSvgStop(ip, 1, 0, 0, c[0]));
                sb.append(patch.toSvgStop(ip, 2, 0, 0, c[1]));
                sb.append(patch.toSvgStop(ip, 3, 0, 0, c[2]));
                sb.append(patch.toSvgStop(ip, 0, 0, 0, c[3]));
                rowOpen = false;
            } else if (inFirstRow) {
                if (c.length != 2)
                    throw new IllegalArgumentException("First row needs 2 colors, not " + c.length);
                patch.joinAbove(patches.get(patches.size() - 1));
                float hackx = 0;
                float hacky = 0;
                // A leading SEG_MOVETO only shifts the shape so it starts on the shared corner: a
                // corner at (100,0) and a move to (98,0) give a shift of (2,0), added to every
                // later point.
                if (segment == PathIterator.SEG_MOVETO) {
                    hackx = patch.coordinates[6] - coords[0];
                    hacky = patch.coordinates[7] - coords[1];
                    ip.next();
                }
                sb.append(patch.toSvgStop(ip, 1, hackx, hacky, null));
                sb.append(patch.toSvgStop(ip, 2, hackx, hacky, c[0]));
                sb.append(patch.toSvgStop(ip, 3, hackx, hacky, c[1]));
            } else if (rowOpen) {
                if (c.length != 2)
                    throw new IllegalArgumentException("First column needs 2 colors, not " + c.length);
                // The patch directly above lies one full row, that is `columns` patches, back in
                // the list.
                patch.joinBeside(patches.get(patches.size() - columns));
                float hackx = 0;
                float hacky = 0;
                if (segment == PathIterator.SEG_MOVETO) {
                    hackx = patch.coordinates[12] - coords[0];
                    hacky = patch.coordinates[13] - coords[1];
                    ip.next();
                }
                sb.append(patch.toSvgStop(ip, 2, hackx, hacky, null));
                sb.append(patch.toSvgStop(ip, 3, hackx, hacky, c[0]));
                sb.append(patch.toSvgStop(ip, 0, hackx, hacky, c[1]));
                rowOpen = false;
            } else {
                // Interior patch: sides 0 and 1 come from the left and upper neighbours; colors[1]
                // is set by both joins, and joinBeside's copy is the one kept. The path fills
                // sides 2 and 3, and c[0] colors point 9.
                if (c.length != 1)
                    throw new IllegalArgumentException("Need 1 color, not " + c.length);
                patch.joinAbove(patches.get(patches.size() - 1));
                patch.joinBeside(patches.get(patches.size() - columns));
                float hackx = 0;
                float hacky = 0;
                if (segment == PathIterator.SEG_MOVETO) {
                    hackx = patch.coordinates[12] - coords[0];
                    hacky = patch.coordinates[13] - coords[1];
                    ip.next();
                }
                sb.append(patch.toSvgStop(ip, 2, hackx, hacky, null));
                sb.append(patch.toSvgStop(ip, 3, hackx, hacky, c[0]));
            }
            // Any segment left over must be a closing one; it is not consumed.
            if (!ip.isDone()) {
                if (ip.currentSegment(coords) != PathIterator.SEG_CLOSE)
                    throw new IllegalStateException("Path has too many segments");
            }
            patch.setSvgPath(sb.toString());

            patches.add(patch);
            // Uses the shape's own bounds, before any shift applied to align it.
            if (this.bounds == null)
                this.bounds = shape.getBounds2D();
            else
                Rectangle2D.union(this.bounds, shape.getBounds2D(), this.bounds);
        }

        /**
         * Advances to the next row of the gradient. On the first call the number of
         * columns is set to the number of patches added so far; after that each row
         * must have that many patches.
         */
        public void nextRow() {
            // With 3 patches added before the first call, columns becomes 3; each later row must
            // then reach a multiple of 3 before nextRow is called again.
            if (inFirstRow) {
                if (rowOpen)
                    throw new IllegalStateException("Can't have a zero length row");
                columns = patches.size();
                inFirstRow = false;
                rowOpen = true;
            } else if (patches.size() % columns != 0) {
                throw new IllegalStateException("Row has " + (patches.size() % columns)+" columns, not " + columns);
            } else
                rowOpen = true;
        }

        /**
         * Returns the complete gradient, if all the patches have been added and
         * {@link #nextRow nextRow} has been called as required.
         */
        public MeshGradient createMeshGradient() {
            if (patches.isEmpty())
                throw new IllegalStateException("No patches added");
            // Without any nextRow call, all patches form a single row.
            if (columns == 0)
                columns = patches.size();
            if (patches.size() % columns != 0)
                throw new IllegalStateException("Final row has " + (patches.size() % columns)+" columns, not " + columns);
            // When the mix includes Lab, a Lab-typed fallback or another space, every color is
            // moved through CIEXYZ into the default Lab space, keeping its alpha.
            if (mixedColorSpaces && (needsConversion || hasLab || hasGrayFallback)) {
                // Anything else we'll convert to LabColorSpace
                for (PatchData d : patches) {
                    for (int i = 0; i < 4; i++) {
                        Color c = d.colors[i];
                        float[] comp = c.getColorComponents(null);
                        comp = LabColorSpace.fromCIEXYZ(c.getColorSpace().toCIEXYZ(comp), CIEXYZConverter.whitePoint, null);
                        d.colors[i] = LabColorSpace.defaultInstance.createColor(comp, c.getAlpha() / 255f);
                    }
                }
                this.colorSpace = LabColorSpace.defaultInstance;
            } else if (mixedColorSpaces) {
                // Anything else we'll convert to sRGB
                for (PatchData d : patches) {
                    for (int i = 0; i < 4; i++) {
                        Color c = d.colors[i];
                        d.colors[i] = new Color(Color.red.getColorSpace(), c.getColorSpace().toRGB(c.getColorComponents(null)), c.getAlpha() / 255f);
                    }
                }
                this.colorSpace = Color.red.getColorSpace();
            }
            // The patch list passes to the gradient as is, so the gradient and this builder share
            // it.
            return new MeshGradient(patches, columns, colorSpace, hasAlpha, bounds, transform);
        }

        /**
         * Set the transform to map the gradient onto the filled area
         */
        public void setTransform(final AffineTransform transform) {
            // Null resets the transform to the identity; any other value is copied.
            this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
        }

        /**
         * Gets the transform map the gradient is drawn with
         * onto the filled area
         */
        public AffineTransform getTransform() {
            return new AffineTransform(transform);
        }

        public int getNumColumns() {
            // Before the first nextRow, every patch counts as part of the one row.
            return columns == 0 ? patches.size() : columns;
        }

        public int getNumRows() {
            return columns == 0 ? 1 : patches.size() / columns;
        }

        public String getPath(final int column, final int row, final int point) {
            // Drops the leading '<' and splits at each '<', giving one stop per element. point
            // counts the stops in the order they were written, not the corners. The result is the
            // path attribute's text, such as "l 10.0 0.0", or null past the last stop.
            final String[] paths = patches.get((row * getNumColumns()) + column).svgPath.substring(1).split("<");
            if (point >= paths.length)
                return null;
            final String stop = paths[point];
            final String path = stop.substring(stop.indexOf("\"") + 1);
            return path.substring(0, path.indexOf("\""));
        }

        public Color getColor(final int column, final int row, final int point) {
            // Here point is the corner index 0..3 (corner point 3·point), not the stop order used
            // by getPath.
            return patches.get((row * getNumColumns()) + column).colors[point];
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("<meshgradient");
            // SVG matrix order is a b c d e f: scaleX, shearY, shearX, scaleY, translateX,
            // translateY.
            if (!transform.isIdentity())
                buffer.append(String.format(Locale.US, " gradientTransform=\"matrix(%1.3f %1.3f %1.3f %1.3f %1.3f %1.3f)\"",
                    transform.getScaleX(), transform.getShearY(), transform.getShearX(), transform.getScaleY(), transform.getTranslateX(), transform.getTranslateY()));
            buffer.append("><meshrow>");
            for (int i = 0; i < patches.size(); i++) {
                // A new meshrow starts every `columns` patches; before nextRow has set columns,
                // all patches share one row.
                if (i > 0 && columns > 0 && ((i % columns) == 0))
                    buffer.append("</meshrow><meshrow>");
                buffer.append("<meshpatch>");
                buffer.append(patches.get(i).toString());
                buffer.append("</meshpatch>");
            }
            buffer.append("</meshrow></meshgradient>");
            return buffer.toString();
        }
    }
}
