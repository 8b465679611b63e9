package org.galteza.graph;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.graph.math.Curve;
import org.galteza.util.SuperBitSet;

/**
 * Draw a line graph. Graph data is supplied as a list of X values
 * for the X axis, and a list of one or more "curves" running
 * parallel to the Z axis.
 *
 * <p>A <i>curve marker</i> is a marker placed at each point where
 * data is supplied for a particular curve. By default there is no
 * marker for a curve.
 */
public class LineGraph extends AbstractLineGraph {

    /**
     * Thickness for the flat line segments; only the unrotated (2D) path uses it.
     */
    double lineThickness2;

    /**
     * A keyDrawMode flag indicating the key should describe separate style and marker icons
     */
    public static final int KEY_SHOW_MARKERS = 1;

    /**
     * A markerShape meaning no marker is to be drawn
     */
    public static final int MARKER_NONE = 0;

    /**
     * A markerShape meaning a circle marker is to be drawn
     */
    public static final int MARKER_CIRCLE = 7;

    /**
     * A markerShape meaning a square marker is to be drawn
     */
    public static final int MARKER_SQUARE = 1;

    /**
     * A markerShape meaning an octagonal marker is to be drawn
     */
    public static final int MARKER_OCTAGON = 2;

    /**
     * A markerShape meaning a diamond marker is to be drawn
     */
    public static final int MARKER_DIAMOND = 3;

    /**
     * A markerShape meaning a line is to be drawn at the point
     */
    public static final int MARKER_LINE = 4;

    /**
     * A markerShape meaning a pointing-upwards triangular marker is to be drawn
     */
    public static final int MARKER_UPTRIANGLE = 5;

    /**
     * A markerShape meaning a pointing-downwards triangular marker is to be drawn
     */
    public static final int MARKER_DOWNTRIANGLE = 6;

    /**
     * A markerShape bitmask meaning the marker size should be doubled
     */
    public static final int MARKER_BIG = 128;

    /**
     * A markerShape bitmask meaning the marker size should be reduced
     */
    public static final int MARKER_SMALL = 1024;

    /**
     * A markerShape bitmask meaning the marker should not have a border colour
     */
    public static final int MARKER_NOBORDER = 512;

    /**
     * A markerShape bitmask meaning the line should not be drawn at this
     * point, just the marker. This is useful for doing scatter plots.
     */
    public static final int MARKERS_ONLY = 256;

    /**
     * Keyed by curve index from key.find, valued by the markerShape flags. A curve with no entry
     * gets no markers, and its line is closed off at every data point.
     */
    private Map curveMarkers, curveStyles;
    /**
     * Markers found while plotting lines, kept here and drawn only in postDrawLines.
     */
    private List markers;
    private List pendingLines;

    /**
     * Position, depth and colour are captured when the line is plotted, so drawing later needs no
     * curve lookup.
     */
    private class Marker {
        public Paint color;
        public double x,y,depth;
        public int type;

        Marker(int type, double x, double y, double depth, Paint color) {
            this.x=x;
            this.y=y;
            this.depth=depth;
            this.type=type;
            this.color=color;
        }

    }

    /**
     * Create an instance of LineGraph with default styles.
     */
    public LineGraph() {
	optionLineThickness(1);
	optionRemoveBackFace(false);
	optionXAxisAtZero(true);
	optionYAxisAtZero(true);
	curveMarkers = new HashMap();
	curveStyles = new HashMap();
        markers = new ArrayList();
        pendingLines = new ArrayList();
    }

    /**
     * Set the marker drawn for points on a curve.
     */
    public void setCurveMarker(String curvename, int marker) {
	int i = key.find(curvename);
	// Only exactly MARKER_LINE or MARKER_NONE removes the entry, so the curve reverts to a plain
	// line. MARKER_LINE combined with any flag is stored like any other shape.
	if (marker == MARKER_LINE || marker == MARKER_NONE) {
	    curveMarkers.remove(i);
	} else {
	    curveMarkers.put(i,marker);
	}
    }
    /**
     * Returns 0 (MARKER_NONE) when no marker is stored, including after MARKER_LINE.
     */
    int getCurveMarker(String curvename) {
        Integer i = (Integer)curveMarkers.get(key.find(curvename));
        return (i==null)?0:i.intValue();
    }

