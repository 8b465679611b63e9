package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.color.ColorSpace;

import org.junit.jupiter.api.Test;

class ColorConversionTest {

    @Test
    void srgbRoundTripsThroughCIEXYZ() {
        assertArrayEquals(CIEXYZConverter.whitePoint, CIEXYZConverter.rgbToXYZ(new float[] { 1, 1, 1 }), 0.001f);
        float[] rgb = { 0.8f, 0.3f, 0.1f };
        assertArrayEquals(rgb, CIEXYZConverter.xyzToRgb(CIEXYZConverter.rgbToXYZ(rgb)), 0.001f);
        // agrees with the java.awt sRGB space
        float[] awt = ColorSpace.getInstance(ColorSpace.CS_sRGB).toCIEXYZ(rgb);
        assertArrayEquals(awt, CIEXYZConverter.rgbToXYZ(rgb), 0.01f);
        // Bradford adaptation moves D65 white onto D50 white
        float[] d65 = { 0.9505f, 1f, 1.089f };
        assertArrayEquals(CIEXYZConverter.whitePoint, CIEXYZConverter.transform(d65, CIEXYZConverter.adaptWhite(d65, CIEXYZConverter.whitePoint)), 0.001f);
        // the grey space is DeviceGray: v is the sRGB colour (v, v, v)
        assertEquals(new java.awt.Color(128, 128, 128), new java.awt.Color(CIEXYZConverter.grayColor(128 / 255f).getRGB()));
    }

    @Test
    void cachedColorSpaceQuantizesItsBase() {
        CachedColorSpace cs = new CachedColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB), 4);
        // 8-bit input keeps its top 4 bits: 0xF7 is level 15 (1.0), 0x88 level 8 (8/15)
        assertArrayEquals(new int[] { 255, 136, 0 }, cs.toRGB(new int[] { 0xF7, 0x88, 0x0F }, new int[3], 0));
        assertArrayEquals(new float[] { 1f, 136 / 255f, 0f }, cs.toRGB(new float[] { 1f, 0.5f, 0f }), 0.0001f);
    }
}
