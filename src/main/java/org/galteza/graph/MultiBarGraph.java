package org.galteza.graph;

import java.awt.Paint;

/**
 * Draw a series of different bars for each category.
 */
public class MultiBarGraph extends AbstractBarGraph {
        
    /**
     * One more than the highest series index seen so far, i.e. the number of bar slots per
     * category.
     */
    private double categoryCount;

    /**
     * Set the colour of a single series, independent of the category
     */
    public void setColor(String series, Paint color) {
        key.setKey(series, color);
    }

    /**
     * Set a particular data item. Items set to NaN are ignored. You
     * cannot use an infinite sized bar.
     */
    public void set(String category, String series, double value) {
	if (Double.isInfinite(value)) {
            throw new IllegalArgumentException("Cannot set an infinite sized bar.");
        }
        // NaN also sets this, because Math.round(NaN) is 0.
        if (value != Math.round(value)) {
            yfloat=true;
        }
        data.set(xkey.find(category), key.find(series), 0, value);
        categoryCount = (int)Math.max(categoryCount, key.find(series)+1);
    }

    // This is where we create the actual bars
    @Override
    protected void plotBar(int cat, final int series, final int slice, double value) {
        key.needKey(series);
        // The series is entered in the key even when this value is NaN and no bar is drawn.
        if (Double.isNaN(value)) return;
        double x1legacy = 0.2;
        // Bars split the category's unit interval side by side. For example, cat 1, barwidth 0.8
        // and two series give series 0 at 1.1-1.5 and series 1 at 1.5-1.9.
        double xpos = (cat + (1-barwidth)/2)*categoryCount + (series+0.5)*barwidth;
        double xpos2 = xpos/categoryCount;        
        double xstart = xpos2-barwidth/(categoryCount*2), xend=xpos2+barwidth/(categoryCount*2);
        // Bars rise from 0, or from the axis minimum when that is above 0.
        double ystart = Math.max(absoluteminy, 0);
        double yend = value;
        // Slice n occupies z from -n-1 to -n, with the bar centred inside it.
        double zmid = -slice-0.5;
        double zstart= zmid-bardepth/2;
        double zend = zmid+bardepth/2; 
        minx=Math.min(minx, cat);
        maxx=Math.max(maxx, cat+1);
        minz=Math.min(minz, zmid-0.5);
        maxz=Math.max(maxz, zmid+0.5);
        minv=Math.min(minv, value);
        maxv=Math.max(maxv, value);
        Point p0 = new Point(xstart, ystart,zend);
        Point p1 = new Point(xend, yend,zstart);
        Style style = new Style(key.getColor(series));
        style.setGraph(this);
        style.getBits().setAll();
        Box2 box = new Box2(("Data" + cat + "," + series), p0,p1, style);
        addElement(box);
        plotBarValue(p0,p1,yend);
    }

}