    /**
     * Sets the linethickness for all lines
     */
    public void optionLineThickness(double lineThickness) {
	this.lineThickness2 = lineThickness;
    }

    @Override
    protected void complete() {
        // A fresh state map per pass, so the "start" flag never carries over from an earlier plot.
        super.plotLines(new HashMap());
    }

    @Override
    protected double plotLine(int curve, Curve line, double prevx, double x, double absx, double relx, double depth, boolean islast, Map state) {
        double value = line.get(relx);
	// A NaN absx means there is no previous point, so no segment can be drawn to this one.
	if (!Double.isNaN(absx)) {
            double prevvalue = line.get(absx);
	    Point p0 = null, p1 = null;
            // Both ends must be finite and within absoluteminy..absolutemaxy. One bad end drops
            // the whole segment.
            if (Double.isNaN(value) || Double.isInfinite(value) || value > absolutemaxy || value < absoluteminy ||
                Double.isNaN(prevvalue) || Double.isInfinite(prevvalue) || prevvalue > absolutemaxy || prevvalue < absoluteminy) {
                // Don't plot line if it's NaN, an infinity, or out of bounds
            } else {
                key.needKey(curve);
                // The line is drawn unless the curve's marker carries the MARKERS_ONLY bit.
                if (!curveMarkers.containsKey(curve) || (((Integer)curveMarkers.get(curve)).intValue() & MARKERS_ONLY) != MARKERS_ONLY) {
                    Style style = new Style(key.getColor(curve));
                    style.setGraph(this);
                    // Unrotated graphs get a thick flat segment at z=0. Rotated graphs get a
                    // ribbon quad from z=0 back to -depth.
                    if (hasNoRotation()) {
                        p0 = new Point(absx, prevvalue, 0);
                        p1 = new Point(relx, value, 0);
                        style.setLineThickness(lineThickness2);
                        addElement(new FaceElement("Set-"+curve+"-"+relx, p0, p1, style));
                    } else {
                        SuperBitSet bits = style.getBits();
                        bits.set(1);
                        bits.set(3); // plug the gap around the line when seen side on
                        // Caps at interior data points are only added when the curve has no
                        // marker.
                        if (islast || (!curveMarkers.containsKey(curve) && line.point(relx))) {
                            bits.set(2); // fill in at the top if sticking out
                        }
                        if (state.containsKey("start") || (!curveMarkers.containsKey(curve) && line.point(absx))) {
                            bits.set(0); // fill in at the bottom if sticking out
                        }
                        p0 = new Point(absx, prevvalue, 0);
                        Point p2 = new Point(absx, prevvalue, -depth);
                        Point p3 = new Point(relx, value, -depth);
                        p1 = new Point(relx, value, 0);
                        addElement(new FaceElement("Set-"+curve+"-"+relx, p0, p2, p3, p1, style));
                    }
                }
            }
            // Cleared even if the segment was skipped, so only the segment right after a gap is
            // capped at its start.
            state.remove("start");
        } else {
            // Tells the next segment to cap its start edge.
            state.put("start", Boolean.TRUE);
        }
        // A marker is kept even when its line segment was dropped, as long as its own value is
        // finite and in range.
        if (value<=absolutemaxy && value >= absoluteminy && !Double.isNaN(value) && !Double.isInfinite(value)) {
            if (curveMarkers.containsKey(curve) && line.point(relx)) {
                // MARKERS_ONLY only suppresses the line. A value of just that bit leaves type 0,
                // so no marker is added.
                int type = ((Integer)curveMarkers.get(curve)).intValue() & ~MARKERS_ONLY;
                if (type != 0) {
                    key.needKey(curve);
                    markers.add(new Marker(type, relx, value, depth, key.getColor(curve)));
                }
            }
        }
        return value;
    }

