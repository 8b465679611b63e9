/*
 * Converts between four-component CMYK and RGB with direct arithmetic rather than a profile, and
 * reaches CIE XYZ by going through RGB, with one shared instance handed out by getInstance.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A simple CMYK ColorSpace using a direct conversion to and from RGB,
 * shared as a single instance.
 */
final class CMYKColorSpace2 extends ColorSpace {

    private static final CMYKColorSpace2 INSTANCE = new CMYKColorSpace2();
    private CMYKColorSpace2() { super(TYPE_CMYK, 4); }

    /**
     * Retrieve the only allowed instance of the CMYKColorSpace
     * @return the CMYKColorSpace
     */
    static ColorSpace getInstance() { return INSTANCE; }

    public float[] toRGB(float comp[]) {
        float[] rgb = new float[3];
                // Each channel is one minus its ink after black is added: C=0.5, K=0.2 gives
                // 1-(0.5*0.8+0.2)=0.4; the results are clamped to [0,1] below.
                rgb[0] = 1.0f - (comp[0] * (1 - comp[3]) + comp[3]);
                rgb[1] = 1.0f - (comp[1] * (1 - comp[3]) + comp[3]);
                rgb[2] = 1.0f - (comp[2] * (1 - comp[3]) + comp[3]);
        if (rgb[0]<0f) rgb[0] = 0f; else if (rgb[0]>1f) rgb[0] = 1f;
        if (rgb[1]<0f) rgb[1] = 0f; else if (rgb[1]>1f) rgb[1] = 1f;
        if (rgb[2]<0f) rgb[2] = 0f; else if (rgb[2]>1f) rgb[2] = 1f;
        return rgb;
    }

    public float[] fromRGB(float[] rgb) {
        float[] comp = new float[4];
        // Black is one minus the largest of the three RGB values, and the two branches together
        // pick that maximum: RGB (0.2,0.6,0.4) gives K=0.4.
        comp[3] = rgb[0] > rgb[2] ? 1 - Math.max(rgb[0], rgb[1]) : 1 - Math.max(rgb[2], rgb[1]);
        // Pure black would make the divisor 1-K zero, so C, M and Y are set to zero instead.
        if (comp[3] == 1) {
            comp[2] = 0f; comp[1] = 0f; comp[0] = 0f;
        } else {
            comp[0] = (1 - rgb[0] - comp[3]) / (1 - comp[3]);
            comp[1] = (1 - rgb[1] - comp[3]) / (1 - comp[3]);
            comp[2] = (1 - rgb[2] - comp[3]) / (1 - comp[3]);
        }
        if (comp[0]<0f) comp[0] = 0f; else if (comp[0]>1f) comp[0] = 1f;
        if (comp[1]<0f) comp[1] = 0f; else if (comp[1]>1f) comp[1] = 1f;
        if (comp[2]<0f) comp[2] = 0f; else if (comp[2]>1f) comp[2] = 1f;
        if (comp[3]<0f) comp[3] = 0f; else if (comp[3]>1f) comp[3] = 1f;
        return comp;
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(GrayColorSpaces.xyzToRGB(xyz));
    }
    
    public float[] toCIEXYZ(float[] comp) {
        return GrayColorSpaces.rgbToXYZ(toRGB(comp));
    }

}
