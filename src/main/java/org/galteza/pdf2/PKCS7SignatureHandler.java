/*
 * Creates and checks PKCS#7 style signatures for a signature dictionary, with subclasses supplying
 * the filter, sub-filter and hash algorithm. prepareToSign builds a SignatureBuilder from a
 * KeyStore and stores the certificates. sign feeds the signed bytes to that builder and encodes
 * the result in the form the sub-filter selects. verify and getCertificates rebuild the builder
 * from stored dictionary entries when none exists yet. With a time-stamp server and no KeyStore
 * the signer stays null, and sign returns a time-stamp token over a digest instead. The handler
 * also draws the visible signature layers, placing the signer's name inside a box on a custom
 * appearance.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;

/**
 * A base class for computing PKCS#7 type digital signatures.
 */
public abstract class PKCS7SignatureHandler extends SignatureHandler {

    /**
     * Null until prepareToSign or loadCertificates sets it; sign treats null as the document
     * time-stamp case.
     */
    private SignatureBuilder signer;
    /**
     * Subject name of the first certificate in the chain, set in prepareToSign and drawn by
     * drawSignerName; it stays null on a handler that only verifies.
     */
    private String signerName;
    private PDFCanvas customAppearance;
    private float appearanceRect[]; // Points on custom appearance which correspond to x1,y1,x2,y2 in PDF
    private URL timeStampServer;
    /**
     * Zero by default, which leaves the map from getVariables as the superclass returned it.
     */
    private int contentSize;

