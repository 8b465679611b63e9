/*
 * Wraps each strip's or tile's raw bytes in an LZWInputStream. When the TIFF Predictor tag is 2
 * with 8-bit components, it also wraps them in a PredictorInputStream that undoes horizontal
 * differencing. ImageDecoder calls createStream once per piece.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

/**
 * An LZW decoder.
 */
final class LzwDecoder extends ImageDecoder {
    private final boolean usePredictor;

    /**
     * Create a new LZW Decoder
     */
    LzwDecoder(TiffImage tiff) throws IOException {
        super(tiff);
        // Predictor 2 is accepted only with 8-bit components. Any value above 2 is rejected, and a
        // value of 1 or lower means no predictor.
        int predictor = tiff.getTagInt(Tag.Predictor);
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
        int l = width * samplesPerPixel * image.getTagInt(Tag.RowsPerStrip);
        in = new LZWInputStream(in, 9, (byte)1, l);
        // With separate planes each row holds a single component, so the predictor is told there
        // is one sample per pixel.
        if (usePredictor) {
            in = new PredictorInputStream(in, width, bitsPerComponent, planarSeparate ? 1 : samplesPerPixel);
        }
        return in;
    }
}
