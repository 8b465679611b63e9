/*
 * Stand-in for com.datum.tti.TimeStampRequest from an outside time-stamp client library that no registry
 * serves. An RFC 3161 time-stamp request, encoded by bcpkix's TSP classes.
 */
package com.datum.tti;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampRequest {

    private DataImprint dataImprint;
    private BigInteger nonce;
    private boolean certReq;
    private PolicyIdentifier reqPolicy;

    public TimeStampRequest() {
    }

    public void setDataImprint(DataImprint dataImprint) {
        this.dataImprint = dataImprint;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public void setReqPolicy(PolicyIdentifier reqPolicy) {
        this.reqPolicy = reqPolicy;
    }

    /**
     * Return the DER encoding of the request
     * @throws TTIException if no data imprint is set
     */
    public byte[] encodeRequest() throws TTIException, IOException {
        if (dataImprint == null || dataImprint.getHashAlgorithm() == null || dataImprint.getHashedData() == null) {
            throw new TTIException("The request has no data imprint");
        }
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(certReq);
        if (reqPolicy != null) {
            gen.setReqPolicy(new ASN1ObjectIdentifier(reqPolicy.getOid()));
        }
        ASN1ObjectIdentifier alg = dataImprint.getHashAlgorithm().getOid();
        byte[] digest = dataImprint.getHashedData();
        return (nonce == null ? gen.generate(alg, digest) : gen.generate(alg, digest, nonce)).getEncoded();
    }
}
