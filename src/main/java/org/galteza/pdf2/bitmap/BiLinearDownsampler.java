package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A Bitmap wraps a Bitmap and provides downsampling (not resampling) by a factor
 * of 2.
 * 
 */

public class BiLinearDownsampler extends DelegatingBitmap {
    /**
     * Byte counts per pixel and per row of the source, and of one output row.
     */
    private final int componentCount, rowSpan, outputRowLength, pixelLimit;
    private final boolean oddWidth;
    private final byte[] sourceRows, outputRow;
    private int outputPos;

    /**
     * Create a new BiLinearDownsampler wrapping the supplied bitmap.
	 * 
     * @param source the Bitmap to wrap
     * @return a bitmap that wraps it
     */
    public static Bitmap create(Bitmap source) {
        // Palette indices are expanded to real samples first, because averaging two indices does
        // not give the average of their colours.
        if (source.isIndexed()) {
            source = DeIndexStream.create(source);
        }
        // Averaging works on exactly one byte per sample.
        if (source.getBitsPerComponent() != 8) {
            source = EightBitExpander.toEightBit(source);
        }
        return new BiLinearDownsampler(source);
    }

    /**
     * A Bitmap that mirrors its source, but at half the resolution.
	 * A single pixel in this  bitmap is the average of 4 pixels in the source
	 * 
     * @param source a Bitmap
     */
    private BiLinearDownsampler(Bitmap source) {
        super(source);
        componentCount = source.getNumScanComponents();
        oddWidth = (source.getWidth() & 1) == 1;
        rowSpan = source.getRowSpan();
        // Output row is half the source pixels, rounded up, times the components. For example, 5
        // pixels of 3 bytes (15 bytes) give 3 pixels (9 bytes).
        outputRowLength = ((source.getRowSpan() / componentCount) + 1) / 2 * componentCount;
        // Loop bound for horizontal pairs. For width 5 and 3 components it is (4 - 1) * 3 = 9, so
        // pixels 0+1 and 2+3 are averaged and the loop stops with i at 12.
        pixelLimit = ((source.getWidth() & ~1) - 1) * componentCount;

        // We buffer up 2 full rows of the source
        sourceRows = new byte[rowSpan * 2];
        outputRow = new byte[outputRowLength];
        // Starting at the end makes the first read fill the buffer.
        outputPos = outputRow.length;
    }

    /**
     * Return the width of the image
     */
    public int getWidth() {
        return (source.getWidth() + 1) / 2;
    }

    /**
     * Return the height of the image
     */
    public int getHeight() {
        return (source.getHeight() + 1) / 2;
    }

    /*
     * Read in and average the next two rows, putting the result into 
     * outputRow. Return true if the full rows were read, false if there weren't
     * enough bytes left.
     */
    private boolean averageNextRows() throws IOException {
        int pos = 0;
        while (pos < sourceRows.length) {
            // Short reads are repeated until both rows are full or the source ends.
            final int read = source.read(sourceRows, pos, sourceRows.length - pos);
            if (read < 0)
                break;
            pos += read;
        }

        // Not enough bytes to fill one row
        if (pos < rowSpan) {
            // A partial row at the end of the source is dropped and ends this stream.
            return false;
        }

        // Fill outputRow with the averaged source bytes
        if (pos < rowSpan * 2) {
            // Only one row (used for final row if there are an odd number, or
            // if the source changes size mid-row)
            int i = 0, o = 0;
            // With one row, each output sample is the mean of a horizontal pair only.
            while (i < pixelLimit) {
                outputRow[o++] = (byte) (((sourceRows[i] & 0xff) + (sourceRows[i + componentCount] & 0xff)) >> 1);
                i++;
                // After the last component of a pixel, skip its partner pixel, which was consumed
                // as i + componentCount.
                if (i % componentCount == 0) {
                    i += componentCount;
                }
            }
            // The unpaired last pixel of an odd-width row is copied unchanged.
            if (oddWidth) {
                while (i < rowSpan) {
                    outputRow[o++] = sourceRows[i++];
                }
            }
        } else {
            // nextr is the offset to the same sample one pixel to the right in the second row.
            int i = 0, o = 0, nextr = rowSpan + componentCount;
            while (i < pixelLimit) {
                outputRow[o++] = (byte) (((sourceRows[i] & 0xff) + (sourceRows[i + componentCount] & 0xff) + (sourceRows[i + rowSpan] & 0xff) + (sourceRows[i + nextr] & 0xff)) >> 2);
                i++;
                if (i % componentCount == 0) {
                    i += componentCount;
                }
            }
            if (oddWidth) {
                while (i < rowSpan) {
                    // The last column averages vertically only. Java evaluates the two indices
                    // left to right, so both use the same i before it advances.
                    outputRow[o++] = (byte) (((sourceRows[i] & 0xff) + (sourceRows[i++ + rowSpan] & 0xff)) >> 1);
                }
            }
        }

        outputPos = 0;
        return true;
    }

    /**
     * read a single sample from the stream.
     *
     * @throws IOException if an IO error occurs reading from the source.
     */
    public int read() throws IOException {
        // At a row boundary the next two source rows are averaged in.
        if (outputPos == outputRowLength) {
            if (!averageNextRows()) {
                return -1;
            }
        }
        return outputRow[outputPos++] & 0xff;
    }

    /**
     * read samples from the stream
     *
     * @throws IOException if an IO error occurs reading from the source.
     */
    public int read(byte b[], int off, int len) throws IOException {
        if (len == 0) {
            throw new Error();
        }
        if (outputPos == outputRowLength) {
            if (!averageNextRows()) {
                return -1;
            }
        }
        // Returns no more than what is left in the current output row, so callers may get fewer
        // than len bytes.
        int copy = Math.min(len, outputRowLength - outputPos);
        System.arraycopy(outputRow, outputPos, b, off, copy);
        outputPos += copy;
        return copy;
    }

    /*
     * We can skip to certain points easily
     */
    public long skip(long n) throws IOException {
        if (n < 0) return 0;
        // Inside an output row, a skip stops at the end of that row.
        if (outputPos != outputRowLength) {
            n = Math.min(n, outputRowLength - outputPos);
            outputPos += n;
            return n;
        }
        // At a row boundary, a large skip discards two source rows. It reports one whole output
        // row if at least one full source row was skipped, else 0.
        if (n > outputRowLength) {
            long s2 = rowSpan * 2;
            while (s2 > 0) {
                final long s3 = source.skip(s2);
                if (s3 <= 0) {
                    break;
                }
                s2 -= s3;
            }
            return s2 <= rowSpan ? outputRowLength : 0;
        }
        return super.skip(n);
    }

    /**
     * Returns the name of this Bitmap, mostly for debugging purposes
     */
    public String toString() {
        return "[BiLinear(" + source.toString() + ")=" + super.toString() + "]";
    }
}
