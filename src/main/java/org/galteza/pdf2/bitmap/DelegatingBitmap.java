/*
 * Forwards the Bitmap queries and stream calls to a wrapped source, so subclasses override only
 * what they change. When needsConversion() returns true, which is the default, getDataBuffer hides
 * the source's buffer, and bulk read and skip are built from single read() calls so an overridden
 * read() sees every byte. When it returns false, these calls pass straight to the source.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

/**
 * A simple class that delegates most calls to another Bitmap.
 */
public class DelegatingBitmap extends BitmapStream {
    protected final Bitmap source;

    /**
     * Create a Bitmap that delegates to the given source
     */
    public DelegatingBitmap(Bitmap source) {
        this.source = source;
    }

    public DataBuffer getDataBuffer() {
        if (needsConversion()) {
            return null;
        }
        return source.getDataBuffer();
    }

    public int getBitsPerComponent() {
        return source.getBitsPerComponent();
    }

    public int getNumComponents() {
        return source.getNumComponents();
    }

    public int getWidth() {
        return source.getWidth();
    }

    public int getHeight() {
        return source.getHeight();
    }

    public int getRowSpan() {
        // Computed from this bitmap's own values rather than taken from the source, rounding bits
        // up to whole bytes: width 10, 3 components and 8 bits give (240 + 7) >> 3 = 30, while
        // width 3, 1 component and 1 bit give 1.
        return (getWidth() * getNumScanComponents() * getBitsPerComponent() + 7) >> 3;
    }

    public boolean isAlpha() {
        return source.isAlpha();
    }

    public boolean isAlphaPremultiplied() {
        return source.isAlphaPremultiplied();
    }

    public boolean isIndexed() {
        return source.isIndexed();
    }

    public int getIndexSize() {
        if (!isIndexed()) {
            throw new IllegalStateException("not indexed");
        }
        return source.getIndexSize();
    }

    public int getIndexComponent(int index, int component) {
        if (!isIndexed()) {
            throw new IllegalStateException("not indexed");
        }
        return source.getIndexComponent(index, component);
    }

    public ColorSpace getColorSpace() {
        return source.getColorSpace();
    }

    public int read() throws IOException {
        return source.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            // A zero length is refused with an Error rather than answered with 0.
            throw new Error();
        }
        if (needsConversion()) {
            int n = 0, v;
            while (n < len && (v = read()) >= 0) {
                buf[off + (n++)] = (byte)v;
            }
            // Returns -1 only when nothing was read, as the InputStream contract asks.
            return (n == 0 && len > 0) ? -1 : n;
        }
        return source.read(buf, off, len);
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() throws IOException {
        return source.available();
    }

    public long skip(long n) throws IOException {
        if (needsConversion()) {
            int m = 0;
            // Counts the bytes consumed through read(), stopping early at end of data.
            while ((m < n) && (read() >= 0)) {
                m++;
            }
            return m;
        }
        return source.skip(n);
    }

    public void mark(int readlimit) {
    }

    public void reset() throws IOException {
        // Mark is ignored and reset always fails, matching markSupported() returning false.
        throw new IOException();
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Return true if data must be read byte by byte through {@link #read()}
     * rather than passed straight from the source.
     */
    protected boolean needsConversion() {
        return true;
    }

    public BufferedImage getBufferedImage(ColorSpace colorspace) throws IOException {
        // No image is built at this level, so null is returned.
        return null;
    }

    public void setTargetSize(int width, int height) throws IOException {
        source.setTargetSize(width, height);
    }

    public boolean isDamaged() {
        return source.isDamaged();
    }
}
