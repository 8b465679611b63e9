/*
 * Holds a block that draws a vector path built from its child elements and then draws its block
 * children inside it. addKid sends children through a one-way sequence: first the path-element
 * children, then the block children. The first setWidth call runs prepareShape, which moves the
 * value of attribute 10 into strokeWidth. draw computes the content box into cx, cy, cw and ch,
 * and each ShapeElement reads these fields to place its path segment. draw then fills or strokes
 * the path, clips to it when needed, and draws the kids.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

class Shape extends AbstractBlock {
    /**
     * Content box origin and size. They are set in draw before any ShapeElement.draw call, so they
     * hold valid values only from that point.
     */
    public float cx,cy,cw,ch;

    /**
     * Stays NaN until prepareShape first runs, and the NaN check there acts as its run-once flag.
     */
    private float strokeWidth;
    private List pathElements;
    /**
     * 0 before any path child, 1 while path children arrive, 2 after the first non-path child. It
     * never moves backwards.
     */
    private int pathState;
    
    public Shape(Map map) throws SAXException {
        super(map);
        strokeWidth=Float.NaN;
        pathElements=new ArrayList();
    }
    
    public AbstractBlock split(float y) { 
        return this;
    }

    public void addKid(Node n) throws SAXException {
        // Example: with children A and B carrying attribute 151 and then C without it, A and B
        // become path elements and C goes to super.addKid. A later 151 child would also take the
        // block branch.
        boolean isPath=n.hasAttribute(151);
        if (pathState==0 && isPath) {
            pathState=1;
        } else if (pathState==1 && !isPath) {
            pathState=2;
        }
        if (pathState==0) {
            document.error("<shape> must define a <shapepath> first, not <"+n.getTag()+">: ignoring");
            return;
        }
        if (pathState==1) {
            if (!(n instanceof ShapeElement)) {
                document.error("<shapepath> child"+" <"+n.getTag()+"> is not instance of <moveto>, <lineto>, <arcto> or <bezierto>");
                return;
            } else {
                pathElements.add(n);
                n.setParent(this);
            }
        } else {
            if (n instanceof AbstractBlock) {
                super.addKid(n);
            } else {
                document.warning("<shape> child <"+n.getTag()+"> not a block element. Ignoring");
            }
        } 
    }
    
    private void prepareShape() throws SAXException {
        if (Float.isNaN(strokeWidth)) {
            // Captured only so the debug log can show edgew() before and after the attributes are
            // zeroed.
            float origedgew=edgew();
            strokeWidth=getNumAttribute(10);
            // Zeroing attributes 8 to 11 and the br, bl, bt and bb fields leaves attribute 10's
            // value only in strokeWidth.
            setAttribute(10,0f);
            setAttribute(8,0f);
            setAttribute(9,0f);
            setAttribute(11,0f);
            br=bl=bt=bb=0;
            if (debug) { logDebug("doShape: edgew was "+origedgew+" now "+edgew()); }
        }
    }

    public float setWidth(float width) throws SAXException {
        // prepareShape runs before super.setWidth, so the superclass sees attributes 8 to 11
        // already zeroed.
        prepareShape();
        return super.setWidth(width);
    }
    
    public void draw() throws SAXException {
        if (debug) { logDebug("in Shape.draw"); }
        setPos();
        // Uses strokeWidth, which is still NaN if setWidth was never called.
        PDFStyle linestyle=getGraphicsStyle(strokeWidth,0,null);
        /*
         * Only draw anything if a fillcolor, or a linecolor with a non-zero width,
         * is set, OR attribute 242 is present
         */
        if ((linestyle==null || (linestyle.getFillColor()==null && !(linestyle.getLineColor()!=null && strokeWidth!=0))) && getAttribute(242)==null) {
            // Example: a line colour with strokeWidth 0, no fill colour and no attribute 242
            // reaches this return, so nothing is drawn.
            return;
        } else {
            cx=x+ml;
            if ("hidden".equals(getAttribute(98)) || getNumAttribute(52)!=0) {
                // This save is paired with the restore near the end under the same condition,
                // which undoes the rotation and any hidden clip.
                p.save();
                if (getNumAttribute(52)!=0)
                    p.rotate(x+w/2,y+h/2,getNumAttribute(52));
            }
            cy=y+mt;
            // The content box is the outer box minus edgew() and edgeh(). Path coordinates are
            // offset from it.
            cw=w-edgew();
            ch=h-edgeh();
            if (hasAttribute(242)) {
                // The path is built here only to clip the background image, and the restore below
                // removes that clip before the outline is painted.
                p.save();
                p.pathMove(cx,cy);
                for (int i=0;i<pathElements.size();i++) {
                    ((ShapeElement)pathElements.get(i)).draw(this);
                }
                p.pathClip();
                /*
                 * Draw the background, and if one was drawn set the fill colour
                 * to null so the path isn't filled over it.
                 */
                if (drawBackgroundImage(cx,cy,cx+cw,cy+ch) && linestyle!=null) {
                    // Clearing the fill colour stops the later paint from covering the image just
                    // drawn.
                    linestyle.setFillColor(null);
                }
                p.restore();
            }
            if (linestyle!=null) {
                p.setStyle(linestyle);
                if (linestyle.getLineColor()!=null || linestyle.getFillColor()!=null || "hidden".equals(getAttribute(98))) {
                    // Gives the path a current point at the content origin when the first element
                    // is not a moveto.
                    if (pathElements.size()>0 && !((ShapeElement)pathElements.get(0)).getTag().equals("moveto")) p.pathMove(cx,cy);
                    for (int i=0;i<pathElements.size();i++) {
                        ((ShapeElement)pathElements.get(i)).draw(this);
                    }
                }
                if (linestyle.getLineColor()!=null || linestyle.getFillColor()!=null) {
                    if ("hidden".equals(getAttribute(98))) {
                        // Paints the path and also clips to it, so the kids drawn next stay inside
                        // the shape.
                        p.pathClipAndPaint();
                    } else {
                        p.pathPaint();
                    }
                } else if ("hidden".equals(getAttribute(98))) {
                    // With no colours but attribute 98 set to hidden, the path only clips the
                    // kids.
                    p.pathClip();
                }
                // Kids are drawn only when linestyle is non-null, after any clip has been set.
                for (int i=0;i<kids.size();i++) {
                    ((AbstractBlock)kids.get(i)).draw();
                }
            }
            if ("hidden".equals(getAttribute(98)) || getNumAttribute(52)!=0) {
                p.restore();
            }
        }
        if (debug) { logDebug("out Shape.draw"); }
    }
}
