/*
 * Converts the colours of a Bitmap into sRGB, or into another output space for indexed images, and
 * can premultiply colour by alpha. The static convert methods choose the path: return the bitmap
 * unchanged when its space and alpha mode already match, rebuild the palette of an indexed image,
 * or wrap a non-indexed bitmap, expanded to eight bits, in an RgbConverter when the target is
 * sRGB. The wrapper's read streams one byte per call. It loads a whole source pixel once the
 * previous output pixel is used up, then returns three colour bytes followed by alpha when
 * present. The constructor fixes the conversion route: a direct copy, a lookup, or
 * ColorSpace.toRGB on floats.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * <p>A Bitmap that converts colours from any given color space into sRGB.
 */
public class RgbConverter extends DelegatingBitmap {

    /**
     * The colour space of a java.awt.Color, which is sRGB, so getColorSpace reports sRGB whatever
     * the source space.
     */
    private static final ColorSpace srgbSpace = Color.red.getColorSpace();
    private final ColorSpace fallbackSpace;
    private final RGBConverter lookup;
    private final int[] components;
    private final int inComponents;
    private final int outComponents;
    private final int renderingIntent;
    private final boolean sourcePremultiplied;
    private final boolean outPremultiplied;
    /**
     * pos indexes the next byte of the current output pixel, and a new source pixel is loaded when
     * it equals outComponents; alpha holds the last input component and stays 0 when the source
     * has no alpha.
     */
    private int pos, alpha;
    /**
     * Holds the converted colour of the current pixel; for an sRGB source it is the components
     * array itself, so input bytes are returned unchanged.
     */
    private int[] rgbBuffer;
        
    public static Bitmap convert(Bitmap bitmap, java.awt.color.ColorSpace outputSpace, int renderingIntent, boolean applyAlphaPremultiply) {
        return convert(bitmap, outputSpace, renderingIntent, applyAlphaPremultiply, false);
    }

    /**
     * forceBuild lets a non-indexed bitmap be wrapped for sRGB output even when its source space
     * is neither RGB-typed nor equal to the output space.
     */
    public static Bitmap convert(Bitmap bitmap, java.awt.color.ColorSpace outputSpace, int renderingIntent, boolean applyAlphaPremultiply, boolean forceBuild) {
        boolean premultipliedAlpha = bitmap.isAlphaPremultiplied();
        boolean applyPremultiply = applyAlphaPremultiply && bitmap.isAlpha();
        // A request to premultiply is dropped for a bitmap without alpha, so such bitmaps match as
        // long as they are not already premultiplied.
        boolean sameAlphaMode = (premultipliedAlpha == applyPremultiply);
        boolean sameColorSpace = bitmap.getColorSpace().equals(outputSpace);
        if (sameColorSpace && sameAlphaMode) {
            return bitmap;
        }
        final java.awt.color.ColorSpace cs = bitmap.getColorSpace();
        // Indexed images keep their pixel stream and only get a new palette, each entry holding
        // the output components followed by the original alpha when present.
        if (bitmap.isIndexed()) {
            final int n = outputSpace.getNumComponents() + (bitmap.isAlpha() ? 1 : 0);
            final int [][] rgb = new int[bitmap.getIndexSize()][n];
            float[] comp = new float[cs.getNumComponents()];
            for (int i = 0; i < rgb.length; i++) {
                // Alpha is the palette component just after the colour components, and counts as
                // 255 for palettes without alpha.
                int alpha = bitmap.isAlpha() ? (rgb[i][n - 1] = bitmap.getIndexComponent(i, comp.length)) : 255;
                for (int j = 0; j < comp.length; j++) {
                    // Palette bytes 0..255 are mapped onto the space's component range, then
                    // divided by alpha if premultiplied; for example 64 with alpha 128 becomes
                    // about half the range.
                    comp[j] = bitmap.getIndexComponent(i, j) / 255f * (cs.getMaxValue(j) - cs.getMinValue(j)) + cs.getMinValue(j);
                    if (alpha != 0 && alpha != 255 && premultipliedAlpha) {
                        comp[j] *= (255f / alpha);
                    }
                }
                float[] outComp;
                if (outputSpace.isCS_sRGB()) {
                    outComp = cs.toRGB(comp);
                } else {
                    outComp = (outputSpace.fromCIEXYZ(cs.toCIEXYZ(comp)));
                }
                for (int j = 0; j < outComp.length; j++) {
                    // Each output value is normalised to 0..1 from the output range, then scaled
                    // to 0..255, or to 0..alpha when premultiplying; 0.5 with alpha 128 gives 64.
                    outComp[j] = (outComp[j] - outputSpace.getMinValue(j)) / (outputSpace.getMaxValue(j) - outputSpace.getMinValue(j));
                    rgb[i][j] = Math.round(outComp[j] * (applyPremultiply ? alpha : 255)); // Use original alpha to premultiply, not new
                }
            }
            // The wrapper reports the new palette, space and alpha mode while pixel indices are
            // still read from the original bitmap.
            return new DelegatingBitmap(bitmap) {
                public java.awt.color.ColorSpace getColorSpace() { return outputSpace; }
                public boolean needsConversion() { return false; }
                public boolean isAlphaPremultiplied() { return applyPremultiply; }
                public int getNumComponents() { return n; }
                public int getIndexComponent(int i, int j) { return rgb[i][j]; }
                public String toString() { return "{ReIndex(" + source + ")=" + super.toString() + "}"; }
            };
        }
        else if (outputSpace.isCS_sRGB() && (cs instanceof RGBConverter || cs.getType() == ColorSpace.TYPE_RGB || sameColorSpace || forceBuild)) {
            bitmap = EightBitExpander.toEightBit(bitmap);
            bitmap = new RgbConverter(bitmap, renderingIntent, applyPremultiply);
        }
        // Non-indexed bitmaps that meet none of those conditions, including any whose output space
        // is not sRGB, are returned as they are.
        return bitmap;
    }

