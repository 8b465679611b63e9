/*
 * Parses an uncompressed 24-bit BMP header and exposes the pixels as a top-down stream of RGB
 * bytes. The constructor reads the little-endian header in init, checks it, and builds an inner
 * stream. That stream seeks to each stored row from the bottom of the file upward, swaps each
 * pixel's first and third bytes, and serves the row from a buffer. The read, skip, available and
 * close calls are forwarded to that stream, and getBufferedImage drains it into a byte raster.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.BackedInputStream;

/**
 * A Bitmap that reads BMP images.
 */
class BmpBitmap extends BitmapStream {

    private int width;
    private int height;
    private int bitsPerComponent;
    private int rowSpan;
    private byte[] palette;
    /**
     * The row-reversing stream built by init; every stream method of this class forwards to it.
     */
    private InputStream stream;

    /**
     * Create a Bitmap for the contents of the given BMP image.
     */
    public BmpBitmap(File file) throws IOException {
        // The stream is opened here, so it is treated as owned and closed if parsing fails.
        this(BackedInputStream.getInstance(file), true);
    }

    /**
     * Create a Bitmap for the contents of the given BMP image.
     */
    public BmpBitmap(InputStream stream) throws IOException {
        this(BackedInputStream.getInstance(stream, false));
    }

    /**
     * Create a Bitmap for the contents of the given BMP image.
     */
    public BmpBitmap(final BackedInputStream in) throws IOException {
        this(in, false);
    }

    /**
     * When owned is true the input is closed if init throws; otherwise closing stays with the
     * caller who supplied the stream.
     */
    private BmpBitmap(final BackedInputStream in, boolean owned) throws IOException {
        try {
            init(in);
        } catch (IOException | RuntimeException e) {
            if (owned) {
                in.close();
            }
            throw e;
        }
    }

    private void init(final BackedInputStream in) throws IOException {
        // BMP header fields are little-endian, and the reads below must stay in this order because
        // each one advances through the fixed header layout.
        in.setBigEndian(false);
        in.readShort(); // signature
        in.readInt(); // file size
        in.readInt();
        // Byte offset of the pixel data from the start of the file, used as the base for every row
        // seek.
        final int bfOffBits = in.readInt();
        in.readInt(); // biSize
        width = in.readInt();
        height = in.readInt();
        final int planes = in.readUShort();
        final int bitCount = in.readUShort();
        final int compression = in.readInt();
        in.readInt(); // bmSize [ignored]
        in.readInt(); // hres [ignored]
        in.readInt(); // vres [ignored]
        in.readInt(); // palette size [ignored]
        in.readInt(); // important colors [ignored]
        if (compression != 0) {
            throw new IllegalArgumentException("Can't parse compressed BMP images");
        }
        if (planes != 1) {
            throw new IllegalArgumentException("Can't parse BMP images with planes!=1");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid BMP dimensions " + width + "x" + height);
        }
        // Rows in the file are padded to a multiple of 4 bytes
        final long paddedRowLength = ((long)bitCount * width + 31) >> 5 << 2;
        // Guards the row seek offset bfOffBits + row * rowLength, which is computed in int
        // arithmetic, against overflow; the padded length is a long so this product cannot wrap.
        if (bfOffBits < 0 || paddedRowLength * height + bfOffBits > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid BMP dimensions " + width + "x" + height);
        }

        // With 24 bits, the only count accepted below, this gives 8 bits per component and a
        // rowSpan of 3 * width bytes, the unpadded length delivered per row.
        bitsPerComponent = bitCount / 3;
        rowSpan = bitCount * width / 8;
        // Width 5 at 24 bits gives (120 + 31) >> 5 << 2 = 16 bytes per stored row, but only 15
        // bytes of pixels are read, so the padding is skipped by seeking to each row start.
        final int rowLength = (int)paddedRowLength;
        if (bitCount == 24) {
            // Rows are stored bottom-up in BGR order, so read them in reverse and swap to RGB
            stream = new InputStream() {
                // Holds one unpadded row; pos starting at its end makes the first read or skip
                // load a row.
                byte[] buffer = new byte[width * 3];
                int pos = buffer.length;
                // Next stored row to load; the last stored row is loaded first, which yields
                // top-down order.
                int row = height - 1;

                private void readRow() throws IOException {
                    // Once all rows are loaded, pos is left at buffer.length, which read, skip and
                    // read(buf) treat as end of data.
                    if (row < 0) {
                        return;
                    }
                    in.seek(bfOffBits + row * rowLength);
                    pos = 0;
                    int read; 
                    // Loops because a read may return fewer bytes than asked, and stops early only
                    // at end of input.
                    while (pos < buffer.length && (read = in.read(buffer, pos, buffer.length - pos)) >= 0) {
                        pos += read;
                    }
                    if (pos < buffer.length) {
                        throw new EOFException("row "+row+" scanline="+pos);
                    }
                    pos = 0;
                    // Swaps bytes 0 and 2 of each three-byte pixel, turning the stored BGR order
                    // into RGB.
                    for (int k = 0;k < width;k++) {
                        byte temp = buffer[k * 3];
                        buffer[k * 3] = buffer[k * 3 + 2];
                        buffer[k * 3 + 2] = temp;
                    }
                    row--;
                }

                // Skips only within the current row, so it may return less than n even when more
                // data remains; it returns 0 at end of data.
                public long skip(long n) throws IOException {
                    if (pos == buffer.length) {
                        readRow();
                        if (pos == buffer.length) {
                            return 0;
                        }
                    }
                    long min = Math.min(n, buffer.length - pos);
                    pos += min;
                    return min;
                }

                public int read() throws IOException {
                    if (pos == buffer.length) {
                        readRow();
                    }
                    if (pos == buffer.length) {
                        return -1;
                    }
                    return buffer[pos++] & 255;
                }

                public int read(byte[] buf, int off, int len) throws IOException {
                    // A zero length returns 0 without loading a row.
                    if (len == 0) {
                        return 0;
                    } else if (pos == buffer.length) {
                        readRow();
                    }
                    if (pos == buffer.length) {
                        return -1;
                    }
                    // Copies at most the rest of the current row, so one call never spans two
                    // rows.
                    int min = Math.min(len, buffer.length - pos);
                    System.arraycopy(buffer, pos, buf, off, min);
                    pos += min;
                    return min;
                }

                public int available() {
                    return buffer.length - pos;
                }

                public void close() throws IOException {
                    in.close();
                }
            };
        } else {
            // Any bit count other than 24 is rejected here.
            throw new IOException("Unsupported bitcount "+bitCount);
        }
    }

