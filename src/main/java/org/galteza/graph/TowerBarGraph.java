package org.galteza.graph;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * A bar graph where the values set for each x label are stacked into a single tower, one
 * segment per key. Positive values stack upwards and negative values downwards.
 * Values are set with <i>set(String, String, double)</i>, and the color of each key with
 * {@link #setColor}.
 */
public class TowerBarGraph extends AbstractBarGraph {

    /**
     * Per column index, the top of the positive stack and the bottom of the negative stack, moved
     * by each plotted segment.
     */
    private Map positiveTops, negativeBottoms;

    public TowerBarGraph() {
        positiveTops = new HashMap();
        negativeBottoms = new HashMap();
    }

   /**
    * Set the color used for the bar segments of the specified key
    */
    public void setColor(String z, Paint col) {
        key.setKey(z, col);
    }

    public void set(String xlabel, String zlabel, double val) {
        // Infinite values are rejected; NaN is accepted and later skipped when plotting.
        if (Double.isInfinite(val))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        // Any non-whole value sets the inherited yfloat flag.
        if (val != Math.round(val))
        	yfloat = true;
        data.set(xkey.find(xlabel), key.find(zlabel), 0d, val);
    }

    @Override
    protected void plotBar(int ixfactor, int zfactor, int zcount, double val) {
        // The key is registered before the NaN check, so a skipped segment still appears in the
        // key.
        key.needKey(zfactor);
        if (Double.isNaN(val))
            return;
        double bottom,top;
        Integer column = ixfactor;
        // Zero counts as positive and adds a zero-height segment.
        if (val >= 0d) {
            if (positiveTops.containsKey(column)) {
                bottom = ((Double)positiveTops.get(column)).doubleValue();
            } else {
                // A column's first segment starts at zero, or at absoluteminy if that is higher.
                // Values 3 then 2 give 0 to 3 and 3 to 5; -4 then gives 0 to -4.
                bottom = Math.max(absoluteminy, 0d);
            }
            top = bottom + val;
            positiveTops.put(column, top);
        } else {
            if (negativeBottoms.containsKey(column)) {
                bottom = ((Double)negativeBottoms.get(column)).doubleValue();
            } else {
                bottom = Math.max(absoluteminy, 0d);
            }
            // For negatives top lies below bottom, so the bounds below take the min and max of
            // both.
            top = bottom + val;
            negativeBottoms.put(column, top);
        }

        // Column n is centred at n + 0.5 and spans n to n + 1.
        double x = ixfactor + 0.5d;
        double y = bottom;
        double z = (-zcount) - 0.5d;

        minx = Math.min(minx, x - 0.5d);
        maxx = Math.max(maxx, x + 0.5d);
        minz = Math.min(minz, z - 0.5d);
        maxz = Math.max(maxz, z + 0.5d);
        minv = Math.min(minv, Math.min(top, bottom));
        maxv = Math.max(maxv, Math.max(top, bottom));

        Point start = new Point(x-(barwidth/2d),bottom,z+bardepth/2d);
        Point end = new Point(x+(barwidth/2d),top,z-bardepth/2d);

        Style style = new Style(key.getColor(zfactor));
        style.setGraph(this);
        addElement(getBoxElement("Data"+ixfactor+","+zfactor, start, end, style));
        // The value shown is the segment's own height, not the stack total.
        plotBarValue(start, end, top - bottom);
    }

}
