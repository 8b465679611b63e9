/*
 * Compresses a stream of packed 1-bit pixel rows with two-dimensional run coding, emitting codes
 * through a BitStreamOutputStream. The write methods fill a one-row byte buffer, inverting bytes
 * first when asked, and each full row is coded against the previous row by encodeRow, which then
 * swaps the two buffers. flush pads and codes any partial row, and close flushes before closing
 * the bit stream. Pixels are taken most significant bit first, and a pixel's color is read as 0
 * for a clear bit or -1 for a set bit.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream that compresses data written to it using Modified Modified Relative Element Address
 * Designate (MMR) compression.
 *
 * @see BitStreamOutputStream
 */
public final class CCITTOutputStream extends OutputStream {

    // Run length codes: bit length in the high bits, code left aligned in the low 16 bits.
    // Index 0-63 white terminating codes, 64-127 black terminating codes, then the make-up codes.
    private static final int[] codeTable = {
        537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640,
        342016, 344064, 401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288,
        460800, 479232, 480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408,
        529664, 529920, 530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848, 527104,
        545280, 545536, 545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232, 543488, 537088,
        537344, 537600, 658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824, 398336, 397312, 460800,
        461312, 462336, 525312, 526080, 592896, 656832, 656896, 655872, 724192, 724224, 724352, 722656, 722176,
        721632, 721664, 789664, 789680, 789696, 789712, 788096, 788112, 788128, 788144, 789792, 789808, 789824,
        789840, 789856, 789872, 788160, 788176, 789920, 789936, 787776, 787792, 787808, 787824, 788032, 788048,
        787744, 787760, 787008, 787312, 787328, 787056, 787072, 787840, 787856, 787120, 787136, 787872, 788064,
        788080, 382976, 364544, 416768, 486912, 538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064,
        616704, 616832, 616960, 617088, 617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536,
        417792, 609664, 786448, 656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560,
        852568, 852576, 852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648,
        852688, 852696, 852768, 852776, 786448, 721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784,
        786800, 786880, 786896, 786912, 786928
    };

    /**
     * Pixels per row; bits past this in a row's last byte are never scanned.
     */
    private int width;
    /**
     * Index of the next byte to fill in currentRow; it returns to 0 each time a row is coded.
     */
    private int bufferPos;
    /**
     * Whole-byte skips in encodeRow run only while the position is below this, so the position
     * after a +8 step stays below width and its byte index stays in range.
     */
    private int limit;
    private int rowCount;    // number of rows encoded so far
    /**
     * currentRow is filled by the write methods and referenceRow holds the last coded row; the two
     * arrays swap after each row.
     */
    private byte[] currentRow, referenceRow;

    // Vertical mode codes for a1 - b1 from -3 to 3: code in the high bits, bit length in the low three bits
    private static final int[] modeCodes = {0x27, 0x26 , 0x23, 0x11, 0x33, 0x36, 0x37};
    /**
     * Receives every mode code and run-length code as a value with its bit count.
     */
    private BitStreamOutputStream bitOut;
    /**
     * When set, each byte is complemented as it is stored, so encodeRow always sees the stored
     * form.
     */
    private boolean invert;

    public CCITTOutputStream(OutputStream out, int width, boolean invert) {
        this.width = width;
        this.limit = width - 8;
        this.invert = invert;

        currentRow = new byte[(width + 7) / 8];
        referenceRow = new byte[currentRow.length];
        // The reference for the first row is all set bits, the same color -1 that encodeRow gives
        // the imaginary pixel before a row.
        for (int i = 0; i < referenceRow.length; ++i) {
            referenceRow[i] = -1;
        }

        bitOut = new BitStreamOutputStream(out);
    }

    public void close() throws IOException {
        flush();
        bitOut.close();
    }

    public void write(final byte[] b, int offset, int len) throws IOException {
        while (len > 0) {
            // Copies no more than what is left of the current row, so one call may complete and
            // code several rows in turn.
            int amt =
                len < currentRow.length - bufferPos ?
                    len
                    :
                    currentRow.length - bufferPos;

            System.arraycopy(b, offset, currentRow, bufferPos, amt);

            // Only the span just copied is inverted, so bytes stored by earlier calls are not
            // flipped twice.
            if (invert) {
                for (int i = bufferPos; i < bufferPos + amt; ++i) {
                    currentRow[i] = (byte)(~currentRow[i]);
                }
            }
            offset += amt;
            len -= amt;
            bufferPos += amt;

            if (bufferPos == currentRow.length) {
                encodeRow();
                bufferPos = 0;
            }
        }

    }

