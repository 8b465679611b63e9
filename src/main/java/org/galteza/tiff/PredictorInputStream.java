package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ResettableFilterInputStream;

/**
 * Undoes TIFF horizontal differencing (Predictor 2) on 8-bit samples: each sample is
 * stored as its difference from the same sample of the pixel to its left, row by row.
 */
class PredictorInputStream extends InputStream {

    private InputStream in;
    private final int spp;
    private final byte[] row;
    private int pos, len;

    /**
     * @param in the stream of differences
     * @param width the number of pixels in a row
     * @param bpc the bits per sample (8)
     * @param spp the samples per pixel
     */
    PredictorInputStream(InputStream in, int width, int bpc, int spp) {
        this.in = in;
        this.spp = spp;
        this.row = new byte[(width * bpc * spp + 7) / 8];
    }

    /**
     * Return true if {@link #reset} can start this stream on new data: that is, if the
     * stream it reads from can be reset too.
     */
    boolean isResettable() {
        return in instanceof ResettableFilterInputStream;
    }

    /**
     * Start again at the first row of a new strip or tile, resetting the stream read from.
     */
    void reset(InputStream newin) {
        ((ResettableFilterInputStream)in).reset(newin);
        pos = len = 0;
    }

    private boolean fill() throws IOException {
        len = 0;
        while (len < row.length) {
            int n = in.read(row, len, row.length - len);
            if (n < 0) {
                break;
            }
            len += n;
        }
        for (int i = spp; i < len; i++) {
            row[i] += row[i - spp];
        }
        pos = 0;
        return len > 0;
    }

    public int read() throws IOException {
        if (pos == len && !fill()) {
            return -1;
        }
        return row[pos++] & 0xFF;
    }

    public int read(byte[] buf, int off, int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (pos == len && !fill()) {
            return -1;
        }
        n = Math.min(n, len - pos);
        System.arraycopy(row, pos, buf, off, n);
        pos += n;
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
