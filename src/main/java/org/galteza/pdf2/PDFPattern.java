package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.galteza.util.ShadablePaint;
import org.galteza.util.ShadablePaintFactory;

/**
 * <p>A tiling pattern, which repeats the content of a canvas over the area
 * of a shape filled with it.</p>
 * <p>Patterns can be created from an existing <code>PDFCanvas</code>, or by name.
 * A named pattern is loaded from the file "resources/patterns/patterns/<i>name</i>.properties"
 * or, if that file does not exist, from the <code>ResourceBundle</code> of that name.
 * The bundle gives the width of the pattern cell in the "width" property, the height
 * in the "height" property and the content of the cell, as PDF drawing commands,
 * in the "action" property.</p>
 * <p>The "Stripe" pattern takes a parameter appended to its name, giving the
 * angle in degrees away from the horizontal at which the stripes are drawn.
 * The stripes are filled with the foreground color; if a background color is given,
 * the background is filled with it, otherwise it is left transparent.</p>
 */
public final class PDFPattern implements Paint, ShadablePaint {
    
    private PDFCanvas canvas;
    private String name; // Used by getShaded()
    private Color foregroundColor,backgroundColor; 
    private float minX,maxX,minY,maxY;
    
    /**
     * Construct a pattern from a canvas.
     * <p>If the size of the canvas matches the area given by the x1,y1,x2,y2 values,
     * the canvas itself is used for the pattern. Otherwise a new canvas of that size is created
     * and the original canvas scaled and drawn onto it, so the original must
     * be fully formed before using it to create the pattern.</p>
     */
    public PDFPattern(PDFCanvas canvas,float x1,float y1,float x2,float y2) {
        // No swap is done here, so x1,y1 must be the lower corner for w and h to be the cell size.
        float w=x2-x1, h=y2-y1;
        // Sizes within 0.01 count as equal. The caller's canvas is then turned into the pattern
        // itself and gets the pattern keys written into it.
        if (Math.abs(w-canvas.getWidth())<0.01 && Math.abs(h-canvas.getHeight())<0.01) { // Same size, use it directly
            this.canvas=initPatternCanvas(canvas, x1, y1);
        } else { // Scale it
            // Any other size makes a new w by h cell and scales the whole source canvas to fill
            // it.
            this.canvas=new PDFCanvas(w,h);
            initPatternCanvas(this.canvas, x1, y1);
            this.canvas.drawCanvas(canvas, 0,0,w,h);
            this.canvas.flush();
        }
    }
    
