/*
 * Draws a block as an ellipse, or as a circle sized from a radius. Every width query first runs
 * applyRadius, so a circle's diameter is set before layout uses it. draw saves the graphics state
 * when it will clip or rotate and restores it at the end by testing the same condition again.
 * Between these it strokes and fills the outline, paints any background image clipped to the
 * inside, and draws the kids.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/*PACKAGE*/ class Ellipse extends AbstractBlock {

    public Ellipse(Map m) throws SAXException { 
        super(m);
    }

    public AbstractBlock split(float height) {
        return this;
    }
    
    /* 
     * <circle> elements require a radius to be set, which is used to
     * set the width and height.
     */
    private void applyRadius(float containerwidth) throws SAXException {
        if (getTag().equals("circle")) {
            // A zero radius is reported as an error. Otherwise the diameter goes into both
            // attribute 16 and attribute 17: radius 10 gives 20 for each.
            float r = getNumAttribute(45, containerwidth);
            if (r==0)
                document.error("No radius on <circle> tag");
            setAttribute(16, r*2);
            setAttribute(17, r*2);
        }
    }
    
    public float setWidth(float containerwidth) throws SAXException { applyRadius(containerwidth); return super.setWidth(containerwidth); }
    public float getMCW(float containerwidth) throws SAXException { applyRadius(containerwidth); return super.getMCW(containerwidth); }
    public float getOCW(float containerwidth) throws SAXException { applyRadius(containerwidth); return super.getOCW(containerwidth); }

    public void draw() throws SAXException {
        if (debug)
            logDebug("in Ellipse.draw");
        // This save must pair with the restore at the end, which checks the same two conditions.
        boolean clip = "hidden".equals((String)getAttribute(98)) || getNumAttribute(52)!=0;
		if (clip) {
			p.save();
		}
        if (!"hidden".equals(getStringAttribute(221))) {
            // An ellipse has one stroke width, so the four border widths are averaged: 2, 2, 4, 4
            // becomes 3 on every side.
            bl = br = bt = bb = (bl + br + bt + bb)/4f;
            setPos();
            if (getTag().equals("circle")) {
                // For a circle the stored position is treated as the centre, so it is moved back
                // by half the size.
                y -= h/2;
                x -= w/2;
            }
            if (getNumAttribute(52)!=0)
                p.rotate(x+w/2,y+h/2,getNumAttribute(52));

            PDFStyle style = getGraphicsStyle(bl, 0, null);
            // The outline runs half a border width inside the margins, so the outer edge of the
            // stroke lies on the margin edge.
            float l1 = x+ml+bl/2;
            float t1 = y+mt+bt/2;
            float r1 = x+w-mr-br/2;
            float b1 = y+h-mb-bb/2;
            p.setStyle(style);
            if (style.getLineColor()!=null || style.getFillColor()!=null)
                p.drawEllipse(l1,t1,r1,b1);

            // The inner ellipse lies just inside the stroke; the background image and any overflow
            // clip use it.
            float l2 = l1+bl/2;
            float t2 = t1+bt/2;
            float r2 = r1-br/2;
            float b2 = b1-bb/2;
            if (hasAttribute(242)) {
                p.save();
                p.clipEllipse(l2,t2,r2,b2);
                drawBackgroundImage(l2,t2,r2,b2);
                p.restore();
            }

            // This clip stays in force while the kids are drawn and is only lifted by the final
            // restore.
            if ("hidden".equals((String)getAttribute(98)))
                p.clipEllipse(l2, t2, r2, b2);

            if (debug)
                logDebug("out drawBackground");
            for (int i=0;i<kids.size();i++) {
                ((Node)kids.get(i)).draw();
            }
        }
        if ("hidden".equals((String)getAttribute(98)) || getNumAttribute(52)!=0) {
            p.restore();
        }
        if (debug)
            logDebug("out Ellipse.draw");
    }

}
