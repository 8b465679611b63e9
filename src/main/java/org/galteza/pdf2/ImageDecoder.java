package org.galteza.pdf2;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Decodes a compressed image (a JPEG file, or any format javax.imageio reads) to its samples,
 * for images whose compressed form can't be embedded as it is.
 */
final class ImageDecoder {

    private ImageDecoder() {
    }

    /**
     * Read the first image from the input and write its samples to the output: one byte per
     * component, components interleaved, rows from the top. 8-bit grey images give one
     * component, other images three (RGB). Four-component images give CMYK: a JPEG written by Adobe
     * software (with an APP14 "Adobe" marker) stores CMYK inverted, and YCCK when its
     * transform is 2; both are turned back into plain CMYK.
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
                reader.setInput(iin, false, false);
                Raster raster = reader.canReadRaster() ? reader.readRaster(0, null) : null;
                if (raster != null && raster.getNumBands() == 4) {
                    writeCMYK(raster, adobeTransform(reader.getImageMetadata(0)), out);
                } else {
                    writeImage(reader.read(0), out);
                }
            } finally {
                reader.dispose();
            }
        } finally {
            iin.close();
        }
    }

    /** Return the transform of the APP14 Adobe marker, or -1 if there is none */
    private static int adobeTransform(IIOMetadata metadata) {
        if (metadata == null || !"javax_imageio_jpeg_image_1.0".equals(metadata.getNativeMetadataFormatName())) {
            return -1;
        }
        return findAdobe(metadata.getAsTree("javax_imageio_jpeg_image_1.0"));
    }

    private static int findAdobe(Node node) {
        if ("app14Adobe".equals(node.getNodeName())) {
            Node t = node.getAttributes().getNamedItem("transform");
            return t == null ? 0 : Integer.parseInt(t.getNodeValue());
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            int t = findAdobe(c);
            if (t >= 0) {
                return t;
            }
        }
        return -1;
    }

    private static void writeCMYK(Raster raster, int adobe, OutputStream out) throws IOException {
        int w = raster.getWidth(), h = raster.getHeight();
        int[] row = new int[w * 4];
        byte[] b = new byte[w * 4];
        for (int y = 0; y < h; y++) {
            raster.getPixels(raster.getMinX(), raster.getMinY() + y, w, 1, row);
            for (int i = 0; i < row.length; i += 4) {
                int c = row[i], m = row[i + 1], ye = row[i + 2], k = row[i + 3];
                if (adobe == 2) {
                    // YCC to RGB, which for YCCK is the inverse of the stored (inverted) CMY, so
                    // the CMY itself; only K is stored inverted
                    float yy = c, cb = m - 128, cr = ye - 128;
                    c = clamp(yy + 1.402f * cr);
                    m = clamp(yy - 0.344136f * cb - 0.714136f * cr);
                    ye = clamp(yy + 1.772f * cb);
                    k = 255 - k;
                } else if (adobe >= 0) {
                    c = 255 - c;
                    m = 255 - m;
                    ye = 255 - ye;
                    k = 255 - k;
                }
                b[i] = (byte) c;
                b[i + 1] = (byte) m;
                b[i + 2] = (byte) ye;
                b[i + 3] = (byte) k;
            }
            out.write(b);
        }
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    private static void writeImage(BufferedImage image, OutputStream out) throws IOException {
        int w = image.getWidth(), h = image.getHeight();
        if (image.getColorModel().getNumColorComponents() == 1 && image.getColorModel().getComponentSize(0) == 8) {
            Raster raster = image.getRaster();
            int[] row = new int[w];
            byte[] b = new byte[w];
            for (int y = 0; y < h; y++) {
                raster.getSamples(raster.getMinX(), raster.getMinY() + y, w, 1, 0, row);
                for (int x = 0; x < w; x++) {
                    b[x] = (byte) row[x];
                }
                out.write(b);
            }
            return;
        }
        int[] argb = new int[w];
        byte[] b = new byte[w * 3];
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, argb, 0, w);
            for (int x = 0, i = 0; x < w; x++) {
                int p = argb[x];
                b[i++] = (byte) (p >> 16);
                b[i++] = (byte) (p >> 8);
                b[i++] = (byte) p;
            }
            out.write(b);
        }
    }
}
