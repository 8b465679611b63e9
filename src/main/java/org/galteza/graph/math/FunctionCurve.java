package org.galteza.graph.math;

/**
 * A curve computed from a function. It has no points of its own and no range, so a graph
 * plotting it needs MinX and MaxX.
 */
public abstract class FunctionCurve extends Curve {

    /**
     * +Infinity: no lower limit.
     */
    public double getMin() {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * -Infinity: no upper limit.
     */
    public double getMax() {
        return Double.NEGATIVE_INFINITY;
    }

    public double[] steps() {
        return new double[0];
    }

    public boolean point(double x) {
        return false;
    }
}
