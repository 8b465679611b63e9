/*
 * Implements a four-component CMYK ColorSpace whose conversions to and from sRGB and CIEXYZ
 * interpolate lookup tables read from a CBOR stream. The stream constructor reads up to two table
 * sets per direction, one used for intent 0 and one for intent 1, fills a missing set from the
 * other, and checks that the sizes form a 4D grid for CMYK input and a 3D grid for RGB or XYZ
 * input. The public float conversions pick a table by intent and pass it to cmykToRgb or
 * rgbToCmyk, which clamp the inputs, find the enclosing grid cell and blend its corners. Static
 * getInstance methods load and cache one instance per named resource under a class-wide lock, and
 * getColor wraps CMYK values in a Color bound to the default instance.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.RGBConverter;
import org.galteza.util.FixedColor;
import org.galteza.util.json.Json;

/**
 * An instance of the CMYK {@link java.awt.color.ColorSpace ColorSpace}
 * used throughout PDF2.
 */
public class CMYKColorSpace extends ColorSpace implements RGBConverter {

    /**
     * Tables prefixed p serve intent 0 and those prefixed r serve intent 1. The ThisTo tables hold
     * one packed 10-bit triple per CMYK grid point; the ToThis tables hold one packed 8-bit CMYK
     * quad per RGB or XYZ grid point.
     */
    private final int[] pThisToRgb, pThisToXyz, pXyzToThis, pRgbToThis;
    private final int[] rThisToRgb, rThisToXyz, rXyzToThis, rRgbToThis;
    /**
     * Grid points per axis: cmykSteps is the fourth root of the CMYK-indexed table length,
     * rgbSteps the cube root of the RGB-indexed one.
     */
    private final int cmykSteps, rgbSteps;

    /**
     * One less than the matching step count, so a component of 1.0 scales to the last grid index.
     */
    private final int rgbMaxIndex, cmykMaxIndex;

