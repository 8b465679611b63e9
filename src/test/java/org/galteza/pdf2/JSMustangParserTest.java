package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.galteza.pdf2.viewer2.JSManager;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.junit.jupiter.api.Test;

class JSMustangParserTest {

    @Test
    void runsDocumentScriptsWithNashorn() {
        // JSEngine picks this host only for the Rhino engine of older JDKs; the script engine
        // here is Nashorn, so the host is made directly
        PDF pdf = new PDF();
        pdf.setInfo("Title", "Report");
        PDFViewer viewer = new PDFViewer();
        viewer.loadPDF(pdf).setZoom(1.5f);
        JSImplementation host = new JSMustangParser();
        host.init(new JSManager(viewer));
        Object scope = host.createScope(pdf);
        JSEvent event = JSEvent.createExternalExec(null);
        event.setValue("0.25");
        host.runTrusted(null, scope, event, "AFPercent_Format(0, 1); event.value += ' of ' + title + ' at ' + zoom + '%';");
        assertEquals("25% of Report at 150%", event.getValue());
    }
}
