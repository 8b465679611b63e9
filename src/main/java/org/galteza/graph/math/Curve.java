package org.galteza.graph.math;

/**
 * A curve giving a Y value for each X value, drawn by the line graphs.
 */
public abstract class Curve {

    /**
     * Return the Y value at x, or NaN where the curve is undefined.
     */
    public abstract double get(double x);

    /**
     * Return the lowest X value the curve covers, or +Infinity if it sets no lower limit.
     */
    public abstract double getMin();

    /**
     * Return the highest X value the curve covers, or -Infinity if it sets no upper limit.
     */
    public abstract double getMax();

    /**
     * Return the X values at which the curve has defined points, in ascending order.
     */
    public abstract double[] steps();

    /**
     * Return true if x is one of the curve's defined points.
     */
    public abstract boolean point(double x);
}