    public PDFPattern(String name,float x1,float y1,float x2,float y2,Color fg,Color bg) throws MissingResourceException {
        // Corners are put in order so w and h are never negative. The stored bounds keep this
        // order too.
        if (x1>x2) { float t=x1; x1=x2; x2=t; }
        if (y1>y2) { float t=y1; y1=y2; y2=t; }
        float w = x2-x1;
        float h = y2-y1;
        ResourceBundle b;
        if (name.startsWith("Stripe")) {
            // The text after "Stripe" must be an integer. "Stripe" on its own makes parseInt throw
            // NumberFormatException. Adding 720 keeps the remainder non-negative down to -720. For
            // example, "Stripe-30" gives 690%180 = 150.
            int angle = (720+Integer.parseInt(name.substring(6)))%180;
            float step = w+h;
            float sign = 1f;
            float[] x = new float[4];
            float[] y = new float[4];
            // Angles past 90 are mirrored and the y direction is flipped. For example, 150 becomes
            // 30 with sign -1.
            if (angle>90) { angle=180-angle; sign=-sign; }
            // Angles within 5 degrees of 0 or 90 snap to it. This avoids the branch that divides
            // by cos and tan.
            if (angle>85) angle=90;
            if (angle<5) angle=0;
            float sin = (float)Math.sin(angle*Math.PI/180);
            float cos = (float)Math.cos(angle*Math.PI/180);
            float sh;
            // At 0 or 90 degrees the cell is a square with side w+h.
            if (angle==90 || angle==0) {
                sh = step;
            } else {
                // Worked example at 30 degrees with w=h=10: step = 20/0.866 ≈ 23.09, and sh =
                // 23.09/tan30 ≈ 40.0.
                step /= cos;
                sh = (float)(step / Math.tan(angle*Math.PI/180));
            }
            // len is half the length of the band. It is made long enough to cross the whole cell.
            float len = step+sh;
            float xoff = 0;
            // Mirrored stripes run downward, so they start one cell height up.
            float yoff = sign<0 ? sh : 0;
            // These four corners form a band w wide and 2*len long, centred on (xoff,yoff),
            // running along (sin, sign*cos).
            x[0] = xoff + sin*len + cos*w/2;
            x[1] = xoff + sin*len - cos*w/2;
            x[2] = xoff - sin*len - cos*w/2;
            x[3] = xoff - sin*len + cos*w/2;
            y[0] = yoff + sign*cos*len - sign*sin*w/2;
            y[1] = yoff + sign*cos*len + sign*sin*w/2;
            y[2] = yoff - sign*cos*len + sign*sin*w/2;
            y[3] = yoff - sign*cos*len - sign*sin*w/2;
            StringBuilder sb = new StringBuilder();
            // The band is drawn three times, one cell apart. Parts that cross a cell edge reappear
            // on the other side, so the tiles join without gaps.
            for (int t=-1;t<2;t++) {
                for (int i=0;i<4;i++) {
                    float xx,yy;
                    // Steep bands repeat vertically by the cell height. All others repeat
                    // horizontally by the cell width.
                    if (angle>45 && angle<135) {
                        xx = x[i];
                        yy = y[i]+sh*t;
                    } else {
                        xx = x[i]+step*t;
                        yy = y[i];
                    }
                    // Each band is a moveto followed by three linetos. "f" fills it with the
                    // current fill colour.
                    sb.append(xx).append(' ').append(yy).append(i==0 ? " m " : " l ");
                }
                sb.append("f\n");
            }
            // The stripe cell replaces the requested size. The bundle gives the same width and
            // height, so the scale below is 1.
            w = step;
            h = sh;
            b = new ContentsBundle(new String[][] {
                {"width",Float.toString(step)},
                {"height",Float.toString(sh)},
                {"action",sb.toString()}
            });
        } else {
            // There is no leading slash, so the path resolves against this class's package.
            InputStream in = getClass().getResourceAsStream("resources/patterns/patterns/"+name+".properties");
            if (in!=null) {
                try {
                    b = new PropertyResourceBundle(in);
                } catch (IOException e) {
                    throw PdfObject.wrap(e);
                } finally {
                    // A failure while closing is ignored. The bundle has already been read or the
                    // exception is already on its way out.
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                }
            } else {
                // This throws MissingResourceException when no bundle of that name exists.
                b = ResourceBundle.getBundle(name);
            }
        }
        canvas = initPatternCanvas(new PDFCanvas(w,h), x1, y1);
        canvas.save();
        // The bundle's width and height define its own drawing units. For example, a width of 8 in
        // a 16-wide cell scales x by 2.
        float oa = Float.parseFloat(b.getString("width"));
        float oh = Float.parseFloat(b.getString("height"));
        canvas.transform(AffineTransform.getScaleInstance(w/oa,h/oh));
        PDFStyle s = new PDFStyle();
        // The background is only painted when bg is given. It is drawn in bundle units because the
        // scale is already applied.
        if (bg!=null) {
            s.setFillColor(bg);
            canvas.setStyle(s);
            canvas.drawRectangle(0,0,oa,oh);
        }
        s.setFillColor(fg);
        canvas.setStyle(s);
        // The action text is raw PDF operators. It fills with fg, which the style just set.
        canvas.rawWrite(b.getString("action"));
        // Name, colours and bounds are kept so getShaded can rebuild the pattern.
        this.name=name;
        this.foregroundColor = fg;
        this.backgroundColor = bg;
        this.minX = x1;
        this.minY = y1;
        this.maxX = x2;
        this.maxY = y2;
        // This restore pairs with the save above and undoes the scale.
        canvas.restore();
        canvas.flush();
    }
    
