/*
 * Lays out and draws a line or area graph whose size is fixed by attributes and whose data comes
 * from child curve nodes. setWidth works out the outer width and height, which setHeight, getMCW
 * and getOCW reuse, so the block keeps one size and is never split. draw maps the inner box to
 * page coordinates, applies shared and type-specific options, adds each child's curve and renders
 * it.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AreaGraph;
import org.galteza.graph.math.Curve;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * Draws a line graph or an area graph from its curve children.
 */
class LineGraph extends AbstractBlock {

    AbstractLineGraph graph;

    public LineGraph(final Map atts) throws SAXException {
        super(atts);
        if (getTag().equals("linegraph"))
            graph = new org.galteza.graph.LineGraph();
        else if (getTag().equals("areagraph"))
            graph = new AreaGraph();
        // Attributes 16 and 17 must both be present, or the graph has no size.
        if (!(getAttribute(16)!=null && getAttribute(17)!=null))
            document.error("Must specify width and height for <"+getTag()+">");
    }

    public float setWidth(float avail) throws SAXException {
        setEdges(avail);

        w = getNumAttribute(16,avail-edgew());
        if (hasAttribute(64)) w = Math.max(w,getNumAttribute(64, avail-edgew()));

        // Default height is the parent's attribute 17 less the parent's vertical edges, never
        // below zero; for example, 200 and 20 give 180. It is zero if the parent is not a block.
        float haf = getParent() instanceof AbstractBlock ? Math.max(0,getParent().getNumAttribute(17,0)-((AbstractBlock)getParent()).edgeh()) : 0;
        h = getNumAttribute(17,haf);

        if (w==0 || h==0) {
            document.error("Must specify width and height for <"+getTag()+">");
        }
        // From here on, w and h include this block's own edges, and attribute 63 then sets a
        // minimum height.
        w += edgew();
        h += edgeh();

        h = Math.max(h, getNumAttribute(63,0));
        return w;
    }

    public float setHeight() {
        return h;
    }

    public float getMCW(float avail) throws SAXException {
        return setWidth(avail);
    }

    public float getOCW(float avail) throws SAXException {
        return setWidth(avail);
    }

    public AbstractBlock split(float rem) {
        return this;
    }

    void draw() throws SAXException {
        if (debug) logDebug("in LineGraph.draw: "+kids.size()+" kids");

        // The block's locale, if set, replaces the document's locale while the graph is rendered
        // and is put back afterwards.
        Locale come = getLocale();
        Locale olde = null;
        if (come!=null) {
            olde = document.getPDF().getLocale();
            document.getPDF().setLocale(come);
        }

        if (drawBackground()) {

            // Corners of the content box, inside margin, padding and border, cut to whole units.
            int sx = (int)(this.x+ml+pl+bl);
            int sy = (int)(this.y+mt+pt+bt);
            int ex = (int)(this.x+ml+pl+bl+w-edgew());
            int ey = (int)(this.y+mt+pt+bt+h-edgeh());

            p.setUnits(1,0); // Draw the graph in page units, restored below
            // Y values are flipped against the page height; for example, an sy of 100 on an
            // 842-high page gives 742.
            PDF2Output out = new PDF2Output(p,sx,p.getHeight()-sy,ex,p.getHeight()-ey);

            PieGraph.applyGraphOptions(this, graph, out);
            PieGraph.applyAxesOptions(this, graph, out);
            PieGraph.applyLineOptions(this, graph, out);
            if (graph instanceof AreaGraph) {
                if (hasAttribute(252)) 
                    ((AreaGraph)graph).optionCumulative(getBooleanAttribute(252));
                if (hasAttribute(253)) 
                    ((AreaGraph)graph).optionSegments(getBooleanAttribute(253));
            } else {
                if (hasAttribute(55)) 
                    ((org.galteza.graph.LineGraph)graph).optionLineThickness(getNumAttribute(55));
            }

            // Each child must be a GraphCurve, and children with no curve are left out of the
            // graph.
            for (int i=0;i<kids.size();i++) {
                GraphCurve gc = (GraphCurve)kids.get(i);
                String name = gc.getName();
                Color color = gc.getColor();
                Curve curve = gc.getCurve();
                if (curve==null)
                    continue;
                if (color!=null)
                    graph.setCurve(name, curve, color);
                else
                    graph.setCurve(name, curve);
                if (graph instanceof org.galteza.graph.LineGraph)
                    ((org.galteza.graph.LineGraph)graph).setCurveMarker(name, gc.getMarker());
            }

            out.render(graph);

            p.setUnits(1,1);
        }
        postDrawBackground();
        if (olde!=null) {
            document.getPDF().setLocale(olde);
        }
        if (debug) logDebug("out LineGraph.draw");
    }

}
