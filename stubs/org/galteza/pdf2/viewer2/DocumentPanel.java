/*
 * Stand-in for org.galteza.pdf2.viewer2.DocumentPanel, the viewer program's view of one document
 * (the viewer is a whole renderer program that is not part of this build). It holds the document
 * and, since no page is rendered here, shows only its title and number of pages. The page
 * number, zoom and dirty state that document scripts read and set are plain fields here.
 */
package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.galteza.pdf2.PDF;

public class DocumentPanel extends JPanel {

    private final PDF pdf;
    private int pageNumber;
    private float zoom = 1;
    private boolean dirty;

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

    /** Return the number of the page shown, from 0 */
    public int getPageNumber() {
        return pageNumber;
    }

    /** Set the number of the page shown, from 0 */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** Return the zoom as a scale factor (1 for 100%) */
    public float getZoom() {
        return zoom;
    }

    /** Set the zoom as a scale factor (1 for 100%) */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /** Return true if the document has changed since it was loaded or saved */
    public boolean isDirty() {
        return dirty;
    }

    /** Mark the document as changed or not */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
