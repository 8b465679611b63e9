/*
 * Represents a plane as a unit normal (normalX, normalY, normalZ) plus an offset, with a point p
 * on the plane when normal·p + offset is 0. It also finds where a segment, two planes or three
 * planes meet. Both constructors normalize the normal and snap tiny components to exactly zero,
 * and the == 0 tests in intersectionPoint and axisIntercept rely on that. distance(Plane) returns
 * NaN for planes that are not parallel, and intersectionVector and intersectionPoint take that NaN
 * as the go-ahead. intersection(p1, p2, p3) finds a point on the line shared by the first two
 * planes, then slides it along that line onto the third.
 */
package org.galteza.graph;

import java.text.DecimalFormat;

final class Plane {
    /**
     * Unit length after construction, with any component within 1e-5 of zero stored as exactly 0.
     */
    private double normalX, normalY, normalZ;
    /**
     * Signed constant term, scaled to the unit normal.
     */
    private double offset;
    
    public Plane(double a, double b, double c, double offset) {
        normalX = a;
        normalY = b;
        normalZ = c;
        this.offset = offset / Math.sqrt(a * a + b * b + c * c);
        // The offset is divided by the same length as the normal, so the equation keeps its plane.
        normalize();
    }

    /**
     * Builds the plane through point d with the given normal; the offset is -normal·d, so
     * distance(d) is 0. For example, normal (0,0,2) and d (1,1,5) give normal (0,0,1) and offset
     * -5.
     */
    public Plane(Vector3 normal, Point d) {
    	normalX = normal.x();
    	normalY = normal.y();
    	normalZ = normal.z();
    	normalize();
        offset = -(normalX * d.x() + normalY * d.y() + normalZ * d.z());
        // Offsets within 1e-5 of zero are stored as exactly 0.
        if (offset < 0.00001 && offset > -0.00001) {
            offset = 0;
        }
    }

    /**
     * Dividing by the length leaves NaN components for a zero normal; the snap to 0 afterwards
     * lets callers compare components with ==.
     */
    private void normalize() {
        double a = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        normalX /= a;
        normalY /= a;
        normalZ /= a;
        if (normalX < 0.00001 && normalX > -0.00001) {
            normalX = 0;
        }
        if (normalY < 0.00001 && normalY > -0.00001) {
            normalY = 0;
        }
        if (normalZ < 0.00001 && normalZ > -0.00001) {
            normalZ = 0;
        }
    }
    
    public double getNormalX() {
    	return normalX;
    }
    
    public double getNormalY() {
    	return normalY;
    }
    
    public double getNormalZ() {
    	return normalZ;
    }

    public double getOffset() {
    	return offset;
    }
    
    /**
     * Both normals are unit length, so the dot product is the cosine; the result is in degrees
     * from 0 to 180, or NaN if rounding pushes the dot product past ±1, which distance(Plane)
     * checks for.
     */
    public double angle(Plane p) {
        double dp = normalX * p.normalX + normalY * p.normalY + normalZ * p.normalZ;
    	return (Math.acos(dp) * 180 / Math.PI);
    }
    
    /**
     * Return a normal vector to this plane
     */
    public Vector3 normal() {
        return new Vector3(normalX, normalY, normalZ);
    }

    /**
     * Solves normal·(p1 + t(p2 − p1)) + offset = 0 for t and returns null when both ends are on
     * the same side, including both on the plane. For the plane z = 0 with p1 (0,0,-1) and p2
     * (0,0,3), top is 1, bot is 4, t is 0.25 and the result is (0,0,0).
     */
    public Point intersection(Point p1, Point p2) {
        if (side(p1) == side(p2)) {
            return null;
        } else {
            double dx = p2.x() - p1.x();
            double dy = p2.y() - p1.y();
            double dz = p2.z() - p1.z();
            double top = (-distance(p1));                                   // - ( (A * p1.x + B * p1.y + C * p1.z) + D)
            double bot = (normalX * dx + normalY * dy + normalZ * dz);      // (A*dx + B*dy + C*dz)
            if (bot == 0) {
                System.err.println(p1 + "=side=" + side(p1));
                System.err.println(p2 + "=side=" + side(p2));
                throw new Error("Denominator 0 although sides are different");
            }
            double t = top / bot;
            // A crossing within 0.0001 of an end returns that end's own Point object, not a new
            // one.
            if (t < 0.0001) {
                return p1;
            } else if (t > 0.9999) {
                return p2;
            } else {
                return new Point(
                    p1.x() + dx * t,
                    p1.y() + dy * t,
                    p1.z() + dz * t
                );
            }
        }
    }
    
    /**
     * 0 selects x, 1 selects y, and any other value selects z.
     */
    private double getComponent(int axis) {
        return axis == 0 ? normalX : (axis == 1 ? normalY : normalZ);
    }

