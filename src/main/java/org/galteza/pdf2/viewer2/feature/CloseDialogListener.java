/*
 * Action listener that hides and then disposes the dialog it was given, used as the certificate
 * viewer's OK button.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class CloseDialogListener implements ActionListener {
	final ViewCertificateListener viewCertificateListener;
	final JDialog dialog;
	CloseDialogListener(ViewCertificateListener viewCertificateListener, JDialog dialog) { this.viewCertificateListener = viewCertificateListener; this.dialog=dialog; }
	/**
	 * Disposing after hiding also releases the window's native resources.
	 */
	public void actionPerformed(ActionEvent e) { dialog.setVisible(false); dialog.dispose(); }
}
