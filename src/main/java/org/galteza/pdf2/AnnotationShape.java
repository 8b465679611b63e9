/*
 * Converts a Java2D Shape into the geometry keys of a PDF shape annotation and back, and draws its
 * appearance. setShape classifies the shape with subtypeOf, maps it into page space when the
 * annotation has a page, and writes L, Vertices, Path, InkList or RD, then a Rect from
 * strokedBounds, which counts line width, line endings, cloudy dot borders and one unit of
 * padding. getShape reverses this with the inverse page transform. setStyle and setLineEnding read
 * the shape back through getShape and store it again, so both need a shape set first. rebuild
 * draws the stored geometry onto a PDFCanvas and stores it as the normal appearance.
 */
package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.galteza.util.SimplePath;

/**
 * An annotation that draws basic shapes, including lines
 */
public class AnnotationShape extends PDFAnnotation {

    /**
     * Known Java2D classes are mapped directly; any other shape is classified by walking its
     * flattened path and counting moveTo segments and all segments.
     */
    private static String subtypeOf(Shape shape) {
        if (shape instanceof Ellipse2D) {
            return "Circle";
        } else if (shape instanceof Rectangle2D || shape instanceof SimplePath && ((SimplePath)shape).isBox()) {
            return "Square";
        } else if (shape instanceof Line2D) {
            return "Line";
        } else if (shape instanceof Polygon) {
            return "Polygon";
        } else {
            // A path with more than one subpath is "Ink"
            float[] data = new float[6];
            // After the loop, type holds the type of the last segment. Its start value 0 equals
            // SEG_MOVETO, so an empty path, which has no segments, ends up as PolyLine.
            int type = 0;
            int segments = 0;
            int moves = 0;
            // Flattening with flatness 1 splits curves into line pieces, so a single curved stroke
            // has many segments and is never classified as a Line.
            PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 1);
            while (!it.isDone()) {
                type = it.currentSegment(data);
                if (type == PathIterator.SEG_MOVETO) {
                    ++moves;
                }
                ++segments;
                it.next();
            }
            // A lone straight segment yields moveTo then lineTo, two segments ending in LINETO, so
            // it becomes a Line.
            if (segments <= 2 && type == PathIterator.SEG_LINETO) {
                return "Line";
            }
            // Example: a triangle gives move, line, line, close, so one move and a final close
            // make a Polygon. Two separate strokes give two moves and become Ink. An open zigzag
            // becomes a PolyLine. Only the last segment decides between Polygon and PolyLine.
            if (moves > 1) {
                return "Ink";
            } else if (type == PathIterator.SEG_CLOSE) {
                return "Polygon";
            } else {
                return "PolyLine";
            }
        }
    }

    /**
     * rebuild keeps the fill colour only for endings in this list; every other ending is drawn
     * with its fill cleared, as an outline.
     */
    static boolean isFilledEnding(String ending) {
        return "ClosedArrow".equals(ending) || "RClosedArrow".equals(ending) || "Square".equals(ending) || "Circle".equals(ending) || "Diamond".equals(ending);
    }

    /**
     * The only names accepted for an LE entry. Matching is case-sensitive, so "openarrow" is
     * rejected by setLineEnding.
     */
    static boolean isValidEnding(String ending) {
        return 
          "Square".equals(ending) || "Circle".equals(ending) || "Diamond".equals(ending)
          || "OpenArrow".equals(ending) || "ClosedArrow".equals(ending) 
          || "None".equals(ending) || "Butt".equals(ending)
          || "ROpenArrow".equals(ending) || "RClosedArrow".equals(ending)
          || "Slash".equals(ending);
    }

    /**
     * Create a new AnnotationShape from an existing dictionary.
     */    
    AnnotationShape(TypedDictionary dict) {
        // Wraps an existing dictionary as is; no geometry or Rect is recomputed.
        super(dict);
    }

    /**
     * Create a new AnnotationShape with no shape set.
     * Use {@link #setShape} to set the shape before adding it
     */
    public AnnotationShape() {
        // "UnknownShape" marks that no shape is set yet. setStyle and setLineEnding throw
        // IllegalStateException while it is in place.
        super("UnknownShape");
    }

    /**
     * Create a new AnnotationShape representing the specified Shape.
     *
     * @param shape the Shape to represent. All coordinates are interpreted in user space.
     */
    public AnnotationShape(Shape shape) {
        this(shape, null, null);
    }

    /**
     * Create a new AnnotationShape representing the specified Shape, with optional
     * endings on the first and last points of a line or polyline.
     */
    public AnnotationShape(Shape shape, String firstLineEnding, String lastLineEnding) {
        super("UnknownShape");
        // The shape must be set before the endings, because setLineEnding reads Subtype and throws
        // on the placeholder. For non-line shapes the endings are ignored, and null endings become
        // "None".
        setShape(shape);
        setFirstLineEnding(firstLineEnding);
        setLastLineEnding(lastLineEnding);
    }

