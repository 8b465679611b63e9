package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.PDF417;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import uk.org.okapibarcode.backend.AustraliaPost;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.UspsOneCode;

/**
 * A bar code symbol that can be drawn on a page or canvas. Each symbology is a subclass that
 * sizes the symbol and draws its modules with {@link #drawRectangle}.
 */
public abstract class BarCode {

    private boolean showText;
    private Color color;
    private PDFFont font;

    /** Set the width of the symbol, in points */
    public abstract void setWidth(float width);

    /** Set the height of the symbol, in points */
    public abstract void setHeight(float height);

    /** Return the height of the symbol, in points */
    public abstract float getHeight();

    /**
     * Draw the symbol's modules on the output with {@link #drawRectangle}, with the bottom left
     * corner of the symbol at (0,0)
     * @param canvas the output, as given to drawRectangle
     */
    protected abstract void doBarcodeOutput(Object canvas);

    /**
     * Draw the symbol on the canvas, its left edge at x and its middle at y
     */
    public void draw(PDFCanvas canvas, float x, float y) {
        canvas.save();
        canvas.transform(java.awt.geom.AffineTransform.getTranslateInstance(x, y - getHeight() / 2));
        doBarcodeOutput(canvas);
        canvas.restore();
    }

    /**
     * Fill a rectangle on the output in the fill colour of the canvas's style, or in the current
     * paint of a Graphics2D
     * @param canvas the output given to doBarcodeOutput: a PDFCanvas or a Graphics2D
     */
    protected void drawRectangle(Object canvas, float x, float y, float width, float height) {
        if (canvas instanceof Graphics2D g) g.fill(new Rectangle2D.Float(x, y, width, height));
        else ((PDFCanvas) canvas).drawRectangle(x, y, x + width, y + height);
    }

    /** Return the width of the symbol, in points */
    public abstract float getWidth();

    /** Return the least height the symbol can be drawn at, in points */
    public float getMinimumHeight() {
        return getHeight();
    }

    /** Return the area the symbol's modules take, with its bottom left corner at (0,0) */
    public Rectangle2D getContentRectangle() {
        return new Rectangle2D.Float(0, 0, getWidth(), getHeight());
    }

    /** Set whether the encoded text is printed under the symbol, for the codes that print it */
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    protected boolean isShowText() {
        return showText;
    }

    /** Set the colour of the bars or modules; black if not set */
    public void setColor(Color color) {
        this.color = color;
    }

    /** Set the font of the printed text; Helvetica if not set */
    public void setFont(PDFFont font) {
        this.font = font;
    }

    /**
     * Return a canvas the size of the symbol with the symbol drawn on it, in the colour set with
     * {@link #setColor}
     */
    public PDFCanvas getCanvas() {
        PDFCanvas canvas = new PDFCanvas(getWidth(), getHeight());
        PDFStyle style = new PDFStyle();
        style.setFillColor(color == null ? Color.black : color);
        canvas.setStyle(style);
        draw(canvas, 0, getHeight() / 2);
        return canvas;
    }

    /**
     * Print a line of text centred in the given width, its top at y; only a PDFCanvas output
     * prints text
     */
    protected void drawText(Object canvas, String text, float x, float y, float width, float size) {
        if (!(canvas instanceof PDFCanvas c))
            return;
        PDFStyle style = new PDFStyle();
        style.setFont(font == null ? new StandardFont(StandardFont.HELVETICA) : font, size);
        style.setFillColor(color == null ? Color.black : color);
        style.setTextAlign(PDFStyle.TEXTALIGN_CENTER);
        LayoutBox box = new LayoutBox(width);
        box.addText(text, style, null);
        c.drawLayoutBox(box, x, y);
    }

    /**
     * A MaxiCode symbol; a message that begins with a structured carrier header is encoded in mode
     * 2 or 3, any other in mode 5 if hasModes is true, else mode 4
     */
    public static BarCode newMaxiCode(String value, boolean hasModes) {
        return new MaxiCode(value, hasModes);
    }

    /** An Aztec Code symbol */
    public static BarCode newAztecCode(String value) {
        AztecCode code = new AztecCode();
        code.encode(value);
        return code;
    }

