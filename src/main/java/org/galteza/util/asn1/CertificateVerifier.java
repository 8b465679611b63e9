package org.galteza.util.asn1;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;

/**
 * Looks up the JCA objects (digests, certificate factories and signatures) that the ASN.1
 * classes need, from a given Provider or, when it is null or lacks the algorithm, from the
 * installed ones.
 */
public class CertificateVerifier {

    private CertificateVerifier() {
    }

    public static MessageDigest getMessageDigestInstance(String name, Provider provider) throws NoSuchAlgorithmException {
        if (provider != null) {
            try {
                return MessageDigest.getInstance(name, provider);
            } catch (NoSuchAlgorithmException e) { }
        }
        return MessageDigest.getInstance(name);
    }

    public static CertificateFactory getX509CertificateFactory(Provider provider) throws CertificateException {
        return provider == null ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", provider);
    }

    /**
     * Create a Signature for an AlgorithmIdentifier (a Sequence of the signature OID and its
     * optional parameters).
     */
    public static Signature createSignatureFromAlgorithmParameters(ASN1Sequence algorithm, Provider provider) throws GeneralSecurityException {
        ASN1Oid oid = (ASN1Oid)algorithm.get(0);
        return createSignature(oid.toSignatureAlgorithmName(), algorithm.size() > 1 ? algorithm.get(1) : null, provider);
    }

    /**
     * Create a Signature for the algorithm that signed the given certificate.
     */
    public static Signature createSignatureFromAlgorithmParameters(X509Certificate cert, Provider provider) throws GeneralSecurityException {
        byte[] params = cert.getSigAlgParams();
        return createSignature(new ASN1Oid(cert.getSigAlgOID()).toSignatureAlgorithmName(), params == null ? null : ASN1Object.fromEncoded(params), provider);
    }

    /**
     * Create a Signature by name. Parameters are applied only for RSASSA-PSS, the one scheme
     * here that carries them.
     */
    static Signature createSignature(String name, ASN1Object params, Provider provider) throws GeneralSecurityException {
        Signature sig = null;
        if (provider != null) {
            try {
                sig = Signature.getInstance(name, provider);
            } catch (NoSuchAlgorithmException e) { }
        }
        if (sig == null) {
            sig = Signature.getInstance(name);
        }
        if (name.equals("RSASSA-PSS") && params != null && params != ASN1Object.NULL) {
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("RSASSA-PSS");
                ap.init(params.getEncoded());
                sig.setParameter(ap.getParameterSpec(PSSParameterSpec.class));
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
        }
        return sig;
    }

}
