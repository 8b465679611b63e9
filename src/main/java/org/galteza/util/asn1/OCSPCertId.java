/*
 * Holds the four elements of an OCSP certificate identifier in order: hash algorithm sequence,
 * issuer name hash, issuer key hash and serial number. The getters read each element by its
 * position. An identifier can adopt an already parsed sequence or compute its hashes with SHA-1
 * from a certificate. appliesTo recomputes the hashes with the stored algorithm to test a
 * certificate against this identifier.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * An object (Sequence) that represents an OCSP CertId.
 */
public class OCSPCertId extends ASN1Sequence {

    public OCSPCertId(ASN1Sequence seq) { 
        super(); 
        // Adds the parsed element objects themselves to this object's own list, so those elements
        // are shared with seq.
        this.values.addAll(seq.values);
    }
    
    public OCSPCertId(X509Certificate subject, ASN1Integer serialNumber, Provider provider) {
        super();
        try {
            MessageDigest sha1 = CertificateVerifier.getMessageDigestInstance("SHA1", provider);
            add(new ASN1Sequence(ASN1Oid.ID_SHA1, NULL));
            // The certificate passed here is hashed as the issuer. Its subject name gives the
            // issuer name hash and its public key the issuer key hash, while the serial comes from
            // serialNumber.
            sha1.update(subject.getSubjectX500Principal().getEncoded());
            add(new ASN1String(sha1.digest()));
            byte[] keyBytes = subject.getPublicKey().getEncoded();
            ASN1InputStream in = null;
            try {
                in = new ASN1InputStream(keyBytes);
                // Element 1 of the decoded public key info is the key bit string, and only its
                // content is hashed. digest() above reset sha1, so this hash starts fresh.
                byte[] bitstring = ((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent();
                sha1.update(bitstring);
                add(new ASN1String(sha1.digest()));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create CertId", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
            add(serialNumber);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to create CertId", e);
        }
    }    

    /**
     * Return true if this CertId represents the "CertId" for this certificate as issued 
     * by the given issuer.
     */
    public boolean appliesTo(X509Certificate subject, PublicKey issuer) {
        // The serial number is compared first, before any hashing.
        if (!subject.getSerialNumber().equals(getSerialNumber())) {
            return false;
        }
        try {
            // The digest comes from the stored algorithm, so identifiers hashed with algorithms
            // other than SHA-1 can still match.
            String algo = getHashAlgorithm().toDigestName();
            MessageDigest md = CertificateVerifier.getMessageDigestInstance(algo, null);
            md.update(subject.getIssuerX500Principal().getEncoded());
            if (!Arrays.equals(md.digest(), getIssuerNameHash())) {
                return false;
            }
            // With no issuer key given, a match on serial number and issuer name hash is enough.
            if (issuer == null) {
                return true;
            }
            ASN1InputStream in = null;
            try {
                in = new ASN1InputStream(issuer.getEncoded());
                md.update(((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent());
                return Arrays.equals(md.digest(), getIssuerKeyHash());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        } catch (IOException e) {
            // A decoding failure or an unsupported digest counts as no match rather than an error.
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
    
    public ASN1Oid getHashAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(0)).get(0);
    }
    
    public ASN1Object getHashAlgorithmParameters() {
        return ((ASN1Sequence)get(0)).get(1);
    }
    
    public byte[] getIssuerNameHash() {
        return ((ASN1String)get(1)).getBytes();
    }
    
    public byte[] getIssuerKeyHash() {
        return ((ASN1String)get(2)).getBytes();
    }
    
    public BigInteger getSerialNumber() {
        return ((ASN1Integer)get(3)).get();
    }
    
}