    public void write(final int i) throws IOException {
        // Keeps the low 8 bits of i, complemented first when invert is set.
        currentRow[bufferPos++] = (byte)(invert ? ~i : i);
        if (bufferPos == currentRow.length) {
            encodeRow();
            bufferPos = 0;
        }
    }

    public void flush() throws IOException {
        if (bufferPos != 0) {
            // Padding is 0xFF when inverting because stored bytes are already complemented, so
            // either way the padding matches input bytes of 0.
            Arrays.fill(currentRow, bufferPos, currentRow.length, invert ? (byte)0xFF : (byte)0x00);
            encodeRow();
            bufferPos = 0;
        }
        bitOut.flush();
    }


    private void encodeRow() throws IOException {
        // a0 starts at -1, an imaginary pixel before the row, and each pass of the loop below
        // emits one mode code and moves a0 right until it reaches width.
        int a0 = -1;
        int a1, a2;
        int b1, b2;
        byte a0Color, a1Color, refColor;

        byte[] refRow = referenceRow;
        byte[] row = currentRow;

        do {
            if (a0 < 0) {
                refColor = -1;
                a0Color = -1;
            } else {
                // Shift and mask bind before the minus, so bit 7 - a0 % 8 of byte a0 >> 3 becomes
                // 0 or -1; for a0 = 10 this reads bit 5 of byte 1.
                a0Color = (byte)-(row[a0 >> 3] >> 7 - a0 % 8 & 1);
                refColor = (byte)-(refRow[a0 >> 3] >> 7 - a0 % 8 & 1);
            }

            // a1: first pixel on the current row after a0 with a color other than a0Color
            // b1: first changing pixel on the reference row after a0 with a color other than a0Color
            a1 = b1 = a0 + 1;
            if (a1 < width) {
                byte current = row[a1 >> 3];
                while (a1 < width) {
                    if (a1 % 8 == 0) {
                        current = row[a1 >> 3];
                        // skip whole bytes of a0Color
                        while (current == a0Color && a1 < limit) {
                            a1 += 8;
                            current = row[a1 >> 3];
                        }
                    }
                    if ((byte) -(current >> 7 - a1 % 8 & 1) != a0Color) {
                        break;
                    }
                    a1++;
                }

                byte refCurrent = refRow[b1 >> 3];
                while (b1 < width) {
                    if (b1 % 8 == 0) {
                        refCurrent = refRow[b1 >> 3];
                        // refColor follows the color of the previous reference pixel; after a byte
                        // skip it is normalized to 0 or -1, so b1 stops only on a change to a
                        // color other than a0Color.
                        while (refCurrent == a0Color && b1 < limit) {
                            refColor = refCurrent;
                            b1 += 8;
                            refCurrent = refRow[b1 >> 3];
                        }
                        refColor = (byte)-(refColor & 1);
                    }
                    byte pixel = (byte) -(refCurrent >> 7 - b1 % 8 & 1);
                    if (pixel != refColor && pixel != a0Color) {
                        break;
                    }
                    refColor = pixel;
                    ++b1;
                }
            }

            // b2: next changing pixel on the reference row after b1
            b2 = b1 + 1;
            if (b2 < width) {
                byte b1Color = (byte)-(refRow[b1 >> 3] >> 7 - b1 % 8 & 1);
                byte current = refRow[b2 >> 3];
                while (b2 < width) {
                    if (b2 % 8 == 0) {
                        current = refRow[b2 >> 3];
                        while (current == b1Color && b2 < limit) {
                            b2 += 8;
                            current = refRow[b2 >> 3];
                        }
                    }
                    if ((byte) -(current >> 7 - b2 % 8 & 1) != b1Color) {
                        break;
                    }
                    ++b2;
                }
            }

            // b2 left of a1 means the reference pair b1..b2 ends before the current row changes;
            // the 4-bit code 1 is written and a0 jumps to b2.
            if (b2 < a1) {
                // pass mode
                bitOut.write(1, 4);
                a0 = b2;
            } else {
                int balance = a1 - b1;
                // For example, a1 = 20 and b1 = 16 gives balance 4, so horizontal mode is used; a
                // balance from -3 to 3 uses vertical mode instead.
                if (balance > 3 || balance < -3) {
                    // horizontal mode
                    if (a1 == width) {
                        a1Color = -1;
                    } else {
                        a1Color = (byte)-(row[a1 >> 3] >> 7 - a1 % 8 & 1);
                    }

                    // find a2 on current row so it is on right of a1 and with color
                    // != a1Color or end of row
                    a2 = a1 + 1;
                    if (a2 < width) {
                        byte current = row[a2 >> 3];
                        while (a2 < width) {
                            if (a2 % 8 == 0) {
                                current = row[a2 >> 3];
                                while (current == a1Color && a2 < limit) {
                                    a2 += 8;
                                    current = row[a2 >> 3];
                                }
                            }
                            if ((byte) -(current >> 7 - a2 % 8 & 1) != a1Color) {
                                break;
                            }
                            ++a2;
                        }
                    }

                    // When a1 equals width, a2 starts at width + 1 and the scan is skipped, so it
                    // is pulled back and the second run is 0.
                    if (a2 > width) {
                        --a2;
                    }

                    bitOut.write(1, 3);
                    byte a0Copy = (byte)(a0 < 0 ? -1 : -(row[a0 >> 3] >> 7 - a0 % 8 & 1));
                    // From the imaginary start at -1 the first run excludes a0, so a0 = -1 with a1
                    // = 5 gives a run of 5. The second run always uses the other code set.
                    writeRunLength(a1 - a0 - (a0 < 0 ? 1 : 0), a0, a0Copy == -1);
                    writeRunLength(a2 - a1, a1, a0Copy == 0);

                    a0 = a2;

                } else {
                    // vertical mode
                    int mode = modeCodes[3 + balance];
                    bitOut.write(mode >> 4, 7 & mode);

                    a0 = a1;
                }
            }
        } while (a0 < width);
        // swap rows since this row is now the reference row
        row = currentRow;
        // The row just coded becomes the reference, and the old reference array is reused as the
        // buffer that the next writes overwrite.
        currentRow = referenceRow;
        referenceRow = row;
        ++ rowCount;
    }

