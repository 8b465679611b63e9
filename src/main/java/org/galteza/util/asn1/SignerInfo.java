package org.galteza.util.asn1;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * A CMS SignerInfo: version, sid, digestAlgorithm, optional signedAttrs [0], signatureAlgorithm,
 * signature and optional unsignedAttrs [1].
 */
public class SignerInfo extends ASN1Sequence {

    private static final long serialVersionUID = -6608471302581936325L;

    SignerInfo(ASN1Sequence seq) {
        super(seq.values);
    }

    private ASN1TaggedObject getSignedAttributes() {
        ASN1Object o = get(3);
        return o instanceof ASN1TaggedObject && ((ASN1TaggedObject)o).getTag() == 0 ? (ASN1TaggedObject)o : null;
    }

    /**
     * Return true if the sid names this certificate, by issuer and serial number or by subject
     * key identifier.
     */
    boolean identifies(X509Certificate cert) {
        ASN1Object sid = get(1);
        if (sid instanceof ASN1Sequence) {
            ASN1Sequence s = (ASN1Sequence)sid;
            return new X500Principal(s.get(0).getEncoded()).equals(cert.getIssuerX500Principal())
                && ((ASN1Integer)s.get(1)).get().equals(cert.getSerialNumber());
        }
        byte[] ext = cert.getExtensionValue(ASN1Oid.SubjectKeyIdentifier.toNumericString());
        if (ext == null) {
            return false;
        }
        // The extension value is an OCTET STRING wrapping the key identifier's OCTET STRING
        byte[] ski = ((ASN1String)((ASN1String)ASN1Object.fromEncoded(ext)).getEncodedObject()).getBytes();
        return Arrays.equals(ski, ((ASN1String)((ASN1TaggedObject)sid).get()).getBytes());
    }

    /**
     * Verify that this SignerInfo signs the given content with the certificate's key. With
     * signed attributes, their messageDigest must be the digest of data and the signature
     * covers the attributes (encoded as a SET); without, the signature covers data itself.
     *
     * @param cert the signer's certificate
     * @param data the signed content
     * @param provider the Provider to use first, or null
     * @return true if the signature is valid for data
     */
    public boolean verify(X509Certificate cert, byte[] data, Provider provider) throws GeneralSecurityException {
        ASN1TaggedObject attrs = getSignedAttributes();
        int i = attrs == null ? 3 : 4;
        ASN1Oid digestAlgorithm = (ASN1Oid)((ASN1Sequence)get(2)).get(0);
        ASN1Sequence sigAlgorithm = (ASN1Sequence)get(i);
        String name = ASN1Oid.toSignatureAlgorithmName(digestAlgorithm, (ASN1Oid)sigAlgorithm.get(0));
        Signature sig = CertificateVerifier.createSignature(name, sigAlgorithm.size() > 1 ? sigAlgorithm.get(1) : null, provider);
        sig.initVerify(cert.getPublicKey());
        if (attrs == null) {
            sig.update(data);
        } else {
            ASN1Set set = attrs.getImplicitSet();
            byte[] expected = null;
            for (ASN1Object o : set.all()) {
                ASN1Sequence attr = (ASN1Sequence)o;
                if (ASN1Oid.PKCS_9_AT_MESSAGEDIGEST.equals(attr.get(0))) {
                    expected = ((ASN1String)((ASN1Set)attr.get(1)).get(0)).getBytes();
                }
            }
            MessageDigest md = CertificateVerifier.getMessageDigestInstance(digestAlgorithm.toDigestName(), provider);
            if (expected == null || !MessageDigest.isEqual(expected, md.digest(data))) {
                return false;
            }
            sig.update(set.getEncoded());
        }
        try {
            return sig.verify(((ASN1String)get(i+1)).getBytes());
        } catch (SignatureException e) {
            return false;
        }
    }

}
