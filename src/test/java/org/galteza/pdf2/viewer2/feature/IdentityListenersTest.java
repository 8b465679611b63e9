/*
 * Before each test, builds a PKCS12 keystore holding one RSA key with a self-signed certificate,
 * then drives the identity listeners against it. Export is checked by reading the written file.
 * The delete and view tests first call whenShown to arm a background poller, then run the listener
 * with invokeAndWait. The listener's modal dialog blocks that call until the poller's action,
 * queued on the event thread, answers or closes the dialog. find walks a component tree to reach
 * the option pane, text area or button that the action needs.
 */
package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The identity dialog's handlers on a keystore with one identity, "alice". Export runs headless;
 * the ones that open a dialog need a screen (Xvfb will do) and are skipped without one.
 */
class IdentityListenersTest {

    /**
     * These fields are filled anew for each test by makeKeystore.
     */
    KeyStore keystore;
    X509Certificate cert;
    /**
     * The parent component handed to every listener.
     */
    JPanel root = new JPanel();

    @BeforeEach
    void makeKeystore() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Alice Test");
        Date now = new Date();
        // Self-signed: the same name is subject and issuer, with serial 1 and validity from now
        // for 86400000 ms, one day.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        keystore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading from null makes it empty.
        keystore.load(null, null);
        // The key is stored under alias "alice" with password "pw" and a one-certificate chain.
        keystore.setKeyEntry("alice", kp.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
    }

    @Test
    void exportWritesTheSelectedCertificate(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("alice.cer");
        // The listener takes the alias from this list's selection.
        JList list = new JList(new String[] { "alice" });
        list.setSelectedIndex(0);
        new ExportIdentityListener(new ManageIdentities(keystore), root, keystore, list, file.toString()).actionPerformed(null);
        // The file must hold exactly the certificate's DER encoding.
        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(file));
    }

    @Test
    void deleteOnlyOnYes() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JList list = new JList(new String[] { "alice" });
        list.setSelectedIndex(0);
        DeleteIdentityListener l = new DeleteIdentityListener(new ManageIdentities(keystore), root, "alice", list);

        // The poller is armed before the listener runs, because invokeAndWait does not return
        // while the modal confirmation is open.
        whenShown(d -> find(d, JOptionPane.class, p -> true).setValue(JOptionPane.NO_OPTION));
        SwingUtilities.invokeAndWait(() -> l.actionPerformed(null));
        // Answering No leaves both the keystore entry and the list selection as they were.
        assertTrue(keystore.containsAlias("alice"));
        assertEquals(0, list.getSelectedIndex());

        whenShown(d -> find(d, JOptionPane.class, p -> true).setValue(JOptionPane.YES_OPTION));
        // Yes removes the alias and clears the selection.
        SwingUtilities.invokeAndWait(() -> l.actionPerformed(null));
        assertFalse(keystore.containsAlias("alice"));
        assertTrue(list.isSelectionEmpty());
    }

    @Test
    void viewShowsTheCertificateAndOkOrCloseDisposesIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ViewCertificateListener l = new ViewCertificateListener(new ManageIdentities(keystore), root, cert);
        // One-element arrays let the dialog action, a lambda, hand results back to the test.
        JDialog[] shown = new JDialog[1];
        String[] text = new String[1];
        whenShown(d -> {
            shown[0] = d;
            text[0] = find(d, JTextArea.class, a -> true).getText();
            // the OK button, not a scroll bar's arrow button
            find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        SwingUtilities.invokeAndWait(() -> l.actionPerformed(null));
        assertEquals(cert.toString(), text[0]);
        // The OK button must dispose of the dialog, not just hide it.
        assertFalse(shown[0].isDisplayable());

        whenShown(d -> {
            shown[0] = d;
            // This is the event a window's close button sends.
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
        });
        SwingUtilities.invokeAndWait(() -> l.actionPerformed(null));
        assertFalse(shown[0].isDisplayable());
    }

    /** Act on the next dialog that shows, on the event thread */
    static void whenShown(Consumer<JDialog> action) {
        Thread t = new Thread(() -> {
            // Polls up to 500 times, 20 ms apart, about ten seconds in all, before giving up
            // without acting.
            for (int i = 0; i < 500; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // The action runs on the event thread, which the modal dialog's own event
                        // loop keeps pumping.
                        SwingUtilities.invokeLater(() -> action.accept((JDialog) w));
                        // Only the first showing dialog is acted on, so each call handles one
                        // dialog.
                        return;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a poller that never finds a dialog does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * A depth-first search that tests each child before its descendants and returns the first
     * match of the given type, or null.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k))) {
                return type.cast(k);
            }
            // Every child that is a Container is searched, including the Swing components
            // themselves.
            T t = k instanceof Container ? find((Container) k, type, test) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
