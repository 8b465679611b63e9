package org.galteza.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.FunctionCurve;

/** A base class for Line-type Graphs like {@link AreaGraph}. AbstractLineGraph chooses the X values at which the
curves are sampled, and then repeatedly calls an abstract function to plot each segment of each curve.
<p>The range of X values is taken from the "MinX" and "MaxX" properties and the range of the curves. If the range is
infinite, nothing is plotted, or an exception is thrown if any curve is a function.
<p>The sample points of all curves are thinned out to no more than "MaxDataPoints", function curves add
"FunctionSmoothness" evenly spaced points, and points closer than 0.1% of the range to the previous one are dropped
unless they are sample points of a curve or the range ends.
@optionname FunctionSmoothness
@optiontype Double
@optionrange 0 to Infinity
@optiondefault 30
@optionname MaxDataPoints
@optiontype Integer
@optionrange 0 to Infinity
@optiondefault 100
@optionname CurveDepth
@optiontype Double
@optionrange 0 to Infinity
@optiondefault 1.0
@optionname MinX
@optiontype Double
@optionrange -Infinity to Infinity
@optiondefault Infinity
@optionname MaxX
@optiontype Double
@optionrange -Infinity to Infinity
@optiondefault -Infinity
*/
public abstract class AbstractLineGraph extends AxesGraph
{
	/**
	 * The user X limits start inverted, at +Infinity and -Infinity, so the min and max taken in
	 * sampleSteps ignore them until they are set.
	 */
	private double userMinX, curveDepth, functionSmoothness, maxDataPoints, userMaxX;
	protected double maxx, minx, minval, maxval;
	private SortedMap curves;

        protected AbstractLineGraph() {
                super();
                minval = Double.POSITIVE_INFINITY;
		userMinX = Double.POSITIVE_INFINITY;
                minx = Double.POSITIVE_INFINITY;
                maxval = Double.NEGATIVE_INFINITY;
		userMaxX = Double.NEGATIVE_INFINITY;
                maxx = Double.NEGATIVE_INFINITY;
		curves = new TreeMap();
		optionCurveDepth(1);
		optionFunctionSmoothness(30);
		optionMaxDataPoints(100);
		optionZFormatter(new NullFormatter());
		setPieEdgeDegrees(30);
	}

	/**
	 * Add a {@link Curve} to the graph. If the <tt>legend</tt>
	 * property is set, each curve will be listed in the legend with the name supplied
	 * in name.
	 * @param name The name of the curve to display
	 * @param curve The Curve object
	 * @param color The color to plot the curve in.
	 */

	public void setCurve(String name,Curve curve,Color color) {
		// Curves are keyed by the legend's returned index. The TreeMap plots them in key order,
		// and plotLines casts each key to Integer.
		curves.put(key.setKey(name,color),curve);
	}

	/**
	 * Add a {@link Curve} to the graph, as {@link #setCurve(String,Curve,Color)}, except
	 * that no color is given.
	 */

	public void setCurve(String name,Curve curve) {
		curves.put(key.find(name),curve);
	}

	/**
	 * Set the lowest X value to plot. The default is to take it
	 * from the curves.
	 */

	public void optionMinX(double minx) {
		userMinX=minx;
	}

	/**
	 * Set the highest X value to plot. The default is to take it
	 * from the curves.
	 */

	public void optionMaxX(double maxx) {
		userMaxX=maxx;
	}

	/**
	 * Set the number of points to break each Function up into.
	 */

	public void optionFunctionSmoothness(double f) {
		this.functionSmoothness=f;
	}

	/**
	 * Set the maximum number of data points to plot. Curves supplied to {@link #setCurve}
	 * may have many more, but we're only interested in enough to draw
	 * the curve.
	 */

	public void optionMaxDataPoints(int f) {
		// This is stored as a double so the thinning ratio in sampleSteps divides without integer
		// truncation.
		this.maxDataPoints=f;
	}

	/**
	 * Set the depth of each line. Multiplied by the length of the X range, divided by 20.
	 */

	public void optionCurveDepth(double d) {
		this.curveDepth=d;
	}

	/**
	 * Figure out where we're going to plot points
	 */

