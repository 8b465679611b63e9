package org.galteza.graph;

import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.math.Curve;

/** 
 * Draws an area graph - a line graph that is shaded below the line.
 * @optionname Cumulative
 * @optiontype Boolean
 * @optiondefault true
 * @optionname Segments
 * @optiontype Boolean
 * @optiondefault true
 */
public class AreaGraph extends AbstractLineGraph
{
	// If true, each Curve has the Y value of the previous curve added on. If false, Curves are plotted independently.
	private boolean cumulative;

	// If true, the side walls are also drawn at each data point of a curve, not only at its ends.

	private boolean segments;

	public AreaGraph() {
		super();
		optionCumulative(true);
		optionSegments(true);
		optionMinY(0);
	}

	public void optionCumulative(boolean cumulative) {
		this.cumulative=cumulative;
	}
	
	public void optionSegments(boolean segments) {
		this.segments=segments;
	}

	/**
	 * Plot all the curves.
	 */
	@Override
	protected void complete() {
		// A fresh map is used on every run, so the "start" marker never carries over.
		super.plotLines(new HashMap());
	}

	@Override
	protected double plotLine(int curveidx, Curve curve, double startVal1, double endVal1, double startVal2, double endVal2, double depth, boolean end, Map nfi) {
		// In cumulative mode, the previous curve's end value is added only when both values are
		// finite.
		double topval1=curve.get(endVal2);
		if (cumulative && !Double.isNaN(topval1) && !Double.isInfinite(topval1) && !Double.isNaN(endVal1) && !Double.isInfinite(endVal1))
			topval1+=endVal1;
		// The first step only sets the "start" marker and returns its value, with no face drawn.
		if (!Double.isNaN(startVal2)) {

			// Below the first curve, the base is 0.
			if (Double.isNaN(startVal1))
				startVal1=0;
			if (Double.isNaN(endVal1))
				endVal1=0;

			double topval2=curve.get(startVal2);
			if (Double.isNaN(topval1) || Double.isInfinite(topval1) || 
			    Double.isNaN(topval2) || Double.isInfinite(topval2) ||
			    Double.isInfinite(startVal1) || Double.isInfinite(endVal1)) {
				// Infinity or NaN: nothing to draw
			} else {
				if (cumulative) {
					topval2+=startVal1;
				}

				// A segment with either end outside the absolute Y limits is skipped as a whole.
				if (topval1>absolutemaxy || topval1<absoluteminy || topval2>absolutemaxy || topval2<absoluteminy) {
					// Outside the absolute Y range: nothing to draw
				} else {

					// The segment is drawn as a front face and a top face; the bounding edges
					// are only set where a curve starts or ends.

					Point frontStart=new Point(startVal2,topval2,0);
					Point frontEnd=new Point(endVal2,topval1,0);
					// The base is the previous curve's value at that X even when not cumulative,
					// raised to at least absoluteminy.
					Point baseEnd=new Point(endVal2,Math.max(endVal1,absoluteminy),0);
					Point baseStart=new Point(startVal2,Math.max(startVal1,absoluteminy),0);
					Point backStart=new Point(startVal2,topval2,-depth);
					Point backEnd=new Point(endVal2,topval1,-depth);
					Point backBaseEnd=new Point(endVal2,Math.max(endVal1,absoluteminy),-depth);

					Style front=new Style(key.getColor(curveidx));
					Style top=new Style(key.getColor(curveidx));
					Style bak=new Style(key.getColor(curveidx));
					front.setGraph(this);
					bak.setGraph(this);
					top.setGraph(this);
					key.needKey(curveidx);
					top.getBits().set(1);
					top.getBits().set(3);
					front.getBits().set(0);
					front.getBits().set(2);

					// The end wall is drawn at the last segment, or at a curve data point when
					// Segments is on. The && binds before ||.
					if (end || curve.point(endVal2) && segments) {
						top.getBits().set(2);
						front.getBits().set(1);
						bak.getBits().setAll();
						// A zero-height end needs no wall.
						if (!frontEnd.equals(baseEnd)) {
							addElement(new FaceElement("EndWall",frontEnd,backEnd,backBaseEnd,baseEnd,bak));
						}
					}
					// "start" is removed after the first segment whether or not it was drawn, so a
					// skipped first segment also loses the left edge.
					if (nfi.containsKey("start") || curve.point(startVal2) && segments) {
						// At the beginning, add left side
						top.getBits().set(0);
						front.getBits().set(3);
					}

					String name=key.getKey(curveidx);
					// The front face is skipped only when both ends have zero height.
					if (!frontStart.equals(baseStart) || !frontEnd.equals(baseEnd))  {
						addElement(new FaceElement(""+name+"front "+startVal2+" to "+endVal2,frontStart,frontEnd,baseEnd,baseStart,front));
					}
					addElement(new FaceElement(""+name+"-top="+endVal2,frontStart,backStart,backEnd,frontEnd,top));
				}
			}
			nfi.remove("start");
		} else {
			nfi.put("start",Boolean.TRUE) ;
		}
		// The value may be NaN or infinite. The caller ignores only NaN.
		return topval1;
	}

}
