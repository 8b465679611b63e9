package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.util.Arrays;

import org.galteza.util.FixedColor;

/**
 * A Bitmap that wraps a source Bitmap, but converts the data into
 * a new ColorSpace.
 * 
 */

public class ColorSpaceConverter extends DelegatingBitmap {
    private static final ColorSpace sRGB = Color.red.getColorSpace();

    private final ColorSpace sourceSpace, targetSpace;
    private final int sourceComponentCount, targetComponentCount, sourceComponents, outputSize, renderingIntent;
    private final boolean hasAlpha, sourcePremultiplied, targetPremultiplied, scaledRange;

    /**
     * Create a new Bitmap that mirrors the source, converted to the specified ColorSpace.
     * This method may return the source if no conversion is required.
     *
     * @param source the Bitmap to wrap
     * @param space the ColorSpace to convert to
     * @param renderingIntent the rendering intent
     * @param toPremultiply true to convert to premultiplied alpha
     */
    public static Bitmap convert(Bitmap source, final ColorSpace space, final int renderingIntent, boolean toPremultiply) {
        // The target is premultiplied only when asked for and the source has alpha.
        final boolean fromPremultiply = source.isAlphaPremultiplied();
        final boolean premultiplied = toPremultiply && source.isAlpha();
        final boolean sameAlpha = fromPremultiply == premultiplied;
        // The source is returned as-is when neither colour space nor alpha form changes.
        if (source.getColorSpace().equals(space) && sameAlpha)
            return source;
        ColorSpace sourceSpace = source.getColorSpace();

        // For indexed sources, only the palette is converted, once per entry. Pixel indices pass
        // through untouched.
        if (source.isIndexed()) {
            final int outputSize = space.getNumComponents() + (source.isAlpha() ? 1 : 0);
            final int[][] conversionTable = new int[source.getIndexSize()][outputSize];
            final float[] buf = new float[sourceSpace.getNumComponents()];
            float[] conversionBuf = null;

            for (int c = 0; c < conversionTable.length; c++) {
                // Alpha is stored in the last table column and read from the palette entry after
                // its colour components. Without alpha the entry counts as opaque (255).
                int alpha = source.isAlpha() ? conversionTable[c][outputSize - 1] = source.getIndexComponent(c, buf.length) : 255;
                for (int i = 0; i < buf.length; i++) {
                    // Maps 0..255 onto the space's range. For min -128 and max 127, byte 255
                    // becomes 127.
                    buf[i] = (source.getIndexComponent(c, i) / 255f * (sourceSpace.getMaxValue(i) - sourceSpace.getMinValue(i)) + sourceSpace.getMinValue(i));
                    // Alpha 0 and 255 are left alone, avoiding a divide by zero and a no-op.
                    if (alpha != 0 && alpha != 255 && fromPremultiply) {
                        buf[i] *= (255f / alpha);
                    }
                }
                conversionBuf = FixedColor.convert(sourceSpace, buf, Float.NaN, space, conversionBuf, renderingIntent);
                for (int i = 0; i < conversionBuf.length; i++) {
                    // Normalised to 0..1, then scaled by alpha when premultiplied, otherwise by
                    // 255. For example, 0.5 at alpha 128 gives 64.
                    conversionBuf[i] = (conversionBuf[i] - space.getMinValue(i)) / (space.getMaxValue(i) - space.getMinValue(i));
                    conversionTable[c][i] = Math.round(conversionBuf[i] * (premultiplied ? alpha : 255));
                }
            }

            // Only the colour space, alpha form, component count and palette change. Sample data
            // comes straight from the source.
            return new DelegatingBitmap(source) {
                public ColorSpace getColorSpace() {
                    return space;
                }

                public boolean needsConversion() {
                    return false;
                }

                public boolean isAlphaPremultiplied() {
                    return premultiplied;
                }

                public int getNumComponents() {
                    return outputSize;
                }

                public int getIndexComponent(int index, int component) {
                    return conversionTable[index][component];
                }

                public String toString() {
                    return "{ReIndex(" + this.source + ")=" + super.toString() + "}";
                }
            };
        }
        // The per-pixel path reads one byte per sample.
        source = EightBitExpander.toEightBit(source);
        return new ColorSpaceConverter(source, space, renderingIntent, premultiplied);
    }

