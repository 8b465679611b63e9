/*
 * Stand-in for com.datum.tti.TSTInfo from an outside time-stamp client library that no registry
 * serves. The content of a time-stamp token: when, by whom and of what.
 */
package com.datum.tti;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {

    private final TimeStampTokenInfo info;
    private final X509Certificate signer;

    TSTInfo(TimeStampTokenInfo info, X509Certificate signer) {
        this.info = info;
        this.signer = signer;
    }

    /** The time of the stamp */
    public Date getDate() {
        return info.getGenTime();
    }

    /**
     * Return the name of the time-stamp authority, as an X.500 name "C=.., O=.., CN=..": the
     * name in the token, or the subject of its signing certificate if it names none
     * @throws TTIException if there is neither
     */
    public String getTsaName() throws TTIException {
        GeneralName tsa = info.getTsa();
        if (tsa != null && tsa.getTagNo() == GeneralName.directoryName) {
            return X500Name.getInstance(tsa.getName()).toString();
        } else if (tsa != null) {
            return tsa.getName().toString();
        } else if (signer != null) {
            return X500Name.getInstance(signer.getSubjectX500Principal().getEncoded()).toString();
        }
        throw new TTIException("The time-stamp names no authority");
    }

    public DataImprint getDataImprint() {
        DataImprint d = new DataImprint();
        try {
            d.setHashAlgorithm(new AlgorithmIdentifier(info.getMessageImprintAlgOID().getEncoded()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        d.setHashedData(info.getMessageImprintDigest());
        return d;
    }
}
