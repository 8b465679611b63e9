package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A collection of figures that can be used as the source for a graph
 */
class SampleSet {
    /**
     * Keys are Double and compared with Double.compareTo, so 0.0 and -0.0 are different
     * coordinates. Values at one coordinate are kept in the order they were stored.
     */
    private TreeMap index=new TreeMap();  // x to y to z to the list of values stored there
    private TreeSet xValues=new TreeSet(); // Holds all the distinct x values
    private TreeSet yValues=new TreeSet(); // Holds all the distinct y values
    private TreeSet zValues=new TreeSet(); // Holds all the distinct z values
    /**
     * The extremes stay null until the first store. The getters return 0 while numPoints is 0.
     */
    private Double minX,maxX,minY,maxY,minZ,maxZ,minValue,maxValue=null;
    private int numPoints;

    public SampleSet() {
	minX=minY=minZ=maxX=maxY=maxZ=minValue=null;
	numPoints=0;
    }

    /**
     * Adds a value. Earlier values at the same coordinate are kept, not replaced.
     */
    public void set(double x,double y,double z,double value) {
	store(new Double(x),new Double(y),new Double(z),new Double(value));
    }

    private void store(Double x,Double y,Double z,Double value) {
        // A NaN coordinate or value never wins a comparison, so it becomes an extreme only when it
        // is the first one stored.
        if (minX==null || x.doubleValue() < minX.doubleValue()) minX=x;
        if (minY==null || y.doubleValue() < minY.doubleValue()) minY=y;
        if (minZ==null || z.doubleValue() < minZ.doubleValue()) minZ=z;
        if (minValue==null || value.doubleValue() < minValue.doubleValue()) minValue=value;
        if (maxX==null || x.doubleValue() > maxX.doubleValue()) maxX=x;
        if (maxY==null || y.doubleValue() > maxY.doubleValue()) maxY=y;
        if (maxZ==null || z.doubleValue() > maxZ.doubleValue()) maxZ=z;
        if (maxValue==null || value.doubleValue() > maxValue.doubleValue()) maxValue=value;

	// Values are recorded per axis, not per point. Storing (1,2) and (3,4) gives an x set of {1,3}
	// and a y set of {2,4}, although (1,4) was never stored.
	xValues.add(x);
	yValues.add(y);
	zValues.add(z);
    
	Object val=null;
	TreeMap ix=index;
	if (ix==null) {
	    ix=new TreeMap();
	    index=ix;
	}
	TreeMap ys=(TreeMap)ix.get(x);
	if (ys==null) {
	    ys=new TreeMap();
	    ix.put(x,ys);
	}
	TreeMap zs=(TreeMap)ys.get(y);
	if (zs==null) {
	    zs=new TreeMap();
	    ys.put(y,zs);
	}
	List l=(List)zs.get(z);
	if (l==null) {
	    l=new ArrayList();
	    zs.put(z,l);
	    // numPoints counts distinct coordinates, not values. Storing 5 and 7 at (1,2,3) leaves it
	    // at 1, with two values in the list.
	    numPoints++;
	}
	l.add(value);
    }

    /**
     * Return a sample. If there is more than one sample value available, return the last
     * one. If there is none (it was never set, or the point is out of the range of the
     * data) return <tt>null</tt>.
     */
    public Double get(double x) {
	// The shorter forms look up y and z as 0, so one- and two-dimensional data must be stored with
	// those set to 0.
	return get(x,0,0);
    }

    public Double get(Double x) {
	return get(x,0,0);
    }

    public Double get(double x,double y) {
	return get(x,y,0);
    }

    public Double get(Double x,double y) {
	return get(x,y,0);
    }

    public Double get(double x,Double y) {
	return get(x,y,0);
    }

    /**
     * Return a sample. If there is more than one sample value available, return the last
     * one. If there is none (it was never set, or the point is out of the range of the
     * data) return <tt>null</tt>.
     */
    public Double get(Double x,double y,double z) {
	// x must not be null, because unboxing a null throws NullPointerException.
	return get(x.doubleValue(),y,z); // Hand off to primitive version
    }