    /**
     * A QR Code symbol
     * @param moduleSize the size of a module, in points
     * @param errorCorrection 1 to 4 for the levels L, M, Q and H
     * @param version the symbol version, 1 to 40, or 0 for the smallest that holds the value
     */
    public static BarCode newQRCode(String value, float moduleSize, int errorCorrection, int version) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value))
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (version > 0)
            hints.put(EncodeHintType.QR_VERSION, version);
        ErrorCorrectionLevel level = ErrorCorrectionLevel.values()[Math.max(1, Math.min(4, errorCorrection)) - 1];   // L, M, Q, H
        try {
            ByteMatrix m = Encoder.encode(value, level, hints).getMatrix();
            boolean[][] modules = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < modules.length; y++)
                for (int x = 0; x < modules[y].length; x++)
                    modules[y][x] = m.get(x, y) == 1;
            return new MatrixBarCode(modules, moduleSize, moduleSize);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * A PDF417 symbol
     * @param moduleWidth the width of a module, in points
     * @param columns the number of data columns, or -1 (or 0) to choose them
     * @param rowHeight the height of a row, in modules, or 0 for 3
     * @param mode -1 to mark the character set of text outside ISO-8859-1 with an ECI, else any
     */
    public static BarCode newPDF417(String value, float moduleWidth, int columns, int rowHeight, int mode) {
        PDF417 pdf417 = new PDF417();
        if (columns > 0)
            pdf417.setDimensions(columns, columns, 90, 3);
        try {
            pdf417.generateBarcodeLogic(value, 2, mode == -1);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        byte[][] rows = pdf417.getBarcodeMatrix().getMatrix();   // the bottom row first
        boolean[][] modules = new boolean[rows.length][];
        for (int y = 0; y < rows.length; y++) {
            modules[rows.length - 1 - y] = new boolean[rows[y].length];
            for (int x = 0; x < rows[y].length; x++)
                modules[rows.length - 1 - y][x] = rows[y][x] == 1;
        }
        return new MatrixBarCode(modules, moduleWidth, moduleWidth * (rowHeight > 0 ? rowHeight : 3));
    }

    /** A square Data Matrix (ECC 200) symbol */
    public static BarCode newDataMatrixCode(String value) {
        return newDataMatrixCode(value, 1, 1);
    }

    /**
     * A Data Matrix (ECC 200) symbol: square if width and height are equal, else the smallest
     * rectangular one, upright if height is the greater
     */
    public static BarCode newDataMatrixCode(String value, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, width == height ? SymbolShapeHint.FORCE_SQUARE : SymbolShapeHint.FORCE_RECTANGLE);
        BitMatrix m = new DataMatrixWriter().encode(value, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        boolean upright = height > width;
        boolean[][] modules = new boolean[upright ? m.getWidth() : m.getHeight()][upright ? m.getHeight() : m.getWidth()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (upright) modules[m.getWidth() - 1 - x][y] = m.get(x, y);   // turned a quarter left
                else modules[y][x] = m.get(x, y);
        return new MatrixBarCode(modules, 2, 2);
    }

    /**
     * A Deutsche Post Matrixcode: a square Data Matrix symbol
     * @param width the width of the symbol, in points, or 0 for the default module size
     */
    public static BarCode newDeutschePostMatrix(String value, int width) {
        BarCode code = newDataMatrixCode(value);
        if (width > 0)
            code.setWidth(width);
        return code;
    }

    /**
     * A Code 39 symbol of the upper-case letters, digits and "-. $/+%"
     * @param checksum whether to add the modulo 43 check character
     * @param narrow the width of a narrow bar, in points
     * @param ratio the width of a wide bar over a narrow one
     */
    public static BarCode newCode39(String value, boolean checksum, float narrow, float ratio) {
        return LinearBarCode.code39(value, value, checksum, narrow, ratio);
    }

    /** A Code 39 symbol of any ASCII text (full ASCII Code 39); see {@link #newCode39} */
    public static BarCode newCode39Extended(String value, boolean checksum, float narrow, float ratio) {
        return LinearBarCode.code39(LinearBarCode.fullAscii(value), value, checksum, narrow, ratio);
    }

    /**
     * An Interleaved 2 of 5 symbol of digits, with a leading zero if their count is odd
     * @param checksum whether to add the modulo 10 check digit
     * @param narrow the width of a narrow bar, in points
     * @param ratio the width of a wide bar over a narrow one
     */
    public static BarCode newInterleaved25(String value, boolean checksum, float narrow, float ratio) {
        String digits = checksum ? value + LinearBarCode.mod10(value) : value;
        return LinearBarCode.itf(digits.length() % 2 == 1 ? "0" + digits : digits, value, narrow, ratio);
    }

    /**
     * An ITF-14 symbol: 14 digits, or 13 and the check digit added if checksum is true
     * @param box whether to frame the symbol with bearer bars
     */
    public static BarCode newITF14(String value, boolean checksum, float narrow, float ratio, boolean box) {
        String digits = checksum ? value + LinearBarCode.mod10(value) : value;
        if (digits.length() != 14)
            throw new IllegalArgumentException("An ITF-14 code has 14 digits: " + digits);
        LinearBarCode code = LinearBarCode.itf(digits, digits, narrow, ratio);
        code.setHeight(31.5f * narrow);   // the bars 32mm high at the nominal 1.016mm narrow bar
        if (box) {
            code.setBearer(4.75f * narrow, 10 * narrow);
            code.setHeight(41f * narrow);
        }
        return code;
    }

    /**
     * A Deutsche Post Identcode (11 digits) or Leitcode (13 digits): Interleaved 2 of 5 with the
     * Deutsche Post check digit added
     */
    public static BarCode newDeutschePostCode(String value) {
        if (!value.matches("\\d{11}|\\d{13}"))
            throw new IllegalArgumentException("A Deutsche Post code has 11 or 13 digits: " + value);
        int sum = 0;
        for (int i = 0; i < value.length(); i++)
            sum += (value.charAt(i) - '0') * (i % 2 == 0 ? 4 : 9);
        return LinearBarCode.itf(value + (10 - sum % 10) % 10, value, 1.44f, 2.5f);
    }

    /** A Code 128 symbol; module is the width of the narrowest bar, in points */
    public static BarCode newCode128(String value, float module) {
        return new LinearBarCode(new com.google.zxing.oned.Code128Writer().encode(value), module, 0, 0, value);
    }

    /**
     * An EAN-13 symbol of 12 digits, or 13 with a right check digit
     * @param magnification the size relative to the nominal 0.33mm module
     */
    public static BarCode newEAN13(String value, float magnification) {
        return new LinearBarCode(new com.google.zxing.oned.EAN13Writer().encode(value), 0.936f * magnification, 0, 64.8f * magnification, value);
    }

    /** An EAN-8 symbol of 7 digits, or 8 with a right check digit; see {@link #newEAN13} */
    public static BarCode newEAN8(String value, float magnification) {
        return new LinearBarCode(new com.google.zxing.oned.EAN8Writer().encode(value), 0.936f * magnification, 0, 51.7f * magnification, value);
    }

    /** A UPC-A symbol of 11 digits, or 12 with a right check digit; see {@link #newEAN13} */
    public static BarCode newUPCA(String value, float magnification) {
        return new LinearBarCode(new com.google.zxing.oned.EAN13Writer().encode("0" + value), 0.936f * magnification, 0, 64.8f * magnification, value);
    }

    /** A Codabar symbol; start and stop characters A are added if the value has none */
    public static BarCode newCodabar(String value, float narrow) {
        return new LinearBarCode(new com.google.zxing.oned.CodaBarWriter().encode(value), narrow, 0, 0, value);
    }

    /** A POSTNET symbol of a 5, 9 or 11 digit ZIP code, dashes ignored */
    public static BarCode newPostnet(String value) {
        return PostalBarCode.postnet(value);
    }

    /** A Royal Mail 4-State Customer Code of digits and upper-case letters */
    public static BarCode newRM4SCC(String value) {
        return PostalBarCode.rm4scc(value);
    }

    /**
     * An Australia Post 4-state Customer Barcode of an 8 digit DPID and the customer information
     * (5 or 10 characters, or 8 or 15 digits) if any
     */
    public static BarCode newAusPost4S(String value) {
        return new OkapiBarCode(new AustraliaPost(), value, 1.44f, 14.4f);   // bars 1.44 wide at a pitch of 2.88
    }

    /** An Intelligent Mail barcode of a 20 digit tracking code, with a dash and a 5, 9 or 11 digit routing code if any */
    public static BarCode newIntelligentMail(String value) {
        return new OkapiBarCode(new UspsOneCode(), value, 1.44f, 11.52f);   // bars 0.02in wide, full bars 0.16in and trackers 0.04in high
    }

    /**
     * A GS1 DataBar Omnidirectional symbol of a GTIN's first 13 digits, its check digit added; the
     * flags are not read
     */
    public static BarCode newDatabar(boolean option1, String value, boolean option2, boolean option3) {
        return new OkapiBarCode(new DataBar14(), value, 0.936f, 33 * 0.936f);   // the 0.33mm module, 33 modules high
    }
}
