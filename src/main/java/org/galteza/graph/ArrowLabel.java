/*
 * Positions text labels that point at a target so that runs of overlapping labels are stacked
 * vertically without colliding, and draws a leader line from each target. A label adds itself to
 * the canvas's pending collection when it is added to a canvas. layoutGroups walks a collection of
 * these labels in its iteration order. It measures each label with computeOffsets, gathers
 * consecutive overlapping labels into runs and hands each run to layoutRun, which rewrites
 * location and alignment and clears the cached box so it is measured again. transform keeps anchor
 * and target in step with the label's location.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

class ArrowLabel extends TextLabel {

    /**
     * Distances from location to each side of the measured box; overlaps adds them to the current
     * location, so the test follows location as it moves without measuring again.
     */
    private double offsetLeft;
    private double offsetRight;
    private double offsetDown;
    private double offsetUp;
    /**
     * Size of the measured box; layoutRun uses height to derive the stacking step.
     */
    private double width,
           height;
    /**
     * Starting point, moved by transform along with the label, while layout changes only location.
     */
    private Point anchor;
    private Point target;
    private Vector3 direction;

    public ArrowLabel(String s, Point p1, Point p2, Style style) {
        super(s, p1, style);
        target = p2;
        // Separate clones keep location and anchor from being the same Point object as p1 or as
        // each other.
        location = (Point)p1.clone();
        anchor = (Point)p1.clone();
    }

    /**
     * Must run before overlaps and layoutRun, which read the offsets and height stored here; it
     * measures at the current location.
     */
    private void computeOffsets() {
        BoundingBox bb = getBoundingBox();
        offsetLeft = (location.x()-bb.getMinX());
        offsetRight = (bb.getMaxX()-location.x());
        offsetDown = (location.y()-bb.getMinY());
        offsetUp = (bb.getMaxY()-location.y());

        height = bb.getHeight();
        width = bb.getWidth();
        direction = new Vector3(target, anchor);
    }

    /**
     * Only neighbours are compared, so a run ends at the first label that does not overlap its
     * predecessor: with A overlapping B, B overlapping C and C clear of D, A, B and C are laid out
     * together and D starts afresh. Every element must be an ArrowLabel.
     */
    static void layoutGroups(Collection c) {
        List group = new ArrayList();
        ArrowLabel previous = null;
        for (Iterator iterator = c.iterator(); iterator.hasNext();) {
            ArrowLabel current = (ArrowLabel)iterator.next();
            current.computeOffsets();
            if (previous != null)
                if (current.overlaps(previous)) {
                    // The predecessor opens a run only while the run is still empty, so it is
                    // never added twice.
                    if (group.size() == 0)
                        group.add(previous);
                    group.add(current);
                } else if (group.size() != 0) {
                    layoutRun((ArrowLabel[])group.toArray(new ArrowLabel[0]));
                    group.clear();
                }
            previous = current;
        }

        // Flushes a run that lasts to the end of the collection.
        if (group.size() != 0) {
            layoutRun((ArrowLabel[])group.toArray(new ArrowLabel[0]));
            group.clear();
        }
    }

    /**
     * Stacks the labels on one step equal to their mean height, keeping each x and z. The leading
     * labels that share the first label's quadrant (count of them) are placed first, and the rest
     * continue from where that stack ended.
     */
    private static void layoutRun(ArrowLabel arrowlabels[]) {
        if (arrowlabels.length == 0)
            return;
        int quadrant = -1;
        int nextQuadrant = -1;
        double totalHeight = 0.0D;
        double y = 0.0D;
        for (int k = 0; k < arrowlabels.length; k++)
            totalHeight += arrowlabels[k].height;

        quadrant = arrowlabels[0].quadrant();
        nextQuadrant = quadrant;
        int count = arrowlabels.length;
        // Stops at the first label whose quadrant differs; quadrant keeps the first label's value
        // and nextQuadrant the differing one, or the last label's if none differs.
        for (int n = 0; n < arrowlabels.length; n++) {
            nextQuadrant = arrowlabels[n].quadrant();
            if (nextQuadrant != quadrant) {
                count = n;
                break;
            }
            quadrant = nextQuadrant;
        }

        int align = 0;
        double step = totalHeight / (double)arrowlabels.length;
        double maxY = Math.max(arrowlabels[0].location.y(), arrowlabels[count - 1].location.y());
        double minY = Math.min(arrowlabels[0].location.y(), arrowlabels[count - 1].location.y());
        // Each quadrant picks the start y, the direction and the align code; e.g. quadrant 1 with
        // three labels, step 10 and minY 0 starts at 20 and places them at 20, 10 and 0.
        if (quadrant == 1) {
            y = minY + step * (double)(count - 1);
            step = -step;
            align = 12;
        }
        if (quadrant == 2) {
            y = maxY;
            step = -step;
            align = 9;
        }
        if (quadrant == 3) {
            y = maxY - step * (double)(count - 1);
            align = 3;
        }
        if (quadrant == 4) {
            y = minY;
            align = 6;
        }
        double firstAngle = arrowlabels[0].angle();
        double lastAngle = arrowlabels[arrowlabels.length - 1].angle();
        // Only the first and last labels of the run are checked: an angle within 10 degrees of 90
        // or 270 sets bit 0x10 on align.
        boolean nearVertical = firstAngle > 80D && firstAngle < 100D ||
                         lastAngle > 80D && lastAngle < 100D ||
                         firstAngle > 260D && firstAngle < 280D ||
                         lastAngle > 260D && lastAngle < 280D;
        if (nearVertical) {
            align |= 0x10;
        }
        for (int n = 0; n < count; n++) {
            arrowlabels[n].style.setAlign(align);
            arrowlabels[n].location = new Point(arrowlabels[n].location.x(), y, arrowlabels[n].location.z());
            // Clearing box makes the bounding box be measured again at the new location.
            arrowlabels[n].box = null;
            y += step;
        }

        // Labels after the quadrant change carry on from the y where the first stack stopped; only
        // quadrants 1 and 3 reverse the step and set a new align, which drops bit 0x10, while
        // other quadrants keep the previous step and align.
        if (count < arrowlabels.length) {
            if (nextQuadrant == 1 || nextQuadrant == 3) {
                step = -step;
                if (nextQuadrant == 1) {
                    align = 12;
                }
                if (nextQuadrant == 3) {
                    align = 3;
                }
            }
            for (int n = count; n < arrowlabels.length; n++) {
                arrowlabels[n].style.setAlign(align);
                arrowlabels[n].location = new Point(arrowlabels[n].location.x(), y, arrowlabels[n].location.z());
                arrowlabels[n].box = null;
                y += step;
            }

        }
    }

    /**
     * Compass-style reading in degrees of the target as seen from location, via PieSlice.atan.
     */
    private double angle() {
        return PieSlice.atan(target.y() - location.y(), target.x() - location.x());
    }

    /**
     * Classifies the target against location: a smaller x gives 1 when y is also smaller, else 2;
     * otherwise 4 when y is smaller, else 3. Equal coordinates fall into the else branches.
     */
    private int quadrant() {
        if (target.x() < location.x()) {
            if (target.y() < location.y()) {
                return 1;
            } else {
                return 2;
            }
        } else if (target.y() < location.y()) {
            return 4;
        } else {
            return 3;
        }
    }

    protected void added(Canvas c) {
        super.added(c);
        c.pending.add(this);
    }

    private boolean overlaps(ArrowLabel arrowlabel) {
        // Strict comparisons mean boxes that only touch along an edge do not count as overlapping.
        double right = location.x() + offsetRight;
        double left = location.x() - offsetLeft;
        double top = location.y() + offsetUp;
        double bottom = location.y() - offsetDown;
        double otherRight = arrowlabel.location.x() + arrowlabel.offsetRight;
        double otherLeft = arrowlabel.location.x() - arrowlabel.offsetLeft;
        double otherTop = arrowlabel.location.y() + arrowlabel.offsetUp;
        double otherBottom = arrowlabel.location.y() - arrowlabel.offsetDown;
        return otherBottom < top && otherTop > bottom && otherLeft < right && otherRight > left;
    }

    public void transform(Transform transform) {
        // super.transform then moves location and resets the cached box and plane.
        anchor = transform.transform(anchor);
        target = transform.transform(target);
        super.transform(transform);
    }

    public void paint(Output g) {
        g.setColor(style.getColor());
        Vector3 v = new Vector3(target, location);
        // The line runs from target to target moved by 95% of the vector built from target and
        // location.
        v.mul(0.95D);
        Point p2 = (Point)target.clone();
        p2.moveBy(v);
        g.setLineThickness(0.5D);
        g.line(target.x(), target.y(), p2.x(), p2.y());
        super.paint(g);
    }

    public String toString() {
        return "[AT: " + text + " a=" + anchor + " p=" + location + "]";
    }
}
