package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.CMYKColorSpace;

/**
 * This abstract superclass provides methods to stream the data
 * from the {@code Bitmap} interface, making {@code Bitmap} usable
 * as an {@code InputStream}.
 */
public abstract class BitmapStream extends InputStream implements Bitmap {

    private Appendable output;

    /**
     * Set a text output stream for operations.
     */
    public void setOutput(Appendable output) {
        this.output = output;
    }

    public Appendable getOutput() {
        return output;
    }

    /**
     * Get the DataBuffer for this object, if there is one.
     */
    public abstract DataBuffer getDataBuffer();

    /**
     * Get the number of components for this Bitmap.
     */
    public abstract int getNumComponents();

    /**
     * Get the number of components in the scan lines.
     * This will be the same as {@link #getNumComponents getNumComponents()} for non-indexed bitmaps.
     * For indexed bitmaps, this value will be {@code 1}.
     */
    public int getNumScanComponents() {
        // Indexed scan lines hold one palette index per pixel, however many colour components the
        // palette has.
        return isIndexed() ? 1 : getNumComponents();
    }

    /**
     * Set the preferred scaling dimensions for this Bitmap.
     * By default this does nothing.
     */
    public void setTargetSize(int width, int height) throws IOException {
    }

    /**
     * Get the number of bits per color component.
     * @return the bits per color component
     */
    public abstract int getBitsPerComponent();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getRowSpan();

    /**
     * Return if this Bitmap has an alpha component.
     * @return  {@code true} if there's an alpha component
     */
    public abstract boolean isAlpha();

    /**
     * If {@link #isAlpha()} returns true, return if this Bitmap uses
     * premultiplied alpha data.
     */
    public abstract boolean isAlphaPremultiplied();

    public abstract boolean isIndexed();

    public abstract int getIndexSize();

    public abstract int getIndexComponent(int index, int component);

    /**
     * Get the ColorSpace for this Bitmap.
     */
    public abstract ColorSpace getColorSpace();

    /**
     * The InputStream methods are redeclared abstract, so each Bitmap must supply its own stream
     * behaviour rather than inherit the byte-at-a-time defaults.
     */
    public abstract int read() throws IOException;

    public abstract int read(byte[] buf, int off, int len) throws IOException;

    public abstract void close() throws IOException;

    public abstract long skip(long n) throws IOException;

    public abstract int available() throws IOException;

    public BufferedImage getBufferedImage() throws IOException {
        // Uses the bitmap's own ColorSpace, so no colour conversion is requested.
        return getBufferedImage(getColorSpace());
    }

    /**
     * Get the bitmap as a BufferedImage in the given ColorSpace
     */
    public abstract BufferedImage getBufferedImage(ColorSpace colorspace) throws IOException;

    public String toString() {
        // Index size is only asked for when indexed, and premultiplication only when there is
        // alpha, so getters that throw in other states are not reached. "stream" means
        // getDataBuffer() returned null.
        return "{w=" + getWidth() + " h=" + getHeight() + " numscanc=" + getNumScanComponents() + " numc=" + getNumComponents() + " bpc=" + getBitsPerComponent() + (isIndexed() ? " ix" + getIndexSize() : "") + (isAlpha() ? (isAlphaPremultiplied() ? " prealpha" : " stdalpha") : "") + " " + (getColorSpace().isCS_sRGB() ? "sRGB" : getColorSpace() == CMYKColorSpace.getInstance() ? "devCMYK" : (getColorSpace().getNumComponents() + "color")) + " rs=" + getRowSpan() + (getDataBuffer() == null ? " stream" : " array") + " hash=0x" + Integer.toHexString(System.identityHashCode(this)) + "}";
    }
}
