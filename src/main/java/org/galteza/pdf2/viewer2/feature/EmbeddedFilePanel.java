package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.SidePanel;
import org.galteza.pdf2.viewer2.SidePanelFactory;

/**
 * This class is a factory for creating a side panel for the embedded files
 * of a document.
 */

public class EmbeddedFilePanel extends SidePanelFactory {
    private boolean saveEnabled = true;
    private boolean saveToDesktop = false;
    
    public EmbeddedFilePanel() {
        super("ShowHideEmbeddedFiles");
    }
    
    public void initialize(PDFViewer v) {
        super.initialize(v);
        String saveopt = getFeatureProperty(v, "save");
        // A missing "save" property keeps the current settings. Any value other than "true" or
        // "desktop" turns saving off, and "desktop" turns on both saving and saving to the
        // desktop.
        if (saveopt!=null) {
            setSaveEnabled("true".equals(saveopt) || "desktop".equals(saveopt));
            setSaveToDesktop("desktop".equals(saveopt));
        }
    }
    
    /**
     * This PanelFactory is added to the document if there are embedded files
     * @return true if the document has embedded files, or if a load state is reported for it.
     */
    public boolean isSidePanelRequired(DocumentPanel dp) {
        PDF pdf = dp.getPDF();
        // Checking the load state first means the panel is added whenever one is reported, even if
        // no embedded files are listed, and the file list is then not read.
        return pdf.getLoadState(-1)!=null || !pdf.getEmbeddedFiles().isEmpty();
    }
    
    /**
     * Set whether the user should be given the option to save the file(s) somewhere on their
     * computer. Default, <code>true</code>
     */
    public void setSaveEnabled(boolean s) {
        this.saveEnabled=s;
    }
    
    /**
     * Set whether the file should be saved to the desktop.
     * Default <code>false</code>.
     */
    public void setSaveToDesktop(boolean s) {
        saveToDesktop=s;
    }
    
    /**
     * Return true if embedded files can be saved
     */
    public boolean isSaveEnabled() { return saveEnabled; }
    
    /**
     * Return true if embedded files are saved to the desktop.
     */
    public boolean isSaveToDesktop() { return saveToDesktop; }
    
    public SidePanel createSidePanel() {
        return new EmbeddedFileSidePanel(this);
    }    
}
