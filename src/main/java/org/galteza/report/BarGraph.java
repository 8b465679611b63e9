/*
 * Lays out and draws a fixed-size bar chart inside a report block, choosing one of five chart
 * kinds from the element's tag. The layout calls getMCW and getOCW both run setWidth, which fixes
 * both w and h. setHeight only returns the h left there, so setWidth must run first. draw maps the
 * content box onto a PDF2Output and applies shared options through PieGraph's static helpers. It
 * then feeds each child GraphData into the chart according to its kind, and renders it.
 */
package org.galteza.report;

import java.awt.Paint;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.FloatingBarGraph;
import org.galteza.graph.MultiBarGraph;
import org.galteza.graph.TowerBarGraph;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

class BarGraph extends AbstractBlock {
    /**
     * Set in the constructor from the tag and filled with data only in draw.
     */
    AbstractBarGraph graph;
    
    public BarGraph(Map attr) throws SAXException {
        super(attr);
        
        if (getTag().equals("bargraph")) {
            graph = new org.galteza.graph.BarGraph();
        } else if (getTag().equals("towerbargraph")) {
            graph = new TowerBarGraph();
        } else if (getTag().equals("depthbargraph")) {
            graph = new DepthBarGraph();
        } else if (getTag().equals("multibargraph")) {
            graph = new MultiBarGraph();
        } else if (getTag().equals("floatingbargraph")) {
            graph = new FloatingBarGraph();
        }
        
        // Attributes 16 and 17 are both required here; setWidth later reads them as the content
        // width and height.
        if (getAttribute(16)==null || getAttribute(17)==null)
            document.error("Must specify width and height for <"+getTag()+">");
        
    }

    public float setWidth(float cw) throws SAXException {
    	// Edges must be set before edgew() and edgeh() are read below; the default width is the
    	// container width less these edges.
    	setEdges(cw);
        w = getNumAttribute(16, cw-edgew());
        // When attribute 64 is present, the width can only grow from it, never shrink.
        if (hasAttribute(64))
            w = Math.max(w, getNumAttribute(64, cw-edgew()));
        // With no height attribute, the chart fills the parent's content height. A parent with
        // attribute 17 of 200 and edgeh() of 10 gives 190, and results below zero become 0. A
        // parent that is not an AbstractBlock gives 0, which then fails the check below.
        float height = (getParent() instanceof AbstractBlock) ? Math.max(0, getParent().getNumAttribute(17, 0) - ((AbstractBlock)getParent()).edgeh()) : 0;
        h = getNumAttribute(17, height);
        if (w==0 || h==0)
            document.error("Must specify width and height for <"+getTag()+">");
        // From here w and h are outer sizes including edges; for example, a content width of 100
        // with edgew() of 12 gives 112. Attribute 63 then sets a floor on the outer height.
        w += edgew();
        h += edgeh();
        h = Math.max(h, getNumAttribute(63, 0));
        return w;
    }

    /**
     * Returns h as computed by the last setWidth call and does no layout of its own.
     */
    public float setHeight() {
        return h;
    }

    /**
     * The chart's size does not depend on its content, so the minimum and optimal widths are both
     * the setWidth result.
     */
    public float getMCW(float cw) throws SAXException {
        return setWidth(cw);
    }

    public float getOCW(float cw) throws SAXException {
        return setWidth(cw);
    }

    /**
     * A chart is never split; the whole block is returned whatever the available space.
     */
    public AbstractBlock split(float avail) {
        return this;
    }

