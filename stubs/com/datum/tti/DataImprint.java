/*
 * Stand-in for com.datum.tti.DataImprint from an outside time-stamp client library that no registry
 * serves. The digest of the time-stamped data and the algorithm that made it.
 */
package com.datum.tti;

public class DataImprint {

    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedData;

    public DataImprint() {
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] getHashedData() {
        return hashedData;
    }

    public void setHashedData(byte[] hashedData) {
        this.hashedData = hashedData;
    }
}
