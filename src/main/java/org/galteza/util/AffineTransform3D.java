package org.galteza.util;

import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An Affine Transformation using a 4x4 matrix, mirroring the functionality
 * of the standard Java {@link java.awt.geom.AffineTransform} object.
 * <p>Any point (x,y,z) is transformed to a new point (t&times;(x,y,z,1)).
 * Here's how the parameters are interpreted:
 *
 *<pre>t[0,0] t[0,1] t[0,2] t[0,3]   x
 t[1,0] t[1,1] t[1,2] t[1,3] * y
 t[2,0] t[2,1] t[2,2] t[2,3]   z
 t[3,0] t[3,1] t[3,2] t[3,3]   1</pre>
 *
 * Where <code>t[0,0]</code> is the scaling in the X direction,
 * <code>t[0,1]</code> is the amount of 2D "X" shear,
 * <code>t[0,2]</code> is the amount of "Z" shear,
 * <code>t[0,3]</code> is the amount of X translation,
 * <code>t[1,0]</code> is the amount of "X" shear,
 * <code>t[1,1]</code> is the scaling in the Y direction,
 * <code>t[1,2]</code> is the amount of "Z" shear,
 * <code>t[1,3]</code> is the amount of Y translation,
 * <code>t[2,0]</code> is the amount of "Z" shear,
 * <code>t[2,1]</code> is the amount of "Z" shear,
 * <code>t[2,2]</code> is the scaling in the Z direction,
 * <code>t[2,3]</code> is the amount of Z translation,
 * and <code>t[3,x]</code> is the amount of "W" translation,
 * used here to allow basic perspective operations.
 * <p><code>AffineTransform3D</code> is guaranteed to support
 * <code>clone()</code>.
 */

public final class AffineTransform3D implements Cloneable, Serializable {

    /**
     * Fields are laid out row by row: X row, Y row, Z row, then the perspective row. A name such
     * as shearXY is the coefficient of input y in output x.
     */
    private double scaleX;
    private double shearXY;
    private double shearXZ;
    private double translateX;
    private double shearYX;
    private double scaleY;
    private double shearYZ;
    private double translateY;
    private double shearZX;
    private double shearZY;
    private double scaleZ;
    private double translateZ;
    private double perspectiveX;
    private double perspectiveY;
    private double perspectiveZ;
    private double perspectiveW;

    /**
     *  Returns a new <code>AffineTransform3D</code> representing
     *  the Identity matrix.
     */
    public AffineTransform3D() {
        // The identity has ones on the diagonal, perspectiveW included, and zeros elsewhere.
        perspectiveW=scaleZ=scaleY=scaleX=1;
        perspectiveX=perspectiveY=perspectiveZ=shearYX=shearZX=shearZY=shearXY=shearXZ=shearYZ=translateX=translateY=translateZ=0;
    }

    /**
     * Returns an AffinetTransform3D representing the same transformation
     * as the supplied standard Java {@link AffineTransform}
     */
    public AffineTransform3D(AffineTransform at) {
        // getShearY ends up in shearYX and getShearX in shearXY, through the argument reordering
        // of the six-value constructor.
        this(at.getScaleX(), at.getShearY(), at.getShearX(), at.getScaleY(), at.getTranslateX(), at.getTranslateY());
    }

    /**
     * Returns a new <code>AffineTransform3D</code> representing
     * the same transformation as the supplied 2D affine.
     * The third column and third row of the matrix will be zero, except the
     * value corresponding to <code>scaleZ</code> which will be set to
     * one. <code>AffineTransform3D(a,b,c,d,e,f)</code> is
     * the same as <code>AffineTransform3D(a,c,0,e,b,d,0,f,0,0,1,0)</code>
     */
    public AffineTransform3D(double scaleX, double shearXY, double shearXZ, double scaleY, double translateX, double translateY) {
        // The parameter names do not match their slots. The second argument lands in shearYX and
        // the third in shearXY. This follows the (m00, m10, m01, m11, m02, m12) order of
        // AffineTransform, so the AffineTransform constructor can pass its getters straight
        // through.
        this(scaleX, shearXZ, 0, translateX,  shearXY, scaleY, 0, translateY, 0, 0, 1, 0);
    }

    /**
     * Returns a new <code>AffineTransform3D</code> initialised to the
     * supplied values
     * The matrix is of the form
     * <pre>[scaleX, shearXY, shearXZ, translateX
     shearYX, scaleY, shearYZ, translateY
     shearZX, shearZY, scaleZ, translateZ
     0, 0, 0, 1]</pre>
     */
    public AffineTransform3D(double scaleX, double shearXY, double shearXZ, double translateX, double shearYX, double scaleY, double shearYZ, double translateY, double shearZX, double shearZY, double scaleZ, double translateZ) {
        // The bottom row is fixed to (0,0,0,1), so the result is always 3D affine.
        this(scaleX, shearXY, shearXZ, translateX, shearYX, scaleY, shearYZ, translateY, shearZX, shearZY, scaleZ, translateZ, 0, 0, 0, 1);
    }

    /**
     * Returns a new <code>AffineTransform3D</code> initialised to the
     * supplied values
     * The matrix is of the form
     * <pre>[scaleX, shearXY, shearXZ, translateX
     *  shearYX, scaleY, shearYZ, translateY
     *  shearZX, shearZY, scaleZ, translateZ
     *  perspectiveX, perspectiveY, perspectiveZ,perspectiveW]</pre>
     */
    public AffineTransform3D(double scaleX, double shearXY, double shearXZ, double translateX, double shearYX, double scaleY, double shearYZ, double translateY, double shearZX, double shearZY, double scaleZ, double translateZ, double perspectiveX, double perspectiveY, double perspectiveZ, double perspectiveW) {
        this.scaleX=scaleX;
        this.shearXY=shearXY;
        this.shearXZ=shearXZ;
        this.translateX=translateX;
        this.shearYX=shearYX;
        this.scaleY=scaleY;
        this.shearYZ=shearYZ;
        this.translateY=translateY;
        this.shearZX=shearZX;
        this.shearZY=shearZY;
        this.scaleZ=scaleZ;
        this.translateZ=translateZ;
        this.perspectiveX=perspectiveX;
        this.perspectiveY=perspectiveY;
        this.perspectiveZ=perspectiveZ;
        this.perspectiveW=perspectiveW;
        update();
    }