// ------------------------------ Shape related methods ----------------------

    /**
     * Set the shape represented by this annotation.
     * The type of shape will determine the underlying annotation type: an Ellipse2D
     * becomes a Circle, a Rectangle2D or a box-shaped SimplePath a Square, a Line2D
     * a Line and a Polygon a Polygon. Any other shape becomes a Line, Ink, Polygon or
     * PolyLine depending on the segments of its path.
     * @throws NullPointerException if shape is null
     */
    public synchronized void setShape(Shape shape) {
        if (shape == null) {
            throw new NullPointerException("shape is null");
        }
        String type = subtypeOf(shape);
        // Every type-specific key from an earlier shape is cleared next, so switching from Ink to
        // Line leaves no stale InkList behind.
        put("Subtype", PdfName.valueOf(type));
        remove("L");
        remove("RD");
        remove("Vertices");
        remove("InkList");
        remove("Path");
        // Line and PolyLine keep LE and drop BE; every other type keeps BE and drops LE.
        if (!type.equals("Line") && !type.equals("PolyLine")) {
            remove("LE");
        } else {
            remove("BE");
        }
        if (getPage() != null) {
            // From here on the coordinates are in page space. getShape applies the inverse
            // transform to undo this.
            shape = getPage().getUserTransform().createTransformedShape(shape);
        }
        if (type.equals("Line")) {
            // L holds x1 y1 x2 y2, taken from the first coordinate pair of the first two path
            // segments. For a Line2D these are its two end points.
            PdfArray array = new PdfArray(4);
            PathIterator it = shape.getPathIterator(null);
            float[] data = new float[6];
            it.currentSegment(data);
            array.add(PdfNumber.valueOf(data[0]));
            array.add(PdfNumber.valueOf(data[1]));
            it.next();
            it.currentSegment(data);
            array.add(PdfNumber.valueOf(data[0]));
            array.add(PdfNumber.valueOf(data[1]));
            put("L", array);
            // strokedBounds reads LE through getFirstLineEnding and getLastLineEnding, so endings
            // already stored on the dictionary widen the Rect.
            updateRect(strokedBounds(shape, getStyle()));
        } else if (type.equals("Polygon") || type.equals("PolyLine")) {
            // curves collects the Path entries: a two-number entry for a point and a six-number
            // entry for a cubic. curve records whether any curved segment was seen; Path is
            // written only in that case.
            boolean curve = false;
            PdfArray curves = new PdfArray(10);
            PdfArray vertices = new PdfArray(10);
            float[] data = new float[6];
            PathIterator it = shape.getPathIterator(null);
            while (!it.isDone()) {
                switch(it.currentSegment(data)) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO: {
                        PdfArray line = new PdfArray(2);
                        line.add(PdfNumber.valueOf(data[0]));
                        line.add(PdfNumber.valueOf(data[1]));
                        curves.add(line);
                        break;
                    }
                    case PathIterator.SEG_QUADTO: {
                        // A quadratic needs its start point, which is the last two numbers of the
                        // previous entry, whether that entry is a point or a cubic's end.
                        PdfArray line = curves.getArray(curves.length() - 1);
                        float x0 = line.getNumber(line.length()-2).floatValue();
                        float y0 = line.getNumber(line.length()-1).floatValue();
                        float ctrlx = data[0];
                        float ctrly = data[1];
                        float x = data[2];
                        float y = data[3];
                        // Degree elevation: each cubic control point lies two thirds of the way
                        // from an end point toward the quadratic control point. Example: x0=0,
                        // ctrlx=3, x=6 gives control x values 2 and 4, with the end at 6.
                        data[0] = x0 + (2F * (ctrlx-x0) / 3F);
                        data[1] = y0 + (2F * (ctrly-y0) / 3F);
                        data[2] = x  + (2F * (ctrlx-x ) / 3F);
                        data[3] = y  + (2F * (ctrly-y ) / 3F);
                        data[4] = x;
                        data[5] = y;
                    }   // Fall through
                    case PathIterator.SEG_CUBICTO: {
                        curve = true;
                        PdfArray line = new PdfArray(6);
                        line.add(PdfNumber.valueOf(data[0]));
                        line.add(PdfNumber.valueOf(data[1]));
                        line.add(PdfNumber.valueOf(data[2]));
                        line.add(PdfNumber.valueOf(data[3]));
                        line.add(PdfNumber.valueOf(data[4]));
                        line.add(PdfNumber.valueOf(data[5]));
                        curves.add(line);
                        break;
                    }
                    case PathIterator.SEG_CLOSE: {
                        // A PolyLine is not closed by its type, so the first point is appended. A
                        // Polygon is closed by its type, and getShape calls closePath for it.
                        if (type.equals("PolyLine") && curves.length() > 1) {
                            // Close it manually for PolyLine
                            PdfArray line = new PdfArray(2);
                            // Entries 0 and 1 of the first curves entry are the x and y of the
                            // opening moveTo.
                            line.add(curves.getArray(0).getResolved(0));
                            line.add(curves.getArray(0).getResolved(1));
                            curves.add(line);
                        }
                        break;
                    }
                }
                it.next();
            }
            // The vertices are taken from the flattened path
            it = new FlatteningPathIterator(shape.getPathIterator(null), 1);
            while (!it.isDone()) {
                switch(it.currentSegment( data )) {
                    case PathIterator.SEG_CLOSE:
                        // The same closing rule as for Path: a PolyLine repeats its first vertex
                        // pair.
                        if (type.equals("PolyLine") && vertices.length() > 1) {
                            vertices.add(vertices.getResolved(0));
                            vertices.add(vertices.getResolved(1));
                        }
                        break;
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        vertices.add(PdfNumber.valueOf(data[0]));
                        vertices.add(PdfNumber.valueOf(data[1]));
                        break;
                }
                it.next();
            }
            put("Vertices", vertices);
            if (curve) {
                put("Path", curves);
            }
            updateRect(strokedBounds(shape, getStyle()));
        } else if (type.equals("Ink")) {
            // Each subpath becomes its own array of x,y pairs inside InkList.
            PdfArray inkList = new PdfArray(2);
            PdfArray ink = null;
            float[] data = new float[6];
            PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 1);
            while (!it.isDone()) {
                switch(it.currentSegment( data )) {
                    case PathIterator.SEG_CLOSE:
                        // A close repeats the first point of the current subpath so that the
                        // stroke returns to its start.
                        if (ink != null && ink.length() > 1) {
                            ink.add(ink.getResolved(0));
                            ink.add(ink.getResolved(1));
                        }
                        break;
                    case PathIterator.SEG_MOVETO:
                        // Falls through to the LINETO case, so the moveTo point becomes the first
                        // pair of the new array.
                        ink = new PdfArray(10);
                        inkList.add(ink);
                    case PathIterator.SEG_LINETO:
                        ink.add(PdfNumber.valueOf(data[0]));
                        ink.add(PdfNumber.valueOf(data[1]));
                        break;
                }
                it.next();
            }
            put("InkList", inkList);
            updateRect(strokedBounds(shape, getStyle()));
        } else {
            // Circle and Square store no coordinate key; their geometry is the Rect itself, minus
            // RD when RD is present.
            Rectangle2D bounds = shape.getBounds2D();
            PDFStyle style = getStyle();
            Rectangle2D outer = bounds;
            // Cloudy borders extend beyond the shape, the difference is stored in RD
            if (style.getFormStyle() == 8 || style.getFormStyle() == 9) {
                outer = strokedBounds(shape,getStyle());
                if (!bounds.equals(outer)) {
                    // Example: shape bounds x 10..110 and stroked bounds x 1..119 give left = 9
                    // and right = 9. getShape adds left and subtracts right to recover 10..110.
                    float left = (float)(bounds.getMinX()-outer.getMinX());
                    float top = (float)(bounds.getMinY()-outer.getMinY());
                    float right = (float)(outer.getMaxX()-bounds.getMaxX());
                    float bottom = (float)(outer.getMaxY()-bounds.getMaxY());
                    put("RD", new PdfArray(left,top,right,bottom));
                }
            }
            updateRect(outer);
        }
        setModified(true);
        // Listeners receive the page-space shape, not the shape the caller passed in.
        fireChange("shape",null,shape);
    }

    @Override
    synchronized PdfName getBlendMode() {
        // Reads the BlendMode name that setStyle writes.
        return (PdfName)getResolved("BlendMode");
    }

    /**
     * Return the Shape associated with this AnnotationShape.
     * If {@link #setShape setShape} and {@link #setStyle setStyle} are the only methods
     * used to control this annotation then the returned Shape will be the Shape 
     * passed to <code>setShape()</code>, except with any transformation/rotation
     * specified by the page removed, and for shapes that represent edges of
     * closed shapes (like squares and polygons) the returned shape will only represent 
     * the path followed, not the fill.
     *
     * @return a new Shape representing the shape represented by this annotation,
     *    or null if no shape is set
     */
    public synchronized Shape getShape() {
        // With no Subtype there is no shape. The "UnknownShape" placeholder reaches the last else
        // branch and also gives null.
        if (!containsKey("Subtype")) {
            return null;
        }
        String type = getName("Subtype").stringValue();
        AffineTransform at;
        if (getPage() != null) {
            // The inverse user transform maps stored page-space coordinates back to the caller's
            // user space.
            at = getPage().getInverseUserTransform();
        } else {
            at = new AffineTransform();
        }

        if (type.equals("Circle") || type.equals("Square")) {
            if (!containsKey("Rect")) {
                return null;
            }
            // Rect holds x1 y1 x2 y2.
            float[] rect = getArray("Rect").toFloatArray((float[])null);
            if (containsKey("RD")) {
                PdfArray rd = getArray("RD");
                // RD insets each side. Example: Rect [10,10,110,60] with RD [5,5,5,5] gives
                // [15,15,105,55], which becomes a 90 by 40 shape at (15,15) under an identity
                // transform.
                rect[0] += rd.getNumber(0).floatValue();       
                rect[1] += rd.getNumber(1).floatValue();       
                rect[2] -= rd.getNumber(2).floatValue();       
                rect[3] -= rd.getNumber(3).floatValue();       
            }
            // Only the two corners are transformed, as two points, so a rotated page still yields
            // an axis-aligned rectangle or ellipse.
            at.transform(rect, 0, rect, 0, 2);
            // The corners can come out swapped after a flipping transform, so they are normalized
            // before width and height are taken.
            rect = PdfArray.normalizeRect(rect);
            if (type.equals("Square")) {
                return new Rectangle2D.Float(rect[0],rect[1],rect[2]-rect[0],rect[3]-rect[1]);
            } else {
                return new Ellipse2D.Float(rect[0],rect[1],rect[2]-rect[0],rect[3]-rect[1]);
            }
        } else if (type.equals("PolyLine") || type.equals("Polygon")) {
            GeneralPath gp = null;
            // Path, which keeps curves, is preferred over Vertices. The path is built in page
            // space and then transformed as a whole.
            if (containsKey("Path")) {
                gp = new GeneralPath();
                PdfArray array = getArray("Path");
                for (int i=0;i<array.length();i++) {
                    PdfArray line = array.getArray(i);
                    // The first entry is always treated as a moveTo, whatever its length.
                    if (i == 0) {
                        gp.moveTo(line.getNumber(0).floatValue(), line.getNumber(1).floatValue());
                    } else if (line.length() == 2) {
                        gp.lineTo(line.getNumber(0).floatValue(), line.getNumber(1).floatValue());
                    } else if (line.length() == 6) {
                        gp.curveTo(line.getNumber(0).floatValue(), line.getNumber(1).floatValue(),
                                   line.getNumber(2).floatValue(), line.getNumber(3).floatValue(),
                                   line.getNumber(4).floatValue(), line.getNumber(5).floatValue());
                    } else {
                        // An entry that is neither a point nor a cubic abandons Path, and the code
                        // falls back to Vertices.
                        gp = null;
                        break;
                    }
                }
                if (gp != null) {
                    gp = new GeneralPath(at.createTransformedShape(gp));
                }
            }
            if (gp == null) {
                gp = new GeneralPath();
                float[] data = getArray("Vertices").toFloatArray((float[])null);
                // Vertices is transformed in place as data.length/2 points before the path is
                // built.
                at.transform(data, 0, data, 0, data.length/2);
                for (int i=0;i<data.length;i+=2) {
                    if (i==0) {
                        gp.moveTo(data[i],data[i+1]);
                    } else {
                        gp.lineTo(data[i],data[i+1]);
                    }
                }
            }
            if (type.equals("Polygon")) {
                // Polygon vertices carry no closing point, so the closure comes from here.
                gp.closePath();
            }
            return gp;
        } else if (type.equals("Ink")) {
            GeneralPath gp = new GeneralPath();
            PdfArray inkList = getArray("InkList");
            // A missing InkList yields an empty path rather than null.
            if (inkList != null) {
                for (int i=0;i<inkList.length();i++) {
                    float[] data = inkList.getArray(i).toFloatArray((float[])null);
                    at.transform(data, 0, data, 0, data.length/2);
                    for (int j=0;j<data.length;j+=2) {
                        if (j==0) {
                            gp.moveTo(data[j],data[j+1]);
                        } else {
                            gp.lineTo(data[j],data[j+1]);
                        }
                    }
                }
            } 
            return gp;
        } else if (type.equals("Line")) {
            float[] data = getArray("L").toFloatArray((float[])null);
            // L is transformed as two points.
            at.transform(data, 0, data, 0, 2);
            return new Line2D.Float(data[0],data[1],data[2],data[3]);
        } else {
            return null;
        }
    }

