/*
 * Stand-in for org.galteza.pdf2.viewer2.feature.EmbeddedFileSidePanel, the viewer's side panel
 * that lists a document's embedded files (the viewer is a whole renderer program that is not part
 * of this build). Made by EmbeddedFilePanel: it lists the files by name and, where the factory
 * allows saving, saves the selected one to the desktop or to a chosen file.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.galteza.pdf2.EmbeddedFile;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.SidePanel;
import org.galteza.pdf2.viewer2.Util;

public class EmbeddedFileSidePanel extends SidePanel {

    private final EmbeddedFilePanel factory;
    private final JList list = new JList();
    private Map<String, EmbeddedFile> files;

    public EmbeddedFileSidePanel(EmbeddedFilePanel factory) {
        this.factory = factory;
        setLayout(new BorderLayout());
        add(new JScrollPane(list), BorderLayout.CENTER);
        if (factory.isSaveEnabled()) {
            JButton save = new JButton("Save");
            save.addActionListener(e -> save((String) list.getSelectedValue()));
            add(save, BorderLayout.SOUTH);
        }
    }

    public void setDocumentPanel(DocumentPanel docpanel) {
        files = docpanel.getPDF().getEmbeddedFiles();
        list.setListData(files.keySet().toArray(new String[0]));
    }

    private void save(String name) {
        EmbeddedFile file = name == null ? null : files.get(name);
        if (file == null || file.isFolder()) {
            return;
        }
        File target = new File(new File(System.getProperty("user.home"), "Desktop"), file.getName());
        if (!factory.isSaveToDesktop()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(file.getName()));
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            target = chooser.getSelectedFile();
        }
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            Util.displayThrowable(ex, this);
        }
    }
}
