package org.galteza.graph;

import java.awt.Paint;

/**
 * A bar graph with a second category running into the depth of the graph: each bar is set by
 * its X label and its Z label with {@link #set set(String, String, double)}. Bars are coloured
 * by their Z label, or by their X label after {@link #optionKeyOnX optionKeyOnX(true)}.
 */
public class DepthBarGraph extends AbstractBarGraph {

    private boolean keyOnX;

    public DepthBarGraph() {
        optionDisplayKey(KEY_NONE);
    }

    /**
     * If true, the colours (and the legend) follow the X labels rather than the Z labels.
     */
    public void optionKeyOnX(boolean keyOnX) {
        this.keyOnX = keyOnX;
    }

    /**
     * Set the colour of the bars with the given X or Z label.
     */
    public void setColor(String label, Paint color) {
        key.setKey(label, color);
    }

    /**
     * Set the size of the bar at the given X and Z labels.
     */
    public void set(String xlabel, String zlabel, double size) {
        if (Double.isInfinite(size))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (size != Math.round(size))
            yfloat = true;
        data.set(xkey.find(xlabel), 0.0, zkey.find(zlabel), size);
    }

    @Override
    protected void plotBar(int number, int index, int date, double value) {
        int colour = key.find(keyOnX ? xkey.getKey(number) : zkey.getKey(date));
        key.needKey(colour);
        if (Double.isNaN(value))
            return;
        double y = Math.max(absoluteminy, 0.0);
        double x = number + 0.5;
        double z = -date - 0.5;

        minx = Math.min(minx, x - 0.5);
        maxx = Math.max(maxx, x + 0.5);
        minz = Math.min(minz, z - 0.5);
        maxz = Math.max(maxz, z + 0.5);
        minv = Math.min(minv, Math.min(value, y));
        maxv = Math.max(maxv, Math.max(value, y));

        Point p0 = new Point(x - barwidth / 2, y, z + bardepth / 2);
        Point p1 = new Point(x + barwidth / 2, value, z - bardepth / 2);
        Style s = new Style(key.getColor(colour));
        s.setGraph(this);
        addElement(getBoxElement("Data" + number + "," + date, p0, p1, s));
        plotBarValue(p0, p1, value);
    }
}
