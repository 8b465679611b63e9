package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Bar graphs fix the Y axis themselves from the bar values, and each bar is drawn by the subclass
 * through plotBar.
 */
public abstract class AbstractBarGraph extends AxesGraph 
{
	public static final int DISPLAYVALUE_NONE=0; // Don't display label for segment values
	public static final int DISPLAYVALUE_MIDDLE=1; // Display label in the middle of each segment
	public static final int DISPLAYVALUE_TOP=2;   // Display label floating above each segment
	public static final int DISPLAYVALUE_INSIDETOP=3; // Display label just inside the top of each segment

	protected double barwidth,bardepth;
	protected Legend xkey;
	protected Legend ykey;
	protected Legend zkey;
	protected double minx,maxx,minz,maxz,maxv,minv;
	protected int displayvalue;
	protected boolean roundbars;

	protected AbstractBarGraph()
	{
		super();
		minx=maxx=minz=maxz=maxv=minv=0;
		xkey=new Legend();
		// ykey is the same Legend object as the inherited key, not a copy, so changes through
		// either name are shared.
		ykey=key;
		zkey=new Legend();
		optionBarDepth(1);
		optionBarWidth(1);
		optionDisplayKey(0);
		optionMinY(0);
		barValues = new ArrayList();
		setPieEdgeDegrees(10);
	}

	/**
	 * Set the width of the bars as a proportion of the gap between the base of the bar
	 * and the next. So for a bar graph with no depth, a <tt>BarWidth</tt> of 1
	 * would show bars with no space between them, while a BarWidth of 0 would show a line.
	 * The default <tt>BarWidth</tt> is 1.
	 * @optionname BarWidth
	 * @optiontype Double
	 * @optionrange ≥0
	 * @optiondefault 1
	 */

	public void optionBarWidth(double barwidth)
	{
		this.barwidth=barwidth; 
	}

	/**
	 * Set the depth of the bars as a proportion of the gap between the base of the bar
	 * and the next. So for a bar graph with no width, a <tt>BarDepth</tt> of 1
	 * would show bars with no space between them, while a BarDepth of 0 would show a line.
	 * The default <tt>BarDepth</tt> is 1.
	 * @optionname BarDepth
	 * @optiontype Double
	 * @optionrange ≥0
	 * @optiondefault 1
	 */
	public void optionBarDepth(double bardepth) 
	{
		this.bardepth=bardepth; 
	}

	/**
	 * Set the layout to use for the labels marking each bar's value. 
	 * Possible values are <tt>DISPLAYVALUE_NONE</tt>, <tt>DISPLAYVALUE_MIDDLE</tt>,
	 * <tt>DISPLAYVALUE_TOP</tt>, or <tt>DISPLAYVALUE_INSIDETOP</tt>.
	 * By default this is set to <tt>DISPLAYVALUE_NONE</tt>.
	 * @optionname DisplayValue
	 * @optiontype Integer
	 * @optionrange 0,1,2,3
	 * @optiondefault 0
	 */
	public void optionDisplayValue(int displayvalue)
	{
		this.displayvalue=displayvalue;
	}

	/**
	 * Draw round bars instead of square boxes. 
	 * @optionname RoundBars
	 * @optiontype Boolean
	 * @optiondefault false
	 */
	public void optionRoundBars(boolean roundbars)
	{
		this.roundbars=roundbars;
	}

	@Override
	public void optionXStretchToZero(boolean b)
	{
		// This always throws, so a bar graph keeps control of X stretching.
		throw new IllegalStateException("AbstractBarGraph would prefer to control XStretchToZero itself");
	}

	@Override
	public void optionYStretchToZero(boolean b)
	{
		throw new UnsupportedOperationException("AbstractBarGraph would prefer to control YStretchToZero itself");
	}

	/*
	 * Go through all datapoints, and plot them
	 */
	@Override
	protected void complete() {
		super.complete();
	
		// A finite absolute Y bound replaces the value range, and the larger of the two bounds
		// becomes the maximum. This is set before any bar is plotted.
		if (!Double.isInfinite(absolutemaxy)) 
			maxv=Math.max(absoluteminy,absolutemaxy);
		if (!Double.isInfinite(absoluteminy)) 
			minv=Math.min(absolutemaxy,absoluteminy);

		SortedSet xset=data.getXSet();
		SortedSet yset=data.getYSet();
		// Cells are visited Z outermost, then Y, then X. Only cells holding a value are plotted,
		// and the Double keys are truncated, so 2.7 becomes index 2.
		for (Iterator i=data.getZSet().iterator();i.hasNext();) {
			Double z=(Double)i.next();
			for (Iterator i2=yset.iterator();i2.hasNext();) {
				Double y=(Double)i2.next();
				for (Iterator i3=xset.iterator();i3.hasNext();) {
					Double x=(Double)i3.next();
					Double v=data.get(x,y,z);
					if (v!=null) {
						int xi=x.intValue();
						int yi=y.intValue();
						int zi=z.intValue();
						plotBar(xi,yi,zi,v.doubleValue());
					}
				}
			}
		}
	}

