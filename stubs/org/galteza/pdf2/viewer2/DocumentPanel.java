/*
 * Stand-in for org.galteza.pdf2.viewer2.DocumentPanel, the viewer program's view of one document
 * (the viewer is a whole renderer program that is not part of this build). It holds the document
 * and, since no page is rendered here, shows only its title and number of pages.
 */
package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.galteza.pdf2.PDF;

public class DocumentPanel extends JPanel {

    private final PDF pdf;

    public DocumentPanel(PDF pdf) {
        super(new BorderLayout());
        this.pdf = pdf;
        Object title = pdf.getInfo().get("Title");
        add(new JLabel((title == null ? "Untitled" : title) + ", " + pdf.getNumberOfPages() + " page(s)", SwingConstants.CENTER));
    }

    /** Return the document shown */
    public PDF getPDF() {
        return pdf;
    }
}