    /** 
     * Return a vector along the line of intersection between two planes.
     * This should only be called for planes that have already been established
     * to be intersecting.
     */
    public static Vector3 intersectionVector(Plane p1, Plane p2) {
        // distance(Plane) is NaN only when the planes are more than 0.2 degrees from parallel, so
        // any number here means the planes are parallel and share no line.
        if (!Double.isNaN(p1.distance(p2))) {
            return null;
        } else {
	        Vector3 a = p1.normal();
	        Vector3 b = p2.normal();
	        Vector3 v;
	        // crossProduct throws when the normals are parallel, and that becomes a null result.
	        try {
	            v = Vector3.crossProduct(a, b);
	        } catch (Throwable t) {
                v = null;
            }
	        return v;
        }
    }
    
    /**
     ** Return the point of intersection between two planes.
     */
    public static Point intersectionPoint(Plane p1, Plane p2) {
        if (!Double.isNaN(p1.distance(p2))) {
            return null;
        } else {
            Point a = null;
            // These are per-axis differences between the two normals. Equal components become
            // infinity so they rank last, and the ranking picks the string that orders the
            // attempts below.
            double a2 = Math.abs(p1.normalX - p2.normalX);
            double b2 = Math.abs(p1.normalY - p2.normalY);
            double c2 = Math.abs(p1.normalZ - p2.normalZ);
            a2 = (a2 == 0) ? Double.POSITIVE_INFINITY : a2;
            b2 = (b2 == 0) ? Double.POSITIVE_INFINITY : b2;
            c2 = (c2 == 0) ? Double.POSITIVE_INFINITY : c2;
            String p = "";
            double[] r = new double[3];

            // Now specify the order in which things will be attempted, prioritising the axis with the least values.
            // The format is "BcaAcbBacCabAbcCba" etc, one letter per axis.

            if (c2 <= b2 && c2 <= a2 && a2 <= b2)
                p = "BcaAcbBacCabAbcCba";
            else if (c2 <= b2 && c2 <= a2 && b2 <= a2)
                p = "BcaAcbAbcCbaBacCab";
            else if (b2 <= a2 && b2 <= c2 && c2 <= a2)
                p = "CbaAbcBcaAcbBacCab";
            else if (b2 <= a2 && b2 <= c2 && a2 <= c2)
                p = "CbaAbcBacCabBcaAcb";
            else if (a2 <= b2 && a2 <= c2 && b2 <= c2)
                p = "CabBacCbaAbcBcaAcb";
            else
                p = "CabBacBcaAcbCbaAbc";

            // Each pass reads three letters: the uppercase one is axis a1 and the two lowercase
            // ones are b1 and c1, mapped to 0 to 2 by subtracting 'A' or 'a'. The six triples
            // cover every ordering of the axes, and the loop stops at the first triple that yields
            // a point. Entries of r hold negated coordinates, since n·x + offset = 0 gives x =
            // -offset/n.
            for (int i = 0; i < p.length() && a == null;) {
                int a1 = p.charAt(i++) - 65;
                int b1 = p.charAt(i++) - 97;   // and this one is lowercase
                int c1 = p.charAt(i++) - 97;

                // Elimination in the else branch needs a nonzero b1 component in at least one
                // plane and nonzero a1 components in both. Otherwise a point is produced here only
                // when one plane depends on axis c1 alone.
                if (p1.getComponent(b1) == 0 && p2.getComponent(b1) == 0
                 || p1.getComponent(a1) * p2.getComponent(a1) == 0) {
                    // Swap round planes if necessary
                    if (p2.getComponent(a1) == 0 && p2.getComponent(b1) == 0) {
                        Plane tmp = p1;
                        p1 = p2;
                        p2 = tmp;
                    }
                    // Example with x = 1 (normal (1,0,0), offset -1) and y = 2 (normal (0,1,0),
                    // offset -2): the first triple is C,b,a, so a1 is z, b1 is y and c1 is x. p1
                    // then gives r[0] = -1, p2 gives r[1] = -2, and the point is (1,2,0).
                    if (p1.getComponent(a1) == 0 && p1.getComponent(b1) == 0 && p2.getComponent(c1) == 0) {
                        r[c1] = p1.offset / p1.getComponent(c1);
                        // d1 is the axis p2 is solved on, while the other axis stays 0. It is the
                        // axis whose component is nonzero, or, when both are nonzero, the one with
                        // the smaller intercept magnitude.
                        int d1 = (p2.getComponent(b1) == 0) ? a1 :
                             (p2.getComponent(a1) == 0) ? b1 :
                                    Math.abs(p2.offset / p2.getComponent(a1)) 
                                  < Math.abs(p2.offset / p2.getComponent(b1)) ? a1 : b1;
                        r[d1] = p2.offset / p2.getComponent(d1);
                        a = new Point(-r[0], -r[1], -r[2]);
                    }
                } else {
                    // The first condition above guarantees that at least one plane has a nonzero
                    // b1 component, so the swap keeps the division below from being by zero.
                    if (p1.getComponent(b1) == 0) { // Don't let /0 happen
                        Plane tmp = p1;
                        p1 = p2;
                        p2 = tmp;
                    }
                    // With the c1 coordinate left at 0, subtracting ratio times p1's equation from
                    // p2's removes b1, which yields r[a1]; substituting back into p1's equation
                    // then yields r[b1].
                    double ratio = p2.getComponent(b1) / p1.getComponent(b1);
                    r[a1] = (p2.offset - p1.offset * ratio) 
                        / (p2.getComponent(a1) - p1.getComponent(a1) * ratio);
                    r[b1] = (p1.offset - p1.getComponent(a1) * r[a1]) / p1.getComponent(b1);
                    a = new Point(-r[0], -r[1], -r[2]);
                }
            } 

            // Both planes must contain the result within distance()'s 1e-4 tolerance, or an Error
            // is thrown.
            if (a != null) {
                double d1 = p1.distance(a);
                double d2 = p2.distance(a);
                if (d1 != 0 || d2 != 0) {
                    throw new Error("Intersection point not on planes: " + a + ": d1=" + d1 + " d2=" + d2);
                }
            }
            return a;
        }
    }

