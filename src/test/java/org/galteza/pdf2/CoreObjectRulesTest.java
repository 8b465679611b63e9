/*
 * Checks three rules of the core objects: how PdfArray copies its numbers into a float array, that
 * strings, dates and a binary string come back unchanged after a render and read-back, and that
 * the PdfReader tokenizer decodes escapes, hex strings, name escapes, numbers, references and
 * null. The round trip uses DocumentJobTest.render and readObjects, so a change there changes what
 * this test proves.
 */
package org.galteza.pdf2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

/** Rules of the core objects that the document job rests on */
class CoreObjectRulesTest {

    @Test
    void toFloatArrayFillsALongerArrayOnlyAsFarAsItHasNumbers() {
        PdfArray a = new PdfArray(2);
        a.add(PdfNumber.valueOf(1.5f));
        a.add(PdfNumber.valueOf(-2));
        float[] into = { 9, 9, 9, 9 };
        // The given array is returned itself when it is long enough, and slots past the array's
        // two numbers keep their 9s.
        assertSame(into, a.toFloatArray(into));
        assertArrayEquals(new float[] { 1.5f, -2, 9, 9 }, into);
        // A one-slot array is too short for two numbers, so a new array of exactly two comes back
        // instead.
        assertArrayEquals(new float[] { 1.5f, -2 }, a.toFloatArray(new float[1]));
    }

    @Test
    void stringsAndDatesAreWrittenAndReadBackUnchanged() throws IOException {
        PDF pdf = new PDF();
        // The +05:30 offset checks that a zone of half hours survives the text form, and comparing
        // milliseconds ignores which zone parseDate returns.
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT+05:30"));
        // clear() drops the milliseconds of the current time, which a PDF date string cannot
        // carry, so the later equality can hold.
        date.clear();
        date.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58);
        pdf.setInfo("ModDate", date);
        // Parentheses, a backslash and CR LF are characters a literal string must escape or may
        // alter, so each must come back as written.
        pdf.setInfo("Subject", "(paren) back\\slash\r\n");
        // A zero byte, 0xff, an unbalanced '(' and a newline make bytes that come back only if the
        // string is written as binary.
        PDFString binary = new PDFString(new byte[] { 0, (byte) 0xff, '(', 10 });
        binary.setBinary(true);
        pdf.getTrailerDictionary("Root").put("Bin", binary);

        Map<Integer, PdfObject> objects = DocumentJobTest.readObjects(DocumentJobTest.render(pdf));
        TypedDictionary catalog = (TypedDictionary) objects.get(1);
        TypedDictionary info = null;
        // The info dictionary has no fixed number, so it is found by the ModDate key put above; if
        // none matched, info stays null and the next line throws.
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

    @Test
    void tokenizerReadsEscapesHexNamesAndReferences() throws IOException {
        // A backslash before a line end is a continuation that vanishes, \101 is octal for 'A' and
        // \12 a newline, the balanced (nested) needs no escape, the odd final hex digit 2 is
        // padded to 0x20, a space, and #20 in the name makes the key "N x".
        String src = "<</S (a\\(b\\)c\\\n\\101\\12(nested)) /H <48 65 6C6C6F2> /N#20x -.5 /R 3 0 R /A [1 2 R] /Z null>>";
        TypedDictionary d = (TypedDictionary) new PdfReader(new ContentParser(BackedInputStream.getInstance(src), false)).readObject();
        assertEquals("a(b)cA\n(nested)", new String(((PDFString) d.get("S")).getBytes(), ISO_8859_1));
        assertArrayEquals("Hello ".getBytes(ISO_8859_1), ((PDFString) d.get("H")).getBytes());
        assertEquals(-0.5f, d.getNumber("N x").floatValue());
        assertEquals(3, ((PDFReference) d.get("R")).getObjectNumber());
        // "1 2 R" inside an array is a reference; a null value is no entry
        assertEquals(1, d.getArray("A").length());
        assertFalse(d.containsKey("Z"));
        // A read reference joins a document, as a read file's trailer entries do
        PDF pdf = new PDF();
        pdf.getTrailerDictionary("Root").put("R", d.get("R"));
        assertSame(pdf, d.get("R").getDocument());
    }
}
