package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * <p>
 * The <b>AnnotationMarkup</b> contains annotations intended to appear on top of
 * text - either underlining it in some way, or highlighting it.
 * 
 */
public class AnnotationMarkup extends PDFAnnotation {
  
    AnnotationMarkup(TypedDictionary dict) {
        super(dict);
    }
   
    /**
     * Create a new annotation. The type must be one of the following:
     * <dl>
     * <dt><code>Highlight</code></dt><dd>Highlight the following text</dd>
     * <dt><code>Underline</code></dt><dd>Underline the following text</dd>
     * <dt><code>StrikeOut</code></dt><dd>Strike through the text</dd>
     * <dt><code>Squiggly</code></dt><dd>Display the text with a squiggly line underneath it</dd>
     * </dl>
     * The color is initially set to yellow.
     * @param type the type of the <code>AnnotationMarkup</code>
     */
    public AnnotationMarkup(String type) {
        super(type);
        // The check runs after the superclass has been built from the type, so a bad type still
        // throws. Names are matched exactly and are case-sensitive.
        if (!"Highlight".equals(type) && !"Underline".equals(type) && !"StrikeOut".equals(type) && !"Squiggly".equals(type)) {
            throw new IllegalArgumentException("Type must be Highlight, Underline, Squiggly or StrikeOut");
        }
        setColor(Color.yellow);
    }
    
    /** 
     * Return <code>Highlight</code> if this is a highlight, <code>Underline</code> if it's an underline, <code>StrikeOut</code> if
     * it's a strike-out, or <code>Squiggly</code> if its the squiggly line
     * @return the type, as above
     */
    @Override
    public String getType() {
        return getName("Subtype").stringValue();
    }

