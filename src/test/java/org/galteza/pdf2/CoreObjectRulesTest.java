package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Rules of the core objects that the document job rests on */
class CoreObjectRulesTest {

    @Test
    void toFloatArrayFillsALongerArrayOnlyAsFarAsItHasNumbers() {
        PdfArray a = new PdfArray(2);
        a.add(PdfNumber.valueOf(1.5f));
        a.add(PdfNumber.valueOf(-2));
        float[] into = { 9, 9, 9, 9 };
        assertSame(into, a.toFloatArray(into));
        assertArrayEquals(new float[] { 1.5f, -2, 9, 9 }, into);
        assertArrayEquals(new float[] { 1.5f, -2 }, a.toFloatArray(new float[1]));
    }

    @Test
    void stringsAndDatesAreWrittenAndReadBackUnchanged() throws IOException {
        PDF pdf = new PDF();
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT+05:30"));
        date.clear();
        date.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58);
        pdf.setInfo("ModDate", date);
        pdf.setInfo("Subject", "(paren) back\\slash\r\n");
        PDFString binary = new PDFString(new byte[] { 0, (byte) 0xff, '(', 10 });
        binary.setBinary(true);
        pdf.getTrailerDictionary("Root").put("Bin", binary);

        Map<Integer, PdfObject> objects = DocumentJobTest.readObjects(DocumentJobTest.render(pdf));
        TypedDictionary catalog = (TypedDictionary) objects.get(1);
        TypedDictionary info = null;
        for (PdfObject o : objects.values()) {
            if (o instanceof TypedDictionary && ((TypedDictionary) o).containsKey("ModDate")) {
                info = (TypedDictionary) o;
            }
        }
        assertEquals("(paren) back\\slash\r\n", ((PDFString) info.get("Subject")).getText());
        Calendar read = PDFString.parseDate(((PDFString) info.get("ModDate")).getText());
        assertEquals(date.getTimeInMillis(), read.getTimeInMillis());
        assertArrayEquals(new byte[] { 0, (byte) 0xff, '(', 10 }, ((PDFString) catalog.get("Bin")).getBytes());
    }
}
