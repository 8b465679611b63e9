/*
 * Renders a Graph onto a rectangle of a PDF page, acting as the drawing target that Graph.toCanvas
 * calls back into during render. Line segments are buffered in the pathX/pathY fields so that
 * segments sharing an endpoint are chained into one PDF path. Any change of thickness, dash or
 * colour, and any polygon or text draw, first paints the pending path. Fonts are resolved from a
 * registered map, then from fixed family names to standard or CJK faces, with a default face as
 * fallback.
 */
package org.galteza.graph.output;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;
import org.galteza.pdf.ColorPattern;
import org.galteza.pdf.PDFFont;
import org.galteza.pdf.PDFPage;
import org.galteza.pdf.PDFStyle;
import org.galteza.pdf.StandardCJKFont;
import org.galteza.pdf.StandardFont;

/**
 * Write a Graph as PDF.
 * @see Graph
 */

public class PDFOutput extends Output {
    private PDFPage page=null;
    private PDFStyle style;
    private Graph graph;
    /**
     * Only these three Paint types get a line colour in line(); poly() hands any paint to the
     * fill.
     */
    private Paint paint; // Color, ColorPattern or GradientPaint
    /**
     * Kept normalised, so (canvasX, canvasY) is always the lower corner and both sizes are
     * non-negative.
     */
    private float canvasX, canvasY, canvasWidth, canvasHeight; // Drawable coordinates in PDF units
    private float lineThickness;
    private float dashOn,dashOff,dashPhase;
    /**
     * Keys are the lower-cased family, a space, then the style number, as built by setFontMap and
     * findFont.
     */
    private Map fontMap=new HashMap();

    /**
     * Render a Graph to the section of a PDFPage between (x1,y1) and (x2,y2).
     */

    public PDFOutput(PDFPage page,float x1,float y1,float x2,float y2) {
        this.textAlign = 12;
        this.page=page;
        // Corners may come in any order: x1=100, x2=20 gives canvasX=20 and canvasWidth=80.
        this.canvasX=Math.min(x1,x2);
        this.canvasY=Math.min(y1,y2);
        this.canvasWidth=Math.abs(x2-x1);
        this.canvasHeight=Math.abs(y1-y2);
        this.style=new PDFStyle();
    }
    public final boolean canRotate() { return true; }
    public final boolean canPattern() { return true; }

    /**
     * Render the graph to the PDF page.
     */

    public void render(Graph graph) {
        // The graph is held only while toCanvas runs, so getGraph returns null outside render.
        this.graph=graph;
	graph.toCanvas(this);
        // The last segments drawn may still be buffered, so they are painted here.
        flushPath();
	this.graph=null;
    }

