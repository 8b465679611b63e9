/*
 * Draws one floating bar per category, spanning its lowest to its highest value and split at the
 * middle value into a lower box colored MIN and an upper box colored MAX. set sorts the three
 * values and stores them at positions 0, 1 and 2 of data. plotBar skips position 0 and draws each
 * later position as a box from the value stored just before it.
 */
package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

/**
 * Plots a 2-dimensional floating bar graph, showing each set in addition to the minimum and maximum values
 * in each category.
 */

public class FloatingBarGraph extends AbstractBarGraph {

    /**
     * Create an empty graph
     */
    public FloatingBarGraph() {
        setColor("MIN", Color.blue);
        setColor("MAX", Color.red);
        optionDisplayKey(KEY_NONE);
        minz = -1.0;
    }
    
    /**
     * Set the minimum and maximum ranges that a set will cover.
     */
    public void set(String name, double min, double mean_unused, double max) {
        if (Double.isInfinite(min + max + mean_unused))
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        if (mean_unused!=Math.round(mean_unused) || min!=Math.round(min) || max!=Math.round(max))
            yfloat = true;
        // Three compare-and-swap steps sort the values so that min <= mean_unused <= max; for
        // example (5, 9, 1) becomes (5, 1, 9), then (1, 5, 9), and the last step changes nothing.
        if (mean_unused>max) {
            double t = mean_unused;
            mean_unused = max;
            max = t;
        }
        if (mean_unused<min) {
            double t = min;
            min = mean_unused;
            mean_unused = t;
        }
        if (mean_unused>max) {
            double t = mean_unused;
            mean_unused = max;
            max = t;
        }
        data.set(xkey.find(name),0.0,0.0,min);
        data.set(xkey.find(name),1.0,0.0,mean_unused);
        data.set(xkey.find(name),2.0,0.0,max);
    }

    /**
     * Set the color of a particular floater
     * @param name one of "MIN" or "MAX"
     */
    public void setColor(String name, Paint color) {
        if(name.equals("MIN") || name.equals("MAX")) {
            key.setKey(name, color);
        } else {
            throw new IllegalArgumentException("Set name must be MIN or MAX");
        }
    }

    @Override
    protected void plotBar(int index, int number, int date, double value) {
        if (number==0)
            return;
        double other = 0.0;
        if (number==1)
            other = data.get((double)index,0.0,0.0);
        else if (number==2)
            other = data.get((double)index,1.0,0.0);
        // A zero-height lower box is skipped when min equals the middle value; the upper box has
        // no such check.
        if (number==1 && other==value)
            return;
        key.needKey(number-1);
        if (Double.isNaN(value) || Double.isNaN(other))
            return;

        // The box is centered in its column: with index 2 and barwidth 0.5 it spans x from 2.25 to
        // 2.75.
        double x = (double)index - barwidth/2 + 0.5;
        double z = -(double)date + bardepth/2 - 0.5;
        Point p0 = new Point(x, other, z);
        Point p1 = new Point(x+barwidth, value, z-bardepth);
        
        minx = Math.min(minx, index);
        maxx = Math.max(maxx, index+1);
        minv = Math.min(minv, other);
        maxv = Math.max(maxv, value);
        
        Style s = new Style(key.getColor(number-1));
        s.setGraph(this);
        addElement(getBoxElement(xkey.getKey(index)+"-"+key.getKey(number-1), p0, p1, s));
        plotBarValue(p0, p1, value);
	}
}
