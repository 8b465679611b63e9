/*
 * Holds a rotation, per-axis scales and a translation, and applies them to a point in that order,
 * returning new Points. Angles arrive in degrees and are stored in radians with the Z angle
 * negated, and their sines and cosines are computed once in the constructor. No field changes
 * after construction, except in the clone that adjustForAspectLock builds.
 */
package org.galteza.graph;

import java.text.DecimalFormat;

final class Transform implements Cloneable {

    private double rotationX, rotationY, rotationZ;
    private double scaleX, scaleY, scaleZ;
    private double translateX, translateY, translateZ;
    /**
     * Cached from the radian angles; rotate() reads only these, never the angles.
     */
    private double cosX, cosY, cosZ, sinX, sinY, sinZ;
    
    /**
     * A z scale of 0 maps every z to 0, while the two flippers negate x or y.
     */
    public static final Transform FLATTENER = new Transform(0.000, 0.000, 0.000, 1.0, 1.0, 0, 0, 0, 0);
    public static final Transform XFLIPPER   = new Transform(0.000, 0.000, 0.000, -1.0, 1.0, 1.0, 0, 0, 0);
    public static final Transform YFLIPPER   = new Transform(0.000, 0.000, 0.000, 1.0, -1.0, 1.0, 0, 0, 0);

    /**
     * Construct a transform object
     * @param rotationX in degrees
     * @param rotationY in degrees
     * @param rotationZ in degrees
     */
    public Transform(double rotationX, double rotationY, double rotationZ, double scalex, double scaley, double scalez, double dx, double dy, double dz) {
        this.translateX = dx;
        this.translateY = dy;
        this.translateZ = dz;
        this.scaleX = scalex;
        this.scaleY = scaley;
        this.scaleZ = scalez;
        // Dividing by 180/π converts degrees to radians, so 90 becomes π/2.
        this.rotationX = rotationX / (180 / Math.PI);
        this.rotationY = rotationY / (180 / Math.PI);
        this.rotationZ = -(rotationZ / (180 / Math.PI));	// Reversed
        cosX = Math.cos(this.rotationX);
        cosY = Math.cos(this.rotationY);
        cosZ = Math.cos(this.rotationZ);
        sinX = Math.sin(this.rotationX);
        sinY = Math.sin(this.rotationY);
        sinZ = Math.sin(this.rotationZ);
    }
    
    public boolean isMover() {
        return translateX != 0 || translateY != 0 || translateZ != 0;
    }

    public boolean isScaler() {
        return scaleX != 1 || scaleY != 1 || scaleZ != 1;
    }

    public boolean isRotater() {
        return rotationX != 0 || rotationY != 0 || rotationZ != 0;
    }

    /**
     * Rotation comes first, so scaling and translation act on the already rotated coordinates.
     */
    public Point transform(Point point) {
        return translate(scale(rotate(point)));
    }
    
    private Point translate(Point point) {
        return new Point(point.x() + translateX, point.y() + translateY, point.z() + translateZ);
    }

    private Point scale(Point point) {
        return new Point(point.x() * scaleX, point.y() * scaleY, point.z() * scaleZ);
    }
    
    /**
     * The X angle turns the x–z plane, then the Y angle turns y against the new z, and the Z angle
     * turns the new x against the new y. Rotating (1,0,0) by an X angle of 90 degrees, with the
     * other angles 0, gives a0 = 0 and a1 = 1, so the result is (0,0,1).
     */
    private Point rotate(Point point) {
        double x = point.x(), y = point.y(), z = point.z();
        double a0 = cosX * x - sinX * z;
        double a1 = sinX * x + cosX * z;
        double newy = cosY * y - sinY * a1;
        double newz = sinY * y + cosY * a1;
        double newx = cosZ * a0 - sinZ * newy;
        newy = sinZ * a0 + cosZ * newy;
        return new Point(newx, newy, newz);
    }
    
    public String toString() {
        DecimalFormat df = new DecimalFormat("#0.0000");
    	// Angles are printed in degrees, with az showing the sign the constructor flipped.
    	return "[T: ax="+df.format(rotationX / Math.PI * 180)
    		+" ay="+df.format(rotationY / Math.PI * 180) +
            " az="+df.format(rotationZ / Math.PI * 180) +
    		" sx="+df.format(scaleX) +
    		" sy="+df.format(scaleY) +
    		" sz="+df.format(scaleZ) +
    		" dx="+df.format(translateX) +
    		" dy="+df.format(translateY) +
    		" dz="+df.format(translateZ) +
    		"]";
    }

    /**
     * Return a copy of this transform with scale factors copied between axes
     * according to the given aspect-lock bits, or this transform if the bits are 0.
     */
    public Transform adjustForAspectLock(int aspectlock) {
        if (aspectlock == 0) {
            return this;
        }
        // Object.clone makes a field-for-field copy, which the Cloneable interface permits, so
        // this transform itself stays unchanged.
        Transform t2;
        try {
            t2 = (Transform)this.clone();
            // The bits apply in this fixed order, and later copies see earlier ones. With bits 4
            // and 1 both set, scaleY first takes scaleX and then scaleX takes that same value, so
            // both end up as the old scaleX.
            if ((aspectlock & 4) != 0) {
                t2.scaleY = t2.scaleX;
            }
            if ((aspectlock & 0x10) != 0) {
                t2.scaleZ = t2.scaleX;
            }
            if ((aspectlock & 1) != 0) {
                t2.scaleX = t2.scaleY;
            }
            if ((aspectlock & 0x20) != 0) {
                t2.scaleZ = t2.scaleY;
            }
            if ((aspectlock & 8) != 0) {
                t2.scaleY = t2.scaleZ;
            }
            if ((aspectlock & 2) != 0) {
                t2.scaleX = t2.scaleZ;
            }
        } catch (CloneNotSupportedException e) {
        	throw new Error("But clone IS supported");
        }
        return t2;
    }
    
}
