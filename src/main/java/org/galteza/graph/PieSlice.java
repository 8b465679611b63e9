/*
 * Builds a pie wedge, or a full disc, as a Canvas of flat faces for 3D pie charts. The arc from
 * the start angle to the end angle is split into segments of the graph's pie edge degrees. Their
 * corner points are collected into top and bottom outlines and, when OUTERWALL is set, each
 * segment also gets an outer rim face. The flags then choose the top, the bottom and the two
 * radial side faces. piePoint, sin, cos and atan work in degrees measured from the +y axis towards
 * +x.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;

class PieSlice extends Canvas {

    public static final int STARTWALL=1;
    public static final int ENDWALL=2;
    public static final int BASEWALL=4;
    public static final int TOPWALL=8;  
    public static final int OUTERWALL=16;
    public static final int VERTICAL=256;

    public PieSlice(String prefix, Point pt, double z, Style style) {
        this(prefix, pt, 0, 360, z, 0, TOPWALL, style);
    }

    /**
     * The z argument is passed to piePoint as the distance from pt, and plus or minus width/2 as
     * the offset along the remaining axis, so width is the thickness of the wedge.
     */
    public PieSlice(String prefix, Point pt, double sa, double ea, double z, double width, int flags, Style style) {
        boolean vertical = (flags & VERTICAL) != 0;
        double d = style.getGraph().getPieEdgeDegrees();
        boolean badge = false;
        final double r = width/2;

        // Brings angles from -360 upwards into [0, 360); angles that are equal after this, as 0
        // and 360 are, give a full circle because ea then gains 360.
        sa = (sa + 360) % 360;
        ea = (ea + 360) % 360;

        final Point conepoint1 = piePoint(pt, 0, 0, r, vertical);
        final Point conepoint2 = piePoint(pt, 0, 0, -r, vertical);

        if (sa >= ea) 
            ea+=360;

        List jkl = new ArrayList();
        List clm = new ArrayList();

        jkl.add(conepoint1);
        clm.add(conepoint2);

        // E.g. sa 0, ea 100 and d 30 give 4 segments: 0-30, 30-60, 60-90 and 90-100.
        int slices = (int)Math.ceil((ea-sa)/d);

        for (int i=0;i<slices;i++) {
            final double sa2 = sa + (i * d);
            final double ea2 = Math.min(ea, sa2+d);
            final Point l = piePoint(pt, sa2, z, r, vertical);
            final Point m = piePoint(pt, ea2, z, r, vertical);
            final Point n = piePoint(pt, ea2, z, -r, vertical);
            final Point k = piePoint(pt, sa2, z, -r, vertical);

            // Zero-length segments, as happen with a zero distance from pt, add no points and no
            // faces.
            if (l.equals(m))
                continue;

            jkl.add(l);
            clm.add(k);

            // The end point is added only after the last segment, so neighbouring segments share
            // one point.
            if (i == slices-1) {
                jkl.add(m);
                clm.add(n);
            }

            if ((flags & OUTERWALL) != 0 && r != 0) {
                FaceElement t = new FaceElement(prefix+"-Out-"+sa2, k, n, m, l, style);
                t.getStyle().getBits().set(0);
                t.getStyle().getBits().set(2);
                // Bit 1 marks the last segment, a segment spanning 90 through 270, or the segment
                // after one that crossed 270; bit 3 marks the first segment or one that crosses
                // 270.
                if (i == slices-1 || badge || (sa2 < 90 && ea2 >= 270)) {
                    t.getStyle().getBits().set(1);
                    badge = false;
                }
                else if (i == 0 || (sa2 < 270 && ea2 >= 270)) {
                    t.getStyle().getBits().set(3);
                    badge = (sa2 < 270 && ea2 >= 270);
                }
                add(t);
            }
        }

        if ((flags & TOPWALL) != 0) {
            // A full circle drops the centre point from the top outline and never gets radial side
            // walls.
            if (ea == sa + 360) {
                jkl.remove(0);
                flags &= ~(STARTWALL|ENDWALL);
            }
            Point jklmno[] = (Point[])jkl.toArray(new Point[0]);
            FaceElement t = new FaceElement(prefix+"-Top", jklmno, style);
            t.getStyle().getBits().setAll();
            add(t);
        }
        if ((flags & BASEWALL) != 0 && r != 0) {
            Point clmnop[] = (Point[])clm.toArray(new Point[0]);
            FaceElement t = new FaceElement(prefix+"-Bot", clmnop, style);
            t.getStyle().getBits().setAll();
            add(t);
        }
        if ((flags & STARTWALL) != 0 && r != 0) {
            final Point l = piePoint(pt, sa, z, r, vertical);
            final Point k = piePoint(pt, sa, z, -r, vertical);
            FaceElement t = new FaceElement(prefix+"-Start", conepoint1, conepoint2, k, l, style);
            t.getStyle().getBits().setAll();
            add(t);
        }
        if ((flags & ENDWALL) != 0 && r != 0) {
            final Point l_ = piePoint(pt, ea, z, r, vertical);
            final Point k_ = piePoint(pt, ea, z, -r, vertical);
            // The points come in reverse order from the start wall, so the two sides wind in
            // opposite directions.
            FaceElement t = new FaceElement(prefix+"-End", conepoint2, conepoint1, l_, k_, style);
            t.getStyle().getBits().setAll();
            add(t);
        }
    }

    /**
     * Angle 0 gives pt plus r along +y and angle 90 gives pt plus r along +x; with vertical set,
     * the circle lies in the x-z plane and z offsets y instead.
     */
    public static Point piePoint(Point pt, double sa, double r, double z, boolean vertical) {
        if (!vertical)
            return new Point(pt.x() + sin(sa) * r, pt.y() - cos(sa) * r, pt.z() + z);
        else
            return new Point(pt.x() + sin(sa) * r, pt.y() + z, pt.z() + cos(sa) * r);
    }

    /**
     * Negated, so the minus sign in piePoint turns into a plus.
     */
    public static double cos(double a) {
        return -Math.cos(a/180 * Math.PI);
    }
    public static double sin(double a) {
        return Math.sin(a/180 * Math.PI);
    }

    // Angle -> Compass reading
    public static double atan(double a, double o) {
        // a is the difference along y and o the difference along x; a 0 and o 1 give 630 mod 360 =
        // 270, a 1 and o 0 give 180, and every input lands in [0, 360).
        a = (o == 0) ? Math.PI/2 * (a<0 ? -1 : 1) : Math.atan(a/o);
        if (o<0) a+=Math.PI;
        a = 630-(a * 180 / Math.PI);
        return a % 360;
    }

}
