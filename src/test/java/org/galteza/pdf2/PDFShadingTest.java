/*
 * Checks that a gradient between two colours of a DeviceN space built with a Builder is written as
 * a shading in RGB, with three components in its function's C0 entry.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.GradientPaint;

import org.junit.jupiter.api.Test;

class PDFShadingTest {

    @Test
    void gradientInAColourSpaceThatCantBeWrittenIsBlendedInRGB() {
        // A DeviceN space made with a Builder has no tint transform to write
        DeviceNColorSpace.Builder b = new DeviceNColorSpace.Builder(CMYKColorSpace.getInstance());
        b.addInk(new SpotColorSpace("Orange", CMYKColorSpace.getColor(0, 0.5f, 1, 0)));
        DeviceNColorSpace dn = b.create();
        // Each colour has five components, the four CMYK ones and the added Orange ink.
        Color c1 = new Color(dn, new float[] { 0, 0, 0, 0, 1 }, 1), c2 = new Color(dn, new float[] { 1, 0, 0, 0, 0 }, 1);
        PDFShading pattern = PDFShading.fromGradient(new GradientPaint(0, 0, c1, 100, 0, c2));
        TypedDictionary shading = pattern.getDictionary("Shading");
        assertSame(ColorSpace2.RGB, shading.get("ColorSpace"));
        assertEquals(3, shading.getDictionary("Function").getArray("C0").length());
    }
}
