package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PDFJavaScriptTest {

    /** The report's addJavascript appends to the document script through get and set. */
    @Test
    void documentScriptIsReplacedAndRemoved() {
        PDF pdf = new PDF();
        pdf.setJavaScript("var a = 1;");
        pdf.setJavaScript(pdf.getJavaScript() + "\nvar b = 2;");
        assertEquals("var a = 1;\nvar b = 2;", pdf.getJavaScript());
        pdf.setJavaScript(null);
        assertNull(pdf.getJavaScript());
    }
}