    /**
     * Creates an instance with no conversion tables.
     */
    CMYKColorSpace() {
        // Only the ColorSpace type and component count are set; every table is null and the sizes
        // are -1.
        super(ColorSpace.TYPE_CMYK, 4);
        rThisToRgb = rThisToXyz = rXyzToThis = rRgbToThis = null;
        pThisToRgb = pThisToXyz = pXyzToThis = pRgbToThis = null;
        cmykSteps = rgbSteps = -1;
        rgbMaxIndex = cmykMaxIndex = -1;
    }
    /**
     * Construct a ColorSpace from conversion tables read as CBOR from the stream
     */
    CMYKColorSpace(InputStream in) throws IOException {
        super(ColorSpace.TYPE_CMYK, 4);
        // Every table is optional under its own key, but each direction's RGB and XYZ tables are
        // read as a pair under the same presence check.
        Json p = Json.readCbor(in, null);
        int[] pThisToRgbT = null, pThisToXyzT = null, pXyzToThisT = null, pRgbToThisT = null;
        int[] rThisToRgbT = null, rThisToXyzT = null, rXyzToThisT = null, rRgbToThisT = null;
        if (p.has("pthisrgb")) {
            pThisToRgbT = readIntArray(p.get("pthisrgb"));
            pThisToXyzT = readIntArray(p.get("pthisxyz"));
        }
        if (p.has("prgbthis")) {
            pRgbToThisT = readIntArray(p.get("prgbthis"));
            pXyzToThisT = readIntArray(p.get("pxyzthis"));
        }
        if (p.has("rthisrgb")) {
            rThisToRgbT = readIntArray(p.get("rthisrgb"));
            rThisToXyzT = readIntArray(p.get("rthisxyz"));
        }
        if (p.has("rrgbthis")) {
            rRgbToThisT = readIntArray(p.get("rrgbthis"));
            rXyzToThisT = readIntArray(p.get("rxyzthis"));
        }
        // If only one intent's tables were given for a direction, the other intent shares the same
        // arrays, so a file with just perceptual tables still serves intent 1.
        if (rThisToRgbT == null) {
            rThisToRgbT = pThisToRgbT;
            rThisToXyzT = pThisToXyzT;
        }
        if (rRgbToThisT == null) {
            rRgbToThisT = pRgbToThisT;
            rXyzToThisT = pXyzToThisT;
        }
        if (pThisToRgbT == null) {
            pThisToRgbT = rThisToRgbT;
            pThisToXyzT = rThisToXyzT;
        }
        if (pRgbToThisT == null) {
            pRgbToThisT = rRgbToThisT;
            pXyzToThisT = rXyzToThisT;
        }
        // Reached only when a direction has neither a perceptual nor a relative set, or when a
        // paired XYZ entry is absent.
        if (pThisToRgbT == null || pThisToXyzT == null || pXyzToThisT == null || pRgbToThisT == null ||
            rThisToRgbT == null || rThisToXyzT == null || rXyzToThisT == null || rRgbToThisT == null) {
            throw new IllegalArgumentException("Null");
        }
        // The tables for one direction and its two intents must be the same length, because one
        // step count is derived from each direction and used for all of them.
        if (pThisToRgbT.length != pThisToXyzT.length ||
            pRgbToThisT.length != pXyzToThisT.length ||
            pThisToRgbT.length != rThisToRgbT.length ||
            pRgbToThisT.length != rRgbToThisT.length) {
            throw new IllegalArgumentException("Array length mismatch");
        }
        // The CMYK-indexed table must hold steps^4 entries; for example a length of 6561 gives 9
        // steps per axis.
        double steps = Math.pow(pThisToRgbT.length, 1 / 4.0D);
        if (Math.abs(steps - (int)steps) > 0.0001) {
            throw new IllegalArgumentException("thisrgb length not a 4-cube: " + steps);
        }
        this.cmykSteps = (int)Math.round(steps);

        // The RGB-indexed table must hold steps^3 entries; for example a length of 4913 gives 17
        // steps per axis.
        steps = Math.pow(pRgbToThisT.length, 1 / 3f);
        if (Math.abs(steps - (int)steps) > 0.0001) {
            throw new IllegalArgumentException("rgbthis length not a 3-cube: " + steps);
        }
        this.pThisToRgb = pThisToRgbT;
        this.pThisToXyz = pThisToXyzT;
        this.pRgbToThis = pRgbToThisT;
        this.pXyzToThis = pXyzToThisT;
        this.rThisToRgb = rThisToRgbT;
        this.rThisToXyz = rThisToXyzT;
        this.rRgbToThis = rRgbToThisT;
        this.rXyzToThis = rXyzToThisT;
        this.rgbSteps = (int)Math.round(steps);
        this.cmykMaxIndex = cmykSteps - 1;
        this.rgbMaxIndex = rgbSteps - 1;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Convert CMYK components to an RGB color, in the {@link ColorSpace#CS_sRGB sRGB} ColorSpace.
     */
    @Override
    public float[] toRGB(float[] cmyk) {
        // Delegates with intent 0, so the standard ColorSpace methods always use the perceptual
        // tables.
        return toRGB(cmyk, 0);
    }

    /**
     * Convert CMYK components to an XYZ color, in the {@link ColorSpace#CS_CIEXYZ CIEXYZ} ColorSpace.
     */
    @Override
    public float[] toCIEXYZ(float[] cmyk) {
        return toCIEXYZ(cmyk, 0);
    }

    /**
     * Convert an RGB color in the {@link ColorSpace#CS_sRGB sRGB} ColorSpace to CMYK components.
     */
    @Override
    public float[] fromRGB(float[] rgb) {
        return fromRGB(rgb, 0);
    }

    /**
     * Convert an XYZ color in the {@link ColorSpace#CS_CIEXYZ CIEXYZ} ColorSpace to CMYK components.
     */
    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        return fromCIEXYZ(xyz, 0);
    }

    /**
     * Convert CMYK components to an RGB color, in the {@link ColorSpace#CS_sRGB sRGB} ColorSpace.
     * @param intent 0 for the perceptual tables or 1 for the relative tables. Unknown values default to 0
     */
    public float[] toRGB(float[] cmyk, int intent) {
        float[] rgb = new float[3];
        // Any intent other than 0 or 1 is treated as 0 before the table is chosen.
        if (intent != 1 && intent != 0) {
            intent = 0;
        }
        int[] table;
        if (intent == 0) {
            table = pThisToRgb;
        } else {
            table = rThisToRgb;
        }
        cmykToRgb(cmyk[0], cmyk[1], cmyk[2], cmyk[3], table, rgb);
        return rgb;
    }

    /**
     * Convert CMYK components to an XYZ color, in the {@link ColorSpace#CS_CIEXYZ CIEXYZ} ColorSpace.
     * @param intent 0 for the perceptual tables or 1 for the relative tables. Unknown values default to 0
     */
    public float[] toCIEXYZ(float[] cmyk, int intent) {
        float[] xyz = new float[3];
        if (intent != 1 && intent != 0) {
            intent = 0;
        }
        int[] table;
        if (intent == 0) {
            table = pThisToXyz;
        } else {
            table = rThisToXyz;
        }
        // The XYZ table stores each component in the same 0 to 1 scale as the RGB table, so the
        // same interpolation applies.
        cmykToRgb(cmyk[0], cmyk[1], cmyk[2], cmyk[3], table, xyz);    // We reuse the RGB interpolation even if dest is XYZ
        // X and Z are multiplied back from that 0 to 1 scale by these factors; Y is used as
        // stored.
        xyz[0] *= 0.96422f;                               // Rescale to XYZ range (Y is always in range)
        xyz[2] *= 0.82521f;
        return xyz;
    }

    /**
     * Convert an XYZ color in the {@link ColorSpace#CS_CIEXYZ CIEXYZ} ColorSpace to CMYK components.
     * @param intent 0 for the perceptual tables or 1 for the relative tables. Unknown values default to 0
     */
    public float[] fromCIEXYZ(float[] xyz, int intent) {
        float[] cmyk = new float[4];
        if (intent != 1 && intent != 0) {
            intent = 0;
        }
        int[] table;
        if (intent == 0) {
            table = pXyzToThis;
        } else {
            table = rXyzToThis;
        }
        // X and Z are divided by the same factors that toCIEXYZ multiplies by, bringing them to
        // the 0 to 1 range the grid is indexed in before interpolation.
        rgbToCmyk(xyz[0] / 0.96422f, xyz[1], xyz[2] / 0.82521f, table, cmyk);    // We reuse the RGB interpolation even if source is XYZ
        return cmyk;
    }

    /**
     * Convert an RGB color in the {@link ColorSpace#CS_sRGB sRGB} ColorSpace to CMYK components.
     * @param intent 0 for the perceptual tables or 1 for the relative tables. Unknown values default to 0
     */
    public float[] fromRGB(float[] rgb, int intent) {
        float[] cmyk = new float[4];
        if (intent != 1 && intent != 0) {
            intent = 0;
        }
        int[] table;
        if (intent == 0) {
            table = pRgbToThis;
        } else {
            table = rRgbToThis;
        }
        // Components outside 0 to 1 are clamped inside rgbToCmyk, so out-of-gamut input maps to
        // the nearest grid edge.
        rgbToCmyk(rgb[0], rgb[1], rgb[2], table, cmyk);
        return cmyk;
    }

    /**
     * Get the name of the ith color component.
     *
     * @return one of "Cyan", "Magenta", "Yellow" or "Black"
     */
    @Override
    public String getName(int i) {
        switch (i) {
            case 0: return "Cyan";
            case 1: return "Magenta";
            case 2: return "Yellow";
            case 3: return "Black";
            // Only indices 0 to 3 exist because the space is built with four components.
            default: throw new IllegalArgumentException(Integer.toString(i));
        }
    }

    /**
     * Copies each element of the Json array through intValue, giving an array the same size as the
     * Json value.
     */
    private static int[] readIntArray(Json o) {
        int[] out = new int[o.size()];
        for (int i = 0; i < out.length; i++) out[i] = o.intValue(i);
        return out;
    }

    // Quadrilinear interpolation over a 4D table of packed 10-bit triples
    private void cmykToRgb(float cyan, float magenta, float yellow, float black, int[] t, float[] dest) {
        // Each component is clamped to 0 to 1 first so that the grid index computed below can
        // never leave the table.
        if (cyan < 0) {
            cyan = 0;
        } else if (cyan > 1f) {
            cyan = 1f;
        }
        if (magenta < 0) {
            magenta = 0;
        } else if (magenta > 1f) {
            magenta = 1f;
        }
        if (yellow < 0) {
            yellow = 0;
        } else if (yellow > 1f) {
            yellow = 1f;
        }
        if (black < 0) {
            black = 0;
        } else if (black > 1f) {
            black = 1f;
        }
        // The lower corner of the cell is capped at one below the last index so that corner+1
        // stays in range. With 9 steps (max index 8), cyan 0.6 gives 4.8, so c1 = 4 and ct = 0.8;
        // cyan 1.0 gives 8, capped to c1 = 7 with ct = 1, putting the whole weight on the upper
        // corner.
        int c1 = Math.min((int)(cyan * cmykMaxIndex), cmykMaxIndex - 1);
        int m1 = Math.min((int)(magenta * cmykMaxIndex), cmykMaxIndex - 1);
        int y1 = Math.min((int)(yellow * cmykMaxIndex), cmykMaxIndex - 1);
        int k1 = Math.min((int)(black * cmykMaxIndex), cmykMaxIndex - 1);
        // ct is the fractional position inside the cell and cti its complement; each of the 16
        // corners is weighted by the product of one of these per axis, and the weights sum to 1.
        float ct = cyan * cmykMaxIndex - c1, cti = 1 - ct;
        float mt = magenta * cmykMaxIndex - m1, mti = 1 - mt;
        float yt = yellow * cmykMaxIndex - y1, yti = 1 - yt;
        float kt = black * cmykMaxIndex - k1, kti = 1 - kt;

        // The table is row-major with cyan as the slowest axis and black the fastest, so the
        // strides are steps^3 for cyan, steps^2 for magenta, steps for yellow and 1 for black.
        int offset = c1 * cmykSteps * cmykSteps * cmykSteps + m1 * cmykSteps * cmykSteps + y1 * cmykSteps + k1;
        float r = 0, g = 0, b = 0;
        int val;
        float f;

        // Each entry packs red in bits 20 to 29, green in bits 10 to 19 and blue in bits 0 to 9;
        // the same unpacking is repeated for all 16 corners with offsets built from the strides
        // above.
        val = t[offset + 0];
        f = cti * mti * yti * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + 1];
        f = cti * mti * yti * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps];
        f = cti * mti * yt * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps + 1];
        f = cti * mti * yt * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps];
        f = cti * mt * yti * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps + 1];
        f = cti * mt * yti * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps + cmykSteps];
        f = cti * mt * yt * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps + cmykSteps + 1];
        f = cti * mt * yt * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps];
        f = ct * mti * yti * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + 1];
        f = ct * mti * yti * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps];
        f = ct * mti * yt * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps + 1];
        f = ct * mti * yt * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps * cmykSteps];
        f = ct * mt * yti * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps * cmykSteps + 1];
        f = ct * mt * yti * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps * cmykSteps + cmykSteps];
        f = ct * mt * yt * kti;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;

        val = t[offset + cmykSteps * cmykSteps * cmykSteps + cmykSteps * cmykSteps + cmykSteps + 1];
        f = ct * mt * yt * kt;
        r += (val >> 20 & 1023) * f;
        g += (val >> 10 & 1023) * f;
        b += (val & 1023) * f;
        // Accumulated sums are on the 0 to 1023 scale, so dividing by 1023 gives 0 to 1; the final
        // clamp guards against rounding just past either end.
        dest[0] = Math.max(0, Math.min(1, r / 1023f));
        dest[1] = Math.max(0, Math.min(1, g / 1023f));
        dest[2] = Math.max(0, Math.min(1, b / 1023f));
    }

    // Trilinear interpolation over a 3D table of packed 8-bit CMYK quads
    private void rgbToCmyk(float r1, float g1, float b1, int[] t, float[] dest) {
        if (r1 < 0) {
            r1 = 0;
        } else if (r1 > 1f) {
            r1 = 1f;
        }
        if (g1 < 0) {
            g1 = 0;
        } else if (g1 > 1f) {
            g1 = 1f;
        }
        if (b1 < 0) {
            b1 = 0;
        } else if (b1 > 1f) {
            b1 = 1f;
        }
        // Same cell search as cmykToRgb on three axes: with 17 steps (max index 16), red 0.5 gives
        // 8.0, so r2 = 8 and rt = 0; red 1.0 is capped to r2 = 15 with rt = 1.
        int r2 = Math.min((int)(r1 * rgbMaxIndex), rgbMaxIndex - 1);
        int g2 = Math.min((int)(g1 * rgbMaxIndex), rgbMaxIndex - 1);
        int b2 = Math.min((int)(b1 * rgbMaxIndex), rgbMaxIndex - 1);
        float rt = r1 * rgbMaxIndex - r2, rti = 1 - rt;
        float gt = g1 * rgbMaxIndex - g2, gti = 1 - gt;
        float bt = b1 * rgbMaxIndex - b2, bti = 1 - bt;

        // Red is the slowest axis and blue the fastest, with strides steps^2, steps and 1.
        int offset = r2 * rgbSteps * rgbSteps + g2 * rgbSteps + b2;
        float c = 0, m = 0, y = 0, k = 0;
        int val;
        float f;

        // Each entry packs cyan in the top byte down to black in the lowest byte; masking after
        // the shift keeps the top byte positive even when the int is negative.
        val = t[offset + 0];
        f = rti * gti * bti;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + 1];
        f = rti * gti * bt;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps];
        f = rti * gt * bti;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps + 1];
        f = rti * gt * bt;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps * rgbSteps];
        f = rt * gti * bti;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps * rgbSteps + 1];
        f = rt * gti * bt;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps * rgbSteps + rgbSteps];
        f = rt * gt * bti;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;

        val = t[offset + rgbSteps * rgbSteps + rgbSteps + 1];
        f = rt * gt * bt;
        c += (val >> 24 & 255) * f;
        m += (val >> 16 & 255) * f;
        y += (val >> 8 & 255) * f;
        k += (val & 255) * f;
        // The 0 to 255 sums are divided by 255 and clamped, giving components in 0 to 1.
        dest[0] = Math.max(0, Math.min(1, c / 255f));
        dest[1] = Math.max(0, Math.min(1, m / 255f));
        dest[2] = Math.max(0, Math.min(1, y / 255f));
        dest[3] = Math.max(0, Math.min(1, k / 255f));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] toRGB(final int[] cmyk, int[] rgb, int intent) {
        // The caller may pass an existing array to reuse; only when it is null is a new one made.
        if (rgb == null) rgb = new int[3];
        float[] f = new float[4];
        // Byte components 0 to 255 are scaled to 0 to 1 for the float conversion, which also
        // applies the intent fallback to 0.
        f[0] = cmyk[0] / 255f;
        f[1] = cmyk[1] / 255f;
        f[2] = cmyk[2] / 255f;
        f[3] = cmyk[3] / 255f;
        f = toRGB(f, intent);
        // Adding 0.5 before truncating rounds to nearest: a result of 0.5 gives 128.
        rgb[0] = (int)(f[0] * 255f + 0.5f);
        rgb[1] = (int)(f[1] * 255f + 0.5f);
        rgb[2] = (int)(f[2] * 255f + 0.5f);
        return rgb;
    }

    /**
     * Black, backed by the default instance of CMYKColorSpace
     */
    public static final Color BLACK = getColor(0f, 0f, 0f, 1f);

    /**
     * Black, created from a gray value of 0
     */
    public static final Color BLACK0 = CIEXYZConverter.grayColor(0f);

    /**
     * White, created from a gray value of 1
     */
    public static final Color WHITE0 = CIEXYZConverter.grayColor(1f);

    /**
     * White, backed by the default instance of CMYKColorSpace
     */
    public static final Color WHITE = getColor(0f, 0f, 0f, 0f);

    /**
     * One cached instance per resource, set lazily and read only under the class lock taken by the
     * synchronized getInstance methods.
     */
    private static CMYKColorSpace defaultInstance, fogra39Instance, swopInstance, legacyInstance;

    /**
     * Return the default CMYKColorSpace instance used by PDF2, ie that named by the DeviceCMYK property
     */
    public static synchronized CMYKColorSpace getInstance() {
        // The property is read only on the first call; the instance is cached afterwards, so a
        // later change to DeviceCMYK has no effect on this method.
        if (defaultInstance == null)
            defaultInstance = getInstance(PDF.getPropertyManager().getProperty("DeviceCMYK"));
        return defaultInstance;
    }

    /**
     * Return a particular CMYKColorSpace instance based on a string ("swop" or "legacy";
     * any other value returns the "fogra39" instance).
     */
    public static synchronized CMYKColorSpace getInstance(final String name) {
        // At most one resource stream is opened per call, and it is the one held in "in" that the
        // finally block closes.
        String filename = null;
        InputStream in = null;
        CMYKColorSpace cs = null;
        try {
            if ("swop".equals(name)) {
                if (swopInstance == null) {
                    // If the resource can't be found the cache stays null and cs stays null, so
                    // control falls through to the fogra39 resource below.
                    if ((in = PDF.class.getResourceAsStream(filename = "resources/cmyk-swop.dat")) != null)
                        swopInstance = new CMYKColorSpace(in);
                }
                cs = swopInstance;
            } else if ("legacy".equals(name)) {
                if (legacyInstance == null) {
                    if ((in = PDF.class.getResourceAsStream(filename = "resources/cmyk-legacy.dat")) != null)
                        legacyInstance = new CMYKColorSpace(in);
                }
                cs = legacyInstance;
            }
            // Reached for any other name, or when the named resource was absent; if the fogra39
            // resource is also absent, null is returned.
            if (cs == null) {
                if (fogra39Instance == null)
                if ((in = PDF.class.getResourceAsStream(filename = "resources/cmyk-fogra39.dat")) != null)
                    fogra39Instance = new CMYKColorSpace(in);
                cs = fogra39Instance;
            }
            return cs;
        } catch (IOException e) {
            throw new RuntimeException("Unable to load CMYK profile \"" + filename + "\" from \"" + filename + "\"", e);
        } finally {
            try {
                // A failure while closing is ignored so that it can't replace the result or the
                // exception already on its way out.
                if (in != null) in.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Returns an instance of a java.awt.Color backed by the default instance of
     * CMYKColorSpace.
     */
    public static Color getColor(float cyan, float magenta, float yellow, float black) {
        // Uses full opacity, alpha 1.
        return getColor(cyan, magenta, yellow, black, 1f);
    }

    /**
     * Returns an instance of a java.awt.Color backed by the default instance of
     * CMYKColorSpace.
     */
    public static Color getColor(float cyan, float magenta, float yellow, float black, float alpha) {
        // Components within 0.001 outside the 0 to 1 range are clamped to it, so -0.0005 becomes 0
        // and 1.0008 becomes 1; anything further out, such as 1.002, throws with all four original
        // values in the message.
        float[] f = new float[] { cyan, magenta, yellow, black };
        for (int i = 0; i < 4; i++) {
            if (f[i] < 0f) {
                if (f[i] < -0.001f)
                    throw new IllegalArgumentException(cyan + " " + magenta + " " + yellow + " " + black);
                f[i] = 0f;
                continue;
            }
            if (f[i] > 1f) {
                if (f[i] > 1.001f)
                    throw new IllegalArgumentException(cyan + " " + magenta + " " + yellow + " " + black);
                f[i] = 1f;
            }
        }
        // Binds the color to the default instance, so its conversions use the tables chosen by the
        // DeviceCMYK property.
        return new FixedColor(getInstance(), f, alpha);
    }
}
