package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * The grey ColorSpace PDF2 uses for DeviceGray, with the sRGB tone curve: a value v is
 * the sRGB colour (v, v, v), and converts to CIEXYZ through sRGB. It also holds the
 * matrix arithmetic the calibrated spaces use. Matrices are 3x3 arrays in row order and
 * multiply row vectors, as in PDF: <code>[X Y Z] = [A B C] &times; M</code>.
 */
public class CIEXYZConverter extends ColorSpace {

    /**
     * The D50 white point of the CIEXYZ ColorSpace that java.awt converts through
     */
    public static final float[] whitePoint = { 0.9642f, 1f, 0.8249f };

    /**
     * The white point calibrated spaces are adapted to: that of {@link #whitePoint}
     */
    public static final float[] referenceWhite = whitePoint;

    // linear sRGB to D50 CIEXYZ (Bradford-adapted), as a row-vector matrix
    private static final float[] RGB_TO_XYZ = {
        0.4360747f, 0.2225045f, 0.0139322f,
        0.3850649f, 0.7168786f, 0.0971045f,
        0.1430804f, 0.0606169f, 0.7141733f
    };
    private static final float[] XYZ_TO_RGB = invert(RGB_TO_XYZ);

    // The Bradford cone response matrix and its inverse
    private static final float[] BRADFORD = {
        0.8951f, -0.7502f, 0.0389f,
        0.2664f, 1.7135f, -0.0685f,
        -0.1614f, 0.0367f, 1.0296f
    };
    private static final float[] BRADFORD_INV = invert(BRADFORD);

    private static final CIEXYZConverter INSTANCE = new CIEXYZConverter();

    private CIEXYZConverter() {
        super(ColorSpace.TYPE_GRAY, 1);
    }

    /**
     * Return the grey ColorSpace
     */
    public static CIEXYZConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Return an opaque grey Color in this space, from 0 (black) to 1 (white)
     */
    public static Color grayColor(float gray) {
        return new Color(INSTANCE, new float[] { gray }, 1f);
    }

    @Override
    public float[] toRGB(float[] v) {
        return new float[] { v[0], v[0], v[0] };
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        return new float[] { clamp(0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]) };
    }

    @Override
    public float[] toCIEXYZ(float[] v) {
        return rgbToXYZ(toRGB(v));
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(xyzToRgb(xyz));
    }

    @Override
    public String getName(int i) {
        if (i == 0) return "Gray";
        throw new IllegalArgumentException(Integer.toString(i));
    }

    @Override
    public String toString() {
        return "DeviceGray";
    }

    //-------------------------------------------------------------------------
    // sRGB

    private static float clamp(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float linear(float v) {
        return v <= 0.04045f ? v / 12.92f : (float)Math.pow((v + 0.055f) / 1.055f, 2.4);
    }

    private static float gamma(float v) {
        return v <= 0.0031308f ? v * 12.92f : 1.055f * (float)Math.pow(v, 1 / 2.4) - 0.055f;
    }

    /**
     * Convert sRGB components to D50 CIEXYZ
     */
    public static float[] rgbToXYZ(float[] rgb) {
        return transform(new float[] { linear(clamp(rgb[0])), linear(clamp(rgb[1])), linear(clamp(rgb[2])) }, RGB_TO_XYZ);
    }

    /**
     * Convert D50 CIEXYZ to sRGB components, clamped to 0..1
     */
    public static float[] xyzToRgb(float[] xyz) {
        float[] rgb = transform(xyz, XYZ_TO_RGB);
        for (int i = 0; i < 3; i++) rgb[i] = clamp(gamma(clamp(rgb[i])));
        return rgb;
    }

    //-------------------------------------------------------------------------
    // Matrix arithmetic

    /**
     * Return the row vector v multiplied by the matrix m
     */
    public static float[] transform(float[] v, float[] m) {
        return scaleTransform(v[0], v[1], v[2], m);
    }

    /**
     * Return the row vector [a b c] multiplied by the matrix m
     */
    public static float[] scaleTransform(float a, float b, float c, float[] m) {
        return new float[] {
            a * m[0] + b * m[3] + c * m[6],
            a * m[1] + b * m[4] + c * m[7],
            a * m[2] + b * m[5] + c * m[8]
        };
    }

    /**
     * Return the product a &times; b, which applies a and then b to a row vector
     */
    public static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    /**
     * Return the inverse of the matrix m
     */
    public static float[] invert(float[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], i = m[8];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        if (det == 0) throw new IllegalArgumentException("Singular matrix " + Arrays.toString(m));
        return new float[] {
            (float)((e * i - f * h) / det), (float)((c * h - b * i) / det), (float)((b * f - c * e) / det),
            (float)((f * g - d * i) / det), (float)((a * i - c * g) / det), (float)((c * d - a * f) / det),
            (float)((d * h - e * g) / det), (float)((b * g - a * h) / det), (float)((a * e - b * d) / det)
        };
    }

    /**
     * Return the Bradford matrix that maps CIEXYZ relative to the white point <code>from</code>
     * onto CIEXYZ relative to the white point <code>to</code>
     */
    public static float[] adaptWhite(float[] from, float[] to) {
        float[] s = transform(from, BRADFORD);
        float[] d = transform(to, BRADFORD);
        float[] scale = { d[0] / s[0], 0, 0, 0, d[1] / s[1], 0, 0, 0, d[2] / s[2] };
        return multiply(multiply(BRADFORD, scale), BRADFORD_INV);
    }

    /**
     * Return true if both arrays are null, or hold the same number of values each within
     * 0.0001 of the other
     */
    public static boolean equal(float[] a, float[] b) {
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > 0.0001f) return false;
        }
        return true;
    }

    /**
     * Return a hash code for the array that is the same for any two arrays that are
     * {@link #equal} in all but rare cases (values are rounded to three places)
     */
    public static int hash(float[] a) {
        if (a == null) return 0;
        int h = 1;
        for (float f : a) h = h * 31 + Math.round(f * 1000);
        return h;
    }
}
