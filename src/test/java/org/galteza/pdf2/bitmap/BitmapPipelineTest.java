package org.galteza.pdf2.bitmap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BitmapPipelineTest {

    private static Bitmap bmp() throws Exception {
        return bmp(0xFF0000, 0, 0, 0, 0, 0, 0, 0xFFFFFF);
    }

    // a 4x2 BMP of the given pixels
    private static Bitmap bmp(int... rgb) throws Exception {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR);
        img.setRGB(0, 0, 4, 2, rgb, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, "bmp", out));
        return new BmpBitmap(new ByteArrayInputStream(out.toByteArray()));
    }

    // The samples of pixels a and b of a bitmap of n components and 4 (or 8) pixels per row
    private static int[] pixels(Bitmap bm, int n, int a, int b) throws Exception {
        byte[] px = new byte[bm.getWidth() * bm.getHeight() * n];
        for (int off = 0, l; off < px.length; off += l) {
            assertTrue((l = bm.read(px, off, px.length - off)) > 0);
        }
        int[] out = new int[n * 2];
        for (int i = 0; i < n; i++) {
            out[i] = px[a * n + i] & 255;
            out[n + i] = px[b * n + i] & 255;
        }
        return out;
    }

    @Test
    void readsConvertsTintsAndMasksABmp() throws Exception {
        Bitmap bmp = bmp();
        assertEquals(4, bmp.getWidth());
        assertEquals(3, bmp.getNumComponents());
        BufferedImage img = bmp.getBufferedImage();
        assertEquals(0xFF0000, img.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(3, 1) & 0xFFFFFF);

        // to grey, then tinted from blue (black) to yellow (white); filters are read as streams
        Bitmap gray = ColorSpaceConverter.convert(bmp(), ColorSpace.getInstance(ColorSpace.CS_GRAY), 0, false);
        assertEquals(1, gray.getNumComponents());
        assertArrayEquals(new int[] { 0, 0, 255, 255, 255, 0 }, pixels(TintImage.tint(gray, Color.blue, Color.yellow), 3, 1, 7));

        // the grey as palette indices, de-indexed to RGB
        Bitmap indexed = IndexPalette.fromGray(ColorSpaceConverter.convert(bmp(), ColorSpace.getInstance(ColorSpace.CS_GRAY), 0, false), true);
        assertTrue(indexed.isIndexed());
        assertArrayEquals(new int[] { 0, 0, 0, 255, 255, 255 }, pixels(DeIndexStream.create(indexed), 3, 1, 7));

        // the grey as a soft mask: only the white pixel is opaque
        Bitmap masked = SoftAlpha.addAlpha(bmp(), ColorSpaceConverter.convert(bmp(), ColorSpace.getInstance(ColorSpace.CS_GRAY), 0, false));
        assertTrue(masked.isAlpha());
        assertArrayEquals(new int[] { 0, 0, 0, 0, 255, 255, 255, 255 }, pixels(masked, 4, 1, 7));

        // scaled up twice and read through the converter to sRGB
        Bitmap big = RgbConverter.convert(ScaleUp.scaleUp(bmp(), 8, 4), ColorSpace.getInstance(ColorSpace.CS_sRGB), 0, false);
        assertEquals(8, big.getWidth());
        assertArrayEquals(new int[] { 255, 0, 0, 0, 0, 0 }, pixels(big, 3, 9, 2));
    }

    @Test
    void premultiplyingGreyKeepsItsLookupTable() throws Exception {
        // two white pixels, the first half transparent: the second must stay white
        ColorSpace gray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        Bitmap main = ColorSpaceConverter.convert(bmp(-1, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        Bitmap mask = ColorSpaceConverter.convert(bmp(0x808080, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        Bitmap rgb = RgbConverter.convert(SoftAlpha.addAlpha(main, mask), ColorSpace.getInstance(ColorSpace.CS_sRGB), 0, true, true);
        int[] px = pixels(rgb, 4, 0, 1);
        assertTrue(px[3] > 0 && px[3] < 255);
        // white premultiplied by alpha a is a
        assertArrayEquals(new int[] { px[3], px[3], px[3], px[3], 255, 255, 255, 255 }, px);
    }

    @Test
    void convertsPremultipliedAlphaToAndFromAnotherSpace() throws Exception {
        // two white pixels, the first half transparent
        ColorSpace gray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        ColorSpace srgb = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        Bitmap main = ColorSpaceConverter.convert(bmp(-1, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        Bitmap mask = ColorSpaceConverter.convert(bmp(0x808080, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        // grey with alpha to premultiplied sRGB: white premultiplied by alpha a is a
        int[] px = pixels(ColorSpaceConverter.convert(SoftAlpha.addAlpha(main, mask), srgb, 0, true), 4, 0, 1);
        int a = px[3];
        assertTrue(a > 0 && a < 255);
        assertArrayEquals(new int[] { a, a, a, a, 255, 255, 255, 255 }, px);
        // premultiplied sRGB back to plain grey: the half transparent pixel is white again
        main = ColorSpaceConverter.convert(bmp(-1, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        mask = ColorSpaceConverter.convert(bmp(0x808080, -1, 0, 0, 0, 0, 0, 0), gray, 0, false);
        Bitmap premultiplied = RgbConverter.convert(SoftAlpha.addAlpha(main, mask), srgb, 0, true, true);
        px = pixels(ColorSpaceConverter.convert(premultiplied, gray, 0, false), 2, 0, 1);
        assertEquals(255, px[0], 2);
        assertEquals(a, px[1]);
        assertEquals(255, px[2], 2);
        assertEquals(255, px[3]);
    }

    @Test
    void greyPaletteWithoutRgbKeepsItsLightEntries() throws Exception {
        // the grey as palette indices into a grey palette, tinted from grey (black) to white
        Bitmap indexed = IndexPalette.fromGray(ColorSpaceConverter.convert(bmp(), ColorSpace.getInstance(ColorSpace.CS_GRAY), 0, false), false);
        int[] px = pixels(DeIndexStream.create(TintImage.tint(indexed, Color.gray, Color.white)), 3, 1, 7);
        assertArrayEquals(new int[] { 128, 128, 128, 255, 255, 255 }, px);
    }

    @Test
    void decodeStartsEachPaddedRowAtItsFirstComponent() throws Exception {
        // one 4-bit RGB pixel a row, 12 bits padded to 2 bytes: rows start mid-way through a
        // 3-byte group of two pixels
        Bitmap nibbles = new DelegatingBitmap(bmp()) {
            public int getBitsPerComponent() { return 4; }
            public int getWidth() { return 1; }
        };
        // green inverted: bytes FF 00 | 00 read as F0 00 | 0F
        Bitmap decoded = DecodeStream.create(nibbles, new float[] { 0, 1, 1, 0, 0, 1 });
        assertArrayEquals(new int[] { 0xF0, 0x00, 0x0F }, new int[] { decoded.read(), decoded.read(), decoded.read() });
    }
}
