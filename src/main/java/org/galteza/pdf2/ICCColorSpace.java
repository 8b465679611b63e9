package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ColorSpace read from an ICC profile (an ICCBased colour space or an image's embedded
 * profile). Conversions go through the java.awt.color ICC engine, which takes the rendering
 * intent recorded in the profile: the intent passed to {@link #toRGB(float[],int)} and
 * {@link #toCIEXYZ(float[],int)} is not used.
 */
public class ICCColorSpace extends ColorSpace {

    private final ICC_ColorSpace cs;
    private final byte[] data;

    /**
     * Read the profile from the stream, which is left open
     */
    public ICCColorSpace(InputStream in) throws IOException {
        this(ICC_Profile.getInstance(in));
    }

    ICCColorSpace(ICC_Profile profile) {
        super(profile.getColorSpaceType(), profile.getNumComponents());
        this.cs = new ICC_ColorSpace(profile);
        this.data = profile.getData();
    }

    /**
     * Return the bytes of the profile
     */
    byte[] getProfileData() {
        return data.clone();
    }

    @Override
    public float[] toRGB(float[] v) {
        return cs.toRGB(v);
    }

    /**
     * Convert to sRGB with a rendering intent (see {@link org.galteza.util.FixedColor#INTENT_PERCEPTUAL})
     */
    public float[] toRGB(float[] v, int intent) {
        return cs.toRGB(v);
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        return cs.fromRGB(rgb);
    }

    @Override
    public float[] toCIEXYZ(float[] v) {
        return cs.toCIEXYZ(v);
    }

    /**
     * Convert to CIEXYZ with a rendering intent
     */
    public float[] toCIEXYZ(float[] v, int intent) {
        return cs.toCIEXYZ(v);
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        return cs.fromCIEXYZ(xyz);
    }

    @Override
    public float getMinValue(int i) {
        return cs.getMinValue(i);
    }

    @Override
    public float getMaxValue(int i) {
        return cs.getMaxValue(i);
    }

    @Override
    public String getName(int i) {
        return cs.getName(i);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ICCColorSpace && java.util.Arrays.equals(data, ((ICCColorSpace)o).data);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "ICC{" + getType() + " n=" + getNumComponents() + "}";
    }
}