    /**
     * Turns a canvas into a tiling pattern: type 1 pattern, coloured paint type 1, constant
     * spacing tiling type 1. Steps equal to the BBox make the cells abut exactly.
     */
    private PDFCanvas initPatternCanvas(PDFCanvas canvas,float x1,float y1) {
        float w=canvas.getWidth(),h=canvas.getHeight();
        canvas.put("Type",PdfName.valueOf("Pattern"));
        canvas.remove("FormType");
        canvas.put("PatternType",PdfNumber.valueOf(1));
        canvas.put("PaintType",PdfNumber.valueOf(1));
        canvas.put("TilingType",PdfNumber.valueOf(1));
        canvas.put("BBox",new PdfArray(0f,0f,w,h));
        canvas.put("XStep",PdfNumber.valueOf(w));
        canvas.put("YStep",PdfNumber.valueOf(h));
        // A Matrix is only written when the origin is offset. It moves the first tile to x1,y1.
        if (x1==0 && y1==0) {
            return canvas;
        } else {
            canvas.put("Matrix",new PdfArray(1f,0f,0f,1f,x1,y1));
            return canvas;
        }
    }
    
    /**
     * Returns the actual canvas for this pattern
     */
    PDFCanvas getCanvas() { return canvas; }

    /**
     * Transparency mode, <code>Transparency.OPAQUE</code> when an opaque background color
     * was given, otherwise <code>Transparency.TRANSLUCENT</code>
     */
    public int getTransparency() { return backgroundColor!=null && backgroundColor.getAlpha()==255 ? Transparency.OPAQUE : Transparency.TRANSLUCENT; }
    
    /**
     * Not supported.
     */
    public PaintContext createContext(ColorModel cm,Rectangle deviceBounds,Rectangle2D userBounds,AffineTransform xform,RenderingHints hints) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Set the pattern matrix. If transform is null, the matrix is removed.
     */
    public void setTransform(AffineTransform xform) {
        // This replaces the whole Matrix, including any x1,y1 offset set at construction.
        if (xform==null)
            canvas.remove("Matrix");
        else
            canvas.put("Matrix",new PdfArray(xform));
    }
    
    // ResourceBundle backed by a fixed array of contents
    private static class ContentsBundle extends ListResourceBundle {
        private Object[][] contents;
        public ContentsBundle(String[][] contents) {
            this.contents=contents;
        }
        public Object[][] getContents() { return contents; }
    }

    /**
     * Construct a "brightness clone" - a new Pattern clone, with the foreground
     * and background color adjusted with <code>ShadablePaintFactory.getInstance(color).getShaded(brightness,blend,blendcolor)</code>.
     * A pattern not created by name returns itself.
     * @see ShadablePaint
     * @see ShadablePaintFactory
     */
	public Paint getShaded(float brightness,float blend,float blendcolor) {
        // Patterns built from a canvas have no name and cannot be rebuilt.
        if (name==null)
            return this;
		Color b = (Color)ShadablePaintFactory.getInstance(backgroundColor).getShaded(brightness,blend,blendcolor);
		Color f = (Color)ShadablePaintFactory.getInstance(foregroundColor).getShaded(brightness,blend,blendcolor);
        // Stripe geometry is recomputed from the stored name and bounds.
        return new PDFPattern(name,minX,minY,maxX,maxY,f,b);
    }
    
    /**
     * Same as {@link #getShaded(float,float,float)}.
     * @see ShadablePaint
     * @see ShadablePaintFactory
     */
    public PDFPattern brightnessClone(float opac,float darkside,float lightside) {
        // Arguments pass in order as brightness, blend and blendcolor.
        return (PDFPattern)getShaded(opac,darkside,lightside);
    }
        
    public String toString() {
        return canvas.toString();
    }
}
