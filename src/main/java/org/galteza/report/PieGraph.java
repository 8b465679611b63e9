/*
 * Lays out a fixed-size pie chart block in a PDF report and draws it by mapping element attributes
 * onto a graph object. setWidth works out the outer width and height once, and setHeight, getMCW
 * and getOCW reuse that result. draw then builds a PDF2Output over the content box, applies
 * graph-wide options, feeds in one slice per child data node and renders. The static helpers turn
 * attribute values into styles, legend codes, axis, bar and line options and value formatters, so
 * any Graph, AxesGraph, bar or line graph can be configured from a Node.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.Style;
import org.galteza.graph.formatter.CurrencyFormatter;
import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.formatter.PercentageFormatter;
import org.galteza.graph.formatter.SimpleFormatter;
import org.galteza.graph.output.PDF2Output;
import org.galteza.pdf2.PDFFont;
import org.galteza.util.MethodString;
import org.xml.sax.SAXException;

class PieGraph extends AbstractBlock {

    /**
     * Holds the pie graph that draw configures and renders; its edge degrees are set once in the
     * constructor.
     */
    org.galteza.graph.PieGraph pieGraph = new org.galteza.graph.PieGraph();

    public PieGraph(Map attr) throws SAXException {
        super(attr);
        pieGraph.setPieEdgeDegrees(1d);
        // Both attributes must be present when the element is parsed; setWidth separately rejects
        // values that resolve to zero.
        if (getAttribute(16)==null || getAttribute(17)==null)
            document.error("Must specify width and height for <"+getTag()+">");
    }

    @Override
    public float setWidth(float containerw) throws SAXException {
        setEdges(containerw);
        // Without the attribute, the inner width defaults to the container width less this block's
        // edges.
        w = getNumAttribute(16,containerw-edgew());
        // Attribute 64 acts as a lower bound, so the inner width is the larger of the two values.
        if (hasAttribute(64))
            w = Math.max(w, getNumAttribute(64, containerw));
        // The default height is the parent's declared height less the parent's edges, clamped at
        // 0; a parent that is not an AbstractBlock gives 0, so this block must then state its own
        // height.
        float parenth = (getParent() instanceof AbstractBlock) ? Math.max(0, getParent().getNumAttribute(17,0)-((AbstractBlock)getParent()).edgeh()) : 0;
        h = getNumAttribute(17,parenth);
        if (w==0 || h==0)
            document.error("Must specify width and height for <"+getTag()+">");
        // w and h hold outer sizes from here on, which is why draw subtracts edgew() and edgeh()
        // again.
        w += edgew();
        h += edgeh();
        // Attribute 63 raises the outer height to at least its value, after the edges have been
        // added.
        h = Math.max(h, getNumAttribute(63, 0));
        return w;
    }

    @Override
    public float setHeight() {
        // Returns the height fixed by setWidth, so setWidth must run first.
        return h;
    }

    @Override
    public float getMCW(float containerw) throws SAXException {
        // Both the minimum and the other width equal the fixed outer width, so the block never
        // stretches or shrinks with its container.
        return setWidth(containerw);
    }

    @Override
    public float getOCW(float containerw) throws SAXException {
        return setWidth(containerw);
    }

    @Override
    public AbstractBlock split(float h) {
        // The block cannot be split across pages; the whole graph is always returned.
        return this;
    }

    @Override
    void draw() throws SAXException {
        if (debug) logDebug("in PieGraph.draw: "+kids.size()+" kids");
        if (drawBackground()) {
            // The corners enclose the content box inside margins, padding and borders; w and h are
            // outer sizes, so the edges are taken back out.
            int x1 = (int)(x+ml+pl+bl);
            int y1 = (int)(y+mt+pt+bt);
            int x2 = (int)(x+ml+pl+bl+w-edgew());
            int y2 = (int)(y+mt+pt+bt+h-edgeh());
            p.setUnits(1f, 0);
            // Y values are flipped with p.getHeight()-y, so the outputter is given corners with
            // the origin at the other edge of the page.
            PDF2Output outputter = new PDF2Output(p, x1, p.getHeight()-y1, x2, p.getHeight()-y2);
            applyGraphOptions(this, pieGraph, outputter);

            if (hasAttribute(256))
                pieGraph.optionDisplayZeros(getBooleanAttribute(256));
            if (hasAttribute(75))
                pieGraph.optionHeight(getNumAttribute(75));
            if (hasAttribute(67))
                pieGraph.optionOtherPercentage(getNumAttribute(67));
            if (hasAttribute(148))
                pieGraph.optionOtherLabel(getStringAttribute(148));
            if (hasAttribute(68))
                pieGraph.optionOuterKeyPercentage(getNumAttribute(68));
            if (hasAttribute(149)) {
                String s = getStringAttribute(149);
                int digits = 1;
                // A trailing "(n)" sets the decimal digits, e.g. "inline(2)" gives digits 2 and s
                // "inline", so display is 16+2 = 18; "with-key" with no suffix gives 8+1 = 9, and
                // any other text gives 0.
                if (s.charAt(s.length()-1)==')' && s.charAt(s.length()-3)=='(') {
                    digits = s.charAt(s.length()-2)-'0';
                    s = s.substring(0, s.length()-3);
                }
                int display = 0; // off
                if (s.equals("inline"))
                    display = 16 + digits;
                if (s.equals("with-key"))
                    display = 8 + digits;
                pieGraph.optionDisplayPercentage(display);
            }

            for (int i=0; i<kids.size(); i++) {
                // Every child must be a GraphData node or the cast fails; attribute 109 is the
                // slice key that links color, value and extension.
                GraphData gdata = (GraphData)kids.get(i);
                String key = gdata.getStringAttribute(109);
                if (gdata.hasAttribute(276))
                    pieGraph.setColor(key, gdata.getPaintAttribute(276));
                if (gdata.hasAttribute(111))
                    pieGraph.set(key, Double.parseDouble(gdata.getStringAttribute(111)));
                if (gdata.hasAttribute(66))
                    pieGraph.extendSlice(key, gdata.getNumAttribute(66, 100f));
            }

            outputter.render(pieGraph);
            // Sets the units back to the mode used outside graph drawing; this only happens when
            // the background branch ran.
            p.setUnits(1f, 1);
        }
        postDrawBackground();
        if (debug) logDebug("out PieGraph.draw");
    }

    // Create a style for the colors and grid
    static Style createStyle(Node out, Graph graph, PDF2Output outputter, int paintAtt, int colorAtt) throws SAXException {
        // A style is built only when a paint or a dither color is given, otherwise null is
        // returned unless a grid applies below.
        Paint paint = out.getPaintAttribute(paintAtt);
        Color dither = out.getColorAttribute(colorAtt);
        Style style = null;
        if (paint!=null || dither!=null)
            style = new Style(paint, dither);
        int d = -1;
        // Only the floor and wall paint attributes (297, 299 and 301) have a grid attribute, found
        // in 217, 218 or 219.
        if (paintAtt==297)
            d = 217;
        else if (paintAtt==299)
            d = 218;
        else if (paintAtt==301)
            d = 219;
        if (d!=-1) {
            String s = out.getStringAttribute(d);
            if (s!=null) {
                s = s.toLowerCase();
                // Grid codes add up, so "horizontal" gives 5, "vertical" 10 and text holding both
                // gives 15; any other text still creates a style, with grid 0.
                d = 0;
                if (s.indexOf("horiz")>=0) d+=5;
                if (s.indexOf("vert")>=0) d+=10;
                if (style==null) style = new Style(paint, dither);
                style.setGrid(d);
            }
        }
        return style;
    }

    // Create text style
    static Style createTextStyle(Node out, Graph graph, PDF2Output outputter, int sizeAtt, int fontAtt, int paintAtt) throws SAXException {
        Style textStyle;
        Paint paint = out.getPaintAttribute(paintAtt);
        textStyle = new Style(paint);
        String fontname = out.getStringAttribute(fontAtt+0);
        String fontstyle = out.getStringAttribute(fontAtt+1);
        String boldface = out.getStringAttribute(fontAtt+2);
        // The size falls back first to attribute 13 and then to the page style's current font
        // size.
        float fontsize = out.getNumAttribute(sizeAtt+1, out.getNumAttribute(13,out.p.getStyle().getFontSize()));
        // Italic or oblique adds 2 and bold adds 1, so "italic" with "bold" selects font style 3.
        int style = fontstyle.indexOf("italic")>=0 || fontstyle.indexOf("oblique")>=0 ? 2 : 0;
        if (boldface.indexOf("bold")>=0) style+=1;
        PDFFont font = out.document.getFont(fontname,style);
        if (font==null)
            out.document.error("No such font '"+fontname+"'");
        // Registers the resolved font with the outputter under the same name and style that
        // setFont uses, so the text can be drawn with it.
        outputter.setFontMap(fontname, style, font);
        textStyle.setFont(fontname, style, fontsize);

        String halign = out.getStringAttribute(fontAtt+3);
        String valign = out.getStringAttribute(fontAtt+4);
        if (halign!=null || valign!=null) {
            int align = 0;
            // Alignment is set only when either value is given; a missing side falls back to left
            // (8) or top (1), e.g. halign "center" with no valign gives 32|1 = 33.
            align |= "CENTER".equalsIgnoreCase(halign) ? 32 : "RIGHT".equalsIgnoreCase(halign) ? 2 : 8;
            align |= "BOTTOM".equalsIgnoreCase(valign) ? 4 : "MIDDLE".equalsIgnoreCase(valign) ? 16 : 1;
            textStyle.setAlign(align);
        }
        if (out.getAttribute(sizeAtt+0)!=null)
            textStyle.setRotate(out.getNumAttribute(sizeAtt+0));
        return textStyle;
    }

    static void applyGraphOptions(Node out, Graph graph, PDF2Output outputter) throws SAXException {
        if (out.hasAttribute(305))
            graph.setDefaultColors((Paint[])out.getAttribute(305));

        // Pie graphs read the X rotation from attribute 70 and the Y rotation from 69, while every
        // other graph uses them the other way round.
        if (graph instanceof org.galteza.graph.PieGraph) {
            if (out.hasAttribute(70))
                graph.optionXRotation(out.getNumAttribute(70, 360f));
            if (out.hasAttribute(69))
                graph.optionYRotation(out.getNumAttribute(69, 360f));
        } else {
            if (out.hasAttribute(69))
                graph.optionXRotation(out.getNumAttribute(69, 360f));
            if (out.hasAttribute(70))
                graph.optionYRotation(out.getNumAttribute(70, 360f));
        }
        if (out.hasAttribute(71))
            graph.optionZRotation(out.getNumAttribute(71, 360f));
        if (out.hasAttribute(286))
            graph.setDefaultBorderColor(out.getColorAttribute(286));
        if (out.hasAttribute(18))
            graph.setDefaultLineThickness(out.getNumAttribute(18));

        if (out.hasAttribute(181)) {
            String key = out.getStringAttribute(181);
            int code = 128;
            boolean markers = false;
            // A "-with-markers" suffix is removed before the name is matched; markers add 1 to the
            // code only for line graphs, e.g. "right-with-markers" on a LineGraph gives 257.
            if (key.endsWith("-with-markers")) {
                key = key.substring(0,key.length()-13).intern(); // "-with-markers"
                markers = graph instanceof org.galteza.graph.LineGraph;
            }
            if ("none".equals(key)) code = 0;
            // Unrecognized names keep the default code 128, the same as "bottom".
            if ("boxed-bottom".equals(key) || "bottom".equals(key)) code = 128;
            if ("boxed-right".equals(key) || "right".equals(key)) code = 256;
            if ("boxed-left".equals(key) || "left".equals(key)) code = 512;
            if ("boxed-top".equals(key) || "top".equals(key)) code = 1024;
            // The inner and outer key layouts are accepted only for pie graphs; on other graphs
            // those names fall back to 128.
            if (graph instanceof org.galteza.graph.PieGraph) {
                if ("flat-outer".equals(key))
                    code = 8;
                if ("rotated-outer".equals(key))
                    code = 10;
                if ("rotated-inner-flat-outer".equals(key))
                    code = 5;
                if ("rotated-inner-rotated-outer".equals(key))
                    code = 7;
                if ("flat-inner-rotated-outer".equals(key))
                    code = 6;
                if ("flat-inner-flat-outer".equals(key))
                    code = 4;
            }
            graph.optionDisplayKey(code + (markers?1:0));
        }
        graph.optionKeyStyle(createTextStyle(out, graph, outputter, 76, 186, 287));
        graph.optionKeyBoxStyle(createStyle(out, graph, outputter, 288, 289));
        if (out.hasAttribute(72))
            graph.setLightLevel(out.getIntAttribute(72));
        if (out.hasAttribute(150)) {
            try {
                // Expects three whitespace-separated integers; a missing token or a bad number is
                // caught, and the vector is then left unchanged with a warning.
                StringTokenizer st = new StringTokenizer(out.getStringAttribute(150));
                graph.setLightVector(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
            } catch (Exception e) {
                out.document.warning("Illegal light vector \""+out.getStringAttribute(150)+"\": ignored");
            }
        }
    }

    static void applyAxesOptions(Node out, AxesGraph graph, PDF2Output outputter) throws SAXException {
        if (out.hasAttribute(248))
            graph.optionXAxisAtZero(out.getBooleanAttribute(248));
        if (out.hasAttribute(249))
            graph.optionYAxisAtZero(out.getBooleanAttribute(249));
        // Stretch-to-zero options are skipped for bar graphs even when the attributes are present.
        if (!(graph instanceof AbstractBarGraph)) {
            if (out.hasAttribute(250))
                graph.optionXStretchToZero(out.getBooleanAttribute(250));
            if (out.hasAttribute(251))
                graph.optionYStretchToZero(out.getBooleanAttribute(251));
        }
        if (out.hasAttribute(58))
            graph.optionMinY(out.getNumAttribute(58));
        if (out.hasAttribute(59))
            graph.optionMaxY(out.getNumAttribute(59));
        graph.optionFloorStyle(createStyle(out, graph, outputter, 301, 302));
        graph.optionYWallStyle(createStyle(out, graph, outputter, 299, 300));
        graph.optionZWallStyle(createStyle(out, graph, outputter, 297, 298));
        Color axisColor = out.getColorAttribute(296);
        // The axis style and box color are always applied, even when the color attributes are
        // absent.
        graph.optionAxisStyle(new Style(axisColor));
        Color boxColor = out.getColorAttribute(290);
        graph.optionBoxColor(boxColor);

        if (out.hasAttribute(182))
            graph.optionXAxisLabel(out.getStringAttribute(182));
        if (out.hasAttribute(183))
            graph.optionYAxisLabel(out.getStringAttribute(183));
        graph.optionXAxisLabelStyle(createTextStyle(out, graph, outputter, 78, 191, 291));
        graph.optionYAxisLabelStyle(createTextStyle(out, graph, outputter, 80, 196, 292));
        graph.optionXAxisStyle(createTextStyle(out, graph, outputter, 82, 201, 293));
        graph.optionYAxisStyle(createTextStyle(out, graph, outputter, 84, 206, 294));
        graph.optionZAxisStyle(createTextStyle(out, graph, outputter, 86, 211, 295));

        Formatter yf = createFormatter(out.getStringAttribute(178), out);
        if (yf!=null) {
            graph.optionYFormatter(yf);
            int d;
            // A numeric density is used as given; otherwise "minimal" gives 2, "sparse" gives 5,
            // and anything else, including a missing attribute (parseInt(null) also throws
            // NumberFormatException), gives 10.
            try {
                d = Integer.parseInt(out.getStringAttribute(185));
            } catch (NumberFormatException e) {
                d = "minimal".equals(out.getStringAttribute(185)) ? 2 : "sparse".equals(out.getStringAttribute(185)) ? 5 : 10;
            }
            yf.setDensity(d);
        }
        Formatter xf = createFormatter(out.getStringAttribute(177), out);
        if (xf!=null) {
            graph.optionXFormatter(xf);
            int d;
            try {
                d = Integer.parseInt(out.getStringAttribute(184));
            } catch (NumberFormatException e) {
                d = "minimal".equals(out.getStringAttribute(184)) ? 2 : "sparse".equals(out.getStringAttribute(184)) ? 5 : 10;
            }
            xf.setDensity(d);
        }
        // The Z formatter gets no density setting, unlike X and Y.
        Formatter zf = createFormatter(out.getStringAttribute(179), out);
        if (zf!=null) {
            graph.optionZFormatter(zf);
        }
    }

    /**
     * Returns null for null or empty text or when parsing fails. Currency, percentage, floating
     * point and date formatters return at once, while the other branches fall through to the final
     * return.
     */
    private static Formatter createFormatter(String sf, Node out) throws SAXException {
        Formatter f = null;
        if (sf != null && sf.length()>0) {
            final Locale locale = out.document.getPDF().getLocale();
            try {
                if (sf.startsWith("currency(") ) {
                    if (sf.equals("currency()"))
                        return new CurrencyFormatter(locale);
                    else
                        return new CurrencyFormatter(Node.parseLocale(sf.substring(9,sf.length()-1),out.getLocale()));
                }
                else if (sf.equals("integer()"))
                    f = new IntegerFormatter();
                else if (sf.startsWith("simple("))
                    f = new SimpleFormatter(new DecimalFormat(sf.substring(7, sf.length()-1), new DecimalFormatSymbols(locale)));
                else if (sf.startsWith("percentage("))
                    return sf.equals("percentage()") ? new PercentageFormatter()
                                                      : new PercentageFormatter(Integer.parseInt(sf.substring(11,sf.length()-1)));
                else if (sf.startsWith("floatingpoint("))
                    return sf.equals("floatingpoint()") ? new FloatingPointFormatter()
                                                      : new FloatingPointFormatter(Integer.parseInt(sf.substring(14,sf.indexOf(','))), Integer.parseInt(sf.substring(sf.indexOf(',')+1,sf.length()-1)));
                else if (sf.startsWith("date(")) {
                    // An empty date pattern becomes "dd MMM yyyy", which is then formatted with
                    // the PDF's locale.
                    if (sf.equals("date()")) sf = "date(dd MMM yyyy)";
                    return new DateFormatter(new SimpleDateFormat(sf.substring(5, sf.length()-1), locale));
                }
                else if (sf.equals("none"))
                    f = new NullFormatter();
                else {
                    try {
                        // Any other text is treated as a constructor expression; a null result or
                        // any failure only logs a warning, leaving f null.
                        f = (Formatter)MethodString.parseConstructor(sf);
                        if (f==null) throw new Exception("No constructor matching \""+sf+"\"");
                    } catch (Exception e) {
                        out.document.warning("Unknown formatter", e);
                    }
                }
            } catch (SAXException e) {
                // SAXExceptions are passed on so document errors still stop processing, while
                // other parse failures only warn and leave f as already set.
                throw e;
            } catch (Exception e) {
                out.document.warning("Illegal formatter: \""+sf+"\"");
            }
        }
        return f;
    }

    static void applyBarOptions(Node out, AbstractBarGraph graph, PDF2Output outputter) throws SAXException {
        if (out.hasAttribute(257))
            graph.optionRoundBars(out.getBooleanAttribute(257));
        if (out.hasAttribute(40))
            graph.optionBarDepth(out.getNumAttribute(40, 1.0f));
        if (out.hasAttribute(41))
            graph.optionBarWidth(out.getNumAttribute(41, 1.0f));
        if (out.hasAttribute(216)) {
            // Matching ignores case: "top" gives 2, "middle" 1, "insidetop" 3, and any other text
            // turns value display off with 0.
            String s = out.getStringAttribute(216).toLowerCase();
            if (s.equals("top")) {
                graph.optionDisplayValue(2);
            } else if (s.equals("middle")) {
                graph.optionDisplayValue(1);
            } else if (s.equals("insidetop")) {
                graph.optionDisplayValue(3);
            } else {
                graph.optionDisplayValue(0);
            }
        }
    }

    static void applyLineOptions(Node out, AbstractLineGraph graph, PDF2Output outputter) throws SAXException {
        // Each line-graph limit is applied only when its attribute is present, so the graph's own
        // defaults stay in place otherwise.
        if (out.hasAttribute(56))
            graph.optionMinX(out.getNumAttribute(56));
        if (out.hasAttribute(57))
            graph.optionMaxX(out.getNumAttribute(57));
        if (out.hasAttribute(60))
            graph.optionMaxDataPoints(out.getIntAttribute(60));
        if (out.hasAttribute(61))
            graph.optionFunctionSmoothness(out.getNumAttribute(61));
        if (out.hasAttribute(62))
            graph.optionCurveDepth(out.getNumAttribute(62));
    }
}