    public DataBuffer getDataBuffer() {
        return null;
    }

    public int getNumComponents() {
        // Three sRGB components plus one if isAlpha(), which is false here, so the result is 3.
        return getColorSpace().getNumComponents() + (isAlpha() ? 1 : 0);
    }

    public int getNumScanComponents() {
        if (isIndexed()) {
            return 1;
        } else {
            return getNumComponents();
        }
    }

    public int getBitsPerComponent() {
        return bitsPerComponent;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public boolean isAlpha() {
        return false;
    }

    public boolean isDamaged() {
        return false;
    }

    public boolean isAlphaPremultiplied() {
        return false;
    }

    public boolean isIndexed() {
        return palette != null;
    }

    public int getIndexSize() {
        // Each palette entry takes three bytes.
        return palette == null ? 0 : palette.length / 3;
    }

    public int getIndexComponent(int index, int component) {
        if (component < 3) {
            return palette[index * 3 + component];
        }
        throw new IllegalArgumentException();
    }

    public ColorSpace getColorSpace() {
        return ColorSpace.getInstance(ColorSpace.CS_sRGB);
    }
    
    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return stream.read(buf, off, len);
    }

    public void close() throws IOException {
        stream.close();
    }

    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    public int available() throws IOException {
        return stream.available();
    }

    public BufferedImage getBufferedImage() throws IOException {
        return getBufferedImage(getColorSpace());
    }

    public BufferedImage getBufferedImage(ColorSpace colorspace) throws IOException {
        // Pixels are read through the wrappers returned by EightBitExpander.toEightBit and
        // DeIndexStream.create rather than directly from this stream.
        Bitmap bitmap = DeIndexStream.create(EightBitExpander.toEightBit(this));
        int w = getWidth();
        int h = getHeight();
        boolean alpha = isAlpha();
        ColorModel colorModel = new ComponentColorModel(getColorSpace(), alpha, alpha && isAlphaPremultiplied(), ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        // A byte raster for a w by h image with the colour model's component count; the loop below
        // fills it in stream order.
        WritableRaster raster = colorModel.createCompatibleWritableRaster(w, h);
        byte[] data = ((DataBufferByte)raster.getDataBuffer()).getData();
        int v;
        // One byte is read per raster element; an early end of stream raises EOFException
        // reporting how far it got and the expected size.
        for (int k = 0;k < data.length;k++) {
            if ((v = bitmap.read()) < 0) {
                throw new EOFException("Read "+Integer.toString(k)+" expecting "+Integer.toString(w)+"x"+Integer.toString(h)+"x"+bitmap.getNumScanComponents()+" = "+Integer.toString(w*h*bitmap.getNumScanComponents())+"=" + data.length);
            }
            data[k] = (byte)v;
        }
        return new BufferedImage(colorModel, raster, false, null);
    }
}
