package org.galteza.pdf2;

import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * An interface defining common methods shared between PDF, PDFPage and PDFCanvas, allowing
 * the objects to be drawn on or modified
 */
public interface PDFDrawable {
    /**
     * Flush any outstanding content
     */
    public void flush();
    
    /**
     * Write raw PDF content direct to the content stream.
     * @param rawcontent a string containing a series of PDF operators
     */
    public void rawWrite(String rawcontent);
    
    public void setStyle(PDFStyle style);
    
    public void drawLine(float x1,float y1,float x2,float y2);
    public void drawRectangle(float x1,float y1,float w,float h);
    public void drawRoundedRectangle(float x1,float y1,float w,float h, float radius);
    /**
     * x and y are parallel arrays, one point per index.
     */
    public void drawPolygon(float[] x, float[] y);
    public void drawCircle(float x,float y,float r);
    public void drawEllipse(float x,float y,float w,float h);
    public void drawEllipseArc(float x,float y,float w,float h, float startangle, float endangle);
    public void drawCircleArc(float x,float y,float r, float startangle, float endangle);
    public void drawShape(Shape shape);
    
    /**
     * Draw a {@link PDFGlyphVector}.
     * @param g the vector to draw
     * @param x the x-location to draw the baseline
     * @param y the y-location to draw the baseline
     */ 
    public void drawGlyphVector(PDFGlyphVector g, float x,float y);
    
    public void clipRectangle(float x1,float y1,float w,float h);
    public void clipRoundedRectangle(float x1,float y1,float w,float h, float radius);
    public void clipPolygon(float[] x, float[] y);
    public void clipEllipse(float x,float y,float w,float h);
    public void clipCircle(float x,float y,float r);
    public void clipShape(Shape shape);
    
    // These behave much like AWT paths, except direct to the PDF
    public void pathMove(float x,float y);
    public boolean pathLine(float x,float y);
    public boolean pathBezier(float x1,float y1,float x2,float y2,float x3,float y3);
    public boolean pathArc(float x,float y, float angle, float sweep);
    public boolean pathShape(Shape shape);
    public void pathClose();
    public void pathCancel();
    public void pathPaint(); 
    public void pathClipAndPaint(); // Paint and clip. Colour of clipping determined by setStyle()
    public void pathClip();
    
    public void save(); 
    public void restore(); 
    /**
     * cx is a float but cy is a double.
     */
    public void rotate(float angle, float cx, double cy);
    public void transform(AffineTransform at);
    /**
     * Arguments follow the order of the six-argument AffineTransform constructor: m00 m10 m01 m11
     * m02 m12.
     */
    public void transform(double m00, double m10, double m01, double m11, double m02, double m12);
    
    /**
     * Draw an image.
     * @param image the image to draw
     * @param x the start x coordinate
     * @param y the start y coordinate
     * @param w the width of the output
     * @param h the height of the output
     */
    public void drawImage(PDFImage image, float x, float y, float w, float h);
    
    /**
     * Draw a <code>PDFCanvas</code>, in an org.galteza.pdf2 translation of PDFs "Form XObject"
     * @param canvas the canvas to draw
     * @param x the start location to translate the origin of the canvas
     * @param y the start y location to translate the origin of the canvas
     * @param w the width to scale the contents of the canvas
     * @param h the height to scale the contents of the canvas
     */
    public void drawCanvas(PDFCanvas canvas, float x, float y, float w, float h);
    
    /**
     * Set the tagging state and attributes of the context the text is drawn in.
     * <p>Normal use of this method will call it with a tagname, draw its content, then call
     * {@link #endTag} to mark the end of the tagged block.
     */
    public void beginTag(String tagname, Map<String,Object> attr);
    
    /**
     * End the current tag.
     */
    public void endTag();
    
    /** 
     * Draw a LayoutBox at the given position.
     */ 
    public void drawLayoutBox(LayoutBox box, float x, float y);
    
    public void setMetaData(String xml);

    /**
     * Returns the default {@link ColorSpace} of the given type for this PDFDrawable.
     * @see #setDefaultColorSpace(int,ColorSpace)
     */
    public ColorSpace getDefaultColorSpace(int type);
    
    /**
     * Set the default colorspace of the given type to use for this PDFDrawable.
     * @see #getDefaultColorSpace(int)
     */
    public void setDefaultColorSpace(int type, ColorSpace colorspace);
    
    
}