    /**
     ** @return the point at which THREE planes intersect
     */

    public static Point intersection(Plane p1, Plane p2, Plane p3) {
        Vector3 a1 = p1.normal();
        Vector3 a2 = p2.normal();
        Vector3 a3 = p3.normal();
        // crossProduct throws if any pair of normals is parallel, and the method then returns
        // null.
        try {
            Vector3.crossProduct(a1, a2);
            Vector3.crossProduct(a1, a3);
            Vector3.crossProduct(a2, a3);
        } catch (Throwable t) {
            return null;
        }
        Point p = intersectionPoint(p1, p2);
        if (p == null) {
            return null;
        }
        // pa is p dropped onto p3 along p3's normal n3, so (p − pa)·n3 is p's signed distance from
        // p3, and dividing by v1·n3 gives how far p must travel along the line. For x = 1, y = 2,
        // z = 5: p is (1,2,0), v1 is (0,0,1), a is -5, and p ends at (1,2,5).
        Point pa = (Point)p.clone();
        p3.roundTo(pa);
        a3 = p3.normal();
        Vector3 v1 = intersectionVector(p1, p2);
        v1.normalize();
        double a = Vector3.dotProduct(new Vector3(pa, p), a3) / Vector3.dotProduct(v1, a3);
        v1.mul(-a);
        p.moveBy(v1);
        return p;
    }
    
    /**
     * For planes within 0.2 degrees of parallel, or when the angle is NaN, returns the signed
     * distance from this plane to a point on p. Otherwise it returns NaN, which callers read as
     * the planes intersecting.
     */
    public double distance(Plane p) {
        double a = angle(p);
        if (Double.isNaN(a) || (Math.abs(a - 90) > 89.8)) {
            return distance(p.axisIntercept());
        } else {
            return Double.NaN;
        }
    }
    
    /**
     * Picks the point where this plane crosses an axis, skipping axes with a zero component and
     * preferring the one where offset/component is closest to 1, with ties going to x, then y. For
     * z = 5 (normal (0,0,1), offset -5), only z qualifies, giving (0,0,5).
     */
    private Point axisIntercept() {
        Point point;
        double dx = (normalX == 0) ? Double.POSITIVE_INFINITY : Math.abs(offset/normalX - 1);
        double dy = (normalY == 0) ? Double.POSITIVE_INFINITY : Math.abs(offset/normalY - 1);
        double dz = (normalZ == 0) ? Double.POSITIVE_INFINITY : Math.abs(offset/normalZ - 1);
        if (dx <= dy && dx <= dz) {
            point = new Point(-offset/normalX, 0, 0);
        } else if (dy <= dz && dy <= dx) {
            point = new Point(0, -offset/normalY, 0);
        } else {
            point = new Point(0, 0, -offset/normalZ);
        }
        return point;
    }
        
    /**
     * Signed distance, positive on the side the normal points to; values within 1e-4 become
     * exactly 0, which side() and intersectionPoint's final check depend on.
     */
    public double distance(Point a) {
    	double d = (normalX * a.x() + normalY * a.y() + normalZ * a.z() + offset); 
        if (d > -0.0001 && d < 0.0001) {
        	return 0;
        } else {
        	return d;
        }
    }
    
    public int side(Point a) {
        double d = distance(a);
        // Returns 2 on the normal's side, 1 on the other side and 0 on the plane.
        return (d > 0) ? 2 : (d < 0) ? 1 : 0;
    }

    /**
     ** Move the point onto this plane along the plane's normal.
     */
    public void roundTo(Point p) {
        // Uses the unsnapped value, so points inside distance()'s tolerance are still moved;
        // because the normal is unit length, shifting by -d along it cancels d.
        double d = (normalX * p.x() + normalY * p.y() + normalZ * p.z() + offset); 
        Vector3 n = normal();
        n.mul(-d);
        p.moveBy(n);
    }

    public String toString() {
        // Prints each coefficient of the equation with four decimals.
        DecimalFormat df = new DecimalFormat("#0.0000");
        df.format(normalX);
        return "[Plane: "+df.format(normalX)+".x + "+df.format(normalY)+".y + "+df.format(normalZ)+".z + "+df.format(offset)+" = 0]";
    }
}