// ------------------------------ LineEnding methods -------------------------

    private synchronized void setLineEnding(String ending, int side) {
        // Null clears the ending by storing "None".
        if (ending == null) {
            ending = "None";
        }
        String subtype = getName("Subtype").stringValue();
        if (subtype.equals("UnknownShape")) {
            throw new IllegalStateException("Shape not set");
        } else if (!subtype.equals("Line") && !subtype.equals("PolyLine")) {
            // Types other than Line and PolyLine silently ignore endings, as documented on the
            // public setters.
            return;
        }
        PdfArray le = getArray("LE");
        if (le == null) {
            // LE is created with both sides set to None, so either side can be set on its own.
            le = new PdfArray(2);
            le.add(PdfName.valueOf("None"));
            le.add(PdfName.valueOf("None"));
            put("LE", le);
        }
        String orig = le.getNameAt(side).stringValue();
        if (!isValidEnding(ending)) {
            throw new IllegalArgumentException("Invalid ending \""+ending+"\"");
        }
        // Setting the current value again does nothing: no Rect recompute and no event.
        if (!orig.equals(ending)) {
            le.set(side,PdfName.valueOf(ending));
            // getShape returns user space, but strokedBounds and Rect work in page space, so the
            // shape is mapped forward again. The Rect is recomputed because arrowheads and other
            // endings can reach past the line.
            Shape shape = getShape();
            if (getPage() != null) {
                shape = getPage().getUserTransform().createTransformedShape(shape);
            }
            updateRect(strokedBounds(shape,getStyle()));
            // The event names are "lineEnding0" for the first point and "lineEnding1" for the
            // last.
            fireChange("lineEnding"+side, orig, ending);
        }
    }

    private synchronized String getLineEnding(int side) {
        // A missing LE means both ends are None.
        if (containsKey("LE")) {
            return getArray("LE").getNameAt(side).stringValue();
        } 
        return "None";
    }

    /**
     * Get the ending on the first point in the line.
     * Valid values for ending are:
     * <ul><li><code>None</code></li>
     *     <li><code>OpenArrow</code></li>
     *     <li><code>ClosedArrow</code></li>
     *     <li><code>ROpenArrow</code></li>
     *     <li><code>RClosedArrow</code></li>
     *     <li><code>Butt</code></li>
     *     <li><code>Slash</code></li>
     *     <li><code>Square</code></li>
     *     <li><code>Circle</code></li>
     *     <li><code>Diamond</code></li>
     * </ul>
     */
    public String	getFirstLineEnding() {
        return getLineEnding(0);
    }

    /**
     * Set the ending on the first point in the line. This has no effect
     * unless the shape is a line or polyline.
     * @see #getFirstLineEnding
     * @throws IllegalStateException if no shape has been set 
     * @throws IllegalArgumentException if the ending is not valid
     */
    public void        setFirstLineEnding(String ending) {
        setLineEnding(ending,0);
    }

    /**
     * Get the ending on the last point in the line
     * @see #getFirstLineEnding
     */
    public String	getLastLineEnding() {
        return getLineEnding(1);
    }

    /**
     * Set the ending on the last point in the line. This has no effect
     * unless the shape is a line or polyline.
     * @see #getFirstLineEnding
     * @throws IllegalStateException if no shape has been set 
     * @throws IllegalArgumentException if the ending is not valid
     */
    public void        setLastLineEnding(String ending) {
        setLineEnding(ending,1);
    }

    /**
     * Return a {@link PDFStyle} corresponding to the style used in this annotation.
     * The line weighting, dash pattern, form style, line colour and fill colour
     * are taken from the annotation.
     */
    public synchronized PDFStyle getStyle() {
        // BS holds width and dash settings and BE holds the cloudy effect. A missing BS is treated
        // as empty, so the defaults below apply.
        TypedDictionary dict = getDictionary("BS");
        TypedDictionary dashdict = getDictionary("BE");
        if (dict == null) {
            dict = new TypedDictionary();
        }
        PDFStyle style = new PDFStyle();
        PdfNumber w = dict.getNumber("W");
        if (w != null) {
            style.setLineWeighting(w.floatValue());
        } else {
            // Without W the width defaults to 1, matching setStyle, which omits W for width 1.
            style.setLineWeighting(1);
        }
        PdfName S = dict.getName("S");
        // A dashed style (S = D) maps to form style 6; without a D array the dash pattern defaults
        // to [3].
        if (S != null && S.matches("D")) {
            style.setFormStyle(6);
            float[] dashes = null;
            if (dict.containsKey("D")) {
                PdfArray d = dict.getArray("D");
                dashes = d.toFloatArray(new float[d.length()]);
            } else {
                dashes = new float[] { 3 };
            }
            style.setLineDash(dashes, 0F);
        } else {
            style.setFormStyle(0);
        }
        // A cloudy effect overrides the form style: intensity 1 gives 8 and 2 gives 9. Any other
        // intensity keeps 6 or 0.
        if (dashdict != null && dashdict.containsKey("S") && dashdict.getName("S").matches("C")) {
            PdfNumber I = dashdict.getNumber("I");
            if (I != null) {
                int intent = I.intValue();
                if (intent == 1) {
                    style.setFormStyle(8);
                } else if (intent == 2) {
                    style.setFormStyle(9);
                }
            }
        }
        // The fill colour is set only when IC is present, so shapes without IC read back as
        // unfilled.
        style.setLineColor(this.getColor());
        style.setFillColor(null);
        if (containsKey("IC")) {
            style.setFillColor(this.getArray("IC").toColor());
        }
        return style;
    }

    /**
     * Set the style used in this shape.
     * The following attributes of the style are used:
     * <ul><li>Fill colour</li>
     *     <li>Blend mode</li>
     *     <li>Line weight</li>
     *     <li>Line colour</li>
     *     <li>Form style</li>
     *     <li>Dash pattern</li>
     * </ul>
     * @throws IllegalStateException if no shape has been set 
     */
    public synchronized void setStyle(PDFStyle style) {
        // getName("Subtype") requires a shape; the placeholder is rejected explicitly.
        if (getName("Subtype").matches("UnknownShape")) {
            throw new IllegalStateException("Shape not set");
        }
        TypedDictionary dict = new TypedDictionary("Border");
        TypedDictionary dashdict = new TypedDictionary();

        // The shape is read before any style key changes. The setShape call at the end stores it
        // again, so Rect and RD are recomputed with the new width and cloudiness.
        Shape shape = getShape();
        float w = style.getLineWeighting();
        // Width 1 is the default and is not stored; NaN is not stored either.
        if (w != 1f && !Float.isNaN(w)) {
            dict.put("W", PdfNumber.valueOf(w));
        } else {
            dict.remove("W");
        }
        put("BlendMode", PdfName.valueOf(style.getBlendMode()));

        int formStyle = style.getFormStyle();
        float[] dashes = style.getLineDashPattern();
        // An explicit dash array makes the border dashed even when the form style is not 6. Form 6
        // without an array uses [3].
        if (formStyle == 6 || dashes != null) {
            if (dashes == null) {
                dashes = new float[] { 3 };
            }
            dict.put("S",PdfName.valueOf("D"));
            dict.put("D",new PdfArray(dashes));
        } else {
            dict.remove("D");
            // The cloudy forms drop S from BS and write the effect into BE. Every other form style
            // becomes solid (S = S).
            switch (formStyle) {
                case 8:
                    dict.remove("S");
                    dashdict.put("S", PdfName.valueOf("C"));
                    dashdict.put("I", PdfNumber.valueOf(1));
                    break;
                case 9:
                    dict.remove("S");
                    dashdict.put("S", PdfName.valueOf("C"));
                    dashdict.put("I", PdfNumber.valueOf(2));
                    break;
                default:
                    dict.put("S", PdfName.valueOf("S"));
            }
        }
        // Only a plain Color can be stored. Any other paint clears the line colour.
        if (style.getLineColor() instanceof Color) {
            setColor((Color)style.getLineColor());
        } else {
            setColor(null);
        }
        if (style.getFillColor() instanceof Color) {
            // The fill colour is stored as the IC colour array; a non-Color fill removes IC.
            put("IC", new PdfArray((Color)style.getFillColor()));
        } else {
            remove("IC");
        }
        if (dict.isEmpty()) {
            remove("BS");
        } else {
            put("BS", dict);
        }
        if (dashdict.isEmpty()) {
            remove("BE");
        } else {
            put("BE", dashdict);
        }
        // Must run after BS and BE are written, because setShape calls getStyle and strokedBounds
        // reads the new width and form.
        setShape(shape);
        fireChange("style",null,style);
    }

