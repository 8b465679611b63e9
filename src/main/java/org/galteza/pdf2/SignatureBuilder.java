package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Makes and checks the signature value of a PDF signature over the bytes given to
 * {@link #update}: a PKCS#7 (CMS) SignedData, detached or holding the SHA-1 digest of the
 * bytes, or a plain signature checked against a list of certificates.
 */
final class SignatureBuilder {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private X509Certificate[] certificates;
    private byte[] pkcs7;           // the SignedData to check, or the one last written
    private byte[] rawSignature;    // the signature value
    private PrivateKey key;
    private String hashAlgorithm;
    private boolean encapsulateDigest;
    private URL timeStampServer;

    /**
     * Check a PKCS#7 SignedData: detached, or holding the SHA-1 digest of the data
     */
    SignatureBuilder(byte[] pkcs7) throws CertificateException {
        try {
            CMSSignedData sd = new CMSSignedData(pkcs7);
            SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            Collection<?> signing = sd.getCertificates().getMatches(signer.getSID());
            for (Object o : signing) {
                list.add(converter.getCertificate((X509CertificateHolder)o));
            }
            for (Object o : sd.getCertificates().getMatches(null)) {
                X509Certificate c = converter.getCertificate((X509CertificateHolder)o);
                if (!list.contains(c)) {
                    list.add(c);
                }
            }
            this.certificates = list.toArray(new X509Certificate[0]);
            this.pkcs7 = pkcs7;
            this.rawSignature = signer.getSignature();
        } catch (CMSException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Check a plain signature, a DER OCTET STRING holding the signature value (what follows it
     * is padding), made with the key of the first certificate
     */
    SignatureBuilder(X509Certificate[] certificates, byte[] signature) throws IOException {
        this.certificates = certificates;
        this.rawSignature = ASN1OctetString.getInstance(new ASN1InputStream(signature).readObject()).getOctets();
    }

    /**
     * Sign with the private key and certificate chain stored in the KeyStore under the alias
     * @param hashAlgorithm the digest, for example "SHA1" or "SHA-256"
     * @param encapsulateDigest if true the SignedData holds the SHA-1 digest of the data
     * rather than leaving it detached
     */
    SignatureBuilder(KeyStore keystore, String alias, char[] password, String hashAlgorithm, boolean encapsulateDigest) throws GeneralSecurityException {
        this.key = (PrivateKey)keystore.getKey(alias, password);
        if (key == null) {
            throw new GeneralSecurityException("No private key \"" + alias + "\" in the KeyStore");
        }
        Certificate[] chain = keystore.getCertificateChain(alias);
        this.certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = (X509Certificate)chain[i];
        }
        this.hashAlgorithm = hashAlgorithm;
        this.encapsulateDigest = encapsulateDigest;
    }

    /**
     * Have the signature time-stamped by the server (RFC 3161 over HTTP) when it's written
     */
    void setTimeStampServer(URL server) {
        this.timeStampServer = server;
    }

    X509Certificate[] getCertificates() {
        return certificates;
    }

    /**
     * Forget the data given so far
     */
    void reset() {
        data.reset();
    }

    void update(byte[] buf, int off, int len) {
        data.write(buf, off, len);
    }

    /**
     * Sign the data given so far
     */
    void sign() throws GeneralSecurityException {
        Signature s = Signature.getInstance(signatureAlgorithm(hashAlgorithm, key.getAlgorithm()));
        s.initSign(key);
        s.update(data.toByteArray());
        rawSignature = s.sign();
        pkcs7 = null;
    }

    /**
     * Return the signature value
     */
    byte[] getSignature() {
        return rawSignature;
    }

    /**
     * Write the PKCS#7 SignedData, with the certificate chain and, if a time-stamp server is
     * set, a time-stamp of the signature value
     */
    void writeTo(OutputStream out) throws IOException, GeneralSecurityException {
        if (pkcs7 == null) {
            byte[] content = data.toByteArray();
            if (encapsulateDigest) {
                content = MessageDigest.getInstance("SHA-1").digest(content);
            }
            try {
                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder(signatureAlgorithm(hashAlgorithm, key.getAlgorithm())).build(key), certificates[0]));
                gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
                CMSSignedData sd = gen.generate(new CMSProcessableByteArray(content), encapsulateDigest);
                if (timeStampServer != null) {
                    sd = addTimeStamp(sd);
                }
                pkcs7 = sd.getEncoded(ASN1Encoding.DER);
            } catch (OperatorException e) {
                throw new GeneralSecurityException(e);
            } catch (CMSException e) {
                throw new GeneralSecurityException(e);
            }
        }
        out.write(pkcs7);
    }

    // Add the time-stamp token of the signature value as an unsigned attribute
    private CMSSignedData addTimeStamp(CMSSignedData sd) throws IOException, GeneralSecurityException {
        SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
        byte[] token = requestTimeStamp(timeStampServer, "SHA-256", MessageDigest.getInstance("SHA-256").digest(signer.getSignature()));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))));
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(v));
        return CMSSignedData.replaceSigners(sd, new SignerInformationStore(Collections.singletonList(signer)));
    }

    /**
     * Ask the server for a time-stamp token of the digest, made with the named algorithm, over
     * HTTP, and return the encoded token
     */
    static byte[] requestTimeStamp(URL server, String hashAlgorithm, byte[] digest) throws IOException, GeneralSecurityException {
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        org.bouncycastle.tsp.TimeStampRequest req = gen.generate(new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm).getAlgorithm(), digest);
        HttpURLConnection con = (HttpURLConnection)server.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = con.getOutputStream()) {
            out.write(req.getEncoded());
        }
        try (InputStream in = con.getInputStream()) {
            TimeStampResponse resp = new TimeStampResponse(in);
            resp.validate(req);
            if (resp.getTimeStampToken() == null) {
                throw new GeneralSecurityException("Time-stamp refused: " + resp.getStatusString());
            }
            return resp.getTimeStampToken().getEncoded();
        } catch (TSPException e) {
            throw new GeneralSecurityException(e);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Return true if the signature matches the data given so far and the signing certificate
     */
    boolean verify() throws GeneralSecurityException {
        byte[] content = data.toByteArray();
        if (pkcs7 == null) {
            Signature s = Signature.getInstance(signatureAlgorithm("SHA1", certificates[0].getPublicKey().getAlgorithm()));
            s.initVerify(certificates[0]);
            s.update(content);
            try {
                return s.verify(rawSignature);
            } catch (SignatureException e) {
                return false;
            }
        }
        try {
            CMSSignedData sd = new CMSSignedData(pkcs7);
            if (sd.getSignedContent() != null) {
                // The SignedData holds the SHA-1 digest of the data
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
                if (!Arrays.equals(digest, (byte[])sd.getSignedContent().getContent())) {
                    return false;
                }
            } else {
                sd = new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
            }
            SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates[0]));
        } catch (CMSException e) {
            return false;
        } catch (OperatorException e) {
            throw new GeneralSecurityException(e);
        }
    }

    // "SHA-256" and "RSA" give "SHA256withRSA"
    private static String signatureAlgorithm(String hash, String keyAlgorithm) {
        if (keyAlgorithm.equals("EC")) {
            keyAlgorithm = "ECDSA";
        }
        return hash.replace("-", "") + "with" + keyAlgorithm;
    }

    /**
     * Return a field of the certificate's issuer name, given by name ("CN", "O" ...) or as a
     * dotted OID, or null if the name has no such field
     */
    static String getIssuerField(X509Certificate cert, String oid) throws CertificateException {
        return getField(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), oid);
    }

    /**
     * Return a field of the certificate's subject name, given by name ("CN", "O" ...) or as a
     * dotted OID, or null if the name has no such field
     */
    static String getSubjectField(X509Certificate cert, String oid) throws CertificateException {
        return getField(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), oid);
    }

    private static String getField(X500Name name, String oid) throws CertificateException {
        ASN1ObjectIdentifier id;
        try {
            id = Character.isDigit(oid.charAt(0)) ? new ASN1ObjectIdentifier(oid) : BCStyle.INSTANCE.attrNameToOID(oid);
        } catch (RuntimeException e) {
            throw new CertificateException("Unknown name field \"" + oid + "\"");
        }
        RDN[] rdns = name.getRDNs(id);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
