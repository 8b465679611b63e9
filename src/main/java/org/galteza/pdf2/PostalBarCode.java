package org.galteza.pdf2;

/**
 * A postal bar code of evenly spaced bars of a few heights: POSTNET (full and half bars) and the
 * Royal Mail 4-State Customer Code (full, ascender, descender and tracker bars).
 */
class PostalBarCode extends BarCode {

    // The bottom and top of each kind of bar, as fractions of the height
    private static final float[][] POSTNET = {{0, 0.4f}, {0, 1}};
    private static final float[][] FOUR_STATE = {{0.375f, 0.625f}, {0.375f, 1}, {0, 0.625f}, {0, 1}};

    // POSTNET: the full bars of each digit, five bars of weight 7 4 2 1 0
    private static final int[] POSTNET_DIGITS = {0b11000, 0b00011, 0b00101, 0b00110, 0b01001, 0b01010, 0b01100, 0b10001, 0b10010, 0b10100};

    // RM4SCC: the characters in rows of six; the row gives the ascenders of the four bars, the column
    // the descenders, each one of the patterns of two in four
    private static final String RM4SCC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int[] TWO_OF_FOUR = {0b0011, 0b0101, 0b0110, 0b1001, 0b1010, 0b1100};

    // The kind of each bar: an index into levels
    private final int[] bars;
    private final float[][] levels;
    private float pitch, barWidth, height;

    private PostalBarCode(int[] bars, float[][] levels, float pitch, float barWidth, float height) {
        this.bars = bars;
        this.levels = levels;
        this.pitch = pitch;
        this.barWidth = barWidth;
        this.height = height;
    }

    static PostalBarCode postnet(String value) {
        String digits = value.replace("-", "");
        if (!digits.matches("\\d{5}|\\d{9}|\\d{11}"))
            throw new IllegalArgumentException("A POSTNET code has 5, 9 or 11 digits: " + value);
        int sum = 0;
        for (char c : digits.toCharArray())
            sum += c - '0';
        digits += (10 - sum % 10) % 10;
        int[] bars = new int[digits.length() * 5 + 2];
        bars[0] = bars[bars.length - 1] = 1;   // frame bars
        for (int i = 0; i < digits.length(); i++)
            for (int j = 0; j < 5; j++)
                bars[1 + i * 5 + j] = (POSTNET_DIGITS[digits.charAt(i) - '0'] >> (4 - j)) & 1;
        return new PostalBarCode(bars, POSTNET, 72 / 22f, 1.44f, 9);
    }

    static PostalBarCode rm4scc(String value) {
        int rows = 0, columns = 0;
        int[] bars = new int[value.length() * 4 + 6];
        bars[0] = 1;   // start: an ascender
        bars[bars.length - 1] = 3;   // stop: a full bar
        for (int i = 0; i <= value.length(); i++) {
            int c = i < value.length() ? RM4SCC.indexOf(value.charAt(i)) : ((rows + 5) % 6) * 6 + (columns + 5) % 6;
            if (c < 0)
                throw new IllegalArgumentException("RM4SCC can't encode '" + value.charAt(i) + "'");
            rows += c / 6 + 1;
            columns += c % 6 + 1;
            for (int j = 0; j < 4; j++)
                bars[1 + i * 4 + j] = (TWO_OF_FOUR[c / 6] >> (3 - j) & 1) + 2 * (TWO_OF_FOUR[c % 6] >> (3 - j) & 1);
        }
        return new PostalBarCode(bars, FOUR_STATE, 3.2f, 1.44f, 14.4f);
    }

    @Override
    public float getWidth() {
        return (bars.length - 1) * pitch + barWidth;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setWidth(float width) {
        float scale = width / getWidth();
        pitch *= scale;
        barWidth *= scale;
    }

    @Override
    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    protected void doBarcodeOutput(Object canvas) {
        for (int i = 0; i < bars.length; i++) {
            float[] level = levels[bars[i]];
            drawRectangle(canvas, i * pitch, level[0] * height, barWidth, (level[1] - level[0]) * height);
        }
    }
}
