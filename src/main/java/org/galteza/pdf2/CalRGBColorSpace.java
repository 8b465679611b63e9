/*
 * Converts colours between a calibrated RGB space and CIE XYZ or plain RGB as a
 * java.awt.color.ColorSpace. The space is described by a white point, a 3x3 matrix and per-channel
 * gammas. The constructor folds the matrix and a white-point adaptation to the converter's
 * reference white into one forward matrix, and stores that matrix's inverse. toCIEXYZ applies the
 * gammas and then the forward matrix; fromCIEXYZ applies the inverse and then 1/gamma. toRGB and
 * fromRGB go through XYZ by way of the converter, and the getters hand out copies of the stored
 * arrays.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A simple implementation of java.awt.color.ColorSpace which knows how to handle
 * CalRGB colorspaces. Much of the "grunt work" is handled by {@link CIEXYZConverter}.
 */
class CalRGBColorSpace extends ColorSpace
{

    /**
     * toXYZMatrix maps channel values, once the gammas are applied, to XYZ; fromXYZMatrix is its
     * inverse. Both are fixed at construction.
     */
    private final float[] whitePoint, matrix, gamma, toXYZMatrix, fromXYZMatrix;
    CalRGBColorSpace(float[] whitePoint, float[] blackPoint, float[] matrix, float[] gamma) {
        super(ColorSpace.TYPE_RGB, 3);
        this.whitePoint = whitePoint;
        // A null matrix falls back to identity and a null gamma to linear 1,1,1, so the
        // conversions never need a null check.
        if (matrix == null)
            matrix = new float[] {1,0,0, 0,1,0, 0,0,1};
        if (gamma == null)
            gamma = new float[] {1,1,1};
        this.matrix = matrix;
        this.gamma = gamma;
        this.toXYZMatrix = CIEXYZConverter.multiply(matrix, CIEXYZConverter.adaptWhite(whitePoint,CIEXYZConverter.referenceWhite));
        this.fromXYZMatrix = CIEXYZConverter.invert(toXYZMatrix);
    }

    /**
     * True only when every gamma lies within 0.001 of 2.2 (2.2005 passes, 2.25 fails) and the
     * forward matrix matches that of the named calrgb space.
     */
    boolean isConvolvedsRGB() {
        // Approximates sRGB: all gammas 2.2 and the same matrix as the named "calrgb" space
        for (int i=0;i<3;i++) {
            if (Math.abs(gamma[i]-2.2) > 0.001)
                return false;
        }
        return CIEXYZConverter.equal(toXYZMatrix, ((CalRGBColorSpace)ColorSpace2.getNamedSpace("calrgb")).toXYZMatrix);
    }

    @Override
    public String toString() {
        return "CalRGB{"+
                 "wp=["+whitePoint[0]+" "+whitePoint[1]+" "+whitePoint[2]+"] "+
                 "gamma=["+gamma[0]+" "+gamma[1]+" "+gamma[2]+"] "+
                 "m=["+matrix[0]+" "+matrix[1]+" "+matrix[2]+" "+matrix[3]+" "+matrix[4]+" "+matrix[5]+" "+matrix[6]+" "+matrix[7]+" "+matrix[8]+
               "]}";
    }

    @Override
    public float[] toRGB(float colorvalue[])
    {
        return CIEXYZConverter.xyzToRgb(toCIEXYZ(colorvalue));
    }

    @Override
    public float[] fromRGB(float rgbvalue[])
    {
        return fromCIEXYZ(CIEXYZConverter.rgbToXYZ(rgbvalue));
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue)
    {
        // Clamps each channel into 0..1 in the caller's own array, so the input is altered; for
        // example 1.3 becomes 1 before the gamma power is applied.
        if(colorvalue[0] < 0.0f) colorvalue[0] = 0.0f;
        else if(colorvalue[0] > 1.0f) colorvalue[0] = 1.0f;
        if(colorvalue[1] < 0.0f) colorvalue[1] = 0.0f;
        else if(colorvalue[1] > 1.0f) colorvalue[1] = 1.0f;
        if(colorvalue[2] < 0.0f) colorvalue[2] = 0.0f;
        else if(colorvalue[2] > 1.0f) colorvalue[2] = 1.0f;
        float[] xyz = CIEXYZConverter.scaleTransform(
                  (float)Math.pow(colorvalue[0],gamma[0]),
                  (float)Math.pow(colorvalue[1],gamma[1]),
                  (float)Math.pow(colorvalue[2],gamma[2]),
                  toXYZMatrix);
     return xyz;
    }

    @Override
    public float[] fromCIEXYZ(float[] valueXYZ)
    {
        float xyz[] = CIEXYZConverter.transform(valueXYZ, fromXYZMatrix);
        // Negative values are raised to zero first, since a negative base with a fractional
        // exponent 1/gamma gives NaN; the clamp below then caps results above 1.
        xyz[0] = (float)Math.pow(Math.max(xyz[0],0.0f),1.0f/gamma[0]);
        xyz[1] = (float)Math.pow(Math.max(xyz[1],0.0f),1.0f/gamma[1]);
        xyz[2] = (float)Math.pow(Math.max(xyz[2],0.0f),1.0f/gamma[2]);
       
        if(xyz[0] < 0.0f) xyz[0] = 0.0f;
        else if(xyz[0] > 1.0f) xyz[0] = 1.0f;
        if(xyz[1] < 0.0f) xyz[1] = 0.0f;
        else if(xyz[1] > 1.0f) xyz[1] = 1.0f;
        if(xyz[2] < 0.0f) xyz[2] = 0.0f;
        else if(xyz[2] > 1.0f) xyz[2] = 1.0f;
        return xyz;
    }

    /**
     * Returns a copy so callers cannot change the gamma the conversions use; getMatrix and
     * getWhitePoint do the same for their arrays.
     */
    float[] getGamma() {
        float[] tmp = new float[gamma.length];
        System.arraycopy(gamma, 0, tmp, 0, tmp.length);
        return tmp;
    }
    
    float[] getMatrix() {
        float[] tmp = new float[matrix.length];
        System.arraycopy(matrix, 0, tmp, 0, tmp.length);
        return tmp;
    }
    
    float[] getWhitePoint() {
        float[] tmp = new float[whitePoint.length];
        System.arraycopy(whitePoint, 0, tmp, 0, tmp.length);
        return tmp;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalRGBColorSpace) {
            CalRGBColorSpace cs = (CalRGBColorSpace)o;
            // Equality compares the white point, matrix and gamma with the converter's comparison,
            // and hashCode combines the same three arrays.
            return o==this || (CIEXYZConverter.equal(whitePoint,cs.whitePoint) && CIEXYZConverter.equal(matrix, cs.matrix) && CIEXYZConverter.equal(gamma, cs.gamma));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int whiteHash = CIEXYZConverter.hash(whitePoint);
        int matrixHash = CIEXYZConverter.hash(matrix);
        int gammaHash = CIEXYZConverter.hash(gamma);
        // The white-point and gamma hashes are rotated by 9 and 12 bits before the XOR, so
        // identical arrays in different roles do not cancel each other out.
        return matrixHash ^ (whiteHash<<9) ^ (whiteHash>>>23) ^ (gammaHash<<12) ^ (gammaHash>>>20);
    }
}
