package org.galteza.pdf2;

/**
 * A one-dimensional bar code: a row of bars and spaces of the symbol's full height, with the
 * text under them if {@link #setShowText} is set.
 */
class LinearBarCode extends BarCode {

    private static final String CODE39 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    // The widths of the bars and spaces, alternately, starting with a bar, in points before scaling
    private final float[] runs;
    private final String text;
    private float length, scale = 1, height, bearer, quiet;

    /**
     * @param modules the modules from the encoder, true for a bar
     * @param module the width of a module, in points
     * @param ratio if more than 0, a run of more than one module is a wide element this many times
     * a module wide (for the two-width codes); else each run is as wide as its modules
     * @param height the height, or 0 for 15% of the width and at least 18 points
     */
    LinearBarCode(boolean[] modules, float module, float ratio, float height, String text) {
        int count = 0;
        for (int i = 0; i < modules.length; i++)
            if (i == 0 || modules[i] != modules[i - 1])
                count++;
        runs = new float[count];
        for (int i = 0, run = -1, n = 0; i < modules.length; i++) {
            n = i > 0 && modules[i] == modules[i - 1] ? n + 1 : 1;
            run += n == 1 ? 1 : 0;
            runs[run] = ratio > 0 && n > 1 ? ratio * module : n * module;
        }
        for (float r : runs)
            length += r;
        this.text = text;
        this.height = height > 0 ? height : Math.max(length * 0.15f, 18);
    }

    /** Frame the symbol with bearer bars of the given thickness, the quiet zone inside them */
    void setBearer(float bearer, float quiet) {
        this.bearer = bearer;
        this.quiet = quiet;
    }

    static LinearBarCode code39(String value, String text, boolean checksum, float narrow, float ratio) {
        int sum = 0;
        for (int i = 0; i < value.length(); i++) {
            if (CODE39.indexOf(value.charAt(i)) < 0)
                throw new IllegalArgumentException("Code 39 can't encode '" + value.charAt(i) + "'");
            sum += CODE39.indexOf(value.charAt(i));
        }
        String data = checksum ? value + CODE39.charAt(sum % 43) : value;
        return new LinearBarCode(new com.google.zxing.oned.Code39Writer().encode(data), narrow, ratio, 0, text);
    }

    /** The text as full ASCII Code 39 pairs, each character outside the Code 39 set as two */
    static String fullAscii(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c > 127)
                throw new IllegalArgumentException("Code 39 can't encode '" + c + "'");
            if (c == ' ' || c == '-' || c == '.' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) sb.append(c);
            else if (c == 0) sb.append("%U");
            else if (c <= 26) sb.append('$').append((char) ('A' + c - 1));
            else if (c <= 31) sb.append('%').append((char) ('A' + c - 27));
            else if (c <= ',' || c == '/') sb.append('/').append((char) ('A' + c - '!'));
            else if (c == ':') sb.append("/Z");
            else if (c <= '?') sb.append('%').append((char) ('F' + c - ';'));
            else if (c == '@') sb.append("%V");
            else if (c <= '_') sb.append('%').append((char) ('K' + c - '['));
            else if (c == '`') sb.append("%W");
            else if (c <= 'z') sb.append('+').append((char) ('A' + c - 'a'));
            else sb.append('%').append((char) ('P' + c - '{'));
        }
        return sb.toString();
    }

    /** The modulo 10 check digit of the digits, weighted 3 and 1 from the right */
    static char mod10(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9')
                throw new IllegalArgumentException("Only digits can be encoded: " + digits);
            sum += (digits.charAt(i) - '0') * w;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    static LinearBarCode itf(String digits, String text, float narrow, float ratio) {
        return new LinearBarCode(new com.google.zxing.oned.ITFWriter().encode(digits), narrow, ratio, 0, text);
    }

    @Override
    public float getWidth() {
        return (length + 2 * (bearer + quiet)) * scale;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setWidth(float width) {
        scale = width / (length + 2 * (bearer + quiet));
    }

    @Override
    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    protected void doBarcodeOutput(Object canvas) {
        float size = Math.min(10, height / 5), bottom = isShowText() ? size * 1.25f : 0;
        float b = bearer * scale, x = (bearer + quiet) * scale;
        for (int i = 0; i < runs.length; i++) {
            if (i % 2 == 0)
                drawRectangle(canvas, x, bottom + b, runs[i] * scale, height - bottom - 2 * b);
            x += runs[i] * scale;
        }
        if (b > 0) {
            drawRectangle(canvas, 0, bottom, getWidth(), b);
            drawRectangle(canvas, 0, height - b, getWidth(), b);
            drawRectangle(canvas, 0, bottom, b, height - bottom);
            drawRectangle(canvas, getWidth() - b, bottom, b, height - bottom);
        }
        if (isShowText())
            drawText(canvas, text, 0, bottom, getWidth(), size);
    }
}