    /**
     * Returns a new <code>AffineTransform3D</code> which is a copy
     * of the supplied one.
     */
    public AffineTransform3D(AffineTransform3D other) {
        // Every field is a primitive, so a field-by-field copy shares no state with other.
        this.scaleX=other.scaleX;
        this.shearXY=other.shearXY;
        this.shearXZ=other.shearXZ;
        this.translateX=other.translateX;
        this.shearYX=other.shearYX;
        this.scaleY=other.scaleY;
        this.shearYZ=other.shearYZ;
        this.translateY=other.translateY;
        this.shearZX=other.shearZX;
        this.shearZY=other.shearZY;
        this.scaleZ=other.scaleZ;
        this.translateZ=other.translateZ;
        this.perspectiveX=other.perspectiveX;
        this.perspectiveY=other.perspectiveY;
        this.perspectiveZ=other.perspectiveZ;
        this.perspectiveW=other.perspectiveW;
    }

    /**
     * Sets the value of this <code>AffineTransform3D</code>
     * to be the identity matrix, where the translate, shear
     * and perspective elements are zero and the scale elements
     * and <code>perspectiveW</code> are 1
     */
    public void setToIdentity() {
        this.perspectiveW=this.scaleZ=this.scaleY=this.scaleX=1;
        this.perspectiveZ=this.perspectiveY=this.perspectiveX=this.translateZ=this.shearZY=this.shearZX=this.translateX=this.shearXZ=this.shearXY=this.translateY=this.shearYZ=this.shearYX=0;
    }

    /**
     * Transforms a point, treating it as a homogeneous vector
     * represented by (x,y,z,1), and returns the transformed x, y and z.
     * If the supplied array is not null and is long enough it will be
     * populated with the result, otherwise a new array is created.
     */
    public double[] transform(double x, double y, double z, double[] result) {
        return transform(x, y, z, result, 0, 3, false);
    }

    /**
     * Transforms a point, treating it as a homogeneous vector
     * represented by (x,y,z,1). If the supplied array is not null
     * and is long enough it will be populated with the result,
     * otherwise a new array is created.
     * @param result an array to stored the result in, or {@code null}
     * @param rx the index in <code>result</code> to store the x coordinate in
     * @param axis if 1 return just x, if 2 return x and y, if 3 (or more) 
     *   return x, y and z
     * @param valid if true, return <code>null</code> if the homogeneous
     *   divisor of the transformed point is negative
     */
    public double[] transform(double x, double y, double z, double[] result, int rx, int axis, boolean valid) {
        // A null or too-short array is replaced by a fresh one of at most three slots, and rx is
        // reset to 0. The length check compares against axis only, not rx+axis, so the caller must
        // leave room after rx.
        if(result==null || result.length<axis) {
            result=new double[Math.min(axis,3)];
            rx=0;
        }
        // With axis 0 or less nothing is computed, and the array is returned as it is.
        if(axis>0) {
            // Homogeneous divisor: the perspective row dotted with (x,y,z,1). For an affine
            // transform it is always perspectiveW, normally 1.
            double length=perspectiveX*x+perspectiveY*y+perspectiveZ*z+perspectiveW;
            // A zero divisor is swapped for a large fixed value, so the result stays finite
            // instead of becoming infinite or NaN.
            if(length==0)
                length=1000000;
            result[rx++]=(scaleX*x+shearXY*y+shearXZ*z+translateX)/length;
            if(axis>1) { 
                result[rx++]=(shearYX*x+scaleY*y+shearYZ*z+translateY)/length;
                if(axis>2) { 
                    result[rx++]=(shearZX*x+shearZY*y+scaleZ*z+translateZ)/length;
                }
            }
            // The result slots are already written when null is returned, so a caller-supplied
            // array still holds the divided coordinates of the rejected point.
            if(valid && length<0)
                return null;
        }
        return result;
    }

    /**
     * Transforms a point, treating it as a homogeneous vector
     * represented by (x,y,z,1). If the supplied array is not null
     * and is long enough it will be populated with the result,
     * otherwise a new array is created.
     * @param result an array to stored the result in, or {@code null}
     * @param rx the index in <code>result</code> to store the x coordinate in
     * @param axis if 1 return just x, if 2 return x and y, if 3 (or more) 
     *   return x, y and z
     * @param valid if true, return <code>null</code> if the homogeneous
     *   divisor of the transformed point is negative
     */
    public float[] transform(double x, double y, double z, float[] result, int rx, int axis, boolean valid) {
        // Same rules as the double version: a fresh array of at most three slots with rx reset to
        // 0, and a zero divisor replaced by a large fixed value. Each coordinate is computed in
        // double and narrowed to float only at the end.
        if(result==null || result.length<axis) {
            result=new float[Math.min(axis,3)];
            rx=0;
        }
        if(axis>0) {
            double length=perspectiveX*x+perspectiveY*y+perspectiveZ*z+perspectiveW;
            if(length==0)
                length=1000000;
            result[rx++]=(float)((scaleX*x+shearXY*y+shearXZ*z+translateX)/length);
            if(axis>1) { 
                result[rx++]=(float)((shearYX*x+scaleY*y+shearYZ*z+translateY)/length);
                if(axis>2) {
                result[rx++]=(float)((shearZX*x+shearZY*y+scaleZ*z+translateZ)/length);
                }
            }
            if(valid && length<0)
                return null;
        }
        return result;
    }

