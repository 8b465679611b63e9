package org.galteza.pdf2;

import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes a compressed image (a JPEG or JPEG 2000 file, or any format javax.imageio reads) to
 * its raw samples, for images whose compressed form can't be embedded as it is.
 */
final class ImageDecoder {

    private ImageDecoder() {
    }

    /**
     * Read the first image from the input and write its samples to the output: one byte per
     * component of 8 bits, components interleaved, rows from the top. The samples are written
     * as stored, with no colour conversion.
     * @throws IOException if no installed reader reads the image
     */
    static void decode(InputStream in, OutputStream out) throws IOException {
        ImageInputStream iin = ImageIO.createImageInputStream(in);
        if (iin == null) {
            throw new IOException("Can't read image");
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iin);
            if (!readers.hasNext()) {
                throw new IOException("No reader for image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(iin, true, true);
                Raster raster = reader.canReadRaster() ? reader.readRaster(0, null) : reader.read(0).getRaster();
                int w = raster.getWidth(), h = raster.getHeight(), n = raster.getNumBands();
                int x0 = raster.getMinX(), y0 = raster.getMinY();
                int[] row = new int[w * n];
                byte[] b = new byte[w * n];
                for (int y = 0; y < h; y++) {
                    raster.getPixels(x0, y0 + y, w, 1, row);
                    for (int i = 0; i < row.length; i++) {
                        b[i] = (byte) row[i];
                    }
                    out.write(b);
                }
            } finally {
                reader.dispose();
            }
        } finally {
            iin.close();
        }
    }
}
