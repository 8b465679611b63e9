package org.galteza.pdf2;

import java.awt.geom.Rectangle2D;

/**
 * Builds a square module matrix from a string. encode picks a size from layerSpecs, packs the
 * result of highLevelEncode into codewords, adds check words from a GaloisFieldCodec, and then
 * draws the bull's eye, the mode message and the data layers. The BarCode overrides size and paint
 * that matrix, so encode must run before any of them because they read matrix.length.
 */
class AztecCode extends BarCode {

    // Character sets of the six encoding modes
    private static final String[] charSets = {"", "", "", "", "", ""};

    /**
     * Indexed [from mode][to mode] in the first loop of highLevelEncode: it is the cost of
     * carrying a state that ends in mode j over into mode k.
     */
    private static final int[][] charCost = {};

    /**
     * Indexed [current mode][target mode]: added together with latchCost of the target when one
     * character is taken from another mode's set without leaving the current mode.
     */
    private static final int[][] shiftCost = {};

    /**
     * Per-mode cost added for every character in highLevelEncode; packBits also uses it as the
     * number of bits a character takes in the current mode.
     */
    private static final int[] latchCost = {};

    // Each row: {symbol size, total codewords, bits per codeword}
    private int[][] layerSpecs = {};

    /**
     * Chosen by (wordSize - 6) / 2, so word sizes 6, 8, 10 and 12 map to indexes 0 to 3.
     */
    private static final GaloisFieldCodec[] gfFields = {
        new GaloisFieldCodec(64, 67), new GaloisFieldCodec(256, 301), 
        new GaloisFieldCodec(1024, 1033), new GaloisFieldCodec(4096, 4201)};

    /**
     * Computes the mode message check words: 5 for compact symbols and 6 otherwise.
     */
    private static final GaloisFieldCodec modeField = new GaloisFieldCodec(16, 19);

    /**
     * Side length of one module in output units; setWidth recomputes it so that matrix.length
     * modules span the requested width.
     */
    private float moduleSize = 1.0F; 
    /**
     * Must stay below 100, or the divisions in encode divide by zero or turn negative.
     */
    private int eccPercent = 23; 
    /**
     * Scaled by the same factor as the payload to give eccBits, which encode then multiplies by
     * the word size as an extra margin.
     */
    private int minEccLayers = 3; 
    /**
     * Lowest layerSpecs row that encode may accept, even when a smaller row would fit.
     */
    private int minLayer = 0;
    /**
     * Non-zero cells are dark; drawModeMessage stores 0x30 plus a bit index instead of 1, and
     * doBarcodeOutput still paints those cells.
     */
    private int[][] matrix;

