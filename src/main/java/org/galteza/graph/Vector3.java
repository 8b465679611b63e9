/*
 * A mutable three-component vector: add, sub, mul, div and normalize change it in place, while
 * crossProduct, dotProduct and angle compute new values. crossProduct returns a unit vector and
 * throws InternalError when the product is the zero vector, which Plane catches to detect parallel
 * normals.
 */
package org.galteza.graph;

import java.text.DecimalFormat;

final class Vector3 {
    private double componentX, componentY, componentZ;

    /**
     * Points from a to b: each component is b's minus a's.
     */
    public Vector3(Point a, Point b) {
    	componentX = b.x() - a.x();
    	componentY = b.y() - a.y();
    	componentZ = b.z() - a.z();
    }
    
    public Vector3(double a, double b, double c) {
    	componentX = a;
    	componentY = b;
    	componentZ = c;
    }
    
    public Object clone() {
        return new Vector3(componentX, componentY, componentZ);
    }
    
    public double x() {
    	return componentX;
    }

    public double y() {
        return componentY;
    }

    public double z() {
        return componentZ;
    }
    
    public double len() {
        return Math.sqrt(componentX * componentX + componentY * componentY + componentZ * componentZ);
    }

    public void add(Vector3 v) {
    	componentX += v.componentX;
        componentY += v.componentY;
        componentZ += v.componentZ;
    }

    public void sub(Vector3 v) {
    	componentX -= v.componentX;
        componentY -= v.componentY;
        componentZ -= v.componentZ;
    }

    public void mul(double n) {
    	componentX *= n;
        componentY *= n;
        componentZ *= n;
    }
    
    public void div(double d) {
    	componentX /= d;
        componentY /= d;
        componentZ /= d;
    }
    
    /**
     * A zero-length vector becomes NaN in every component, from 0/0.
     */
    public void normalize() {
        double length = len();
        div(length);
    }
    
    public boolean equals(Object o) {
        if (o instanceof Vector3) {
        	Vector3 v = (Vector3)o;
            // Compares exactly, with no tolerance.
            return componentX == v.componentX && componentY == v.componentY && componentZ == v.componentZ;
        } else {
            return false;
        }
    }

    /**
     * Whole-number components print without decimals and the rest with two, for example <1 0.50
     * -2>.
     */
    public String toString() {
        DecimalFormat df = new DecimalFormat("#0.00");
        DecimalFormat df1 = new DecimalFormat("#0");
    	String s = "<";
    	s += (componentX == Math.floor(componentX) ? df1.format(componentX) : df.format(componentX)) +" ";
        s += (componentY == Math.floor(componentY) ? df1.format(componentY) : df.format(componentY)) +" ";
        s += (componentZ == Math.floor(componentZ) ? df1.format(componentZ) : df.format(componentZ)) + ">";
        return s;
    }

    /** 
     * Return a unit vector that is perpendicular to both A and B
     */
    public static Vector3 crossProduct(Vector3 A, Vector3 B) {
        // AyBz - AzBy, AzBx - AxBz, AxBy - AyBx
        double cx = A.y() * B.z() - B.y() * A.z();
        double cy = A.z() * B.x() - B.z() * A.x();
        double cz = A.x() * B.y() - B.x() * A.y();
        // An all-zero product means A and B are parallel or one of them is zero; normalizing it
        // would give NaN, so it throws instead.
        if (cx == 0 && cy == 0 && cz == 0) {
            throw new InternalError("Vector multiplies to zero: a="+A.componentX+","+A.componentY+"," +A.componentZ+" b=" + B.componentX+ "," + B.componentY + "," + B.componentZ);
        }
        Vector3 v = new Vector3(cx, cy, cz);
        v.normalize();
        return v;
    }

    public static double dotProduct(Vector3 a, Vector3 b) {
        return a.componentX * b.componentX + a.componentY * b.componentY + a.componentZ * b.componentZ;
    }

    /**
     * @return the angle in degrees between the two vectors
     */
	public double angle(Vector3 v) {
        // Works on copies so that both inputs stay unnormalized; the result is in degrees, or NaN
        // if rounding takes the dot product past ±1.
        Vector3 a = (Vector3)this.clone(), b = (Vector3)v.clone();
        a.normalize();
        b.normalize();
        return Math.acos(dotProduct(a, b)) * 180 / Math.PI;
	}


}
