package org.galteza.pdf2.viewer2.feature;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Closing the certificate dialog from its window frame frees it, as its OK button does.
 */
class ViewCertificateWindowListener extends WindowAdapter {
	final ViewCertificateListener viewCertificateListener;
	final JDialog dialog;
	ViewCertificateWindowListener(ViewCertificateListener viewCertificateListener, JDialog dialog) { this.viewCertificateListener = viewCertificateListener; this.dialog=dialog; }
	public void windowClosing(WindowEvent e) { dialog.setVisible(false); dialog.dispose(); }
}