    /**
     * An RGBConverter space and a grey space both convert through a lookup, and any other non-sRGB
     * space goes through ColorSpace.toRGB on floats.
     */
    private RgbConverter(Bitmap bitmap, int renderingIntent, boolean applyAlphaPremultiply) {
        super(bitmap);
        final java.awt.color.ColorSpace cs = bitmap.getColorSpace(); 
        if (cs.isCS_sRGB()) {
            lookup = null;
            fallbackSpace = null;
        }
        else if (cs instanceof RGBConverter) {
            lookup = (RGBConverter)cs;
            fallbackSpace = null;
        }
        else if (bitmap.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
            // At eight bits a grey space has only 256 inputs, so each is converted once into a
            // table of RGB triples rounded to the nearest byte.
            final int [][] colors = new int[256][3];
            float[] comp = new float[1];
            for (int i = 0; i < 256; i++) {
                comp[0] = i / 255f;
                float[] rgbComp = cs.toRGB(comp);
                colors[i][0] = (int)(255f * rgbComp[0] + 0.5f);
                colors[i][1] = (int)(255f * rgbComp[1] + 0.5f);
                colors[i][2] = (int)(255f * rgbComp[2] + 0.5f);
            }
            lookup = new RGBConverter() {
                public int[] toRGB(int[] in, int[] out, int intent) {
                    return colors[in[0]];
                }
            };
            fallbackSpace = null;
        } 
        else {
            lookup = null;
            fallbackSpace = cs;
        }
        this.renderingIntent = renderingIntent;
        this.sourcePremultiplied = bitmap.isAlphaPremultiplied();
        this.outPremultiplied =  applyAlphaPremultiply;
        inComponents = bitmap.getNumComponents();
        // Starting pos at outComponents makes the first read load a pixel; output has four bytes
        // with alpha and three without.
        pos = outComponents = bitmap.isAlpha() ? 4 : 3;
        components = new int[inComponents];
        rgbBuffer = (lookup == null && fallbackSpace == null) ? components : new int[outComponents];
    }
    
    public int getNumComponents() {
        return outComponents;
    }
    
    public ColorSpace getColorSpace() {
        return srgbSpace;
    }
    
    /**
     * After loading a pixel the method falls through and returns its first colour byte, leaving
     * pos at 1.
     */
    public int read() throws IOException {
        if (pos == outComponents) {
            if ((components[0] = source.read()) < 0) {
                return -1;
            }
            pos = 0;
            // If the source ends mid-pixel, the missing components keep their values from the
            // previous pixel.
            for (int i = 1; i < inComponents; i++) {
                int k = source.read();
                if (k >= 0) { components[i] = k; }
            }
            if (outComponents != 3) {
                alpha = components[inComponents-1];
            }

            // Undoes premultiplication before conversion, for example 64 with alpha 128 gives
            // 64*255/128 = 127; alpha 0 is skipped so nothing divides by zero.
            if (sourcePremultiplied && alpha != 0 && alpha != 255) {
                for (int i = inComponents - 1; i >= 0; i--) {
                    components[i] = (components[i] * 255 / alpha) & 0xff; 
                }
            }

            if (lookup != null) {
                rgbBuffer = lookup.toRGB(components, rgbBuffer, renderingIntent);
            }
            else if (fallbackSpace != null) {
                // Bytes are scaled into the space's range as on the palette path, and each RGB
                // result is rounded to the nearest byte.
                float[] cp = new float[fallbackSpace.getNumComponents()];
                for (int i = 0; i < cp.length; i++) {
                    cp[i] = (components[i] & 0xff) / 255f * (fallbackSpace.getMaxValue(i) - fallbackSpace.getMinValue(i)) + fallbackSpace.getMinValue(i);
                }
                cp = fallbackSpace.toRGB(cp);
                for (int i = 0; i < 3; i++) {
                    rgbBuffer[i] = (int)(255f * cp[i] + 0.5f);
                }
            }
            // Premultiplies the sRGB result, for example 127 with alpha 128 gives 127*128/255 =
            // 63.
            if (outPremultiplied && alpha != 255) {
                // The lookup may return a row of its own table, which must not be changed
                if (lookup != null) rgbBuffer = rgbBuffer.clone();
                for (int i = 0; i < 3; i++) {
                    rgbBuffer[i] = (rgbBuffer[i] * alpha / 255) & 0xff;
                }
            }
        }
        else if (pos == 3) {
            // With alpha, the fourth output byte of each pixel is the source alpha rather than a
            // value from rgbBuffer.
            pos++;
            return alpha;
        }
        return rgbBuffer[pos++];
    }

    public String toString() {
        return "[RGB(" + source.toString() + ")=" + super.toString() + "]";
    }
    
    /**
     * Returns whether the sRGB output of this {@code Bitmap} is
     * premultiplied, which is the alpha state requested in the
     * constructor for a Bitmap that has alpha.
     */
    public boolean isAlphaPremultiplied() {
        return outPremultiplied;
    }

}
