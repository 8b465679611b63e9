/*
 * Exercises form data: an FDF built from a document is exported as XFDF through an identity
 * Transformer and imported again, nested XFDF fields are read into Fields and Kids, render and a
 * bare FDF import are expected to fail while loading a class, and JSCoreMethods.convertDateFormat
 * turns form date patterns into SimpleDateFormat ones.
 */
package org.galteza.pdf2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galteza.util.DateParser;
import org.junit.jupiter.api.Test;

class FDFTest {

    private static PDF pdfWithID() {
        PDF pdf = new PDF();
        PdfArray id = new PdfArray(2);
        // The two ID strings are raw bytes; the import returns them as upper-case hex, with true
        // selecting the first and false the second.
        id.add(new PDFString(new byte[] { 0x0A, (byte)0xBC }));
        id.add(new PDFString(new byte[] { 0x12, 0x34 }));
        pdf.put("ID", id);
        return pdf;
    }

    @Test
    void exportsXfdfAndImportsIt() throws Exception {
        FDF fdf = new FDF(pdfWithID());
        fdf.setFile("form.pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transform serialises the DOM that getXFDF returns into the bytes the import
        // constructor reads.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(fdf.getXFDF()), new StreamResult(out));
        FDF imported = new FDF(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("0ABC", imported.getDocumentID(true));
        assertEquals("1234", imported.getDocumentID(false));
        assertEquals("form.pdf", imported.getDictionary().getString("F").getText());
        assertTrue(imported.getFields().isEmpty());
    }

    @Test
    void readsNestedXfdfFields() throws Exception {
        String xml = "<xfdf xmlns='http://ns.adobe.com/xfdf/'><fields>"
            + "<field name='address'><field name='street'><value>Main St</value></field>"
            + "<field name='city'><value>Rome</value></field></field>"
            + "<field name='colours'><value>red</value><value>blue</value></field>"
            + "</fields></xfdf>";
        PdfArray fields = new FDF(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDictionary().getArray("Fields");
        TypedDictionary address = fields.getDictionary(0);
        assertEquals("address", address.getString("T").getText());
        // A field with children gets no V; its children go into Kids in document order, street at
        // 0 and city at 1.
        assertNull(address.get("V"));
        assertEquals("city", address.getArray("Kids").getDictionary(1).getString("T").getText());
        assertEquals("Main St", address.getArray("Kids").getDictionary(0).getString("V").getText());
        // A field with two value elements gets an array V, and index 1 is the second, blue.
        assertEquals("blue", fields.getDictionary(1).getArray("V").getString(1).getText());
    }

    @Test
    void fdfExportAndImportStopAtHiddenTables() {
        // render reaches the form (Form), reading reaches PDFReader: both hold hidden string tables
        assertThrows(LinkageError.class, () -> new FDF(pdfWithID()).render(new ByteArrayOutputStream()));
        // Even a file holding only the FDF header line reaches the class that fails to load.
        assertThrows(LinkageError.class, () -> new FDF(new ByteArrayInputStream("%FDF-1.2\n".getBytes(UTF_8))));
    }

    @Test
    void canonicalDateReadsTheFieldsFormat() {
        // In the form pattern lower-case m is month and upper-case M is minute, the other way
        // round from SimpleDateFormat, so the two swap.
        String format = JSCoreMethods.convertDateFormat("dd/mm/yyyy HH:MM");
        assertEquals("dd/MM/yyyy HH:mm", format);
        // dddd becomes EEEE for the day name, mmmm becomes MMMM for the month name, and tt becomes
        // a for the AM/PM marker.
        assertEquals("EEEE, d MMMM yy h a", JSCoreMethods.convertDateFormat("dddd, d mmmm yy h tt"));
        // Literal text is quoted, and its apostrophe is doubled inside the quotes.
        assertEquals("d 'o''clock'", JSCoreMethods.convertDateFormat("d o'clock"));
        // Parsing with the converted pattern and printing as yyyyMMddHHmm checks that day, month,
        // hour and minutes land in the right fields.
        assertEquals("201101210930", new SimpleDateFormat("yyyyMMddHHmm").format(DateParser.parse("21/01/2011 09:30", format)));
    }
}
