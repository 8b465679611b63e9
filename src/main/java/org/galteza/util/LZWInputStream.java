package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes LZW data, as written by {@link LZWOutputStream} and used
 * by PDF, TIFF and GIF. Codes start at <code>codeSize</code> bits and grow to 12; the
 * clear-table code is <code>1 &lt;&lt; (codeSize-1)</code> and end-of-data the one after.
 * The <code>earlyChange</code> value is 1 (the PDF default and TIFF) to widen codes one
 * code early, 0 to widen them when the table is full, and 2 for GIF data: no early change
 * and the bits of each byte read least significant first.
 * NOT THREADSAFE.
 */
public class LZWInputStream extends InputStream implements DamageSensing {

    private static final int MAXBITS = 12, TABLESIZE = 1 << MAXBITS;

    private final BitStreamInputStream in;
    private final int initialCodeSize, clearCode, eodCode, early;
    private final long expectedLength;
    private final int[] prefix = new int[TABLESIZE];
    private final byte[] suffix = new byte[TABLESIZE];
    private final int[] length = new int[TABLESIZE];
    private final byte[] string = new byte[TABLESIZE];
    private int codeSize, nextCode, prevCode, stringPos, stringLen;
    private long produced;
    private boolean eof, damaged;

    /**
     * @param in the stream to decode
     * @param codeSize the width in bits of the first codes (9 for PDF and TIFF data)
     * @param earlyChange 1 to widen codes one code early, 0 not to, 2 for GIF data
     */
    public LZWInputStream(InputStream in, int codeSize, byte earlyChange) {
        this(in, codeSize, earlyChange, -1);
    }

    /**
     * @param in the stream to decode
     * @param codeSize the width in bits of the first codes (9 for PDF and TIFF data)
     * @param earlyChange 1 to widen codes one code early, 0 not to, 2 for GIF data
     * @param expectedLength the number of bytes the data should decode to, or -1 if unknown.
     * Once that many bytes are out, a bad code ends the data (marking it damaged) rather
     * than throwing an exception.
     */
    public LZWInputStream(InputStream in, int codeSize, byte earlyChange, int expectedLength) {
        this.in = new BitStreamInputStream(in, earlyChange == 2);
        this.initialCodeSize = codeSize;
        this.clearCode = 1 << (codeSize - 1);
        this.eodCode = clearCode + 1;
        this.early = earlyChange == 1 ? 1 : 0;
        this.expectedLength = expectedLength;
        for (int i = 0; i < clearCode; i++) {
            suffix[i] = (byte)i;
            length[i] = 1;
            prefix[i] = -1;
        }
        clearTable();
    }

    private void clearTable() {
        codeSize = initialCodeSize;
        nextCode = clearCode + 2;
        prevCode = -1;
    }

    /**
     * Decode the next code into <code>string</code>. Return false at the end of the data.
     */
    private boolean nextString() throws IOException {
        for (;;) {
            int code = in.readbits(codeSize);
            if (code < 0 || code == eodCode) {
                return false;
            }
            if (code == clearCode) {
                clearTable();
                continue;
            }
            int first;
            if (code < nextCode && length[code] > 0) {
                setString(code);
                first = string[0];
            } else if (code == nextCode && prevCode >= 0) {
                // The code being defined now: the previous string plus its own first byte
                setString(prevCode);
                first = string[0];
                string[stringLen++] = (byte)first;
            } else {
                damaged = true;
                if (expectedLength >= 0 && produced >= expectedLength) {
                    return false;
                }
                throw new IOException("LZW: invalid code " + code + " (next is " + nextCode + ")");
            }
            if (prevCode >= 0 && nextCode < TABLESIZE) {
                prefix[nextCode] = prevCode;
                suffix[nextCode] = (byte)first;
                length[nextCode] = length[prevCode] + 1;
                nextCode++;
                if (nextCode + early >= (1 << codeSize) && codeSize < MAXBITS) {
                    codeSize++;
                }
            }
            prevCode = code;
            stringPos = 0;
            return true;
        }
    }

    private void setString(int code) {
        int len = length[code];
        for (int i = len - 1; i >= 0; i--) {
            string[i] = suffix[code];
            code = prefix[code];
        }
        stringLen = len;
    }

    public int read() throws IOException {
        if (stringPos == stringLen) {
            if (eof || (eof = !nextString())) {
                return -1;
            }
        }
        produced++;
        return string[stringPos++] & 0xFF;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int total = 0;
        while (total < len) {
            if (stringPos == stringLen) {
                if (eof || (eof = !nextString())) {
                    break;
                }
            }
            int n = Math.min(len - total, stringLen - stringPos);
            System.arraycopy(string, stringPos, buf, off + total, n);
            stringPos += n;
            total += n;
            produced += n;
        }
        return total == 0 ? -1 : total;
    }

    public boolean isDamaged() {
        return damaged;
    }

    public void close() throws IOException {
        in.close();
    }
}
