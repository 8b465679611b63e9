package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.util.FixedColor;

/**
 * <p>A ColorSpace representing a single spot colorant (ink).
 * A SpotColorSpace has a single color component only, which represents the <i>intensity</i> of the ink,
 * with 0.0 meaning no ink, and 1.0 meaning 100% ink.</p>
 */
public final class SpotColorSpace extends DeviceNColorSpace implements org.galteza.pdf2.bitmap.RGBConverter {

    /**
     * Lazily built by toRGB: row i holds the 0-255 RGB value for intensity i/255, built once and
     * then shared by every call.
     */
    private int[][] rgbTable;

    /**
     * Create a Spot Color space with the given ink name, which is displayed as
     * <code>brightest</code> at full intensity.
     * @param ink the name of the ink
     * @param brightest the color of the ink at full intensity
     */
    public SpotColorSpace(String ink, Color brightest) {
        this(ink, brightest, true);
    }

    SpotColorSpace(String ink, Color brightest, boolean doCheck) {
        // The tint function runs from the no-ink color of brightest's own ColorSpace to brightest
        // itself, so brightest must be RGB, CMYK, gray or Lab, or colorForSpace throws.
        this(ink, brightest.getColorSpace(), buildTintFunction(colorForSpace(brightest.getColorSpace()), brightest));
        if (doCheck) {
            ColorSpace fallback = getFallbackColorSpace();
            for(int i=0;i<fallback.getNumComponents();i++) {
                if (ink.equals(fallback.getName(i))) {
                    // An ink named after a process colorant must be exactly that colorant
                    float[] cv = brightest.getColorComponents(null);
                    // The expected components form a unit vector: ev[i] is 1 for the matching
                    // fallback component and every other entry is 0, e.g. i=2 of four components
                    // gives [0, 0, 1, 0].
                    float[] ev = new float[cv.length];
                    ev[i] = 1f;
                    if (!Arrays.equals(cv, ev))
                        throw new IllegalArgumentException("SpotColorSpace ink is process color \""+getName()+"\", but components are "+Arrays.toString(cv)+" not "+Arrays.toString(ev));
                }
            }
        }
    }

    SpotColorSpace(String ink, ColorSpace cs, PDFFunction tint) {
        super(new String[] { ink }, cs, tint, null, null);
    }

    // Lookup table of the RGB values for all 256 intensities
    public synchronized int[] toRGB(int[] comp, int[] dst, int scale) {
        // Built once under the instance lock. Only comp[0] is read, and it must be 0-255; dst and
        // scale are ignored, and the returned row is the table's own array, so callers must not
        // change it.
        if (rgbTable==null) {
            rgbTable = new int[256][3];
            for(int i=0;i<256;i++) {
                float[] rgb = toRGB(new float[] { (float)i/255f });
                // Rounds to nearest: a component of 0.5 becomes (int)(127.5 + 0.5) = 128.
                rgbTable[i][0] = (int)(rgb[0]*255f + 0.5f);
                rgbTable[i][1] = (int)(rgb[1]*255f + 0.5f);
                rgbTable[i][2] = (int)(rgb[2]*255f + 0.5f);
            }
        }
        return rgbTable[comp[0]];
    }

    /**
     * Returns the ink name for this SpotColorSpace.
     * @return the ink name
     */
    public String getName() {
        return getName(0);
    }

    /**
     * Returns the color of this SpotColorSpace at full intensity.
     * @return the brightest color of this SpotColorSpace
     */
    public Color getColor() {
        return getColor(1f);
    }

    /**
     * <p>Return an opaque Color object for this spot color with a given intensity.</p>
     * @param intensity The intensity of the ink, 0.0 means the ink has no effect, 1.0 means a fully saturated drop of ink.
     * @return a Color representing this color at a given intensity.
     * @exception IllegalArgumentException if intensity is not between 0.0 and 1.0
     * @see #getColor
     */
    public Color getColor(float intensity) {
        return getColor(intensity, 1f);
    }

    /**
     * Return a color object for this spot color with the given intensity and alpha.
     * If the ink is "None", it will always be fully transparent no matter what input
     * alpha value is supplied.
     * @param tint A float between 0 (no ink) and 1.0, representing the percentage of the Spot color's ink
     * @param alpha the alpha value of the color
     * @return a Color representing this color at a given intensity and alpha.
     * @exception IllegalArgumentException if tint is not between 0.0 and 1.0
     * @see #getColor
     */
    public Color getColor(float tint, float alpha) {
        if (tint < 0.0f || tint > 1.0f)
            throw new IllegalArgumentException ("Color intensity must be between 0.0 and 1.0, not " + tint);
        // Only tint is range-checked; alpha is passed through unchanged unless the ink is None,
        // which is always transparent.
        if (getName ().equals ("None"))
            alpha = 0.0f;
        return new FixedColor(this, new float[]{ tint }, alpha);
    }

    public SpotColorSpace getComponentColorSpace(int index) {
        return super.getComponentColorSpace(index);
    }

    // The color representing no ink in the given ColorSpace
    private static Color colorForSpace(ColorSpace cs) {
        float[] rgb;
        // Each branch gives the no-ink color: white in RGB, L=100 with a=b=0 in Lab, no ink in
        // CMYK, and 1 or 0 in gray depending on whether the space is additive.
        if (cs.getType() == ColorSpace.TYPE_RGB) rgb = new float[] { 1f, 1f, 1f };
        else if (cs.getType() == ColorSpace.TYPE_CMYK) rgb = new float[] { 0f, 0f, 0f, 0f };
        else if (cs.getType() == ColorSpace.TYPE_GRAY) rgb = new float[] { (ColorSpace2.isAdditive(cs)?1f:0f) };
        else if (cs.getType() == ColorSpace.TYPE_Lab) rgb = new float[] { 100f, 0f, 0f };
        else throw new IllegalArgumentException("Invalid ColorSpace "+cs);
        return new FixedColor(cs, rgb, 1f);
    }

    // A Type 2 function interpolating linearly from "zero" to "one"
    static PDFFunction buildTintFunction(Color zero, Color one) {
        TypedDictionary fn = new TypedDictionary();
        fn.put("FunctionType", PdfNumber.valueOf(2));
        PdfArray domain = new PdfArray(2);
        domain.add(PdfNumber.valueOf(0));
        domain.add(PdfNumber.valueOf(1));
        fn.put("Domain", domain);

        float[] zarray = zero.getColorComponents(null);
        PdfArray c0 = new PdfArray(zarray.length);
        for(int i=0;i<zarray.length;i++)
            c0.add(PdfNumber.valueOf(zarray[i]));
        fn.put("C0", c0);

        float[] oarray = one.getColorComponents(null);
        PdfArray c1 = new PdfArray(oarray.length);
        for(int i=0;i<oarray.length;i++)
            c1.add(PdfNumber.valueOf(oarray[i]));
        fn.put("C1", c1);

        // With Domain [0 1] and N=1 the function is linear, C0 + t*(C1 - C0): a red ink with C0 [1
        // 1 1] and C1 [1 0 0] gives [1 0.5 0.5] at tint 0.5.
        fn.put("N", PdfNumber.valueOf(1));
        return PDFFunction.fromDictionary(fn);
    }
}
