/*
 * Decodes CCITT fax data into packed rows of one bit per pixel, most significant bit first. It
 * supports three codings: one-dimensional run codes, mixed 1D/2D rows chosen by a tag bit after
 * each EOL, and pure two-dimensional rows. Each read, skip or available call works on the current
 * decoded row. When no bytes are pending, decodeRow swaps the current and reference rows, clears
 * the new row and runs decodeTwoDimRow or decodeMixedRow. Those methods pull variable-length codes
 * bit by bit through readCode against static prefix tables and paint black spans with fillRun.
 * Rows hold black as 1 bits and are inverted on output unless blackIs1 is set.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.log.BFOLogger;

/**
 * <p>Filter to decompress a CCITT (Group 3 / Group 4 fax) encoded stream, one row at a time.</p>
 */
public final class CCITTInputStream extends InputStream implements ResettableFilterInputStream,DamageSensing {

    private static final BFOLogger logger = new BFOLogger("org.galteza.tiff");
    /**
     * Coding options fixed at construction; eolPadded means a tag bit follows each EOL, and
     * eolRequired makes EOLs delimit rows.
     */
    private final boolean eolPadded, twoDimensional, byteAligned, lsbFirst, blackIs1, eolRequired;
    /**
     * height 0 means no row limit; rowBytes is the packed row size in bytes.
     */
    private final int width, height, rowBytes, damagedRowLimit;
    /**
     * nextRow2D is set from the tag bit after an EOL; endOfImage stops all further decoding;
     * damaged stays set until reset.
     */
    private boolean nextRow2D, endOfImage, damaged;
    /**
     * pendingBytes counts unread bytes of the current row, readPos is the next byte offset into
     * currentRow, and row counts rows decoded so far.
     */
    private int pendingBytes, row, readPos;
    /**
     * Counts unrecognized codes against damagedRowLimit and is not cleared by reset.
     */
    private int damagedRowCount;
    private final int lastByteMask;
    /**
     * currentRow is being decoded or read, and referenceRow is the previous row that
     * two-dimensional modes compare against; a 1 bit is black.
     */
    private byte[] currentRow, referenceRow;
    private BitStreamInputStream bitStream;

    /**
     * Height 0 lets rows be decoded until the data runs out.
     */
    public CCITTInputStream(InputStream inputstream, int width, boolean twoDimensional, boolean byteAligned, boolean eolPadded, boolean lsbFirst, boolean blackIs1) {
        this(inputstream, width, twoDimensional, byteAligned, eolPadded, lsbFirst, blackIs1, 0);
    }

    /**
     * EOLs are not required, and a damagedRowLimit of 0 makes the first unrecognized code fatal.
     */
    public CCITTInputStream(InputStream inputstream, int width, boolean twoDimensional, boolean byteAligned, boolean eolPadded, boolean lsbFirst, boolean blackIs1, int height) {
        this(inputstream, width, twoDimensional, byteAligned, eolPadded, lsbFirst, blackIs1, height, false, 0);
    }

    public CCITTInputStream(InputStream inputstream, int width, boolean twoDimensional, boolean byteAligned, boolean eolPadded, boolean lsbFirst, boolean blackIs1, int height, boolean eolRequired, int damagedRowLimit) {
        this.lsbFirst = lsbFirst;
        this.byteAligned = byteAligned;
        this.eolPadded = eolPadded;
        this.twoDimensional = twoDimensional;
        this.width = width;
        this.blackIs1 = blackIs1;
        this.height = height;
        // Rounds up to whole bytes, for example width 1728 gives 216 and width 10 gives 2.
        this.rowBytes = (width+7)>>3;
        this.eolRequired = eolRequired;
        this.damagedRowLimit = damagedRowLimit;
        this.bitStream = new BitStreamInputStream(inputstream,lsbFirst);
        // One-bit fields make each readBitField return a single bit, or a negative value at end of
        // data.
        this.bitStream.setBitFieldSize(1);
        this.currentRow = new byte[rowBytes];
        this.referenceRow = new byte[rowBytes];
        // Keeps only the real pixels of the final byte; width 10 leaves 2 bits, so 255<<6 masked
        // to 8 bits is 0xC0, and a width that is a multiple of 8 keeps the whole byte.
        int lastByte = (width&7)==0 ? 255 : 255<<(8-(width&7));
        this.lastByteMask = lastByte & 255;
    }

