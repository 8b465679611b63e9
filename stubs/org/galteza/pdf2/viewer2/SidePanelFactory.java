/*
 * Stand-in for org.galteza.pdf2.viewer2.SidePanelFactory, the viewer program's feature that adds a
 * side panel to the documents that need one (the viewer is a whole renderer program that is not
 * part of this build). A factory is named, is initialized once by the viewer it is added to, and
 * reads its properties from that viewer as "feature.NAME.KEY".
 */
package org.galteza.pdf2.viewer2;

public abstract class SidePanelFactory {

    private final String name;

    protected SidePanelFactory(String name) {
        this.name = name;
    }

    /** Return the feature's name */
    public String getName() {
        return name;
    }

    /**
     * Called once when the factory is added to the viewer; the viewer's properties can be read.
     */
    public void initialize(PDFViewer viewer) {
    }

    /**
     * Return the viewer's property "feature.NAME.key" for this feature, or null
     */
    public String getFeatureProperty(PDFViewer viewer, String key) {
        return viewer.getProperty("feature." + name + "." + key);
    }

    /** Return true if the document shown by the panel needs this side panel */
    public abstract boolean isSidePanelRequired(DocumentPanel docpanel);

    /** Make a side panel for a document */
    public abstract SidePanel createSidePanel();
}
