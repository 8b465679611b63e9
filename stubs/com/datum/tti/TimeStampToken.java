/*
 * Stand-in for com.datum.tti.TimeStampToken from an outside time-stamp client library that no registry
 * serves. An RFC 3161 time-stamp token, read and checked by bcpkix's TSP classes.
 */
package com.datum.tti;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    /**
     * Read the DER encoding of a token, a CMS SignedData holding a TSTInfo
     */
    public TimeStampToken(byte[] encoded) throws IOException, DecodingException {
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded));
        } catch (CMSException | TSPException | IllegalArgumentException e) {
            throw new DecodingException("Not a time-stamp token: " + e.getMessage(), e);
        }
    }

    /**
     * Check a server's response against the request it answers and return the encoded token
     */
    static byte[] fromResponse(byte[] request, byte[] response) throws TTIException, IOException {
        try {
            TimeStampResponse resp = new TimeStampResponse(response);
            resp.validate(new org.bouncycastle.tsp.TimeStampRequest(request));
            if (resp.getTimeStampToken() == null) {
                throw new TTIException("Time-stamp refused (status " + resp.getStatus() + "): " + resp.getStatusString());
            }
            return resp.getTimeStampToken().getEncoded();
        } catch (TSPException e) {
            throw new TTIException("Bad time-stamp response: " + e.getMessage(), e);
        }
    }

    public TSTInfo getTSTInfo() {
        X509Certificate signer = null;
        try {
            signer = getSignerCertificate();
        } catch (TTIException | CertificateException e) {
            // the token holds no certificate: the TSA name may still be in the TSTInfo
        }
        return new TSTInfo(token.getTimeStampInfo(), signer);
    }

    /**
     * Return true if the token is signed by the certificate it holds, which must be the one
     * it names, fit for time-stamping and valid at the time of the stamp
     * @throws TTIException if the token holds no certificate, or the check can't be made
     */
    public boolean verifySignature() throws TTIException {
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(getSignerCertificate()));
            return true;
        } catch (TSPValidationException e) {
            return false;
        } catch (TSPException | OperatorCreationException | CertificateException e) {
            throw new TTIException("Can't check the time-stamp: " + e.getMessage(), e);
        }
    }

    /**
     * Return the certificate of the time-stamp authority carried in the token
     * @throws TTIException if the token holds none
     * @throws CertificateException if the certificate can't be read
     */
    public X509Certificate getSignerCertificate() throws TTIException, CertificateException {
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
        if (certs.isEmpty()) {
            throw new TTIException("The time-stamp token holds no signer certificate");
        }
        return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
    }

    /**
     * Return the DER encoding of the token
     */
    public byte[] getEncodedTST() {
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
