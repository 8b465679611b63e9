/*
 * Stand-in for org.galteza.pdf2.viewer2.feature.ManageIdentities, the viewer's dialog that lists
 * the digital identities (key entries) of a keystore. The viewer is a whole renderer program that
 * is not part of this build: this keeps only what the identity listeners use, its keystore and
 * exportIdentity, and a plain dialog that wires those listeners to its buttons. It also puts the
 * few texts the dialog and its listeners ask UIManager for, which the viewer loads from its own
 * bundle; a listener is made with a ManageIdentities, so they are there before it reads them.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

public class ManageIdentities {

    static {
        UIManager.put("PDFViewer.Confirm", "Confirm");
        UIManager.put("PDFViewer.ConfirmDeleteText", "Delete this digital identity?");
        UIManager.put("PDFViewer.DigitalIdentities", "Digital Identities");
        UIManager.put("PDFViewer.OK", "OK");
    }

    KeyStore keystore;

    public ManageIdentities(KeyStore keystore) {
        this.keystore = keystore;
    }

    /**
     * Show the dialog over the component until it is closed. The Export button writes the
     * selected identity's certificate to the file fname.
     */
    public void showDialog(JComponent root, String fname) throws KeyStoreException {
        JDialog d = Util.newJDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"), true);
        d.setContentPane(createPanel(fname));
        d.pack();
        d.setLocationRelativeTo(root);
        d.setVisible(true);
    }

    /**
     * Make the dialog's panel: the identities' aliases, and the View, Export and Delete buttons,
     * which act on the selected one.
     */
    JPanel createPanel(String fname) throws KeyStoreException {
        final JPanel panel = new JPanel(new BorderLayout());
        final JList list = new JList(aliases());
        final JButton view = new JButton("View Certificate");
        final JButton export = new JButton("Export");
        final JButton delete = new JButton("Delete");
        export.addActionListener(new ExportIdentityListener(this, panel, keystore, list, fname));
        list.addListSelectionListener(e -> {
            String alias = (String) list.getSelectedValue();
            for (JButton b : new JButton[] { view, delete }) {
                for (ActionListener l : b.getActionListeners()) {
                    b.removeActionListener(l);
                }
            }
            try {
                if (alias == null) {
                    // a deleted identity leaves the list once the selection is cleared
                    list.setListData(aliases());
                } else {
                    view.addActionListener(new ViewCertificateListener(this, panel, (X509Certificate) keystore.getCertificate(alias)));
                    delete.addActionListener(new DeleteIdentityListener(this, panel, alias, list));
                }
            } catch (KeyStoreException ex) {
                Util.displayThrowable(ex, panel);
            }
            view.setEnabled(alias != null);
            export.setEnabled(alias != null);
            delete.setEnabled(alias != null);
        });
        view.setEnabled(false);
        export.setEnabled(false);
        delete.setEnabled(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(view);
        buttons.add(export);
        buttons.add(delete);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private String[] aliases() throws KeyStoreException {
        List<String> l = new ArrayList<String>();
        for (String alias : Collections.list(keystore.aliases())) {
            if (keystore.isKeyEntry(alias)) {
                l.add(alias);
            }
        }
        return l.toArray(new String[0]);
    }

    /**
     * Write the certificate of the identity with the alias, DER encoded, to the file fname.
     *
     * @param root the dialog's panel
     */
    public void exportIdentity(JComponent root, KeyStore keystore, String alias, String fname) throws Exception {
        if (alias == null) {
            throw new IllegalStateException("No identity is selected");
        }
        try (OutputStream out = new FileOutputStream(fname)) {
            out.write(keystore.getCertificate(alias).getEncoded());
        }
    }
}
