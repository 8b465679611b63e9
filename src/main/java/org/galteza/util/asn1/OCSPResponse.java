/*
 * Parses a decoded OCSP response sequence into its status and, for a successful basic response,
 * the signed response data, the signature algorithm, the signature bytes, the production time,
 * optional responder certificates and the per-certificate results. The constructor walks the
 * structure once and stores these pieces in fields. getCertificates turns the raw certificate
 * sequence into X509Certificate objects on first use and caches them. verify checks the signature
 * over the encoded response data. SingleResponse wraps each per-certificate entry and reads its
 * fields by position whenever asked.
 */
package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class OCSPResponse extends ASN1Sequence {

    /**
     * Set as the last step of the constructor, so it is only recorded once parsing has succeeded.
     */
    private final long creationTime;
    private final int status;
    private final byte[] signature;
    private final Calendar producedAt;

    /**
     * Stays null unless the response is successful and of the basic type; getResponses maps null
     * to an empty list.
     */
    private List<SingleResponse> responses;
    private X509Certificate[] certificates;
    /**
     * Undecoded certificate sequence; getCertificates clears it after a successful decode, so from
     * then on only certificates holds them.
     */
    private ASN1Sequence rawcertificates;
    /**
     * Kept whole because verify checks the signature over its DER encoding.
     */
    private ASN1Sequence tbsResponseData;
    private ASN1Sequence signatureAlgorithm;

    /**
     * Values compared against the first element of the outer sequence in the constructor.
     */
    public static final int STATUS_SUCCESSFUL = 0;
    public static final int STATUS_MALFORMED_REQUEST = 1;
    public static final int STATUS_INTERNAL_ERROR = 2;
    public static final int STATUS_TRY_LATER = 3;
    public static final int STATUS_SIG_REQUIRED = 5;
    public static final int STATUS_UNAUTHORIZED = 6;

    public OCSPResponse(ASN1Sequence sequence) {
        super();
        // Copies the parsed elements so this object still acts as the sequence it was built from.
        values.addAll(sequence.values);
        status = ((ASN1Integer)get(0)).intValue();
        // Only a successful status carries the tagged responseBytes; any other status leaves
        // signature, algorithm and producedAt null.
        if (status == STATUS_SUCCESSFUL) {
            sequence = (ASN1Sequence)getTaggedObject(0).get();
            // A response type other than basic is not parsed further, and responses stays null, so
            // getResponses returns an empty list.
            if (!((ASN1Oid)sequence.get(0)).equals(ASN1Oid.ocsp_basic_response)) {
                signature = null;
                signatureAlgorithm = null;
                producedAt = null;
            } else {
                // The basic response sits inside an octet string; decoding its content gives
                // response data, algorithm, signature and, when there are four elements, the
                // tagged certificate list.
                sequence = (ASN1Sequence)((ASN1String)sequence.get(1)).getEncodedObject();
                tbsResponseData = (ASN1Sequence)sequence.get(0);
                signatureAlgorithm = (ASN1Sequence)sequence.get(1);
                signature = ((ASN1String)sequence.get(2)).getBitStringContent();
                if (sequence.size() == 4)
                    rawcertificates = (ASN1Sequence)sequence.getTaggedObject(0).get();
                // i walks tbsResponseData: with a version tag, the responder ID is at 1,
                // producedAt at 2 and the responses at 3; without one, producedAt is at 1 and the
                // responses at 2. The responder ID is skipped unread.
                int i = 0;
                // Skip the optional explicit version, then the responder ID
                if ((tbsResponseData.get(i) instanceof ASN1TaggedObject) && ((ASN1TaggedObject)tbsResponseData.get(0)).getTag() == 0)
                    i++;
                i++;
                producedAt = ((ASN1String)tbsResponseData.get(i++)).getCalendar();
                sequence = (ASN1Sequence)tbsResponseData.get(i++);
                this.responses = new ArrayList(sequence.size());
                for (int j=0;j<sequence.size();j++) {
                    // Each SingleResponse constructor parses its certificate identifier at once,
                    // so a malformed identifier fails during this loop.
                    SingleResponse response = new SingleResponse((ASN1Sequence)sequence.get(j));
                    responses.add(response);
                }
            }
        } else {
            signature = null;
            signatureAlgorithm = null;
            producedAt = null;
        }
        creationTime = System.currentTimeMillis();
    }

    /**
     * Return the time, in milliseconds, at which this object was created.
     */
    long getCreationTime() {
        return creationTime;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Hands out a copy so callers cannot alter the stored signature.
     */
    public byte[] getSignature() {
        return (byte[])signature.clone();
    }

    public ASN1Sequence getSignatureAlgorithmIdentifier() {
        return signatureAlgorithm;
    }

    public Calendar getProducedAt() {
        return producedAt;
    }

    /**
     * Each raw element is re-encoded and parsed by the provider's X.509 factory, then the array
     * replaces the raw sequence so later calls reuse it. Returns null when the response carried no
     * certificates, and an unmodifiable view otherwise.
     */
    public List<X509Certificate> getCertificates(Provider provider) throws CertificateException {
        if (rawcertificates!=null) {
            X509Certificate[] c = new X509Certificate[rawcertificates.size()];
            CertificateFactory cf = CertificateVerifier.getX509CertificateFactory(provider);
            for (int i=0;i<rawcertificates.size();i++) {
                c[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(rawcertificates.get(i).getEncoded()));
                // A null from the factory becomes an exception whose message gives the certificate
                // bytes as lowercase hex, two digits per byte; for example byte 0x3A becomes "3a".
                // Nothing is cached then, so a later call decodes again.
                if (c[i]==null) {
                    byte[] cc = rawcertificates.get(i).getEncoded();
                    StringBuilder sb = new StringBuilder(cc.length*2);
                    for (int j=0;j<cc.length;j++) {
                        sb.append(Character.forDigit((cc[j]>>4)&15, 16));
                        sb.append(Character.forDigit(cc[j]&15, 16));
                    }
                    throw new NullPointerException("generateCertificate("+sb+")==null");
                }
            }
            rawcertificates = null;
            certificates = c;
        }
        if (certificates == null)
            return null;
        return Collections.unmodifiableList(Arrays.asList(certificates));
    }

    /**
     * Verify that the supplied certificate has been used to sign this OCSPResponse, returning
     * true if so, false if not. <p>
     *      
     * Note this method only performs the initial signature verification, it is up to 
     * the caller to ensure the certificate is valid, the signing certificate has not been 
     * revoked (an important check, normally done through OCSP or a CRL), and that the certificate
     * is considered a trusted source for this response.
     */
    public boolean verify(X509Certificate certificate) throws GeneralSecurityException {
        PublicKey key = certificate.getPublicKey();
        Signature sig;
        // The response's own algorithm identifier is tried first; if the key is rejected, a
        // Signature built from the certificate is tried instead.
        try {
            sig = CertificateVerifier.createSignatureFromAlgorithmParameters(getSignatureAlgorithmIdentifier(), null);
            sig.initVerify(key);
        } catch (InvalidKeyException e) {
            sig = CertificateVerifier.createSignatureFromAlgorithmParameters(certificate, null);
            sig.initVerify(key);
        }
        // The signature covers the DER encoding of tbsResponseData exactly as stored.
        sig.update(tbsResponseData.getEncoded());
        // A malformed signature value gives false instead of throwing; other
        // GeneralSecurityExceptions still propagate.
        try {
            return sig.verify(getSignature());
        } catch (SignatureException e) {
            return false;
        }
    }
    
    /**
     * Builds JSON-like text; an absent signature or production time prints as an empty string, and
     * numcerts appears only after getCertificates has decoded the certificates.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"responseStatus\":").append(getStatus());
        sb.append(",\"responseSignature\":\"").append(signature == null ? "" : new ASN1String(getSignature()));
        sb.append("\", \"producedAt\":\"").append(producedAt == null ? "" : ASN1String.formatCalendar(getProducedAt()));
        sb.append("\", \"responses\":").append(getResponses());
        if (certificates!=null)
            sb.append(", \"numcerts\":").append(certificates.length);
        sb.append("}");
        return sb.toString();
    }

    public List<SingleResponse> getResponses() {
        if (responses==null) return Collections.emptyList();
        return Collections.unmodifiableList(responses);
    }

    /**
     * Element 0 is the certificate identifier, parsed up front into certId, element 1 is the
     * tagged status, element 2 is thisUpdate, and an optional later tagged element holds
     * nextUpdate.
     */
    public static class SingleResponse extends ASN1Sequence {

        private final OCSPCertId certId;

        public static final int STATUS_GOOD = 0;
        public static final int STATUS_REVOKED = 1;
        public static final int STATUS_UNKNOWN = 2;

        SingleResponse(ASN1Sequence sequence) {
            values.addAll(sequence.values);
            certId = new OCSPCertId((ASN1Sequence)get(0));
        }
        
        public String getCertHashAlgorithm() {
            return certId.getHashAlgorithm().toNumericString();
        }
    
        public byte[] getCertIssuerNameHash() {
            return certId.getIssuerNameHash();
        }
    
        public byte[] getCertIssuerKeyHash() {
            return certId.getIssuerKeyHash();
        }
    
        public boolean appliesTo(X509Certificate certificate, PublicKey issuerKey) {
            return certId.appliesTo(certificate, issuerKey);
        }
    
        public BigInteger getCertSerialNumber() {
            return certId.getSerialNumber();
        }
    
        public int getStatus() {
            // The tag of the status choice decides: tag 0 is good, tag 1 revoked, and any other
            // tag unknown.
            switch (((ASN1TaggedObject)get(1)).getTag()) { 
                case 0:
                    return STATUS_GOOD;
                case 1:
                    return STATUS_REVOKED;
                default:
                    return STATUS_UNKNOWN;
            }
        }
    
        public Calendar getRevocationTime() {
            ASN1TaggedObject to = (ASN1TaggedObject)get(1);
            // Only the revoked form (tag 1) carries a time, taken from the first element of its
            // implicit sequence.
            if (to.getTag() == 1)
                return ((ASN1String)to.getImplicitSequence().get(0)).getCalendar();
            return null;
        }
    
        public Calendar getThisUpdate() {
            return ((ASN1String)get(2)).getCalendar();
        }
    
        public Calendar getNextUpdate() {
            // nextUpdate is optional, so it is only looked for when more than three elements
            // exist; a null result or a non-string value gives null.
            if (size() > 3) {
                ASN1TaggedObject to = getTaggedObject(0,3);
                if (to!=null && to.get() instanceof ASN1String)
                    return ((ASN1String)to.get()).getCalendar();
            }
            return null;
        }
    
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"certId\":{");
            sb.append("\"hashAlgorithm\":\"").append(getCertHashAlgorithm());
            sb.append("\", \"issuerNameHash\":\"").append(new ASN1String(getCertIssuerNameHash()));
            sb.append("\", \"issuerKeyHash\":\"").append(new ASN1String(getCertIssuerKeyHash()));
            // The serial number is printed in hexadecimal.
            sb.append("\", \"serialNumber\":\"").append(getCertSerialNumber().toString(16));
            sb.append("\"}, \"status\":").append(getStatus());
            // revocationTime is added only for revoked entries, since getRevocationTime returns
            // null for any other status.
            if (getStatus() == OCSPResponse.SingleResponse.STATUS_REVOKED)
                sb.append(", \"revocationTime\":\"").append(ASN1String.formatCalendar(getRevocationTime())).append("\"");
            sb.append(", \"thisUpdate\":\"").append(ASN1String.formatCalendar(getThisUpdate()));
            if (getNextUpdate()!=null)
                sb.append("\", \"nextUpdate\":\"").append(ASN1String.formatCalendar(getNextUpdate()));
            sb.append("\"}");
            return sb.toString();
        }
    }
}
