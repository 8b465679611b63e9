package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.OrderedMap;

/**
 * Represents a Digital Signature in a PDF. At it's most basic level, this represents a PDF
 * field that can hold a signature, but it also includes a reference to the underlying
 * {@link SignatureHandler} that does the hard work of manipulating cryptographic keys and
 * producing the signature.
 */
public final class FormSignature extends FormElement {

    /**
     * The {@link SignatureHandlerFactory} for self-signed signatures.
     */
    public static final SignatureHandlerFactory HANDLER_SELFSIGN = new SelfSignHandlerFactory();
    
    /**
     * The {@link SignatureHandlerFactory} for VeriSign signatures.
     */
    public static final SignatureHandlerFactory HANDLER_VERISIGN = new VerisignHandlerFactory();

    /**
     * The {@link SignatureHandlerFactory} for Acrobat 6 signatures.
     */
    public static final SignatureHandlerFactory HANDLER_ACROBATSIX = new AcrobatSixHandlerFactory();
    
    /**
     * Value representing the signature field has been signed.
     * @see #getState
     */
    public static final int STATE_SIGNED = 0;
    
    /**
     * Value representing that {@link #sign} has been called, but the signature
     * has not yet been written.
     * @see #getState
     */
    public static final int STATE_PENDING = 1;
     
    /**
     * Value representing the signature field exists, but is currently blank
     * @see #getState
     */
    public static final int STATE_BLANK = 2;

    private SignatureHandler handler;
    private InputStream signedStream;
    private int[] byteRanges;
    private int state; 
    private boolean verified;

    private static final HashMap handlerRegistry = new HashMap();
    static {
        registerHandlerForVerification(HANDLER_VERISIGN);
        registerHandlerForVerification(HANDLER_SELFSIGN);
        registerHandlerForVerification(HANDLER_ACROBATSIX);
    }

    /**
     * Register a SignatureHandler for verification. When a signature is read,
     * FormSignature looks up the <code>filter</code> entry in the signature dictionary
     * against the value returned by {@link SignatureHandler#getFilter} and uses the
     * matching handler to verify the signature.
     * <p>
     * The AcrobatSix, Verisign and SelfSign handlers are added to the Registry by default.
     * @param factory A SignatureHandlerFactory capable of returning an instance of 
     * the appropriate SignatureHandler.
     */
    public static void registerHandlerForVerification(SignatureHandlerFactory factory) {
        handlerRegistry.put(factory.getHandler().getFilter(), factory);
    }

    /**
     * Creates a new and blank FormSignature object.
     */
    public FormSignature() {
        put(strings2[20], new PdfName(strings2[21]));
        state = STATE_BLANK;
    }

    /**
     * Construct a new FormSignature and sign it, as described in {@link #sign}.
     * @param keyStore the KeyStore to use to sign the PDF
     * @param alias the alias to lookup from the KeyStore
     * @param password the password used to un-protect the keys, or null
     * @param factory the SignatureHandlerFactory to use to create the SignatureHandler -
     * see {@link #sign} for more information
     * @throws GeneralSecurityException if there's a problem getting the keys out of the KeyStore 
     */
    public FormSignature(KeyStore keyStore, String alias, char[] password, SignatureHandlerFactory factory) throws GeneralSecurityException, IllegalArgumentException {
        this();
        sign(keyStore, alias, password, factory);
    }
    