// ------------------------------ Implementation methods ---------------------

    /*
     * Apply the transform to the coordinate arrays of this annotation
     * as well as to those handled by the superclass
     */
    @Override
    AffineTransform getPageTransform(PDFPage page) {
        // The superclass transform is also applied in place to the Vertices, L and InkList arrays,
        // one x,y pair at a time.
        AffineTransform at = super.getPageTransform(page);
        if (containsKey("Vertices")) {
            transformArray(getArray("Vertices"), at);
        }
        if (containsKey("L")) {
            transformArray(getArray("L"), at);
        }
        if (containsKey("InkList")) {
            PdfArray inkList = getArray("InkList");
            for (int i=0;i<inkList.length();i++) {
                transformArray(inkList.getArray(i), at);
            }
        }
        return at;
    }


    /**
     * pointSpacing serves both as the dot diameter and as the distance between dot centres along
     * the path. A spacing of zero returns the path unchanged.
     */
    private Shape dottedShape(Shape path, final float pointWeight,float pointSpacing) {
        if (pointSpacing == 0) {
            return path;
        }
        double[] floats = new double[6];
        double space = pointSpacing;

        double startX = 0, startY = 0, lastX = 0, lastY = 0, lastmove = 0;

        // The Area starts as the region of the path itself, and each dot is unioned into it.
        final Area dotpath = new Area(path);
        GeneralPath gp = new GeneralPath();

        PathIterator it = new FlatteningPathIterator(path.getPathIterator(null), 2);
        while (!it.isDone()) {
            int type = it.currentSegment(floats);
            // A moveTo resets the start and current points but not lastmove, so the dot spacing
            // carries across subpaths.
            if (type == PathIterator.SEG_MOVETO) {
                lastX = startX = floats[0];
                lastY = startY = floats[1];
            }
            // A close is handled as a line back to the subpath's start point.
            if (type == PathIterator.SEG_CLOSE) {
                floats[0] = startX;
                floats[1] = startY;
                type = PathIterator.SEG_LINETO;
            }
            if (type == PathIterator.SEG_LINETO) {
                double currentX = floats[0];
                double currentY = floats[1];
                double dx = currentX - lastX;
                double dy = currentY - lastY;
                double d = Math.sqrt(dx*dx + dy*dy);
                // Segments of 0.001 or less are skipped, which also avoids dividing by d.
                if (d > 0.001) {
                    double c = lastmove;
                    // Dots sit at distances c along the segment. Example: spacing 8 and a 20-unit
                    // segment give dots at 0, 8 and 16. The loop exits with c = 24, so lastmove =
                    // 4 and the next segment's first dot falls 4 units in.
                    for (;c<d;c+=space) {
                        if (c < 0) {
                            throw new IllegalStateException("AnnotationShape can't happen");
                        }
                        // Each dot is a circle of diameter pointSpacing centred on the point at
                        // distance c.
                        Ellipse2D.Double el = new Ellipse2D.Double(lastX + c/d*dx - pointSpacing/2f, lastY + c/d * dy - pointSpacing/2f, pointSpacing, pointSpacing);
                        dotpath.add(new Area(el));
                    }
                    lastmove = c-d;
                    lastX = currentX;
                    lastY = currentY;
                }
            }
            it.next();
        }
        // The united outline becomes the returned path, which replaces the shape for stroking.
        gp.append(dotpath.getPathIterator(null), false);
        return gp;
    }


    // Closed shapes with a cloudy border style are given a border of dots
    private  Shape decorateShape(Shape shape, PDFStyle pds) {
        
        // The shape is classified by subtypeOf, not by the stored Subtype, so Line, PolyLine and
        // Ink shapes are never decorated.
        String type = subtypeOf(shape);
        if (type.equals("Square") || type.equals("Circle") || type.equals("Polygon")) {
            int dotspacing = 0;
            if (pds.getFormStyle() == 8) {
                dotspacing = 1;
            } else if (pds.getFormStyle() == 9) {
                dotspacing = 2;
            }
            if (dotspacing != 0) {
                // Form 8 gives dots every 8 units and form 9 every 16 units.
                shape = dottedShape(shape,pds.getLineWeighting(),dotspacing*8);
            }
        }
        return shape;
    }        

    private Rectangle2D strokedBounds(Shape shape, PDFStyle pds) {
        float width = pds.getLineWeighting();
        // Ending points are taken before decoration, so they follow the real path ends and not the
        // dot outline.
        final String startEnding = getFirstLineEnding();
        final String endEnding = getLastLineEnding();
        final float[] startPoints = getEndingPoints(startEnding,shape,true);
        final float[] endPoints = getEndingPoints(endEnding,shape,false);
        shape = decorateShape(shape,pds);
        Shape lineShape = createEndingShape(startEnding,width,startPoints);
        Shape polygonShape = createEndingShape(endEnding,width,endPoints);
        // Butt caps add nothing beyond the path ends. Miter joins can push corners past half the
        // width, and the stroked outline includes that.
        BasicStroke bs = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);
        Rectangle2D bounds = bs.createStrokedShape(shape).getBounds2D();
        if (lineShape != null) {
            bounds = bounds.createUnion(bs.createStrokedShape(lineShape).getBounds2D());
        }
        if (polygonShape != null) {
            bounds = bounds.createUnion(bs.createStrokedShape(polygonShape).getBounds2D());
        }
        // Each side gets one unit of padding. Example: a line from (0,0) to (100,0) with width 2
        // and no endings strokes to x 0..100 and y -1..1, which padding turns into x -1..101 and y
        // -2..2.
        float pad = 1;
        if (pad != 0) {
            bounds.setRect(bounds.getMinX()-pad,bounds.getMinY()-pad,bounds.getWidth()+pad+pad,bounds.getHeight()+pad+pad);
        }
        return bounds;
    }
        
    // Update Rect, marking the annotation dirty if its size changed
    private void updateRect(Rectangle2D shape) {
        float[] crect = null;
        if (containsKey("Rect")) {
            crect = getArray("Rect").toFloatArray((float[])null);
        }
        float[] rect = new float[] { (float)shape.getMinX(), (float)shape.getMinY(), (float)shape.getMaxX(), (float)shape.getMaxY() };
        // The annotation is marked modified only when the width or height changes by more than 1
        // unit. Example: an old width of 100 and a new width of 100.5 does not count. A pure move
        // does not count either.
        if (crect == null || Math.abs(crect[2]-crect[0] - (rect[2]-rect[0])) > 1f || Math.abs(crect[3]-crect[1] - (rect[3]-rect[1])) > 1f) {
            setModified(true);
        }
        // The Rect is replaced every time, even when only its position changed.
        put("Rect", new PdfArray(rect));
        PDFPage page = getPage();
        if (page != null) {
            invalidate(page, false);
        }
        fireChange("rectangle", crect, rect);
    }

    /**
     * Rebuild the AnnotationShape's appearance dictionary, using the 
     * shape, line colour, fill colour and linestyle for the /AP dictionary.
     */
    @Override
    public synchronized void rebuild() {
        String type = getType();
        // Without a page there is no user transform to draw with. Without C or IC there is nothing
        // to paint. A Line has no interior, so it also needs C.
        if (getPage() == null) {
            return;
        } else if (!containsKey("C") && !containsKey("IC")) {
            return;
        } else if (type.equals("Line") && !containsKey("C")) {
            return;
        }
        Shape shape = getShape();
        if (shape == null) {
            return;
        }
        PDFStyle pds = getStyle();
        float width = pds.getLineWeighting();
        // Decoration happens in user space before the page transform, so the drawing lines up with
        // Rect, which is in page space and becomes BBox.
        shape = getPage().getUserTransform().createTransformedShape(decorateShape(shape,pds));
        final String startEnding = getFirstLineEnding();
        final String endEnding = getLastLineEnding();
        // Endings come from the decorated page-space shape that is about to be drawn.
        final float[] startPoints = getEndingPoints(startEnding,shape,true);
        final float[] endPoints = getEndingPoints(endEnding,shape,false);

        Shape lineShape = createEndingShape(startEnding,width,startPoints);
        Shape polygonShape = createEndingShape(endEnding,width,endPoints);
        PDFCanvas canvas = new PDFCanvas (0,0);
        
        // Squares and circles without a cloudy border are drawn directly, everything else as a path
        if (pds.getFormStyle() != 8 && pds.getFormStyle() != 9 && (getType().equals("Square") || getType().equals("Circle"))) {
            Rectangle2D bounds = shape.getBounds2D();
            canvas.setStyle(pds);
            // The edges are inset by half the line width so that the stroke stays inside the
            // bounds. Example: bounds 0..100 with width 4 give edges at 2 and 98.
            float stroffset = width/2f; 
            float l = (float)bounds.getMinX() + stroffset;
            float t = (float)bounds.getMinY() + stroffset;
            float r = (float)bounds.getMaxX() - stroffset;
            float b = (float)bounds.getMaxY() - stroffset;
            if (type.equals("Square")) {
                canvas.drawRectangle(l,t,r,b);
            } else {
                canvas.drawEllipse(l,t,r,b);
            }
        } else {
            PDFStyle shapeStyle = pds;
            // Open shapes have no interior, so their fill is cleared.
            if (type.equals("PolyLine") || type.equals("Line") || type.equals("Ink")) {
                PDFStyle inkstyle = new PDFStyle(pds);
                inkstyle.setFillColor(null);
                shapeStyle = inkstyle;
            }
            if (type.equals("Ink")) {
                // Ink strokes are redrawn as splines through their flattened points.
                shape = smoothPath(shape);
            }
            canvas.setStyle(shapeStyle);
            canvas.drawShape(shape);
            // pds is a fresh object built by getStyle, so clearing its dash affects only the
            // endings drawn below, which come out solid.
            pds.setLineDash(null, 0F);
            if (lineShape != null) {
                PDFStyle lineStyle = pds;
                // An ending keeps the fill only when it is one of the filled kinds, such as
                // ClosedArrow.
                if (!isFilledEnding(startEnding)) {
                    PDFStyle linestyle = new PDFStyle(pds);
                    linestyle.setFillColor(null);
                    lineStyle = linestyle;
                }
                canvas.setStyle(lineStyle);
                canvas.drawShape(lineShape);
            }
            if (polygonShape != null) {
                PDFStyle polyStyle = pds;
                if (!isFilledEnding(endEnding)) {
                    PDFStyle linestyle = new PDFStyle(pds);
                    linestyle.setFillColor(null);
                    polyStyle = linestyle;
                }
                canvas.setStyle(polyStyle);
                canvas.drawShape(polygonShape);
            }
        }
        canvas.flush();
        // BBox is the Rect, so the appearance uses page-space coordinates directly.
        canvas.put("BBox", getArray("Rect"));
        TypedDictionary ap = new TypedDictionary();
        ap.put("N",canvas);
        put("AP",ap);
        // The superclass rebuild runs after AP is in place.
        super.rebuild();
    }

    /**
     * Returns [x0,y0,x1,y1], where (x1,y1) is the end that carries the ending and (x0,y0) is its
     * neighbour, which gives the direction. "None" or null returns null. The first coordinate pair
     * of each segment is used.
     */
    private static float[] getEndingPoints(String ending, Shape shape, boolean isStart) {
        if (ending == null || ending.equals("None")) {
            return null;
        }

        float[] ret = new float[4];
        float[] floats = new float[6];
        PathIterator it = shape.getPathIterator(null);
        // For the start, the first point goes into slots 2 and 3 and the second into slots 0 and
        // 1, so the ending points backward along the path.
        int index = isStart ? 2 : 0;
        int other = 2-index;
        it.currentSegment(floats);
        ret[index] = floats[0];
        ret[index+1] = floats[1];
        it.next();
        it.currentSegment(floats);
        ret[other] = floats[0];
        ret[other+1] = floats[1];
        it.next();
        // For the end, the pair slides along the path. Example: points A, B, C give [A,B], then
        // [B,C], so C is the tip and B its neighbour.
        if (!isStart) {
            while (!it.isDone()) {
                it.currentSegment(floats);
                ret[index] = ret[other];
                ret[index+1] = ret[other+1];
                ret[other] = floats[0];
                ret[other+1] = floats[1]; 
                it.next();
            }
        }
        return ret;
    }

    /**
     * co[2],co[3] is the tip and co[0],co[1] the neighbouring point. Null and unrecognised names,
     * including "None", give null. co is read only inside a matched branch, so a null co with
     * "None" does no harm.
     */
    static Shape createEndingShape(String type, float weight, float[] co) {
        if (type == null) {
            return null;
        }
        if (type.equals("Square")) {
            double angle = arrowAngle(co);
            // The half-diagonal is 2.5 times the line weight, with a minimum of 2.5. Example:
            // weight 1 gives 2.5, and weight 2 gives 5.
            double length = weight * 2.5;
            if (length < 2.5) length = 2.5;
            // arrowAngle only returns angles between -90° and 90°, so a line heading left gets the
            // same angle as one heading right. Negating the length mirrors the offsets to restore
            // the direction.
            length = co[2]-co[0] >= 0 ? length : -length;

            // Corners placed at 45°, 135°, 225° and 315° from the line give a square centred on
            // the tip, with sides parallel and perpendicular to the line.
            angle += Math.toRadians(45);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            float offx1 = (float)(Math.cos(angle+Math.toRadians(90))*length);
            float offy1 = (float)(Math.sin(angle+Math.toRadians(90))*length);
            float offx2 = (float)(Math.cos(angle+Math.toRadians(180))*length);
            float offy2 = (float)(Math.sin(angle+Math.toRadians(180))*length);
            float offx3 = (float)(Math.cos(angle+Math.toRadians(270))*length);
            float offy3 = (float)(Math.sin(angle+Math.toRadians(270))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            path.lineTo(co[2] - offx2, co[3] - offy2);
            path.lineTo(co[2] - offx3, co[3] - offy3);
            path.closePath();
            return path;
        } else if (type.equals("Circle")) {
            // The circle's radius is 2.5 times the weight, at least 1. It is centred on the tip
            // and has no direction.
            float length = weight*2.5f;
            if (length < 1) length = 1;
            return new Ellipse2D.Float(co[2]-length,co[3]-length,length*2,length*2);
        } else if (type.equals("Diamond")) {
            double angle = arrowAngle(co);
            double length = weight * 2.5;
            if (length < 2.5) length = 2.5;
            length = co[2]-co[0] >= 0 ? length : -length;

            // The corners lie at 0°, 90°, 180° and 270° from the line, so two sit on the line and
            // two across it.
            float offx0 = (float)(Math.cos(angle-Math.toRadians(180))*length); 
            float offy0 = (float)(Math.sin(angle-Math.toRadians(180))*length);
            float offx1 = (float)(Math.cos(angle-Math.toRadians(90))*length);
            float offy1 = (float)(Math.sin(angle-Math.toRadians(90))*length);
            float offx2 = (float)(Math.cos(angle)*length);
            float offy2 = (float)(Math.sin(angle)*length);
            float offx3 = (float)(Math.cos(angle+Math.toRadians(90))*length);
            float offy3 = (float)(Math.sin(angle+Math.toRadians(90))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            path.lineTo(co[2] - offx2, co[3] - offy2);
            path.lineTo(co[2] - offx3, co[3] - offy3);
            path.closePath();
            return path;
        } else if (type.equals("OpenArrow")) {
            // Barbs at ±30° from the line with length 10 times the weight. Example: a line from
            // (0,0) to (100,0) with weight 1 has barb ends at about (91.34,5) and (91.34,-5),
            // behind the tip at (100,0).
            double angle = arrowAngle(co);
            angle -= Math.toRadians(30);
            double length = 10 * (co[2]-co[0] >= 0 ? weight : -weight);

            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            float offx1 = (float)(Math.cos(angle+Math.toRadians(60))*length);
            float offy1 = (float)(Math.sin(angle+Math.toRadians(60))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2],co[3]);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            return path;
        } else if (type.equals("ClosedArrow")) {
            double angle = arrowAngle(co);
            angle -= Math.toRadians(30);
            double length = 10 * (co[2]-co[0] >= 0 ? weight : -weight);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            float offx1 = (float)(Math.cos(angle+Math.toRadians(60))*length);
            float offy1 = (float)(Math.sin(angle+Math.toRadians(60))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2],co[3]);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            path.closePath();
            return path;
        } else if (type.equals("Butt")) {
            double angle = arrowAngle(co);
            angle -= Math.toRadians(90);
            // A segment perpendicular to the line, reaching 2.5 times the weight on each side of
            // the tip.
            double length = 2.5 * (co[2]-co[0] >= 0 ? weight : -weight);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2] + offx0, co[3] + offy0);
            return path;
        } else if (type.equals("ROpenArrow")) {
            double angle = arrowAngle(co);
            angle -= Math.toRadians(30);
            // The sign of the length is swapped compared with OpenArrow, so the barbs open forward
            // past the tip.
            double length = 10 * (co[2]-co[0] >= 0 ? -weight : weight);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            float offx1 = (float)(Math.cos(angle+Math.toRadians(60))*length);
            float offy1 = (float)(Math.sin(angle+Math.toRadians(60))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2],co[3]);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            return path;
        } else if (type.equals("RClosedArrow")) {
            double angle = arrowAngle(co);
            angle -= Math.toRadians(30);
            double length = 10 * (co[2]-co[0] >= 0 ? -weight : weight);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            float offx1 = (float)(Math.cos(angle+Math.toRadians(60))*length);
            float offy1 = (float)(Math.sin(angle+Math.toRadians(60))*length);

            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2],co[3]);
            path.lineTo(co[2] - offx1, co[3] - offy1);
            path.closePath();
            return path;
        } else if (type.equals("Slash")) {
            double angle = arrowAngle(co);
            // A segment through the tip, turned 120° from the line direction, reaching 2.5 times
            // the weight on each side.
            angle -= Math.toRadians(120);
            double length = 2.5 * (co[2]-co[0] >= 0 ? weight : -weight);
            float offx0 = (float)(Math.cos(angle)*length); 
            float offy0 = (float)(Math.sin(angle)*length);
            GeneralPath path = new GeneralPath();
            path.moveTo(co[2] - offx0, co[3] - offy0);
            path.lineTo(co[2] + offx0, co[3] + offy0);
            return path;
        }

        // Reached for "None" and any other unrecognised name.
        return null;
    } 

    private static double arrowAngle(float[] co) {
        float dx = co[2] - co[0];
        float dy = co[3] - co[1];
        // The arctangent of the slope lies in (-π/2, π/2). For a vertical line, float division
        // gives an infinite slope and atan returns ±π/2. The caller's length sign supplies the
        // left or right direction.
        double angle = Math.atan(dy/dx);
        return angle;
    }

    /*
     * Smooth out a path by replacing each of its flattened subpaths
     * with a spline through the points of that subpath.
     */
    private static GeneralPath smoothPath(Shape shape) {
        GeneralPath path = (shape instanceof GeneralPath) ? (GeneralPath)shape : new GeneralPath(shape);
        GeneralPath generalPath = new GeneralPath();
        float[] floats = new float[6];
        ArrayList 	list = new ArrayList();
        // A flattening iterator yields only moveTo, lineTo and close, so the curve branch below is
        // not reached by curved input.
        PathIterator it = new FlatteningPathIterator(path.getPathIterator(null),1);
        while (!it.isDone()) {
            int type = it.currentSegment( floats );
            switch(type) {
                case PathIterator.SEG_CLOSE: {
                    // A close joins the points back to the first point of the subpath. A close on
                    // a subpath with one point or none throws.
                    if (list.size() > 1) {
                        // Join it up...
                        list.add(list.get(0));
                        break;
                    }
                    throw new IllegalStateException("Curve?"+type);
                }
                case PathIterator.SEG_MOVETO: {
                    // Each moveTo first emits the points collected so far. On the first moveTo the
                    // list is empty, createSplineShape returns null, and nothing is appended.
                    if (list != null) {
                        Shape spline = createSplineShape((Point2D.Float[])list.toArray(new Point2D.Float[list.size()]));
                        if (spline != null) {
                            generalPath.append(spline, false);
                        }
                    }
                    list = new ArrayList();
                    list.add(new Point2D.Float(floats[0],floats[1]));
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    list.add(new Point2D.Float(floats[0],floats[1]));
                    break;
                }
                default: {
                    throw new IllegalStateException("Curve?"+type);
                }
            }
            it.next();
        }
        // Emits the points of the last subpath, which no moveTo follows.
        if (list != null) {
            Shape spline = createSplineShape((Point2D.Float[])list.toArray(new Point2D.Float[list.size()]));
            if (spline != null) {
                generalPath.append(spline, false);
            }
        }
        return generalPath;
    }
    
    // Build a smooth cubic spline through the knots, drawn as short line segments
    private static Shape createSplineShape(Point2D.Float[] knots) {
        // Fewer than two knots give null, and exactly two give a straight line.
        int n;
        if ((n = knots.length) < 2)  return null;
        if (n == 2) return new Line2D.Float(knots[0],knots[1]);

        // From here n is the number of segments, one less than the number of knots.
        n--;
        GeneralPath path = new GeneralPath();
        double[] px = new double[n+1];  
        double[] ly = new double[n+1];
        double[] my = new double[n+1];
        double[] lx = new double[n+1];
        double[] mx = new double[n+1];

        // lx holds the forward-elimination factors of a tridiagonal system with diagonal 2, 4, …,
        // 4, 2 and off-diagonals 1. Example: three knots (n=2) give lx = 0.5, 2/7 and 7/12.
        lx[0] = 0.5;
        for (int i=1;i<n;i++) {
          lx[i] = 1 / (4 - lx[i-1]);
        }
        lx[n] = 1 / (2 - lx[n-1]);

        // The right-hand sides are three times the knot differences. Forward elimination leaves
        // them in mx for x and in ly for y.
        mx[0] = 3*(knots[1].getX()-knots[0].getX()) * lx[0];
        ly[0] = 3*(knots[1].getY()-knots[0].getY()) * lx[0];
        for (int i=1;i<=n;i++) {
          mx[i] = (3*(knots[i==n?i:i+1].getX()-knots[i-1].getX()) - mx[i-1])*lx[i];
          ly[i] = (3*(knots[i==n?i:i+1].getY()-knots[i-1].getY()) - ly[i-1])*lx[i];
        }

        // Back substitution leaves the slope at each knot in px for x and in my for y.
        px[n] = mx[n];
        my[n] = ly[n];
        for (int i=n-1;i>=0;i--) {
          px[i] = mx[i] - lx[i]*px[i+1];
          my[i] = ly[i] - lx[i]*my[i+1];
        }
        path.moveTo((float)knots[0].getX(),(float)knots[0].getY());
        for (int i=0;i<n;i++) {
          // Each segment is a cubic in t whose value and slope match both of its knots: value a,
          // slope b, and c and d chosen to meet the next knot.
          final double ax = knots[i].getX();
          final double bx = px[i];
          final double cx = 3*(knots[i+1].getX()-knots[i].getX()) - 2*px[i] - px[i+1];
          final double dx = 2*(knots[i].getX()-knots[i+1].getX()) + px[i] + px[i+1];
          final double ay = knots[i].getY();
          final double by = my[i];
          final double cy = 3*(knots[i+1].getY()-knots[i].getY()) - 2*my[i] - my[i+1];
          final double dy = 2*(knots[i].getY()-knots[i+1].getY()) + my[i] + my[i+1];
          // Each cubic is evaluated in Horner form at t steps of 0.1, so every segment is drawn as
          // about ten short lines.
          for (double t=0;t<=1;t+= .1) {
            float x2 = (float)(((dx*t + cx) * t + bx) * t + ax);
            float y2 = (float)(((dy*t + cy) * t + by) * t + ay);
            path.lineTo(x2,y2);
          }
        }
        return path;
    }
}