    private void writeRunLength(int length, int a0, boolean colorSet /* true selects white codes, false black codes */) throws IOException {
        while (length >= 1792) {
            // Handles runs of 1792 or more, using indices 184 to 196. For length 2000, pos = 184 +
            // 208 / 64 = 187, which subtracts 1984 and leaves 16.
            int pos = 184 + (length - 1792) / 64;

            if (pos > 196) {
                pos = 196;
            }

            int codeTableColumn = (int)(codeTable[pos] >> 16);
            int codeTableRow = (0xFFFF & codeTable[pos]);
            // Shifting right by 16 minus the bit length right-aligns the left-aligned code before
            // it is written with that many bits.
            bitOut.write(codeTableRow >> 16 - codeTableColumn, codeTableColumn);
            length -= 1792 + (pos - 184) * 64;
        }

        while (length >= 64) {

            // Runs at most once, since the remainder is below 64. For a length of 130 with white
            // codes, pos = 2 + 127 = 129 and 2 is left.
            int pos = length / 64 + (colorSet ? 127 : 155);
            int codeTableColumn = (int)(codeTable[pos] >> 16);
            int codeTableRow = 0xFFFF & codeTable[pos];
            bitOut.write(codeTableRow >> 16 - codeTableColumn, codeTableColumn);
            length = length % 64;
        }
        {
            // A terminating code is always written, even for a length of 0, using index 0 or 64,
            // so every run ends with one.
            int pos = length + (colorSet ? 0 : 64);
            int codeTableColumn = (int)(codeTable[pos] >> 16);
            int codeTableRow = 0xFFFF & codeTable[pos];

            bitOut.write(codeTableRow >> 16 - codeTableColumn, codeTableColumn);
        }
    }

}
