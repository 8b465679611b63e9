/*
 * Describes pixels as one unsigned byte per colorspace component plus a trailing alpha byte, each
 * in its own band of a DynamicBandedSampleModel. Pixel values are handled as arrays: the
 * packed-int accessors and getDataElement throw, while the Object and array methods scale between
 * bytes 0..255 and floats 0..1 with round-to-nearest, e.g. 0.5 becomes 128 and 128 becomes about
 * 0.502. RGB conversions go through the colorspace's toRGB and fromRGB. Rasters it creates rely on
 * the sample model producing a DynamicByteDataBuffer.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ColorModel over an arbitrary ColorSpace, storing one byte per
 * color component followed by one byte of alpha.
 */
class DynamicComponentColorModel extends ComponentColorModel {

    /**
     * One label per band, alpha last; its size sets componentCount, so a caller-supplied list must
     * include the alpha name.
     */
    private final List<String> componentNames;
    private final int componentCount;
    private final boolean additive;

    /**
     * Create a new ColorModel for the specified colorspace.
     * @param cs The underlying colorspace
     * @param componentNames the names to use to label the components, or null
     * to use the colorspace's component names followed by an alpha component
     */
    DynamicComponentColorModel(ColorSpace cs, List<String> componentNames) {
        // Fixes alpha present, not premultiplied and byte transfer type; the component-count and
        // size methods below report this class's own values.
        super(cs, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        if (componentNames == null) {
            List<String> l = new ArrayList<String>();
            for (int i=0;i<cs.getNumComponents();i++)
                l.add(cs.getName(i));
            // Trailing label for the alpha band, added after the colorspace's own names.
            l.add("\ud835\udefc");
            componentNames = Collections.unmodifiableList(l);
        }
        this.componentNames = componentNames;
        this.componentCount = componentNames.size();
        // Taken from the colorspace once and handed to every sample model this model creates.
        this.additive = DynamicBufferedImage.isAdditiveSpace(cs);
    }

    // ------------------ Properties of the ColorModel ----------------------

    public int getPixelSize() {
        // For CMYK plus alpha this gives 5 components times 8, or 40 bits.
        return componentCount * 8;
    }

    public int getNumComponents() {
        return componentCount;
    }

    /** All components except the trailing alpha component */
    public int getNumColorComponents() {
        return componentCount - 1;
    }

    /** The size of a component is always 8 bits */
    public int getComponentSize(int componentIdx) {
        if (componentIdx < 0 || componentIdx >= getNumComponents())
            throw new IllegalArgumentException(Integer.toString(componentIdx));
        return 8;
    }

    public int[] getComponentSize() {
        int[] s = new int[getNumComponents()];
        for (int i=0;i<s.length;i++)
            s[i] = 8;
        return s;
    }

  // --------------------- NO methods for converting from int pixels ----------

    public int getRed(int pixel) {
        // Every int-pixel accessor throws; callers must pass pixel arrays instead.
        throw new UnsupportedOperationException();
       
    }

    public int getGreen(int pixel) {
        throw new UnsupportedOperationException();
    }

    public int getBlue(int pixel) {
        throw new UnsupportedOperationException();
    }

    public int getAlpha(int pixel) {
        throw new UnsupportedOperationException();
    }

    public int getRGB(int pixel) {
        throw new UnsupportedOperationException();
    }

  // --------------------- methods for converting from user objects ----------

    public int getRed(Object inData) {
        // Each per-channel getter converts the whole pixel through getRGB and extracts one byte of
        // the packed ARGB value.
        int h = getRGB(inData);
        return (h >> 16) & 0xff;
    }

    public int getGreen(Object inData) {
        int h = getRGB(inData);
        return (h >> 8) & 0xff;
    }

    public int getBlue(Object inData) {
        int h = getRGB(inData);
        return (h >> 0) & 0xff;
    }

    /**
     * Accepts a byte[] (read unsigned) or an int[]; any other type fails the cast. The first ncc
     * entries are divided by 255 and passed to the colorspace's toRGB, each RGB result is rounded
     * back to 0..255, and alpha is the entry after the color entries, or 255 when the array holds
     * only color entries. Example: an RGB result of (1.0, 0.5, 0) with no alpha entry packs as
     * 0xFFFF8000.
     */
    public int getRGB(Object inData) {
        ColorSpace cs = getColorSpace();
        int ncc = getNumColorComponents();
        int alpha;
        float[] f = new float[ncc];
        if (inData instanceof byte[]) {
            byte[] in = (byte[])inData;
            for (int i=0;i<ncc;i++)
                f[i] = (float)(in[i]&0xff) / (float)255;
            if (in.length == ncc)
                alpha = 255;
            else
                alpha = in[ncc]&0xff;
        } else {
            int[] in = (int[])inData;
            for (int i=0;i<ncc;i++)
                f[i] = (float)in[i] / (float)255;
            if (in.length == ncc)
                alpha = 255;
            else
                alpha = in[ncc];
        }
        float[] rgb = cs.toRGB(f);
        int red = (int)(rgb[0] * 255f + 0.5f);
        int green = (int)(rgb[1] * 255f + 0.5f);
        int blue = (int)(rgb[2] * 255f + 0.5f);
        return (alpha << 24) | (red << 16) | (green << 8) | (blue);
    }

    public int getAlpha(Object inData) {
        // Requires a byte array that holds the alpha byte right after the color bytes; unlike
        // getRGB there is no opaque default here.
        return ((byte[])(inData))[getNumColorComponents()] & 0xff;
    }

    /**
     * Return the ARGB value expressed in this ColorModel's colorspace
     */
    public Object getDataElements(int rgb, Object outData) {
        // Splits rgb into normalized red, green and blue, maps them through the colorspace's
        // fromRGB and stores the first getNumComponents()-1 results as rounded bytes, then puts
        // the ARGB alpha in the last byte. Example: 0x80FF0000 yields alpha byte 0x80 after
        // whatever components fromRGB returns for pure red. A null outData gets a new array of
        // getNumComponents() bytes.
        ColorSpace cs = getColorSpace();
        int bits = getNumComponents();
        byte[] bout = (byte[])outData;
        if (bout == null)
            bout = new byte[bits];
        float f[] = new float[3];
        f[0] = (float)((rgb >> 16)&0xff) / (float)255;
        f[1] = (float)((rgb >> 8)&0xff) / (float)255;
        f[2] = (float)((rgb >> 0)&0xff) / (float)255;
        f = cs.fromRGB(f);
        for (int i=0;i<bits-1;i++)
            bout[i] = (byte)(f[i] * 255f + 0.5f);
        int alpha = (rgb >> 24) & 0xff;
        bout[bits-1] = (byte)alpha;
        return bout;
    }

  // --------------------- other methods for converting from user objects ----------
                
    public int[] getComponents(int pixel, int[] components, int idx) {
        throw new UnsupportedOperationException();
    }

    public int[] getComponents(Object pixel, int[] components, int idx) {
        // Copies every byte, alpha included, as an unsigned value into components starting at idx;
        // a null array is sized bits+idx so the first idx slots stay zero.
        int bits = getNumComponents();
        byte[] bin = (byte[])pixel;
        if (components == null)
            components = new int[bits+idx];
        for (int i=0;i<bits;i++)
            components[i+idx] = (int)(bin[i]&0xff);
        return components;
    }

  // --------------------- methods for converting from normalized arrays ----------
                
    public int[] getUnnormalizedComponents(float[] normComponents, int normOffset, int[] components, int offset) {
        // Scales each normalized value by 255 with rounding, so 0.5 becomes 128 and 1.0 becomes
        // 255; values are not clamped.
        int bits = getNumComponents();
        if (components == null)
            components = new int[bits+offset];
        for (int i=0;i<bits;i++)
            components[i+offset] = (int)(normComponents[i+normOffset] * 255f + 0.5f);
        return components;
    }

    public float[] getNormalizedComponents(int[] components, int offset, float[] normComponents, int normOffset) {
        // Divides by 255 without rounding, so 128 gives about 0.502, the inverse of
        // getUnnormalizedComponents only up to that rounding.
        int bits = getNumComponents();
        if (normComponents == null)
            normComponents = new float[bits+normOffset];
        for (int i=0;i<bits;i++)
            normComponents[i+normOffset] = components[i+offset] / 255f;
        return normComponents;
    }

  // --------------------- methods for converting to data elements ----------

    public int getDataElement(int[] components, int offset) {
        // Always throws; this model's pixels exist only as byte arrays from getDataElements.
        throw new IllegalArgumentException("This ColorModel uses more than 32 bits");
    }

    public Object getDataElements(int[] components, int offset, Object obj) {
        // Keeps only the low 8 bits of each component, so 300 is stored as 44; offset shifts only
        // the input, and output starts at index 0.
        int bits = getNumComponents();
        byte[] bytes = (byte[])obj;
        if (bytes == null)
            bytes = new byte[bits];
        for (int i=0;i<bits;i++)
            bytes[i] = (byte)(components[i+offset]&0xff);
        return bytes;
    }

    public int getDataElement(float[] normComponents, int normOffset) {
        throw new IllegalArgumentException("This ColorModel uses more than 32 bits");
    }

    public Object getDataElements(float[] normComponents, int normOffset, Object obj) {
        // Rounds each normalized value times 255 into a byte, e.g. 1.0 gives 255.5, truncated to
        // 255 and stored as byte 0xFF.
        int bits = getNumComponents();
        byte[] bytes = (byte[])obj;
        if (bytes == null)
            bytes = new byte[bits];
        for (int i=0;i<bits;i++)
            bytes[i] = (byte)(normComponents[i+normOffset] * 255f + 0.5f);
        return bytes;
    }

    public float[] getNormalizedComponents(Object pixel, float[] normComponents, int normOffset) {
        int bits = getNumComponents();
        if (normComponents == null)
            normComponents = new float[bits+normOffset];
        byte[] bin = (byte[])pixel;
        for (int i=0;i<bits;i++)
            normComponents[i+normOffset] = (float)(bin[i]&0xff) / (float)255;
        return normComponents;
    }

  // --------------------- Rasters and SampleModels ---------------------------------
                
    public ColorModel coerceData(WritableRaster raster, boolean isAlphaPremultiplied) {
        // Only non-premultiplied data is handled; the raster is left untouched and the same model
        // is returned.
        if (isAlphaPremultiplied)
            throw new UnsupportedOperationException();
        else
            return this;
    }

    public boolean isCompatibleRaster(Raster raster) {
        SampleModel sm = raster.getSampleModel();
        // Compares only the band count, not the data type or sample model class.
        return sm.getNumBands() == getNumComponents();
    }

    public WritableRaster createCompatibleWritableRaster(int w, int h) {
        SampleModel sm = createCompatibleSampleModel(w,h);
        DataBuffer db = sm.createDataBuffer();
        // The cast assumes the sample model from createCompatibleSampleModel creates a
        // DynamicByteDataBuffer.
        return new DynamicWritableRaster(sm, (DynamicByteDataBuffer)db);
    }

    public SampleModel createCompatibleSampleModel(int w, int h) {
        // Passes the band labels and the additive flag captured at construction.
        return new DynamicBandedSampleModel(w,h, componentNames, additive);
    }

    public boolean isCompatibleSampleModel(SampleModel sm) {
        if (!(sm instanceof ComponentSampleModel) ||
            sm.getNumBands() != getNumComponents() ||
            sm.getTransferType() != getTransferType()) {
            return false;
        }
        return true;
    }

  // --------------------- EQUALITY CHECKS ---------------------------------
                
    public boolean equals(Object other) {
        // Equality depends on the colorspace alone; two models with different labels over the same
        // colorspace are equal.
        if (!(other instanceof DynamicComponentColorModel))
            return false;
        DynamicComponentColorModel dc = (DynamicComponentColorModel)other;
        if (!dc.getColorSpace().equals(getColorSpace()))
            return false;
        return true;
    }

    public int hashCode() {
        ColorSpace cs = getColorSpace();
        // Consistent with equals(), which compares only the colorspace
        return cs.hashCode() + 1;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Uses the identity hash because hashCode() is shared by all models over an equal
        // colorspace.
        buffer.append("DynamicComponentColorModel@"+Integer.toHexString(System.identityHashCode(this)));
        buffer.append("{");
        buffer.append(getColorSpace());
        buffer.append("/additive="+additive);
        buffer.append("}");
        return buffer.toString();
    }

}
