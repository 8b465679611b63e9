package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.rss.RSS14Reader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Each factory's symbol is drawn through doBarcodeOutput on an AWT canvas (a PDFCanvas holds a
 * hidden string table and can't load), then read back: decoded with zxing, or the bars measured.
 */
class BarCodeTest {

    // The symbol drawn black on white, `scale` pixels a point, with a quiet zone of 40 pixels
    private static BufferedImage draw(BarCode code, float scale) {
        int w = Math.round(code.getWidth() * scale), h = Math.round(code.getHeight() * scale);
        BufferedImage image = new BufferedImage(w + 80, h + 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.black);
        g.translate(40, 40 + h);
        g.scale(scale, -scale);   // y up, as on a page
        code.doBarcodeOutput(g);
        g.dispose();
        return image;
    }

    private static String decode(BarCode code, float scale, Reader reader) throws Exception {
        BufferedImage image = draw(code, scale);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    void matrixCodesDecodeBack() throws Exception {
        assertEquals("Hello, world 123", decode(BarCode.newQRCode("Hello, world 123", 1, 2, 0), 4, new QRCodeReader()));
        assertEquals("Grüße \u20ac", decode(BarCode.newQRCode("Grüße \u20ac", 1, 4, 5), 4, new QRCodeReader()));
        assertEquals("PDF417 text 42", decode(BarCode.newPDF417("PDF417 text 42", 1, -1, 0, 3), 3, new PDF417Reader()));
        assertEquals("PDF417 in 4 columns", decode(BarCode.newPDF417("PDF417 in 4 columns", 1, 4, 4, 3), 3, new PDF417Reader()));
        assertEquals("Square 12345", decode(BarCode.newDataMatrixCode("Square 12345"), 2, new DataMatrixReader()));
        assertEquals("Wide 12345", decode(BarCode.newDataMatrixCode("Wide 12345", 3, 1), 2, new DataMatrixReader()));
        assertEquals("Upright 12345", decode(BarCode.newDataMatrixCode("Upright 12345", 1, 3), 2, new DataMatrixReader()));
        BarCode dp = BarCode.newDeutschePostMatrix("Frankit 0815", 60);
        assertEquals(60, dp.getWidth(), 0.001);
        assertEquals("Frankit 0815", decode(dp, 2, new DataMatrixReader()));
    }

    @Test
    void linearCodesDecodeBack() throws Exception {
        BarCode code39 = BarCode.newCode39("CODE-39", true, 1, 2.8f);
        code39.setWidth(2 * code39.getWidth());
        assertEquals("CODE-39", decode(code39, 2, new Code39Reader(true)));
        assertEquals("Full ascii: a~", decode(BarCode.newCode39Extended("Full ascii: a~", true, 1, 3), 2, new Code39Reader(true, true)));
        assertEquals("Code 128 text", decode(BarCode.newCode128("Code 128 text", 1), 2, new Code128Reader()));
        assertEquals("12345670", decode(BarCode.newInterleaved25("1234567", true, 1, 2.5f), 2, new ITFReader()));
        assertEquals("15400141288763", decode(BarCode.newITF14("1540014128876", true, 2.89f, 2.5f, true), 2, new ITFReader()));
        assertEquals("563102430313", decode(BarCode.newDeutschePostCode("56310243031"), 2, new ITFReader()));
        assertEquals("5901234123457", decode(BarCode.newEAN13("590123412345", 1), 2, new EAN13Reader()));
        assertEquals("96385074", decode(BarCode.newEAN8("9638507", 1), 2, new EAN8Reader()));
        assertEquals("036000291452", decode(BarCode.newUPCA("03600029145", 1), 2, new UPCAReader()));
        assertEquals("40156", decode(BarCode.newCodabar("A40156B", 1), 2, new CodaBarReader()));
        assertEquals("20012345678909", decode(BarCode.newDatabar(false, "2001234567890", false, false), 4 / 0.936f, new RSS14Reader()));   // 4 pixels a module
    }

    // The bars of a postal code, read along a row that crosses every bar: F full, A ascender,
    // D descender, T tracker only
    private static String bars(BarCode code, float across) {
        BufferedImage image = draw(code, 4);
        int top = 41, bottom = image.getHeight() - 42, row = Math.round(bottom - across * (bottom - top));
        StringBuilder sb = new StringBuilder();
        for (int x = 1; x < image.getWidth(); x++) {
            if ((image.getRGB(x, row) & 0xFF) == 0 && (image.getRGB(x - 1, row) & 0xFF) != 0) {
                boolean up = (image.getRGB(x, top) & 0xFF) == 0, down = (image.getRGB(x, bottom) & 0xFF) == 0;
                sb.append(up ? down ? 'F' : 'A' : down ? 'D' : 'T');
            }
        }
        return sb.toString();
    }

    @Test
    void postalCodesReadBack() {
        // POSTNET 12345, check digit 5: full bars F, half bars D
        assertEquals("F" + "DDDFF" + "DDFDF" + "DDFFD" + "DFDDF" + "DFDFD" + "DFDFD" + "F", bars(BarCode.newPostnet("12345"), 0.1f));
        // RM4SCC A1: start ascender, A, 1, check character C, stop bar
        assertEquals("A" + "DADA" + "TDAF" + "TAFD" + "F", bars(BarCode.newRM4SCC("A1"), 0.5f));
        // Intelligent Mail: the USPS-B-3200 example of tracking code 01234567094987654321 and routing code 01234567891
        assertEquals("AADTFFDFTDADTAADAATFDTDDAAADDTDTTDAFADADDDTFFFDDTTTADFAAADFTDAADA", bars(BarCode.newIntelligentMail("01234567094987654321-01234567891"), 0.5f));
        // Australia Post standard customer barcode, DPID 39987520: start AT, FCC 11, DPID by the N table, filler T, RS parity, stop AT
        assertEquals("AT" + "FAFA" + "AFTFTFDDDAADFDFF" + "T" + "TFDADATAFTFD" + "AT", bars(BarCode.newAusPost4S("39987520"), 0.5f));
    }

    @Test
    void badValuesRefused() {
        assertThrows(IllegalArgumentException.class, () -> BarCode.newEAN13("59012341234a", 1));
        assertThrows(IllegalArgumentException.class, () -> BarCode.newCode39("lower", false, 1, 3));
        assertThrows(IllegalArgumentException.class, () -> BarCode.newRM4SCC("a1"));
        assertThrows(IllegalArgumentException.class, () -> BarCode.newAusPost4S("3998752A"));
        assertThrows(IllegalArgumentException.class, () -> BarCode.newITF14("123", true, 2.89f, 2.5f, false));
    }

    @Test
    void stopsAtHiddenAndEmptiedTables() {
        // MaxiCode's and PDFCanvas's string tables are hidden, AztecCode's mode tables emptied
        assertThrows(LinkageError.class, () -> BarCode.newMaxiCode("MaxiCode", false));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> BarCode.newAztecCode("Aztec"));
        assertThrows(LinkageError.class, () -> BarCode.newCode128("On a canvas", 1).getCanvas());
    }
}
