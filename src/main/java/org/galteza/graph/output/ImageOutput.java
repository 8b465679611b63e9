/*
 * Draws a graph with Java2D into an ARGB image of fixed size, filled first with the background
 * colour, with the y axis flipped once so graph coordinates (y upwards) are used as they are.
 * render passes this output to graph.toCanvas. Paint, line thickness and dash are kept in fields
 * and applied at each line or fill, so they hold until changed. Text is measured and drawn from
 * the same TextLayout, with the flip undone only while drawing it. getReducedColorImage then
 * builds an indexed copy from the finished pixels.
 */
package org.galteza.graph.output;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * An <code>Output</code> that draws the graph with Java2D into a <code>BufferedImage</code>
 * of the given size, filled first with the background colour.
 */
public class ImageOutput extends Output {

    protected BufferedImage image;
    protected Graphics2D g;
    private Graph graph;
    private final int width, height;
    /**
     * Starts black; setColor ignores null, so this never becomes null.
     */
    private Paint paint = Color.black;
    /**
     * A dashOn of 0 means a solid line; setLineDash zeroes all three together when either length
     * is 0.
     */
    private double lineThickness = 1, dashOn, dashOff, dashPhase;

    public ImageOutput(int width, int height, Color background) {
        // The alignment getTextAnchor falls back to where a style gives no horizontal or no
        // vertical bits.
        textAlign = 12;
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        if (background != null) {
            // Src writes the background colour and alpha exactly rather than blending them;
            // SrcOver is restored so later drawing blends.
            g.setComposite(AlphaComposite.Src);
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            g.setComposite(AlphaComposite.SrcOver);
        }
        // Graph coordinates have y upwards: flip once, so gradients and shapes use them as they are.
        g.setTransform(new AffineTransform(1, 0, 0, -1, 0, height));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Pure stroke control keeps lines at their exact coordinates instead of snapping them to
        // pixels.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    public final boolean canRotate() { return true; }
    public final boolean canPattern() { return true; }

    public void render(Graph graph) throws IOException {
        this.graph = graph;
        graph.toCanvas(this);
        // Cleared so getGraph returns null once drawing is over.
        this.graph = null;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * Return the image drawn on.
     */
    public BufferedImage getImage() {
        return image;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(0, 0), new Point(width, height));
    }

    public void setLineThickness(double thickness) {
        lineThickness = thickness;
    }

    public void setLineDash(double on, double off, double phase) {
        // For example on 3, off 0 gives a solid line, not an invisible one.
        if (on == 0 || off == 0) {
            on = off = phase = 0;
        }
        dashOn = on;
        dashOff = off;
        dashPhase = phase;
    }

    public void setColor(Paint paint) {
        // A null paint keeps the current one, as the other outputs do.
        if (paint != null) {
            this.paint = paint;
        }
    }

    private Stroke stroke() {
        // Rebuilt on each line from the current fields, so settings changed between calls take
        // effect.
        float w = (float)lineThickness;
        if (dashOn == 0) {
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        }
        return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                               new float[] { (float)dashOn, (float)dashOff }, (float)dashPhase);
    }

    public void line(double x1, double y1, double x2, double y2) {
        g.setPaint(paint);
        g.setStroke(stroke());
        // Set on each call because poly turns antialiasing off.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    public void poly(String domain, double[] x, double[] y, int n) {
        // Fewer than three points enclose no area, so nothing is filled.
        if (n < 3) {
            return;
        }
        Path2D.Double path = new Path2D.Double();
        path.moveTo(x[0], y[0]);
        for (int i = 1; i < n; i++) {
            path.lineTo(x[i], y[i]);
        }
        path.closePath();
        g.setPaint(paint);
        // Unsmoothed, so faces that share an edge leave no seam between them.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.fill(path);
    }

    /**
     * Map the style's font family to a Java font: times/serif, courier/monospaced, otherwise
     * sans serif.
     */
    private Font font(Style style) {
        // A null font name is treated as empty and gets sans serif; matching is case sensitive,
        // and "times roman" matches through the prefix test.
        String name = style.getFontName() == null ? "" : style.getFontName();
        String family = Font.SANS_SERIF;
        if (name.equals("times") || name.equals("serif") || name.startsWith("times ")) {
            family = Font.SERIF;
        } else if (name.equals("courier") || name.equals("monospaced")) {
            family = Font.MONOSPACED;
        }
        int st = style.getFontStyle();
        // Style values outside 0 to 3 (plain, bold, italic, bold italic) fall back to plain; the
        // size comes from deriveFont.
        return new Font(family, st < 0 || st > 3 ? Font.PLAIN : st, 1).deriveFont(style.getFontSize());
    }

