package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.RLEInputStream;

/**
 * The decoder for PackBits strips and tiles (Compression 32773).
 */
final class PackBitsDecoder extends ImageDecoder {

    PackBitsDecoder(TiffImage image) throws IOException {
        super(image);
    }

    InputStream createStream(InputStream in, int width) {
        return new RLEInputStream(in);
    }
}