    void encode(String data) {
        // A one-element array, so that highLevelEncode can return the bit count alongside the
        // string.
        int[] bit = new int[1];
        String formatted = highLevelEncode(data, bit);
        int bitCount = bit[0];

        // Scales the payload so that it makes up (100 - eccPercent) percent of the total; for
        // example, 300 bits at 23 give 30000 / 77 = 389 after integer division.
        int requiredBits = bitCount * 100 / (100 - eccPercent);
        int eccBits = minEccLayers * 100 / (100 - eccPercent);

        int symbols = -1;
        int wordCount = -1;
        int wordSize = -1; 
        int layerIndex = 0;
        boolean compactMode = false;

        boolean down = false;
        // Takes rows smallest first and stops at the first one whose capacity, wordCount *
        // wordSize, is strictly greater than requiredBits plus eccBits words and whose index is at
        // least minLayer; the variables keep that row's values after the loop.
        for (int i = 0; !down && i < layerSpecs.length; i++) {
            symbols = layerSpecs[i][0];
            wordCount = layerSpecs[i][1];
            wordSize = layerSpecs[i][2];
            compactMode = (i & 1) == 0 && i < 7;
            layerIndex = i < 8 ? i / 2 : i - 4;
            if (wordCount * wordSize > requiredBits + eccBits * wordSize && i >= minLayer) {
                down = true;
            }
        }
        if (down == false) {
            // Reached when no row has room, which includes an empty layerSpecs.
            throw new IllegalArgumentException("" + bitCount + "" + eccPercent + "" + minEccLayers + "" + requiredBits + "" + eccBits + "");
        } else {
            int[] datawords = packBits(formatted, wordSize);
            // The number of check words is whatever remains of the row's total after the data
            // words.
            int[] eccwords = gfFields[(wordSize - 6) / 2].encodeAll(datawords, wordCount - datawords.length);

            int[] modewords;
            if (compactMode) {
                // Puts the layer index above six bits holding the data word count minus one, then
                // splits the result into two 4-bit words, high word first; for example, layer 1
                // with 10 data words gives 64 + 9 = 73, so the words are 4 and 9.
                int mess = (layerIndex << 6) + (datawords.length - 1); 
                modewords = new int[] {(mess >> 4) & 0xF, mess & 0xF};
            } else {
                int mess = (layerIndex << 11) + (datawords.length - 1); 
                modewords = (new int[] {});
            }

            int[] modeeccwords = modeField.encodeAll(modewords, compactMode ? 5 : 6);

            // A new matrix is made on every call. The draw order matters: drawModeMessage writes 0
            // as well as set bits over its ring, while drawDataLayers only ever sets cells to 1.
            matrix = new int[symbols][symbols];
            drawBullsEye(matrix, compactMode);
            drawModeMessage(matrix, modewords, modeeccwords, compactMode);
            drawDataLayers(matrix, datawords, eccwords, compactMode, wordSize);
        }
    }

    private static String highLevelEncode(String data, int[] bit) {
        // Only mode 0 starts at zero; 9999 marks a mode not yet reachable, so encoding begins in
        // mode 0.
        int[] costs = new int[] {0, 9999, 9999, 9999, 9999, 9999};
        int[] newcosts = new int[6];
        // strs[k] holds the cheapest output found so far that ends in mode k, as characters whose
        // values are indexes into a character set.
        String[] strs = new String[] {"", "", "", "", "", ""};
        String[] newstrs = new String[6];

        char nextChar;
        char ch[] = new char[] {};
        char chnew[] = new char[] {};

        char lastChar = 'z';
        int startmode = 0;

        // For each input character, the first loop lets each state move between modes using
        // charCost, and the loops below extend each state with the character.
        for (int i = 0; i < data.length(); i++) {
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < 6; k++) {
                    if (j != 5) {
                        int cost = j == 5 && k != startmode ? 9999 : charCost[j][k];
                        if (costs[j] + cost < costs[k]) {
                            int l = charSets[j].indexOf(ch[k]);
                            if (l >= 0) {
                                costs[k] = costs[j] + charCost[j][k];
                                strs[k] = strs[j] + (char) l;
                                if (k == 5)
                                    startmode = j;
                            }
                        }
                    }
                }
                // Resetting to 9999 makes only this character's options compete for newcosts.
                newcosts[j] = 9999;
            }

            // After these two lines nextChar holds the previous input character and lastChar the
            // current one; the starting 'z' keeps the first character from forming a pair.
            nextChar = lastChar;
            lastChar = data.charAt(i);
            boolean found = false;

            // Every mode j whose set holds the character can stay in j at latchCost[j]. Any other
            // mode k below 5 can also take the character through a shift, staying in k at
            // shiftCost[k][j] + latchCost[j] and emitting the shift index followed by the
            // character index.
            for (int j = 0; j < 6; j++) {
                int l = charSets[j].indexOf(lastChar);
                if (l >= 0) {
                    found = true;
                    if (costs[j] + latchCost[j] < newcosts[j]) {
                        newcosts[j] = costs[j] + latchCost[j];
                        newstrs[j] = strs[j] + (char) l;
                    }

                    for (int k = 0; k < 5; k++) {
                        if (k != j && costs[k] + shiftCost[k][j] + latchCost[j] < newcosts[k]) {
                            newcosts[k] = costs[k] + shiftCost[k][j] + latchCost[j];
                            int shift = charSets[k].indexOf(chnew[j]);
                            newstrs[k] = strs[k] + (char) shift + (char) l;
                        }
                    }
                }
            }

