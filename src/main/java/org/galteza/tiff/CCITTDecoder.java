package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CCITTInputStream;

/**
 * The decoder for CCITT fax strips and tiles: modified Huffman (Compression 2), T.4
 * (Compression 3) and T.6 (Compression 4). Samples come out with 1 for black if the
 * image is WhiteIsZero (PhotometricInterpretation 0), and 0 for black otherwise.
 */
final class CCITTDecoder extends ImageDecoder {

    private final int compression, t4options;
    private final boolean lsbFirst, blackIs1;

    CCITTDecoder(TiffImage image) throws IOException {
        super(image);
        if (bitsPerComponent != 1 || samplesPerPixel != 1) {
            throw new IOException("TIFF: CCITT compression needs 1 bit per pixel");
        }
        compression = image.getCompressionType();
        t4options = image.getTagInt(Tag.T4Options);
        lsbFirst = image.getTagInt(Tag.FillOrder) == 2;
        blackIs1 = image.getPhotoMetric() == 0;
    }

    InputStream createStream(InputStream in, int width) {
        if (compression == 4) {
            return new CCITTInputStream(in, width, true, false, false, lsbFirst, blackIs1);
        } else if (compression == 3) {
            return new CCITTInputStream(in, width, false, (t4options & 4) != 0, (t4options & 1) != 0, lsbFirst, blackIs1);
        } else {
            return new CCITTInputStream(in, width, false, true, false, lsbFirst, blackIs1);
        }
    }
}
