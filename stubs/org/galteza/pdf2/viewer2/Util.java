/*
 * Stand-in for org.galteza.pdf2.viewer2.Util, the helpers of the viewer program (a whole renderer
 * program that is not part of this build). Only what the viewer's features call: showing an
 * error and making a dialog over a component.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Util {

    private Util() {
    }

    /**
     * Show the throwable in an error dialog over the component, or print it where there is no
     * screen.
     */
    public static void displayThrowable(Throwable t, JComponent root) {
        if (GraphicsEnvironment.isHeadless()) {
            t.printStackTrace();
        } else {
            JOptionPane.showMessageDialog(root, String.valueOf(t), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Make a dialog with the title, owned by the window that holds the component (or by no
     * window), modal or not.
     */
    public static JDialog newJDialog(JComponent root, String title, boolean modal) {
        return new JDialog(root == null ? null : SwingUtilities.getWindowAncestor(root), title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
    }
}
