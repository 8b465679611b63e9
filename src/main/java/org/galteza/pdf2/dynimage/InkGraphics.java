package org.galteza.pdf2.dynimage;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.FixedColor;
import org.galteza.util.GraphicsWrapper;

/**
 * The Graphics2D of a {@link DynamicBufferedImage}. It draws each shape once per ink: into the
 * image of that ink's channel, with a {@link SeparationPaint} that picks the ink's values out of
 * the paint. So a spot colour reaches its own channel (the ink is added to the image if it is
 * missing), and process colours reach the process channels. Text is drawn as shapes, and images
 * as a texture converted to the image's ColorSpace.
 */
class InkGraphics extends GraphicsWrapper {

    /**
     * Print what each paint draws into
     */
    static boolean debug;

    private final DynamicBufferedImage image;
    private final InkHost host;
    private final Map<String,Graphics2D> inks = new LinkedHashMap<String,Graphics2D>();
    private Paint paint;
    private SeparationPaint separationPaint;

    InkGraphics(Graphics2D g, DynamicBufferedImage image) {
        super(g);
        this.image = image;
        this.host = new InkHost(image);
        for (String name : host.image.getSelectedNames()) {
            inkAdded(name);
        }
        image.addListener(this);
        setPaint(g.getPaint());
    }

    /**
     * Called by the image when an ink is added: a graphics for its channel is made, in the same
     * state as this one
     */
    void inkAdded(String ink) {
        if (ink.equals(DynamicBufferedImage.ALPHA) || inks.containsKey(ink)) return;
        Graphics2D cg = image.getInkImage(ink).createGraphics();
        cg.setTransform(g.getTransform());
        cg.setClip(g.getClip());
        cg.setStroke(g.getStroke());
        cg.setRenderingHints(g.getRenderingHints());
        cg.setComposite(g.getComposite());
        inks.put(ink, cg);
    }

    @Override
    public Graphics2D create() {
        InkGraphics copy = new InkGraphics((Graphics2D)g.create(), image);
        copy.setPaint(paint);
        return copy;
    }

    @Override
    public void dispose() {
        image.removeListener(this);
        for (Graphics2D cg : inks.values()) cg.dispose();
        super.dispose();
    }

    //-------------------------------------------------------------------------
    // State, kept the same in every channel

    @Override
    public void setPaint(Paint p) {
        if (p == null) return;
        // A plain Color paints in sRGB, which no ink channel is in; a FixedColor maps onto inks
        if (p instanceof Color && !(p instanceof FixedColor)) {
            p = new FixedColor(((Color)p).getRGB(), true);
        }
        paint = p;
        separationPaint = new SeparationPaint(p, host);
        super.setPaint(p);
    }

