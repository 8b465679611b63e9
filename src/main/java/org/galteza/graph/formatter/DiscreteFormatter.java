/*
 * Maps whole-number axis values to entries of a label list and yields one tick per integer in the
 * range.
 */
package org.galteza.graph.formatter;

import java.util.List;

/**
 * Transform from a <code>Number</code> to a <code>String</code> 
 */
public class DiscreteFormatter extends Formatter {
    List labels;

    public DiscreteFormatter(List labels) {
        this.labels = labels;
    }

    public boolean isDiscrete() { return true; }

    public String format(double val) {
        // Negative values fold via -1-val, so -1 reads label 0 and -3 reads label 2; out-of-range
        // indexes give "Unknown i".
        int i = (int)(val<0 ? (-1-val) : val);
        return (i>=0 && i<labels.size()) ? (String)labels.get(i) : "Unknown " + i;
    }

    public double[] steps(double minValue, double maxValue) {
        double[] ret = new double[(int)(maxValue-minValue)+1];
        for(int i=0;i<ret.length;i++) {
            ret[i] = Math.floor(minValue+i);
        }
        return ret;
    }
}
