package org.galteza.graph.formatter;

/**
 * Formatter for essentially integer values - those where the difference between
 * max and min are sufficiently large to warrant having integer labels
 */
public class IntegerFormatter extends Formatter {

    public IntegerFormatter() {
    }

    /**
     * Create a new <code>IntegerFormatter</code> with the specified density.
     */
    public IntegerFormatter(int density) { setDensity(density); }

    public String format(double val) {
        return ""+((long)val);
    }

    public double[] steps(double minValue,double maxValue) {
        // Steps are rounded up to whole numbers so every tick is an integer.
        double step = Math.ceil(calculateStep(minValue,maxValue));
        // A zero step would never advance, so only minValue is returned.
        if (step==0) {
            double res[] = new double[1];
            res[0] = minValue;
            return res;
        }
        double min = Math.floor(minValue/step)*step;
        // An extra fifth of a step keeps the last multiple after the floor below. For 0 to 100
        // with step 20, max is 104, giving six ticks from 0 to 100.
        double max = Math.ceil(maxValue/step)*step + step/5;
        double r[] = new double[(int)Math.floor((max-min)/step)+1];
        for(int i=0;i<r.length;i++) {
            r[i] = Math.floor(min+(step*i));
        }
        return fixMinMax(r,minValue,maxValue,step);
    }
}
