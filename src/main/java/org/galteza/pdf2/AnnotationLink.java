package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

import org.galteza.util.SimplePath;

/**
 * A link annotation: a rectangular or quadrilateral target area on a PDF page
 * which triggers a {@link PDFAction}.
 *
 * <p>To set what the link does, use {@link #setAction(PDFAction)}.
 */
public final class AnnotationLink extends PDFAnnotation {

    private Placement placement;

    AnnotationLink(TypedDictionary dict) {
        super(dict);
    }

    /**
     * Create a new Link. The Annotation will initially have no visible border.
     * Use {@link #setRectangle} and {@link #setStyle} to give the Annotation a
     * presence on the page.
     */
    public AnnotationLink() {
        super("Link");
        // Starts with the borderless style.
        setStyle(null);
    }

    /**
     * Associate this link with an action to be taken when the link is triggered.
     * @param action the action to take, or <code>null</code> to delete any existing
     * action.
     */
    public synchronized void setAction(PDFAction action) {
        PdfObject value;
        if (action == null) {
            value = remove("A");
        } else {
            action.setAttached();
            value = put("A", action);
            // Only a link already on a page records the Actions feature in that page's output
            // profile.
            if (getPage() != null) {
                OutputProfile profile = getPage().getCanvas().getOutputProfile();
                profile.addFeature(OutputProfile.Feature.Actions);
                action.checkProfile(getContext(), profile);
            }
        }
        // Dest is always removed, because getAction falls back to it when A is missing. Without
        // this, clearing the action could bring back an older destination.
        remove("Dest");
        if (!(value instanceof PDFAction)) {
            value = null;
        }
        fireChange("action", value, action);
    }

    /**
     * Return the action for this link
     */
    public synchronized PDFAction getAction() {
        PDFAction action = PDFAction.fromObject(getResolved("A"), getDocument());
        if (action == null)
            action = PDFAction.fromObject(getResolved("Dest"), getDocument());
        return action;
    }

    // Positions the link relative to a layout box; the rectangle is set
    // once the box's parent has been flushed.
    synchronized void setPlacement(LayoutBox.Box box, float x, float y) {
        placement = new Placement();
        placement.box = box;
        placement.x = x;
        placement.y = y;
    }
    
    @Override
    public synchronized float[] getRectangle() {
        // The placement is resolved only once the box's parent has been flushed. Until then the
        // current rectangle is returned.
        if (placement != null && placement.box.getParent().isFlushed()) {
            LayoutBox.Box box = placement.box;
            float x = placement.x;
            float y = placement.y;
            // Cleared before setRectangle so the box offsets are applied only once.
            placement = null;
            setRectangle(x+box.getLeft(), y+box.getTop(), x+box.getRight(), y + box.getBottom());
        }
        return super.getRectangle();
    }

