package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The jobs whose path meets a class with a hidden string table (or PdfEncoding's blank tables)
 * stop there: the class throws when it first loads. Each job is taken to that point.
 */
class HiddenTableStopsTest {

    @Test
    void jobsStopAtTheirFirstClassWithAHiddenTable() {
        PDF pdf = new PDF();
        // pages, canvases, text, images, charts (PDF2Output draws on a page): PDFPage
        assertThrows(LinkageError.class, () -> pdf.newPage(595, 842));
        // the standard, CJK, Type 1 and OpenType fonts: PDFFont
        assertThrows(LinkageError.class, () -> new StandardFont(0));
        // forms and their fields: Form
        assertThrows(LinkageError.class, pdf::getForm);
        assertThrows(LinkageError.class, () -> new FormText());
        // annotations, actions: PDFAnnotation, PDFAction
        assertThrows(LinkageError.class, () -> new AnnotationNote());
        assertThrows(LinkageError.class, () -> PDFAction.named("NextPage"));
        // encryption with a password or for a certificate: EncryptionHandler
        assertThrows(LinkageError.class, () -> new StandardEncryptionHandler());
        // signatures: FormElement and FormSignature
        assertThrows(LinkageError.class, () -> new FormSignature());
        // reading an existing file: PDFReader
        assertThrows(LinkageError.class, () -> new PDFReader(new ByteArrayInputStream(DocumentJobTest.render(pdf))));
        // writing optional-content layers and text in UCS-2: PdfEncoding
        pdf.getOptionalContentLayers().add(new OptionalContentLayer());
        assertThrows(LinkageError.class, () -> DocumentJobTest.render(pdf));
        // the document itself, its info and its dates run without one
        pdf.getOptionalContentLayers().clear();
        pdf.setInfo("CreationDate", Calendar.getInstance());
        assertDoesNotThrow(() -> DocumentJobTest.render(pdf));
    }
}