    @Override
    public void reset(InputStream inputstream) {
        damaged = false;
        endOfImage = false;
        bitStream = new BitStreamInputStream(inputstream,lsbFirst);
        bitStream.setBitFieldSize(1);
        // Both rows are cleared, so the first two-dimensional row is coded against an all-white
        // reference.
        for (int i=0;i<rowBytes;i++) {
            referenceRow[i] = currentRow[i] = 0;
        }
        row = readPos = pendingBytes = 0;
        nextRow2D = false;
    }

    @Override
    public void close() throws IOException {
        bitStream.close();
    }

    @Override
    public int read() throws IOException {
        // Decodes a new row only when the current one is used up and the height limit, if any, is
        // not reached.
        if (pendingBytes == 0 && (height==0 || row < height))
            decodeRow();
        // Still nothing pending means the limit was hit, a row failed to decode, or the image
        // ended.
        if (pendingBytes == 0)
            return -1;
        pendingBytes--;
        if (!blackIs1) {
            // Inverts so white becomes 1; pendingBytes is already decremented, so zero here means
            // the row's last byte, whose padding bits the mask clears.
            int ret = (~currentRow[readPos] & (pendingBytes==0 ? lastByteMask : 255));
            readPos = (readPos+1)%rowBytes;
            return ret;
        } else {
            int ret = currentRow[readPos] & 0xff;
            readPos = (readPos+1)%rowBytes;
            return ret;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (pendingBytes == 0 && (height==0 || row < height))
            decodeRow();
        if (pendingBytes == 0)
            return -1;
        // Never returns bytes from two rows in one call; the caller must call again for the next
        // row.
        int readLen = Math.min(len,pendingBytes);
        System.arraycopy(currentRow, readPos, buf, off, readLen);
        pendingBytes -= readLen;
        if (!blackIs1) {
            for (int i=0;i<readLen;i++) {
                buf[off+i] = (byte)~currentRow[readPos+i];
            }
            // The masked byte is the row's last one only when this call drains the row.
            if (pendingBytes == 0) {
                buf[off+readLen-1] &= lastByteMask;
            }
        } else {
            System.arraycopy(currentRow, readPos, buf, off, readLen);
        }
        // The modulo brings readPos back to 0 once a whole row has been consumed.
        readPos = (readPos + readLen)%rowBytes;
        return readLen;
    }

    @Override
    public int available() {
        return pendingBytes;
    }

    @Override
    public long skip(long chars) throws IOException {
        if (chars < 0) {
            return 0;
        }
        if (pendingBytes == 0 && (height==0 || row < height))
            decodeRow();
        if (pendingBytes == 0)
            return 0;
        // Skipping stops at the end of the current row; for example, asking for 500 bytes with 216
        // pending skips 216.
        int skipLen = (int)Math.min(chars, (long)pendingBytes);
        readPos = (readPos + skipLen)%rowBytes;
        pendingBytes -= skipLen;
        return skipLen;
    }
    
    private void decodeRow() throws IOException {
        if (endOfImage)
            return;
        // The finished row becomes the reference for two-dimensional modes before the new row is
        // cleared.
        byte[] tmp = currentRow;
        currentRow = referenceRow;
        referenceRow = tmp;

        for (int i=0;i<rowBytes;i++) {
            currentRow[i] = (byte)0;
        }
        boolean success;
        try {
            success = twoDimensional ? decodeTwoDimRow() : decodeMixedRow();
        } catch (RuntimeException e) {
            damaged = true;
            throw new IOException("Stream damaged", e);
        }
        // A failed row leaves pendingBytes at 0 and row unchanged, so the next read returns -1.
        if (success) {
            pendingBytes = rowBytes;
            row++;
        }
    } // decodeRow()

    /**
     * Walks a binary prefix table: index starts at 1 as a sentinel, and each bit read is appended
     * to it. The first index with a nonzero entry yields a token, or -1 at end of data. If no code
     * matches, the method skips to the next EOL and returns 0x9B.
     */
    private final int readCode(short[] codes) throws IOException {
        int index = 1;
        int bit;
        do {
            bit = bitStream.readBitField();
            if (bit < 0)
                return -1;
            index = (index<<1) + (bit == 0 ? 0 : 1);
            // Entries hold token+1, so zero marks a prefix that is not yet a complete code.
            if ((codes[index]&0xFFFF) != 0) {
                return (codes[index]&0xFFFF)-1;
            }
        } while (index*2 < codes.length);

        // Index 8192 is thirteen zero bits, treated as fill before an EOL rather than as damage.
        if (index != 8192) {
            damaged = true;
            // The check uses the count before incrementing, so with a limit of 2 the third
            // unrecognized code throws.
            if (damagedRowCount++ == damagedRowLimit) {
                throw new IOException("TIFF: Corrupt CCITT stream: unrecognized token: "+index);
            }
        }

        // skip forward until the next EOL
        for (;;) {
            bit = bitStream.readBitField();
            if (bit < 0) {
                damaged = true;
                logDebug("Unexpected EOF");
                return -1;
            }
            index = (index<<1) + (bit == 0 ? 0 : 1);
            // Only the last ten bits are kept; index 1 means nine zeros followed by a one were
            // just read.
            index &= 0x3FF;
            if (index == 1) {
                return 0x9B; // EOL
            }
        }

    }

    /**
     * Decodes one row in which every code is a two-dimensional mode. It returns true only when
     * coding reaches exactly the row width. a0 starts at -1, an imaginary white pixel before the
     * row.
     */
    private boolean decodeTwoDimRow() throws IOException {
        boolean white = true;
        int mode;
        int a0 = -1;

        // With eolRequired, each row must begin with an EOL token.
        if (eolRequired && ((mode=readCode(modeCodes)) != 0x9B))
            throw new IOException("Missing EOL at start of EOL-required G4");

        twoDimLoop:
        while (a0 != width) {
            mode = readCode(modeCodes);
            if (mode < 0)
                break twoDimLoop;
            switch (mode) {
                case 0x9B: // end of line
                    // Here an EOL ends the whole image, not just the row.
                    endOfImage = true;
                    break twoDimLoop;
                case 197: { // pass mode
                    boolean hitbit;
                    // A reference bit of 0 is white, so lastbit true means white; before the row
                    // the imaginary pixel is white.
                    boolean lastbit = a0 < 0 || (referenceRow[a0>>3]&bitMasks[a0&7])==0;
                    int b1;
                    // Finds b1, the first reference pixel right of a0 that changes from the
                    // current colour to the other; it ends at width if there is none.
                    for (b1= a0+1;b1< width;b1++) {
                        hitbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;
                        if (lastbit==white && hitbit!=white)
                            break;
                        lastbit = hitbit;
                    }
                    int b2;
                    // b2 is the next change after b1, back to the current colour.
                    for (b2 = b1+1, lastbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;b2< width;b2++) {
                        hitbit = (referenceRow[b2>>3]&bitMasks[b2&7])==0;
                        if (lastbit!=white && hitbit==white)
                            break;
                        lastbit = hitbit;
                    }
                    if (!white) {
                        fillRun(a0,b2);
                    }
                    a0 = b2;
                    // Combined with the toggle after the switch, pass mode leaves the current
                    // colour unchanged.
                    white = !white;
                    break;
                }
                case 198: { // horizontal mode
                    int run1=0, run2=0;
                    short[] codes = white ? whiteRunCodes : blackRunCodes;
                    if (a0<0)
                        a0 = 0;
                    // run1 and run2 hold absolute end columns, not lengths; makeup codes keep
                    // adding until a terminating code arrives.
                    run1 = a0;
                    int tok = 0;
                    do {
                        tok = readCode(codes);
                        if (tok < 0) {
                             damaged = true;
                             logDebug("Unexpected token at col "+a0+" row "+row);
                             run1 = width;
                             break;
                        }
                        run1 += runLengths[tok];
                    } while (isRunContinuation(tok));
                    if (tok == 0x9B)
                        throw new IOException("Unexpected EOL");
                    white = !white;
                    run2 = run1;
                    codes = white ? whiteRunCodes : blackRunCodes;
                    do {
                        tok = readCode(codes);
                        if (tok < 0) {
                             damaged = true;
                             logDebug("Unexpected token at col "+a0+" row "+row);
                             run1 = width;
                             break;
                        }
                        run2 += runLengths[tok];
                    } while (isRunContinuation(tok));
                    if (tok == 0x9B)
                        throw new IOException("Unexpected EOL");
                    
                    // white was toggled after the first run, so true here means the first run was
                    // black; for example, a0 0 with runs of 10 then 5 fills columns 10 to 15 when
                    // the second run is black.
                    if (white) {
                        fillRun(a0,run1);
                    } else {
                        fillRun(run1,run2);
                    }
                    a0 = run2;
                    break;
                }
                default: { // vertical modes V(0), V(1..3), V(-1..-3)
                    boolean hitbit;
                    boolean lastbit = a0 < 0 || (referenceRow[a0>>3]&bitMasks[a0&7])==0;
                    int b1;
                    for (b1= a0+1;b1< width;b1++) {
                        hitbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;
                        if (lastbit==white && hitbit!=white)
                            break;
                        lastbit = hitbit;
                    }
                    // Tokens 199 to 205 index the deltas; for example, b1 20 with token 204 gives
                    // delta -2 and a1 18.
                    int a1 = b1 + verticalDeltas[mode-199];
                    if (!white) {
                        fillRun(a0,a1);
                    }
                    a0 = a1;
                    break;
                }
            } // switch
            // Every mode switches colour here, so horizontal mode's own toggle cancels out and the
            // colour returns to that of a0.
            white = !white;

        } // while

        // A row that stopped short after drawing anything counts as damaged and also ends the
        // image.
        if (a0 != width && a0 != -1) {
            damaged = true;
            logDebug("Unexpected EOL at "+a0+"/"+row);
            endOfImage = true;
        }
        // Skips to the next byte boundary so each row starts byte aligned, unless EOLs delimit
        // rows.
        if (byteAligned && !eolRequired) {
            while ((bitStream.tell()%8)!=0) {
                bitStream.readBitField();
            }
        }
        return a0 == width;
    } // decodeTwoDimRow()

    /**
     * Decodes a row coded either with one-dimensional runs or, when the previous EOL's tag bit
     * said so, with two-dimensional modes. The row is done when a0 reaches width, or at an EOL
     * when eolRequired is set.
     */
    private boolean decodeMixedRow() throws IOException {
        int a0 = -1;
        int token, run1 = 0, b1 = 0, b2 = 0;
        short[] codes;
        boolean white = true;
        boolean done = false;
        do {
            // nextRow2D picks the mode table; otherwise the current colour picks the white or
            // black run table.
            token = readCode(nextRow2D ? modeCodes : white ? whiteRunCodes : blackRunCodes);
            if (token < 0)
                break;

            // Without eolRequired an EOL is skipped and decoding goes on in the same row.
            if (token == 0x9B || token == 0xB7) {
                // end of line; if eolPadded, the next bit selects 2D (0) or 1D (1) coding for the following row
                if (eolPadded) {
                    nextRow2D = (bitStream.readBitField() == 0);
                }
                if (eolRequired) {
                    done = true;
                }
            } else if (nextRow2D) {
                if (token == 197) { // pass mode
                    boolean lastbit = a0 < 0 || (referenceRow[a0>>3]&bitMasks[a0&7])==0;
                    for (b1= a0+1;b1< width;b1++) {
                        boolean hitbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;
                        if (lastbit==white && hitbit!=white)
                            break;
                        lastbit = hitbit;
                    }
                    // Mirrors the pass and vertical searches in decodeTwoDimRow; b1 and b2 are
                    // found on the reference row from a0.
                    lastbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;
                    for (b2 = b1+1;b2< width;b2++) {
                        boolean hitbit = (referenceRow[b2>>3]&bitMasks[b2&7])==0;
                        if (lastbit!=white && hitbit==white)
                            break;
                        lastbit = hitbit;
                    }
                    if (!white) {
                        fillRun(a0,b2);
                    }
                    a0 = b2;
                    white = !white;
                } else if (token == 198) { // horizontal mode
                    codes = white ? whiteRunCodes : blackRunCodes;
                    if (a0<0)
                        a0 = 0;
                    int a1 = a0;
                    int tok = 0;
                    do {
                        tok = readCode(codes);
                        a1 += runLengths[tok];
                    } while (isRunContinuation(tok));
                    if (tok == 0x9B)
                        throw new IOException("Unexpected EOL");
                    white = !white;
                    int a2 = a1;
                    codes = white ? whiteRunCodes : blackRunCodes;
                    do {
                        tok = readCode(codes);
                        a2 += runLengths[tok];
                    } while (isRunContinuation(tok));
                    if (tok == 0x9B)
                        throw new IOException("Unexpected EOL");
                    
                    if (white) {
                        fillRun(a0,a1);
                    } else {
                        fillRun(a1,a2);
                    }
                    a0 = a2;
                } else { // vertical modes
                    boolean lastbit = a0 < 0 || (referenceRow[a0>>3]&bitMasks[a0&7])==0;
                    for (b1= a0+1;b1< width;b1++) {
                        boolean hitbit = (referenceRow[b1>>3]&bitMasks[b1&7])==0;
                        if (lastbit==white && hitbit!=white)
                            break;
                        lastbit = hitbit;
                    }
                    int a1 = b1 + verticalDeltas[token-199];
                    if (!white) {
                        fillRun(a0,a1);
                    }
                    a0 = a1;
                }
                white = !white;
                // A two-dimensional row finishes only on an exact landing at width.
                done = (a0 == width);
            } else {
                // Makeup tokens accumulate in run1 until a terminating token, below 128, closes
                // the run; for example, 64 then 3 makes a run of 67.
                run1 += runLengths[token];
                if (a0 < 0) {
                    a0 = 0;
                }
                if (token<128) {
                    if (!white) {
                        fillRun(a0,a0+run1);
                    }
                    a0 += run1;
                    run1 = 0;
                    white = !white;
                    done = (a0 == width);
                    // Consumes codes through the row's trailing EOL or end of data, so the next
                    // row starts after it.
                    if (done && eolRequired) {
                        do {
                            token = readCode(whiteRunCodes);
                        } while (token >= 0 && token != 0x9B);
                    }
                }
            }
        } while (!done);
        if (a0 != width && a0 != -1) {
            damaged = true;
            logDebug("Unexpected EOL at "+a0+"/"+row);
        }
        if (byteAligned && !eolRequired) {
            while ((bitStream.tell()%8)!=0) {
                bitStream.readBitField();
            }
        }
        return done;
    } // decodeMixedRow()

    /**
     * Sets pixels a0 up to but not including a1 to 1. A negative a0 is clamped to 0, and a1 below
     * a0 does nothing. For example, fillRun(3,13) ORs 0x1F into byte 0 and 0xF8 into byte 1;
     * fillRun(2,5) ORs 0x38 into byte 0.
     */
    private final void fillRun(int a0, int a1) {
        if (a0 < 0)
            a0 = 0;
        int bitsRemaining = a1-a0;
        if (bitsRemaining < 0)
            return;
        int bitOff = a0&7;
        if (bitOff != 0) {
            byte mask = trailingMasks[bitOff];
            // A run that starts and ends inside one byte also clears the bits from its end onward.
            if (bitOff + bitsRemaining < 8)
                mask &= ~trailingMasks[bitOff+bitsRemaining];
            currentRow[a0>>3] |= mask;
            bitsRemaining -= 8-bitOff;
            a0 += 8-bitOff;
        }
        while (bitsRemaining > 7) {
            currentRow[a0>>3] = (byte)255;
            a0 += 8;
            bitsRemaining -= 8;
        }
        if (bitsRemaining > 0)
            currentRow[a0>>3] |= (byte)~trailingMasks[bitsRemaining];
    }

    /**
     * True for makeup tokens, which need a following token to finish the run: 128 to 154, and 156
     * upward except 183. Terminating tokens are below 128, and 155 and 183 are the EOL tokens.
     */
    private final static boolean isRunContinuation(int token) {
        return ((token >= 0x80 && token < 0x9b) || 
                (token > 0x9b && token != 0xb7)); // 0x9b and 0xb7 are EOL
    }

    /**
     * bitMasks selects pixel n of a byte, most significant bit first; trailingMasks[k] keeps bits
     * k through 7.
     */
    private final static byte[] bitMasks       = {(byte)0x80,(byte)0x40,(byte)0x20,(byte)0x10,(byte)0x08,(byte)0x04,(byte)0x02,(byte)0x01};
    private final static byte[] trailingMasks  = {(byte)0xff,(byte)0x7f,(byte)0x3f,(byte)0x1f,(byte)0x0f,(byte)0x07,(byte)0x03,(byte)0x01};
    private static final short[] blackRunCodes, whiteRunCodes, modeCodes;
    private final static int[] runLengths;

    /**
     * Indexed by vertical-mode token minus 199.
     */
    private final static int[] verticalDeltas  = {+0,+1,+2,+3,-1,-2,-3};

    static {
        // each entry is (bit length << 16) | code bits, left-aligned in 16 bits
        final int[] runCodes = {
            537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640, 342016, 344064,
            401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288, 460800,
            479232, 480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408,
            529664, 529920, 530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848,
            527104, 545280, 545536, 545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232,
            543488, 537088, 537344, 537600, 658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824,
            398336, 397312, 460800, 461312, 462336, 525312, 526080, 592896, 656832, 656896, 655872, 724192,
            724224, 724352, 722656, 722176, 721632, 721664, 789664, 789680, 789696, 789712, 788096, 788112,
            788128, 788144, 789792, 789808, 789824, 789840, 789856, 789872, 788160, 788176, 789920, 789936,
            787776, 787792, 787808, 787824, 788032, 788048, 787744, 787760, 787008, 787312, 787328, 787056,
            787072, 787840, 787856, 787120, 787136, 787872, 788064, 788080, 382976, 364544, 416768, 486912,
            538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064, 616704, 616832, 616960, 617088,
            617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536, 417792, 609664, 786448,
            656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560, 852568, 852576,
            852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648, 852688,
            852696, 852768, 852776, 786448, 721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784,
            786800, 786880, 786896, 786912, 786928
            };

        // pass, horizontal, V(0), V(1), V(2), V(3), V(-1), V(-2), V(-3), EOL, EOL
        final int[] modeCodes1  = { 266240, 204800, 98304, 221184, 396288, 460288, 212992, 395264, 459776, 786448, 786448 };
        int maxCode=0;

        whiteRunCodes = new short[8320];
        blackRunCodes = new short[8320];
        modeCodes     = new short[8320];

        // Entry i becomes token i; it is stored as i+1 so zero stays free to mean no code.
        for (short i=0;i<runCodes.length;i++) {
            int size = runCodes[i] >> 16;
            int code = buildCodeWord(runCodes[i]&0xFFFF, size);
            // Indices below 64, 128 to 155 and from 184 go to the white table; 64 to 127 and from
            // 156 go to the black table, so indices from 184 are shared.
            if (i <64 || (i>=128 && i < 156) || i >=184)
                whiteRunCodes[code] = (short)(i+1);
            if ((i>=64 && i < 128) || i >= 156)
                blackRunCodes[code] = (short)(i+1);
            if (code > maxCode)
                maxCode = code;
        }
        for (short i=0;i<modeCodes1.length;i++) {
            int size = modeCodes1[i] >> 16;
            int code = buildCodeWord(modeCodes1[i]&0xFFFF, size);
            // Mode tokens continue after the run tokens, giving pass 197, horizontal 198 and
            // vertical modes 199 to 205.
            modeCodes[code] = (short)(i+runCodes.length+1);
            if (code > maxCode)
                maxCode = code;
        }

        // 4097 is a leading 1 followed by eleven zeros and a one, and 8193 has one more leading
        // zero; value 156 makes readCode return 155, which is 0x9B.
        whiteRunCodes[4097] = blackRunCodes[4097] = modeCodes[4097] = 156; // EOL
        whiteRunCodes[8193] = blackRunCodes[8193] = modeCodes[8193] = 156; // EOL preceded by a fill bit

        runLengths = new int[198];
        // Terminating lengths 0 to 63 sit at tokens 0 to 63 for white and 64 to 127 for black.
        for (int i=0;i<64;i++) {
            runLengths[i]   = i;
            runLengths[i+64] = i;
        }
        for (int i=128;i<155;i++) {
            // Makeup tokens 128 to 154 give 64 to 1728, and black uses the same values 28 tokens
            // later.
            runLengths[i]    = (i-127)*64;
            runLengths[i+28] = (i-127)*64; // black groups are offset by 28
        }
        // Shared tokens 184 to 196 give 1792 up to 2560 in steps of 64.
        for (int i=184;i<197;i++)
            runLengths[i] = (i-184)*64+1792;

    } // static

    /**
     * Prefixes a 1 sentinel to the top size bits of a left-aligned code; for example, size 3 with
     * code 0x4000 gives 1 then 0, 1, 0, which is 10.
     */
    private static final int buildCodeWord(int code, int size) {
        int ret = 1, mask = 0x8000;
        for (int i=0;i<size;i++) {
            ret = (ret<<1) + ((code&mask)==0 ? 0 : 1);
            mask = mask >> 1;
        }
        return ret;
    }

    /** Return <code>true</code> if this stream encountered any bad data */
    @Override
    public boolean isDamaged() {
        return damaged;
    }

    private static void logDebug(String msg) {
        // Writes a message only when debug logging for the CCITTDecode category is on.
        if (logger.isDebug("CCITTDecode"))
            logger.debug("CCITTDecode", msg);
    }

    @Override
    public String toString() {
        // Reports width, unread bytes of the current row and the bit stream as a JSON-style
        // string.
        return "{\"type\":\"ccitt\",\"width\":"+width+",\"avail\":"+available()+",\"in\":"+bitStream+"}";
    }

}
