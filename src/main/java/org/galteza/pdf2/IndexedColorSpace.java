/*
 * Implements a PDF indexed color space as a one-component Java ColorSpace whose sample is a
 * palette index. The constructor turns each palette entry from the lookup bytes into base-space
 * components once. It then fills three 256-entry tables with float RGB, CIEXYZ and 0–255 integer
 * RGB values. The conversion methods only index these tables. Conversion into the indexed space is
 * refused. Two instances are equal when their base space and lookup bytes match.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.pdf2.bitmap.RGBConverter;
import org.galteza.util.FixedColor;

/**
 * An indexed color space. Colors are converted through lookup tables of up to
 * 256 entries, built from the base colorspace when this object is created.
 */
class IndexedColorSpace extends ColorSpace implements RGBConverter {

    private final ColorSpace baseSpace;
    private final int hival;
    private final byte[] lookup;
    private final float[][] rgbTable,ciexyzTable;
    private final int[][] rgbInts;
    private boolean hasTransparency;

    IndexedColorSpace(ColorSpace baseSpace, int hival, byte[] lookup) {
        // TYPE_GRAY with one component makes Java treat each pixel as a single index value.
        super(ColorSpace.TYPE_GRAY, 1);
        if (baseSpace instanceof IndexedColorSpace) {
            throw new IllegalStateException("already indexed!");
        }
        this.baseSpace = baseSpace;
        this.hival = hival;
        int numBase = baseSpace.getNumComponents();
        // A short table is padded with zero bytes to numBase*hival. For example, an RGB base with
        // hival 2 needs 6 bytes, so a 4-byte table gets two zeros added.
        if (lookup.length<(numBase*hival)) { // deal with corrupt/invalid colorspaces
            lookup = Arrays.copyOf(lookup, numBase*hival);
        }
        this.lookup = lookup;
        rgbTable = new float[256][];
        ciexyzTable = new float[256][];
        rgbInts = new int[256][];
        float[] col = new float[numBase];
        // All 256 slots are filled, so any 8-bit index finds an entry.
        for (int i=0;i<256;i++) {
            if (i<hival) {
                try {
                    for (int j=0;j<numBase;j++) {
                        // Each byte is scaled into the base component's range. For example, byte
                        // 128 with a range of -128..127 gives 128/255*255-128 = 0, and byte 255
                        // with a range of 0..1 gives 1.0.
                        col[j] = (lookup[i*numBase+j] & 0xff)/255f * (this.baseSpace.getMaxValue(j)-this.baseSpace.getMinValue(j)) + this.baseSpace.getMinValue(j);
                    }
                } catch (IllegalStateException ise) { throw wrapException(ise); }
            }
            // Entries at or beyond hival reuse the last color computed
            rgbTable[i] = baseSpace.toRGB(col);
            ciexyzTable[i] = baseSpace.toCIEXYZ(col);
            // The value is rounded to the nearest integer, so 0.5 becomes 128 because 127.5+0.5 is
            // truncated.
            rgbInts[i] = new int[]{(int)(rgbTable[i][0]*255f+0.5f),((int)(rgbTable[i][1]*255f+0.5f)),((int)(rgbTable[i][2]*255f+0.5f))};
        }
    }
    
    @Override
    public float getMinValue(int i) {
        return 0;
    }

    @Override
    public float getMaxValue(int i) {
        return getHival();
    }

    @Override
    public float[] toRGB(float[] fv) {
        // The index is rounded to the nearest integer, so an input of 2.6 selects entry 3.
        return rgbTable[(int)(fv[0] + 0.5f)];
    }

    @Override
    public float[] toCIEXYZ(float[] fv) {
        return ciexyzTable[(int)(fv[0] + 0.5f)];
    }

    @Override
    public int[] toRGB(int[] iv, int[] rgb, int off) {
        if (rgb==null) {
            rgb = new int[3];
        }
        // Always writes the three values at the start of rgb and ignores off. Each call copies the
        // values, so callers cannot change the shared table.
        System.arraycopy(rgbInts[iv[0]],0,rgb,0,3);
        return rgb;
    }

    @Override
    public float[] fromRGB(float[] fv) {
        throw new UnsupportedOperationException("Can't convert from RGB to Indexed");
    }

    @Override
    public float[] fromCIEXYZ(float[] fv) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Indexed");
    }

    byte[] getLookup() {
        return lookup;
    }

    int getHival() {
        return hival;
    }
    
    void setTransparent(boolean b) {
        hasTransparency = b;
    }
    
    boolean isTransparent() {
        return hasTransparency;
    }

    Color getColor(int colorindex, float alpha) {
        // Clamping keeps the index inside the 256-entry table, so -5 becomes 0 and 300 becomes
        // 255.
        int i = Math.max(0, Math.min(255, colorindex)); // Clamp colourindex to between 0 and 255
        return new FixedColor(rgbTable[i][0], rgbTable[i][1], rgbTable[i][2], alpha);
    }
    
    void getComponents(int colorindex, float[] colors) {
        // colors.length is taken as the number of base components. Entry n starts at byte
        // n*length, so entry 2 of an RGB palette starts at byte 6.
        int pos = colorindex * colors.length;
        try {
            for (int i=0;i<colors.length;i++) {
                colors[i] = (lookup[pos+i] & 0xff) / 255f * (baseSpace.getMaxValue(i) - baseSpace.getMinValue(i)) + baseSpace.getMinValue(i);
            }
        } catch (IllegalStateException e) { throw wrapException(e); }
    }

    ColorSpace getBaseSpace() {
        return baseSpace;
    }
    
    @Override
    public boolean equals(Object o) {
        try {
            if (o == this) return true;
            if (!(o instanceof IndexedColorSpace)) return false;
            if (!((IndexedColorSpace)o).baseSpace.equals(baseSpace)) return false;
            return Arrays.equals(((IndexedColorSpace)o).lookup, this.lookup);
        } catch (IllegalStateException e) { throw wrapException(e); }
    }
    
    private static IllegalStateException wrapException(IllegalStateException e) { return e; }
    
    @Override
    public int hashCode() {
        int h = baseSpace.hashCode();
        for (int i=0;i<lookup.length;i++) {
            // Each byte is XORed into one of four byte lanes in turn: shifts 0, 8, 16, 24 for i%4
            // equal to 0..3. Only baseSpace and lookup feed the hash, matching equals.
            h = h ^ (lookup[i] << ((i&3)<<3));
        }
        return h;
    }

}