    void draw() throws SAXException {
        if (debug) logDebug("in BarGraph.draw: "+kids.size()+" kids");
        Locale locale = getLocale();
        Locale oldlocale = null;
        // The block's locale, if any, replaces the PDF's locale for this drawing and is restored
        // after postDrawBackground.
        if (locale!=null) {
            oldlocale = document.getPDF().getLocale();
            document.getPDF().setLocale(locale);
        }
        if (drawBackground()) {
            // These are the corners of the content box: the block's position moved inward by left
            // and top margin, padding and border, spanning the inner w and h, truncated to int.
            int minx = (int)(x+ml+pl+bl);
            int miny = (int)(y+mt+pt+bt);
            int maxx = (int)(x+ml+pl+bl+w-edgew());
            int maxy = (int)(y+mt+pt+bt+h-edgeh());
        
            p.setUnits(1,0);
            // Units are switched for the chart output and set back after rendering. y values are
            // passed as page height minus the top-down position.
            PDF2Output g = new PDF2Output(p,minx,p.getHeight()-miny,maxx,p.getHeight()-maxy);
            PieGraph.applyGraphOptions(this, graph, g);
            PieGraph.applyAxesOptions(this, graph, g);
            PieGraph.applyBarOptions(this, graph, g);
        
            if (graph instanceof DepthBarGraph) {
                if (hasAttribute(247))
                    ((DepthBarGraph)graph).optionKeyOnX(getBooleanAttribute(247));
            } else if (graph instanceof FloatingBarGraph) {
                if (hasAttribute(305)) {
                    Paint[] paint = (Paint[])getAttribute(305);
                    // With one paint it colors both MIN and MAX; with two or more, paint[0] is MIN
                    // and paint[1] is MAX.
                    if (paint.length > 0) {
                        ((FloatingBarGraph)graph).setColor("MIN", paint[0]);
                        ((FloatingBarGraph)graph).setColor("MAX", paint[paint.length>1 ? 1 : 0]);
                    }
                }
            }
            for (int i=0;i<kids.size();i++) {
                GraphData gd = (GraphData)kids.get(i);
                String key = gd.getStringAttribute(109);
                String value = gd.getStringAttribute(110);
                // A missing attribute 110 becomes an empty string, so the two-key set calls never
                // receive null.
                if (value==null)
                    value = "";
                // Only this kind ignores value, and MultiBarGraph is the only kind colored by
                // value instead of key. A non-numeric attribute 111 makes parseDouble throw
                // NumberFormatException.
                if (graph instanceof org.galteza.graph.BarGraph) {
                    if (gd.hasAttribute(276))
                        ((org.galteza.graph.BarGraph)graph).setColor(key, gd.getPaintAttribute(276));
                    if (gd.hasAttribute(111))
                        ((org.galteza.graph.BarGraph)graph).set(key, Double.parseDouble(gd.getStringAttribute(111)));
                } else if (graph instanceof DepthBarGraph) {
                    if (gd.hasAttribute(276))
                        ((DepthBarGraph)graph).setColor(key, gd.getPaintAttribute(276));
                    if (gd.hasAttribute(111))
                        ((DepthBarGraph)graph).set(key, value, Double.parseDouble(gd.getStringAttribute(111)));
                } else if (graph instanceof MultiBarGraph) {
                    if (gd.hasAttribute(276))
                        ((MultiBarGraph)graph).setColor(value, gd.getPaintAttribute(276));
                    if (gd.hasAttribute(111))
                        ((MultiBarGraph)graph).set(key, value, Double.parseDouble(gd.getStringAttribute(111)));
                } else if (graph instanceof TowerBarGraph) {
                    if (gd.hasAttribute(276))
                        ((TowerBarGraph)graph).setColor(key, gd.getPaintAttribute(276));
                    if (gd.hasAttribute(111))
                        ((TowerBarGraph)graph).set(key, value, Double.parseDouble(gd.getStringAttribute(111)));
                } else if (graph instanceof FloatingBarGraph) {
                    if (gd.hasAttribute(276))
                        ((FloatingBarGraph)graph).setColor(key, gd.getPaintAttribute(276));
                    // All three of attributes 113, 114 and 115 are needed. With only some present
                    // the child is skipped with a warning; with none it is skipped silently.
                    if (gd.hasAttribute(113) || gd.hasAttribute(115) || gd.hasAttribute(114)) {
                        if (gd.hasAttribute(113) && gd.hasAttribute(115) && gd.hasAttribute(114))
                            ((FloatingBarGraph)graph).set(key, Double.parseDouble(gd.getStringAttribute(113)), Double.parseDouble(gd.getStringAttribute(114)), Double.parseDouble(gd.getStringAttribute(115)));
                        else
                            document.warning("<"+gd.getTag()+"> element must have min-value, center-value and max-value specified for <"+getTag()+">");
                    }
                }
            }
            g.render(graph);
            p.setUnits(1,1);
        }
        // Runs whether or not drawBackground returned true.
        postDrawBackground();
        if (oldlocale!=null)
            document.getPDF().setLocale(oldlocale);
        if (debug) logDebug("out BarGraph.draw");
    }
}