	private double[] sampleSteps() {
		boolean find=false;
		SortedSet steps=new TreeSet();
		SortedSet excl=new TreeSet();

		double minx=userMinX;
		double maxx=userMaxX;
		// X samples are built from every curve's own steps, the range ends and evenly spaced
		// function points. A curve's own steps and the range ends are marked as points that must
		// be kept.
		for (Iterator i=curves.keySet().iterator();i.hasNext();) {
			Curve curve=(Curve)curves.get(i.next());
			minx=Math.min(minx,curve.getMin());
			maxx=Math.max(maxx,curve.getMax());
			if (curve instanceof FunctionCurve) {
				find=true;
			}
			double[] vals=curve.steps();
			// A curve with no fixed steps, or any non-integer step, makes the X axis fractional.
			if (vals.length==0) 
				xfloat=true;
			for (int j=0;j<vals.length;j++) {
				if (Math.floor(vals[j])!=vals[j]) 
					xfloat=true;
				steps.add(vals[j]);
				excl.add(vals[j]);
			}
		}
		// With no curves and no MinX or MaxX, the range stays infinite and an empty result is
		// returned.
		if (Double.isInfinite(minx) || Double.isInfinite(maxx)) {
			if (!find) return new double[0];
			throw new IllegalStateException("Can't plot graph over infinite range - must set MinX and MaxX");
		}

		// The factor equals s/(s-m). For 250 steps and a maximum of 100 it is about 1.667, so
		// roughly 150 points are removed and 100 remain. If steps do not exceed the maximum,
		// nothing is removed.
		double factor = 1+(1/((steps.size()/(double)maxDataPoints) - 1));

		// Drop evenly spread points until no more than maxDataPoints remain
		List spreadSteps = new ArrayList(steps);
		// Indexes come from the unchanged copy, so earlier removals do not shift later ones.
		for (double i=factor/2f;i<spreadSteps.size() && steps.size()>maxDataPoints;i+=factor)
			steps.remove(spreadSteps.get((int)Math.round(i)));

		excl.add(minx);
		excl.add(maxx);
		steps.add(minx);
		steps.add(maxx);

		// Function curves get extra evenly spaced sample points.
		if (find) {
			// For a range of 0 to 60 with smoothness 30, points are added at 2, 4, ... 58. The
			// ends are already present.
			double vd = (maxx-minx)/ functionSmoothness;
			for (int n=1;n<functionSmoothness;n++)
				steps.add(minx+(n*vd));
		}

		List steps2 = new ArrayList();
		Double last = null;
		for (Iterator i=steps.iterator();i.hasNext();) {
			Double n=(Double)i.next();
			if (last==null) {
				last=n;
				steps2.add(n);
			} else if ((n.doubleValue()-last.doubleValue())/(maxx-minx)>=0.001 || (n.doubleValue()-last.doubleValue())/(maxx-minx)<-0.001) {
				steps2.add(n);
				last=n;
			} else {
				boolean ex = excl.contains(n);
				boolean exlast = excl.contains(last);
				if (ex && !exlast) {
					// this point is important and the last one isn't, so it replaces the last one
					steps2.set(steps2.size()-1,n);
				} else if (ex && exlast) {
					// both points are important; have to include it
					steps2.add(n);
				} else {
					// this point isn't important
				}
			}

		}
		double[] s = new double[steps2.size()];
		for (int j=0;j<s.length;j++) 
			s[j]=((Double)steps2.get(j)).doubleValue();
		return s;
	}

	/**
	 * Plot every curve segment by segment at the sampled X values, each curve
	 * starting from the values of the previous one, then set the axes ranges.
	 */

	void plotLines(Map lastPoints) {
		// Parent setup runs before sampling, and an empty curve set or empty sample leaves the
		// axes untouched.
		super.complete();
		double[] steps = sampleSteps();

		if (curves.size()==0 || steps.length==0) 
			return;
		// For X from 0 to 100 with CurveDepth 1, the depth is 5.
		double depth = depthStep(steps[0],steps[steps.length-1]);
		
		// NaN marks "no previous curve", so the first curve has nothing beneath it.
		double[] values = new double[steps.length];
		for (int i=0;i<values.length;i++) 
			values[i]=Double.NaN;
		this.minx=steps[0];
		this.maxx=steps[steps.length-1];
		for (Iterator jt=curves.keySet().iterator();jt.hasNext();) {
			int n=((Integer)jt.next()).intValue();
			Curve curve=(Curve)curves.get(new Integer(n));
			double[] nextvalues = new double[steps.length];
			for (int j=0;j<steps.length;j++) {
				// The first step of each curve passes NaN as its start X, which tells plotLine
				// that no segment exists yet.
				double startVal1=j==0 ? Double.NaN : values[j-1];
				double endVal1=values[j];
				double startVal2=j==0 ? Double.NaN : steps[j-1];
				double endVal2=steps[j];
				boolean end=j==steps.length-1;
				// The same lastPoints map is passed to every segment of every curve.
				double val=plotLine(n,curve,startVal1,endVal1,startVal2,endVal2,depth,end,lastPoints);
				if (!Double.isNaN(val)) {
					this.minval=Math.min(this.minval,val);
					this.maxval=Math.max(this.maxval,val);
					if (Math.floor(val)!=val)
						this.yfloat=true;
				}
				nextvalues[j]=val;
			}
			values=nextvalues;
		}
		// Finite absolute Y bounds replace the plotted value range before postDrawLines runs.
		if (!Double.isInfinite(absoluteminy))
			minval=absoluteminy;
		if (!Double.isInfinite(absolutemaxy))
			maxval=absolutemaxy;
		postDrawLines();
		if (!Double.isInfinite(minval))
			this.axesminy=minval;
		if (!Double.isInfinite(maxval))
			this.axesmaxy=maxval;
		this.axesminx=minx;
		this.axesmaxx=maxx;
		// The Z axis runs from -depth at the back to 0 at the front.
		this.axesmaxz=0d;
		this.axesminz=-depth;
	}

	protected void postDrawLines() { }

	private double depthStep(double start, double end) {
		return Math.abs((end-start) * 0.05 * curveDepth);
	}

	/**
	 * Plot a single segment of a curve from the X value <tt>startVal2</tt>
	 * to the X value <tt>endVal2</tt>.
	 * @param curveidx The key of the curve in the legend
	 * @param curve The {@link Curve}
	 * @param startVal1 The value of the previous curve at the start of the segment, or Double.NaN
	 * @param endVal1 The value of the previous curve at the end of the segment, or Double.NaN
	 * @param startVal2 The X value for the start of the segment, or Double.NaN for the first point
	 * @param endVal2 The X value for the end of the segment
	 * @param depth The depth of the line: 5% of the X range, multiplied by the value given
	 * to {@link #optionCurveDepth}.
	 * @param end true if this is the last segment of the curve.
	 * @param lastPoints A map kept between this call and the next.
	 * @return The value of the line at the end of the segment, to update the graph axes, or Double.NaN
	 * if it is undefined.
	 */

	protected abstract double plotLine(int curveidx, Curve curve, double startVal1,double endVal1, double startVal2, double endVal2, double depth, boolean end, Map lastPoints);
}