    private TextLayout layout(String text, Style style) {
        // An identity render context, antialiased with fractional metrics, so measurements do not
        // depend on the flipped transform of g and match what text draws.
        return new TextLayout(text, font(style), new FontRenderContext(null, true, true));
    }

    public BoundingBox getTextBox(String text, Style style) {
        if (text.length() == 0) {
            return new BoundingBox(new Point(0, 0), new Point(0, 0));
        }
        TextLayout tl = layout(text, style);
        double w = tl.getAdvance();
        // Anchoring at y = -descent makes the box run from descent below the aligned baseline to
        // ascent above it; left and bottom aligned, width 40, ascent 10, descent 3 gives (0,-3) to
        // (40,10).
        double bottom = -tl.getDescent();
        double h = tl.getAscent() + tl.getDescent();
        Point o = new Point(0, 0);
        Point bl = getTextAnchor(0, bottom, w, tl.getAscent(), style.getAlign());
        Point br = rotate(o, new Point(bl.x() + w, bl.y()), style.getRotate());
        Point tl2 = rotate(o, new Point(bl.x(), bl.y() + h), style.getRotate());
        Point tr = rotate(o, new Point(bl.x() + w, bl.y() + h), style.getRotate());
        // All four corners are rotated about the origin, since after rotation any of them can be
        // an extreme.
        bl = rotate(o, bl, style.getRotate());
        return new BoundingBox(tl2, tr).superset(new BoundingBox(bl, br));
    }

    public void text(String text, double x, double y, Style style) {
        if (style.getColor() == null || text.length() == 0) {
            return;
        }
        TextLayout tl = layout(text, style);
        Point p = getTextAnchor(0, 0, tl.getAdvance(), tl.getAscent(), style.getAlign());
        // Saved so the translate, rotate and local flip apply to this label alone.
        AffineTransform saved = g.getTransform();
        g.translate(x, y);
        // A positive angle in the flipped space turns the text anticlockwise on the image, as
        // Output specifies.
        g.rotate(Math.toRadians(style.getRotate()));
        // Text is drawn the right way up, so undo the flip locally.
        g.scale(1, -1);
        g.setPaint(style.getColor());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // After the local flip y points down, so the anchor's y offset is negated: a top aligned
        // anchor of -ascent puts the baseline ascent below the point.
        tl.draw(g, (float)p.x(), (float)-p.y());
        g.setTransform(saved);
    }

    /**
     * Return a copy of the image with at most <code>colors</code> colours, the most used ones,
     * each other pixel taking the nearest of them. If <code>background</code> is given it is
     * always one of the colours.
     */
    public BufferedImage getReducedColorImage(int colors, Color background) {
        // Each ARGB value maps to a one-element array so counting updates it in place.
        Map counts = new HashMap();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Integer c = image.getRGB(x, y);
                int[] n = (int[])counts.get(c);
                if (n == null) {
                    counts.put(c, new int[] { 1 });
                } else {
                    n[0]++;
                }
            }
        }
        List order = new ArrayList(counts.keySet());
        final Map fcounts = counts;
        // Most used colours first; equal counts keep no particular order.
        order.sort((a, b) -> ((int[])fcounts.get(b))[0] - ((int[])fcounts.get(a))[0]);
        List palette = new ArrayList();
        // Added first so the background is kept however rarely it appears; the contains test stops
        // it being added twice, and it counts toward the limit.
        if (background != null) {
            palette.add(background.getRGB());
        }
        for (int i = 0; i < order.size() && palette.size() < colors; i++) {
            if (!palette.contains(order.get(i))) {
                palette.add(order.get(i));
            }
        }
        int n = palette.size();
        byte[] r = new byte[n], gr = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = ((Integer)palette.get(i)).intValue();
            // Splits each ARGB value into the separate byte arrays IndexColorModel takes.
            a[i] = (byte)(c >>> 24);
            r[i] = (byte)(c >> 16);
            gr[i] = (byte)(c >> 8);
            b[i] = (byte)c;
        }
        // Smallest bit depth that indexes n entries, for example 3 colours take 2 bits; depths
        // below 8 use the packed binary image type.
        int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        IndexColorModel model = new IndexColorModel(bits, n, r, gr, b, a);
        BufferedImage out = new BufferedImage(width, height,
            bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, model);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // setRGB through the indexed model stores the palette entry nearest each pixel.
                out.setRGB(x, y, image.getRGB(x, y));
            }
        }
        return out;
    }
}
