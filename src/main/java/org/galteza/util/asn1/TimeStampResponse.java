package org.galteza.util.asn1;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A TimeStampResponse as defined in RFC-3161. This can be sent back to a RFC3161 client
 * that has sent a TimeStampRequest to a Timestamp Authority, and contains the response from
 * the TA, as well as the RFC3161 timestamp
 *
 * @see TimeStampRequest
 * @see TSTInfo
 */
public class TimeStampResponse extends ASN1Sequence {

    private static final long serialVersionUID = 4825448616151388031L;

    public static final int STATUS_OK = 0;
    public static final int STATUS_OKMOD = 1;
    public static final int STATUS_REJECTED = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_REVOKEWARNING = 4;
    public static final int STATUS_REVOKED = 5;
    public static final int FAILURE_BADALGORITHM = 1;
    public static final int FAILURE_BADREQUEST = 4;
    public static final int FAILURE_BADDATAFORMAT = 32;
    public static final int FAILURE_TIMENOTAVAILABLE = 16384;
    public static final int FAILURE_UNACCEPTEDPOLICY = 32768;
    public static final int FAILURE_UNACCEPTEDEXTENSION = 65536;
    public static final int FAILURE_ADDINFONOTAVAILABLE = 131072;
    public static final int FAILURE_SYSTEMFAILURE = 33554432;

    public static TimeStampResponse getInstance(ASN1Object obj) {
        if (obj instanceof TimeStampResponse)
            return (TimeStampResponse) obj;
        if (obj instanceof ASN1Sequence)
            return new TimeStampResponse(obj);
        throw new IllegalArgumentException(obj.getClass().getName() + " " + obj + " is not an ASN.1 Sequence");
    }
    
    private TimeStampResponse(ASN1Object obj) {
        super(((ASN1Sequence) obj).values);
    }

    public int getStatus() {
        ASN1Object status = ((ASN1Sequence) get(0)).get(0);
        return ((ASN1Integer) status).intValue();
    }

    public String getStatusString() {
        ASN1Sequence s = (ASN1Sequence) get(0);
        // statusString is a PKIFreeText, a SEQUENCE of UTF8Strings
        if (s.size() > 1 && s.get(1) instanceof ASN1Sequence)
            return ((ASN1Sequence) s.get(1)).get(0).toString();
        return null;
    }

    public int getFailureReason() {
        ASN1Sequence s = (ASN1Sequence) get(0);
        // failInfo is a BIT STRING, the last element; bit n gives the value 1<<n
        int v = 0;
        if (s.size() > 1 && s.get(s.size() - 1) instanceof ASN1String) {
            byte[] b = ((ASN1String) s.get(s.size() - 1)).getBitStringContent();
            for (int i = 0; i < b.length * 8 && i < 32; i++)
                if ((b[i / 8] & (0x80 >> (i % 8))) != 0) v |= 1 << i;
        }
        return v;
    }

    public ContentInfo getContentInfo() {
        return size() > 1 ? ContentInfo.getInstance(get(1)) : null;
    }

    /**
     * Create a new TimeStampResponse with a status of {@link #STATUS_OK}, that encapsulates a ContentInfo.
     */
    public static TimeStampResponse createFromContentInfo(ContentInfo contentInfo) {
        ASN1Sequence stat = new ASN1Sequence();
        stat.add(new ASN1Integer(0L));
        ASN1Sequence result = new ASN1Sequence(new ASN1Sequence(new ASN1Integer(0L)), contentInfo);
        return new TimeStampResponse(result);
    }
    
    /**
     * For responses that are a timestamp, get the TSTInfo that the response returns.
     *
     * @return the TSTInfo
     * @throws ClassCastException if the response doesn't use a TST contentType
     */
    public TSTInfo getTSTInfo() {
        return (TSTInfo) ((SignedData) getContentInfo().getContent()).getContentInfo().getContent();
    }

    /**
     * Gets the certificates stored in the TimeStampResponse, with the certificate of the
     * signer placed first.
     *
     * @param verify whether or not to verify the timestamp 
     * @throws GeneralSecurityException if verifying and the certificate is not valid (eg it doesn't
     *         have exactly one ExtendedKeyUsage of type id_kp_timeStamping), or if
     *         signature verification fails 
     */
    public List<X509Certificate> getCertificates(Provider p, boolean verify) throws GeneralSecurityException, IOException {
        ContentInfo contentInfo = getContentInfo();
        SignedData signedData = (SignedData) contentInfo.getContent();
        SignerInfo signerInfo = signedData.getSignerInfo(0);
        TSTInfo tstInfo = (TSTInfo) signedData.getContentInfo().getContent();
        X509Certificate signerCert = signedData.getCertificate(signerInfo, p);
        if (verify) {
            if (!signerInfo.verify(signerCert, tstInfo.getEncoded(), null))
                throw new GeneralSecurityException("TimeStamp signature invalid");
            signerCert.checkValidity(tstInfo.getTime().getTime());
            List<String> exts = signerCert.getExtendedKeyUsage();
            if (exts == null || exts.size() != 1 || !ASN1Oid.ID_KP_TIMESTAMPING.equals(exts.get(0)))
                throw new CertificateException("Certificate does not have id_kp_timeStamping in " + exts);
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>(signedData.getNumCertificates());
        for (int i=0;i<signedData.getNumCertificates();i++) {
            X509Certificate cert = signedData.getCertificate(i, p);
            if (cert == signerCert && !chain.isEmpty()) chain.add(0, cert);
            else chain.add(cert);
        }
        return Collections.unmodifiableList(chain);
    }
        
    /**
     * Verify the contents of a timestamp response, including the signature and the signing certificate.
     * 
     * @param data The data that is being time-stamped
     * @param timestamp The timestamped content
     * @param chain a List to be filled with the certificate chain, or null
     * @param p A Provider that can provide a X.509 CertificateFactory
     * @return The {@link TSTInfo} that is stored in the response
     */
    public static TSTInfo verify(byte[] data, ContentInfo timestamp, List<X509Certificate> chain, Provider p) throws GeneralSecurityException, IOException {
        TimeStampResponse resp = createFromContentInfo(timestamp);
        if (chain != null) {
            chain.clear();
            chain.addAll(resp.getCertificates(p, true));
        } else
            resp.getCertificates(p, true);
        // The messageImprint holds the digest of the time-stamped data
        ASN1Sequence imprint = (ASN1Sequence) resp.getTSTInfo().get(2);
        MessageDigest md = CertificateVerifier.getMessageDigestInstance(((ASN1Oid) ((ASN1Sequence) imprint.get(0)).get(0)).toDigestName(), p);
        if (!MessageDigest.isEqual(md.digest(data), ((ASN1String) imprint.get(1)).getBytes()))
            throw new GeneralSecurityException("TimeStamp is not for this data");
        return resp.getTSTInfo();
    }
}
