package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

import org.galteza.util.FixedColor;

/**
 * The CIE L*a*b* ColorSpace of PDF: L runs from 0 to 100, and a and b over the range given,
 * relative to a white point. Colors in it keep their unnormalised components, so they are
 * made with {@link #createColor}.
 */
public class LabColorSpace extends ColorSpace {

    /**
     * The Lab space relative to D50 with a and b from -128 to 127
     */
    public static final LabColorSpace defaultInstance = new LabColorSpace(CIEXYZConverter.whitePoint, null, null);

    private final float[] whitePoint, blackPoint, range;
    private final float[] adapt, unadapt;

    /**
     * Create a Lab space, as given by a PDF Lab dictionary
     * @param whitePoint the white point, three values
     * @param blackPoint the black point, or null for [0 0 0]
     * @param range the range of a and b, [amin amax bmin bmax], or null for [-100 100 -100 100]
     */
    public LabColorSpace(float[] whitePoint, float[] blackPoint, float[] range) {
        super(ColorSpace.TYPE_Lab, 3);
        this.whitePoint = whitePoint.clone();
        this.blackPoint = blackPoint == null ? new float[3] : blackPoint.clone();
        this.range = range == null ? (whitePoint == CIEXYZConverter.whitePoint ? new float[] { -128, 127, -128, 127 } : new float[] { -100, 100, -100, 100 }) : range.clone();
        this.adapt = CIEXYZConverter.adaptWhite(whitePoint, CIEXYZConverter.referenceWhite);
        this.unadapt = CIEXYZConverter.invert(adapt);
    }

    /**
     * Return the default instance
     */
    public static LabColorSpace getInstance() {
        return defaultInstance;
    }

    /**
     * Return a Color in this space
     * @param lab the L, a and b components, unnormalised
     * @param alpha the alpha, 0 to 1
     */
    public Color createColor(float[] lab, float alpha) {
        return new FixedColor(this, lab, alpha);
    }

    /**
     * Return the color converted to a Lab space (through CIEXYZ)
     */
    public static Color convert(Color c, LabColorSpace cs) {
        float[] xyz = c.getColorSpace().toCIEXYZ(c.getColorComponents(null));
        return cs.createColor(cs.fromCIEXYZ(xyz), c.getAlpha() / 255f);
    }

    private static float f(double t) {
        return (float)(t > 216 / 24389d ? Math.cbrt(t) : (24389 / 27d * t + 16) / 116);
    }

    private static float finv(double t) {
        return (float)(t > 6 / 29d ? t * t * t : (116 * t - 16) / (24389 / 27d));
    }

    /**
     * Convert CIEXYZ values, relative to a white point, to L, a and b
     * @param xyz the CIEXYZ values
     * @param white the white point they are relative to
     * @param lab the array to write to, or null to make a new one
     */
    public static float[] fromCIEXYZ(float[] xyz, float[] white, float[] lab) {
        if (lab == null) lab = new float[3];
        float fx = f(xyz[0] / white[0]), fy = f(xyz[1] / white[1]), fz = f(xyz[2] / white[2]);
        lab[0] = 116 * fy - 16;
        lab[1] = 500 * (fx - fy);
        lab[2] = 200 * (fy - fz);
        return lab;
    }

    private float clamp(float v, int i) {
        return Math.max(getMinValue(i), Math.min(getMaxValue(i), v));
    }

    @Override
    public float[] toCIEXYZ(float[] lab) {
        double fy = (clamp(lab[0], 0) + 16) / 116d;
        double fx = fy + clamp(lab[1], 1) / 500d;
        double fz = fy - clamp(lab[2], 2) / 200d;
        float[] xyz = { whitePoint[0] * finv(fx), whitePoint[1] * finv(fy), whitePoint[2] * finv(fz) };
        return CIEXYZConverter.transform(xyz, adapt);
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        float[] lab = fromCIEXYZ(CIEXYZConverter.transform(xyz, unadapt), whitePoint, null);
        for (int i = 0; i < 3; i++) lab[i] = clamp(lab[i], i);
        return lab;
    }

    @Override
    public float[] toRGB(float[] lab) {
        return CIEXYZConverter.xyzToRgb(toCIEXYZ(lab));
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        return fromCIEXYZ(CIEXYZConverter.rgbToXYZ(rgb));
    }

    @Override
    public float getMinValue(int i) {
        return i == 0 ? 0 : range[i * 2 - 2];
    }

    @Override
    public float getMaxValue(int i) {
        return i == 0 ? 100 : range[i * 2 - 1];
    }

    @Override
    public String getName(int i) {
        switch (i) {
            case 0: return "L";
            case 1: return "a";
            case 2: return "b";
            default: throw new IllegalArgumentException(Integer.toString(i));
        }
    }

    float[] getWhitePoint() {
        return whitePoint.clone();
    }

    float[] getBlackPoint() {
        return blackPoint.clone();
    }

    float[] getRange() {
        return range.clone();
    }

    @Override
    public String toString() {
        return "Lab{wp=[" + whitePoint[0] + " " + whitePoint[1] + " " + whitePoint[2] + "] range=[" + range[0] + " " + range[1] + " " + range[2] + " " + range[3] + "]}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabColorSpace && CIEXYZConverter.equal(whitePoint, ((LabColorSpace)o).whitePoint)
            && CIEXYZConverter.equal(blackPoint, ((LabColorSpace)o).blackPoint) && CIEXYZConverter.equal(range, ((LabColorSpace)o).range);
    }

    @Override
    public int hashCode() {
        return CIEXYZConverter.hash(whitePoint) ^ (CIEXYZConverter.hash(range) << 7);
    }
}
