package org.galteza.graph.formatter;

/**
 * Simple Formatter which doesn't actually return any steps or labels
 * on the axis
 */
public class NullFormatter extends Formatter {
    public String format(double val) {
        return "";
    }

    public double[] steps(double start,double end) {
        // No ticks, so the axis shows no labels at all.
        return new double[0];
    }
}
