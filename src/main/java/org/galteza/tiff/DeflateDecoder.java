/*
 * Wraps each strip's or tile's raw bytes in a Deflate inflater. When the TIFF Predictor tag is 2
 * with 8-bit components, it also wraps them in a PredictorInputStream that undoes horizontal
 * differencing. ImageDecoder calls createStream once per piece.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * A Deflate decoder.
 */
final class DeflateDecoder extends ImageDecoder {
    private final boolean usePredictor;

    /**
     * Create a new DeflateDecoder
     */
    DeflateDecoder(TiffImage image) throws IOException {
        super(image);
        // Predictor 2 is accepted only with 8-bit components. Any value above 2 is rejected, and a
        // value of 1 or lower means no predictor.
        int predictor = image.getTagInt(Tag.Predictor);
        if (predictor==2 && bitsPerComponent==8) {
            usePredictor = true;
        } else if (predictor==2) {
            throw new IOException("TIFF: Predictor for BPP!=8 not implemented");
        } else if (predictor>2) {
            throw new IOException("TIFF: Predictor "+predictor+" not implemented");
        } else {
            usePredictor = false;
        }
    }

    InputStream createStream(InputStream in, int width) throws IOException {
        in = new InflaterInputStream(in);
        // With separate planes a row holds one component per pixel, so the predictor is told there
        // is one sample per pixel.
        if (usePredictor) {
            in = new PredictorInputStream(in, width, bitsPerComponent, planarSeparate ? 1 : samplesPerPixel);
        }
        return in;
    }
}
