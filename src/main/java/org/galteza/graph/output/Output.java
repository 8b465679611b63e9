package org.galteza.graph.output;

import java.awt.Paint;
import java.io.IOException;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * A medium a graph is drawn on. Coordinates run with y upwards, inside the box returned by
 * {@link #getCanvas}. Text is aligned with the {@link Style} constants and rotated anticlockwise
 * in degrees.
 */
public abstract class Output {

    /**
     * The alignment used where a style gives no horizontal or no vertical alignment bits.
     */
    protected int textAlign;

    /**
     * Draw the graph on this output.
     */
    public abstract void render(Graph graph) throws IOException;

    /**
     * Return the graph being drawn, or null outside {@link #render}.
     */
    public abstract Graph getGraph();

    /**
     * Return the area the graph is drawn in.
     */
    public abstract BoundingBox getCanvas();

    /**
     * Return true if this output can draw rotated text.
     */
    public boolean canRotate() {
        return false;
    }

    /**
     * Return true if this output can fill with paints other than plain colours.
     */
    public boolean canPattern() {
        return false;
    }

    public abstract void setLineThickness(double thickness);

    /**
     * Set the dash pattern for lines; an on or off length of 0 means a solid line.
     */
    public abstract void setLineDash(double on, double off, double phase);

    /**
     * Set the paint used by the following lines and polygons.
     */
    public abstract void setColor(Paint paint);

    public abstract void line(double x1, double y1, double x2, double y2);

    /**
     * Fill the polygon made of the first n points of x and y.
     */
    public abstract void poly(String domain, double[] x, double[] y, int n);

    /**
     * Draw text at the point x,y, aligned and rotated about that point as the style says.
     */
    public abstract void text(String text, double x, double y, Style style);

    /**
     * Return the box the text covers when drawn at 0,0 with the style.
     */
    public abstract BoundingBox getTextBox(String text, Style style);

    /**
     * Return the baseline start for text of width w and ascent top (above the baseline) so that
     * the text sits against the point x,y as align says. LEFT, RIGHT or CENTER place it
     * horizontally (MIDDLE alone centres it); MIDDLE, TOP or BOTTOM vertically, BOTTOM putting the
     * baseline on y. Missing bits are taken from {@link #textAlign}.
     */
    protected Point getTextAnchor(double x, double y, double w, double top, int align) {
        if ((align & (Style.LEFT|Style.RIGHT|Style.CENTER|Style.MIDDLE)) == 0) {
            align |= textAlign & (Style.LEFT|Style.RIGHT|Style.CENTER);
        }
        if ((align & (Style.TOP|Style.BOTTOM|Style.MIDDLE)) == 0) {
            align |= textAlign & (Style.TOP|Style.BOTTOM);
        }
        double dx = 0, dy = 0;
        if ((align & Style.LEFT) != 0) {
            dx = 0;
        } else if ((align & Style.RIGHT) != 0) {
            dx = -w;
        } else if ((align & (Style.CENTER|Style.MIDDLE)) != 0) {
            dx = -w / 2;
        }
        if ((align & Style.MIDDLE) != 0) {
            dy = -top / 2;
        } else if ((align & Style.TOP) != 0) {
            dy = -top;
        }
        return new Point(x + dx, y + dy);
    }

    /**
     * Return p rotated anticlockwise by deg degrees about origin.
     */
    protected static Point rotate(Point origin, Point p, double deg) {
        double a = Math.toRadians(deg);
        double c = Math.cos(a), s = Math.sin(a);
        double dx = p.x() - origin.x(), dy = p.y() - origin.y();
        return new Point(origin.x() + dx * c - dy * s, origin.y() + dx * s + dy * c, p.z());
    }
}
