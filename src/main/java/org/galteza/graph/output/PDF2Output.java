package org.galteza.graph.output;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardFont;

/**
 * <p>An implementation of <code>Output</code> that draws into a
 * <i>PDF</i> page using the PDF2 library.</p>
 * @see Output
 */
public class PDF2Output extends Output {
    
    private PDFPage page=null;
    private PDFStyle style;
    private Graph graph;
    private Paint paint;
    private float canvasX,canvasY,canvasWidth,canvasHeight,lineThickness,dashOn,dashOff,dashPhase;
    private Map fonts = new HashMap();

    /**
     * Create a PDF output for the specified PDFPage and the specified canvas
     * rectangle.
     * @param page The PDFPage the PDF2Output will draw into
     * @param x0 The x-coordinate of the one corner of the canvas
     * @param y0 The y-coordinate of the one corner of the canvas
     * @param x1 The x-coordinate of the other corner of the canvas
     * @param y1 The y-coordinate of the other corner of the canvas, which doesn't have to be above <code>y0</code>.
     */
    public PDF2Output(PDFPage page,float x0, float y0, float x1, float y1) {
        super();
        textAlign = 12;
        this.page = page;
        // Corners may come in any order: x0 = 100 and x1 = 20 give canvasX 20 and width 80.
        this.canvasX = Math.min(x1,x0);
        this.canvasY = Math.min(y0,y1);
        this.canvasWidth = Math.abs(x1-x0);
        this.canvasHeight = Math.abs(y0-y1);
        this.style = new PDFStyle();
    }

    public final boolean canRotate() { return true; } 
    public final boolean canPattern() { return true; } 

    /**
     * The graph is reachable through getGraph only while drawing. The final flush paints the last
     * joined path before returning.
     */
    public void render(Graph graph) {
        this.graph = graph;
        graph.toCanvas(this);
        flushPath();
        this.graph = null;
    }
    