            // A character found in no set is rejected, with its hex code in the message.
            if (!found)
                throw new IllegalArgumentException("" + Integer.toHexString(lastChar) + "");

            // A carriage return followed by a line feed, or a '.', ',' or ':' followed by a space,
            // becomes a private-use value; for those values, mode 3 may keep its previous cost and
            // string unchanged.
            if (lastChar == '\n' && nextChar == '\r') {
                lastChar = '\uE700';
            } else if (lastChar == ' ') {
                if (nextChar == '.')
                    lastChar = '\uE701';
                if (nextChar == ',')
                    lastChar = '\uE702';
                if (nextChar == ':')
                    lastChar = '\uE703';
            }

            if ((lastChar == '\uE700' || lastChar == '\uE701' || lastChar == '\uE702' || lastChar == '\uE703') && costs[3] < newcosts[3]) {
                newcosts[3] = costs[3];
                newstrs[3] = strs[3];
            }

            // Adds 11 whenever bit 0x20 of the mode 5 cost is clear: 100 (0x64) stays at 100,
            // while 64 (0x40) becomes 75.
            if ((newcosts[5] & 0x20) == 0)
                newcosts[5] += 11;

            // This round's results become the starting states for the next character.
            for (int j = 0; j < 6; j++) {
                costs[j] = newcosts[j];
                strs[j] = newstrs[j];
            }
        }

        // Strict < makes the lowest mode index win ties. With empty data the loop never runs, so
        // mode 0 wins with "" and a cost of 0.
        int minimumcost = 99999;
        String minimumstr = null;
        for (int i = 0; i < 6; i++) {
            if (costs[i] < minimumcost) {
                minimumcost = costs[i];
                minimumstr = strs[i];
            }
        }
        // The winning cost is reported as the bit count, so all cost tables must be measured in
        // bits.
        bit[0] = minimumcost;
        return minimumstr;
    }

    private static int[] packBits(String str, int bitsperword) {
        // Starts with room for 60 words and grows by half whenever it fills.
        int[] words = new int[60];
        int numwords = 0;
        int modalmode = 0;
        int b = 0;
        int len = 0;

        // Runs one step past the end: that step adds bitsperword one-bits as padding, but only
        // when unflushed bits remain, so a stream that ends on a word boundary gets no padding.
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() && len == 0)
                break;
            int c = i == str.length() ? (1 << bitsperword) - 1 : (int) str.charAt(i);
            // The character's value indexes the set of the current mode, and the low four bits of
            // modalmode select that set.
            char nextMode = i == str.length() ? 0 : charSets[modalmode & 0xF].charAt(c);
            int nextModeBits = i == str.length() ? bitsperword : latchCost[modalmode & 0xF];

            // Only the low len bits of b are pending; bits shifted out of the int are never read
            // again.
            b = (b << nextModeBits) + c;
            len += nextModeBits;
            if (len >= bitsperword) {
                // x is the oldest bitsperword of the pending bits.
                int x = (b >> (len - bitsperword)) & ((1 << bitsperword) - 1);
                if (words.length == numwords) {
                    int[] bnew = new int[words.length + (words.length >> 1)];
                    System.arraycopy(words, 0, bnew, 0, words.length);
                    words = bnew;
                }
                len -= bitsperword;
                // Codewords of all zeros or all ones are not allowed: stuff a bit
                if ((x & ~1) == 0) { 
                    x = 0x01;
                    len++;
                } else if ((x & ~1 | 1) == ((1 << bitsperword) - 1)) { 
                    x &= ~1;
                    len++;
                }
                words[numwords++] = x;
            }

            // Most codes set the mode outright. The two cases that shift modalmode left by four
            // push it above 0xF, so the default branch at the next ordinary character restores
            // bits 4 to 7 as the mode, making those switches last one character.
            switch (nextMode) {
            case '\uE705': 
                modalmode = 1;
                break;
            case '\uE704': 
                modalmode = (modalmode << 4) + 32771;
                break;
            case '\uE706': 
                modalmode = (modalmode << 4) + 32768;
                break;
            case '\uE707': 
                modalmode = 2;
                break;
            case '\uE708': 
                modalmode = 4;
                break;
            case '\uE70C': 
                modalmode = 3;
                break;
            case '\uE709': 
                throw new IllegalStateException("");
            case '\uE70B': 
                modalmode = 0;
                break;
            default:
                if (modalmode > 0xF)
                    modalmode = (modalmode >> 4) & 0xF;
                break;
            }
        }

        // Trims the buffer to the words actually written.
        int[] bnew = new int[numwords];
        System.arraycopy(words, 0, bnew, 0, numwords);
        return bnew;
    }

    /**
     * Sets the center module, then draws square rings at distances 2 and 4, plus 6 in full mode;
     * the ring at distance i is the border of a square of side 2i + 1.
     */
    private void drawBullsEye(int[][] matrix, boolean compactMode) {
        int size = matrix.length;
        int center = size / 2; 
        matrix[center][center] = 1;
        for (int i = 2, l = (compactMode ? 4 : 6); i <= l; i += 2) {
            for (int j = -i; j <= i; j++) {
                matrix[center - i][center + j] = 1;
                matrix[center + i][center + j] = 1;
                matrix[center + j][center - i] = 1;
                matrix[center + j][center + i] = 1;
            }
        }
        // Orientation marks at the corners of the bull's eye
        int l = compactMode ? 4 : 6;
        // Places six modules diagonally outside the outer ring: three at one corner, two at the
        // next, one at the third, and none at the fourth.
        matrix[center - l - 1][center - l - 1] = 1;
        matrix[center - l - 1][center - l - 1 + 1] = 1;
        matrix[center - l - 1 + 1][center - l - 1] = 1;
        matrix[center + l + 1][center - l - 1] = 1;
        matrix[center + l + 1][center - l - 1 + 1] = 1;
        matrix[center + l + 1][center + l + 1 - 1] = 1;

        if (!compactMode) { 
            // Reference grid lines every 16 modules
            for (int i = -(center & ~0xF); i < center; i += 16) {
                for (int j = (center & 1) == 1 ? 1 : 0; j < size; j += 2) {
                    matrix[j][center + i] = 1;
                    matrix[center + i][j] = 1;
                }
            }
        }
    }

    private void drawModeMessage(int[][] matrix, int[] words, int[] eccwords, boolean compactMode) {
        int center = matrix.length / 2;
        int[] mess = new int[4];
        if (!compactMode) {
            // Packs the 4-bit words into four side values: 2 + 5 words give 28 bits, or 7 per
            // side, in compact mode, and 4 + 6 words give 40 bits, or 10 per side, in full mode.
            mess[0] = (words[0] << 6) + (words[1] << 2) + (words[2] >> 2);
            mess[1] = ((words[2] << 8)) + (words[3] << 4) + eccwords[0];
            mess[2] = (eccwords[1] << 6) + (eccwords[2] << 2) + (eccwords[3] >> 2);
            mess[3] = ((eccwords[3] << 8)) + (eccwords[4] << 4) + eccwords[5];
        } else {
            mess[0] = (words[0] << 3) + (words[1] >> 1);
            mess[1] = ((words[1] << 6)) + (eccwords[0] << 2) + (eccwords[1] >> 2);
            mess[2] = (eccwords[1] << 5) + (eccwords[2] << 1) + (eccwords[3] >> 3);
            mess[3] = ((eccwords[3] << 4)) + eccwords[4];
        }
        int m = compactMode ? 7 : 10;
        int n = compactMode ? 3 : 5;
        int off = compactMode ? 0 : -1;
        for (int i = m - 1; i >= 0; i--) {
            // Each side is written highest bit first. In full mode off starts at -1 and becomes 0
            // after bit 5, so the ten cells skip the middle cell of each side, which the center
            // grid line occupies.
            matrix[center + n - i + off][center - n - 2] = (mess[0] & (1 << i)) == 0 ? 0 : 0x30 + i;
            matrix[center + n + 2][center + n - i + off] = (mess[1] & (1 << i)) == 0 ? 0 : 0x30 + i;
            matrix[center - n + i - off][center + n + 2] = (mess[2] & (1 << i)) == 0 ? 0 : 0x30 + i;
            matrix[center - n - 2][center - n + i - off] = (mess[3] & (1 << i)) == 0 ? 0 : 0x30 + i;
            if (i == 5 && !compactMode) {
                off = 0;
            }
        }
    }

    private void drawDataLayers(int[][] matrix, int[] words1, int[] words2, boolean compactMode, int bitsPerWord) {
        int[] blah = new int[words1.length + words2.length];
        System.arraycopy(words1, 0, blah, 0, words1.length);
        System.arraycopy(words2, 0, blah, words1.length, words2.length);
        int center = matrix.length / 2;
        // Bit j is taken from word j / bitsPerWord counted from the end of the check words, then
        // of the data words, lowest bit first, so placement starts at the last check word.
        int numberOfBits = (words1.length + words2.length) * bitsPerWord;
        int generatingPolynomialSize = 0;
        int bitStart = 0;
        int naz = 0;
        for (int i = -1, j = 0; j < numberOfBits; j++) {
            // Layer i holds 32i + 104 bits at distance 2i + 6 in compact mode, or 32i + 128 at 2i
            // + 8 in full mode; for example, compact layer 0 holds 104 bits.
            if (j - bitStart == generatingPolynomialSize) {
                i++;
                bitStart = j;
                if (compactMode) {
                    naz = 2 * i + 6; 
                    generatingPolynomialSize = 32 * i + 104; 
                } else {
                    naz = 2 * i + 8;
                    generatingPolynomialSize = 32 * i + 128; 
                }
            }
            int rdd = j / bitsPerWord < words2.length ? words2[words2.length - (j / bitsPerWord) - 1] : words1[words2.length + words1.length - (j / bitsPerWord) - 1];
            if ((rdd & (1 << (j % bitsPerWord))) != 0) { 
                // Each layer is split into four equal quarters, one per side: compact layer 0
                // gives 26 bits a side, with x running from 1 to 13 and y alternating over a band
                // two modules wide.
                int m = (j - bitStart) / (generatingPolynomialSize / 4);
                int n = (j - bitStart) % (generatingPolynomialSize / 4);

                int x = n / 2 + 1;
                int y = n & 1;
                if (!compactMode) {
                    // Skip over the reference grid lines
                    x -= (naz - x - (naz > x ? 1 : 15)) / 15;
                    y += (naz - 1) / 15;
                }

                // Each case turns the same (x, y) a further quarter turn around the center,
                // mapping row r and column c to row -c and column r relative to the center.
                switch(m) {
                case 0:
                    matrix[center - naz + x][center - naz - y] = 1;
                    break;
                case 1:
                    matrix[center + naz + y][center - naz + x] = 1;
                    break;
                case 2:
                    matrix[center + naz - x][center + naz + y] = 1;
                    break;
                case 3:
                    matrix[center - naz - y][center + naz - x] = 1;
                    break;
                default: throw new IllegalStateException();
                }
            }
        }
    }

    @Override
    public float getWidth() {
        // The symbol is square, so the height methods reuse this value.
        return matrix.length * moduleSize;
    }

    @Override
    public float getMinimumHeight() {
        return getWidth();
    }

    @Override
    public float getHeight() {
        return getWidth();
    }

    @Override
    public void setWidth(float x) {
        // setHeight forwards here, so width and height always stay equal.
        moduleSize = x / matrix.length;
    }

    @Override
    public void setHeight(float y) {
        setWidth(y);
    }

    @Override
    public Rectangle2D getContentRectangle() {
        return new Rectangle2D.Float(0.0F, 0.0F, getWidth(), getWidth());
    }

    @Override
    protected void doBarcodeOutput(Object c) {
        int size = matrix.length;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The second matrix index is flipped: index size - 1 is drawn at y = 0, and every
                // non-zero value is painted.
                if (matrix[x][size - y - 1] != 0) {
                    drawRectangle(c, x * moduleSize, y * moduleSize, moduleSize, moduleSize);
                }
            }
        }
    }
}