    /**
     * Add a visible annotation for this <code>FormSignature</code> to the page in the
     * specified position.
     * @param page the page to add the <code>WidgetAnnotation</code> to
     * @param x1 the left of the annotation
     * @param y1 the bottom of the annotation
     * @param x2 the right of the annotation
     * @param y2 the top of the annotation
     * @return the annotation
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x1, y1, x2, y2);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }

    /**
     * Sign the signature field with a key from the specified keyStore, using the 
     * SignatureHandler created by the factory. The signature itself is calculated
     * when the PDF is written.
     * @param keyStore the KeyStore to use to sign the PDF
     * @param alias the alias to lookup from the KeyStore
     * @param password the password used to un-protect the keys, or null
     * @param factory the factory used to create the SignatureHandler 
     * @throws GeneralSecurityException if there's a problem getting the keys out of the KeyStore
     * @throws IllegalStateException if this FormElement is not blank
     */
    public void sign(KeyStore keyStore, String alias, char[] password, SignatureHandlerFactory factory) throws GeneralSecurityException, IllegalArgumentException {
        if (state != STATE_BLANK)
            throw new IllegalStateException(strings2[6]);

        this.state = STATE_PENDING;

        SignatureDictionary sigDict = new SignatureDictionary(this); 
        sigDict.markIndirect();
        put("", sigDict);

        sigDict.put(strings2[7], this);
        this.handler = factory.getHandler();
        handler.setDictionary(sigDict);
        handler.setSignatureDate(Calendar.getInstance());
        try {
            handler.prepareToSign(keyStore, alias, password);
        } catch (GeneralSecurityException e) {
            // the field is left blank, so it may be signed again
            remove("");
            this.handler = null;
            this.state = STATE_BLANK;
            throw e;
        }

        Map variables = handler.getVariables();
        // space reserved for the byte range, filled in when the PDF is written
        variables.put(strings2[2], new byte[80]);
        sigDict.setVariables(variables);

        for (Iterator it = variables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            byte[] bytes = (byte[])entry.getValue();
            sigDict.put((String)entry.getKey(), new ByteArrayValue(bytes));
        }
    }

    /**
     * Return the state of the signature.
     * @return one of <code>STATE_SIGNED</code>, <code>STATE_PENDING</code> or
     * <code>STATE_BLANK</code>
     */
    public int getState() {
        return state;
    }

    /**
     * Set the Name of the person creating this signature.
     * @param name the Name
     * @throws IllegalStateException if STATE_BLANK
     */
    public void setName(String name) {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        getSignatureHandler().setName2(name);
    }

    /**
     * Return the Name of the person who created this signature.
     * @return the Name
     * @throws IllegalStateException if STATE_BLANK
     */
    public String getName() {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        return getSignatureHandler().getName2();
    }

    /**
     * Set the reason for this signature.
     * @param reason A human readable description of the reason for signing the document
     * @throws IllegalStateException if STATE_BLANK
     */
    public void setReason(String reason) {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        getSignatureHandler().setReason2(reason);
    }

    /**
     * Get the reason for this signature
     * @return A human readable description of the reason for signing the document.
     * @throws IllegalStateException if STATE_BLANK
     */
    public String getReason() {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        return getSignatureHandler().getReason2();
    }

    /**
     * Supply the reference where the signing took place.
     * @param location the location
     * @throws IllegalStateException if STATE_BLANK
     */
    public void setLocation(String location) {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        getSignatureHandler().setLocation2(location);
    }

    /**
     * Retrieve the reference where the signing took place.
     * @return the location
     * @throws IllegalStateException if STATE_BLANK
     */
    public String getLocation() {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        return getSignatureHandler().getLocation2();
    }
    
    /**
     * Return the recorded point in time when this form was signed.
     * @return the date
     * @throws IllegalStateException if not STATE_SIGNED
     */
    public Calendar getSignDate() {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(strings2[31]);
        return getSignatureHandler().getSignatureDate();
    }

    /**
     * Returns the <code>Filter</code> of the SignatureHandler, which describes
     * the type of signature in use in the PDF.
     * @return the Filter
     * @throws IllegalStateException if STATE_BLANK
     */
    public String getFilter() {
        if (state == STATE_BLANK)
            throw new IllegalStateException(strings2[8]);
        return getSignatureHandler().getFilter();
    }   

    /**
     * Return the <code>SignatureHandler</code> attached to this <code>FormSignature</code>. 
     * Returns the handler created by the <code>SignatureHandlerFactory</code> if one was
     * specified, otherwise creates one from the registered handler matching the filter in
     * the signature field. If no registered handler matches, a handler is returned that
     * can neither sign nor verify.
     * @return the attached SignatureHandler, or null if the field has no signature dictionary
     */
    public SignatureHandler getSignatureHandler() {
        if (handler == null) {
            TypedDictionary dict = getDictionary("");
            if (dict != null) {
                if (dict.containsKey(strings2[30])) {
                    String filter = dict.getName(strings2[30]).getName();
                    if (handlerRegistry.containsKey(filter)) {
                        SignatureHandlerFactory shf = (SignatureHandlerFactory)handlerRegistry.get(filter);
                        handler = shf.getHandler();
                    } else {
                        handler = new UnknownFilterHandler(filter);
                    }
                } else {
                    handler = new UnknownFilterHandler(strings2[29]);
                }
                handler.setDictionary(dict);
            }
        }
        return handler;
    }

