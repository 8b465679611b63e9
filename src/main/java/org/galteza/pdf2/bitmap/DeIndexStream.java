/*
 * Expands an indexed bitmap into direct 8-bit component bytes. A source byte packs several
 * indexes, so the constructor builds a 256-entry table that maps each possible byte to the
 * component bytes of all its indexes. Reads then walk the current table row and track both the
 * position in that row and the position in the output row. Non-indexed inputs are returned
 * unchanged by create.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A stream wrapper that converts an indexed image source into
 * an image in a ColorSpace.
 */
public class DeIndexStream extends DelegatingBitmap {

    private final int bytesPerIndex, rowLength;
    /**
     * One row per possible source byte, holding bytesPerIndex bytes, which are the components of
     * every index packed in that byte.
     */
    private final byte[][] lookup;

    private byte[]  pixels;
    /**
     * pixelPos is the offset into pixels; bytesRead is the offset within the current output row.
     */
    private int     pixelPos, bytesRead;

    public static Bitmap create(Bitmap in) {
        if (!in.isIndexed()) {
            return in;
        } else {
            return new DeIndexStream(in);
        }
    }

    private DeIndexStream(Bitmap in) {
        super(in);
        if (!in.isIndexed()) {
            throw new IllegalArgumentException("!indexed");
        }

        int ncomps = in.getNumComponents();
        int bpc    = in.getBitsPerComponent();
        rowLength  = ncomps * in.getWidth();

        // Assumes bpc divides 8; with bpc 2 and ncomps 3, one source byte yields 4 indexes, so
        // bytesPerIndex is 12.
        int ipc = 8/bpc; // Indexes per byte.
        bytesPerIndex = ncomps * ipc;
        int indexSize = in.getIndexSize();
        lookup = new byte[256][bytesPerIndex];
        for (int i=0;i<256;i++) {
            for (int j=0;j<ipc;j++) {
                // Takes indexes from the high bits first: with bpc 2 and i 0b11100100, j 0 gives 3
                // and j 3 gives 0.
                int k = (i >> ((ipc - j - 1)*bpc)) & ((1 << bpc)-1);
                // Indexes past the palette size leave zero bytes.
                if (k < indexSize)
                    for (int l=0;l<ncomps;l++)
                        lookup[i][j*ncomps+l] = (byte)in.getIndexComponent(k,l);
            }
        }
    }

    public int getBitsPerComponent() {
        return 8;
    }

    public boolean isIndexed() {
        return false;
    }

    public int read() throws IOException {
        if (pixels == null) {
            int ch = source.read();
            if (ch<0) {
                return ch;
            }
            pixels = lookup[ch];
        }
        int ch = pixels[pixelPos++] & 0xFF;
        // At row end the leftover padding indexes are dropped, so the next row starts on a fresh
        // source byte.
        if (++bytesRead == rowLength) {
            pixels   = null;
            pixelPos = 0;
            bytesRead = 0;
        } else if (pixelPos == bytesPerIndex) {
            pixels   = null;
            pixelPos = 0;
        }
        return ch;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            throw new Error();
        }
        // Copy a whole index's worth of bytes at once when it fits in the buffer
        if (pixels == null && bytesRead + bytesPerIndex < rowLength && length >= bytesPerIndex) {
            if (length > bytesPerIndex) {
                length = bytesPerIndex;
            }
            int ch = source.read();
            if (ch < 0) {
                return ch;
            }
            System.arraycopy(lookup[ch],0,buffer,offset,length);
            bytesRead += length;
            return length;
        }
        return super.read(buffer,offset,length);
    }

    public long skip(long n) throws IOException {
        if (n < 0) {
            return 0;
        }
        if (pixelPos == 0) { // shortcut if not at the middle of an index
            // Skips whole source bytes only within the current row; diff counts source bytes, not
            // output bytes.
            long diff = Math.min(n, rowLength - bytesRead)/bytesPerIndex;
            if (diff == 0) {
                return super.skip(n);
            }
            long k = source.skip(diff) * bytesPerIndex;
            bytesRead += k;
            if (bytesRead == rowLength) {
                bytesRead = 0;
            }
            return k;
        } else {
            return super.skip(n);
        }
    }

    public String toString() {
        return "[DeIndex("+source.toString()+")="+super.toString()+"]";
    }

}
