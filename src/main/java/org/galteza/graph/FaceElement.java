package org.galteza.graph;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import org.galteza.graph.output.Output;
import org.galteza.util.PaintMixer;

/**
 * A flat polygon, or with two vertices a line, that the BSP tree splits and the canvas paints.
 * A polygon faces the viewer (+z) when its vertices run clockwise as seen from +z; its plane's
 * normal then points to +z. Edge k runs from vertex k to vertex k+1 (the last back to the first)
 * and is drawn in the border colour when style bit k is set; edges from the fifth on are drawn
 * when all four bits are set. A line is drawn in the style colour.
 */
class FaceElement extends Shape2 {
    private Point[] p;
    private final String name;
    /**
     * Edge flags fixed when this face was cut from a larger one; null means they come from the
     * style bits.
     */
    private boolean[] edges;
    private Plane cachedPlane;

    /**
     * A line from a to b.
     */
    public FaceElement(String name, Point a, Point b, Style style) {
        this(name, new Point[] { a, b }, style);
    }

    public FaceElement(String name, Point a, Point b, Point c, Point d, Style style) {
        this(name, new Point[] { a, b, c, d }, style);
    }

    /**
     * The style is copied, so its bits can be changed for this face alone.
     */
    public FaceElement(String name, Point[] points, Style style) {
        this.name = name;
        this.p = (Point[])points.clone();
        this.style = style == null ? null : (Style)style.clone();
    }