    /**
     * Creates and returns a new <code>AffineTransform3D</code> 
     * representing the inverse of this one.
     */
    public AffineTransform3D createInverse() {
        // Each entry is the matching cofactor of the adjugate divided by the determinant. The
        // determinant must be nonzero, or every entry becomes infinite or NaN. The starting
        // identity values are all overwritten.
        AffineTransform3D newtr=new AffineTransform3D();
        double det=getDeterminant();
        newtr.scaleX=(shearYZ*translateZ*perspectiveY - translateY*scaleZ*perspectiveY + translateY*shearZY*perspectiveZ - scaleY*translateZ*perspectiveZ - shearYZ*shearZY*perspectiveW + scaleY*scaleZ*perspectiveW)/det;
        newtr.shearXY =(translateX*scaleZ*perspectiveY - shearXZ*translateZ*perspectiveY - translateX*shearZY*perspectiveZ + shearXY*translateZ*perspectiveZ + shearXZ*shearZY*perspectiveW - shearXY*scaleZ*perspectiveW)/det;
        newtr.shearXZ =(shearXZ*translateY*perspectiveY - translateX*shearYZ*perspectiveY + translateX*scaleY*perspectiveZ - shearXY*translateY*perspectiveZ - shearXZ*scaleY*perspectiveW + shearXY*shearYZ*perspectiveW)/det;
        newtr.translateX=(translateX*shearYZ*shearZY - shearXZ*translateY*shearZY - translateX*scaleY*scaleZ + shearXY*translateY*scaleZ + shearXZ*scaleY*translateZ - shearXY*shearYZ*translateZ)/det;
        newtr.shearYX =(translateY*scaleZ*perspectiveX - shearYZ*translateZ*perspectiveX - translateY*shearZX*perspectiveZ + shearYX*translateZ*perspectiveZ + shearYZ*shearZX*perspectiveW - shearYX*scaleZ*perspectiveW)/det;
        newtr.scaleY=(shearXZ*translateZ*perspectiveX - translateX*scaleZ*perspectiveX + translateX*shearZX*perspectiveZ - scaleX*translateZ*perspectiveZ - shearXZ*shearZX*perspectiveW + scaleX*scaleZ*perspectiveW)/det;
        newtr.shearYZ =(translateX*shearYZ*perspectiveX - shearXZ*translateY*perspectiveX - translateX*shearYX*perspectiveZ + scaleX*translateY*perspectiveZ + shearXZ*shearYX*perspectiveW - scaleX*shearYZ*perspectiveW)/det;
        newtr.translateY=(shearXZ*translateY*shearZX - translateX*shearYZ*shearZX + translateX*shearYX*scaleZ - scaleX*translateY*scaleZ - shearXZ*shearYX*translateZ + scaleX*shearYZ*translateZ)/det;
        newtr.shearZX=(scaleY*translateZ*perspectiveX - translateY*shearZY*perspectiveX + translateY*shearZX*perspectiveY - shearYX*translateZ*perspectiveY - scaleY*shearZX*perspectiveW + shearYX*shearZY*perspectiveW)/det;
        newtr.shearZY =(translateX*shearZY*perspectiveX - shearXY*translateZ*perspectiveX - translateX*shearZX*perspectiveY + scaleX*translateZ*perspectiveY + shearXY*shearZX*perspectiveW - scaleX*shearZY*perspectiveW)/det;
        newtr.scaleZ=(shearXY*translateY*perspectiveX - translateX*scaleY*perspectiveX + translateX*shearYX*perspectiveY - scaleX*translateY*perspectiveY - shearXY*shearYX*perspectiveW + scaleX*scaleY*perspectiveW)/det;
        newtr.translateZ=(translateX*scaleY*shearZX - shearXY*translateY*shearZX - translateX*shearYX*shearZY + scaleX*translateY*shearZY + shearXY*shearYX*translateZ - scaleX*scaleY*translateZ)/det;
        newtr.perspectiveX=(shearYZ*shearZY*perspectiveX - scaleY*scaleZ*perspectiveX - shearYZ*shearZX*perspectiveY + shearYX*scaleZ*perspectiveY + scaleY*shearZX*perspectiveZ - shearYX*shearZY*perspectiveZ)/det;
        newtr.perspectiveY=(shearXY*scaleZ*perspectiveX - shearXZ*shearZY*perspectiveX + shearXZ*shearZX*perspectiveY - scaleX*scaleZ*perspectiveY - shearXY*shearZX*perspectiveZ + scaleX*shearZY*perspectiveZ)/det;
        newtr.perspectiveZ=(shearXZ*scaleY*perspectiveX - shearXY*shearYZ*perspectiveX - shearXZ*shearYX*perspectiveY + scaleX*shearYZ*perspectiveY + shearXY*shearYX*perspectiveZ - scaleX*scaleY*perspectiveZ)/det;
        newtr.perspectiveW=(shearXY*shearYZ*shearZX - shearXZ*scaleY*shearZX + shearXZ*shearYX*shearZY - scaleX*shearYZ*shearZY - shearXY*shearYX*scaleZ + scaleX*scaleY*scaleZ)/det;
        return newtr;
    }

    /**
     * Returns the determinant of the matrix
     */
    public double getDeterminant() {
        // Expanded along the bottom (perspective) row. For the identity only the last term
        // survives, giving 1. For setToScale(2,3,4) it gives 2×3×4 = 24.
        return translateX*shearYZ*shearZY*perspectiveX
        - shearXZ*translateY*shearZY*perspectiveX
        - translateX*scaleY*scaleZ*perspectiveX
        + shearXY*translateY*scaleZ*perspectiveX
        + shearXZ*scaleY*translateZ*perspectiveX
        - shearXY*shearYZ*translateZ*perspectiveX
        - translateX*shearYZ*shearZX*perspectiveY
        + shearXZ*translateY*shearZX*perspectiveY
        + translateX*shearYX*scaleZ*perspectiveY
        - scaleX*translateY*scaleZ*perspectiveY
        - shearXZ*shearYX*translateZ*perspectiveY
        + scaleX*shearYZ*translateZ*perspectiveY
        + translateX*scaleY*shearZX*perspectiveZ
        - shearXY*translateY*shearZX*perspectiveZ
        - translateX*shearYX*shearZY*perspectiveZ
        + scaleX*translateY*shearZY*perspectiveZ
        + shearXY*shearYX*translateZ*perspectiveZ
        - scaleX*scaleY*translateZ*perspectiveZ
        - shearXZ*scaleY*shearZX*perspectiveW
        + shearXY*shearYZ*shearZX*perspectiveW
        + shearXZ*shearYX*shearZY*perspectiveW
        - scaleX*shearYZ*shearZY*perspectiveW
        - shearXY*shearYX*scaleZ*perspectiveW
        + scaleX*scaleY*scaleZ*perspectiveW;
    }

