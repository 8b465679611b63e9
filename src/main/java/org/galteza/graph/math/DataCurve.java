/*
 * Stores (x, y) points in a TreeMap keyed by x, so keys stay ascending and a repeated x replaces
 * its y. set also widens the running min and max of x, which start as infinities so that the first
 * point sets both. get interpolates linearly between neighbouring keys, while getForFit and steps
 * expose the keys, and values, in ascending order.
 */
package org.galteza.graph.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementation of <code>Curve</code> which treats a series of defined points
 * as a piecewise continuous curve
 */
public class DataCurve extends Curve {
    private SortedMap points;
    private double min,max;

    public DataCurve() {
        this.points = new TreeMap();
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
    }

    public double getMin() { return min; }

    public double getMax() { return max; }

    public boolean point(double x) { return points.containsKey(x); }

    public void set(double x, double y) {
        if (x < min) min = x;
        if (x > max) max = x;
        points.put(x,y);
    }

    public double[][] getForFit() {
        Double ks[] = (Double[])points.keySet().toArray(new Double[0]);
        double[][] kv = new double[2][ks.length];
        for(int i=0;i<ks.length;i++) {
            kv[0][i] = ks[i];
            kv[1][i] = ((Double)points.get(ks[i])).doubleValue();
        }
        return kv;
    }

    public double get(double x) {
        Double ks[] = (Double[])points.keySet().toArray(new Double[0]);
        // Outside [min, max] there is no curve, so the result is NaN; with no points min is
        // +infinity, so every finite x gets NaN.
        if (x<min || x>max) return Double.NaN;
        for(int i=0;i<ks.length-1;i++) {
            double k = ks[i];
            if (k == x) {
                return ((Double)points.get(ks[i])).doubleValue();
            }
            k = ks[i+1];
            if (k == x) {
                return ((Double)points.get(ks[i+1])).doubleValue();
            }
            // Linear interpolation between neighbours; for example, points (0,10) and (2,20) at x
            // = 1 give 10 + 0.5 * 10 = 15.
            if (x >= ks[i] && x < ks[i+1]) {
                double from = ((Double)points.get(ks[i])).doubleValue();
                return from + ((x - ks[i]) / (ks[i+1] - ks[i])) * 
                        ( ((Double)points.get(ks[i+1])).doubleValue() - from );
            }
        }
        // Reached only when a single point exists, since with two or more keys any x within range
        // is matched in the loop.
        return ((Double)points.get(ks[ks.length-1])).doubleValue();
    }

    public double[] steps() {
        List l = new ArrayList(points.keySet());
        double[] d = new double[l.size()];
        for(int i=0;i<d.length;i++) {
            d[i] = ((Double)l.get(i)).doubleValue();
        }
        return d;
    }

    public String toString() {
        String ret = "[DC: ";
        for(Iterator i = points.keySet().iterator();i.hasNext();) {
            Object o = i.next();
            ret += o + "=" + points.get(o) + " ";
        }
        ret += "]";
        return ret;
    }
}
