package org.galteza.graph.formatter;

/**
 * Chooses the steps (tick values) of a graph axis and turns each value into its label.
 */
public abstract class Formatter {

    /**
     * Roughly the number of steps wanted across a range: 10 by default, 5 for "sparse", 2 for
     * "minimal".
     */
    protected int density = 10;
    private boolean fixedEnds;

    /**
     * Set roughly how many steps a range is divided into.
     */
    public void setDensity(int density) {
        this.density = density;
    }

    /**
     * If true, the steps start and end at the ends of the range rather than at the nearest round
     * values outside it.
     */
    public void setFixedEnds(boolean fixedEnds) {
        this.fixedEnds = fixedEnds;
    }

    /**
     * Return true if the values are category indexes rather than a continuous scale.
     */
    public boolean isDiscrete() {
        return false;
    }

    /**
     * Return the label for a value.
     */
    public abstract String format(double x);

    /**
     * Return the steps for the range minValue to maxValue: multiples of a round step, from the
     * one at or below minValue to the one at or above maxValue. For example 3 to 97 gives 0, 10,
     * ... 100.
     */
    public double[] steps(double minValue, double maxValue) {
        double step = calculateStep(minValue, maxValue);
        if (step == 0) {
            return new double[] { minValue };
        }
        long first = (long)Math.floor(minValue / step);
        long last = (long)Math.ceil(maxValue / step);
        double[] r = new double[(int)(last - first) + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = (first + i) * step;
        }
        return fixMinMax(r, minValue, maxValue, step);
    }

    /**
     * Return a round step (1, 2 or 5 times a power of ten) that divides the range into no more
     * than density parts, or 0 for an empty or infinite range. For example 0 to 100 at density 10
     * gives 10, and at density 5 gives 20.
     */
    protected double calculateStep(double minValue, double maxValue) {
        double range = maxValue - minValue;
        if (!(range > 0) || Double.isInfinite(range)) {
            return 0;
        }
        double raw = range / Math.max(1, density);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double nice = f <= 1.000001 ? 1 : f <= 2.000001 ? 2 : f <= 5.000001 ? 5 : 10;
        return nice * magnitude;
    }

    /**
     * With fixed ends, drop the steps outside minValue to maxValue and make minValue and maxValue
     * the first and last step; a step within a fifth of a step of an end gives way to the end.
     * Without fixed ends the steps are returned unchanged.
     */
    protected double[] fixMinMax(double[] steps, double minValue, double maxValue, double step) {
        if (!fixedEnds) {
            return steps;
        }
        double near = step / 5;
        int from = 0, to = steps.length;
        while (from < to && steps[from] < minValue + near) from++;
        while (to > from && steps[to-1] > maxValue - near) to--;
        double[] r = new double[to - from + 2];
        r[0] = minValue;
        System.arraycopy(steps, from, r, 1, to - from);
        r[r.length-1] = maxValue;
        return r;
    }
}