    /**
     * Returns a hashcode that will return the same value for
     * <code>AffineTransform3D</code>s that are equal.
     */
    @Override
    public int hashCode() {
        // Bit patterns are combined with XOR and the two halves folded into an int. Because XOR
        // ignores order, swapping values between two fields gives the same hash.
        long code = 0L;
        // Adding 0.0 turns -0.0 into 0.0, matching equals, which treats them as equal.
        code ^= Double.doubleToLongBits(scaleX+0.0);
        code ^= Double.doubleToLongBits(shearXY+0.0);
        code ^= Double.doubleToLongBits(shearXZ+0.0);
        code ^= Double.doubleToLongBits(translateX+0.0);
        code ^= Double.doubleToLongBits(shearYX+0.0);
        code ^= Double.doubleToLongBits(scaleY+0.0);
        code ^= Double.doubleToLongBits(shearYZ+0.0);
        code ^= Double.doubleToLongBits(translateY+0.0);
        code ^= Double.doubleToLongBits(shearZX+0.0);
        code ^= Double.doubleToLongBits(shearZY+0.0);
        code ^= Double.doubleToLongBits(scaleZ+0.0);
        code ^= Double.doubleToLongBits(translateZ+0.0);
        code ^= Double.doubleToLongBits(perspectiveX+0.0);
        code ^= Double.doubleToLongBits(perspectiveY+0.0);
        code ^= Double.doubleToLongBits(perspectiveZ+0.0);
        code ^= Double.doubleToLongBits(perspectiveW+0.0);
        return (int)(code>>32 ^ code);
    }

    /**
     * Returns true if the values of the two matrices are all
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof AffineTransform3D) {
            AffineTransform3D m = (AffineTransform3D)other;
            // Compares with ==, so every one of the sixteen entries must match exactly with no
            // tolerance.
            return scaleX==m.scaleX && shearXY==m.shearXY && shearXZ==m.shearXZ
            && shearYX==m.shearYX && scaleY==m.scaleY && shearYZ==m.shearYZ
            && shearZX==m.shearZX && shearZY==m.shearZY && scaleZ==m.scaleZ
            && translateX==m.translateX && translateY==m.translateY && translateZ==m.translateZ
            && perspectiveX==m.perspectiveX && perspectiveY==m.perspectiveY && perspectiveZ==m.perspectiveZ && perspectiveW==m.perspectiveW;
        } else {
            return false;
        }
    }

    /**
     * Returns a string representation of this matrix
     */
    @Override
    public String toString() {
        return toString(4);
    }

    /**
     * Returns this matrix as a CSS <code>matrix3d()</code> function,
     * with up to the specified number of decimal places per value
     */
    public String toCSSString(int digits) {
        // CSS matrix3d lists the matrix column by column, so each group of four is one column,
        // ending with the translation column and perspectiveW. Columns are separated by ", " and
        // entries within a column by ','.
        StringBuilder s = new StringBuilder();
        s.append("matrix3d(");
        s.append(formatDecimal(scaleX,digits)).append(',');
        s.append(formatDecimal(shearYX,digits)).append(',');
        s.append(formatDecimal(shearZX,digits)).append(',');
        s.append(formatDecimal(perspectiveX,digits)).append(", ");
        s.append(formatDecimal(shearXY,digits)).append(',');
        s.append(formatDecimal(scaleY,digits)).append(',');
        s.append(formatDecimal(shearZY,digits)).append(',');
        s.append(formatDecimal(perspectiveY,digits)).append(", ");
        s.append(formatDecimal(shearXZ,digits)).append(',');
        s.append(formatDecimal(shearYZ,digits)).append(',');
        s.append(formatDecimal(scaleZ,digits)).append(',');
        s.append(formatDecimal(perspectiveZ,digits)).append(", ");
        s.append(formatDecimal(translateX,digits)).append(',');
        s.append(formatDecimal(translateY,digits)).append(',');
        s.append(formatDecimal(translateZ,digits)).append(',');
        s.append(formatDecimal(perspectiveW,digits)).append(')');
        return s.toString();
    }

