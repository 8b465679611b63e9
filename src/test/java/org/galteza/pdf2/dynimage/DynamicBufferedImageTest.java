/*
 * Draws process and spot colours through the Graphics2D of a DynamicBufferedImage built on a
 * CMYK-based DeviceN colour space, then reads the result back by ink name. The first test checks
 * that a new spot colour grows the ink list, that an sRGB-defined ink is remapped into CMYK, and
 * what each channel and the composite RGB hold. The other two tests check that the alpha band,
 * kept after every ink, comes out right for translucent and opaque fills.
 */
package org.galteza.pdf2.dynimage;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.Raster;
import java.util.Arrays;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.SpotColorSpace;
import org.junit.jupiter.api.Test;

class DynamicBufferedImageTest {

    @Test
    void drawsSpotAndProcessColoursIntoTheirInks() {
        DeviceNColorSpace cs = new DeviceNColorSpace.Builder(CMYKColorSpace.getInstance()).create();
        // Ten by four pixels: columns 0 to 4 get the cyan fill and columns 5 to 9 the orange one.
        DynamicBufferedImage img = new DynamicBufferedImage(cs, 10, 4);
        // the last colour component is one too
        assertTrue(img.isProcessComponent(3));
        assertFalse(img.isProcessComponent(4));
        Graphics2D g = img.createGraphics();
        g.setColor(CMYKColorSpace.getColor(1, 0, 0, 0));
        g.fillRect(0, 0, 5, 4);
        // a spot colour not yet in the image adds its ink
        g.setColor(new SpotColorSpace("Orange", CMYKColorSpace.getColor(0, 0.5f, 1, 0)).getColor(0.6f));
        g.fillRect(5, 0, 5, 4);
        g.dispose();
        // Orange is inserted before ALPHA, so the alpha band stays the last band.
        assertEquals(Arrays.asList("Cyan", "Magenta", "Yellow", "Black", "Orange", DynamicBufferedImage.ALPHA), img.getNames());
        assertFalse(img.isProcessComponent(4));
        // an ink defined over sRGB is remapped into the image's CMYK
        img.addInk(new SpotColorSpace("Leaf", new java.awt.Color(0, 160, 0)));
        DeviceNColorSpace now = img.getDeviceNColorSpace();
        assertSame(CMYKColorSpace.getInstance(), now.getComponentColorSpace(5).getFallbackColorSpace());
        java.awt.Color leaf = now.getComponentColorSpace(5).getColor();
        assertTrue(leaf.getGreen() > 130 && leaf.getRed() < 50 && leaf.getBlue() < 50, leaf.toString());

        // Each requested name gives a one-band image whose samples are that ink's coverage; the
        // full cyan fill reads 255.
        Raster cyan = img.getChannelImage(Arrays.asList("Cyan")).getRaster();
        Raster orange = img.getChannelImage(Arrays.asList("Orange")).getRaster();
        assertEquals(255, cyan.getSample(2, 2, 0));
        assertEquals(0, cyan.getSample(7, 2, 0));
        assertEquals(0, orange.getSample(2, 2, 0));
        // The tint of 0.6 gives 0.6 × 255 = 153, with a tolerance of 1.
        assertEquals(153, orange.getSample(7, 2, 0), 1);
        // the composite colour shows the orange ink
        java.awt.Color c = new java.awt.Color(img.getRGB(7, 2));
        assertEquals(255, c.getRed(), 2);
        assertEquals(178, c.getGreen(), 3);
    }

    @Test
    void translucentPaintSetsAlphaOnce() {
        DynamicBufferedImage img = new DynamicBufferedImage(new DeviceNColorSpace.Builder(CMYKColorSpace.getInstance()).create(), 4, 4);
        Graphics2D g = img.createGraphics();
        // The fifth argument is alpha 0.5.
        g.setColor(CMYKColorSpace.getColor(1, 0, 0, 0, 0.5f));
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        // each of the four inks shares the alpha channel, which must be composited once only
        assertEquals(128, img.getRaster().getSample(1, 1, 4), 1);
        // The cyan band keeps the full ink value, and the translucency is carried by alpha alone.
        assertEquals(255, img.getRaster().getSample(1, 1, 0));
    }

    @Test
    void processFillStaysOpaqueBesideASpotInk() {
        DynamicBufferedImage img = new DynamicBufferedImage(new DeviceNColorSpace.Builder(CMYKColorSpace.getInstance()).create(), 4, 4);
        // Adding Orange before drawing makes it band 4 and moves alpha to band 5.
        img.addInk(new SpotColorSpace("Orange", CMYKColorSpace.getColor(0, 0.5f, 1, 0)));
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        assertEquals(255, img.getRaster().getSample(1, 1, 5));
        // Band 1 is magenta, which an sRGB red fill drives high.
        assertTrue(img.getRaster().getSample(1, 1, 1) > 200);
    }
}