    public Graph getGraph() {
        return graph;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(canvasX,canvasY),new Point(canvasX+canvasWidth,canvasY+canvasHeight));
    }

    public void setLineThickness(double t) {
        // The pending path is painted before the new thickness is stored, so it is not merged with
        // lines drawn at the new width.
        if (t!=lineThickness)
            flushPath();
        this.lineThickness=(float)t;
    }

    public void setLineDash(double on, double off, double phase) {
        // A zero on or off length means a solid line, stored as all three values zero.
        if(on==0||off==0) {
            on=off=phase=0;
        }
        // The phase is reduced to one period, e.g. on=3, off=2, phase=7 gives 2; the guard skips
        // the modulo when both lengths are zero.
        if(on+off!=0) phase=phase%(on+off);

        if(on!=dashOn||off!=dashOff||phase!=dashPhase) {
            flushPath();
        }

        dashOn=(float)on;
        dashOff=(float)off;
        dashPhase=(float)phase;
    }

    public void setColor(Paint paint) {
        // A null paint is ignored and the previous one stays; an equal paint causes no flush.
        if(paint!=null && (this.paint==null||!this.paint.equals(paint))) {
            this.paint=paint;
            flushPath();
        }
    }

    // Markers for "no pending path point" in the x and y coordinates
    private static final double NO_DATA_X = 1.23809456E08;
    private static final double NO_DATA_Y = -1.23456456E08;

    /**
     * With all four set, one segment is buffered but not yet written to the page; with only the
     * X1/Y1 pair cleared, the path is already written and open, ending at X2/Y2; with all four
     * cleared, nothing is pending.
     */
    private double pathX1 = NO_DATA_X;
    private double pathY1 = NO_DATA_Y;
    private double pathX2 = NO_DATA_X;
    private double pathY2 = NO_DATA_Y;
    private void flushPath() {
        // Nothing pending means nothing to paint.
        if(pathX2==NO_DATA_X && pathY2==NO_DATA_Y) {
            return;
        }
        // A lone buffered segment is written to the page only now, just before painting.
        if(pathX1!=NO_DATA_X && pathY1!=NO_DATA_Y) {
            page.pathMove(toPdfX(pathX1),toPdfY(pathY1));
            page.pathLine(toPdfX(pathX2),toPdfY(pathY2));
        }
        page.pathPaint();
        pathX1 = NO_DATA_X;
        pathY1 = NO_DATA_Y;
        pathX2 = NO_DATA_X;
        pathY2 = NO_DATA_Y;
    }

    public void line(double x1,double y1,double x2,double y2) {
        // The line colour comes from the paint: a Color is used as is, a ColorPattern gives its
        // background colour or black if that is null or throws, a GradientPaint gives its first
        // colour.
        if(paint==null||(paint instanceof Color))
            style.setLineColor((Color)paint);
        else if(paint instanceof ColorPattern) {
            Color color=null;
            try {
                color=((ColorPattern)paint).getBackgroundColor();
            } catch(Throwable e1) {
            }
            if(color==null)
                color=Color.black;
            style.setLineColor(color);
        } else if(paint instanceof GradientPaint)
            style.setLineColor(((GradientPaint)paint).getColor1());
        style.setFillColor(null);
        style.setLineWeighting(lineThickness);
        style.setLineDash(dashOn,dashOff,dashPhase);
        // The style is applied on every call, even when the segment only extends the current path.
        page.setStyle(style);

        if(pathX1==NO_DATA_X && pathX2==NO_DATA_X && pathY1==NO_DATA_Y && pathY2==NO_DATA_Y) {
            pathX1 = x1;
            pathY1 = y1;
            pathX2 = x2;
            pathY2 = y2;
        } else if(x1==pathX2 && y1==pathY2) { // line follows end of path
            if(pathX1!=NO_DATA_X && pathY1!=NO_DATA_Y) {
                page.pathMove(toPdfX(pathX1),toPdfY(pathY1));
                page.pathLine(toPdfX(pathX2),toPdfY(pathY2));
            }
            page.pathLine(toPdfX(x2),toPdfY(y2));
            pathX1=NO_DATA_X;
            pathY1=NO_DATA_Y;
            pathX2=x2;
            pathY2=y2;
        } else if(x2==pathX2 && y2==pathY2) { // line joins end of path
            if(pathX1!=NO_DATA_X && pathY1!=NO_DATA_Y) {
                page.pathMove(toPdfX(pathX1),toPdfY(pathY1));
                page.pathLine(toPdfX(pathX2),toPdfY(pathY2));
            }
            page.pathLine(toPdfX(x1),toPdfY(y1));
            pathX1=NO_DATA_X;
            pathY1=NO_DATA_Y;
            pathX2=x1;
            pathY2=y1;
        } else if(x2==pathX1 && y2==pathY1) { // line joins start of path
            if(pathX2!=NO_DATA_X && pathY2!=NO_DATA_Y) {
                page.pathMove(toPdfX(pathX2),toPdfY(pathY2));
                page.pathLine(toPdfX(pathX1),toPdfY(pathY1));
            }
            page.pathLine(toPdfX(x1),toPdfY(y1));
            pathX1=NO_DATA_X;
            pathY1=NO_DATA_Y;
            pathX2=x1;
            pathY2=y1;
        } else if(x1==pathX1 && y1==pathY1) { // line starts at start of path
            if(pathX2!=NO_DATA_X && pathY2!=NO_DATA_Y) {
                page.pathMove(toPdfX(pathX2),toPdfY(pathY2));
                page.pathLine(toPdfX(pathX1),toPdfY(pathY1));
            }
            page.pathLine(toPdfX(x2),toPdfY(y2));
            pathX1=NO_DATA_X;
            pathY1=NO_DATA_Y;
            pathX2=x2;
            pathY2=y2;
        } else {
            flushPath();
            pathX1=x1;
            pathY1=y1;
            pathX2=x2;
            pathY2=y2;
        }
    }

    public void poly(String type,double[] x,double[] y,int n) {
        // Pending lines are painted first so that they are not added to the polygon.
        flushPath();
        // Polygons are filled with the current paint and drawn without an outline.
        style.setLineColor(null);
        style.setFillColor(paint);
        style.setLineWeighting(lineThickness);
        style.setLineDash(dashOn,dashOff,dashPhase);
        page.setStyle(style);

        // Only the first n entries of x and y are used, so both arrays need at least n.
        float[] px=new float[n];
        float[] py=new float[n];
        for(int i=0;i<n;i++) {
            px[i]=toPdfX(x[i]);
            py[i]=toPdfY(y[i]);
        }
        page.drawPolygon(px,py);
    }

    /**
     * Graph coordinates are used as PDF units with no offset or scaling; only a cast to float.
     */
    private float toPdfX(double x) {
        return (float)x;
    }

    private float toPdfY(double y) {
        return (float)y;
    }

    /**
     * Register a font with the PDFOutput as having the given font and style, so that Graphs which request that font
     * get the specified PDFFont.
     * @param family the font family name
     * @param style the font style
     * @param font an instance of PDFFont to use for any font with family name <code>family</code> and font style <code>style</code>
     */

    public void setFontMap(String family,int style,PDFFont font) {
        // The family is lower-cased here and in findFont, so lookups ignore its case.
        fontMap.put(family.toLowerCase()+" "+style,font);
    }
    /**
     * The search order is the registered map, then family groups mapped to StandardFont faces,
     * then the CJK faces, then the default face. Unless the family is in the map, fontstyle
     * indexes four-entry arrays, so it must be 0 to 3.
     */
    private PDFFont findFont(String family,int fontstyle) {
        int styleOffsets[]={0,1,2,3};
        int fsindex[]={0,1,2,3};
        final int M=4;
        String[] faces={strings[14],strings[7],strings[6],strings[3],strings[15],strings[8],strings[11]};
        // family names are interned, so they are compared by identity
        family=family.toLowerCase().intern();
        if(fontMap.containsKey(family+" "+fontstyle)) {
            return (PDFFont)fontMap.get(family+" "+fontstyle);
        }
        int face=-1;
        // Each group adds the style offset to a base: 0, 9 or M=4, giving faces 0–3, 9–12 or 4–7;
        // two families map to faces 8 and 13 whatever their style.
        if(family==strings[9]||family==strings[5])
            face=0+styleOffsets[fontstyle];
        if(family==strings[13]||family==strings[12])
            face=9+styleOffsets[fontstyle];
        if(family==strings[2]||family==strings[0]||family==strings[1])
            face=M+styleOffsets[fontstyle];
        if(family==strings[4])
            face=8;
        if(family==strings[10])
            face=13;
        if(face>=0)
            return new StandardFont(face);
        // The CJK face number is the family's position in faces, with the style taken from
        // fsindex.
        for(int i=0;i<faces.length;i++) {
            if(faces[i]==family) {
                return new StandardCJKFont(i,fsindex[fontstyle]);
            }
        }
        // Unknown families fall back to the same faces 4–7 as the third group.
        return new StandardFont(M+styleOffsets[fontstyle]);
    }

    public BoundingBox getTextBox(String text,Style style) {
        // The shared PDFStyle is changed here, so later drawing uses this font until it is set
        // again.
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        double x=this.style.getTextLeft(text);
        double y=this.style.getTextBottom(text);
        double w=this.style.getTextRight(text)-x;
        double h=this.style.getTextTop(text)-y;
        Point zero=new Point(0,0);
        // Corners are computed with the anchor at the origin and rotated about it, so the box is
        // relative to the text position passed to text().
        Point p0=getTextAnchor(x,y,w,y+h,style.getAlign());
        Point p1=new Point(p0.x()+w,p0.y());
        Point p2=new Point(p0.x(),p0.y()+h);
        Point p3=new Point(p2.x()+w,p2.y());
        p2=rotate(zero,p2,style.getRotate());
        p3=rotate(zero,p3,style.getRotate());
        p1=rotate(zero,p1,style.getRotate());
        p0=rotate(zero,p0,style.getRotate());
        // The union of the two edge boxes covers all four rotated corners.
        return new BoundingBox(p2,p3).superset(new BoundingBox(p0,p1));
    }


    public void text(String text,double x,double y,Style style) {
        flushPath();
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        this.style.setFillColor(style.getColor());
        this.style.setLineColor(null);
        page.setStyle(this.style);
        double x0=this.style.getTextLeft(text);
        double y0=this.style.getTextBottom(text);
        double width=this.style.getTextRight(text)-x0;
        double height=this.style.getTextTop(text)-y0;
        int xalign=style.getAlign();
        double rotate=style.getRotate();

        // Rotation is about the text position, between save and restore, so later drawing is not
        // rotated.
        if (rotate!=0) {
            page.save();
            page.rotate(toPdfX(x),toPdfY(y),rotate);
        }
        Point p0=getTextAnchor(x,y,width,y0+height,xalign);
        page.drawText(text,toPdfX(p0.x()),toPdfY(p0.y()));
        if (rotate!=0) {
            page.restore();
        }
    }

    /**
     * Interned strings built once at class load; findFont compares families against them by
     * identity.
     */
    private static String[] strings = {xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
                                        xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars("")),
					xorToString(toXorChars(""))
                                      };
    /**
     * For a name shorter than two characters, its first char is also XORed with 0x7b.
     */
    private static char[] toXorChars(String name) {
	char[] chars = name.toCharArray();
	if (chars.length < 2) { chars[0] ^= 0x7b; }
	return chars;
    }
    /**
     * Each char is XORed with the five key values in turn, the key repeating from the sixth char.
     */
    private static String xorToString(char[] encryptString) {
	int pwLength = 5;
	int n=0;
	int codes[]=new int[pwLength];
	codes[n++]=60; codes[n++]=113; codes[n++]=68; codes[n++]=90; codes[n++]=123;
       	for (int i=0;i<encryptString.length;i++)
	    { encryptString[i]=(char)(encryptString[i]^codes[i%pwLength]); }
    	// Interning lets callers compare the result with ==.
    	return new String(encryptString).intern();
    }
}
