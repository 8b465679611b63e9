package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;

import javax.security.auth.x500.X500Principal;

/**
 * Build X509Certificates from the parameters set on this object.
 */
public class X509CertificateBuilder {

    private X500Principal subject, issuer ;
    private String algorithm;
    private AlgorithmParameterSpec algorithmParams;
    private ASN1String validFrom, validTo;
    private KeyPair keyPair;
    private PublicKey subjectPublicKey;
    private PrivateKey issuerPrivateKey;
    private BigInteger serialNumber;
    private int keyUsage = 3;
    private Collection<ASN1Oid> extendedKeyUsages = new ArrayList<ASN1Oid>();

    /**
     * Set the KeyPair used to sign the certificate if no issuer private key is set. If
     * no subject public key is set either, the certificate is self-signed with this KeyPair
     */
    public void setKeyPair(KeyPair k) {
        keyPair = k;
    }

    /**
     * Set the issuer that will sign this certificate
     */
    public void setIssuer(String s) {
        setIssuer(new X500Principal(s), null);
    }
    /**
     * Set the issuer that will sign this certificate
     */
    public void setIssuer(X500Principal principal) {
        setIssuer(principal, null);
    }
    
    /**
     * Set the subject, and self-sign using the private key in the KeyPair
     */
    public void setSelfSigned(String s, KeyPair keyPair) {
        setSelfSigned(new X500Principal(s), keyPair);
    }
    
    /**
     * Set the subject, and self-sign using the private key in the KeyPair
     */
    public void setSelfSigned(X500Principal principal, KeyPair keyPair) {
        setIssuer(principal, keyPair.getPrivate());
        setSubject(principal, keyPair.getPublic());
    }
    
    /**
     * Set the issuer that will sign this certificate, and the private key it signs with
     */
    public void setIssuer(String s, PrivateKey privateKey) {
        setIssuer(new X500Principal(s), privateKey);
    }
    /**
     * Set the issuer that will sign this certificate, and the private key it signs with
     */
    public void setIssuer(X500Principal principal, PrivateKey privateKey) {
        issuer = principal ;
        issuerPrivateKey = privateKey;
    }
    
    /**
     * Set the subject name for this certificate
     */
    public void setSubject(String subject, PublicKey publicKey) {
        setSubject(new X500Principal(subject), publicKey);
    }
    /**
     * Set the subject name for this certificate
     */
    public void setSubject(X500Principal subject, PublicKey publicKey) {
        this.subject = subject ;
        this.subjectPublicKey = publicKey;
    }
    
    /**
     * Set the time (starting now) for which this certificate should be valid. Derived
     * from {@link #setValidity(java.util.Calendar,java.util.Calendar)}
     */
    public void setValidity(int days) {
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(System.currentTimeMillis() + 1000L*24*60*60*days);
        setValidity(from, to);
    }

    /**
     * Set the time for which this certificate will be valid.
     */
    public void setValidity(Calendar from, Calendar to) {
        this.validFrom = new ASN1String(from, true) ;
        this.validTo = new ASN1String(to, true);
    }
    
    /**
     * Set the serial number for this certificate. If not set will be a random 64-bit number
     */
    public void setSerial(BigInteger bi) {
        this.serialNumber = bi;
    }

