package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * The grey ColorSpace and the white point used for spaces whose white is not given.
 */
final class GrayColorSpaces {

    /**
     * The D50 white point, used where an image names a calibrated space without its white
     */
    static final float[] DEFAULT_WHITEPOINT = CIEXYZConverter.whitePoint;

    private GrayColorSpaces() {
    }

    /**
     * Return the grey ColorSpace used for DeviceGray (see {@link CIEXYZConverter})
     */
    static ColorSpace getGray() {
        return CIEXYZConverter.getInstance();
    }

    /**
     * Convert sRGB components to D50 CIEXYZ
     */
    static float[] rgbToCIEXYZ(float[] rgb) {
        return CIEXYZConverter.rgbToXYZ(rgb);
    }
}