    /**
     * Verify a signed PDF &#151; the signed byte ranges of the PDF are passed to the
     * SignatureHandler to be checked against the signature.
     * <p> 
     * A successful call means that the signed part of the document has not changed
     * since it was digitally signed, but it's up to the application to determine
     * whether the signing certificate is valid.
     * @return true if the signature checks out and the document has not changed
     * otherwise false 
     * @throws IllegalStateException if this object's state isn't <code>STATE_SIGNED</code>
     * @throws GeneralSecurityException if there's a problem processing the signature
     * block.
     */
    public boolean verify() throws GeneralSecurityException {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(strings2[27]+((state == STATE_PENDING) ? strings2[0] : strings2[3]));

        if (signedStream != null) {
            TypedDictionary sigDict = getDictionary("");
            PdfArray br = sigDict.getArray(strings2[2]);
            Vector vec = new Vector();
            int[] elems = new int[br.length()];
            for (int i = 0; i < br.length(); i++) {
                elems[i] = br.getNumber(i).intValue();
            }
            RangeInputStream ris = new RangeInputStream(signedStream, elems);
            try {
                verified = getSignatureHandler().verify(ris);
                signedStream.close();
                signedStream = null;
            } catch (IOException e) {
                throw new Error(strings2[28]);
            }
        }
        return verified;
    }

    /**
     * Get the number of <i>revisions</i> of the PDF covered by this signature, found by
     * matching the end of the signed byte range against the end of each revision.
     * @return the number of revisions reflected by this signature, or 0 if none matches
     * @throws IllegalStateException if this object's state isn't <code>STATE_SIGNED</code>
     */
    public int getNumberOfRevisionsCovered() {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(strings2[1] + ((state == STATE_PENDING) ? strings2[0] : strings2[3]));

        int biggest = 0; 
        TypedDictionary sigDict = getDictionary("");
        PdfArray br = sigDict.getArray(strings2[2]);
        for (int i = 0; i < br.length(); ) {
            int offset = br.getNumber(i++).intValue();
            int len = br.getNumber(i++).intValue();
            if (biggest < offset + len)
                biggest = offset + len;
        }

        for (int i = 0; i < byteRanges.length; i++) {
            if (biggest == byteRanges[i])
                return i + 1;
        }
        return 0; 
    }

    /**
     * Store the stream from which we'll later load signed data
     */
    void setSignedStream(InputStream in, int[] byteRanges2) {
        this.signedStream = in;
        this.byteRanges = byteRanges2;
    }
    