    @Override
    public void setColor(Color c) {
        setPaint(c);
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public Color getColor() {
        return paint instanceof Color ? (Color)paint : super.getColor();
    }

    @Override
    public void setComposite(Composite comp) {
        super.setComposite(comp);
        for (Graphics2D cg : inks.values()) cg.setComposite(comp);
    }

    @Override
    public void setStroke(Stroke s) {
        super.setStroke(s);
        for (Graphics2D cg : inks.values()) cg.setStroke(s);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        super.setTransform(tx);
        for (Graphics2D cg : inks.values()) cg.setTransform(tx);
    }

    @Override
    public void transform(AffineTransform tx) {
        super.transform(tx);
        for (Graphics2D cg : inks.values()) cg.transform(tx);
    }

    @Override
    public void translate(int x, int y) {
        transform(AffineTransform.getTranslateInstance(x, y));
    }

    @Override
    public void translate(double x, double y) {
        transform(AffineTransform.getTranslateInstance(x, y));
    }

    @Override
    public void rotate(double theta) {
        transform(AffineTransform.getRotateInstance(theta));
    }

    @Override
    public void rotate(double theta, double x, double y) {
        transform(AffineTransform.getRotateInstance(theta, x, y));
    }

    @Override
    public void scale(double sx, double sy) {
        transform(AffineTransform.getScaleInstance(sx, sy));
    }

    @Override
    public void shear(double shx, double shy) {
        transform(AffineTransform.getShearInstance(shx, shy));
    }

    @Override
    public void setClip(Shape clip) {
        super.setClip(clip);
        for (Graphics2D cg : inks.values()) cg.setClip(clip);
    }

    @Override
    public void setClip(int x, int y, int w, int h) {
        setClip(new Rectangle(x, y, w, h));
    }

    @Override
    public void clip(Shape s) {
        super.clip(s);
        for (Graphics2D cg : inks.values()) cg.clip(s);
    }

    @Override
    public void clipRect(int x, int y, int w, int h) {
        clip(new Rectangle(x, y, w, h));
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        super.setRenderingHint(key, value);
        for (Graphics2D cg : inks.values()) cg.setRenderingHint(key, value);
    }

    @Override
    public void setRenderingHints(Map<?,?> hints) {
        super.setRenderingHints(hints);
        for (Graphics2D cg : inks.values()) cg.setRenderingHints(hints);
    }

    @Override
    public void addRenderingHints(Map<?,?> hints) {
        super.addRenderingHints(hints);
        for (Graphics2D cg : inks.values()) cg.addRenderingHints(hints);
    }

    //-------------------------------------------------------------------------
    // Drawing: everything ends in fill(Shape)

    @Override
    public void fill(Shape s) {
        SeparationPaint sp = separationPaint;
        // Every ink channel shares the alpha channel, so each ink is drawn over the alpha as it
        // was before this fill, which is kept and put back before each ink after the first;
        // otherwise a translucent paint would be composited once per ink. An ink the paint does
        // not draw leaves alpha as it was, so the fill ends with the highest alpha any ink left
        int ai = image.getNames().indexOf(DynamicBufferedImage.ALPHA);
        byte[] alpha = ai < 0 ? null : ((DynamicByteDataBuffer)image.getRaster().getDataBuffer()).getData(ai);
        Rectangle area = getTransform().createTransformedShape(s).getBounds();
        area.grow(1, 1);
        area = area.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        byte[] saved = alpha == null || area.isEmpty() ? null : new byte[area.width * area.height];
        byte[] kept = saved == null ? null : new byte[saved.length];
        if (saved != null) {
            for (int y = 0; y < area.height; y++) {
                System.arraycopy(alpha, (area.y + y) * image.getWidth() + area.x, saved, y * area.width, area.width);
            }
        }
        // The first ink drawn may add the paint's new inks to the image, and so to this map, so
        // the loop runs until every ink, old or new, is drawn
        List<String> drawn = new ArrayList<String>();
        for (boolean more = true; more;) {
            more = false;
            for (String ink : new ArrayList<String>(inks.keySet())) {
                if (!drawn.contains(ink)) {
                    if (saved != null && !drawn.isEmpty()) {
                        for (int y = 0; y < area.height; y++) {
                            System.arraycopy(saved, y * area.width, alpha, (area.y + y) * image.getWidth() + area.x, area.width);
                        }
                    }
                    drawn.add(ink);
                    Graphics2D cg = inks.get(ink);
                    cg.setPaint(sp.forInk(ink));
                    cg.fill(s);
                    for (int i = 0; kept != null && i < kept.length; i++) {
                        int a = alpha[(area.y + i / area.width) * image.getWidth() + area.x + i % area.width] & 0xff;
                        if (a > (kept[i] & 0xff)) kept[i] = (byte)a;
                    }
                    more = true;
                }
            }
        }
        for (int y = 0; kept != null && y < area.height; y++) {
            System.arraycopy(kept, y * area.width, alpha, (area.y + y) * image.getWidth() + area.x, area.width);
        }
    }

    @Override
    public void draw(Shape s) {
        fill(getStroke().createStrokedShape(s));
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        fill(new Rectangle(x, y, w, h));
    }

    @Override
    public void clearRect(int x, int y, int w, int h) {
        Paint p = paint;
        Composite c = getComposite();
        setComposite(java.awt.AlphaComposite.Src);
        setPaint(getBackground());
        fillRect(x, y, w, h);
        setPaint(p);
        setComposite(c);
    }

    @Override
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        draw(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
    }

    @Override
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        fill(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
    }

    @Override
    public void drawOval(int x, int y, int w, int h) {
        draw(new Ellipse2D.Float(x, y, w, h));
    }

    @Override
    public void fillOval(int x, int y, int w, int h) {
        fill(new Ellipse2D.Float(x, y, w, h));
    }

    @Override
    public void drawArc(int x, int y, int w, int h, int start, int extent) {
        draw(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int w, int h, int start, int extent) {
        fill(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.PIE));
    }

    private static Path2D poly(int[] xs, int[] ys, int n, boolean close) {
        Path2D.Float p = new Path2D.Float();
        for (int i = 0; i < n; i++) {
            if (i == 0) p.moveTo(xs[i], ys[i]); else p.lineTo(xs[i], ys[i]);
        }
        if (close) p.closePath();
        return p;
    }

    @Override
    public void drawPolyline(int[] xs, int[] ys, int n) {
        draw(poly(xs, ys, n, false));
    }

    @Override
    public void drawPolygon(int[] xs, int[] ys, int n) {
        draw(poly(xs, ys, n, true));
    }

    @Override
    public void fillPolygon(int[] xs, int[] ys, int n) {
        fill(poly(xs, ys, n, true));
    }

    @Override
    public void drawString(String s, int x, int y) {
        drawString(s, (float)x, (float)y);
    }

    @Override
    public void drawString(String s, float x, float y) {
        drawGlyphVector(getFont().createGlyphVector(getFontRenderContext(), s), x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator it, int x, int y) {
        drawString(it, (float)x, (float)y);
    }

    @Override
    public void drawString(AttributedCharacterIterator it, float x, float y) {
        fill(new java.awt.font.TextLayout(it, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    @Override
    public void drawGlyphVector(GlyphVector gv, float x, float y) {
        fill(gv.getOutline(x, y));
    }

    //-------------------------------------------------------------------------
    // Images are drawn as a texture filling their outline

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        BufferedImage bi;
        if (img instanceof BufferedImage) {
            bi = (BufferedImage)img;
        } else {
            bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = bi.createGraphics();
            ig.drawRenderedImage(img, new AffineTransform());
            ig.dispose();
        }
        // The texture must be in the image's own components for the inks to be picked out of it
        if (!bi.getColorModel().getColorSpace().equals(image.getColorModel().getColorSpace())) {
            bi = new DynamicBufferedImage(bi, image.getColorModel().getColorSpace());
        }
        AffineTransform saved = getTransform();
        Paint p = paint;
        transform(xform);
        setPaint(new TexturePaint(bi, new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight())));
        fill(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
        setPaint(p);
        setTransform(saved);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    private static BufferedImage toBufferedImage(Image img, ImageObserver obs) {
        if (img instanceof BufferedImage) return (BufferedImage)img;
        int w = img.getWidth(obs), h = img.getHeight(obs);
        if (w <= 0 || h <= 0) return null;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = bi.createGraphics();
        ig.drawImage(img, 0, 0, obs);
        ig.dispose();
        return bi;
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        drawRenderedImage(bi, xform);
        return true;
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        drawRenderedImage(op == null ? img : op.filter(img, null), AffineTransform.getTranslateInstance(x, y));
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver obs) {
        return drawImage(img, AffineTransform.getTranslateInstance(x, y), obs);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        fillBackground(bg, x, y, bi.getWidth(), bi.getHeight());
        return drawImage(bi, x, y, obs);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        at.scale((double)w / bi.getWidth(), (double)h / bi.getHeight());
        drawRenderedImage(bi, at);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        fillBackground(bg, x, y, w, h);
        return drawImage(bi, x, y, w, h, obs);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        BufferedImage sub = bi.getSubimage(Math.min(sx1, sx2), Math.min(sy1, sy2), Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
        AffineTransform at = AffineTransform.getTranslateInstance(dx1, dy1);
        at.scale((double)(dx2 - dx1) / (sx2 - sx1), (double)(dy2 - dy1) / (sy2 - sy1));
        at.translate(Math.min(sx1, sx2) - sx1, Math.min(sy1, sy2) - sy1);
        drawRenderedImage(sub, at);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver obs) {
        BufferedImage bi = toBufferedImage(img, obs);
        if (bi == null) return false;
        fillBackground(bg, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
        return drawImage(bi, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs);
    }

    /** Fill the area an image is drawn over with its background colour, if it has one */
    private void fillBackground(Color bg, int x, int y, int w, int h) {
        if (bg != null) {
            Paint p = paint;
            setPaint(bg);
            fillRect(x, y, w, h);
            setPaint(p);
        }
    }

    @Override
    public void copyArea(int x, int y, int w, int h, int dx, int dy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "InkGraphics@" + Integer.toHexString(hashCode()) + "{img=" + image + " inks=" + inks.keySet() + "}";
    }
}