    /**
     * Set the highlighted area on the page. Calls {@link #setCorners(float[])}, but this is a 
     * more convenient way to enter the corners of a single area.
     * @param x1 the x coordinate of the top edge, start corner
     * @param y1 the y coordinate of the top edge, start corner
     * @param x2 the x coordinate of the top edge, end corner
     * @param y2 the y coordinate of the top edge, end corner
     * @param x3 the x coordinate of the bottom edge, start corner
     * @param y3 the y coordinate of the bottom edge, start corner
     * @param x4 the x coordinate of the bottom edge, end corner
     * @param y4 the y coordinate of the bottom edge, end corner
     * @see #setCorners(float[])
     */
    public void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        setCorners(new float[] { x1, y1, x2, y2, x3, y3, x4, y4 });
    }
    
    /**
     * Set the highlighted area on the current page. The array contains a set of 
     * coordinates for each area that is highlighted. Each group of coordinates contains
     * eight values consisting of the coordinates of the four corner points:
     * <dl>
     * <dt>0,1</dt><dd>the <code>x</code>, <code>y</code> coordinates of the top edge, start corner</dd>
     * <dt>2,3</dt><dd>the <code>x</code>, <code>y</code> coordinates of the top edge, end corner</dd>
     * <dt>4,5</dt><dd>the <code>x</code>, <code>y</code> coordinates of the bottom edge, start corner</dd>
     * <dt>6,7</dt><dd>the <code>x</code>, <code>y</code> coordinates of the bottom edge, end corner</dd>
     * </dl>
     * <p>
     * Any 'bowtie' shapes are untangled before the corners are written out.
     * </p><p>
     * If the annotation is on a page, the coordinates are transformed with
     * {@link PDFPage#getUserTransform} before being stored, and transformed back by
     * {@link #getCorners}, so calls to that method might not return exactly the same
     * values as passed in to this method. The passed array is modified by this method.
     * </p><p>
     * This method sets the {@link #getRectangle rectangle} to the bounding box
     * of the supplied area.
     * </p>
     * @param array the array of coordinates, a multiple of 8 long
     */
    public synchronized void setCorners(float[] array) {
        if (array.length % 8 != 0)
            throw new IllegalArgumentException("Corners array must be a multiple of 8 long");
        // Untangling happens first, so both the bounding box and QuadPoints use the untangled
        // order.
        AnnotationLink.untangleCorners(array);
        float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE;
        float x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
        // The bounding box comes from the coordinates before the page transform. It is passed to
        // setRectangle in the same space the caller used.
        for (int i=0;i<array.length;i+=2) {
            x1 = Math.min(x1, array[i]);
            x2 = Math.max(x2, array[i]);
            y1 = Math.min(y1, array[i+1]);
            y2 = Math.max(y2, array[i+1]);
        }
        
        PDFPage page = getPage();
        if (page != null) {
            // The transform is done in place, which changes the caller's array.
            page.getUserTransform().transform(array, 0, array, 0, array.length / 2);
        }
        
        PdfArray arr = new PdfArray(array.length);
        for (int i=0;i<array.length;i+=8) {
            // Bottom and top corners are swapped
            for (int j=0;j<8;j+=2) {
                // This maps j=0,2,4,6 to k=4,6,0,2. The stored order is therefore bottom-start,
                // bottom-end, top-start, top-end. A quad given as (0,10),(50,10),(0,0),(50,0) is
                // written as 0,0,50,0,0,10,50,10.
                int k = (j + 4) % 8;
                arr.add(PdfNumber.valueOf(array[i + k]));
                arr.add(PdfNumber.valueOf(array[i + k + 1]));
            }
        }
        // putEntry returns the previous value, which is reported as the old value of the change.
        PdfObject arr2 = put("QuadPoints", arr);
        float[] array2 = arr2 instanceof PdfArray ?  ((PdfArray)arr2).toFloatArray(null) : null;
        fireChange("corners", array2, array);
        // This calls the superclass directly, because this class's setRectangle calls setCorners
        // and would recurse.
        super.setRectangle(x1, y1, x2, y2);
    }    

    /**
     * Set the corners of the current area using a {@link Shape} object.
     * @param shape the shape
     * @see #setCorners(float[])
     */
    public void setCorners(Shape shape) {
        setCorners(toCorners(shape));
    }
    
    /**
     * Set the corners of this annotation to the given rectangle, by calling
     * {@link #setCorners setCorners}.
     * @param x1 the left coordinate of the rectangle
     * @param y1 the bottom coordinate of the rectangle
     * @param x2 the right coordinate of the rectangle
     * @param y2 the top coordinate of the rectangle
     */
    @Override
    public void setRectangle(float x1, float y1, float x2, float y2) {
        // The rectangle becomes one quadrilateral, so QuadPoints and Rect stay consistent.
        setCorners(x1, y1, x2, y1, x1, y2, x2, y2);
    }
    
    /**
     * Return the current set of corners.
     * If no <code>QuadPoints</code> entry is set, the corners of the
     * {@link #getRectangle current rectangle} are returned.
     * @return the currently set corners, or <code>null</code> if neither <code>QuadPoints</code>
     * or <code>Rect</code> are set.
     * @see #setCorners(float[])
     */
    public synchronized float[] getCorners() {
        PdfArray arr = getArray("QuadPoints");
        if (arr != null) {
            float[] array = new float[arr.length()];
            for (int i=0;i<array.length;i+=8) {
                // Bottom and top corners are swapped
                for (int j=0;j<8;j+=2) {
                    // Adding 4 twice is adding 8, so the same mapping undoes the swap made in
                    // setCorners.
                    int k = (j + 4) % 8;
                    array[i + k] = arr.getNumber(i + j).floatValue();
                    array[i + k + 1] = arr.getNumber(i + j + 1).floatValue();
                }
            }
            PDFPage page = getPage();
            if (page != null) {
                // The inverse transform can round, so values may differ slightly from those passed
                // to setCorners.
                page.getInverseUserTransform().transform(array, 0, array, 0, array.length / 2);
            }
            return array;
        } else if (containsKey("Rect")) {
            float[] rect = getRectangle();
            return new float[] { rect[0], rect[1], rect[2], rect[1], rect[0], rect[3], rect[2], rect[3] };
        }
        return null;
    }
    
    @Override
    AffineTransform getPageTransform(PDFPage page) {
        AffineTransform t = super.getPageTransform(page);
        if (containsKey("QuadPoints")) {
            transformArray(getArray("QuadPoints"), t);
        }
        return t;
    }

    /**
     * Rebuild the appearance stream of this annotation.
     */
    @Override
    public synchronized void rebuild() {
        float[] corners = getCorners();
        float[] rect = getRectangle();
        PDFPage page = getPage();
        // Without a page, rectangle, corners and color, the appearance is left unchanged.
        if (page != null && rect != null && corners != null && getColor() != null) {
            Rectangle2D.Float bbox = new Rectangle2D.Float(rect[0], rect[1], rect[2]-rect[0], rect[3]-rect[1]);
            AffineTransform transform = page.getUserTransform();
            // getCorners returns user coordinates, so they are transformed back to page space
            // before drawing.
            transform.transform(corners, 0, corners, 0, corners.length / 2);
            Rectangle2D bounds = transform.createTransformedShape(bbox).getBounds2D();
            float x = (float)bounds.getMinX();
            float y = (float)bounds.getMinY();
            String type = getType();
            
            // The canvas origin is the lower-left of the transformed bounds. Every point is offset
            // by -x, -y.
            PDFCanvas c = new PDFCanvas((float)bounds.getWidth(), (float)bounds.getHeight());
            PDFCanvas squiggle = null;
            PDFPattern pattern = null;
            PDFStyle style = new PDFStyle();
            if (type.equals("Highlight")) {
                style.setFillColor(getColor());
                c.setStyle(style);
            } else {
                style.setLineColor(getColor());
                if (type.equals("Squiggly")) {
                    // A single tile of the squiggly line, used as a pattern
                    float tilesize = (float)Math.sqrt(200);
                    squiggle = new PDFCanvas(tilesize, 10f);
                    squiggle.setStyle(style);
                    squiggle.pathMove(0, .5f);
                    squiggle.pathLine(squiggle.getWidth()/2, 9.5f);
                    squiggle.pathLine(squiggle.getWidth(), .5f);
                    squiggle.pathPaint();
                    squiggle.flush();
                    pattern = new PDFPattern(squiggle, 0, 0, squiggle.getWidth(), squiggle.getHeight());
                }
            }
          
          for (int i=0;i<corners.length;i+=8) {
            if (type.equals("Highlight")) { // Fill the quadrilateral
                // Corners 0, 2, 6, 4 go around the edge of the quad, so the fill does not cross
                // itself.
                c.pathMove(corners[i+0] - x, corners[i+1] - y);
                c.pathLine(corners[i+2] - x, corners[i+3] - y);
                c.pathLine(corners[i+6] - x, corners[i+7] - y);
                c.pathLine(corners[i+4] - x, corners[i+5] - y);
                c.pathClose();
                c.pathPaint();
            } else {
                // len is the distance from corner 0 to corner 4, the height of the quad.
                float len = (float)Math.abs(Math.sqrt((corners[i+5] - corners[i+1]) * (corners[i+5] - corners[i+1]) + (corners[i+4] - corners[i+0]) * (corners[i+4] - corners[i+0])));
                if (type.equals("Squiggly")) {
                    float wd1 = (float)Math.abs(Math.sqrt((corners[i+3] - corners[i+1]) * (corners[i+3] - corners[i+1]) + (corners[i+2] - corners[i+0]) * (corners[i+2] - corners[i+0])));
                    // For example, len 18 gives a squiggle band 4 high.
                    float height = len / 4.5f;
                    // The width is scaled so tiles keep their aspect ratio. With wd1 100 and
                    // height 4, the canvas is 250 wide, about 17.7 tiles.
                    PDFCanvas canv = new PDFCanvas(wd1/(height/squiggle.getHeight()), squiggle.getHeight());
                    PDFStyle style2 = new PDFStyle();
                    style2.setFillColor(pattern);
                    canv.setStyle(style2);
                    canv.drawRectangle(0, 0, canv.getWidth(), canv.getHeight());
                    canv.flush();
                    c.save();
                    // The origin is 15% of the way from corner 0 toward corner 4.
                    c.transform(1, 0, 0, 1, corners[i+0] + (corners[i+4] - corners[i+0]) * .15f - x, corners[i+1] + (corners[i+5] - corners[i+1]) * .15f - y);
                    // The rotation follows the angle of the edge from corner 0 to corner 2, in
                    // degrees, negated.
                    c.rotate(0, 0, Math.atan2(corners[i+3] - corners[i+1], corners[i+2] - corners[i+0]) / Math.PI * -180);
                    // The band spans from -height/2 to +height/2, centered on that line.
                    c.drawCanvas(canv, 0, height / -2f, wd1, height / 2f);
                    c.restore();
                } else {
                    // The line width scales with the quad height. For example, len 11 gives width
                    // 1.
                    style.setLineWeighting(len / 11f);
                    c.setStyle(style);
                    // The line is offset by frac along the corner 0 to corner 4 vector: 45% for
                    // StrikeOut, 15% for Underline.
                    float frac = type.equals("StrikeOut") ? .45f : .15f;
                    c.drawLine(corners[i+0] + (corners[i+4] - corners[i+0]) * frac - x, corners[i+1] + (corners[i+5] - corners[i+1]) * frac - y,
                               corners[i+2] + (corners[i+4] - corners[i+0]) * frac - x, corners[i+3] + (corners[i+5] - corners[i+1]) * frac - y);
                }
            }
          }
          c.flush();
          // This replaces any existing normal appearance.
          getDictionary("AP").put("N", c);
          super.rebuild();
        }
    }

    @Override
    synchronized PdfName getBlendMode() {
        // Multiply keeps the marked text visible through the highlight color.
        return getType().equals("Highlight") ? PdfName.valueOf("Multiply") : null;
    }
 
}