    /**
     * Calculate the signature over the written PDF and write the PDF again with
     * the signature and the other reserved values filled in.
     */
    void writeSignedStream(Cache.Entry entry, OutputStream out) throws IOException {
        if (state != STATE_PENDING)
            throw new Error(strings2[18]);

        Vector vec = new Vector();

        InputStream in = entry.getInputStream();
        SignatureDictionary sigDict = (SignatureDictionary)getDictionary("");

        // Build the byte range value, padded to the 80 bytes reserved for it
        String bstr = "";                                                                            
        Map byteRanges = sigDict.getByteRanges();
        int lastPos = 0;
        int lastLen = 0;                                                             
        int offset = 0;                                                          
        for (Iterator i = byteRanges.entrySet().iterator(); i.hasNext(); ) {                  
            Map.Entry entry2 = (Map.Entry)i.next();                                         
            if (!((String)entry2.getKey()).equals(strings2[2])) {      
                int[] pos = (int[])entry2.getValue();            
                bstr += lastPos + " " + (pos[0] - lastPos) + " ";    
                lastPos = pos[0] + pos[1];                     
            }                                                             
        }                                                                 
        bstr = bstr + lastPos + " " + (entry.size() - lastPos) + "";
        while (bstr.length() < 80) {                                                    
            bstr = bstr + " ";                                            
        }                                                                 

        /*
         * The data to sign is everything outside the reserved values,
         * with the byte range value filled in.
         */
        lastPos = 0;
        lastLen = 0;
        offset = 0;
        for (Iterator i = byteRanges.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry2 = (Map.Entry)i.next();
            String key = (String)entry2.getKey();
            int[] pos = (int[])entry2.getValue();
            vec.add(new RangeInputStream(in, new int[] { offset, pos[0] - lastPos }));   
            if (key.equals(strings2[2])) {                                               
                vec.add(new ByteArrayInputStream(PdfObject.asciiBytes(bstr)));                                                
            }                                                                 
            offset = pos[1];                                                 
            lastPos = pos[0] + pos[1];                     
        }                                                                 
        vec.add(new RangeInputStream(in, new int[] { offset, entry.size() }));                                  
        InputStream sign = new SequenceInputStream(vec.elements());
        try {
            byte[] signbuf = getSignatureHandler().sign(sign);
            entry.getInputStream().close();
            sign.close();
            // Copy the file again, replacing each reserved value with its final bytes
            in = entry.getInputStream();
            vec.clear();
            lastPos = 0;
            lastLen = 0;
            for (Iterator i = byteRanges.entrySet().iterator(); i.hasNext(); ) {     
                Map.Entry entry2 = (Map.Entry)i.next();
                String key = (String)entry2.getKey();
                int[] pos = (int[])entry2.getValue();
                vec.add(new RangeInputStream(in, new int[] { lastLen, pos[0] - lastPos }));   
                byte[] buf = null;

                if (key.equals(strings2[16])) { 
                    // the signature, as a hex string padded with spaces
                    buf = new byte[pos[1]];
                    for (int j = 0; j < buf.length; j++) 
                        buf[j] = ' '; 
                    buf[0] = '<';
                    for (int j = 0; j < signbuf.length; j++) {
                        buf[(j * 2) + 1] = PdfObject.HEX_DIGITS[(signbuf[j] & 0xf0) >> 4];      
                        buf[(j * 2) + 2] = PdfObject.HEX_DIGITS[signbuf[j] & 0x0f];             
                    }
                    buf[(signbuf.length * 2) + 1] = '>';
                } else if (key.equals(strings2[2])) { 
                    buf = PdfObject.asciiBytes(bstr);
                } else {
                    try {
                        buf = handler.getVariable(key);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        throw new IOException(strings2[15]+key+"");
                    }
                }
                if (buf.length < pos[1]) {
                    byte[] replacement = new byte[pos[1]];
                    for (int j = 0; j < replacement.length; j++)
                        replacement[j] = ' ';
                    System.arraycopy(buf, 0, replacement, 0, buf.length);
                    buf = replacement;    
                } else if (buf.length > pos[1]) {
                    throw new IllegalStateException(strings2[17]+key+strings2[14]+buf.length+strings2[19]+pos[1]);
                }

                vec.add(new ByteArrayInputStream(buf));
                lastLen = pos[1];                          
                lastPos = pos[0] + pos[1];                 
            }                                               
            vec.add(new RangeInputStream(in, new int[] { lastLen, entry.size() - lastPos }));   
            InputStream finalstream = new SequenceInputStream(vec.elements());
            PdfObject.copyStream(finalstream, out, new byte[8192]);            
            entry.getInputStream().close();
            finalstream.close();
            state = STATE_SIGNED;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Try to verify a certificate chain against the certificates in a KeyStore.
     * <p>
     * Starting with the first certificate in the chain, each certificate is checked
     * against the certificate entries in the KeyStore. If none of them signed it, the
     * chain is followed to the certificate in the chain that did. Certificates that are
     * not valid at the specified date, are revoked by the CRL or have unsupported critical
     * extensions are not used, and only certificates in the chain that are marked as
     * certificate authorities permitted to sign certificates are followed as issuers.
     * @param chain the certificate chain, starting with the signing certificate
     * @param keyStore the KeyStore containing the trusted <code>X509Certificate</code>s
     * @param crl a certificate revocation list to check if any certificate
     * in the chain is revoked, or null if no revocation checking is required
     * @param cal the date at which the certificates must be valid
     * @return null if the chain verifies against a certificate in the KeyStore,
     * otherwise the last certificate of the chain that could be reached
     * @throws GeneralSecurityException if there's a problem reading the KeyStore or
     * checking a certificate
     */
    public static X509Certificate verifyCertificates(X509Certificate[] chain, KeyStore keyStore, CRL crl, Calendar cal) throws GeneralSecurityException {
        Date date = cal.getTime();
        X509Certificate prev = chain[0];
        while (isValidCertificate(prev, crl, date)) {
            for (Enumeration t = keyStore.aliases(); t.hasMoreElements(); ) { 
                String alias = (String)t.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate c = keyStore.getCertificate(alias);
                    if ((c instanceof X509Certificate) && isValidCertificate((X509Certificate)c, crl, date)) {
                        try {
                            prev.verify(c.getPublicKey());
                            return null;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // find the certificate in the chain that signed the current one
            int i = 0;
            for (i = 0; i < chain.length; i++) {
                if (chain[i] != prev && isCertificateIssuer(chain[i]) && isValidCertificate(chain[i], crl, date)) {
                    try {
                        prev.verify(chain[i].getPublicKey());
                        prev = chain[i];
                        i = chain.length+2;
                    } catch (SignatureException ex) {
                    } catch (InvalidKeyException ex) {} // a key of another type did not sign it
                }
            }
            if (i == chain.length)
                break;
        }
        return prev;
    }

    /**
     * Check that a certificate is a certificate authority allowed to sign certificates
     */
    private static boolean isCertificateIssuer(X509Certificate cert) {
        if (cert.getBasicConstraints() < 0)
            return false;
        boolean[] usage = cert.getKeyUsage();
        return usage == null || (usage.length > 5 && usage[5]);
    }

    /** 
     * Check the validity of a single certificate 
     */
    public static boolean isValidCertificate(X509Certificate cert, CRL crl, Date signDate) {
        try {
            cert.checkValidity(signDate);
        } catch (Exception e) {
            return false;
        }
        if (cert.hasUnsupportedCriticalExtension()) 
            return false;
        if (crl != null && crl.isRevoked(cert))
            return false;
        return true;
    }

    /**
     * Return the default KeyStore for this version of Java
     */
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        String s = File.separator;                  
        File f = new File(System.getProperty(strings2[35])+s+strings2[37]+s+strings2[36]+s+strings2[39]);
        if (!f.exists())
            throw new GeneralSecurityException(strings2[34]+f+strings2[33]);

        KeyStore keyStore;
        if (f.exists()) {                                                                                                     
            try {
                InputStream stream = new FileInputStream(f);
                keyStore = KeyStore.getInstance(strings2[38]);
                keyStore.load(stream, null);
                stream.close();
            } catch (IOException e) {
                throw new GeneralSecurityException(strings2[32] + e);                                          
            }                                                                                                     
        } else {                                                                                                              
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Return the KeyStore derived from an Acrobat Key File.
     */
    public static KeyStore loadAKFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        PDFReader doc = new PDFReader(new PDFSource(in), null, strings2[11], false);
        TypedDictionary keyImportDict = doc.getXref().getTrailer().getDictionary(strings2[13]);                  
        doc.closeSource();

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        byte[] certBytes = keyImportDict.getDictionary(strings2[12]).getString(strings2[10]).getBytes();

        CertificateFactory cf = CertificateFactory.getInstance(strings2[9]);
        for (Iterator i = cf.generateCertificates(new ByteArrayInputStream(certBytes)).iterator(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate)i.next();
            keyStore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
        }
        return keyStore;
    }

    /**
     * Return the KeyStore derived from a FDF file containing a certificate key import.
     */
    public static KeyStore loadFDFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        PDFReader doc = new PDFReader(new PDFSource(in), null, strings2[24], false);
        TypedDictionary keyImportDict = doc.getXref().getTrailer().getDictionary(strings2[13]);                  
        doc.closeSource();

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        PdfArray keyImport = keyImportDict.getDictionary(strings2[22]).getDictionary(strings2[23]).getArray(strings2[25]);
        for (int i = 0; i < keyImport.length(); i++) {
            byte[] certBytes = keyImport.getDictionary(i).getString(strings2[26]).getBytes();
            CertificateFactory cf = CertificateFactory.getInstance(strings2[9]);
            for (Iterator t = cf.generateCertificates(new ByteArrayInputStream(certBytes)).iterator(); t.hasNext(); ) {
                X509Certificate cert = (X509Certificate)t.next();
                keyStore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
            }
        }
        return keyStore;
    }

    /**
     * Return the KeyStore derived from a PKCS#7 SignedData Object
     */
    public static KeyStore loadPKCS7KeyStore(InputStream in) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfObject.copyStream(in, out, new byte[1024]);
        SignatureBuilder sigBuilder = new SignatureBuilder(out.toByteArray());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        X509Certificate[] certs = sigBuilder.getCertificates();
        for (int i = 0; i < certs.length; i++) {
            keyStore.setCertificateEntry(certs[i].getSerialNumber().toString(16), certs[i]);
        }
        return keyStore;
    }

    /**
     * Given an <code>X509Certificate</code> and a field name, return the value
     * of that field in the <i>Issuer</i> of the certificate (the name of the entity that
     * signed the certificate).
     * @param cert The certificate to process
     * @param oid the field to return, it's either the name or a string 
     * representation of the oid.
     * @return the value
     * @throws CertificateException if there's a problem reading the certificate
     */
    public static String getIssuerField(X509Certificate cert, String oid) throws CertificateException {
        return SignatureBuilder.getIssuerField(cert, oid);
    }

    /**
     * Given an <code>X509Certificate</code> and a field name, return the value
     * of that field in the <i>Subject</i> of the certificate (the name of the entity that
     * the certificate was signed for).
     * @param cert The certificate to process
     * @param oid the field to return, it's either the name or a string 
     * representation of the oid.
     * @return the value
     * @throws CertificateException if there's a problem reading the certificate
     */
    public static String getSubjectField(X509Certificate cert, String oid) throws CertificateException {
        return SignatureBuilder.getSubjectField(cert, oid);
    }

    void removeInvalidAnnotations() {
        super.removeInvalidAnnotations();

        if (getAnnotations().isEmpty()) {
            WidgetAnnotation wa = new WidgetAnnotation();
            wa.setField(this);
            wa.setRectangle(0,0,0,0);
            wa.setPage(getDocument().getPage(0));
            getAnnotations().add(wa);
        } else {
            SignatureHandler handler = getSignatureHandler();
            List annotations = getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                WidgetAnnotation wa = getAnnotation(i);
                float border[] = wa.getInnerRectangle();
                float width = border[2] - border[0];
                float height = border[3] - border[1];
                String ident = "";
                PDFCanvas template = wa.createAppearance(ident, null);
                PDFStyle style = new PDFStyle(wa.getTextStyle());
                
                if (state == STATE_PENDING) {
                    String[] layerNames = handler.getLayerNames();
                    for (int j = 0; j < layerNames.length; j++) {
                        PDFCanvas drawing = handler.getLayerAppearance(layerNames[j], new PDFStyle(wa.getTextStyle()));
                        String layer = layerNames[j];
                        template.getDictionary().getDictionary(strings2[4]).getOrCreateDictionary(strings2[5]).put(layer, drawing);
                        // scale the layer to fit the annotation, keeping its aspect ratio, and centre it
                        float swidth = drawing.getWidth();
                        float sheight = drawing.getHeight();
                        float scale = Math.min(width / swidth, height / sheight);
                        float scaledWidth = swidth * scale;
                        float scaledHeight = sheight * scale;
                        
                        template.drawCanvas(drawing, border[0] + (width-scaledWidth)/2, border[1] + (height-scaledHeight)/2, border[2]-(width-scaledWidth)/2, border[3]-(height-scaledHeight)/2);
                    }
                }
                if (template != null)
                    template.flush();
            }
        }
        possibleMerge();
    }

    void bindAnnotations() {
        super.bindAnnotations();
        if (containsKey("")) {
            state = STATE_SIGNED;
        }
    }

    // A signature field has no value
    public String getValue() {
        return null;
    }

    private static class SignatureDictionary extends TypedDictionary {
        // The value of a number entry that was never set: such entries are not written
        private static final int UNSET = Integer.MIN_VALUE;
        private Map byteRangeOffsets;
        private Map variables;
        private final FormSignature signature;

        SignatureDictionary(FormSignature signature) {
            super(strings[0]);
            this.signature = signature;
            byteRangeOffsets = new OrderedMap();
        }

        void setVariables(Map variables) {
            this.variables = variables;
        }

        Map getByteRanges() {
            return byteRangeOffsets;
        }

        /**
         * Write the dictionary, recording the offset and length of each value
         * that is filled in once the signature has been calculated.
         */
        @Override
        void write(XRef xrt, OutputStream out, EncryptionHandler crypto, int objnum, int gen) throws IOException {
            int sep = (size() < 3) ? ' ' : '\n';
            out.write('<');
            out.write('<');
            if (!isEmpty()) {
                for (Iterator i = entryIterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String key = (String)entry.getKey();
                    PdfObject value = (PdfObject)entry.getValue();
                    if (value instanceof PDFReference) {
                        value = ((PDFReference)value).resolve();
                    }
                    if (value instanceof TypedDictionary && ((TypedDictionary)value).isEmpty()
                            || (value instanceof PdfNumber && ((PdfNumber)value).intValue() == UNSET)
                            || key.charAt(0) == '_') {
                        continue;
                    }
                    PdfName.writeName(key, out);
                    if (value.isIndirect()) {
                        out.write(' ');
                        writeObject(xrt, value, out);
                    } else {
                        byte[] bytes = (byte[])variables.get(key);
                        if (bytes != null) {
                            int offset = (int)((CountingOutputStream)out).tell();
                            int len = bytes.length;
                            if (bytes[0] != 0) {
                                offset++;
                                len--;
                            }
                            byteRangeOffsets.put(key, new int[] { offset, len });
                        }
                        value.write(xrt, out, crypto, objnum, gen);
                    }
                }
            }
            out.write('>');
            out.write('>');
        }
    }

    private final static class VerisignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.PPKLiteSignatureHandler();
        }
    }

