/*
 * Checks EmbeddedFilePanel as a side-panel factory. A panel is required only when the document
 * holds embedded files, and its list shows their names. The viewer's save property sets whether
 * saving is enabled and whether files go to the desktop.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import javax.swing.JList;
import javax.swing.ListModel;

import org.galteza.pdf2.EmbeddedFile;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.SidePanel;
import org.junit.jupiter.api.Test;

/**
 * Documents made in memory: reading a file stops at PDFReader's hidden string table, and a page
 * at PDFPage's (HiddenTableStopsTest).
 */
class EmbeddedFilePanelTest {

    @Test
    void listsTheEmbeddedFilesOfADocument() throws Exception {
        PDF pdf = new PDF();
        DocumentPanel empty = new DocumentPanel(pdf);
        EmbeddedFilePanel factory = new EmbeddedFilePanel();
        // A new PDF has no embedded files, so the factory declines a panel.
        assertFalse(factory.isSidePanelRequired(empty));

        // The map is keyed by file name; the second entry has no MIME type.
        pdf.getEmbeddedFiles().put("notes.txt", new EmbeddedFile("notes.txt", "hello".getBytes(StandardCharsets.US_ASCII), "text/plain"));
        pdf.getEmbeddedFiles().put("data.csv", new EmbeddedFile("data.csv", new byte[] { 1, 2 }, null));
        // A fresh DocumentPanel is built after the files are added to the document.
        DocumentPanel dp = new DocumentPanel(pdf);
        assertTrue(factory.isSidePanelRequired(dp));
        SidePanel panel = factory.createSidePanel();
        panel.setDocumentPanel(dp);
        // Finds the first JList anywhere in the panel's component tree.
        ListModel model = IdentityListenersTest.find(panel, JList.class, l -> true).getModel();
        assertEquals(2, model.getSize());
        // The list is in name order: data.csv comes first although it was added second.
        assertEquals("data.csv", model.getElementAt(0));
        assertEquals("notes.txt", model.getElementAt(1));
    }

    @Test
    void saveOptionOfTheViewer() {
        // Each row gives the property value (null leaves it unset), the expected isSaveEnabled and
        // the expected isSaveToDesktop; only "desktop" turns on saving to the desktop.
        String[][] cases = { { null, "true", "false" }, { "true", "true", "false" }, { "desktop", "true", "true" }, { "no", "false", "false" } };
        for (String[] c : cases) {
            PDFViewer viewer = new PDFViewer();
            if (c[0] != null) {
                viewer.setProperty("feature.ShowHideEmbeddedFiles.save", c[0]);
            }
            EmbeddedFilePanel factory = new EmbeddedFilePanel();
            // The property is set before the factory is added to the viewer, where the factory
            // reads its options.
            viewer.addSidePanelFactory(factory);
            // The property value is the failure message, so a failing row names itself.
            assertEquals(Boolean.parseBoolean(c[1]), factory.isSaveEnabled(), c[0]);
            assertEquals(Boolean.parseBoolean(c[2]), factory.isSaveToDesktop(), c[0]);
        }
    }
}
