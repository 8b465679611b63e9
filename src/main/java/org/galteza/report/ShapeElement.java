/*
 * Turns one path command into a segment on the owning Shape's page, choosing the operation by tag.
 * Coordinates for moveto, lineto and bezierto are offsets from the shape's cx and cy. Each of them
 * is computed with the shape's cw or ch as the second argument of getNumAttribute. If a required
 * attribute is missing, an error is reported and no segment is added. An unknown tag draws
 * nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFPage;
import org.xml.sax.SAXException;

/**
 * Represents a drawable element within a shape, such as &lt;moveto&gt;,
 * &lt;lineto&gt;, &lt;bezierto&gt; or &lt;arcto&gt;.
 */
class ShapeElement extends Node {
    public ShapeElement(Map map) throws SAXException {
        super(map);
    }
    
    public void addKid(Node n) throws SAXException {
        // Path commands take no children, so the child is reported and never attached.
        document.warning("<"+getTag()+"> can have no children: Ignoring <"+n.getTag()+">");
    }
 
    public void draw(Shape sh) throws SAXException {
        if (debug) { logDebug("in ShapeElement.draw (tag="+getTag()+")"); }
        PDFPage p=sh.p;
        if (getTag().equals("moveto")) {
            // Both attributes 53 and 54 must be present. Otherwise the error is raised and the
            // path is left unchanged.
            if (!(hasAttribute(53) && hasAttribute(54))) 
                document.error("Missing x or y attribute on <"+getTag()+">");
            else p.pathMove(sh.cx+getNumAttribute(53,sh.cw),sh.cy+getNumAttribute(54,sh.ch));
        } else if (getTag().equals("lineto")) {
            if (!(hasAttribute(53) && hasAttribute(54))) 
                document.error("Missing x or y attribute on <"+getTag()+">");
            else p.pathLine(sh.cx+getNumAttribute(53,sh.cw),sh.cy+getNumAttribute(54,sh.ch));
        } else if (getTag().equals("bezierto")) {
            // The two control points use attributes 48/50 and 49/51, each offset from cx/cy in the
            // same way as the end point.
            if (!(hasAttribute(53) && hasAttribute(54) &&
                  getAttribute(48)!=null &&
                  getAttribute(50)!=null &&
                  getAttribute(49)!=null &&
                  getAttribute(51)!=null))
                    document.error("Missing cx1, cy1, cx2, cy2, x or y attribute on <"+getTag()+">");
            else p.pathBezier(sh.cx+getNumAttribute(48,sh.cw),sh.cy+getNumAttribute(50,sh.ch),
                                sh.cx+getNumAttribute(49,sh.cw),sh.cy+getNumAttribute(51,sh.ch),
                                sh.cx+getNumAttribute(53,sh.cw),sh.cy+getNumAttribute(54,sh.ch));
        } else if (getTag().equals("arcto")) {
            // Unlike the other commands, arcto adds no cx or cy offset. The angle attributes 46
            // and 47 are read with 360 as the second argument.
            if (!(getAttribute(16)!=null &&
                  getAttribute(17)!=null &&
                  getAttribute(46)!=null &&
                  getAttribute(47)!=null))
                    document.error("Missing width, height, startangle or endangle attribute on <"+getTag()+">");
            else p.pathArc(getNumAttribute(16,sh.cw),getNumAttribute(17,sh.ch),getNumAttribute(46,360),getNumAttribute(47,360));
        }
        if (debug) { logDebug("out ShapeElement.draw"); }
    }
}
