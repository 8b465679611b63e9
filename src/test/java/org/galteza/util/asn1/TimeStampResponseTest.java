package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.junit.jupiter.api.Test;

class TimeStampResponseTest {

    @Test
    void parsesAndVerifiesATimeStamp() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509CertificateBuilder builder = new X509CertificateBuilder();
        builder.setSelfSigned("CN=TSA", keys);
        builder.setAlgorithm("SHA256withECDSA", null);
        builder.setExtendedKeyUsage(List.of(ASN1Oid.ID_KP_TIMESTAMPING));
        X509Certificate tsa = builder.build(null);
        byte[] data = "to be stamped".getBytes();
        Date when = new Date(System.currentTimeMillis() / 1000 * 1000);

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", keys.getPrivate(), tsa),
            new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2.3.4"));
        tokens.addCertificates(new JcaCertStore(List.of(tsa)));
        TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
        requests.setCertReq(true);
        var request = requests.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data));
        byte[] encoded = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request, BigInteger.ONE, when).getEncoded();

        TimeStampResponse response = TimeStampResponse.getInstance(ASN1Object.fromEncoded(encoded));
        assertEquals(TimeStampResponse.STATUS_OK, response.getStatus());
        assertEquals(when.getTime(), response.getTSTInfo().getTime().getTimeInMillis());
        assertEquals(List.of(tsa), response.getCertificates(null, true));
        List<X509Certificate> chain = new ArrayList<>();
        TSTInfo info = TimeStampResponse.verify(data, response.getContentInfo(), chain, null);
        assertEquals(when.getTime(), info.getTime().getTimeInMillis());
        assertEquals(List.of(tsa), chain);

        assertThrows(GeneralSecurityException.class, () -> TimeStampResponse.verify("other".getBytes(), response.getContentInfo(), null, null));
        // Change the policy OID 1.2.3.4 in the signed TSTInfo to 1.2.3.5
        encoded[new String(encoded, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("\u0006\u0003\u002A\u0003\u0004") + 4] ^= 1;
        TimeStampResponse forged = TimeStampResponse.getInstance(ASN1Object.fromEncoded(encoded));
        assertThrows(GeneralSecurityException.class, () -> forged.getCertificates(null, true));
    }

    @Test
    void rejectionGivesStatusTextAndFailure() throws Exception {
        byte[] encoded = new TimeStampResponseGenerator(null, TSPAlgorithms.ALLOWED)
            .generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest | PKIFailureInfo.systemFailure, "no").getEncoded();
        TimeStampResponse response = TimeStampResponse.getInstance(ASN1Object.fromEncoded(encoded));
        assertEquals(TimeStampResponse.STATUS_REJECTED, response.getStatus());
        assertEquals("no", response.getStatusString());
        assertEquals(TimeStampResponse.FAILURE_BADREQUEST | TimeStampResponse.FAILURE_SYSTEMFAILURE, response.getFailureReason());
    }
}
