/*
 * Action listener that asks for a yes/no confirmation, then removes one alias entry from the
 * identities' key store and clears the list selection, showing any failure in a dialog.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

class DeleteIdentityListener implements ActionListener {		
	final ManageIdentities identities;
	final JComponent root; 
	final String alias; 
	final JList list;
									DeleteIdentityListener(ManageIdentities identities, JComponent root, String alias, JList list) {	this.identities = identities; this.root=root; this.alias=alias; this.list=list; } 
	public void actionPerformed(ActionEvent e) {
		// Any answer other than Yes, including closing the prompt, leaves the key store untouched.
		if (JOptionPane.showConfirmDialog(root,UIManager.getString("PDFViewer.ConfirmDeleteText"),UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
			try {
				identities.keystore.deleteEntry(alias);
				list.clearSelection();
			} catch (Exception ex) {
				Util.displayThrowable(ex,root);
			}
		}
	}
}
