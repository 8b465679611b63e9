/*
 * Action listener that builds a dialog showing a certificate's toString text in a scrollable
 * read-only area, with an OK button that closes it.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

class ViewCertificateListener implements ActionListener {		
	final ManageIdentities identities;
	final JComponent root;
	final X509Certificate certificate;		
	ViewCertificateListener(ManageIdentities identities, JComponent root, X509Certificate certificate) { this.identities = identities; this.root=root; this.certificate=certificate; }
	public void actionPerformed(ActionEvent e) {
		final JDialog d = Util.newJDialog(root,UIManager.getString("PDFViewer.DigitalIdentities"),true); 
		JTextArea jta = new JTextArea();
		jta.setText( certificate.toString() );
		jta.setEditable(false);
		// Moving the caret to 0 makes the view start at the first line of the text.
		jta.setCaretPosition(0);
		JScrollPane jsp = new JScrollPane(jta);
		// Sets the 500x300 initial viewing area that pack sizes the dialog around; the user can
		// still resize it.
		jsp.setPreferredSize(new Dimension(500,300));
		JPanel buttons = new JPanel( new FlowLayout(FlowLayout.RIGHT) ); 
		JButton ok = new JButton(UIManager.getString("PDFViewer.OK"));  
		ok.addActionListener(new CloseDialogListener(this,d));
		buttons.add(ok);
		JPanel content = new JPanel( new BorderLayout() ); 
		content.add(jsp,BorderLayout.CENTER);
		content.add(buttons,BorderLayout.SOUTH);
		d.setContentPane(content);
		d.setResizable(true);
		// pack runs after the content is set so the size covers it, and centering on root follows
		// because it needs that final size.
		d.pack();
		d.setLocationRelativeTo(root);
		d.addWindowListener(new ViewCertificateWindowListener(this,d));
		// Shown last, once content, layout and listeners are all in place.
		d.setVisible(true);
	}
}
