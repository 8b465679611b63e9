/*
 * Keeps an ordered set of legend keys, each with a colour, and draws the keys marked as needed
 * into a Canvas, either in wrapping rows or in a single column. keys and colors are parallel lists
 * that share indexes. Callers get an index from find or setKey and mark it with needKey, and only
 * marked, non-blank keys are drawn. New keys found through find take colours from a queue filled
 * from defaultColors and refilled whenever it empties. Each drawn entry is a swatch, or a line and
 * marker for line graphs, from drawKeyEntry, followed by a text label, and the block can be framed
 * by a box face.
 */
package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import org.galteza.graph.formatter.DiscreteFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.NullFormatter;

/**
 * Simple class for generating the legend for a graph.
**/
class Legend {

    /**
     * Indexes here match colors and neededKeys; keys are never removed, so an index stays valid.
     */
    private List keys;
    private List colors;
    /**
     * Colours not yet handed out by find, taken from the front and refilled from defaultColors
     * when empty.
     */
    private List availableColors;
    /**
     * Bit i set means key i is drawn by the canvas methods.
     */
    private BitSet neededKeys;

    private Paint defaultColors[]={
        new Color(128,128,255),
        new Color(192,128,200),
        new Color(255,128,255),
        new Color(255,128,192),
        new Color(255,128,128),
        new Color(255,192,128),
        new Color(255,255,128),
        new Color(192,255,128),
        new Color(128,255,128),
        new Color(128,255,192),
        new Color(128,255,255),
        new Color(128,192,255)
    };

    public Legend() {
        keys = new ArrayList();
        colors = new ArrayList();
        availableColors = new LinkedList();
        neededKeys = new BitSet();
    }

    /**
     * Takes effect only when the queue of unused colours next runs empty; colours still queued
     * from the previous palette are handed out first.
     */
    public void setDefaultColors(Paint[] defaultColors) {
        this.defaultColors=defaultColors;
    }

    private void resetAvailableColors() {
        availableColors.clear();
        for(int i=0;i<defaultColors.length;i++) {
            availableColors.add(defaultColors[i]);
        }
    }

    /**
     * A null key becomes the key (null). A known key keeps its index and colour, and only a new
     * key uses up a default colour.
     */
    public int find(String s) {
        if(s==null) 
            s="(null)";
       
        for(int i=0;i<keys.size();i++) {
            if(s.equals((String)keys.get(i))) 
                return i;
        }
        
        Paint c = nextDefaultColor();
        return setKey(s,c);
    }

    /**
     * An existing key keeps its index and only gets the new colour; otherwise the key is appended
     * at the end.
     */
    public int setKey(String s,Paint c) {
        if(s==null) 
            s="(null)";

        for(int i=0;i<keys.size();i++) {
            if(s.equals(keys.get(i))) {
                colors.set(i,c);
                return i;
            }
        }

        keys.add(s);
        colors.add(c);
        return keys.size()-1;
    }

    public void needKey(int i) {
        neededKeys.set(i);
    }

    public Paint getColor(int i) {
        return (Paint)colors.get(i);
    }

    public String getKey(int i) {
        return (String)keys.get(i);
    }

    /**
     * Renames in place: colour and needed mark stay with the index, and no check is made for
     * duplicate names.
     */
    public void setKey(int i,String s) {
        if(s==null) 
            s="(null)";
        keys.set(i,s);
    }

    public Formatter getFormatter() {
        if(keys.size()==0)
            return new NullFormatter();
        else
            return new DiscreteFormatter(keys);
    }

    /**
     * With the built-in palette of twelve colours, the thirteenth new key gets the first colour
     * again.
     */
    private Paint nextDefaultColor() {
        if(availableColors.size()==0)
            resetAvailableColors();

        return (Paint)availableColors.remove(0);
    }

    public Canvas toCanvasHoriz(Style textstyle, int keytype, Style boxstyle, double maxwidth, double hmax, Graph graph) {
        if(boxstyle!=null) {
            boxstyle.getBits().setAll();
        }

        Canvas blob = new Canvas();

        double fs = textstyle.getFontSize();
        double xpixleftright=fs*2;

        // Measure the size of a key
        double keysize=0;
        // The width comes from the widest non-blank key, needed or not, so every column has the
        // same width.
        for(int i=0;i<keys.size();i++) {
            if(this.getKey(i).trim().length()>0){
                TextLabel tl = new TextLabel(" "+this.getKey(i),new Point(0,0),textstyle);
                keysize = Math.max(tl.getBoundingBox().getWidth(), keysize);
            }
        }
        // Adds room for the swatch: 1.5 times twice the font size, i.e. three font sizes.
        keysize += xpixleftright*1.5;

        // x starts one column to the left so the first entry lands at 0; with font size 10, widest
        // label 50 and maxwidth 200, columns are 80 wide, entries go to x 0 and 80, then 160+80
        // exceeds 200, so the third wraps to x 0, y -14.
        double x=-keysize, y=0; 

        for(int i=0;i<keys.size();i++) {
        
            if(this.neededKeys.get(i) && this.getKey(i).trim().length()>0 ) {
                x+=keysize;
                if (x+keysize>maxwidth) {
                    x=0;
                    y-=fs*1.4;
                }
                drawKeyEntry(getColor(i),x,y,xpixleftright,fs,keytype,graph,this.getKey(i),boxstyle,blob);
                // The label sits just right of the swatch, with its y half a font size below the
                // top of the swatch.
                TextLabel tl = new TextLabel(" "+this.getKey(i),new Point(x+xpixleftright,y-fs/2),textstyle);
                blob.add(tl);
            }
        }

        BoundingBox bb = blob.getBoundingBox();
        // The frame is padded by one font size on every side and placed at z -1, behind the
        // entries; nothing is framed when the canvas has no box or no box style is given.
        if (bb!=null&&boxstyle!=null) {
            double sep = fs;
            blob.add(new FaceElement("KeyBox", new Point(bb.getMaxX()+sep,bb.getMinY()-sep,-1),
                                               new Point(bb.getMinX()-sep,bb.getMinY()-sep,-1),
                                               new Point(bb.getMinX()-sep,bb.getMaxY()+sep,-1),
                                               new Point(bb.getMaxX()+sep,bb.getMaxY()+sep,-1),
                                               boxstyle
            ));
        }
        return blob;
    }