    /**
     * Formats a value with up to <code>digits</code> decimal places,
     * removing trailing zeros and a trailing decimal point
     */
    private static String formatDecimal(double d, int digits) {
        // The pattern is "0." followed by digits zeros, so digits 4 gives "0.0000". A value is
        // always shown with exactly that many decimals before trimming.
        StringBuffer s = new StringBuffer(digits+2);
        s.append("0.");
        for(int i=0;i<digits;i++)
            s.append("0");
        // Locale.ROOT forces '.' as the decimal separator whatever the default locale is. The
        // trimming below and CSS output both depend on that character.
        DecimalFormat df = new DecimalFormat(s.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        s.setLength(0);
        s .append(df.format(d));
        // Trailing zeros are trimmed first and then a bare point. For example, 1.5 becomes
        // "1.5000" and then "1.5", and 2 becomes "2.0000", then "2.", then "2". With digits 0 the
        // pattern still shows the point, so 10 becomes "10." and then "10".
        while(s.charAt(s.length()-1)=='0') {
            s.setLength(s.length()-1);
        }
        if(s.charAt(s.length()-1)=='.') {
            s.setLength(s.length()-1);
        } 
        return s.toString();
    }

    /**
     * Returns true if the transform is 2D only. A 2D transform
     * is one where {@link #is3DAffine} is true, the Z shear and
     * translation values are zero and <code>scaleZ</code> is 1.
     */
    public boolean is2DAffine() {
        // scaleZ must be exactly 1 and every Z coupling exactly 0. A Z scale of 2 makes a
        // transform non-2D even when the X and Y behaviour is planar.
        return shearXZ==0 && shearYZ==0 && shearZX==0 && shearZY==0 && scaleZ==1 && translateZ==0 && is3DAffine();
    }

    /**
     * Returns true if the transform is 3D affine. A 3D affine
     * transform is one with the perspective values in the fourth
     * row set to the default.
     */
    public boolean is3DAffine() {
        // Only the bottom row is checked. Any scale, shear or translation still counts as 3D
        // affine.
        return perspectiveX==0 && perspectiveY==0 && perspectiveZ==0 && perspectiveW==1;
    }

    /**
     * Returns a string representation of this matrix with up to the
     * specified number of decimal places per value
     */
    public String toString(int digits) {
        StringBuilder s=new StringBuilder();
        s.append('[');
        // The 2D form prints six values in the same order getAsAffineTransform passes them, with
        // shearYX before shearXY.
        if(is2DAffine()) {
            s.append(formatDecimal(scaleX,digits)).append(' ');
            s.append(formatDecimal(shearYX,digits)).append(' ');
            s.append(formatDecimal(shearXY,digits)).append(' ');
            s.append(formatDecimal(scaleY,digits)).append(' ');
            s.append(formatDecimal(translateX,digits)).append(' ');
            s.append(formatDecimal(translateY,digits));
        } else {
            // The general form prints all sixteen fields row by row.
            s.append(formatDecimal(scaleX,digits)).append(' ');
            s.append(formatDecimal(shearXY,digits)).append(' ');
            s.append(formatDecimal(shearXZ,digits)).append(' ');
            s.append(formatDecimal(translateX,digits)).append(' ');
            s.append(formatDecimal(shearYX,digits)).append(' ');
            s.append(formatDecimal(scaleY,digits)).append(' ');
            s.append(formatDecimal(shearYZ,digits)).append(' ');
            s.append(formatDecimal(translateY,digits)).append(' ');
            s.append(formatDecimal(shearZX,digits)).append(' ');
            s.append(formatDecimal(shearZY,digits)).append(' ');
            s.append(formatDecimal(scaleZ,digits)).append(' ');
            s.append(formatDecimal(translateZ,digits)).append(' ');
            s.append(formatDecimal(perspectiveX,digits)).append(' ');
            s.append(formatDecimal(perspectiveY,digits)).append(' ');
            s.append(formatDecimal(perspectiveZ,digits)).append(' ');
            s.append(formatDecimal(perspectiveW,digits));
        }
        s.append(']');

        return s.toString();
    }

    /**
     * Returns a copy of this transform.
     */
    @Override
    public Object clone() {
        try {
            // All fields are primitives, so the shallow copy from Object.clone is a full copy. The
            // class implements Cloneable, so the exception is not expected and is rethrown as an
            // Error.
            return super.clone();
        } catch(CloneNotSupportedException e) { // Don't expect this
            throw new Error(e);
        }
    }

    /**
     * Returns the scaleX value
     * @return scaleX 
     */
    public double getScaleX() {
        return scaleX;
    }

    /**
     * Sets the scaleX to a new value.
     * @param d The new scaleX
     */
    public void setScaleX(double d) {
        scaleX=d;
        update();
    }

    /**
     * Returns the shearXY value
     * @return shearXY 
     */
    public double getShearXY() {
        return shearXY;
    }

    /**
     * Sets the shearXY to a new value.
     * @param d The new shearXY
     */
    public void setShearXY(double d) {
        shearXY=d;
        update();
    }

    /**
     * Returns the shearXZ value
     * @return shearXZ 
     */
    public double getShearXZ() {
        return shearXZ;
    }

    /**
     * Sets the shearXZ to a new value.
     * @param d The new shearXZ
     */
    public void setShearXZ(double d) {
        shearXZ=d;
        update();
    }

    /**
     * Returns the translateX value
     * @return translateX 
     */
    public double getTranslateX() {
        return translateX;
    }

    /**
     * Sets the translateX to a new value.
     * @param d The new translateX
     */
    public void setTranslateX(double d) {
        translateX=d;
        update();
    }

    /**
     * Returns the shearYX value
     * @return shearYX 
     */
    public double getShearYX() {
        return shearYX;
    }

    /**
     * Sets the shearYX to a new value.
     * @param d The new shearYX
     */
    public void setShearYX(double d) {
        shearYX=d;
        update();
    }

    /**
     * Returns the scaleY value
     * @return scaleY 
     */
    public double getScaleY() {
        return scaleY;
    }

    /**
     * Sets the scaleY to a new value.
     * @param d The new scaleY
     */
    public void setScaleY(double d) {
        scaleY=d;
        update();
    }

    /**
     * Returns the shearYZ value
     * @return shearYZ 
     */
    public double getShearYZ() {
        return shearYZ;
    }

    /**
     * Sets the shearYZ to a new value.
     * @param d The new shearYZ
     */
    public void setShearYZ(double d) {
        shearYZ=d;
        update();
    }

    /**
     * Returns the translateY value
     * @return translateY 
     */
    public double getTranslateY() {
        return translateY;
    }

    /**
     * Sets the translateY to a new value.
     * @param d The new translateY
     */
    public void setTranslateY(double d) {
        translateY=d;
        update();
    }

    /**
     * Returns the shearZX value
     * @return shearZX 
     */
    public double getShearZX() {
        return shearZX;
    }

    /**
     * Sets the shearZX to a new value.
     * @param d The new shearZX
     */
    public void setShearZX(double d) {
        shearZX=d;
        update();
    }

    /**
     * Returns the shearZY value
     * @return shearZY 
     */
    public double getShearZY() {
        return shearZY;
    }

    /**
     * Sets the shearZY to a new value.
     * @param d The new shearZY
     */
    public void setShearZY(double d) {
        shearZY=d;
        update();
    }

    /**
     * Returns the scaleZ value
     * @return scaleZ 
     */
    public double getScaleZ() {
        return scaleZ;
    }

    /**
     * Sets the scaleZ to a new value.
     * @param d The new scaleZ
     */
    public void setScaleZ(double d) {
        scaleZ=d;
        update();
    }

    /**
     * Returns the translateZ value
     * @return translateZ 
     */
    public double getTranslateZ() {
        return translateZ;
    }

    /**
     * Sets the translateZ to a new value.
     * @param d The new translateZ
     */
    public void setTranslateZ(double d) {
        translateZ=d;
        update();
    }

    /**
     * Add a translation to this transform. 
     * Equivalent to <code>concatenate(getTranslateInstance(tx,ty,tz))</code>.
     */
    public void translate(double tx, double ty, double tz){
        // concatenate puts the translation on the right, so it moves points before the existing
        // transform acts on them.
        concatenate(getTranslateInstance(tx,ty,tz));
        update();
    }

    /**
     * Sets the value of this transform to translate by the given coordinates.
     * The resultant transform is the equivalent to
     * <code>t.setToScale(1,1,1); t.translate(tx,ty,tz)</code>
     */
    public void setToTranslation(double tx, double ty, double tz) {
        // This is the identity with the translation column replaced.
        this.perspectiveW=this.scaleZ=this.scaleY=this.scaleX=1;
        this.perspectiveZ=this.perspectiveY=this.perspectiveX=this.shearXZ=this.shearXY=this.shearZX=this.shearYX=this.shearYZ=this.shearZY=0;
        this.translateX=tx;
        this.translateY=ty;
        this.translateZ=tz;
        update();
    }

    /**
     * Apply the specified rotation to this transform. Equivalent to
     * <code>concatenate(getXRotationInstance(theta))</code>.
     * @param theta The rotation (in radians)
     * @see #setToXRotation(double)
     */
    public void rotateX(double theta) {
        // The rotation is concatenated on the right, so it acts on points before the existing
        // transform.
        concatenate(getXRotationInstance(theta));
    }

    /**
     * Sets this transform to be a rotation around the x axis
     * @param theta rotation (in radians)
     */
    public void setToXRotation(double theta) {
        // For theta π/2, cos is 0 and sin is 1, so (x,y,z) maps to (x,-z,y).
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        scaleX=1;
        // Every field outside the rotated block is reset, so the previous transform is fully
        // replaced.
        perspectiveX=perspectiveY=0;
        shearXY=shearXZ=shearYX=shearZX=0;
        translateX=translateY=translateZ=0;
        scaleY=cos; shearYZ=-sin;
        scaleZ=cos; shearZY=sin;
        perspectiveZ=0;
        perspectiveW=1;
        update();
    }

    /**
     * Apply the specified rotation to this transform. Equivalent to
     * <code>concatenate(getYRotationInstance(theta))</code>.
     * @param theta The rotation (in radians)
     * @see #setToYRotation(double)
     */
    public void rotateY(double theta) {
        concatenate(getYRotationInstance(theta));
    }

    /**
     * Sets this transform to be a rotation around the y axis
     * @param theta rotation (in radians)
     */
    public void setToYRotation(double theta) {
        // For theta π/2 this maps (x,y,z) to (z,y,-x).
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        scaleY=1;
        perspectiveX=perspectiveY=0;
        shearYX=shearYZ=shearZY=shearXY=0;
        translateX=translateY=translateZ=0;
        scaleX=cos; shearXZ=sin;
        scaleZ=cos; shearZX=-sin;
        perspectiveZ=0;
        perspectiveW=1;
        update();
    }

    /**
     * Apply the specified rotation to this transform. Equivalent to
     * <code>concatenate(getZRotationInstance(theta))</code>.
     * @param theta The rotation (in radians)
     * @see #setToZRotation(double)
     */
    public void rotateZ(double theta) {
        concatenate(getZRotationInstance(theta));
    }

    /**
     * Sets this transform to be a rotation around the z axis
     * @param theta rotation (in radians)
     */
    public void setToZRotation(double theta) {
        // For theta π/2 this maps (x,y,z) to (-y,x,z).
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        scaleZ=1;
        perspectiveX=perspectiveY=0;
        shearZY=shearZX=shearYZ=shearXZ=0;
        translateX=translateY=translateZ=0;
        scaleX=cos; shearXY=-sin;
        scaleY=cos; shearYX=sin;
        perspectiveZ=0;
        perspectiveW=1;
        update();
    }

    /**
     * Apply the specified scale to this transform. Equivalent to
     * <code>concatenate(getScaleInstance(sx,sy,sz))</code>.
     */
    public void scale(double sx, double sy, double sz){
        // The scale is concatenated on the right, so it acts on points before the existing
        // transform.
        concatenate(getScaleInstance(sx,sy,sz));
    }

    /**
     * Sets the value of this <code>AffineTransform3D</code> to a scaling
     * transformation.
     */
    public void setToScale(double sx, double sy, double sz) {
        // Everything except the diagonal is cleared. perspectiveW is reset to 1 so points are not
        // divided by a stale value.
        this.shearXZ=this.shearXY=this.translateX=this.shearYZ=this.shearYX=this.translateY=this.shearZY=this.shearZX=this.translateZ=this.perspectiveZ=this.perspectiveY=this.perspectiveX=0;
        this.perspectiveW=1;
        this.scaleX=sx;
        this.scaleY=sy;
        this.scaleZ=sz;
        update();
    }

    /**
     * Sets the value of this <code>AffineTransform3D</code> to a rotation
     * around the axis defined by the supplied 3D vector by angle
     * <i>theta</i>. Does nothing if the vector is zero.
     * @param x x component of the axis vector
     * @param y y component of the axis vector
     * @param z z component of the axis vector
     * @param theta angle to rotate
     */
    public void setToRotation(double x, double y, double z, double theta) {
        // A zero axis returns with every field unchanged, so getRotationInstance then returns the
        // identity.
        if(x==0 && y==0 && z==0)
            return;

        // Half-angle form of an axis-angle rotation. The axis is used exactly as given, so the
        // result is a pure rotation only when (x,y,z) has unit length. For the axis (0,0,1) and
        // theta π/2, sincos and sin2 are both 0.5, so x' = -y and y' = x.
        double sincos = Math.sin(theta/2) * Math.cos(theta/2);
        double sin2 = Math.sin(theta/2) * Math.sin(theta/2);

        this.scaleX = 1 - 2*(y*y + z*z) * sin2;
        this.shearXY   = 2*(x*y * sin2 - z*sincos);
        this.shearXZ   = 2*(x*z * sin2 + y*sincos);
        // The translation column and the perspective row are reset, so any earlier state is
        // discarded.
        this.translateX =0;

        this.shearYX   = 2*(x*y * sin2 + z*sincos);
        this.scaleY = 1 - 2*(x*x + z*z) * sin2;
        this.shearYZ   = 2*(y*z * sin2 - x*sincos);
        this.translateY =0;    

        this.shearZX   = 2*(x*z * sin2 - y*sincos);
        this.shearZY   = 2*(y*z * sin2 + x*sincos);
        this.scaleZ = 1 - 2*(x*x + y*y) * sin2;
        this.translateZ =0;

        this.perspectiveX =0;
        this.perspectiveY =0;
        this.perspectiveZ =0;
        this.perspectiveW =1;
    }

    /**
     * @param theta the angle to (in radians) to rotate by
     * @see #setToXRotation(double)
     * @return a new AffineTransform3D representing the supplied rotation
     *         around the x axis.
     */
    public static AffineTransform3D getXRotationInstance(double theta) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToXRotation(theta);
        return res;
    }