    /**
     * Create a new ColorSpaceConverter that mirrors the source.
     *
     * @param source the Bitmap to wrap
     * @param space the ColorSpace to convert to
     * @param renderingIntent the rendering intent
     * @param premultiplied true to convert to premultiplied alpha
     */
    private ColorSpaceConverter(Bitmap source, final ColorSpace space, final int renderingIntent, boolean premultiplied) {
        super(source);
        hasAlpha = source.isAlpha();
        this.renderingIntent = renderingIntent;
        sourceSpace = source.getColorSpace();
        targetSpace = space;
        sourcePremultiplied = source.isAlphaPremultiplied();
        targetPremultiplied = premultiplied;
        sourceComponentCount = source.getColorSpace().getNumComponents();
        targetComponentCount = space.getNumComponents();
        sourceComponents = sourceComponentCount + (hasAlpha ? 1 : 0);
        // Starting at outputSize makes the first read fetch and convert a pixel.
        outputSize = outputIndex = targetComponentCount + (hasAlpha ? 1 : 0);
        sourcePixel = new int[sourceComponentCount];
        previousPixel = new int[sourceComponentCount];
        previousPixel[0] = 123123; // Make sure we don't think cache is valid at outset
        outputPixel = new int[targetComponentCount];
        floatPixel = new float[sourceComponentCount];
        boolean sr = true;
        for (int i = 0; i < sourceSpace.getNumComponents(); i++) {
            if (sourceSpace.getMinValue(i) != 0f && sourceSpace.getMaxValue(i) != 1f) {
                sr = true;
            }
        }
        scaledRange = sr;
    }

    /**
     * Returns the number of components per pixel, including any alpha
     */
    public int getNumComponents() {
        return outputSize;
    }

    /**
     * Returns the ColorSpace for the data in this stream.
     */
    public ColorSpace getColorSpace() {
        return targetSpace;
    }

    private final int[] sourcePixel, previousPixel;
    private final float[] floatPixel;
    private int[] outputPixel;
    private int outputIndex, alpha, previousAlpha;
    private float[] convertedFloats;

    /**
     * Read the next sample in the pixel.
     *
     * @throws IOException if an IO error occurs reading from the source.
     */
    public int read() throws IOException {
        if (outputIndex == outputSize) {
            // End of stream is only reported at the first sample of a pixel.
            if ((sourcePixel[0] = source.read()) < 0) {
                return -1;
            }
            outputIndex = 0;
            for (int i = 1; i < sourceComponentCount; i++) {
                int r = source.read();
                // A missing later sample keeps its value from the previous pixel.
                if (r >= 0) {
                    sourcePixel[i] = r;
                }
            }
            if (hasAlpha) {
                if ((alpha = source.read()) < 0) {
                    // A missing alpha sample becomes 0.
                    alpha = 0;
                }
            }
            // Same pixel as last time: reuse the cached output
            if (Arrays.equals(sourcePixel, previousPixel) && (!sourcePremultiplied && !targetPremultiplied || alpha == previousAlpha)) {
                return outputPixel[outputIndex++];
            }
            // The raw samples are remembered before being changed, so the cache compares source
            // values.
            System.arraycopy(sourcePixel, 0, previousPixel, 0, sourcePixel.length);
            previousAlpha = alpha;
            if (sourcePremultiplied && alpha != 0 && alpha != 255) {
                for (int i = sourceComponentCount - 1; i >= 0; i--) {
                    sourcePixel[i] = ((sourcePixel[i] * 255 / alpha) & 0xFF);
                }
            }
            if (scaledRange) {
                for (int i = 0; i < sourceComponentCount; i++) {
                    floatPixel[i] = ((sourcePixel[i] & 0xFF) / 255f * (sourceSpace.getMaxValue(i) - sourceSpace.getMinValue(i)) + sourceSpace.getMinValue(i));
                }
            } else {
                for (int i = 0; i < sourceComponentCount; i++) {
                    // Byte samples become 0..1.
                    floatPixel[i] = ((sourcePixel[i] & 0xFF) / 255f);
                }
            }
            convertedFloats = FixedColor.convert(sourceSpace, floatPixel, Float.NaN, targetSpace, convertedFloats, renderingIntent);
            for (int i = 0; i < targetComponentCount; i++) {
                // Rounds to the nearest byte. For example, 0.5 gives 127.5 + 0.5, which truncates
                // to 128.
                outputPixel[i] = (int) ((convertedFloats[i] - targetSpace.getMinValue(i)) / (targetSpace.getMaxValue(i) - targetSpace.getMinValue(i)) * 255f + .5f);
            }
            if (targetPremultiplied && alpha != 255) {
                for (int i = 0; i < targetComponentCount; i++) {
                    outputPixel[i] = ((outputPixel[i] * alpha / 255) & 0xFF);
                }
            }
        } else if (outputIndex == targetComponentCount) {
            outputIndex++;
            return alpha;
        }
        return outputPixel[outputIndex++];
    }

    /**
     * Returns the name of this Bitmap, mostly for debugging purposes
     */
    public String toString() {
        return "{ColorSpace(" + source + ")=" + super.toString() + "}";
    }

    /**
     * Return true if alpha channel values are premultiplied
     */
    public boolean isAlphaPremultiplied() {
        return targetPremultiplied;
    }
}
