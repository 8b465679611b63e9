/*
 * Converts interleaved YCbCr bytes from the source stream into RGB bytes, optionally followed by
 * an alpha byte, one byte per read; each pixel is converted once into a buffer and then handed out
 * byte by byte.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

class YCbCrInputStream extends InputStream {

    private InputStream			source;
    private double[]			coefficients;
    private boolean				hasAlpha;
    private int[]				pixel;
    private int					pixelIndex;

    YCbCrInputStream(InputStream source, boolean hasAlpha, double[] coefficients) {
        this.source = source;
        this.coefficients=coefficients;
        this.hasAlpha = hasAlpha;

        this.pixel = new int[hasAlpha ? 4 : 3];
    }

    @Override
    public int read() throws IOException {
        // A new pixel is read only when the index returns to the start of the buffer.
        if ((pixelIndex % pixel.length)==0) {
            int y = source.read();
            if (y<0) {
                return -1;
            }
            int cb = source.read()-128;
            int cr = source.read()-128;
            // Red depends only on Cr and blue only on Cb; green subtracts both, scaled by
            // coefficients[1]. For example, y=100 with cb=cr=0 gives 100 for all three.
            pixel[0] = (int)Math.max(Math.min(255,  y                                                                                   +     (2-2*coefficients[0])*cr), 0);
            pixel[1] = (int)Math.max(Math.min(255,  y - coefficients[2]*cb*(2-2*coefficients[2])/coefficients[1] - coefficients[0]*cr*(2-2*coefficients[0])/coefficients[1]), 0);
            pixel[2] = (int)Math.max(Math.min(255,  y +     (2-2*coefficients[2])*cb), 0);
            if (hasAlpha) {
                // The alpha byte is passed through unchanged.
                pixel[3] = source.read();
            }
        }
        return pixel[pixelIndex++ % pixel.length];
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