    public Graph getGraph() {
        return graph;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(canvasX,canvasY),new Point(canvasX+canvasWidth,canvasY+canvasHeight));
    }

    /**
     * Lines already joined into the pending path are painted before the new weight applies.
     */
    public void setLineThickness(double thickness) {
        if(thickness != lineThickness) {
            flushPath();
        }
        this.lineThickness = (float)thickness;
    }

    public void setLineDash(double on,double off,double phase) {
        // A zero on or off length means a solid line, so all three values are cleared.
        if(on == 0 || off == 0) { phase=on=off=0; }
        // Wraps the phase into one dash period: on 3, off 2, phase 12 gives 2.
        if(on+off != 0) phase %= (on+off);
        if(on != dashOn || off != dashOff || phase != dashPhase) {
            flushPath();
        }
        this.dashOn = (float)on;
        this.dashOff = (float)off;
        this.dashPhase = (float)phase;
    }

    public void setColor(Paint paint) {
        // A null paint keeps the current colour. The pending path is flushed only on a real
        // change.
        if(paint != null && (this.paint==null || !this.paint.equals(paint))) {
            this.paint = paint;
            flushPath();
        }
    }

    /*
     * The pending line segment, which is joined with adjacent lines into a single path.
     * The sentinel values mark an empty end point.
     */
    private double pathX1=1.23809456E08,pathY1=-1.23456456E08,pathX2=1.23809456E08,pathY2=-1.23456456E08;
    /**
     * Pending state: both ends set means one segment stored but not yet sent to the page. A
     * sentinel start with a set end means an open path already sent, ending at the stored end.
     */
    private void flushPath() {
        if(pathX2 != 1.23809456E08 || pathY2 != -1.23456456E08) {
            if(pathX1 != 1.23809456E08 && pathY1 != -1.23456456E08) {
                page.pathMove(toFloatX(pathX1),toFloatY(pathY1));
                page.pathLine(toFloatX(pathX2),toFloatY(pathY2));
            }
            // Paints only if the page style has a line or fill colour. Otherwise the path is
            // discarded.
            if(style.getFillColor()==null && style.getLineColor()==null) {
                page.pathCancel();
            } else {
                page.pathPaint();
            }
            pathX1=pathX2=1.23809456E08;
            pathY1=pathY2=-1.23456456E08;
        }
    }
    
    public void line(double x1,double y1,double x2,double y2) {
        // The style is rebuilt on every call, so it always reflects the current colour, weight and
        // dash.
        style.setLineColor(paint);
        style.setFillColor(null);
        style.setLineWeighting(lineThickness);
        style.setLineDash(dashOn,dashOff,dashPhase);
        page.setStyle(style);
        // All four sentinels mean nothing is pending.
        if(pathX1==1.23809456E08 && pathX2==1.23809456E08 && pathY1==-1.23456456E08 && pathY2==-1.23456456E08) {
            // First line
            pathX1=x1;
            pathY1=y1;
            pathX2=x2;
            pathY2=y2;
        } else if(x1 == pathX2 && y1 == pathY2) {
            // Second adjacent line
            if(pathX1 != 1.23809456E08 && pathY1 != -1.23456456E08) {
                // A start point is present only while a single segment is stored, so it is sent to
                // the page before being extended.
                page.pathMove(toFloatX(pathX1),toFloatY(pathY1));
                page.pathLine(toFloatX(pathX2),toFloatY(pathY2));
            }
            page.pathLine(toFloatX(x2),toFloatY(y2));
            // Clearing the start marks the path as sent. Only its open end is kept for further
            // joins.
            pathX1=1.23809456E08;
            pathY1=-1.23456456E08;
            pathX2=x2;
            pathY2=y2;
        } else if(x2 == pathX2 && y2 == pathY2) {
            // Second adjacent line
            if(pathX1 != 1.23809456E08 && pathY1 != -1.23456456E08) {
                page.pathMove(toFloatX(pathX1),toFloatY(pathY1));
                page.pathLine(toFloatX(pathX2),toFloatY(pathY2));
            }
            // The new line ends at the shared point, so the path continues to its start point.
            page.pathLine(toFloatX(x1),toFloatY(y1));
            pathX1=1.23809456E08;
            pathY1=-1.23456456E08;
            pathX2=x1;
            pathY2=y1;
        } else if(x2 == pathX1 && y2 == pathY1) {
            // Second adjacent line
            if(pathX2 != 1.23809456E08 && pathY2 != -1.23456456E08) {
                // The stored segment is sent reversed, so the path ends at the shared point before
                // taking in the new line. For example, (0,0)-(1,1) then (2,0)-(0,0) gives the path
                // 1,1 to 0,0 to 2,0.
                page.pathMove(toFloatX(pathX2),toFloatY(pathY2));
                page.pathLine(toFloatX(pathX1),toFloatY(pathY1));
            }
            page.pathLine(toFloatX(x1),toFloatY(y1));
            pathX1=1.23809456E08;
            pathY1=-1.23456456E08;
            pathX2=x1;
            pathY2=y1;
        } else if(x1 == pathX1 && y1 == pathY1) {
            // Second adjacent line
            if(pathX2 != 1.23809456E08 && pathY2 != -1.23456456E08) {
                page.pathMove(toFloatX(pathX2),toFloatY(pathY2));
                page.pathLine(toFloatX(pathX1),toFloatY(pathY1));
            }
            page.pathLine(toFloatX(x2),toFloatY(y2));
            pathX1=1.23809456E08;
            pathY1=-1.23456456E08;
            pathX2=x2;
            pathY2=y2;
        } else {
            // A disconnected line
            flushPath();
            pathX1=x1;
            pathY1=y1;
            pathX2=x2;
            pathY2=y2;
        }
    }

    public void poly(String domain,double[] xArray,double[] yArray,int i){ 
        // Pending lines are painted first, so they come out in the order they were drawn.
        flushPath();
        if(paint != null) {
            style.setLineColor(null);
            style.setFillColor(paint);
            style.setLineWeighting(lineThickness);
            style.setLineDash(dashOn,dashOff,dashPhase);
            page.setStyle(style);
            float[] x = new float[i];
            float[] y = new float[i];
            for(int j=0;j<i;j++) {
                x[j] = toFloatX(xArray[j]);
                y[j] = toFloatY(yArray[j]);
            }
            page.drawPolygon(x,y);
        }
    }
    
    /**
     * Canvas coordinates go to the page unchanged, only narrowed to float.
     */
    private float toFloatX(double x) {
        return (float)x;
    }
    private float toFloatY(double y) {
        return (float)y;
    }

    /**
     * Add a mapping between a font (eg <code>"Helvetica"</code>) and
     * style (<code>Font.PLAIN</code> et al) and a PDFFont.
     * After calling this method <code>PDF2Output</code> will attempt to use the
     * associated <code>PDFFont</code> object with the specified style whenever the
     * specified font is requested.
     *
     * <p>If no mapping is found, the <i>StandardFont</i>s of the PDF2 library
     * will be used.</p>
     * @param fontname The name of the AWT font
     * @param fontstyle The style of the AWT font - <code>Font.PLAIN</code>, <code>Font.BOLD</code>, <code>Font.ITALIC</code> or <code>Font.BOLD|Font.ITALIC</code>
     * @param font The PDFFont object to use for the specified AWT style and font
     */
    public void setFontMap(String fontname,int fontstyle,PDFFont font) {
        // Keys are lower-cased: "Helvetica" with style 1 is stored as "helvetica 1".
        fonts.put(fontname.toLowerCase()+" "+fontstyle,font);
    }
    
    private PDFFont findFont(String fontname,int fontstyle) {
        int fkey = -1;
        String[] ttfonts = {"stsong","msung","mhei","heiseimin","heiseikakugo","hygothic","hysmyeongjo"};
        // Styles outside 0..3 fall back to 0.
        if(fontstyle < 0 || fontstyle > 3) fontstyle = 0;
        fontname = fontname.toLowerCase();
        if(fonts.containsKey(fontname+" "+fontstyle)) return (PDFFont)fonts.get(fontname+" "+fontstyle);
        // Interning lets the == tests below compare content against the string literals.
        String name = fontname.intern();
        // Families take blocks of four keys offset by style: serif 0..3, sans 4..7, monospaced
        // 8..11. Symbol and zapfdingbats ignore the style.
        if(name == "courier" || name == "monospaced") { fkey = 8+fontstyle; }
        if(name == "times" || name == "serif") { fkey = 0+fontstyle; }
        if(name == "helvetica" || name == "sansserif" || name == "sans-serif") { fkey = 4+fontstyle; }
        if(name == "symbol") fkey = 12;
        if(name == "zapfdingbats") fkey = 13;
        if(fkey >= 0) return new StandardFont(fkey);
        // A name in this list selects the StandardCJKFont with its position in the list.
        for(int i=0;i<ttfonts.length;i++)
        if(ttfonts[i] == name)
            return new StandardCJKFont(i,fontstyle);
        // Unknown names fall back to the sans block with the requested style.
        return new StandardFont(4+fontstyle);
    }
    
    public BoundingBox getTextBox(String text,Style style) {
        // This sets the shared style's font, which text() also relies on.
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        double x = this.style.getTextLeft(text);
        double y = this.style.getTextBottom(text);
        double w = this.style.getTextRight(text)-x;
        double h = this.style.getTextTop(text)-y;
        Point p = new Point(0,0);
        Point bl = getTextAnchor(x,y,w,h+y,style.getAlign());
        Point br = new Point(bl.x()+w,bl.y());
        Point tl = new Point(bl.x(),bl.y()+h);
        Point tr = new Point(tl.x()+w,tl.y());
        // The box is built at the origin, then each corner is rotated. The bounds of all four
        // corners cover any angle.
        tl = rotate(p,tl,style.getRotate());
        tr = rotate(p,tr,style.getRotate());
        br = rotate(p,br,style.getRotate());
        bl = rotate(p,bl,style.getRotate());
        return new BoundingBox(tl,tr).superset(new BoundingBox(bl,br));
    }
    
    public void text(String text,double x, double y,Style style) {
        flushPath();
        // Pending lines are flushed even when the text has no colour and nothing is drawn.
        if(style.getColor()==null) return;
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        this.style.setFillColor(style.getColor());
        this.style.setLineColor(null);
        page.setStyle(this.style);

        double x2 = this.style.getTextLeft(text);
        double y2 = this.style.getTextBottom(text);
        double width = this.style.getTextRight(text) - x2;
        double height = this.style.getTextTop(text)-y2;
        int align = style.getAlign();
        double rotate = style.getRotate();
        if(rotate!=0) {
            // Save first, so restore undoes only this rotation, which turns the page about the
            // text's own point.
            page.save();
            page.rotate(toFloatX(x),toFloatY(y),rotate);
        }
        // The anchor is found in the rotated frame, so alignment follows the text's direction.
        Point p = getTextAnchor(x,y,width,height+y2,align);
        page.drawText(text,toFloatX(p.x()),toFloatY(p.y()));
        if(rotate!=0) {
            page.restore();
        }
    }        
}
