/*
 * Exercises the colour spaces: CMYK to and from sRGB and CIEXYZ, spot colours as tints of a full
 * colour, Lab, and DeviceN spaces that add spot inks to a process base. It also covers the PDF
 * colour space objects made from AWT spaces and palettes, and a stitching PDF function built from
 * dictionaries. Colours are compared as 8-bit sRGB through assertRGB, and components as float
 * arrays with a tolerance.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.color.ColorSpace;

import org.galteza.util.FixedColor;
import org.junit.jupiter.api.Test;

class ColorSpaceJobTest {

    /**
     * Compares the three 8-bit channels with a tolerance of 3 each and names the colour in the
     * failure message.
     */
    private static void assertRGB(int r, int g, int b, Color c) {
        assertArrayEquals(new float[] { r, g, b }, new float[] { c.getRed(), c.getGreen(), c.getBlue() }, 3, c.toString());
    }

    @Test
    void convertsBetweenCmykSpotLabAndSrgb() {
        CMYKColorSpace cmyk = CMYKColorSpace.getInstance();
        assertRGB(255, 255, 255, CMYKColorSpace.WHITE);
        assertRGB(0, 0, 0, CMYKColorSpace.BLACK);
        // Full cyan with no other ink gives no red and full green and blue.
        assertRGB(0, 255, 255, CMYKColorSpace.getColor(1, 0, 0, 0));
        // Going the other way, sRGB red needs full magenta and yellow with no cyan and no black.
        assertArrayEquals(new float[] { 0, 1, 1, 0 }, cmyk.fromRGB(new float[] { 1, 0, 0 }), 0.01f);
        // the CIEXYZ tables agree with the RGB ones
        assertArrayEquals(new float[] { 1, 0, 0 }, CIEXYZConverter.xyzToRgb(cmyk.toCIEXYZ(new float[] { 0, 1, 1, 0 })), 0.02f);

        // A spot colour is a tint between no ink and its full colour
        SpotColorSpace orange = new SpotColorSpace("Orange", CMYKColorSpace.getColor(0, 0.5f, 1, 0));
        // Half tint scales each ink of the full colour by 0.5: magenta goes from 0.5 to 0.25 and
        // yellow from 1 to 0.5.
        assertArrayEquals(new float[] { 0, 0.25f, 0.5f, 0 }, orange.getColor(0.5f).getColorComponents(cmyk, null), 0.02f);
        // From those inks, red = 255·1 = 255, green = 255·0.75 ≈ 191 and blue = 255·0.5 ≈ 128.
        assertRGB(255, 191, 128, orange.getColor(0.5f));

        // Lab: sRGB red and back
        Color red = LabColorSpace.convert(Color.red, LabColorSpace.getInstance());
        // These are the L, a and b components of sRGB red, checked to within 0.5.
        assertArrayEquals(new float[] { 54.3f, 80.8f, 69.9f }, ((FixedColor)red).getColorComponents(null), 0.5f);
        assertRGB(255, 0, 0, red);
        // Both the Lab colour itself and a plain Color made from its packed RGB value come back as
        // red.
        assertRGB(255, 0, 0, new Color(red.getRGB()));
    }

    @Test
    void deviceNMixesSpotInksOverProcessColours() {
        CMYKColorSpace cmyk = CMYKColorSpace.getInstance();
        DeviceNColorSpace.Builder b = new DeviceNColorSpace.Builder(cmyk);
        b.addInk(new SpotColorSpace("Orange", CMYKColorSpace.getColor(0, 0.5f, 1, 0)));
        DeviceNColorSpace dn = b.create();
        // The four process names come first and the added ink follows, so the ink is component 4.
        assertEquals("[Cyan, Magenta, Yellow, Black, Orange]", dn.getNames().toString());
        assertTrue(dn.isProcessComponent(3));
        assertFalse(dn.isProcessComponent(4));
        assertTrue(dn.isSupersetOfFallbackColorSpace());
        // 50% cyan under full orange: the inks add up as coverage
        assertArrayEquals(new float[] { 0.5f, 0.5f, 1, 0 }, dn.toFallback(new float[] { 0.5f, 0, 0, 0, 1 }), 0.001f);
        // A second ink whose name is already in the space is refused.
        assertThrows(IllegalArgumentException.class, () -> b.addInk(new SpotColorSpace("Orange", Color.orange)));
        // a process-named spot must be that process colour
        assertThrows(IllegalArgumentException.class, () -> new SpotColorSpace("Cyan", CMYKColorSpace.getColor(0, 1, 0, 0)));
        // a spot remapped into sRGB keeps its colour
        SpotColorSpace rgbOrange = (SpotColorSpace)dn.getComponentColorSpace(4).remap(ColorSpace.getInstance(ColorSpace.CS_sRGB));
        // Orange's inks 0, 0.5, 1 and 0 give 255, 255·0.5 ≈ 128 and 0 in sRGB.
        assertRGB(255, 128, 0, rgbOrange.getColor());
    }

    @Test
    void writesPdfColorSpaces() {
        // sRGB and the CMYK space map onto the shared RGB and CMYK instances, so the test checks
        // identity rather than equality.
        assertSame(ColorSpace2.RGB, ColorSpace2.fromColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB)));
        assertSame(ColorSpace2.CMYK, ColorSpace2.fromColorSpace(CMYKColorSpace.getInstance()));
        SpotColorSpace spot = new SpotColorSpace("PANTONE Red", Color.red);
        ColorSpace2 sep = ColorSpace2.fromColorSpace(spot);
        assertTrue(sep.hasAlternate());
        // The alternate space stored as the third entry of the definition has three components, as
        // the sRGB red the spot was made from does.
        assertEquals(3, ((ColorSpace2)sep.getDefinition().get(2)).getNumComponents());
        // a two-colour palette of white then black is inverted grey
        ColorSpace2 ix = new ColorSpace2(new byte[] { -1, -1, -1, 0, 0, 0 }, 0, 2, 2, ColorSpace2.RGB);
        // The palette bytes 0xFF, 0xFF, 0xFF and then 0, 0, 0 give white at index 0 and black at
        // index 1.
        assertTrue(ix.isIndexed());
        // Grey that runs from white at index 0 down to black counts as inverted grey, and not as
        // gray-equivalent.
        assertTrue(ix.isInvertedGray());
        assertFalse(ix.isGrayEquivalent());
    }

    @Test
    void stitchingFunctionPicksAndEncodesItsPart() {
        // Builds a type 3 stitching function from two linear type 2 parts split at 0.5, with
        // Encode mapping each half onto 0 to 1. f1 sets no C0 or C1, so the PDF defaults of 0 and
        // 1 make it rise, while f2 falls from 1 to 0.
        TypedDictionary f1 = new TypedDictionary(), f2 = new TypedDictionary(), f = new TypedDictionary();
        for (TypedDictionary d : new TypedDictionary[] { f1, f2 }) {
            d.put("FunctionType", PdfNumber.valueOf(2));
            d.put("Domain", new PdfArray(new float[] { 0, 1 }));
            d.put("N", PdfNumber.valueOf(1));
        }
        f2.put("C0", new PdfArray(new float[] { 1 }));
        f2.put("C1", new PdfArray(new float[] { 0 }));
        f.put("FunctionType", PdfNumber.valueOf(3));
        f.put("Domain", new PdfArray(new float[] { 0, 1 }));
        PdfArray fs = new PdfArray(2);
        fs.add(f1);
        fs.add(f2);
        f.put("Functions", fs);
        f.put("Bounds", new PdfArray(new float[] { 0.5f }));
        f.put("Encode", new PdfArray(new float[] { 0, 1, 0, 1 }));
        PDFFunction fn = PDFFunction.fromDictionary(f);
        // up then down: 0.25 is halfway up the first part, 0.75 halfway down the second
        assertEquals(0.5f, fn.evaluate(new float[] { 0.25f })[0], 0.0001f);
        assertEquals(0.5f, fn.evaluate(new float[] { 0.75f })[0], 0.0001f);
        // At the bound both parts give 1: the first at its end and the second at its start.
        assertEquals(1f, fn.evaluate(new float[] { 0.5f })[0], 0.0001f);
        // inputs are clipped to the Domain
        assertEquals(0f, fn.evaluate(new float[] { 7 })[0], 0.0001f);
        // Only the function type changes here, and fromDictionary refuses type 4 with an
        // IllegalArgumentException.
        f.put("FunctionType", PdfNumber.valueOf(4));
        assertThrows(IllegalArgumentException.class, () -> PDFFunction.fromDictionary(f));
    }
}
