package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * The decoder for uncompressed strips and tiles (Compression 1).
 */
final class UncompressedDecoder extends ImageDecoder {

    UncompressedDecoder(TiffImage image) throws IOException {
        super(image);
    }

    InputStream createStream(InputStream in, int width) {
        return in;
    }
}
