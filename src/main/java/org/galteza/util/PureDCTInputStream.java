/*
 * Decodes a baseline, non-progressive JPEG stream into interleaved component bytes, one, three or
 * four per pixel, and hands them out through the ordinary InputStream read, skip and mark calls.
 * Nothing is parsed until the first read, skip or isSupported call reaches decodeRows. There,
 * readHeaders parses the segments up to the start of scan and sizes two band buffers, each one row
 * of MCUs tall. decodeScan Huffman-decodes every block of an MCU row with decodeBlock and passes
 * it through inverseDct and upsampleHorizontal. decodeRows keeps the following band decoded ahead
 * of the one being read, so upsampleVertical can blend the last rows of a band towards the next
 * one. The read methods walk the current band by position and convert each pixel with readPixel,
 * while the bit buffer, DC predictors and restart countdown must advance in stream order, which is
 * why skipping still entropy-decodes every band.
 */
package org.galteza.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Pure Java InputStream that decodes baseline DCT (JPEG) image data without
 * relying on any native calls.
 */
public class PureDCTInputStream extends FilterInputStream {

    /**
     * Maps a coefficient's position in zigzag order to its row-major index in the 8x8 block; for
     * example entry 4 is 9, which is row 1, column 1. Entries 64 to 79 all repeat 63, so when an
     * AC run in decodeBlock carries k past 63 the store still lands inside the block;
     * readQuantTables uses only the first 64.
     */
    private final static int zigzag[] = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48,
            41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58,
            59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
            63, 63, 63 };

    /**
     * bitMasks[n] is (1 << n) - 1, the mask for the lowest n bits, for n from 0 to 16; readBits
     * and decodeSymbol index it with a bit count.
     */
    private final static int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383,
            32767, 65535 };

    /**
     * Frame dimensions and component count come from the start-of-frame segment, and nc is only 1,
     * 3 or 4 once headers are read; readHeaders reads transform to choose colorMode.
     */
    private int width, height, nc, transform;
    /**
     * restartInterval is the MCU count from the DRI segment, zero when there is none; restartsLeft
     * counts down the MCUs until the next restart marker is due and is refilled by resetDecoder.
     */
    private int restartInterval, restartsLeft;
    /**
     * Entropy-coded bits waiting to be consumed, left-aligned so the next bit is bit 31; bitCount
     * says how many top bits are valid, and after a marker these include zero padding.
     */
    private int bitCount, bitBuffer;
    /**
     * Counts bytes taken through readByte, only to make the end-of-file message informative.
     */
    private int bytesRead;
    /**
     * stride is bytes per image row (width * nc), bandRows the image rows per band (8 * maxV,
     * shrunk for a final partial band), bandLength the bytes of the current band, and colorMode
     * selects the conversion in readPixel.
     */
    private int stride, bandRows, bandLength, colorMode;
    /**
     * bandIndex picks the current band in bands, position is the next byte offset within it,
     * pendingWord keeps the unread bytes of the pixel being returned, rowsDone counts decoded rows
     * and passes height by one once the last band is current, and markPosition is set to -1
     * whenever a band is decoded.
     */
    private int bandIndex, position, pendingWord, rowsDone, markPosition;
    /**
     * markerHit is set by fillBitBuffer when a marker ends the entropy data; after that it pads
     * with zeros until resetDecoder clears it. progressive relaxes the scan parameter checks in
     * readStartOfScan when set.
     */
    private boolean markerHit, progressive;
    /**
     * Scan components, sampling maxima and scan parameters, shared by decodeScan and decodeRows.
     */
    private ScanHeader header;
    /**
     * Indexed by the table id 0 to 3 that components name, and filled by readQuantTables in
     * natural row-major order.
     */
    private int[][] quantTables;
    /**
     * DC and AC Huffman tables by id; a later DHT for the same id replaces the entry, and
     * readStartOfScan copies the references into each component.
     */
    private HuffmanTable[] dcTables = new HuffmanTable[4];
    private HuffmanTable[] acTables = new HuffmanTable[4];
    /**
     * Reused coefficient buffer for one block: decodeBlock zeroes and fills it, then inverseDct
     * overwrites it in place.
     */
    private int[] block = new int[64];
    /**
     * Two buffers of bandRows * stride bytes swapped by bandIndex: one holds the band being read,
     * the other the band after it.
     */
    private byte[][] bands;

    /**
     * Create a new <code>PureDCTInputStream</code> reading from the underlying
     * <code>InputStream</code> and applying the specified transform.
     * A transform of <code>0</code> returns the components exactly as the DCT
     * data specifies; any other value converts YCC to RGB and YCCK to CMYK.
     * An Adobe APP14 segment in the data overrides this value.
     */
    public PureDCTInputStream(InputStream in, int transform) {
        // The decoder peeks at bytes around markers with in.mark and in.reset, so a stream without
        // mark support is wrapped in a BufferedInputStream first.
        super(in.markSupported() ? in : new BufferedInputStream(in));
        this.transform = transform;
    }

    /**
     * Returns <code>true</code> if this <code>PureDCTInputStream</code> can be
     * read.
     */
    public boolean isSupported() {
        // bands is only null before headers are read, so the first call parses them and decodes
        // the first band, which read then returns from position 0; any decoding IOException, such
        // as for a progressive frame or an unsupported component count, gives false.
        if (bands == null) {
            try {
                return decodeRows(true);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read the next single byte of data.
     */
    @Override
    public int read() throws IOException {
        // At the end of the current band, including the first call when both values are zero, the
        // next band is decoded; false from decodeRows means the image is finished.
        if (position == bandLength && (!decodeRows(true))) {
            return -1;
        }
        // At the start of each pixel the whole pixel is converted into pendingWord, and the
        // following calls return its bytes lowest first; for nc = 3 the call at position 0
        // converts the pixel and positions 0, 1 and 2 return its three bytes.
        if (position % nc == 0) {
            pendingWord = readPixel(bands[bandIndex], position);
        }
        int word = pendingWord & 0xFF;
        pendingWord >>= 8;
        position++;
        return word;
    }

    /**
     * Read the next chunk of data into the specified buffer
     */
    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position == bandLength && (!decodeRows(true))) {
            return -1;
        }
        // Never reads past the current band, so a call can return fewer than len bytes even when
        // more rows follow.
        int used = (int) Math.min(len, bandLength - position);
        // Fast path: on a pixel boundary with at least one whole pixel requested, only whole
        // pixels are copied; for nc = 3 and used = 10, three pixels (nine bytes) are copied and
        // the tenth byte is left for the next call.
        if (position % nc == 0 && used >= nc) {
            int words = used / nc;
            for (int i = 0; i < words; i++) {
                pendingWord = readPixel(bands[bandIndex], position);
                // The cases fall through, so nc = 4 writes three bytes here and nc = 3 writes two,
                // and the statement after the switch writes the last byte; nc = 1 skips the switch
                // and writes only that one.
                switch (nc) {
                case 4:
                    buffer[offset++] = (byte) pendingWord;
                    pendingWord >>= 8;
                case 3:
                    buffer[offset++] = (byte) pendingWord;
                    pendingWord >>= 8;
                    buffer[offset++] = (byte) pendingWord;
                    pendingWord >>= 8;
                }
                buffer[offset++] = (byte) pendingWord;
                position += nc;
            }
            return words * nc;
        }
        // Slow path: off a pixel boundary, or with fewer than nc bytes requested, only the rest of
        // the current pixel is returned through read(); with nc = 3, position 4 and len 10, used
        // becomes 2.
        used = Math.min(used, nc - position % nc);
        int end = offset + used;
        while (offset < end) {
            buffer[offset++] = (byte) read();
        }
        return used;
    }

    /**
     * Mark the current position in this stream.
     */
    @Override
    public void mark(int readlimit) {
        // Only the offset within the current band is kept and readlimit is ignored; decodeRows
        // sets markPosition to -1 when it moves on, so a later reset throws.
        this.markPosition = position;
    }

    /**
     * Reset this stream to the most recently marked position
     */
    @Override
    public void reset() throws IOException {
        if (markPosition >= 0) {
            position = markPosition;
        } else {
            throw new IOException("Invalid mark");
        }
    }

    /**
     * Return an estimate of how many bytes can be read without blocking
     */
    @Override
    public int available() {
        // Counts only bytes already decoded in the current band, so it is 0 before the first read
        // and at each band boundary even when more image data follows.
        return (int) (bandLength - position);
    }

    /**
     * Skip up to the specified number of bytes
     */
    @Override
    public long skip(long n) throws IOException {
        // Keeps the requested count so the result is start minus whatever is left of n.
        long start = n;
        // Before the first band exists bandLength is 0, so headers are read and the first band
        // decoded here.
        if (bandLength == 0) {
            decodeRows(true);
        }
        // Finish any partial pixel through read() so the jumps below stay on pixel boundaries.
        while (n > 0 && position % nc != 0) {
            if (read() < 0) {
                break;
            }
            n--;
        }
        if (n > 0) {
            // Jump over whole pixels in the current band without converting them.
            int end = (int) Math.min(n, bandLength - position);
            end -= end % nc;
            position += end;
            n -= end;
        }
        if (position == 0 || position == bandLength) {
            // Skipping whole bands: decode without output while far away, then decode fully
            while (bandLength > 0 && n > bandLength * 2 && decodeRows(false)) {
                // decodeRows resets position to 0, so adding bandLength marks the whole new band
                // as skipped.
                position += bandLength;
                n -= bandLength;
            }
            // Each decodeRows call makes current the band decoded by the previous call and decodes
            // the one after it, so a band decoded with decode false becomes current one call
            // later; switching to full decoding while more than one band remains means the band
            // where the skip stops was decoded with samples and gets upsampled.
            while (bandLength > 0 && n > bandLength && decodeRows(true)) {
                position += bandLength;
                n -= bandLength;
            }
        }
        // Move into the next band once the current one is used up; if the image has ended the
        // count actually skipped is returned.
        if (position >= bandLength && (!decodeRows(true))) {
            return start - n;
        }
        if (n > 0 && position % nc == 0) {
            int end = (int) Math.min(n, bandLength - position);
            end -= end % nc;
            position += end;
            n -= end;
        }
        // Fewer than nc bytes can remain here, and read() takes them one at a time.
        while (n > 0 && read() >= 0) {
            n--;
        }
        return start - n;
    }

    /**
     * Close this InputStream
     */
    @Override
    public void close() throws IOException {
        // Drops the tables and band buffers, then closes the wrapped stream.
        header = null;
        quantTables = null;
        acTables = dcTables = null;
        bands = null;
        block = null;
        in.close();
    }

    /**
     * Returns the number of image components of the underlying JPEG
     */
    public int getNumComponents() {
        return nc;
    }

    /**
     * Returns the width of the underlying image, in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the underlying image, in pixels
     */
    public int getHeight() {
        return height;
    }

    /*
     * Convert the pixel at pos into a word containing its 1, 3 or 4 bytes, lowest
     * byte first, converting the colour space as selected by colorMode.
     */
    private int readPixel(byte[] band, int pos) {
        int word = 0;
        switch (colorMode) {
        // Grey: a single byte per pixel.
        case 0:
            word = band[pos++] & 0xFF;
            break;
        // Four components passed through, first component in the lowest byte.
        case 4:
            word |= band[pos++] & 0xFF;
            word |= (band[pos++] & 0xFF) << 8;
            word |= (band[pos++] & 0xFF) << 16;
            word |= (band[pos++] & 0xFF) << 24;
            break;
        // Three components passed through unchanged.
        case 2: {
            int r = (band[pos++] & 0xFF);
            int g = (band[pos++] & 0xFF);
            int b = (band[pos++] & 0xFF);
            word |= r + (g << 8) + (b << 16);
            break;
        }
        case 1: {
            // R = Y + 1.402 * (Cr-128)
            // G = Y - 0.34414 * (Cb-128) - 0.71414 * (Cr-128)
            // B = Y + 1.772 * (Cb-128)
            int y = (band[pos++] & 0xFF);
            int u = (band[pos++] & 0xFF);
            int v = (band[pos++] & 0xFF);
            // The factors are the formula's coefficients times 65536 (91881 / 65536 is about
            // 1.402), applied to raw 0..255 values, and the constants fold in the -128 offsets,
            // since 1.402 * 128 is about 179; for y = u = v = 128 each channel stays 128 because
            // 91881 * 128 >> 16 is 179.
            int r = y + (91881 * v >> 16) - 179;
            int g = y - (22544 * u + 46793 * v >> 16) + 135;
            int b = y + (116129 * u >> 16) - 226;
            // Clamped to 0..255 because strong chroma can push a channel outside that range.
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            word = r + (g << 8) + (b << 16);
            break;
        }
        case 3: {
            // CMYK from YCCK:
            // See conversion algorithm above, then -->
            // C = 255 - R
            // M = 255 - G
            // Y = 255 - B
            // K = K (ie from the original CMYK data)
            int y = (band[pos++] & 0xFF);
            // Here chroma is centred by subtracting 128 before scaling, so no offset constants are
            // needed; >> on a negative product rounds towards minus infinity.
            int u = (band[pos++] & 0xFF) - 128;
            int v = (band[pos++] & 0xFF) - 128;
            int k = (band[pos++] & 0xFF);
            // Each channel is inverted after conversion, so red becomes cyan, then clamped to
            // 0..255.
            int r = 255 - (y + (91881 * v >> 16));
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            int g = 255 - (y - (22554 * u + 46802 * v >> 16));
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            int b = 255 - (y + (116130 * u >> 16));
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            // C, M and Y from the lowest byte up, with K unchanged in the top byte.
            word = (k << 24) + (b << 16) + (g << 8) + r;
            break;
        }
        default:
            // readHeaders assigns colorMode only values from 0 to 4, so no decoded stream reaches
            // this.
            throw new IllegalStateException("Mode");
        }
        return word;
    }

    /*
     * Decode one band worth of rows, ready for readPixel(). On exit
     * bands[bandIndex] holds the current band and bands[1 - bandIndex] the band
     * following it, which is used to upsample the last rows of the current band
     * vertically; for the final band there is none. Returns true if rows were
     * successfully decoded.
     */
    private boolean decodeRows(boolean decode) throws IOException {
        try {
            // Any mark refers to a band that is about to be replaced, so reset is disabled until
            // mark is called again.
            markPosition = -1;
            if (bands == null) {
                readHeaders(); // Will size bands etc

                // readHeaders sets stride and bandRows but not bandLength, so it is derived here.
                bandLength = stride * bandRows;
                bandIndex = 1 - bandIndex; // Because we flip again once we've called decodeScan
                // The first band goes into the buffer that becomes current after the flip below,
                // and its row count starts rowsDone.
                rowsDone += decodeScan(bands[1 - bandIndex], decode);
            }

            // rowsDone passes height only after the final band has been made current, so nothing
            // is left to return.
            if (rowsDone > height) {
                return false;
            }
            // All rows are decoded, so there is no following band: the band decoded last becomes
            // current and is trimmed to the rows the image really has. For height 100 and 16-row
            // bands it keeps 100 % 16 = 4 rows, and rowsDone becomes 101 so the next call ends the
            // stream.
            if (rowsDone == height) {
                if (height % bandRows != 0) { // Final (partial) band
                    bandRows = height % bandRows;
                    bandLength = bandRows * stride;
                }
                rowsDone++;
            } else {
                try {
                    // Decode the band after the one about to become current, into the buffer whose
                    // rows have all been returned.
                    rowsDone += decodeScan(bands[bandIndex], decode);
                } catch (IOException e) {
                    // With a frame height of 65535, a read failure here ends the stream instead of
                    // raising the error.
                    if (height == 65535) {
                        return false;
                    }
                    throw e;
                }
            }
            // The previous lookahead band becomes current and reading restarts at its first byte.
            bandIndex = 1 - bandIndex;
            position = 0;
            if (decode) {
                // Vertical upsampling waits until the following band exists, because the last rows
                // of a band are interpolated towards that band's first row; for the final band
                // priorBand is null and those rows are repeated instead.
                for (int ci = 0; ci < nc; ci++) {
                    ScanComponent comp = header.components[ci];
                    int horizFactor = header.maxH / comp.h;
                    int vertFactor = header.maxV / comp.v;
                    byte[] currentBand = bands[bandIndex];
                    byte[] priorBand = rowsDone > height ? null : bands[1 - bandIndex];
                    upsampleVertical(currentBand, priorBand, ci, horizFactor, vertFactor);
                }
            }
            return true;
        } catch (RuntimeException e) {
            // Malformed data is reported to the caller as an IOException
            throw new IOException(e);
        }
    }

    /*
     * Do the inverse DCT on a block and write it into the band. fromx,fromy is
     * where to write it starting from, horizFactor and vertFactor the subsampling
     * of this component, and co the component number.
     */
    void inverseDct(int[] srcBlock, int[] quantTable, byte[] band, int fromx, int fromy, int horizFactor,
            int vertFactor, int co) {
        // Samples of a subsampled component are written horizFactor pixels apart, leaving the gaps
        // to upsampleHorizontal; offset is this component's byte in column fromx.
        int step = horizFactor * nc;
        int offset = fromx * nc + co;

        // Columns first (dequantizing as we go); a column with only a DC
        // coefficient is filled directly.
        for (int col = 0; col < 8; col++) {
            // When coefficients 1 to 7 of a column are zero, every output of that column equals
            // the dequantized DC, so it is written directly; the << 2 matches the 2 fractional
            // bits the full path keeps when it shifts values scaled by << 12 right by 10.
            if (srcBlock[8 + col] == 0 && srcBlock[16 + col] == 0 && srcBlock[24 + col] == 0
                    && srcBlock[32 + col] == 0 && srcBlock[40 + col] == 0 && srcBlock[48 + col] == 0
                    && srcBlock[56 + col] == 0) {
                int dc = (srcBlock[col] * quantTable[col]) << 2;
                srcBlock[col + 0] = srcBlock[col + 8] = srcBlock[col + 16] = srcBlock[col + 24] = srcBlock[col
                        + 32] = srcBlock[col + 40] = srcBlock[col + 48] = srcBlock[col + 56] = dc;
            } else {
                // Even part: coefficients 0, 2, 4 and 6 combine into e0 to e3, in the same fixed
                // point as the << 12 applied to p0 and p4.
                int p2 = srcBlock[16 + col] * quantTable[16 + col];
                int p6 = srcBlock[48 + col] * quantTable[48 + col];
                int rot = (p2 + p6) * 2217;
                int odd6 = rot + p6 * -7567;
                int odd2 = rot + p2 * 3135;
                int p0 = srcBlock[col] * quantTable[col];
                int p4 = srcBlock[32 + col] * quantTable[32 + col];
                int sum04 = (p0 + p4) << 12;
                int diff04 = (p0 - p4) << 12;
                int e0 = sum04 + odd2;
                int e3 = sum04 - odd2;
                int e1 = diff04 + odd6;
                int e2 = diff04 - odd6;

                // Odd part: coefficients 1, 3, 5 and 7 give o0 to o3, which are added to and
                // subtracted from the even terms to produce the eight outputs in mirrored pairs.
                int p7 = srcBlock[56 + col] * quantTable[56 + col];
                int p5 = srcBlock[40 + col] * quantTable[40 + col];
                int p3 = srcBlock[24 + col] * quantTable[24 + col];
                int p1 = srcBlock[8 + col] * quantTable[8 + col];
                int s73 = p7 + p3;
                int s51 = p5 + p1;
                int s71 = p7 + p1;
                int s53 = p5 + p3;
                int common = (s73 + s51) * 4816;
                int w7 = p7 * 1223;
                int w5 = p5 * 8410;
                int w3 = p3 * 12586;
                int w1 = p1 * 6149;
                int c71 = common + s71 * -3685;
                int c53 = common + s53 * -10497;
                int c73 = s73 * -8034;
                int c51 = s51 * -1597;
                int o0 = w1 + (c71 + c51);
                int o1 = w3 + (c53 + c73);
                int o2 = w5 + (c53 + c51);
                int o3 = w7 + (c71 + c73);

                // Adding 512, half of 1 << 10, makes the >> 10 below round to nearest instead of
                // down.
                e0 += 512;
                e1 += 512;
                e2 += 512;
                e3 += 512;

                // Column results replace the coefficients in place, so srcBlock no longer holds
                // coefficients after this call.
                srcBlock[0 + col] = (e0 + o0) >> 10;
                srcBlock[8 + col] = (e1 + o1) >> 10;
                srcBlock[16 + col] = (e2 + o2) >> 10;
                srcBlock[24 + col] = (e3 + o3) >> 10;
                srcBlock[32 + col] = (e3 - o3) >> 10;
                srcBlock[40 + col] = (e2 - o2) >> 10;
                srcBlock[48 + col] = (e1 - o1) >> 10;
                srcBlock[56 + col] = (e0 - o0) >> 10;
            }
        }

        // Then rows, writing the clamped samples into the band
        for (int row = 0; row < 64; row += 8) {
            // The row pass repeats the same butterfly on the column results, which are already
            // dequantized.
            int p2 = srcBlock[row + 2];
            int p6 = srcBlock[row + 6];
            int rot = (p2 + p6) * 2217;
            int odd6 = rot + p6 * -7567;
            int odd2 = rot + p2 * 3135;
            int p0 = srcBlock[row];
            int p4 = srcBlock[row + 4];
            int sum04 = (p0 + p4) << 12;
            int diff04 = (p0 - p4) << 12;
            int e0 = sum04 + odd2;
            int e3 = sum04 - odd2;
            int e1 = diff04 + odd6;
            int e2 = diff04 - odd6;

            int p7 = srcBlock[row + 7];
            int p5 = srcBlock[row + 5];
            int p3 = srcBlock[row + 3];
            int p1 = srcBlock[row + 1];
            int s73 = p7 + p3;
            int s51 = p5 + p1;
            int s71 = p7 + p1;
            int s53 = p5 + p3;
            int common = (s73 + s51) * 4816;
            int w7 = p7 * 1223;
            int w5 = p5 * 8410;
            int w3 = p3 * 12586;
            int w1 = p1 * 6149;
            int c71 = common + s71 * -3685;
            int c53 = common + s53 * -10497;
            int c73 = s73 * -8034;
            int c51 = s51 * -1597;
            int o0 = w1 + (c71 + c51);
            int o1 = w3 + (c53 + c73);
            int o2 = w5 + (c53 + c51);
            int o3 = w7 + (c71 + c73);

            // Rounding plus the +128 level shift, in 17-bit fixed point
            e0 += 16842752;
            e1 += 16842752;
            e2 += 16842752;
            e3 += 16842752;

            // Rows of this component are vertFactor image rows apart; end is the start of the next
            // image row, so samples past the image's right edge are not written. For width 20 and
            // a full-resolution block at fromx 16, only four samples are stored.
            int bandOffset = fromy * stride + offset;
            int end = (fromy + 1) * stride;
            if (bandOffset < end) {
                int xs = (e0 + o0) >> 17;
                // Clamped to 0..255; (byte) -1 stores 255.
                band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                bandOffset += step;
                if (bandOffset < end) {
                    xs = (e1 + o1) >> 17;
                    band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                    bandOffset += step;
                    if (bandOffset < end) {
                        xs = (e2 + o2) >> 17;
                        band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                        bandOffset += step;
                        if (bandOffset < end) {
                            xs = (e3 + o3) >> 17;
                            band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                            bandOffset += step;
                            if (bandOffset < end) {
                                xs = (e3 - o3) >> 17;
                                band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                                bandOffset += step;
                                if (bandOffset < end) {
                                    xs = (e2 - o2) >> 17;
                                    band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                                    bandOffset += step;
                                    if (bandOffset < end) {
                                        xs = (e1 - o1) >> 17;
                                        band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                                        bandOffset += step;
                                        if (bandOffset < end) {
                                            xs = (e0 - o0) >> 17;
                                            band[bandOffset] = xs < 0 ? (byte) 0 : xs > 255 ? (byte) -1 : (byte) xs;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            fromy += vertFactor;
        }
    }

    /*
     * Fill in the horizontally subsampled columns of component ci by
     * interpolating between decoded samples; the last column is repeated.
     */
    void upsampleHorizontal(byte[] band, int maxbands, int ci, int horizFactor, int vertFactor) {
        // Only decoded rows, every vertFactor-th, are filled here; upsampleVertical later fills
        // the rows between them from these.
        if (horizFactor == 2) {
            for (int row = 0; row < maxbands; row += vertFactor) {
                // pos walks one component along a row, nc bytes per pixel.
                int pos = row * stride + ci;
                int col = 0;
                // Each step reads the decoded samples at col and col + 2 and stores their mean at
                // col + 1; the loop stops when no decoded sample lies two columns ahead.
                while (col < width - horizFactor) {
                    int startSample = band[pos] & 0xFF;
                    int endSample = band[pos + horizFactor * nc] & 0xFF;
                    pos += nc;
                    band[pos] = (byte) ((startSample + endSample) / 2);
                    pos += nc;
                    col += horizFactor;
                }
                // The columns from where the loop stopped to the right edge take the value of the
                // column before it: for width 20 the loop stops at col 18, and columns 18 and 19
                // get column 17's value.
                if (col > 0) {
                    pos -= nc;
                    col--;
                }
                while (col < width - 1) {
                    band[pos + nc] = band[pos];
                    pos += nc;
                    col++;
                }
            }
        } else if (horizFactor > 1) {
            for (int row = 0; row < maxbands; row += vertFactor) {
                int pos = row * stride + ci;
                int col = 0;
                while (col < width - horizFactor) {
                    int startSample = band[pos] & 0xFF;
                    int endSample = band[pos + horizFactor * nc] & 0xFF;
                    // Interpolate the samples between the two decoded ones
                    for (int c = 1; c < horizFactor; c++) {
                        pos += nc;
                        // Linear interpolation: for horizFactor 4 between samples 0 and 100, the
                        // three gap columns get 25, 50 and 75.
                        band[pos] = (byte) ((startSample * (horizFactor - c) + endSample * c) / horizFactor);
                    }
                    pos += nc;
                    col += horizFactor;
                }
                if (col > 0) {
                    pos -= nc;
                    col--;
                }
                while (col < width - 1) {
                    band[pos + nc] = band[pos];
                    pos += nc;
                    col++;
                }
            }
        }
    }

    /*
     * Fill in the vertically subsampled rows of component ci by interpolating
     * between decoded rows. The rows after the last decoded row are interpolated
     * towards the first row of prevBand or, if that is null, repeated.
     */
    void upsampleVertical(byte[] band, byte[] prevBand, int ci, int horizFactor, int vertFactor) {
        // Components at full vertical resolution need no filling.
        if (vertFactor <= 1) {
            return;
        }
        int row;
        // Rows between decoded rows, vertFactor apart, are filled; the loop stops before the last
        // decoded row, whose partner lies in the next band. For 16 rows and factor 2, rows 1 to 13
        // are filled and row ends at 14.
        if (vertFactor == 2) {
            for (row = 0; row < bandRows - vertFactor; row += vertFactor) {
                int pos = row * stride + ci;
                for (int col = 0; col < width; col++) {
                    int startSample = band[pos] & 0xff;
                    int endSample = band[pos + vertFactor * stride] & 0xff;
                    band[pos + stride] = (byte) ((startSample + endSample) / 2);
                    pos += nc;
                }
            }
        } else {
            for (row = 0; row < bandRows - vertFactor; row += vertFactor) {
                int pos = row * stride + ci;
                for (int col = 0; col < width; col++) {
                    int startSample = band[pos] & 0xff;
                    int endSample = band[pos + vertFactor * stride] & 0xff;
                    int pos2 = pos;
                    for (int c = 1; c < vertFactor; c++) {
                        pos2 += stride;
                        band[pos2] = (byte) ((startSample * (vertFactor - c) + endSample * c) / vertFactor);
                    }
                    pos += nc;
                }
            }
        }
        // pos - rowStart is the same column of this component in row 0 of prevBand, the band that
        // follows in the image; in the example above row 15 becomes the mean of row 14 and that
        // row.
        if (prevBand != null) {
            int pos = row * stride + ci;
            int rowStart = row * stride;
            switch (vertFactor) {
            case 2:
                for (int col = 0; col < width; col++) {
                    int startSample = band[pos] & 0xff;
                    int endSample = prevBand[pos - rowStart] & 0xff;
                    band[pos + stride] = (byte) ((startSample + endSample) / 2);
                    pos += nc;
                }
                break;

            default:
                for (int col = 0; col < width; col++) {
                    int startSample = band[pos] & 0xff;
                    int endSample = prevBand[pos - rowStart] & 0xff;
                    int pos2 = pos;
                    for (int c = 1; c < vertFactor; c++) {
                        pos2 += stride;
                        band[pos2] = (byte) ((startSample * (vertFactor - c) + endSample * c) / vertFactor);
                    }
                    pos += nc;
                }
            }
        } else {
            // Without a following band, the row before the last decoded one is copied down to the
            // bottom of the band.
            if (row > 0) {
                row--;
            }
            while (row < bandRows - 1) {
                int pos = row * stride + ci;
                for (int col = 0; col < width; col++) {
                    band[pos + stride] = band[pos];
                    pos += nc;
                }
                row++;
            }
        }
    }

    /*
     * Decodes one row of MCUs into the band, handling restart markers, and
     * returns the number of image rows it holds.
     */
    private int decodeScan(byte[] band, boolean decode) throws IOException {
        // mcu_row is the x position of each MCU, stepping by the MCU width of 8 * maxH pixels; one
        // call covers one row of MCUs.
        for (int mcu_row = 0; mcu_row < width; mcu_row += header.maxH * 8) {
            for (int ci = 0; ci < nc; ci++) {
                ScanComponent comp = header.components[ci];
                int horizFactor = header.maxH / comp.h;
                int vertFactor = header.maxV / comp.v;
                // An MCU holds comp.v by comp.h blocks of each component, component by component
                // and in raster order, as they occur in the entropy data.
                for (int vi = 0; vi < comp.v; vi++) {
                    for (int hi = 0; hi < comp.h; hi++) {
                        // Entropy decoding runs even when decode is false, because the bit buffer
                        // and DC predictors must advance through every block.
                        decodeBlock(comp.dcTable, comp.acTable, comp, block);
                        if (decode) {
                            // Positions are in full-resolution pixels: with maxH = 2, a component
                            // with h = 2 puts block hi = 1 at x + 8, while a component with h = 1
                            // starts its one block at x and spreads it over 16 columns.
                            int x = mcu_row + 8 * hi * header.maxH / comp.h;
                            int y = 8 * vi * header.maxV / comp.v;
                            inverseDct(block, quantTables[comp.quantTable], band, x, y, horizFactor, vertFactor, ci);
                        }
                    }
                }
            }
            // restartsLeft counts MCUs; when it reaches zero a marker must follow this MCU.
            if (--restartsLeft > 0) { // No restart marker due yet
                continue;
            }
            // Topping up the buffer lets fillBitBuffer run into the marker when only padding bits
            // remain before it.
            if (bitCount < 24) {
                fillBitBuffer();
            }
            // Marked so a marker other than RST can be put back for later reading.
            in.mark(2);
            int markerRead = readMarker(true);
            // RST0 to RST7 are 0xFFD0 to 0xFFD7; end of image stops this MCU row early and any
            // other marker is an error.
            if (markerRead < 0xFFD0 || markerRead > 0xFFD7) { // Not an RST marker
                in.reset();
                if (markerRead == 0xFFD9) {
                    break;
                }
                throw new IOException("Bad reset " + readByte() + " " + readByte() + " " + markerRead);
            }
            // After a restart the bit buffer, DC predictors and countdown start afresh.
            resetDecoder();
        }
        // Horizontal gaps are filled once every block of the band is written.
        if (decode) {
            for (int ci = 0; ci < nc; ci++) {
                ScanComponent comp = header.components[ci];
                int horizFactor = header.maxH / comp.h;
                int vertFactor = header.maxV / comp.v;
                upsampleHorizontal(band, bandRows, ci, horizFactor, vertFactor);
            }
        }
        // Rows of real image in this band: bandRows for a full band, and only what is left for the
        // band holding the bottom edge, such as 4 for height 100 with 16-row bands after 96 rows.
        return Math.min(height - rowsDone, bandRows);
    }

    /*
     * Read the segments up to the Start Of Scan, choose the colour mode and
     * allocate the bands.
     */
    private void readHeaders() throws IOException {
        // The stream must start with SOI, 0xFFD8; readMarker skips any bytes before the first
        // 0xFF.
        int marker = readMarker(true);
        if (marker != 0xFFD8) {
            throw new IOException("No SOI - not a JPEG?");
        }
        quantTables = new int[4][];
        // Maps each frame component id to its sampling byte and quantization table byte packed
        // into 16 bits, for readStartOfScan.
        Map<Integer,Integer> scanData = new HashMap<>();

        // readSegments stops right after the SOS marker, leaving the scan header next in the
        // stream.
        if (readSegments(scanData) != 0xFFDA) {
            throw new IOException("No SOS");
        }
        // Runs after readSegments, so an APP14 value has already replaced the constructor's
        // transform: mode 1 converts YCbCr to RGB, 3 converts YCCK to inverted CMYK, and 2, 4 and
        // 0 pass three, four or one bytes through.
        switch (nc) {
        case 4:
            colorMode = (transform == 0) ? 4 : 3;
            break;
        case 3:
            colorMode = (transform == 0) ? 2 : 1;
            break;
        default:
            colorMode = 0;
        }
        header = readStartOfScan(scanData);
        // Bytes per image row with all components interleaved.
        stride = width * nc;
        bandRows = header.maxV * 8; // One row of MCUs per band
        // Two equal buffers, so the band being read and the band after it are held at once.
        bands = new byte[2][];
        bands[0] = new byte[bandRows * stride];
        bands[1] = new byte[bandRows * stride];
    }

    private int readSegments(Map<Integer,Integer> scanData) throws IOException { // Read DQT, DHT, SOF, DRI, APPn, COM up to SOS
        int marker;
        // Each branch consumes its whole segment, so the next readMarker call starts at the next
        // marker.
        while ((marker = readMarker(true)) >= 0 && marker != 0xFFDA) {
            if (marker == 0xFFC0 || marker == 0xFFC1 || marker == 0xFFC2) { // SOF0 (Baseline Sequential), SOF1
                                                                             // (Extended Sequential) SOF2
                                                                             // (Progressive)
                if (marker == 0xFFC2) {
                    throw new IOException("Can't load Progressive JPEG");
                }
                readWord(); // Length
                readByte(); // Sample precision
                height = readWord();
                width = readWord();
                nc = readByte();
                if (nc != 1 && nc != 3 && nc != 4) {
                    throw new IOException("Unsupported number of components " + nc);
                }
                for (int i = 0; i < nc; i++) {
                    // Each component record is an id byte, then a byte of horizontal and vertical
                    // sampling factors and a byte naming the quantization table, read together as
                    // one word: sampling 0x21 with table 1 is stored as 0x2101.
                    scanData.put(readByte(), readWord());
                }
                progressive = marker == 0xFFC2;
            } else if (marker == 0xFFC4) { // Read DHT - Define Huffman tables
                readHuffmanTables();
            } else if (marker == 0xFFDB) { // Read DQT - Define quantization tables
                readQuantTables();
            } else if (marker == 0xFFDD) { // Read DRI
                // The DRI length is 4: the length word itself plus the two-byte interval.
                if (readWord() != 4) {
                    throw new IOException("RI format != 4");
                }
                restartInterval = readWord();
            } else if (marker == 0xFFEE) { // APP14: check for an Adobe segment giving the transform
                // The whole segment is read; data shorter than 12 bytes or without the five-byte
                // identifier leaves transform unchanged, otherwise byte 11 replaces it.
                int len = readWord() - 2;
                byte[] data = new byte[len];
                int off = 0, n;
                while (len > 0 && (n = in.read(data, off, len)) >= 0) {
                    len -= n;
                    off += n;
                }
                if (data.length >= 12 && data[0] == 'A' && data[1] == 'd' && data[2] == 'o' && data[3] == 'b' && data[4] == 'e') {
                    transform = data[11];
                }
            } else if ((marker >= 0xFFE0 && marker <= 0xFFEF) || marker == 0xFFFE) { // Skip APPn and COM
                // APP14 is matched by the branch above, so this covers the other APPn markers and
                // COM; in.skip may skip fewer bytes than asked, hence the loop, which gives up
                // once nothing is skipped.
                int len = readWord() - 2;
                while (len > 0) {
                    long tmp = in.skip(len);
                    if (tmp <= 0) {
                        break;
                    }
                    len -= tmp;
                }
            } else {
                // Any other marker, including the other start-of-frame types, is rejected.
                throw new IOException("Unknown marker 0x" + Integer.toHexString(marker));
            }
        }
        return marker;
    }

    /**
     * Reads the SOS header after its marker and joins each scan component with its frame sampling
     * factors, quantization table and Huffman tables.
     */
    private ScanHeader readStartOfScan(Map<Integer,Integer> scanData) throws IOException {
        readWord(); // Length
        int nc = readByte(); // Number of components.
        // Every frame component must be in this one scan, so only single-scan interleaved images
        // are accepted.
        if (nc != this.nc) {
            throw new IOException(this.nc + " components but " + nc + " scans");
        }
        ScanHeader header = new ScanHeader();
        header.components = new ScanComponent[nc];
        for (int n = 0; n < nc; n++) {
            ScanComponent comp = header.components[n] = new ScanComponent();
            comp.id = readByte(); // Component ID
            if (!scanData.containsKey(comp.id)) {
                throw new IOException("No component " + comp.id + " in scan");
            }
            int t = scanData.get(comp.id);
            // Unpacks the word stored by readSegments: 0x2200 gives h = 2, v = 2 and quantization
            // table 0.
            comp.h = (t >> 12) & 0xF;
            comp.v = (t >> 8) & 0xF;
            comp.quantTable = (t & 0xF);
            if (comp.h == 0 || comp.h > 4 || comp.v == 0 || comp.v > 4 || comp.quantTable > 3) {
                throw new IOException("Invalid Component");
            }
            // Table selector byte: the high nibble picks the DC table, the low nibble the AC
            // table.
            t = readByte();
            if ((t & 0xF) > 3 || (t >> 4) > 3) {
                throw new IOException("Bad huffman for scan " + comp);
            }
            // An id with no DHT definition leaves the reference null; decodeBlock decodes only the
            // DC value when the AC table is null.
            comp.dcTable = dcTables[t >> 4];
            comp.acTable = acTables[t & 0xF];
            header.maxH = Math.max(comp.h, header.maxH);
            header.maxV = Math.max(comp.v, header.maxV);
        }
        // Spectral selection and successive approximation must be 0, 63, 0 and 0 for a sequential
        // scan, with an end of 0 taken as 63.
        header.spectralStart = readByte();
        header.spectralEnd = readByte();
        int i = readByte();
        header.successiveLow = (i & 0xF);
        header.successiveHigh = (i >> 4);
        if (!progressive && header.spectralEnd == 0) {
            header.spectralEnd = 63;
        }
        if (!progressive
                && (header.spectralStart != 0 || header.spectralEnd != 63 || header.successiveHigh != 0 || header.successiveLow != 0)) {
            throw new IOException("Invalid Ss, Se, Ah or Al");
        }

        // A single-component scan is decoded with 1x1 sampling
        if (nc == 1) {
            // In a one-component scan each MCU is a single block whatever the frame's sampling
            // factors, as the JPEG standard defines for non-interleaved scans.
            ScanComponent comp = header.components[0];
            header.components[0].v = 1;
            comp.h = 1;
            header.maxV = 1;
            header.maxH = 1;
        }
        // The header field is still unset here, so resetDecoder only clears the bit buffer and
        // sets the restart countdown; new components already have zero predictors.
        resetDecoder();
        return header;
    }

    private int readByte() throws IOException {
        // End of data is an EOFException, so callers never see -1.
        int word = in.read();
        if (word < 0) {
            throw new EOFException("Unexpected EOF reading DCT stream after " + bytesRead + " bytes from " + in);
        }
        bytesRead++;
        return word;
    }

    private int readWord() throws IOException {
        // Big-endian 16-bit value, as JPEG stores lengths and dimensions.
        return (readByte() << 8) | readByte();
    }

    /*
     * Fill the bit buffer with entropy-coded bytes, removing stuffed zero bytes
     * and stopping (zero-filling) once a marker is reached.
     */
    private void fillBitBuffer() throws IOException {
        // Reads until at least 25 bits are held unless a marker stops it, so decodeSymbol and
        // readBits can take up to 16 bits without another read.
        do {
            // Marked before each byte so a marker can be pushed back to its 0xFF.
            in.mark(2);
            // Once a marker has been met, zero bytes pad the buffer instead of reading on.
            int currentByte = markerHit ? 0 : readByte();
            // 0xFF 0x00 is a stuffed data byte: the zero is dropped and 0xFF kept; 0xFF followed
            // by anything else starts a marker.
            if (currentByte == 0xFF) {
                int nextByte = readByte();
                if (nextByte != 0) {
                    markerHit = true;
                    in.reset();
                    return;
                }
            }
            // Each byte goes just below the valid bits: with 10 bits held it is shifted left by 14
            // into bits 21 to 14.
            bitBuffer |= (currentByte << (24 - bitCount));
            bitCount += 8;
        } while (bitCount <= 24);
    }

    /*
     * Read the next marker, skipping 0xFF fill bytes. If eofOk is set, bytes
     * before the next 0xFF are skipped; otherwise 0 is returned when the next
     * byte is not 0xFF.
     */
    private int readMarker(boolean eofOk) throws IOException {
        int currentByte;
        while ((currentByte = readByte()) != 0xFF && currentByte >= 0 && eofOk);
        int word = currentByte == 0xFF ? (currentByte << 8) | readByte() : 0;
        // Repeated 0xFF fill bytes fold away: FF FF D9 gives 0xFFFF and then 0xFFD9.
        while (word == 0xFFFF) {
            word = ((word << 8) | readByte()) & 0xFFFF;
        }
        return word;
    }

    /*
     * Read size bits from the bit buffer and sign-extend them as a JPEG
     * coefficient value.
     */
    private int readBits(int size) throws IOException {
        // mask is the smallest value with the top bit of size bits set; smaller values stand for
        // negatives.
        int mask = 1 << (size - 1);
        int tmp;
        if (bitCount < size) {
            fillBitBuffer();
        }
        // Rotating left by size brings the next size bits to the low end, where they are taken as
        // the value and cleared, leaving the buffer left-aligned again.
        int rotated = (bitBuffer << size) | ((bitBuffer >>> (32 - size)) & 0x7fffffff);
        bitBuffer = rotated & ~bitMasks[size];
        tmp = rotated & bitMasks[size];
        bitCount -= size;
        // JPEG sign extension: with size 3, bits 010 give 2 - 8 + 1 = -5, while 110 gives 6.
        return (tmp >= mask) ? tmp : (-1 << size) + tmp + 1;
    }

    private void decodeBlock(HuffmanTable dcTable, HuffmanTable acTable, ScanComponent comp, int[] block)
            throws IOException {
        int k, category;
        // The DC symbol is the bit count of the difference to add to the predictor.
        category = dcTable.decodeSymbol();
        if (category < 0) {
            throw new IOException("Bad huffman code");
        }
        // Cleared every time because inverseDct overwrites the block and AC runs skip zero
        // positions without writing them.
        for (int i = 0; i < block.length; i++) {
            block[i] = 0;
        }
        // The DC coefficient is coded as a difference from the previous block's
        if (category != 0) {
            // The predictor belongs to the component and carries across blocks and MCUs until
            // resetDecoder clears it at a restart.
            comp.dcPredictor += readBits(category);
        }
        block[0] = comp.dcPredictor;
        k = 1;
        if (acTable == null) {
            return; // No AC coefficients for this block
        }
        do {
            int categorySize = acTable.decodeSymbol(); // Run length and size
            if (categorySize < 0) {
                throw new IOException("Bad huffman code");
            }
            // The high nibble counts zero coefficients to skip, the low nibble is the bit size of
            // the next coefficient.
            int size = categorySize & 0xF;
            int runLength = categorySize >> 4;
            if (size == 0) {
                if (categorySize != 0xF0) { // End of block
                    return;
                }
                k += 16; // Run of 16 zeros
            } else {
                // For symbol 0x32 at k = 1, three zeros are skipped and the 2-bit value is stored
                // at zigzag[4], natural index 9.
                k += runLength;
                int coefficient = readBits(size);
                block[zigzag[k++]] = coefficient;
            }
        } while (k < 64);
    }

    void readQuantTables() throws IOException { // Read DQT
        // Each table takes 65 bytes, a precision and id byte plus 64 8-bit values; a segment may
        // hold several but must end exactly after the last.
        int leftInSegment = readWord() - 2;
        while (leftInSegment >= 1 + 8 * 8) {
            int spec = readByte();
            if (spec < 0 || (spec & 0xf) > 3) {
                throw new IOException("Bad Quanitization " + (spec & 0xf));
            }
            // Only 8-bit precision is supported.
            if (spec >> 4 != 0) {
                throw new IOException("Bad quanization precision " + (spec >> 4));
            }
            int id = spec & 0xf;
            // A second table with the same id, even in a later segment, is rejected because
            // quantTables is only reset in readHeaders.
            if (quantTables[id] != null) {
                throw new IOException("Repeat quanization table " + id);
            }
            quantTables[id] = new int[64]; // Stored in natural order, read in zigzag order
            for (int k = 0; k < 64; k++) {
                quantTables[id][zigzag[k]] = readByte();
            }
            leftInSegment -= 1 + 8 * 8;
        }
        if (leftInSegment != 0) {
            throw new IOException("Truncated quantization table");
        }
    }

    void readHuffmanTables() throws IOException { // Read DHT
        // A segment may define several tables, each with a class and id byte, 16 length counts,
        // then as many symbol bytes as the counts add up to.
        int leftInSegment = readWord() - 2;
        while (leftInSegment > 0) {
            int spec = readByte();
            int tree_id = spec & 0xF;
            // Class 0 is DC and class 1 is AC; ids run from 0 to 3.
            int table_class = spec >> 4;
            if (tree_id > 3 || table_class > 1) {
                throw new IOException("Bad DHT header: " + Integer.toHexString(spec));
            }
            int[] lengths = new int[16];
            for (int i = 0; i < 16; i++) {
                lengths[i] = readByte();
            }
            leftInSegment -= 1 + 16;
            // The new table replaces any earlier one of that class and id; readTable returns the
            // symbol bytes it consumed, which are taken off the segment length.
            leftInSegment -= (table_class == 0 ? (dcTables[tree_id] = new HuffmanTable(spec)) : (acTables[tree_id] = new HuffmanTable(
                    spec))).readTable(in, lengths);
        }
        if (leftInSegment != 0) {
            throw new IOException("Invalid huffman table");
        }
    }

    private void resetDecoder() { // Clean out the bit buffer and set predecessor to 0
        this.bitBuffer = 0;
        this.bitCount = 0;
        markerHit = false;
        if (header != null) {
            for (int i = 0; i < nc; i++) {
                header.components[i].dcPredictor = 0;
            }
        }
        restartsLeft = restartInterval;
        // Without a DRI segment the countdown starts at Integer.MAX_VALUE, and an image of at most
        // 65535 by 65535 pixels has no more than 2^26 MCUs, so it never reaches zero.
        if (restartsLeft == 0) {
            restartsLeft = Integer.MAX_VALUE;
        }
    }

    /**
     * Parameters of the single scan; maxH and maxV, the largest sampling factors, set the MCU size
     * of 8 * maxH by 8 * maxV pixels.
     */
    private static class ScanHeader {
        int maxH, maxV, spectralStart, spectralEnd, successiveHigh, successiveLow;
        ScanComponent[] components;

        @Override
        public String toString() {
            return "{maxh,v=" + maxH + "," + maxV + " ss=" + spectralStart + "/" + spectralEnd + "/" + successiveHigh + "/"
                    + successiveLow + " " + Arrays.toString(components) + "}";
        }
    }

    /**
     * One component of the scan with its sampling factors, quantization table id, Huffman tables
     * and the running DC value that decodeBlock keeps.
     */
    private static class ScanComponent {
        int id;
        int h, v, quantTable, dcPredictor;
        HuffmanTable dcTable, acTable;

        @Override
        public String toString() {
            return "{Scan comp=" + id + " " + h + "hx" + v + "v qt=" + quantTable + " dc=" + dcTable + " ac=" + acTable + "}";
        }
    }

    /**
     * Canonical Huffman table with a 512-entry lookup for codes of up to 9 bits and per-length
     * limits for longer ones; it is an inner class because decoding consumes the shared bit
     * buffer.
     */
    private class HuffmanTable {
        /**
         * codeSizes and codeValues give each code's length and value in symbol order; maxCode[i]
         * is the first code past those of length i, left-aligned to 16 bits, and valPtr[i] turns a
         * code of length i into its symbol index.
         */
        private final int tableId, codeValues[], codeSizes[], maxCode[], valPtr[];
        private final byte lookup[], symbols[];

        HuffmanTable(int tableIndex) {
            this.tableId = tableIndex;
            // lookup maps any 9-bit prefix to the index of the code it starts with, or -1.
            this.lookup = new byte[512];
            symbols = new byte[256];
            // 257 entries so the terminating 0 fits after 256 codes.
            codeSizes = new int[257];
            codeValues = new int[256];
            maxCode = new int[18];
            valPtr = new int[17];
        }

        // nValues is the BITS table: the number of codes of each length 1..16
        int readTable(InputStream input, int[] nValues) throws IOException {
            int p = 0;
            int numValues = 0;
            for (int i = 0; i < 16; i++) {
                numValues += nValues[i];
                if (numValues > symbols.length) {
                    throw new IOException("Too many Huffman codes");
                }
                for (int j = 0; j < nValues[i]; j++) {
                    codeSizes[p++] = i + 1;
                }
            }
            // The terminating 0 stops the assignment loop below after the last code.
            codeSizes[p] = 0;
            int code = 0;
            int k = 0;
            // Codes of one length are consecutive, and moving to the next length shifts the
            // counter left. For 0, 2 and 1 codes of lengths 1, 2 and 3 the codes are 00, 01 and
            // 100; valPtr[3] is 2 - 4 = -2, so code 4 maps to index 2, and maxCode[2] is 2 << 14.
            for (int i = 1; i <= 16; i++) {
                // Assign consecutive codes to all symbols of length i
                valPtr[i] = k - code;
                if (codeSizes[k] == i) {
                    while (codeSizes[k] == i) {
                        codeValues[k++] = code++;
                    }
                    // More codes than fit in i bits means the counts describe no valid prefix
                    // code.
                    if (code - 1 >= (1 << i)) {
                        throw new IOException("Bad code lengths");
                    }
                }
                maxCode[i] = code << (16 - i);
                code <<= 1;
            }
            // Makes the search in decodeSymbol stop at length 16 for any 16-bit peek.
            maxCode[16] = Integer.MAX_VALUE;

            // Fast lookup table for codes of up to 9 bits
            for (int i = 0; i < lookup.length; i++) {
                lookup[i] = -1;
            }
            for (int i = 0; i < k; i++) {
                int len = codeSizes[i];
                if (len <= 9) {
                    // A code of length len fills 2^(9 - len) entries: code 01 of length 2 fills
                    // entries 128 to 255.
                    int codeStart = codeValues[i] << (9 - len);
                    int nEntries = 1 << (9 - len);
                    for (int j = 0; j < nEntries; j++) {
                        lookup[codeStart + j] = (byte) i;
                    }
                }
            }
            // The symbol bytes follow the counts in the segment, in the same order as the codes.
            for (int i = 0; i < numValues; i++) {
                symbols[i] = (byte) readByte();
            }
            return numValues;
        }

        int decodeSymbol() throws IOException {
            // Refills only below 16 bits; after a marker the added bits are zero padding.
            if (bitCount < 16) {
                fillBitBuffer();
            }
            // The top 9 bits index the lookup table; the mask drops the sign bits that >> copies
            // in.
            int codeWord = (bitBuffer >> 23) & 511;
            int lookupId = lookup[codeWord] & 0xFF; // 255 = not a code of up to 9 bits
            if (lookupId < 255) {
                // A short code is accepted only if that many bits are held; otherwise -1 reports a
                // bad code.
                if (codeSizes[lookupId] <= bitCount) {
                    bitBuffer = bitBuffer << codeSizes[lookupId];
                    bitCount -= codeSizes[lookupId];
                    return symbols[lookupId] & 0xFF;
                }
                return -1;
            }
            // Longer codes: the 16-bit peek is compared with each length's left-aligned limit
            // until it falls below one, which gives the code length.
            codeWord = bitBuffer >>> 16;
            lookupId = 10; // Shorter codes were handled by the lookup table
            while (codeWord >= maxCode[lookupId]) {
                ++lookupId;
                if (lookupId == 17) {
                    bitCount -= 16;
                    return -1;
                }
            }
            if (lookupId > bitCount) {
                return -1;
            }
            // The code value plus valPtr for its length gives the symbol index; the next check
            // compares the peeked bits with that entry's stored code.
            int lenId = (bitBuffer >>> (32 - lookupId) & bitMasks[lookupId]) + valPtr[lookupId];
            if ((bitBuffer >>> (32 - codeSizes[lenId]) & bitMasks[codeSizes[lenId]]) != codeValues[lenId])
                throw new IllegalStateException("Assertion failed");
            bitCount -= lookupId;
            bitBuffer = bitBuffer << lookupId;
            return symbols[lenId] & 0xFF;
        }

        @Override
        public String toString() {
            // Shows the table id and the first five symbols.
            return "{H 0x" + Integer.toHexString(tableId) + " FB=" + symbols[0] + " " + symbols[1] + " " + symbols[2] + " "
                    + symbols[3] + " " + symbols[4] + "}";
        }

    }

    @Override
    public String toString() {
        // A JSON-like description naming the wrapped stream.
        return "{\"type\":\"puredct\",\"in\":" + in + "}";
    }

}