    /**
     * @param theta the angle to (in radians) to rotate by
     * @see #setToYRotation(double)
     * @return a new AffineTransform3D representing the supplied rotation
     *         around the y axis.
     */
    public static AffineTransform3D getYRotationInstance(double theta) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToYRotation(theta);
        return res;
    }

    /**
     * @param theta the angle to (in radians) to rotate by
     * @see #setToZRotation(double)
     * @return a new AffineTransform3D representing the supplied rotation
     *         around the z axis.
     */
    public static AffineTransform3D getZRotationInstance(double theta) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToZRotation(theta);
        return res;
    }

    /**
     * Returns a new <code>AffineTransform3D</code> representing a rotation
     * around the axis defined by the supplied 3D vector by angle
     * <code>theta</code>.
     * @param x x component of the axis vector
     * @param y y component of the axis vector
     * @param z z component of the axis vector
     * @param theta angle to rotate
     * @see #setToRotation(double,double,double,double)
     */
    public static AffineTransform3D getRotationInstance(double x, double y, double z, double theta) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToRotation(x, y, z, theta);
        return res;
    }

    /**
     * Returns a new <code>AffineTransform3D</code> representing a scaling
     * transformation. 
     * @see #setToScale
     */
    public static AffineTransform3D getScaleInstance(double sx, double sy, double sz) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToScale(sx, sy, sz);
        return res;
    }

    /**
     * Returns a new <code>AffineTransform3D</code> translating by the given coordinates.
     * @see #setToTranslation
     */
    public static AffineTransform3D getTranslateInstance(double tx, double ty, double tz) {
        AffineTransform3D res=new AffineTransform3D();
        res.setToTranslation(tx, ty, tz);
        return res;
    }

    /**
     * Concatenates an <code>AffineTransform</code> to this transform.
     * The resultant transform is the equivalent of calling
     * <code>concatenate(new AffineTransform3D(at))</code>
     * @see #concatenate(AffineTransform3D) 
     */
    public void concatenate(AffineTransform at) {
        concatenate(new AffineTransform3D(at));
    }

    /**
     * Concatenates an <code>AffineTransform3D</code> to this transform.
     * This operation is equivalent to multipying the current transform
     * by the specified transform, with the current transform on the left.
     * @see #preConcatenate(AffineTransform3D)
     */
    public void concatenate(AffineTransform3D tx) {
        // Result is this × tx with this on the left, so tx acts on a point first and the old
        // transform second. For example, if this translates by (5,0,0) and tx scales by 2, the
        // result maps x to 2x+5.
        double ascaleX=tx.scaleX;
        double ashearXY=tx.shearXY;
        double ashearXZ=tx.shearXZ;
        double atranslateX=tx.translateX;
        double ashearYX=tx.shearYX;
        double ascaleY=tx.scaleY;
        double ashearYZ=tx.shearYZ;
        double atranslateY=tx.translateY;
        double ashearZX=tx.shearZX;
        double ashearZY=tx.shearZY;
        double ascaleZ=tx.scaleZ;
        double atranslateZ=tx.translateZ;
        double aperspectiveX=tx.perspectiveX;
        double aperspectiveY=tx.perspectiveY;
        double aperspectiveZ=tx.perspectiveZ;
        double aperspectiveW=tx.perspectiveW;
        // Both matrices are copied into locals before any field is written, because each new field
        // reads old values that earlier assignments would overwrite. The copy also keeps
        // concatenate(this) correct, since tx and this are then the same object.
        double bscaleX=scaleX;
        double bshearXY=shearXY;
        double bshearXZ=shearXZ;
        double btranslateX=translateX;
        double bshearYX=shearYX;
        double bscaleY=scaleY;
        double bshearYZ=shearYZ;
        double btranslateY=translateY;
        double bshearZX=shearZX;
        double bshearZY=shearZY;
        double bscaleZ=scaleZ;
        double btranslateZ=translateZ;
        double bperspectiveX=perspectiveX;
        double bperspectiveY=perspectiveY;
        double bperspectiveZ=perspectiveZ;
        double bperspectiveW=perspectiveW;
        // Each entry is the dot product of a row of the old matrix (b*) with a column of tx (a*),
        // in the row order of the fields: X, Y, Z, then the perspective row.
        scaleX=bscaleX*ascaleX + bshearXY*ashearYX + bshearXZ*ashearZX + btranslateX*aperspectiveX; 
        shearXY=bscaleX*ashearXY + bshearXY*ascaleY + bshearXZ*ashearZY + btranslateX*aperspectiveY;
        shearXZ=bscaleX*ashearXZ + bshearXY*ashearYZ + bshearXZ*ascaleZ + btranslateX*aperspectiveZ;
        translateX=bscaleX*atranslateX + bshearXY*atranslateY + bshearXZ*atranslateZ + btranslateX*aperspectiveW;
        shearYX=bshearYX*ascaleX + bscaleY*ashearYX + bshearYZ*ashearZX + btranslateY*aperspectiveX;
        scaleY=bshearYX*ashearXY + bscaleY*ascaleY + bshearYZ*ashearZY + btranslateY*aperspectiveY;
        shearYZ=bshearYX*ashearXZ + bscaleY*ashearYZ + bshearYZ*ascaleZ + btranslateY*aperspectiveZ;
        translateY=bshearYX*atranslateX + bscaleY*atranslateY + bshearYZ*atranslateZ + btranslateY*aperspectiveW;
        shearZX=bshearZX*ascaleX + bshearZY*ashearYX + bscaleZ*ashearZX + btranslateZ*aperspectiveX;
        shearZY=bshearZX*ashearXY + bshearZY*ascaleY + bscaleZ*ashearZY + btranslateZ*aperspectiveY;
        scaleZ=bshearZX*ashearXZ + bshearZY*ashearYZ + bscaleZ*ascaleZ + btranslateZ*aperspectiveZ;
        translateZ=bshearZX*atranslateX + bshearZY*atranslateY + bscaleZ*atranslateZ + btranslateZ*aperspectiveW;
        perspectiveX=bperspectiveX*ascaleX + bperspectiveY*ashearYX + bperspectiveZ*ashearZX + bperspectiveW*aperspectiveX;
        perspectiveY=bperspectiveX*ashearXY + bperspectiveY*ascaleY + bperspectiveZ*ashearZY + bperspectiveW*aperspectiveY;
        perspectiveZ=bperspectiveX*ashearXZ + bperspectiveY*ashearYZ + bperspectiveZ*ascaleZ + bperspectiveW*aperspectiveZ;
        perspectiveW=bperspectiveX*atranslateX + bperspectiveY*atranslateY + bperspectiveZ*atranslateZ + bperspectiveW*aperspectiveW;
        update();
    }

    /**
     * Pre-Concatenates an <code>AffineTransform</code> to this transform.
     * The resultant transform is the equivalent of calling
     * <code>preConcatenate(new AffineTransform3D(at))</code>
     * @see #preConcatenate(AffineTransform3D) 
     */
    public void preConcatenate(AffineTransform at) {
        preConcatenate(new AffineTransform3D(at));
    }

    /**
     * Pre-concatenates an <code>AffineTransform3D</code> to this transform.
     * This operation is equivalent to multipying the specified transform
     * by the current transform, with the specified transform on the left.
     */
    public void preConcatenate(AffineTransform3D tx) {
        // The copy is needed because the fields are overwritten with tx next. Loading tx and then
        // concatenating the saved copy computes tx × old, so the old transform acts on a point
        // first. This also works when tx is this.
        AffineTransform3D bak=(AffineTransform3D)this.clone();
        this.scaleX=tx.scaleX;
        this.shearXY=tx.shearXY;
        this.shearXZ=tx.shearXZ;
        this.translateX=tx.translateX;
        this.shearYX=tx.shearYX;
        this.scaleY=tx.scaleY;
        this.shearYZ=tx.shearYZ;
        this.translateY=tx.translateY;
        this.shearZX=tx.shearZX;
        this.shearZY=tx.shearZY;
        this.scaleZ=tx.scaleZ;
        this.translateZ=tx.translateZ;
        this.perspectiveX=tx.perspectiveX;
        this.perspectiveY=tx.perspectiveY;
        this.perspectiveZ=tx.perspectiveZ;
        this.perspectiveW=tx.perspectiveW;
        concatenate(bak);
    }

    /**
     * Returns the transform as a new <code>AffineTransform</code>,
     * built from the X and Y scale, shear and translation values.
     * The Z and perspective values are ignored.
     */
    public AffineTransform getAsAffineTransform() {
        // The arguments are in AffineTransform's (m00, m10, m01, m11, m02, m12) order, so shearYX
        // comes before shearXY. Any Z or perspective content is dropped.
        return new AffineTransform(scaleX, shearYX, shearXY, scaleY, translateX, translateY);
    }

    /**
     * Returns <code>true</code> if this object represents the 
     * identity matrix.
     */
    public boolean isIdentity() {
        // Exact comparisons, so values that are only nearly identity after arithmetic return
        // false.
        return (scaleX==1 && shearXY==0 && shearXZ==0 && translateX==0
        && shearYX==0 && scaleY==1 && shearYZ==0 && translateY==0
        && shearZX==0 && shearZY==0 && scaleZ==1 && translateZ==0
        && perspectiveX==0 && perspectiveY==0 && perspectiveZ==0 && perspectiveW==1);
    }

    /**
     * Returns true if the value of <code>scaleZ</code> is negative.
     */
    public boolean isBackface() {
        // Only the sign of scaleZ is checked. The determinant and the other entries are not
        // considered.
        return scaleZ<0?true:false;
    }

    /**
     * Returns the type of transform represented by this object:
     * {@link #TYPE_GENERAL_SCALER} if scaleX, scaleY or scaleZ
     * is not 1, otherwise 0.
     */
    public int getType() {
        int type=0;
        // Exact comparisons with 1: a scale of 1.0000001 sets the flag. Shear, translation and
        // perspective never affect the result.
        if(scaleX!=1 || scaleY!=1 || scaleZ!=1)
            type|=TYPE_GENERAL_SCALER;
        return type;
    }

    /** Flag set by {@link #getType} when the transform scales any axis */
    public static final int TYPE_GENERAL_SCALER=1;

    /**
    * Called after the matrix values change; currently does nothing.
    */
    private void update() {
    }

}