    /**
     * Set the style of this Link. Supported properties are the line colour,
     * line weighting, line dash pattern and the form style.
     */
    public synchronized void setStyle(PDFStyle style) {
        if (style != null && style.getLineColor() != null && PDFStyle.isColor(style.getLineColor())) {
            // The Border array is [0, 0, weight], with the dash array as an optional fourth entry.
            // getStyle reads the weight from index 2 and reads the dash only when there are
            // exactly four entries.
            PdfArray border = new PdfArray(4);
            border.add(PdfNumber.valueOf(0)); // Horizontal corner radius
            border.add(PdfNumber.valueOf(0)); // Vert corner radius
            border.add(PdfNumber.valueOf(style.getLineWeighting())); // Line weighting
            put("Border", border);
            if (style.getLineDashPattern() != null)
                border.add(new PdfArray(style.getLineDashPattern()));

            put("C", new PdfArray((Color) style.getLineColor()));
            TypedDictionary bs = new TypedDictionary("Border");
            put("BS", bs);
            bs.put("W", PdfNumber.valueOf(style.getLineWeighting()));
            if (style.getLineDashPattern() != null) {
                // A dashed border ignores the form style
                if (!bs.containsKey("S")) {
                    bs.put("S", PdfName.valueOf("D"));
                    bs.put("D", new PdfArray(style.getLineDashPattern()));
                }
            } else if (style.getFormStyle() == 3) {
                put("H", PdfName.valueOf("O"));
                bs.put("S", PdfName.valueOf("U"));
            } else if (style.getFormStyle() == 2) {
                // getStyle reads style 2 only when there is no H, so an H left by an earlier
                // style is removed.
                remove("H");
                bs.put("S", PdfName.valueOf("B"));
            } else if (style.getFormStyle() == 5) {
                put("H", PdfName.valueOf("O"));
                bs.put("S", PdfName.valueOf("S"));
            } else if (style.getFormStyle() == 4) {
                put("H", PdfName.valueOf("I"));
                bs.put("S", PdfName.valueOf("S"));
            } else {
                put("H", PdfName.valueOf("N"));
                bs.put("S", PdfName.valueOf("S"));
            }
            // A link with a visible border is marked non-printable, and a borderless one
            // printable.
            setPrintable(false);
        } else {
            remove("C");
            // No line colour, or a colour rejected by PDFStyle.c, gives a zero-width border and no
            // highlighting.
            put("Border", new PdfArray(new float[] { 0,0,0 }));
            put("H", PdfName.valueOf("N"));
            TypedDictionary bs = new TypedDictionary("Border");
            bs.put("S", PdfName.valueOf("S"));
            bs.put("W", PdfNumber.valueOf(0));
            put("BS", bs);
            setPrintable(true);
        }
    }

    /**
     * Return the style of this Link.
     */
    public synchronized PDFStyle getStyle() {
        PDFStyle style = new PDFStyle();

        float weighting;
        PdfArray array = getArray("Border");
        if (array == null)
            weighting = 1;
        else if (array.length() > 2)
            weighting = array.getNumber(2).floatValue();
        else
            weighting = 1;
        style.setLineWeighting(weighting);

        PdfObject dash;
        if (array == null || array.length() != 4) 
            dash = null;
        else
            dash = array.get(3);
        if (dash instanceof PdfArray) {
            PdfArray darray = (PdfArray)dash;
            float[] da = new float[darray.length()];
            for (int i=0;i<da.length;i++)
                da[i] = darray.getNumber(i).floatValue();
            style.setLineDash(da, 0);
        }

        // The colour is reported only when a C entry is present.
        if (containsKey("C"))
            style.setLineColor(getColor());
        Object bsObj = getResolved("BS");
        TypedDictionary bs = bsObj instanceof TypedDictionary ? (TypedDictionary)bsObj : new TypedDictionary("Border");
        if (bs.containsKey("W"))
            style.setLineWeighting(bs.getNumber("W").floatValue());

        if (containsKey("H")) {
            String h = getName("H").stringValue();
            if (h.equals("N")) {
                style.setFormStyle(0);
            } else if (h.equals("O")) {
                if (bs.containsKey("S") && bs.getName("S").matches("U")) {
                    style.setFormStyle(3);
                } else {
                    style.setFormStyle(5);
                }
            } else if (h.equals("I")) {
                style.setFormStyle(4);
            }
        } else if (bs.containsKey("S") && bs.getName("S").matches("B")) {
            style.setFormStyle(2);
        }

        return style;
    }

