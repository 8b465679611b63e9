package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A CMS SignedData: version, digestAlgorithms, encapContentInfo, optional certificates [0] and
 * crls [1], then signerInfos.
 */
public class SignedData extends ASN1Sequence {

    private static final long serialVersionUID = 3920751946230197385L;

    private transient X509Certificate[] certificates;

    SignedData(ASN1Sequence seq) {
        super(seq.values);
    }

    /**
     * Return the encapsulated content
     */
    public ContentInfo getContentInfo() {
        return ContentInfo.getInstance(get(2));
    }

    public SignerInfo getSignerInfo(int i) {
        return new SignerInfo((ASN1Sequence)((ASN1Set)get(size()-1)).get(i));
    }

    private ASN1Set getCertificateSet() {
        return getTaggedObject(0, 3).getImplicitSet();
    }

    public int getNumCertificates() {
        ASN1Set set = getCertificateSet();
        return set == null ? 0 : set.size();
    }

    /**
     * Return the certificate at index i. Certificates are decoded once, so later calls (and
     * {@link #getCertificate(SignerInfo,Provider)}) return the same objects.
     */
    public X509Certificate getCertificate(int i, Provider provider) throws CertificateException {
        if (certificates == null) {
            ASN1Set set = getCertificateSet();
            X509Certificate[] c = new X509Certificate[set == null ? 0 : set.size()];
            CertificateFactory cf = CertificateVerifier.getX509CertificateFactory(provider);
            for (int j=0;j<c.length;j++) {
                c[j] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(set.get(j).getEncoded()));
            }
            certificates = c;
        }
        return certificates[i];
    }

    /**
     * Return the certificate that the SignerInfo identifies, or null if none of them matches
     */
    public X509Certificate getCertificate(SignerInfo signer, Provider provider) throws CertificateException {
        for (int i=0;i<getNumCertificates();i++) {
            X509Certificate cert = getCertificate(i, provider);
            if (signer.identifies(cert)) {
                return cert;
            }
        }
        return null;
    }

}