    private static String strings[] = {
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars("")),
    decrypt(stringToChars(""))
    };

    /**
     * The default box, from 0,35 to 100,65, is 100 units wide and 30 high on the appearance
     * canvas.
     */
    protected PKCS7SignatureHandler() {
        // Set default signature appearance
        setCustomAppearance(new PDFCanvas(strings[15], 1.0f), 0, 35, 100, 65);
    }

    SignatureBuilder getSigner() {
        return signer;
    }

    /**
     * Return the name of the hashing algorithm used by this code
     */
    protected abstract String getHashAlgorithm();

    /**
     * Return the signature method
     */
    protected abstract String getSubFilter();

    /**
     * Build the signer from the certificates and signature stored in this handler
     */
    final void loadCertificates() throws CertificateException {
        // The sub-filter entry decides how the contents are read: two values hold a single encoded
        // signature, and one holds a raw signature with the certificates in a separate entry.
        String subfilter = getNameValue(strings[9]);
        if (strings[8].equals(subfilter) || strings[1].equals(subfilter)) {
            try {
                byte cert[] = getStringValue(strings[7]);
                signer = new SignatureBuilder(cert);
            } catch (CertificateException e) {
                // Certificate errors pass through unchanged; any other failure is wrapped so that
                // callers handle one exception type.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CertificateException(strings[10] + e);
            }
        } else if (strings[5].equals(subfilter)) {
            try {
                // The separate entry holds concatenated encoded certificates, as prepareToSign
                // writes them, which generateCertificates splits into a collection.
                Collection all = CertificateFactory.getInstance(strings[2]).generateCertificates(new ByteArrayInputStream(getStringValue(strings[3])));
                byte cert[] = getStringValue(strings[7]);
                @SuppressWarnings("unchecked") X509Certificate[] allcerts = (X509Certificate[])all.toArray(new X509Certificate[0]);
                this.signer = new SignatureBuilder(allcerts, cert);
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(strings[6] + e);
            }
        } else {
            throw new CertificateException(strings[4] + subfilter + "");
        }
    }

    @Override
    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        // The superclass runs first. The sub-filter is written before the time-stamp return, so
        // even a time-stamp records it.
        super.prepareToSign(keystore, alias, password);
        putNameValue(strings[9], getSubFilter());
        // Leaving signer null here is what sends sign down its digest-and-time-stamp path.
        if (keystore == null && timeStampServer != null) {
            return;     // a time-stamp of the document, with no signer
        }
        // The last argument is true only when the sub-filter is strings[1].
        signer = new SignatureBuilder(keystore, alias, password, getHashAlgorithm(), strings[1].equals(getSubFilter()));
        signer.setTimeStampServer(timeStampServer);
        X509Certificate chain[] = signer.getCertificates();
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int i=0;i<chain.length;i++) {
                if (i==0) {
                    // Name2 is taken from the first certificate only when the caller has not
                    // already set one.
                    if (getName2() == null) {
                        setName2(SignatureBuilder.getSubjectField(chain[0], strings[18]));
                    }
                    signerName = chain[0].getSubjectDN().getName();
                }
                // Each certificate's encoding is appended in chain order, forming the concatenated
                // value that loadCertificates parses back.
                bo.write(chain[i].getEncoded());
            }
            bo.close();
            // Only this sub-filter stores the chain separately; the other two keep their
            // certificates inside the encoded signature.
            if (strings[5].equals(getSubFilter())) {
                putStringValue(strings[3], bo.toByteArray());
            }
        } catch (IOException e) {
            // An IOException while building the chain is reported as an Error, not as a
            // GeneralSecurityException.
            throw new Error(strings[17]);
        }
    }

    @Override
    public byte[] sign(InputStream bytestohash) throws GeneralSecurityException, IOException {
        if (signer == null) {
            // A time-stamp of the document: the token of the digest of the signed bytes
            MessageDigest md = MessageDigest.getInstance(getHashAlgorithm());
            byte buf[] = new byte[8192];
            int l;
            while ((l = bytestohash.read(buf)) >= 0) {
                md.update(buf, 0, l);
            }
            return SignatureBuilder.requestTimeStamp(timeStampServer, md.getAlgorithm(), md.digest());
        }
        // Resetting lets the same builder sign more than once, for example a trial run followed by
        // the real signature.
        signer.reset();

        byte buf[] = new byte[8192];
        int l;
        while ((l = bytestohash.read(buf)) >=0) {
            signer.update(buf, 0, l);
        }
        signer.sign();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (strings[5].equals(getSubFilter())) {
            // The raw signature is wrapped in a DER octet string before the three trailing zero
            // bytes are added.
            baos.write(new DEROctetString(signer.getSignature()).getEncoded(ASN1Encoding.DER));
            // Pad out remaining space with nulls
            baos.write(0);
            baos.write(0);
            baos.write(0);
        } else if (strings[8].equals(getSubFilter()) || strings[1].equals(getSubFilter())) {
            // These two sub-filters write the builder's whole encoded structure.
            signer.writeTo(baos);
        } else {
            throw new GeneralSecurityException(strings[19] + getSubFilter() + "");
        }
        baos.close();
        return baos.toByteArray();
    }

    @Override
    public final boolean verify(InputStream bytestohash) throws GeneralSecurityException, IOException {
        // A handler read from an existing file has no signer, so the certificates and signature
        // are loaded from its dictionary first.
        if (signer == null) {
            loadCertificates();
        }
        signer.reset();

        byte buf[] = new byte[8192];
        int l;
        while ((l = bytestohash.read(buf)) >=0) {
            signer.update(buf, 0, l);
        }
        // Every byte read from the input above is fed to the builder before verify is called.
        return signer.verify();
    }

    public final X509Certificate[] getCertificates() throws CertificateException {
        // Loads lazily, as verify does; a handler prepared for signing returns the chain from the
        // KeyStore instead.
        if (signer == null) {
            loadCertificates();
        }
        return signer.getCertificates();
    }

    /**
     * Have the signature time-stamped by this server (RFC 3161 over HTTP) when it's made. A
     * handler with a server and no KeyStore makes a time-stamp of the document alone.
     */
    public void setTimeStampServer(URL server) {
        this.timeStampServer = server;
    }

    /**
     * Set the number of bytes reserved for the signature, or 0 to reserve the size of a
     * trial signature
     */
    public void setContentSize(int size) {
        this.contentSize = size;
    }

    @Override
    public Map getVariables() throws GeneralSecurityException {
        Map m = super.getVariables();
        // Each variable's placeholder is resized to contentSize * 2 + 2 bytes; e.g. a size of 4096
        // reserves 8194 bytes per entry.
        if (contentSize > 0) {
            for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
                ((Map.Entry)i.next()).setValue(new byte[contentSize * 2 + 2]);
            }
        }
        return m;
    }

    @Override
    public String[] getLayerNames() {
        // Returns the four layer names that getLayerAppearance handles.
        return new String[] { strings[14], strings[13], strings[11], strings[12] };
    }

    @Override
    public PDFCanvas getLayerAppearance(String layername, PDFStyle style) {
        PDFCanvas layer = null;
        // Two of the four layer names get a blank 100 by 100 canvas.
        if (layername.equals(strings[14]) || layername.equals(strings[12])) {
            layer = new PDFCanvas(100,100);
        } else if (layername.equals(strings[13])) {
            layer = new PDFCanvas(strings[16], 1.0f);
        } else if (layername.equals(strings[11])) {
            // The name is drawn on a copy, so the stored custom appearance never keeps a signer
            // name between calls.
            layer = new PDFCanvas(customAppearance);
            if (appearanceRect != null) {
                drawSignerName(layer, appearanceRect[0], appearanceRect[1], appearanceRect[2], appearanceRect[3], style);
            }
        }
        layer.flush();
        return layer;
    }

    /**
     * Set the picture of a signature - ie any image to be drawn on the PDF when
     * a signature is viewed. The name of the person signing the PDF will appear
     * in this appearance.
     * @param layer the layer
     * @param x1 the x co-ordinate in layer to be used for the left-hand side of the box the signature will appear in
     * @param x2 the x co-ordinate in layer to be used for the right-hand side of the box the signature will appear in
     * @param y1 the y co-ordinate in layer to be used for the bottom of the box the signature will appear in
     * @param y2 the y co-ordinate in layer to be used for the top of the box the signature will appear in
     * @throws NullPointerException if layer is null
     */
    public void setCustomAppearance(PDFCanvas layer, float x1, float y1, float x2, float y2) {
        if (layer == null) {
            throw new NullPointerException(strings[20]);
        }
        // Flushed before it is stored, since getLayerAppearance makes copies of it.
        layer.flush();
        customAppearance = layer;
        // The box is dropped, and no name drawn, only when both corners coincide; equal x values
        // with different y values still keep a box.
        if (x1 == x2 && y1 == y2) {
            appearanceRect = null;
        } else {
            appearanceRect = new float[] { x1,y1,x2,y2 };
        }
    }

    private void drawSignerName(PDFCanvas layer, float x1, float y1, float x2, float y2, PDFStyle style) {
        // Corners may be given in any order; the swaps make x1,y1 the lower-left corner and x2,y2
        // the upper-right.
        if (x1 > x2) {
            float tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y1 > y2) {
            float tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        float width = x2 - x1;
        float height = y2 - y1;
        // The caller's style is changed in place: the alignment and the final font size remain set
        // after this returns.
        style.setTextAlign(1);
        // The first layout is a trial at one eighth of the box height, in a box 90% as wide as the
        // target.
        float fontsize = height / 8;
        style.setFont(style.getFont(), fontsize);
        LayoutBox layout = new LayoutBox(width * 0.9f);
        layout.addText(strings[0] + signerName, style, Locale.getDefault());
        layout.flush();
        // Scaling by the ratio of 90% of the box height to the trial height makes the text fill
        // that height; in the default box of height 30, a 3.75 trial that lays out 7.5 high
        // becomes 13.5.
        fontsize *= (height * 0.9f) / layout.getHeight(); // Should now fit
        style.setFont(style.getFont(), fontsize);
        layout = new LayoutBox(width * 0.9f);
        layout.addText(strings[0] + signerName, style, Locale.getDefault());
        layout.flush();
        // Drawn from the top-left corner with a 5% inset; the default box gives x 5 and y 63.5.
        layer.drawLayoutBox(layout, x1 + width * 0.05f, y2 - height * 0.05f);
    }

    private static char[] stringToChars(String s) {
    char[] key = s.toCharArray();
    // A one-character entry has its character XORed with a constant before decrypt applies its
    // per-position key.
    if (key.length < 2) key[0] ^= 47;
    return key;
    }

    private static String decrypt(char[] chars) {
    for (int i=0;i<chars.length;i++) {
    // Each character is XORed with one of five values chosen by its index modulo 5; the result is
    // interned.
    chars[i] ^= (i%5 < 3) ? ((i%5 == 0) ? 'y' : (i%5 == 1) ? 'm' : 7) : ((i%5 == 3) ? 'J' : '/');
    }
    return new String(chars).intern();
    }

    /**
     * Subclass that uses its own larger appearance box and warns, without failing, when the
     * signing chain does not verify against the default key store.
     */
    static class PPKLiteSignatureHandler extends PKCS7SignatureHandler {
        static private String strings[] = {
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars(""))
        };

        protected PPKLiteSignatureHandler() {
            // The box from 0,400 to 1000,700 is 300 units high, so drawSignerName's trial font
            // size is 37.5.
            setCustomAppearance(new PDFCanvas(strings[1], 1.0f),0,400,1000,700);
        }

        public String getFilter() {
            return strings[4];
        }

        public String getHashAlgorithm() {
            return strings[0];
        }
        
        public String getSubFilter() {
            return strings[5];
        }

        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            // This numeric entry is written on every call, before the time-stamp check below.
            putNumericValue("", 65537);
            // A null signer means the base class returned early to make a document time-stamp.
            if (getSigner() == null) {
                return;     // a time-stamp of the document, with no signing certificate to check
            }
            X509Certificate certs[] = getCertificates();
            // A non-null result from the chain check only produces a warning; signing continues.
            if (FormSignature.verifyCertificates(certs, FormSignature.loadDefaultKeyStore(), null, getSignatureDate()) != null) {
                PDF.warning(strings[3], strings[2]);
            }
        }

        private static char[] stringToChars(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) key[0] ^= 0x3d;
        return key;
        }

        private static String decrypt(char[] chars) {
        for (int i=0;i<chars.length;i++) {
        chars[i] ^= (i%5 < 3) ? ((i%5 == 0) ? 6 : (i%5 == 1) ? 22 : 54) : ((i%5 == 3) ? 47 : 61);
        }
        return new String(chars).intern();
        }
    }

    /**
     * Subclass that accepts only a signing certificate whose issuer and subject names are equal.
     */
    static class SelfSignedSignatureHandler extends PKCS7SignatureHandler {
        static private String strings[] = {
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars(""))
        };

        public String getFilter() {
            return strings[5];
        }

        public String getHashAlgorithm() {
            return strings[0];
        }
        
        public String getSubFilter() {
            return strings[6];
        }

        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            putNumericValue("", 65539);
            if (getSigner() == null) {
                return;     // a time-stamp of the document, with no signing certificate to check
            }
            // Only the first certificate of the chain is checked.
            X509Certificate signingCert = getSigner().getCertificates()[0];
            if (!signingCert.getIssuerDN().equals(signingCert.getSubjectDN())) {
                throw new CertificateException(strings[2]);
            }
            // The signature algorithm name must equal strings[3] exactly; otherwise the message
            // includes the actual name.
            if (!signingCert.getSigAlgName().equals(strings[3])) {
                throw new CertificateException(strings[1] + signingCert.getSigAlgName());
            } else {
                String p = FormSignature.getIssuerField(signingCert, "");
                // An issuer field longer than two characters is rejected; a null or shorter field
                // passes.
                if (p != null && p.length() > 2) {
                    throw new CertificateException(strings[4]);
                }
            }
        }

        private static char[] stringToChars(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) key[0] ^= 0x61;
        return key;
        }

        private static String decrypt(char[] chars) {
        for (int i=0;i<chars.length;i++) {
        chars[i] ^= (i%5 < 3) ? ((i%5 == 0) ? 76 : (i%5 == 1) ? 110 : 106) : ((i%5 == 3) ? 67 : 97);
        }
        return new String(chars).intern();
        }
    }

    /**
     * Subclass supplying only the filter, hash and sub-filter names; all signing and checking
     * comes from the base class.
     */
    static class PKCS7DetachedSignatureHandler extends PKCS7SignatureHandler {
        static private String strings[] = {
        decrypt(stringToChars("")),
        decrypt(stringToChars("")),
        decrypt(stringToChars(""))
        };

        public String getFilter() {
            return strings[1];
        }

        public String getHashAlgorithm() {
            return strings[0];
        }
        
        public String getSubFilter() {
            return strings[2];
        }

        private static char[] stringToChars(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) key[0] ^= 0x13;
        return key;
        }

        private static String decrypt(char[] chars) {
        for (int i=0;i<chars.length;i++) {
        chars[i] ^= (i%5 < 3) ? ((i%5 == 0) ? 3 : (i%5 == 1) ? 63 : 26) : ((i%5 == 3) ? 21 : 19);
        }
        return new String(chars).intern();
        }
    }

}
