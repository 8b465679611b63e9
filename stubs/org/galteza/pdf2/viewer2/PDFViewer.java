/*
 * Stand-in for org.galteza.pdf2.viewer2.PDFViewer, the viewer program's main component (a whole
 * renderer program that is not part of this build). It shows one document, with the side panels
 * of the features added to it in tabs beside it, and holds the properties the features read.
 *
 * Its main opens a document and shows it with the embedded-file panel, then the dialog of the
 * digital identities in a keystore (an empty one if none is given):
 *   PDFViewer [-k keystore.p12 password] document.pdf
 *   PDFViewer [-k keystore.p12 password] -e file...   (a new document embedding the files)
 * Opening a file stops for now where PDFReader loads: its string table is hidden. The -e form
 * shows the panel and the dialog without reading a file.
 * Export in the dialog writes the selected identity's certificate to identity.cer.
 */
package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.EmbeddedFile;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.viewer2.feature.EmbeddedFilePanel;
import org.galteza.pdf2.viewer2.feature.ManageIdentities;

public class PDFViewer extends JPanel {

    private final Properties properties = new Properties();
    private final List<SidePanelFactory> factories = new ArrayList<SidePanelFactory>();

    public PDFViewer() {
        super(new BorderLayout());
    }

    /** Return a property of the viewer, or null */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** Set a property of the viewer, before the features that read it are added */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /** Add a feature: it is initialized now and asked for a side panel by each document shown */
    public void addSidePanelFactory(SidePanelFactory factory) {
        factory.initialize(this);
        factories.add(factory);
    }

    /**
     * Show the document, with the side panels it needs
     */
    public DocumentPanel loadPDF(PDF pdf) {
        removeAll();
        DocumentPanel docpanel = new DocumentPanel(pdf);
        JTabbedPane tabs = new JTabbedPane();
        for (SidePanelFactory factory : factories) {
            if (factory.isSidePanelRequired(docpanel)) {
                SidePanel panel = factory.createSidePanel();
                panel.setDocumentPanel(docpanel);
                tabs.addTab(factory.getName(), panel);
            }
        }
        if (tabs.getTabCount() > 0) {
            add(tabs, BorderLayout.WEST);
        }
        add(docpanel, BorderLayout.CENTER);
        revalidate();
        return docpanel;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        int i = 0;
        if (args.length > 2 && args[0].equals("-k")) {
            try (InputStream in = new FileInputStream(args[1])) {
                keystore.load(in, args[2].toCharArray());
            }
            i = 3;
        } else {
            keystore.load(null, null);
        }
        if (i >= args.length) {
            System.err.println("PDFViewer [-k keystore.p12 password] (document.pdf | -e file...)");
            System.exit(1);
        }
        final PDF pdf;
        if (args[i].equals("-e")) {
            pdf = new PDF();
            for (int j = i + 1; j < args.length; j++) {
                File f = new File(args[j]);
                try (InputStream in = new FileInputStream(f)) {
                    pdf.getEmbeddedFiles().put(f.getName(), new EmbeddedFile(f.getName(), in, null));
                }
            }
        } else {
            pdf = new PDF(new PDFReader(new File(args[i])));
        }
        final PDFViewer viewer = new PDFViewer();
        SwingUtilities.invokeAndWait(() -> {
            viewer.addSidePanelFactory(new EmbeddedFilePanel());
            viewer.loadPDF(pdf);
            JFrame frame = new JFrame("PDFViewer");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(viewer);
            frame.setSize(new Dimension(700, 450));
            frame.setVisible(true);
        });
        SwingUtilities.invokeLater(() -> {
            try {
                new ManageIdentities(keystore).showDialog(viewer, "identity.cer");
            } catch (Exception ex) {
                Util.displayThrowable(ex, viewer);
            }
        });
    }
}