    /**
     * Return a sample. If there is more than one sample value available, return the last
     * one. If there is none (it was never set, or the point is out of the range of the
     * data) return <tt>null</tt>.
     */
    public Double get(double x,Double y,double z) {
	return get(x,y.doubleValue(),z); // Hand off to primitive version
    }

    /**
     * Return any value stored for this coordinate. If there is more than one sample
     * value available, return the last one stored. If there is none (it was never set,
     * or the point is out of the range of the data) return <tt>null</tt>.
     */
    public Double get(double x,double y,Double z) {
	return get(x,y,z.doubleValue()); // Hand off to primitive version
    }

    /**
     * Return any value stored for this coordinate. If there is more than one sample
     * value available, return the last one stored. If there is none (it was never set,
     * or the point is out of the range of the data) return <tt>null</tt>.
     */
    public Double get(Double x,Double y,double z) {
	return get(x.doubleValue(),y.doubleValue(),z); // Hand off to primitive version
    }

    /**
     * Return any value stored for this coordinate. If there is more than one sample
     * value available, return the last one stored. If there is none (it was never set,
     * or the point is out of the range of the data) return <tt>null</tt>.
     */
    public Double get(double x,double y,double z) {
	// The coordinates are boxed so they match the Double keys of the index maps.
	return get(new Double(x),new Double(y),new Double(z));
    }

    /**
     * Return any value stored for this coordinate. If there is more than one sample
     * value available, return the last one stored. If there is none (it was never set,
     * or the point is out of the range of the data) return <tt>null</tt>.
     */
    public Double get(Double x,Double y,Double z) {
	List l=lookup(x,y,z);
	if (l==null)
	    return null;
	int size=l.size();
	if (size == 0)
	    return null;
	else
	    return (Double)l.get(size-1);
    }

    /**
     * Return the sum of all values stored for this coordinate. If the point is out of the
     * range of the data or was never set, return <tt>null</tt>.
     */
    public Double getSum(Double x,Double y,Double z) {
	Double ret=null;
	// A missing coordinate gives an empty array, and so a null result.
	double[] all=toDoubleArray(lookup(x,y,z));
	if (all.length>0) {
	    double sum=0;
	    for (int i=0;i<all.length;i++)
		sum+=all[i];
	    ret=sum;
	}
        return ret;
    }

    /**
     * Return the mean of all values stored for this coordinate. If the point is out of the
     * range of the data or was never set, return <tt>null</tt>.
     */
    public Double getMean(Double x,Double y,Double z) {
	Double ret=null;
	double[] all=toDoubleArray(lookup(x,y,z));
	if (all.length>0) {
	    double sum=0;
	    for (int i=0;i<all.length;i++)
		sum+=all[i];
	    ret=sum/all.length;
	}
        return ret;
    }

    /**
     * Return the number of values stored for this coordinate. If the point is out of the
     * range of the data or was not set, return <tt>0</tt>.
     */
    public int getNumSamples(Double x,Double y,Double z) {
	List l=lookup(x,y,z);
	if (l==null)
	    return 0;
	return l.size();
    }

    /**
     * Return the maximum of all values stored for this coordinate. If the point is out of the
     * range of the data or was never set, return <tt>null</tt>.
     */
    public Double getMax(Double x,Double y,Double z) {
        Double ret=null;
	double[] all=toDoubleArray(lookup(x,y,z));
        if (all.length>0) {
            // NaN values never pass the comparison. If every value is NaN, the result is negative
            // infinity.
            double max=Double.NEGATIVE_INFINITY;
            for (int i=0;i<all.length;i++)
                if (all[i]>max)
                    max=all[i];
            ret=max;
        }
	return ret;
    }