	/**
	 * Set the axes ranges from the bar extents, and default the X and Z formatters to those of the keys.
	 */
	@Override
	protected void postcomplete() {
		axesminx=minx; 
		axesmaxx=maxx;
		axesmaxz=maxz;
		axesminz=minz;
		axesminy=minv;
		axesmaxy=maxv;
		if (xformatter==null)
			xformatter=xkey.getFormatter();
		if (zformatter==null)
			zformatter=zkey.getFormatter();
		super.postcomplete();
	}

	@Override
	protected void prescalecomplete() {
		for (int i=barValues.size()-1;i>=0;i--) { 
			BarSegment b=(BarSegment)barValues.get(i);
			// Zero counts as a positive value, so its label goes above the bar.
			int dir=b.value<0 ? -1 : 1;
			if (displayvalue!=DISPLAYVALUE_NONE) {
				String text=yformatter.format(b.value);
				Style textstyle=(Style)yaxestextstyle.clone();
				int mode=displayvalue;
				// A zero-height segment has no inside or middle, so its label is forced above it.
				if (b.start.y()==b.end.y()) {
					// Zero-height bar: place the label on top
					mode=DISPLAYVALUE_TOP;
				}
				// Flipping the direction puts the label just below the top edge of a rising bar,
				// inside it.
				if(mode==DISPLAYVALUE_INSIDETOP)
					dir=-dir;
				if(zrotation==90)
					textstyle.setAlign(((mode==DISPLAYVALUE_MIDDLE)?32:(dir<0?2:8))|16);
				else
					textstyle.setAlign(((mode==DISPLAYVALUE_MIDDLE)?16:(dir<0?1:4))|32);
				double x=(b.start.x()+b.end.x())/2;
				// The label is offset by 1/40 of the tallest segment. With maxBarSpan 80 it sits 2
				// units past the bar end, and with no segments recorded it sits exactly on the
				// end.
				double y=mode==DISPLAYVALUE_MIDDLE ? (b.start.y()+b.end.y())/2 : b.end.y()+(maxBarSpan/(dir<0 ? -40 : 40));
				addElement(new TextLabel(text,new Point(x,y,b.start.z()),textstyle));
			}
		}

	}

	/** Plot the bar at the given x, y and z indexes with the given value */

	protected abstract void plotBar(int x,int y, int z, double value);

	/** Record a bar segment from <tt>start</tt> to <tt>end</tt> so its value can be labelled later. */

	protected void plotBarValue(Point start,Point end,double value)
	{
		barValues.add(new BarSegment(start,end,value));
		// The span is absolute, so a start y of 5 and an end y of -3 give 8. All bars must be
		// recorded before prescalecomplete reads maxBarSpan.
		double size=start.y()-end.y();
		if (size<0) 
			size=-size;
		if (size>maxBarSpan)
			maxBarSpan=size;
	}

	private double maxBarSpan;

	protected Shape2 getBoxElement(String label, Point a,Point b,Style subStyle) {
		Shape2 bar;
		if (roundbars) {
			double h=Math.abs(a.y()-b.y());
			double w=Math.abs(a.x()-b.x());
			double d=Math.abs(a.z()-b.z());
			// The round bar is a full 360 degree slice centred between the corners, with a radius
			// of a quarter of width plus depth. A width of 2 and depth of 2 give a radius of 1.
			bar=new PieSlice(label,new Point((a.x()+b.x())/2f,(a.y()+b.y())/2f,(a.z()+b.z())/2f),0,360,(w+d)/4f,h,280,subStyle);
		} else {
			subStyle.getBits().setAll();
			bar=new Box2(label,a,b,subStyle);
		}
		return bar;
	}

	// A bar segment whose value label is placed in prescalecomplete().

	private class BarSegment {
		public Point start,end;
		public double value;
		public BarSegment(Point start,Point end,double value) {
			this.start=start; this.end=end; this.value=value;
		}
	}

	private List barValues;

}
