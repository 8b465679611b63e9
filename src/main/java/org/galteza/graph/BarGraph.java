/*
 * Draws one 3D box per named bar, rising from the zero baseline (or from absoluteminy when that is
 * higher) to the bar's size. set stores each size in data at the bar's key index, and plotBar
 * turns a stored value into a colored box, widening the plot extents as it goes.
 */
package org.galteza.graph;

import java.awt.Paint;

/**
 * Plots a bar graph
 */

public class BarGraph extends AbstractBarGraph {

    /**
     * Create a BarGraph without any bars.
     */
    public BarGraph() {
        // Bars and legend share one Legend, so the index found for a name picks both its column
        // and its color.
        xkey = key;
        optionDisplayKey(KEY_NONE);
    }
        
    /**
     * Set the color of a particular bar
     */
    public void setColor(String bar, Paint color) {
        key.setKey(bar, color);
    }
        
    /**
     * Set the size of a particular bar.
     */
    public void set(String bar, double size) {
        if (Double.isInfinite(size))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (size!=Math.round(size))
            yfloat = true;
        data.set(key.find(bar),0.0,0.0,size);
    }
        
    @Override
    protected void plotBar(int number, int index, int date, double value) {
        double y = Math.max(absoluteminy, 0.0);
        double x = (double)number + 0.5;
        double z = -date-0.5;
        key.needKey(number);
        // A NaN bar still claims its key entry but draws nothing and leaves the extents alone.
        if (Double.isNaN(value))
            return;
        
        minx = Math.min(minx, x-0.5);
        maxx = Math.max(maxx, x+0.5);
        minz = Math.min(minz, z-0.5);
        maxz = Math.max(maxz, z+0.5);
        minv = Math.min(minv, Math.min(value, y));
        maxv = Math.max(maxv, Math.max(value, y));
        
        Point p0 = new Point(x-barwidth/2, y, z+bardepth/2);
        Point p1 = new Point(x+barwidth/2, value, z-bardepth/2);
        Style s = new Style(key.getColor(number));
        s.setGraph(this);
        addElement(getBoxElement("Data"+number, p0, p1, s));
        plotBarValue(p0, p1, value);
    }
}
