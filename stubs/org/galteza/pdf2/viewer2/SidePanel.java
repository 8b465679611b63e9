/*
 * Stand-in for org.galteza.pdf2.viewer2.SidePanel, a panel beside the document in the viewer
 * program (a whole renderer program that is not part of this build). A SidePanelFactory makes
 * one for each document that needs it.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JPanel;

public abstract class SidePanel extends JPanel {

    /**
     * Show the document of the panel
     */
    public abstract void setDocumentPanel(DocumentPanel docpanel);
}