    /**
     * Sets the corners of the Annotation. This sets the bounding box of the
     * Annotation to the rectangle that the supplied points reside in. If the lines
     * from the first to the third corner and from the second to the fourth corner
     * cross, the corners are reordered.
     * @param x1 the x co-ordinate of the first corner
     * @param y1 the y co-ordinate of the first corner
     * @param x2 the x co-ordinate of the second corner
     * @param y2 the y co-ordinate of the second corner
     * @param x3 the x co-ordinate of the third corner
     * @param y3 the y co-ordinate of the third corner
     * @param x4 the x co-ordinate of the fourth corner
     * @param y4 the y co-ordinate of the fourth corner
     */
    public synchronized void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        setCorners(new float[] {x1,y1,x2,y2,x3,y3,x4,y4 });
    }

    /**
     * Sets the corners of the Annotation. This set of corners is a sequence of
     * 8-float groups, with each set of 8 floats being the x &amp; y co-ordinates of
     * 4 corners. The bounding box of the annotation will be set to the rectangle
     * containing all the points.
     * @param corners the quadrilateral for this link
     * @throws IllegalArgumentException if the array is empty or its length is not a multiple of 8
     */
    public synchronized void setCorners(float[] corners) {
        // The array is reordered and, when the link is on a page, transformed in place, so the
        // caller's array is changed by this call.
        if (corners.length == 0 || corners.length % 8 != 0)
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");

        untangleCorners(corners);

        float lx = Float.MAX_VALUE;
        float ly = lx;
        float ux = -Float.MAX_VALUE;
        float uy = ux;
        boolean flat = false;
        for (int i=0;i<corners.length;i+=2) {
            lx = Math.min(lx, corners[i]);
            ux = Math.max(ux, corners[i]);
            ly = Math.min(ly, corners[i+1]);
            uy = Math.max(uy, corners[i+1]);
            flat = (Math.abs(lx-ux)<0.001 || Math.abs(ly-uy)<0.001);
        }

        // Each group of corners is stored in the order third, fourth, second, first.
        PdfArray a = new PdfArray(corners.length);
        PDFPage page = getPage();
        if (page != null)
            page.getUserTransform().transform(corners, 0, corners, 0, corners.length/2);
        for (int i=0;i<corners.length;i+=8) {
            a.add(PdfNumber.valueOf(corners[i+4]));
            a.add(PdfNumber.valueOf(corners[i+5]));
            a.add(PdfNumber.valueOf(corners[i+6]));
            a.add(PdfNumber.valueOf(corners[i+7]));
            a.add(PdfNumber.valueOf(corners[i+2]));
            a.add(PdfNumber.valueOf(corners[i+3]));
            a.add(PdfNumber.valueOf(corners[i+0]));
            a.add(PdfNumber.valueOf(corners[i+1]));
        }

        PdfObject quadPoints;
        float[] old = a.toFloatArray((float[])null);
        // A single axis-aligned rectangle in "Z" order adds nothing over the rectangle, so
        // QuadPoints is removed instead. For example setRectangle(0,0,10,5) stores 0,5, 10,5,
        // 10,0, 0,0 and matches this test.
        if (old.length == 8 && old[0] == old[6] && old[2] == old[4] && old[1] == old[3] && old[5] == old[7]) {
            quadPoints = remove("QuadPoints");
        } else {
            quadPoints = put("QuadPoints", a);
        }
        if (flat) {
            lx -= 0.01;
            ly -= 0.01;
            ux += 0.01;
            uy += 0.01;
        }
        super.setRectangle(lx, ly, ux, uy);
        float[] rotated = quadPoints instanceof PdfArray ? ((PdfArray)quadPoints).toFloatArray((float[])null) : null;
        fireChange("corners", rotated, corners);
    }

    /**
     * Set the corners of this link from the specified shape
     */
    public void setCorners(Shape shape) {
        setCorners(toCorners(shape));
    }

    /**
     * Sets the corners of this link to the specified rectangle
     */
    @Override
    public void setRectangle(float lx, float ly, float ux, float uy) {
        // Routing through setCorners keeps QuadPoints and the rectangle in step. This corner order
        // passes untangleCorners unchanged and lets a single plain rectangle drop QuadPoints.
        setCorners(lx,ly, ux,ly, lx,uy, ux,uy);
    }

    /**
     * Return the corners of this Annotation formatted as a <code>Shape</code> object. This
     * can be used, for example, to tell if a mouse click is on the Annotation, the following
     * code will tell if the mouse is over the link.
     * <blockquote><code>
     *    AnnotationLink al = ...;<br>
     *    Point p = mouseEvent.getPoint();<br>
     *    if (al.getCornersAsShape().contains(p)) <em>do action</em>
     * </code></blockquote>
     * @return the quadrilateral for this link
     */
    public Shape getCornersAsShape() {
        SimplePath path = new SimplePath();
        float[] corners = getCorners();
        if (corners != null) {
            // Each group of eight floats becomes one closed subpath, so a link with several
            // quadrilaterals gives several subpaths.
            for (int i=0;i<corners.length;i+=8) {
                path.moveTo(corners[i], corners[i+1]);
                path.lineTo(corners[i+2], corners[i+3]);
                path.lineTo(corners[i+6], corners[i+7]);
                path.lineTo(corners[i+4], corners[i+5]);
                path.closePath();
            }
        }
        return path;
    }

    /**
     * Return the corners of this Annotation as set with {@link #setCorners(float, float, float, float, float, float, float, float)}
     * @return the co-ordinates of the four corners of the Annotation, or <code>null</code>
     * if it could not be determined.
     */
    public synchronized float[] getCorners() {
        PdfArray array = getArray("QuadPoints");
        if (array != null) {
            float[] retval = new float[array.length()];
            for (int i=0;i<retval.length;i+=8) {
                for (int j=0;j<8;j+=2) {
                    // This undoes the third, fourth, second, first storage order: stored slots 0,
                    // 2, 4 and 6 go back to corners 4, 6, 2 and 0.
                    int k = (j+4) % 8;
                    if (k <= 2)
                        k = 2-k;
                    retval[i+k]=array.getNumber(i+j).floatValue();
                    retval[i+k+1]=array.getNumber(i+j+1).floatValue();
                }
            }
            PDFPage page = getPage();
            // Applied only when the link is on a page, after the stored order has been undone.
            if (page != null)
                page.getInverseUserTransform().transform(retval, 0, retval, 0, retval.length/2);
            return retval;
        }
        float[] corners = getRectangle();
        if (corners == null)
            return null;
        // With no QuadPoints the rectangle is returned in the same corner order setRectangle
        // passes to setCorners.
        return new float[] { corners[0],corners[1], corners[2],corners[1], corners[0],corners[3], corners[2],corners[3] };
    }

    @Override
    AffineTransform getPageTransform(PDFPage page) {
        // Whatever transform the superclass applies is also applied to the QuadPoints array, when
        // present.
        AffineTransform at = super.getPageTransform(page);
        if (containsKey("QuadPoints"))
            transformArray(getArray("QuadPoints"), at);
        return at;
    }

    // For each group of four corners, if the line from the first to the third corner
    // crosses the line from the second to the fourth, the second, third and fourth
    // corners are rotated so the fourth comes second, the second third and the third fourth.
    static void untangleCorners(float[] corners) {
        // Two opposite edges are expected as first-to-third and second-to-fourth. For example the
        // round-the-edge order (0,0),(10,0),(10,5),(0,5) has crossing diagonals and becomes
        // (0,0),(0,5),(10,0),(10,5). The order used by setRectangle has no crossing and is left
        // alone.
        for (int i=0;i<corners.length;i+=8) {
            if (Line2D.linesIntersect(corners[i+0], corners[i+1], corners[i+4], corners[i+5],
                                      corners[i+2], corners[i+3], corners[i+6], corners[i+7])) {
                float tmp = corners[i+2]; corners[i+2] = corners[i+6]; corners[i+6] = tmp;
                tmp = corners[i+3]; corners[i+3] = corners[i+7]; corners[i+7] = tmp;
                tmp = corners[i+4]; corners[i+4] = corners[i+6]; corners[i+6] = tmp;
                tmp = corners[i+5]; corners[i+5] = corners[i+7]; corners[i+7] = tmp;
            }
        }
        return;
    }

    /**
     * Holds a pending offset from a layout box until getRectangle can turn it into a rectangle.
     */
    private static class Placement {
        private LayoutBox.Box box;
        private float x,y;
    }
}