    @Override
    protected void postDrawLines() {
        // Markers are 1% of the x range wide, e.g. x from 0 to 50 gives 0.5. A zero range falls
        // back to 0.01.
        double size = (maxx-minx) * 0.01;
        if (size == 0) size=0.01;
        for (Iterator i=markers.iterator(); i.hasNext();) {
            Marker marker = (Marker)i.next();
            Style style = new Style(marker.color);
            // NOBORDER is handled here and stripped. BIG and SMALL are left for drawMarker to
            // apply.
            if ((marker.type & MARKER_NOBORDER) != 0) {
                style.setBorderColor(null);
            }
            style.setGraph(this);
            drawMarker(marker.type & ~MARKER_NOBORDER, marker.x, marker.y, 0, size, size, marker.depth, style, canvas);                
        }
    }

    /**
     * After BIG and SMALL are removed, markerShape must equal one of the shape constants. Any
     * other value, including MARKER_NONE and MARKER_LINE, draws nothing.
     */
    void drawMarker(int markerShape, double x, double y, double z, double height, double width, double depth, Style style, Canvas canvas) {
        // Both extents are derived from the height argument
        double height1=height, width1=height;
        // Puts the front face just ahead of the line's face at z=0, e.g. depth 1 spans 0.01 to
        // -0.99.
        z+=depth*0.01; // Prevent z clash
        // The flag is cleared so the shape comparisons below match. BIG and SMALL together give
        // 2*0.7 = 1.4 times.
        if ((markerShape&MARKER_BIG) == MARKER_BIG) {
            height1*=2;
            width1*=2;
            markerShape &= ~MARKER_BIG;
        }
        if ((markerShape&MARKER_SMALL) == MARKER_SMALL) {
            height1*=0.7;
            width1*=0.7;
            markerShape &= ~MARKER_SMALL;
        }
        // Centre of the marker's volume, used as the anchor for every part of the marker.
        Point midiff = new Point(x,y,z-(depth/2));
        if (markerShape == MARKER_CIRCLE) {
            // A full circle is drawn as a 360 degree pie slice with 24 steps.
            PieSlice pie = new PieSlice("Marker-"+x, midiff, 0, 360, width1, depth, 24, style);
            pie.setAspectLock(4/*middle*/, midiff);
            canvas.add(pie);
        } else if (markerShape == MARKER_OCTAGON) {
            // Corners sit at the full extent and at one third of it, e.g. width1 1 gives x offsets
            // of 1 and 1/3.
            double xstep=width1/3, ystep=height1/3;
            Point[] front = new Point[8], back = new Point[8];
            front[0] = new Point(x-width1, y-ystep, z);
            front[1] = new Point(x-width1, y+ystep, z);
            front[2] = new Point(x-xstep, y+height1, z);
            front[3] = new Point(x+xstep, y+height1, z);
            front[4] = new Point(x+width1, y+ystep, z);
            front[5] = new Point(x+width1, y-ystep, z);
            front[6] = new Point(x+xstep, y-height1, z);
            front[7] = new Point(x-xstep, y-height1, z);
            back[0] = new Point(x-width1, y-ystep, z-depth);
            back[1] = new Point(x-width1, y+ystep, z-depth);
            back[2] = new Point(x-xstep, y+height1, z-depth);
            back[3] = new Point(x+xstep, y+height1, z-depth);
            back[4] = new Point(x+width1, y+ystep, z-depth);
            back[5] = new Point(x+width1, y-ystep, z-depth);
            back[6] = new Point(x+xstep, y-height1, z-depth);
            back[7] = new Point(x-xstep, y-height1, z-depth);
            FaceElement frontp = new FaceElement(("Marker--" + x + "-front"), front, style);
	    frontp.getStyle().getBits().setAll();
            frontp.setAspectLock(4, midiff);
            canvas.add(frontp);
            // The modulo wraps the last side back to vertex 0, closing the prism.
            for (int i=0; i<8; i++) {
                FaceElement side = new FaceElement(("Marker--" + x + "-" + i), front[i], back[i], back[(i+1)%8], front[(i+1)%8], style);
    		side.getStyle().getBits().setAll();
                side.setAspectLock(4, midiff);
                canvas.add(side);
            }
        } else if (markerShape == MARKER_SQUARE) {
            // The box reaches width1 on each side, so its full size is twice the marker size.
            Point topleft = new Point(x-width1, y+height1, z);
            Point bottomright = new Point(x+width1,y-height1, z-depth);
            style.getBits().setAll();
            Box2 box = new Box2(("Marker--" + x), topleft, bottomright, style);
            box.setAspectLock(4, midiff);
            canvas.add(box);
        } else if (markerShape == MARKER_DIAMOND) {
            Point[] front = new Point[4], back = new Point[4];
            front[0] = new Point(x, y+height1, z);
            front[1] = new Point(x+width1, y, z);
            front[2] = new Point(x, y-height1, z);
            front[3] = new Point(x-width1, y, z);
            back[0] = new Point(x, y+height1, z-depth);
            back[1] = new Point(x+width1, y, z-depth);
            back[2] = new Point(x, y-height1, z-depth);
            back[3] = new Point(x-width1, y, z-depth);
            FaceElement frontp = new FaceElement(("Marker--" + x + "-front"), front, style);
	    frontp.getStyle().getBits().setAll();
            frontp.setAspectLock(4, midiff);
            canvas.add(frontp);
            for (int i=0; i<4; i++) {
                FaceElement side = new FaceElement(("Marker--" + x + "-" + i), front[i], back[i], back[(i+1)%4], front[(i+1)%4], style);
    		side.getStyle().getBits().setAll();
                side.setAspectLock(4, midiff);
                canvas.add(side);
            }
        } else if (markerShape == MARKER_UPTRIANGLE) {
            Point[] front = new Point[3], back = new Point[3];
            // The apex is 1.3 above and the base 0.7 below, so it is as tall as the square, e.g.
            // height1 1 spans -0.7 to 1.3.
            front[0] = new Point(x-width1, y-height1*0.7, z);
            front[1] = new Point(x, y+height1*1.3, z);
            front[2] = new Point(x+width1, y-height1*0.7, z);
            back[0] = new Point(x-width1, y-height1*0.7, z-depth);
            back[1] = new Point(x, y+height1*1.3, z-depth);
            back[2] = new Point(x+width1, y-height1*0.7, z-depth);
            FaceElement frontp = new FaceElement(("Marker--" + x + "-front"), front, style);
	    frontp.getStyle().getBits().setAll();
            frontp.setAspectLock(4, midiff);
            canvas.add(frontp);
            for (int i=0; i<3; i++) {
                FaceElement side = new FaceElement(("Marker--" + x + "-" + i), front[i], back[i], back[(i+1)%3], front[(i+1)%3], style);
    		side.getStyle().getBits().setAll();
                side.setAspectLock(4, midiff);
                canvas.add(side);
            }
        } else if (markerShape == MARKER_DOWNTRIANGLE) {
            Point[] front = new Point[3], back = new Point[3];
            // Filling index 2 before 1 keeps the vertex order left, right, apex. This gives the
            // same winding as the up triangle, and the sides pair up the same way.
            front[0] = new Point(x-width1, y+height1*0.7, z);
            front[2] = new Point(x, y-height1*1.3, z);
            front[1] = new Point(x+width1, y+height1*0.7, z);
            back[0] = new Point(x-width1, y+height1*0.7, z-depth);
            back[2] = new Point(x, y-height1*1.3, z-depth);
            back[1] = new Point(x+width1, y+height1*0.7, z-depth);
            FaceElement frontp = new FaceElement(("Marker--" + x + "-front"), front, style);
	    frontp.getStyle().getBits().setAll();
            frontp.setAspectLock(4, midiff);
            canvas.add(frontp);
            for (int i=0; i<3; i++) {
                FaceElement side = new FaceElement(("Marker--" + x + "-" + i), front[i], back[i], back[(i+1)%3], front[(i+1)%3], style);
    		side.getStyle().getBits().setAll();
                side.setAspectLock(4, midiff);
                canvas.add(side);
            }
        }
        
    }

}