    /**
     * Set the KeyUsage value for the KeyUsage extension that will be added
     * to the certificate, where bit n of the value sets bit n of the extension.
     * By default is 3. If set to zero, no KeyUsage extension will be set and
     * the certificate will have no usage indicated.
     */
    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }
    
    /**
     * Set the ExtendedKeyUsages that will be stored as an extension in the generated
     * certificate. By default it will have none.
     *
     * @param oids A Collection of {@link ASN1Oid} or something that can be converted to
     * one with {@link ASN1Oid#ASN1Oid(String)} (eg Strings).
     */
    public void setExtendedKeyUsage(Collection<?> oids) {
        extendedKeyUsages.clear();
        if (oids != null) {
            for (Object oid : oids) {
                if (!(oid instanceof ASN1Oid)) oid = new ASN1Oid(oid.toString());
                extendedKeyUsages.add((ASN1Oid) oid);
            }
        }
    }

    /**
     * The name of the signature algorithm to use
     */
    public void setAlgorithm(String name, AlgorithmParameterSpec params) {
        algorithm = name;
        algorithmParams = params;
    }

    /**
     * Create the X509Certificate from the parameters set
     */
    public X509Certificate build(Provider p) throws CertificateException, NoSuchAlgorithmException,
                                  InvalidAlgorithmParameterException, InvalidKeyException, SignatureException {
        if (issuerPrivateKey == null && subjectPublicKey == null && issuer != null && keyPair != null) {
            setSelfSigned(issuer, keyPair);
        } else if (issuerPrivateKey == null && issuer != null && keyPair != null) {
            setIssuer(issuer, keyPair.getPrivate());
        }
        if (issuer == null || issuerPrivateKey == null)
            throw new IllegalStateException("No issuer set");
        if (subject == null || subjectPublicKey == null)
            throw new IllegalStateException("No subject set");
        if (validTo == null)
            setValidity(365);
        if (serialNumber == null)
            serialNumber = new BigInteger(64, new SecureRandom());
        if (algorithm == null)
            setAlgorithm("SHA256with" + (issuerPrivateKey.getAlgorithm().equals("EC") ? "ECDSA" : issuerPrivateKey.getAlgorithm()), null);
        
        Signature sig = (p == null) ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, p);
        if (algorithmParams != null)
            sig.setParameter(algorithmParams);
        sig.initSign(issuerPrivateKey);
        ASN1Oid algOID = ASN1Oid.fromSignatureAlgorithmName(sig.getAlgorithm());
        ASN1Object param = ASN1Object.NULL ;
        try {
            AlgorithmParameters ap = sig.getParameters();
            if (ap != null)
                param = ASN1Object.fromEncoded(ap.getEncoded());
        } catch (UnsupportedOperationException e) {
        } catch (IOException e) {
           throw new InvalidAlgorithmParameterException(e);
        }

        ASN1Sequence tbscert = new ASN1Sequence();
        tbscert.add(new ASN1TaggedObject(0, true, new ASN1Integer(2L))); // version
        tbscert.add(new ASN1Integer(serialNumber));
        tbscert.add(new ASN1Sequence(algOID, param));
        tbscert.add(ASN1Object.fromEncoded(issuer.getEncoded()));
        tbscert.add(new ASN1Sequence(validFrom, validTo));
        tbscert.add(ASN1Object.fromEncoded(subject.getEncoded()));
        tbscert.add(ASN1Object.fromEncoded(subjectPublicKey.getEncoded()));
        ASN1Sequence exts = new ASN1Sequence();
        if (keyUsage != 0) {
            ASN1Sequence ext = new ASN1Sequence();
            ext.add(ASN1Oid.KeyUsage);
            ext.add(ASN1Boolean.TRUE);
            BitSet ku = new BitSet() ;
            for (int i=0;i<9;i++) {
                if ((keyUsage & (1<<i)) != 0)
                    ku.set(i);
            }
            ext.add(new ASN1String(new ASN1String(ku, 9).getEncoded()));
            exts.add(ext);
        }
        if (!extendedKeyUsages.isEmpty()) {
            ASN1Sequence ext = new ASN1Sequence();
            ext.add(ASN1Oid.ExtendedKeyUsage);
            ext.add(ASN1Boolean.TRUE);
            ASN1Sequence ekus = new ASN1Sequence();
            for (ASN1Oid oid : extendedKeyUsages) {
                oid = oid.canonical();
                if (!ekus.all().contains(oid))
                    ekus.add(oid);
            }
            ext.add(new ASN1String(ekus.getEncoded()));
            exts.add(ext);
        }
        if (exts.size() > 0)
            tbscert.add(new ASN1TaggedObject(3, true, exts));
        tbscert.repair();
        sig.update(tbscert.getEncoded());
        ASN1Sequence cert = new ASN1Sequence();
        cert.add(tbscert);
        cert.add(new ASN1Sequence(algOID, param));
        cert.add(ASN1String.newBitString(sig.sign()));
        CertificateFactory cf = CertificateVerifier.getX509CertificateFactory(p);
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

}
