/*
 * Wraps an RGB bitmap so that its data comes out in blue-green-red order. For direct-colour images
 * read() pulls each three-byte pixel from the source and hands the bytes out in reverse. For
 * indexed images the index bytes pass through unchanged, and getIndexComponent swaps the palette's
 * first and third components instead.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap wrapper that swaps the red and blue components.
 */
public class BgrBitmap extends DelegatingBitmap {
    private final int[] pixelBuffer;
    private int pixelIndex;

    /**
     * Create a BGR Bitmap which wraps the given RGB Bitmap
     * @throws IllegalArgumentException if the Bitmap isn't RGB or not 8-bit.
     */
    public static Bitmap toBgr(Bitmap bitmap) {
        // Only 8-bit direct data or indexed data is accepted, since read() reorders whole bytes in
        // groups of three.
        if (bitmap.getColorSpace().getType() == ColorSpace.TYPE_RGB && (bitmap.isIndexed() || bitmap.getBitsPerComponent() == 8)) {
            return new BgrBitmap(bitmap);
        }
        throw new IllegalArgumentException("Can't convert "+bitmap+" to BGR");
    }

    private BgrBitmap(Bitmap bitmap) {
        super(bitmap);
        if (bitmap.isIndexed()) {
            pixelBuffer = null;
        } else {
            pixelBuffer = new int[3];
            // Starting at 3 makes the first read() fill the buffer from the source.
            pixelIndex = 3;
        }
    }

    protected boolean needsConversion() {
        return !isIndexed();
    }

    public int read() throws IOException {
        if (pixelBuffer == null) {
            return super.read();
        }
        if (pixelIndex == 3) {
            pixelBuffer[0] = source.read();
            pixelBuffer[1] = source.read();
            pixelBuffer[2] = source.read();
            pixelIndex = 0;
        }
        switch(pixelIndex++) {
        case 0: return pixelBuffer[2];
        case 1: return pixelBuffer[1];
        case 2: return pixelBuffer[0];
        }
        throw new Error();
    }

    public int getIndexComponent(int index, int component) {
        // Component 0 maps to source component 2 and 2 maps to 0, while 1 stays the same.
        return super.getIndexComponent(index, 2-component);
    }

    public String toString() {
        return "[BGR("+source.toString()+")="+super.toString()+"]";
    }
}