    private FaceElement(FaceElement parent, List points, List flags) {
        this.name = parent.name;
        this.p = (Point[])points.toArray(new Point[0]);
        this.style = parent.style;
        this.edges = new boolean[flags.size()];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = ((Boolean)flags.get(i)).booleanValue();
        }
        setAspectLock(parent.getAspectLock(), parent.centroid);
        if (parent.isInvisible()) {
            setInvisible();
        }
    }

    public int getNumVertices() {
        return p.length;
    }

    public Point getp(int i) {
        return p[i];
    }

    /**
     * The vertices, widened in x and y by half the line thickness when lines are drawn, since the
     * output strokes a line centred on its path.
     */
    public BoundingBox getBoundingBox() {
        BoundingBox b = new BoundingBox(p);
        if (style == null || style.getGraph() == null || (p.length > 2 && style.getBorderColor() == null)) {
            return b;
        }
        double w = style.getLineThickness() / 2;
        return new BoundingBox(new Point(b.getMinX() - w, b.getMinY() - w, b.getMinZ()),
                               new Point(b.getMaxX() + w, b.getMaxY() + w, b.getMaxZ()));
    }

    public boolean isNull() {
        return p.length < 2;
    }

    /**
     * Points are replaced, never moved, since faces share them. With an aspect lock the face keeps
     * its shape around the centroid, which moves with the full transform.
     */
    public void transform(Transform t) {
        int lock = getAspectLock();
        if (lock == 0 || centroid == null) {
            for (int i = 0; i < p.length; i++) {
                p[i] = t.transform(p[i]);
            }
        } else {
            Transform t2 = t.adjustForAspectLock(lock);
            Point c = t.transform(centroid);
            Point c2 = t2.transform(centroid);
            for (int i = 0; i < p.length; i++) {
                Point q = t2.transform(p[i]);
                p[i] = new Point(c.x() + q.x() - c2.x(), c.y() + q.y() - c2.y(), c.z() + q.z() - c2.z());
            }
            centroid = c;
        }
        cachedPlane = null;
    }

    public Plane plane() {
        if (cachedPlane == null) {
            // Newell's normal points to +z for anticlockwise vertices, so it is negated.
            double nx = 0, ny = 0, nz = 0;
            for (int i = 0; i < p.length && p.length > 2; i++) {
                Point a = p[i], b = p[(i + 1) % p.length];
                nx -= (a.y() - b.y()) * (a.z() + b.z());
                ny -= (a.z() - b.z()) * (a.x() + b.x());
                nz -= (a.x() - b.x()) * (a.y() + b.y());
            }
            Vector3 n = new Vector3(nx, ny, nz);
            if (n.len() < 1e-9) {
                n = lineNormal();
            }
            cachedPlane = new Plane(n, p[0]);
        }
        return cachedPlane;
    }

    /**
     * For a line (or a face with no area): a plane holding it whose normal is as near the default
     * normal as it can be.
     */
    private Vector3 lineNormal() {
        Vector3 d = null;
        for (int i = 1; i < p.length && d == null; i++) {
            Vector3 v = new Vector3(p[0], p[i]);
            if (v.len() > 1e-9) d = v;
        }
        if (d == null) {
            return (Vector3)defaultNormal.clone();
        }
        d.normalize();
        Vector3 n = (Vector3)defaultNormal.clone();
        Vector3 along = (Vector3)d.clone();
        along.mul(Vector3.dotProduct(n, d));
        n.sub(along);
        if (n.len() < 1e-9) {
            n = new Vector3(1, 0, 0);
            along = (Vector3)d.clone();
            along.mul(d.x());
            n.sub(along);
        }
        return n;
    }

    /**
     * 0 when every vertex is on the plane, 1 or 2 when they are on that side of it (or on it), 3
     * when the face crosses it.
     */
    public int side(Plane pl) {
        boolean one = false, two = false;
        for (int i = 0; i < p.length; i++) {
            int s = pl.side(p[i]);
            if (s == 1) one = true;
            if (s == 2) two = true;
        }
        return one && two ? 3 : two ? 2 : one ? 1 : 0;
    }

    private boolean edgeOn(int k) {
        if (edges != null) {
            return edges[k];
        }
        return k < style.getBits().size() ? style.getBits().get(k) : style.getBits().allSet();
    }

    /**
     * [0] is the part on side 1 of the plane and [1] the part on side 2; both are null when the
     * face lies in the plane.
     */
    public Shape2[] split(Plane pl) {
        Shape2[] r = new Shape2[2];
        int s = side(pl);
        if (s == 1) {
            r[0] = this;
        } else if (s == 2) {
            r[1] = this;
        } else if (s == 3) {
            List a = new ArrayList(), b = new ArrayList(), ea = new ArrayList(), eb = new ArrayList();
            int n = p.length;
            // A line is cut once; a polygon is walked edge by edge, its cut edge left undrawn.
            int last = n == 2 ? 1 : n;
            for (int i = 0; i < last; i++) {
                int j = (i + 1) % n;
                int si = pl.side(p[i]), sj = pl.side(p[j]);
                boolean e = n == 2 || edgeOn(i);
                if (si != 2) { a.add(p[i]); ea.add(e && !(si == 0 && sj == 2)); }
                if (si != 1) { b.add(p[i]); eb.add(e && !(si == 0 && sj == 1)); }
                if (si * sj == 2) {
                    Point x = pl.intersection(p[i], p[j]);
                    a.add(x); ea.add(e && sj == 1);
                    b.add(x); eb.add(e && sj == 2);
                }
            }
            if (n == 2) {
                if (pl.side(p[1]) == 1) a.add(p[1]); else b.add(p[1]);
                ea.add(Boolean.FALSE);
                eb.add(Boolean.FALSE);
            }
            r[0] = a.size() >= n || a.size() >= 3 ? new FaceElement(this, a, ea) : null;
            r[1] = b.size() >= n || b.size() >= 3 ? new FaceElement(this, b, eb) : null;
        }
        return r;
    }

    public void paint(Output o) {
        if (style == null || isInvisible()) {
            return;
        }
        int n = p.length;
        if (n == 2) {
            o.setColor(style.getColor());
            o.setLineThickness(style.getLineThickness());
            o.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
            o.line(p[0].x(), p[0].y(), p[1].x(), p[1].y());
            return;
        }
        Paint paint = style.getColor();
        if (paint != null) {
            Graph graph = style.getGraph();
            if (paint instanceof GradientPaint) {
                if (graph instanceof AxesGraph) {
                    paint = ((AxesGraph)graph).blendPaint(plane(), name, (GradientPaint)paint);
                }
                if (!o.canPattern() && paint instanceof GradientPaint) {
                    paint = PaintMixer.getColorAt((GradientPaint)paint, 0.5);
                }
            }
            if (graph != null) {
                paint = PaintMixer.adjustBrightness(paint, light(graph), 0, 1);
            }
            double[] x = new double[n], y = new double[n];
            for (int i = 0; i < n; i++) {
                x[i] = p[i].x();
                y[i] = p[i].y();
            }
            o.setColor(paint);
            o.poly(name, x, y, n);
        }
        Color border = style.getBorderColor();
        if (border != null) {
            o.setColor(border);
            o.setLineThickness(style.getLineThickness());
            o.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
            for (int k = 0; k < n; k++) {
                if (edgeOn(k)) {
                    Point a = p[k], b = p[(k + 1) % n];
                    o.line(a.x(), a.y(), b.x(), b.y());
                }
            }
        }
    }

    /**
     * The brightness change for this face: a face turned to the light is brightened and one
     * turned away darkened, by up to a third of the light level; a face side on to the light keeps
     * its colour.
     */
    private float light(Graph graph) {
        Vector3 l = graph.getLightVector();
        if (l == null || l.len() == 0 || graph.getLightLevel() == 0) {
            return 0;
        }
        double cos = Vector3.dotProduct(plane().normal(), l) / l.len();
        return (float)(cos * graph.getLightLevel() / 300d);
    }

    public String toString() {
        String s = "[Face " + name + ":";
        for (int i = 0; i < p.length; i++) {
            s += " " + p[i];
        }
        return s + "]";
    }
}