    private final static class AcrobatSixHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.PKCS7DetachedSignatureHandler();
        }
    }

    private final static class SelfSignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.SelfSignedSignatureHandler();
        }
    }

    /**
     * SignatureHandler used if the PDF contains a signature with a filter
     * that isn't registered. It can neither sign nor verify.
     */
    private final static class UnknownFilterHandler extends SignatureHandler {

        private final String filter;

        /**
         * Create a new UnknownFilterHandler
         * @param filter the name of the unknown filter
         */
        UnknownFilterHandler(String filter) {
            this.filter = filter;
        }

        /**
         * Always returns null
         */
        public String[] getLayerNames() { return null; }

        /**
         * Always returns null
         */
        public PDFCanvas getLayerAppearance(String name, PDFStyle style) { return null; }

        /**
         * Return the unknown filter as supplied
         * @return the unknown filter supplied at construction time
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Always throws a GeneralSecurityException when called - you can't sign with an unknown handler.
         */
        public byte[] sign(InputStream data) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[0]);
        }

        /**
         * Always throws a GeneralSecurityException when called 
         */
        public boolean verify(InputStream data) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[1]+filter+strings[2]);
        }

        private static char[] scramble(String in) {
            char[] out = in.toCharArray();
            if (out.length < 2)
                out[0] = (char)(out[0] ^ 0x26);
            return out;
        }
        private static String unscramble(char[] in) {
            for (int i = 0; i < in.length; i++)
                in[i] = (char)(in[i] ^ FILTER_KEY[i % 5]);
            return new String(in).intern();
        }
        private static final int[] FILTER_KEY = new int[] { 33, 74, 114, 4, 38 };
        private static String[] strings = { unscramble(scramble("")), 
                unscramble(scramble("")), 
                unscramble(scramble("")) };
    }

    private static char[] scramble(String in) {
        char[] out = in.toCharArray();
        if (out.length < 2)
            out[0] = (char)(out[0] ^ 0x7c);
        return out;
    }
    private static String unscramble(char[] in) {
        for (int i = 0; i < in.length; i++)
            in[i] = (char)(in[i] ^ KEY[i % 5]);
        return new String(in).intern();
    }
    private static final int[] KEY = new int[] { 79, 62, 90, 80, 0x7c };
    private static String[] strings2 = new String[] {
        unscramble(scramble("")), 
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble(""))
            };


    private static char[] stringToChars(String in) {
        char[] out = in.toCharArray();
        if (out.length < 2)
            out[0] = (char)(out[0] ^ 'N');
        return out;
    }
    private static String charsToString(char[] out) {
        for (int i = 0; i < out.length; i++)
            out[i] = (char)(out[i] ^ DICT_KEY[i % 5]);
        return new String(out).intern();
    }
    private final static int[] DICT_KEY = new int[] { '|', 7, 111, 10, 'N' };
    private static String[] strings = new String[] { charsToString(stringToChars("")) };

}
