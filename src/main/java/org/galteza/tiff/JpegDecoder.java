package org.galteza.tiff;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The decoder for JPEG-compressed strips and tiles (Compression 7, and Compression 6
 * with the image stored as one JPEG interchange stream). Each strip is decoded through
 * the JDK's image I/O. The samples come out as stored, with no colour conversion; any
 * chroma sub-sampling is undone by the JPEG decoder. Where the image has JPEGTables, the
 * tables are placed ahead of each strip's data.
 */
final class JpegDecoder extends ImageDecoder {

    private final byte[] tables;

    JpegDecoder(TiffImage image) throws IOException {
        super(image);
        byte[] t = image.getTagBytes(Tag.JPEGTables);
        tables = t != null && t.length > 4 ? t : null;
    }

    InputStream createStream(InputStream in, int width) throws IOException {
        byte[] data = in.readAllBytes();
        in.close();
        if (tables != null && data.length > 2) {
            // tables without their end marker, then the strip without its start marker
            ByteArrayOutputStream out = new ByteArrayOutputStream(tables.length + data.length);
            out.write(tables, 0, tables.length - 2);
            out.write(data, 2, data.length - 2);
            data = out.toByteArray();
        }
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IOException("TIFF: no JPEG decoder available");
        }
        ImageReader reader = readers.next();
        Raster raster;
        try (ImageInputStream iin = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(iin);
            raster = reader.readRaster(0, null);
        } finally {
            reader.dispose();
        }
        int w = raster.getWidth(), h = raster.getHeight(), bands = raster.getNumBands();
        int[] samples = raster.getPixels(raster.getMinX(), raster.getMinY(), w, h, (int[])null);
        byte[] out = new byte[samples.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte)samples[i];
        }
        if (bands != samplesPerPixel) {
            throw new IOException("TIFF: JPEG data has " + bands + " components, expected " + samplesPerPixel);
        }
        return new ByteArrayInputStream(out);
    }
}
