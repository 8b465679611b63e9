/*
 * Checks the TIFF reader and writer against files made by the ImageIO TIFF writer and against
 * small files built byte by byte. rgb() and bilevel() make the test images, expected() turns them
 * into the sample bytes a TIFF stores, and samples() takes the decoded bytes out of a TiffImage,
 * so the two can be compared with assertArrayEquals. imageIO() encodes pages with a chosen
 * compression and tiling. directory() and planarTiff() write a big-endian header and one image
 * directory by hand, for layouts such as separate colour planes and short last strips.
 */
package org.galteza.tiff;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.galteza.util.LZWOutputStream;
import org.junit.jupiter.api.Test;

class TiffTest {

    /**
     * 37 is not a multiple of 8, so each bilevel row ends in a part-filled byte.
     */
    private static final int W = 37, H = 21;

    /**
     * Each channel is a different function of position, so swapped channels or rows show up as
     * mismatches; at x=36, y=20 red, green and blue reach 252, 220 and 168, all below 256, so no
     * channel spills into the next.
     */
    private static BufferedImage rgb() {
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                im.setRGB(x, y, (x * 7 << 16) | (y * 11 << 8) | ((x + y) * 3));
            }
        }
        return im;
    }

    /**
     * The image starts black, which is bit 0 in TYPE_BYTE_BINARY's packed data; pixels where x*y
     * is a multiple of 5, or on the diagonal, become white 1 bits.
     */
    private static BufferedImage bilevel() {
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if ((x * y) % 5 == 0 || x == y) {
                    im.setRGB(x, y, 0xFFFFFF);
                }
            }
        }
        return im;
    }

    /**
     * Every page gets a fresh write param carrying the compression and the optional 64x64 tiling;
     * a null compression leaves the writer's default.
     */
    private static byte[] imageIO(List<BufferedImage> pages, String compression, boolean tiled) throws Exception {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream io = ImageIO.createImageOutputStream(out)) {
            w.setOutput(io);
            // The write-sequence calls put each page in its own image directory of one file, and
            // endWriteSequence runs before the stream is closed.
            w.prepareWriteSequence(null);
            for (BufferedImage im : pages) {
                ImageWriteParam p = w.getDefaultWriteParam();
                if (tiled) {
                    p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setTiling(64, 64, 0, 0);
                }
                if (compression != null) {
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionType(compression);
                }
                w.writeToSequence(new IIOImage(im, null, null), p);
            }
            w.endWriteSequence();
        }
        return out.toByteArray();
    }

    /** The samples of a test image as TIFF stores them */
    private static byte[] expected(BufferedImage im, boolean whiteIsZero) {
        if (im.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            // The raster is already packed one bit per pixel, 5 bytes per 37-pixel row, as TIFF
            // stores bilevel data; it is cloned so the inversion below cannot change the image.
            byte[] b = ((DataBufferByte)im.getRaster().getDataBuffer()).getData().clone();
            for (int i = 0; whiteIsZero && i < b.length; i++) {
                // For WhiteIsZero files every bit is flipped, but the last byte of a row (i % 5 ==
                // 4) holds only 5 pixels in its top bits, so 0xF8 keeps its three padding bits at
                // zero.
                b[i] = (byte)(~b[i] & (i % 5 == 4 ? 0xF8 : 0xFF));
            }
            return b;
        }
        // For TYPE_3BYTE_BGR, getPixels returns R, G, B per pixel, row by row, which is TIFF's
        // chunky RGB order; the cast keeps the low byte.
        int[] px = im.getRaster().getPixels(0, 0, im.getWidth(), im.getHeight(), (int[])null);
        byte[] b = new byte[px.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)px[i];
        }
        return b;
    }

    private static byte[] samples(TiffImage image, boolean colour, boolean alpha) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With true, false the colour samples come out, with false, true the alpha samples, at 3
        // and 1 bytes per pixel as writesPagesAndReadsThemBack shows.
        image.writeSamplesTo(out, colour, alpha);
        return out.toByteArray();
    }

    @Test
    void readsPagesInEachCompression() throws Exception {
        // Each name is paired by index with the compression number the reader must report, for
        // example LZW 5 and PackBits 32773; null must come back as 1.
        String[] compressions = { null, "LZW", "ZLib", "Deflate", "PackBits", "CCITT RLE", "CCITT T.4", "CCITT T.6" };
        int[] numbers = { 1, 5, 8, 32946, 32773, 2, 3, 4 };
        for (int c = 0; c < compressions.length; c++) {
            // The CCITT schemes only code bilevel images, so fax files get two bilevel pages,
            // while the others pair an RGB page with a bilevel one.
            boolean fax = compressions[c] != null && compressions[c].startsWith("CCITT");
            List<BufferedImage> pages = fax ? List.of(bilevel(), bilevel()) : List.of(rgb(), bilevel());
            Tiff tiff = new Tiff(imageIO(pages, compressions[c], false));
            assertEquals(2, tiff.getNumImages());
            for (int i = 0; i < 2; i++) {
                TiffImage image = tiff.getImage(i);
                assertEquals(numbers[c], image.getCompressionType());
                // Bilevel pages may be stored WhiteIsZero (photometric 0), so the expected bits
                // are inverted exactly when the file says so.
                assertArrayEquals(expected(pages.get(i), image.getPhotoMetric() == 0), samples(image, true, false), compressions[c] + " page " + i);
            }
            // A page index past the last gives null instead of throwing.
            assertNull(tiff.getImage(2));
        }
    }

    @Test
    void readsJpegAsRgb() throws Exception {
        // JPEG pages come back with photometric 6 (YCbCr), yet the colour samples must still be
        // RGB.
        TiffImage image = new Tiff(imageIO(List.of(rgb()), "JPEG", false)).getNext();
        assertEquals(6, image.getPhotoMetric());
        byte[] want = expected(rgb(), false), got = samples(image, true, false);
        assertEquals(want.length, got.length);
        for (int i = 0; i < want.length; i++) {
            // JPEG is lossy, so each sample may differ from the source by up to 11 levels.
            assertTrue(Math.abs((want[i] & 0xFF) - (got[i] & 0xFF)) < 12, "sample " + i);
        }
    }

    @Test
    void readsTiledImages() throws Exception {
        // 150x70 in 64x64 tiles gives three tile columns and two tile rows covering 192x128, so
        // the right and bottom tiles hold padding the reader must crop.
        BufferedImage noisy = new BufferedImage(150, 70, BufferedImage.TYPE_3BYTE_BGR);
        java.util.Random r = new java.util.Random(1);
        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 150; x++) {
                // Random(1) makes the noise repeatable; about one pixel in four is random, so the
                // compressed tiles are not trivially regular.
                noisy.setRGB(x, y, r.nextInt(4) == 0 ? r.nextInt() : (x << 16) | (y << 8));
            }
        }
        // the last row and column of tiles reach past the image; inflating gives short reads
        for (String compression : new String[] { "LZW", "Deflate" }) {
            TiffImage image = new Tiff(imageIO(List.of(noisy), compression, true)).getNext();
            assertArrayEquals(expected(noisy, false), samples(image, true, false), compression);
        }
    }

    @Test
    void writesPagesAndReadsThemBack() throws Exception {
        BufferedImage argb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Alpha is x*6 (up to 216) and red y*12 (up to 240), so the alpha differs across
                // the page and is checked pixel by pixel.
                argb.setRGB(x, y, (x * 6 << 24) | (y * 12 << 16) | (x << 8) | 200);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A Tiff built on an output stream writes pages given to addImage, and close() is called
        // before the bytes are read back.
        Tiff writer = new Tiff(out);
        writer.addImage(new TiffImage(argb));
        writer.addImage(new TiffImage(rgb()));
        writer.close();

        Tiff tiff = new Tiff(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, tiff.getNumImages());
        TiffImage first = tiff.getImage(0);
        assertTrue(first.isTranslucent());
        byte[] colour = samples(first, true, false), alpha = samples(first, false, true);
        assertEquals(W * H * 3, colour.length);
        assertEquals(W * H, alpha.length);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int p = y * W + x;
                // The three colour bytes joined as 0xRRGGBB must equal the pixel without its
                // alpha, and the alpha byte must equal its top 8 bits.
                assertEquals(argb.getRGB(x, y) & 0xFFFFFF, (colour[p * 3] & 0xFF) << 16 | (colour[p * 3 + 1] & 0xFF) << 8 | (colour[p * 3 + 2] & 0xFF));
                assertEquals(argb.getRGB(x, y) >>> 24, alpha[p] & 0xFF);
            }
        }
        assertArrayEquals(expected(rgb(), false), samples(tiff.getImage(1), true, false));
        // No resolution was set on the image, yet 72 must be read back.
        assertEquals(72, first.getXResolution());
        // another reader agrees
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        // At (30, 20), on the bottom row, alpha is 180 and red 240, both far from zero.
        assertEquals(argb.getRGB(30, 20), back.getRGB(30, 20));
    }

    @Test
    void undoesHorizontalDifferencing() throws Exception {
        byte[] samples = expected(rgb(), false);
        byte[] diff = samples.clone();
        // Each byte loses the same channel of the pixel to its left, working from the row's right
        // end so each subtrahend is still the original; the red of pixel 2 becomes 14 - 7 = 7, and
        // the first pixel keeps its values.
        for (int y = 0; y < H; y++) {
            for (int i = W * 3 - 1; i >= 3; i--) {
                diff[y * W * 3 + i] -= diff[y * W * 3 + i - 3];
            }
        }
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        try (LZWOutputStream out = new LZWOutputStream(lzw)) {
            out.write(diff);
        }
        // 5 is LZW's compression number as in readsPagesInEachCompression, and Predictor 2 tells
        // the reader to add each left neighbour back after decoding.
        TiffImage image = new TiffImage(lzw.toByteArray(), W, H, 5, 2, new int[] { 8, 8, 8 }, false);
        image.setTagInt(Tag.Predictor, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tiff writer = new Tiff(out);
        writer.addImage(image);
        writer.close();
        assertArrayEquals(samples, samples(new Tiff(out.toByteArray()).getNext(), true, false));
    }

    @Test
    void readsPlanarImageWithShortLastStrips() throws Exception {
        // Three strips of at most 2 rows per plane hold 2, 2 and 1 rows. With 10 entries the
        // directory ends at 8 + 2 + 120 + 4 = 134; the bit counts take 6 bytes, the 9 strip
        // offsets start at 140, the 9 byte counts at 176 (ifdEnd + 42) and the pixel data at 212
        // (ifdEnd + 78).
        int w = 5, h = 5, rps = 2, strips = 3, n = 10, ifdEnd = 8 + 2 + 12 * n + 4;
        // In TIFF, 258 points at the bit counts, 259 = 1 is uncompressed, 262 = 2 is RGB, 273 and
        // 279 point at the strip offsets and byte counts, 278 is rows per strip and 284 = 2 is
        // separate planes.
        int[][] entries = { { 256, 3, 1, w }, { 257, 3, 1, h }, { 258, 3, 3, ifdEnd }, { 259, 3, 1, 1 }, { 262, 3, 1, 2 },
            { 273, 4, 9, ifdEnd + 6 }, { 277, 3, 1, 3 }, { 278, 3, 1, rps }, { 279, 4, 9, ifdEnd + 42 }, { 284, 3, 1, 2 } };
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = directory(bo, entries);
        out.writeShort(8);
        out.writeShort(8);
        out.writeShort(8);
        // The first pass writes each strip's offset and the second its byte count from the same
        // lengths, so the two tables agree; strips go plane by plane.
        for (int pass = 0, pos = ifdEnd + 78; pass < 2; pass++) {
            for (int i = 0; i < 3 * strips; i++) {
                // Strip i % 3 of a plane starts at row (i % 3) * 2, giving lengths of 10, 10 and 5
                // bytes.
                int len = Math.min(rps, h - (i % strips) * rps) * w;
                out.writeInt(pass == 0 ? pos : len);
                pos += len;
            }
        }
        byte[] want = new byte[w * h * 3];
        for (int i = 0; i < want.length; i++) {
            // Since 5 is odd and 75 is below 256, all 75 values differ, so any misplaced byte
            // shows.
            want[i] = (byte)(i * 5);
        }
        // Each plane gets one channel of every pixel, so the reader must re-interleave the planes
        // to match want.
        for (int plane = 0; plane < 3; plane++) {
            for (int p = 0; p < w * h; p++) {
                out.write(want[p * 3 + plane]);
            }
        }
        assertArrayEquals(want, samples(new Tiff(bo.toByteArray()).getNext(), true, false));
    }
    /** Starts a big-endian TIFF with one image directory of these entries (tag, type, count, value) */
    private static DataOutputStream directory(ByteArrayOutputStream bo, int[][] entries) throws Exception {
        DataOutputStream out = new DataOutputStream(bo);
        // "MM" marks big-endian order, 42 is the TIFF magic number, and 8 is the offset of the
        // directory right after this header.
        out.writeBytes("MM");
        out.writeShort(42);
        out.writeInt(8);
        out.writeShort(entries.length);
        for (int[] e : entries) {
            out.writeShort(e[0]);
            out.writeShort(e[1]);
            out.writeInt(e[2]);
            // A SHORT with count 1 sits in the first two bytes of the 4-byte field, so big-endian
            // needs the 16-bit shift.
            out.writeInt(e[1] == 3 && e[2] == 1 ? e[3] << 16 : e[3]);
        }
        // A next-directory offset of 0 ends the chain after one image, and the stream is left at
        // ifdEnd for the caller's out-of-line data.
        out.writeInt(0);
        return out;
    }

    /** A big-endian RGB image with separate planes, uncompressed, one strip or one 16x16 tile per plane */
    private static byte[] planarTiff(int w, int h, int bits, boolean tiled, byte[][] planes) throws Exception {
        // Tiles need 11 entries, as tile width, length, offsets and byte counts replace strip
        // offsets, rows per strip and strip byte counts. Data starts after 6 bytes of bit counts
        // and two 12-byte tables: 164 for strips, 176 for tiles.
        int n = tiled ? 11 : 10, ifdEnd = 8 + 2 + 12 * n + 4, dataStart = ifdEnd + 6 + 24;
        int[] counts = new int[3], offsets = new int[3];
        // The planes go back to back: the update step adds the plane's length to pos before p
        // moves on.
        for (int p = 0, pos = dataStart; p < 3; pos += counts[p++]) {
            offsets[p] = pos;
            counts[p] = planes[p].length;
        }
        int[][] entries = tiled
            ? new int[][] { { 256, 3, 1, w }, { 257, 3, 1, h }, { 258, 3, 3, ifdEnd }, { 259, 3, 1, 1 }, { 262, 3, 1, 2 }, { 277, 3, 1, 3 },
                { 284, 3, 1, 2 }, { 322, 3, 1, 16 }, { 323, 3, 1, 16 }, { 324, 4, 3, ifdEnd + 6 }, { 325, 4, 3, ifdEnd + 18 } }
            : new int[][] { { 256, 3, 1, w }, { 257, 3, 1, h }, { 258, 3, 3, ifdEnd }, { 259, 3, 1, 1 }, { 262, 3, 1, 2 },
                { 273, 4, 3, ifdEnd + 6 }, { 277, 3, 1, 3 }, { 278, 3, 1, h }, { 279, 4, 3, ifdEnd + 18 }, { 284, 3, 1, 2 } };
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = directory(bo, entries);
        for (int i = 0; i < 3; i++) {
            out.writeShort(bits);
        }
        for (int v : offsets) {
            out.writeInt(v);
        }
        for (int v : counts) {
            out.writeInt(v);
        }
        for (byte[] plane : planes) {
            out.write(plane);
        }
        return bo.toByteArray();
    }

    @Test
    void readsPlanarImagesInTilesAndWithSixteenBitSamples() throws Exception {
        // tiled: each plane is one 16x16 tile, of which the image uses the top left 5x3
        int w = 5, h = 3;
        byte[] want = new byte[w * h * 3];
        // Each tile is a full 16x16 though the image uses only 5x3 of it; the rest stays zero.
        byte[][] planes = new byte[3][16 * 16];
        for (int i = 0; i < want.length; i++) {
            want[i] = (byte)(i * 5 + 1);
            int p = i / 3;
            // Sample i belongs to pixel p = i / 3 and plane i % 3, at row p / 5, column p % 5 of
            // the 16-wide tile; for i = 17, p = 5 lands in plane 2 at index 16.
            planes[i % 3][(p / w) * 16 + p % w] = want[i];
        }
        assertArrayEquals(want, samples(new Tiff(planarTiff(w, h, 8, true, planes)).getNext(), true, false), "tiled");
        // 16 bits: each two-byte sample stays whole when the planes are interleaved
        planes = new byte[3][w * h * 2];
        want = new byte[w * h * 6];
        for (int i = 0; i < want.length; i++) {
            want[i] = (byte)(i * 7 + 3);
            int s = i / 2;
            // Byte i is half i % 2 of sample s = i / 2, which goes to plane s % 3 and pixel s / 3;
            // for i = 7, s = 3 lands in plane 0 at index 3, the second byte of pixel 1.
            planes[s % 3][(s / 3) * 2 + i % 2] = want[i];
        }
        assertArrayEquals(want, samples(new Tiff(planarTiff(w, h, 16, false, planes)).getNext(), true, false), "16 bits");
    }
}
