package org.galteza.pdf2;

import java.awt.color.ColorSpace;

import org.galteza.pdf2.bitmap.RGBConverter;

/**
 * An implementation of {@link ColorSpace} that caches the results of another {@code ColorSpace}
 * to help speed up conversion. The number of bits of precision is configurable, to make
 * reasonable decisions about memory usage.<br>
 * This class inherits the color space type and underlying color space metadata of the
 * color space it wraps.
 */
class CachedColorSpace extends ColorSpace implements RGBConverter {

    private final ColorSpace base;
    private final int componentCount;
    private final int maxIndex;
    private final int bitsPerComponent;
    private final byte[] table;

    /**
     * Build a ColorSpace that will cache the output of another ColorSpace
     * @param base the ColorSpace to cache
     * @param bitsPerComponent the number of bits of precision
     */
    CachedColorSpace(ColorSpace base, int bitsPerComponent) {
        super(base.getType(), base.getNumComponents());
        this.base = base;
        this.bitsPerComponent = bitsPerComponent;
        componentCount = base.getNumComponents();
        maxIndex = (1<<bitsPerComponent) - 1;
        // One entry per combination of quantized components, with 3 bytes (R, G, B) per entry. For
        // example, 4 components at 4 bits give 16^4 = 65536 entries, or 196608 bytes. Size grows
        // exponentially with both bitsPerComponent and componentCount.
        table = new byte[(int)Math.pow(1 << bitsPerComponent, componentCount) * 3];
        buildTable();
    }

    private void buildTable() {
        int tablen = table.length/3;
        float[] in = new float[componentCount];
        for (int i=0;i<tablen;i++) {
            int v = i;
            for (int c=0;c<componentCount;c++) {
                // The last component is taken from the lowest bits, so the first component ends up
                // in the highest bits. This matches the packing order used by both toRGB methods.
                // With 4 bits, level 15 maps to 1.0 and level 8 maps to 8/15.
                in[componentCount-c-1] = (float)(v & maxIndex) / maxIndex;
                v = v >> bitsPerComponent;
            }
            float[] rgb = base.toRGB(in);
            // Rounds to the nearest byte, so 0.5 is stored as 128. The base space is expected to
            // return values in [0, 1].
            table[i*3] = (byte)(int)(rgb[0]*255f + .5f);
            table[i*3+1] = (byte)(int)(rgb[1]*255f + .5f);
            table[i*3+2] = (byte)(int)(rgb[2]*255f + .5f);
        }
    }
    
    /**
     * Transform a set of colour components into an RGB color value.
     * @param in An array of color components
     * @return A float[3] array containing the RGB values in the range [0, 1].
     */
    public float[] toRGB(float[] in) {
        int v = 0;
        float[] out = new float[3];
        for (int i=0;i<componentCount;i++) {
            // Inputs are expected in [0, 1]. Each one is rounded to the nearest of maxIndex+1
            // levels and packed in the same order that buildTable uses.
            v = (v << bitsPerComponent) | (int)(in[i]*maxIndex + .5f);
        }
        int p = v*3;
        out[0] = (table[p++]&0xff) / 255f;
        out[1] = (table[p++]&0xff) / 255f;
        out[2] = (table[p++]&0xff) / 255f;
        return out;
    }

    /**
     * Transform a set of colour components into an RGB color value.
     * @param in An array of color components in the range [0, 255]
     * @param out the array the RGB values are written to
     * @return A int[3] array containing the RGB values in the range [0, 255].
     */
    public int[] toRGB(int[] in, int[] out, int offset) {
        int v = 0;
        // Keeps only the top bitsPerComponent bits of each 8-bit input, so bitsPerComponent must
        // be between 1 and 8. For example, with 4 bits the shift is 4 and an input of 200 selects
        // level 12.
        int shift = 8 - bitsPerComponent;
        for (int i=0;i<componentCount;i++) {
            v = (v << bitsPerComponent) | (in[i] >> shift);
        }
        int p = v*3;
        // Only the first three elements of out are written, so out must have a length of at least
        // 3.
        out[0] = table[p++]&0xff;
        out[1] = table[p++]&0xff;
        out[2] = table[p++]&0xff;
        return out;
    }

    /**
     * Transform to CIEXYZ, just passing through to the underlying ColorSpace
     * @param v the colour in the internal space associated with this CachedColorSpace
     * @return the CIE XYZ values
     */
    public float[] toCIEXYZ(float[] v) {
        return base.toCIEXYZ(v);
    }

    /**
     * Transform from CIEXYZ, just passing through to the underlying ColorSpace
     * @param v the colour in CIEXYZ space
     * @return the internal colour associated with this CachedColorSpace
     */
    public float[] fromCIEXYZ(float[] v) {
        return base.fromCIEXYZ(v);
    }

    /**
     * Transform from RGB, just passing through to the underlying ColorSpace
     * @param v the colour in sRGB color space
     * @return the internal colour associated with this CachedColorSpace
     */
    public float[] fromRGB(float[] v) {
        return base.fromRGB(v);
    }

    // Just pass through to the underlying ColorSpace
    public float getMaxValue(int component) { return base.getMaxValue(component); }
    public float getMinValue(int component) { return base.getMinValue(component); }
    public String getName(int component) { return base.getName(component); }
    public int getNumComponents() { return base.getNumComponents(); }
    public int getType() { return base.getType(); }
    public boolean isCS_sRGB() { return base.isCS_sRGB(); }
}