    public Canvas toCanvasVert(Style textstyle, int keytype, Style boxstyle, double maxwidth, double hmax, Graph graph) {
        if(boxstyle!=null) {
            boxstyle.getBits().setAll();
        }

        Canvas blob = new Canvas();

        double fs = textstyle.getFontSize();
        double xpixleftright=fs*2;

        double keysize=0;

        // Entries start half a swatch width in from the origin, and each needed, non-blank key
        // moves down 1.3 font sizes, so with font size 10 they sit at y 10, -3 and -16.
        double x=xpixleftright/2, y=xpixleftright/2; 

        for(int i=0;i<keys.size();i++) {
            if(this.neededKeys.get(i) && this.getKey(i).trim().length()>0 ) {
                drawKeyEntry(getColor(i),x,y,xpixleftright,fs,keytype,graph,this.getKey(i),boxstyle,blob);
                // The label starts 1.2 swatch widths right of x, which leaves a gap after the
                // swatch.
                TextLabel tl = new TextLabel(" "+this.getKey(i),new Point(x+xpixleftright*1.2,y-fs/2),textstyle);
                blob.add(tl);
                y-=fs*1.3;
            }
        }

        BoundingBox bb = blob.getBoundingBox();
        if (bb!=null&&boxstyle!=null) {
            double sep = fs;
            blob.add(new FaceElement("KeyBox", new Point(bb.getMaxX()+sep,bb.getMinY()-sep,-1),
                                               new Point(bb.getMinX()-sep,bb.getMinY()-sep,-1),
                                               new Point(bb.getMinX()-sep,bb.getMaxY()+sep,-1),
                                               new Point(bb.getMaxX()+sep,bb.getMaxY()+sep,-1),
                                               boxstyle
            ));
        }
        return blob;
    }

    /**
     * The entry covers xside by yside, extending right and down from (x, y).
     */
    void drawKeyEntry(Paint color, double x, double y, double xside, double yside, int keytype, Graph graph,String name, Style box, Canvas blob){
            Style style = new Style(color);
            style.setAlign(256);
            style.setGraph(graph);
            style.getBits().setAll();

            // Draw the key. 
            if( (keytype & 1) != 0 && graph instanceof LineGraph) {
                FaceElement p = new FaceElement("Key-"+name,
                                new Point(x,y),
                                new Point(x+xside,y),
                                new Point(x+xside,y-yside),
                                new Point(x,y-yside),box);
                blob.add(p);
                int tag  = ((LineGraph)graph).getCurveMarker(name);
                // Bit 0x100 in the curve marker tag suppresses the line through the middle, and it
                // is cleared from the tag in that case.
                if((tag & 0x100) == 0){
                    style.setLineThickness(((LineGraph)graph).lineThickness2);
                    FaceElement p2 = new FaceElement("Key-Line"+name,
                                new Point(x,y-yside/2),
                                new Point(x+xside,y-yside/2),
                                style);
                    blob.add(p2);
                }
                else{
                    tag  = tag & (~0x100);
                }
                // Bit 0x200 removes the border of the marker.
                if((tag & 0x200) != 0)
                    style.setBorderColor(null);
                style.setLineThickness(graph.getLineThickness());  
                // The marker size is the smaller side divided by 4.5, so xside 20 and yside 10
                // give about 2.22; bits 0x200 and 0x80 are cleared from the tag before drawing.
                double dx = Math.min(xside,yside)/4.5;	
                ((LineGraph)graph).drawMarker(tag & (~0x280), x+xside/2,y-yside/2, 1.0d, dx, dx, 1.0d, style, blob);
            } else {
                // Other keys are a plain rectangle filled in the entry colour.
                FaceElement p = new FaceElement("Key-"+name,
                                new Point(x,y),
                                new Point(x+xside,y),
                                new Point(x+xside,y-yside),
                                new Point(x,y-yside),style);
                blob.add(p);
            }
    }

}
