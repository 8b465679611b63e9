/*
 * Stand-in for org.galteza.pdf2.viewer2.JSManager, the viewer program's JavaScript manager (the
 * viewer is a whole renderer program that is not part of this build). It is the JSCoreMethods
 * the viewer hands to its JSEngine, and gives document scripts the panel a document is shown
 * in and the mouse position over it.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import org.galteza.pdf2.JSCoreMethods;
import org.galteza.pdf2.PDF;

public class JSManager extends JSCoreMethods {

    private final PDFViewer viewer;

    public JSManager(PDFViewer viewer) {
        this.viewer = viewer;
    }

    /** Return the panel the viewer shows the document in, or null if it doesn't show it */
    public DocumentPanel getDocumentPanel(PDF pdf) {
        for (Component c : viewer.getComponents()) {
            if (c instanceof DocumentPanel && ((DocumentPanel)c).getPDF() == pdf) {
                return (DocumentPanel)c;
            }
        }
        return null;
    }

    /**
     * Return where the mouse pointer is, in the coordinates of the document's panel (no page is
     * drawn here, so there are no page coordinates to give)
     */
    public Point2D getLastMousePosition(PDF pdf) {
        Point p = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(p, getDocumentPanel(pdf));
        return p;
    }
}
