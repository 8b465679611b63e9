package org.galteza.util;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * A path of straight and curved segments in float precision, which can tell whether it is a
 * plain axis-aligned box.
 */
public class SimplePath extends Path2D.Float {

    public SimplePath() {
    }

    public SimplePath(Shape shape) {
        super(shape);
    }

    /**
     * Return true if this path is a single closed rectangle with its sides parallel to the axes:
     * one subpath of four corners, each side horizontal or vertical.
     */
    public boolean isBox() {
        float[] c = new float[6];
        float[] x = new float[5], y = new float[5];
        int n = 0;
        boolean closed = false;
        for (PathIterator i = getPathIterator(null); !i.isDone(); i.next()) {
            int type = i.currentSegment(c);
            if (closed) {
                if (type != PathIterator.SEG_MOVETO) {
                    return false;
                }
                continue;   // a trailing moveTo after the close draws nothing
            }
            if (type == PathIterator.SEG_CLOSE) {
                closed = true;
            } else if ((type == PathIterator.SEG_MOVETO) == (n == 0) && type != PathIterator.SEG_QUADTO && type != PathIterator.SEG_CUBICTO && n < 5) {
                x[n] = c[0];
                y[n] = c[1];
                n++;
            } else {
                return false;
            }
        }
        if (n == 5 && x[4] == x[0] && y[4] == y[0]) {
            n = 4;      // explicitly returned to the start before closing
        }
        if (n != 4 || !closed) {
            return false;
        }
        boolean firstHorizontal = y[0] == y[1];
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            boolean horizontal = (i % 2 == 0) == firstHorizontal;
            if (horizontal ? y[i] != y[j] || x[i] == x[j] : x[i] != x[j] || y[i] == y[j]) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        float[] c = new float[6];
        for (PathIterator i = getPathIterator(null); !i.isDone(); i.next()) {
            int type = i.currentSegment(c);
            int n = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CUBICTO ? 6 : 2;
            for (int k = 0; k < n; k++) {
                sb.append(c[k]).append(' ');
            }
            sb.append("mlqcz".charAt(type == PathIterator.SEG_MOVETO ? 0 : type == PathIterator.SEG_LINETO ? 1 : type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 3 : 4)).append(' ');
        }
        return sb.toString().trim();
    }
}
