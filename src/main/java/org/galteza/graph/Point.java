package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * <p>A single point in 3-dimensional space.</p>
 */
public final class Point {
    /**
     * Coordinates change through transform and moveBy; equals and hashCode use them, so a Point
     * changed while in a hash-based collection can no longer be found.
     */
    double x,y,z;
    /**
     * Create a new Point for the given location.
     */
    public Point(Double x, Double y, Double z) {
        // Unboxing throws NullPointerException on any null argument.
        this(x.doubleValue(), y.doubleValue(), z.doubleValue());
    }
    /**
     * Create a new Point for the given location, with a z value of 0.
     */
    public Point(double x, double y) {
        this(x,y,0d);
    }
    /**
     * Create a new Point for the given location
     */
    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    	// One test covers all three, since any NaN makes the sum NaN. Infinities of opposite sign
    	// also sum to NaN and are rejected. Throws an Error, not an exception.
    	if (Double.isNaN(x+y+z)) 
    		throw new Error("Created NaN Point: x="+x+" y="+y+" z="+z);
    }
    @Override
    public boolean equals(Object o) {
    	if (!(o instanceof Point))
    		return false;
    	Point p = (Point)o;
    	// Exact comparison with no tolerance.
    	return (x == p.x && y == p.y && z == p.z);
    }
    @Override
    public int hashCode() {
    	return ((x+0d)+","+(y+0d)+","+(z+0d)).hashCode();
    }
    /**
     * Get the x val for this Point
     */
    public double x() {
        return x;
    }
    /**
     * Get the y val for this Point
     */
    public double y() {
        return y;
    }
    /**
     * Get the z val for this Point
     */
    public double z() {
        return z;
    }
    /**
     * Apply the specified transformation to this Point
     */
    public void transform(Transform transform) {
        Point p = transform.transform(this);
        this.x = p.x();
        this.y = p.y();
        this.z = p.z();
    }

    /**
     * Apply the specified offset to this Point
     */
    public void moveBy(Vector3 delta) {
        // Unlike the constructors, moving in place does no NaN check.
        this.x += delta.x();
        this.y += delta.y();
        this.z += delta.z();
    }

    /**
     * Return a clone of this Point with the specified offset applied
     */
    public Point moveByClone(Vector3 delta) {
        return new Point(this.x + delta.x(),
                         this.y + delta.y(),
                         this.z + delta.z());
    }

    /**
     * Return a clone of this Point
     */
    @Override
    public Object clone() {
        return new Point(x,y,z);
    }

	/**
	 * Return the Point as "[x y z]", with whole numbers printed without decimals
	 */
	@Override
	public String toString()
	{
		DecimalFormat mdf = new DecimalFormat("#0.0");
		DecimalFormat mdf2 = new DecimalFormat("#0");
		
		// Whole numbers print without decimals, others with one: 3.0 gives "3" and 2.36 gives
		// "2.4".
		String xval= ( this.x==Math.floor(this.x) )?
					mdf2.format(this.x):
					mdf.format(this.x);
		
		String yval= ( this.y==Math.floor(this.y) )?
					mdf2.format(this.y):
					mdf.format(this.y);
		
		String zval= ( this.z==Math.floor(this.z) )?
				mdf2.format(this.z):
				mdf.format(this.z);
										
		String ptstr=xval+" "+yval+" "+zval;
		
		return "["+ptstr+"]";
	}
	
	
}
