/*
 * Action listener that exports the identity selected in the list from the given key store to the
 * stored file name, handing the work to ManageIdentities and showing any exception in a dialog.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JComponent;
import javax.swing.JList;

import org.galteza.pdf2.viewer2.Util;

class ExportIdentityListener implements ActionListener {		
	final ManageIdentities identities;
	final JComponent root;
	final JList list; 
	final KeyStore keystore;
	final String fname;
									ExportIdentityListener(ManageIdentities identities, JComponent root, KeyStore keystore, JList list, String fname) {	this.identities = identities; this.root=root; this.keystore=keystore; this.list=list; this.fname=fname; } 
	public void actionPerformed(ActionEvent e) {
		try {
			// JList.getSelectedValue returns null when nothing is selected.
			identities.exportIdentity(root,keystore,(String)list.getSelectedValue(),fname);
		} catch (Exception ex) {
			Util.displayThrowable(ex,root);
		}
	}
}