    /**
     * Return the minimum of all values stored for this coordinate. If the point is out of the
     * range of the data or was never set, return <tt>null</tt>.
     */
    public Double getMin(Double x,Double y,Double z) {
        Double ret=null;
	double[] all=toDoubleArray(lookup(x,y,z));
        if (all.length>0) {
            // NaN values never pass the comparison. If every value is NaN, the result is positive
            // infinity.
            double min=Double.POSITIVE_INFINITY;
            for (int i=0;i<all.length;i++)
                if (all[i]<min)
                    min=all[i];
            ret=min;
        }
	return ret;
    }

    /**
     * Return the standard deviation of all values stored for this coordinate. If the point is out of the
     * range of the data or was never set, return <tt>null</tt>.
     */
    public Double getSD(Double x,Double y,Double z) {
        Double ret=null;
        double total=0;
	double[] all=toDoubleArray(lookup(x,y,z));
        if (all.length>0) {
            for (int i=0;i<all.length;i++)
                total+=all[i];
            double mean=total/all.length;
            total=0;
            for (int i=0;i<all.length;i++) {
                double dif=all[i]-mean;
                total+=dif*dif;
            }
	    // This is the sample deviation with an n-1 divisor. Values 2 and 4 give mean 3, squared
	    // deviations 1+1, and sqrt(2/1) ≈ 1.414. A single value gives 0/0, so NaN rather than
	    // null.
	    ret=Math.sqrt(total/(all.length-1));
        }
        return ret;
    }

    /**
     * Convert a list of Doubles to an array of doubles. Passing 
     * <code>null</code> is allowable, and will act as an empty list.
     */
    private static double[] toDoubleArray(List l) {
	if (l==null)
	    l=new ArrayList();
	double[] data=new double[l.size()];
	for (int i=0;i<l.size();i++)
	    data[i]=((Double)l.get(i)).doubleValue();
	return data;
    }

    /**
     * For a given X,Y and Z, return a list of the values that have been set for
     * that coordinate.
     */
    private List lookup(Double x,Double y,Double z) {
	// The result is null as soon as any of the x, y or z levels is missing.
	List l=null;
	TreeMap ix=index;
	if (ix!=null) {
	    ix=(TreeMap)ix.get(x);
	    if (ix!=null) {
		ix=(TreeMap)ix.get(y);
		if (ix!=null) {
		    l=(List)ix.get(z);
		}
	    }
	}
	return l;
    }

    /**
     * Return the number of points stored.
     */
    public double getNumPoints() { return numPoints; }
    /**
     * Return the minimum X value stored.
     */
    public double getMinX() { return numPoints==0 ? 0 : minX.doubleValue(); }
    /**
     * Return the maximum X value stored.
     */
    public double getMaxX() { return numPoints==0 ? 0 : maxX.doubleValue(); }
    /**
     * Return the minimum Y value stored.
     */
    public double getMinY() { return numPoints==0 ? 0 : minY.doubleValue(); }
    /**
     * Return the maximum Y value stored.
     */
    public double getMaxY() { return numPoints==0 ? 0 : maxY.doubleValue(); }
    /**
     * Return the minimum Z value stored.
     */
    public double getMinZ() { return numPoints==0 ? 0 : minZ.doubleValue(); }
    /**
     * Return the maximum Z value stored.
     */
    public double getMaxZ() { return numPoints==0 ? 0 : maxZ.doubleValue(); }
    /**
     * Return the minimum value stored.
     */
    public double getMinValue() { return numPoints==0 ? 0 : minValue.doubleValue(); }
    /**
     * Return the maximum value stored.
     */
    public double getMaxValue() { return numPoints==0 ? 0 : maxValue.doubleValue(); }
    /**
     * Return a sorted set of all the distinct X values stored.
     */
    public SortedSet getXSet() { return xValues; }
    /**
     * Return a sorted set of all the distinct Y values stored.
     */
    public SortedSet getYSet() { return yValues; }
    /**
     * Return a sorted set of all the distinct Z values stored.
     */
    public SortedSet getZSet() { return zValues; }
}
