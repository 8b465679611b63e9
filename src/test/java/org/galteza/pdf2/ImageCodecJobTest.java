/*
 * Checks the image codecs against images made by the JDK's ImageIO: JPEG through DctDecodeStream,
 * JPEG 2000 through JPXInputStream, including a truncated file and a skip across tile rows, and
 * the output of JpegOutputStream read back by ImageIO and, for CMYK, by ImageDecoder. Test images
 * are solid fills, and readAll requires each decoder to give exactly the expected number of bytes.
 * The JPEG 2000 tests need an ImageIO writer for that format.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class ImageCodecJobTest {

    private static BufferedImage image(int type, Color c) {
        // Every test image is 16 × 8 pixels of one colour, so any pixel can be sampled.
        BufferedImage img = new BufferedImage(16, 8, type);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 16, 8);
        g.dispose();
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out), format);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in, int len) throws Exception {
        // Asking for one byte more than expected shows whether data is left over: getting exactly
        // len bytes means the stream ended there.
        byte[] b = in.readNBytes(len + 1);
        in.close();
        assertEquals(len, b.length);
        return b;
    }

    @Test
    void decodesJpegThroughDctDecodeStream() throws Exception {
        byte[] jpeg = encode(image(BufferedImage.TYPE_INT_RGB, new Color(200, 40, 90)), "jpeg");
        // Width 16, height 8 and 3 components give 16 × 8 × 3 = 384 bytes of RGB.
        byte[] rgb = readAll(new DctDecodeStream(new ByteArrayInputStream(jpeg), 16, 8, 3, 1), 16 * 8 * 3);
        // JPEG is lossy, so each channel may be off by 6, and the grey check allows 3 around
        // Color.gray's 128.
        assertArrayEquals(new float[] { 200, 40, 90 }, new float[] { rgb[0] & 255, rgb[1] & 255, rgb[2] & 255 }, 6);
        byte[] gray = readAll(new DctDecodeStream(new ByteArrayInputStream(encode(image(BufferedImage.TYPE_BYTE_GRAY, Color.gray), "jpeg")), 16, 8, 1, 0), 16 * 8);
        assertEquals(128, gray[100] & 255, 3);
    }

    @Test
    void decodesJpeg2000ThroughJPXInputStream() throws Exception {
        byte[] jp2 = encode(image(BufferedImage.TYPE_3BYTE_BGR, new Color(10, 200, 60)), "jpeg2000");
        InputStream in = JPXInputStream.openDecoder(new ByteArrayInputStream(jp2), jp2.length);
        // openDecoder returns some InputStream, and the message names its class when it is not a
        // JPXInputStream.
        assertTrue(in instanceof JPXInputStream, in.getClass().getName());
        JPXInputStream jpx = (JPXInputStream)in;
        assertEquals(16, jpx.getWidth());
        assertEquals(3, jpx.getNumComponents());
        assertTrue(jpx.isBaseline(null));
        byte[] rgb = readAll(jpx, 16 * 8 * 3);
        // Bytes 3 to 5 are the second pixel, one RGB triple in.
        assertArrayEquals(new float[] { 10, 200, 60 }, new float[] { rgb[3] & 255, rgb[4] & 255, rgb[5] & 255 }, 3);
    }

    @Test
    void damagedJpeg2000LeavesTheDecoderForLaterImages() throws Exception {
        byte[] jp2 = encode(image(BufferedImage.TYPE_3BYTE_BGR, new Color(10, 200, 60)), "jpeg2000");
        // Only the first 20 bytes are kept, so the codestream is cut short and the first read must
        // fail.
        byte[] cut = java.util.Arrays.copyOf(jp2, 20);
        assertThrows(Exception.class, () -> JPXInputStream.openDecoder(new ByteArrayInputStream(cut), cut.length).read());
        // Decoding a whole file right after the failure shows the decoder still works for the next
        // image.
        InputStream in = JPXInputStream.openDecoder(new ByteArrayInputStream(jp2), jp2.length);
        assertTrue(in instanceof JPXInputStream, in.getClass().getName());
        byte[] rgb = readAll(in, 16 * 8 * 3);
        assertArrayEquals(new float[] { 10, 200, 60 }, new float[] { rgb[0] & 255, rgb[1] & 255, rgb[2] & 255 }, 3);
    }

    @Test
    void skipIntoTheNextJpeg2000TileRowLandsWhereItSays() throws Exception {
        BufferedImage img = image(BufferedImage.TYPE_3BYTE_BGR, new Color(10, 200, 60));
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(200, 20, 100));
        // The second colour covers x 2 to 15 and y 4 to 7, so the first two pixels of the lower
        // rows keep the first colour.
        g.fillRect(2, 4, 14, 4);
        g.dispose();
        // tiles of 16 x 4, so the image decodes as two strips of 192 bytes
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg2000").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
        // Tiles 16 wide and 4 high give two tile rows, each 16 × 4 × 3 = 192 bytes.
        p.setTiling(16, 4, 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        w.setOutput(ios);
        w.write(null, new IIOImage(img, null, null), p);
        ios.close();
        byte[] jp2 = out.toByteArray();
        InputStream in = JPXInputStream.openDecoder(new ByteArrayInputStream(jp2), jp2.length);
        in.readNBytes(3);
        // from byte 3 to byte 195, the second pixel of the second strip
        assertEquals(192, in.skip(192));
        // What remains is 384 − 195 = 189 bytes.
        byte[] rest = readAll(in, 16 * 8 * 3 - 195);
        assertArrayEquals(new float[] { 10, 200, 60, 200, 20, 100 }, new float[] { rest[0] & 255, rest[1] & 255, rest[2] & 255, rest[3] & 255, rest[4] & 255, rest[5] & 255 }, 3);
    }

    @Test
    void writesJpegWithJpegOutputStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 × 2 image of 3 components, which eight 3-byte writes fill.
        JpegOutputStream jpeg = new JpegOutputStream(out, 4, 2, 3, 90);
        for (int i = 0; i < 8; i++) jpeg.write(new byte[] { (byte)250, 20, 20 });
        jpeg.close();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(4, img.getWidth());
        Color c = new Color(img.getRGB(1, 1));
        // A lossy round trip, so each channel may be off by 8.
        assertArrayEquals(new float[] { 250, 20, 20 }, new float[] { c.getRed(), c.getGreen(), c.getBlue() }, 8);
    }

    @Test
    void decodesCmykJpegFromJpegOutputStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 × 8 image of 4 components, which 64 4-byte writes fill.
        JpegOutputStream jpeg = new JpegOutputStream(out, 8, 8, 4, 100);
        for (int i = 0; i < 64; i++) jpeg.write(new byte[] { 0, 60, 120, (byte)180 });
        jpeg.close();
        ByteArrayOutputStream cmyk = new ByteArrayOutputStream();
        ImageDecoder.decode(new ByteArrayInputStream(out.toByteArray()), cmyk);
        byte[] b = cmyk.toByteArray();
        // Bytes 36 to 39 are the tenth pixel's four components (9 × 4 = 36), each within 4 of what
        // was written.
        assertArrayEquals(new float[] { 0, 60, 120, 180 }, new float[] { b[36] & 255, b[37] & 255, b[38] & 255, b[39] & 255 }, 4);
    }
}
