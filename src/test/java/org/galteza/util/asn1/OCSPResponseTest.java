/*
 * Builds OCSP responses with Bouncy Castle and checks that OCSPResponse parses them. The first is
 * a signed successful response with one good and one revoked certificate; it is verified against
 * the responder certificate, then checked again with one signed byte changed. The second is an
 * unsuccessful response that has only a status.
 */
package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class OCSPResponseTest {

    @Test
    void parsesAndVerifiesABasicResponse() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509CertificateBuilder builder = new X509CertificateBuilder();
        builder.setSelfSigned("CN=Responder", keys);
        builder.setAlgorithm("SHA256withECDSA", null);
        // One self-signed certificate acts as the responder and as the issuer of both certificates
        // whose status is reported.
        X509Certificate issuer = builder.build(null);
        X509CertificateHolder holder = new JcaX509CertificateHolder(issuer);
        // now is 100 seconds after the revocation time.
        Date revoked = new Date(1700000000000L), now = new Date(1700000100000L);

        BasicOCSPRespBuilder basic = new BasicOCSPRespBuilder(new RespID(holder.getSubject()));
        var digest = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        // The good entry names the responder's own serial and has no next update, so appliesTo can
        // match it against that certificate.
        basic.addResponse(new CertificateID(digest, holder, issuer.getSerialNumber()), CertificateStatus.GOOD);
        // The revoked entry uses serial 10, with now as both its this-update and next-update time.
        basic.addResponse(new CertificateID(digest, holder, BigInteger.TEN), new RevokedStatus(revoked), now, now);
        var signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
        byte[] encoded = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
            basic.build(signer, new X509CertificateHolder[] { holder }, now)).getEncoded();

        OCSPResponse response = new OCSPResponse((ASN1Sequence)ASN1Object.fromEncoded(encoded));
        assertEquals(OCSPResponse.STATUS_SUCCESSFUL, response.getStatus());
        assertEquals(now.getTime(), response.getProducedAt().getTimeInMillis());
        // getCertificates returns the certificate embedded in the signed response.
        assertEquals(List.of(issuer), response.getCertificates(null));
        assertTrue(response.verify(issuer));
        OCSPResponse.SingleResponse good = response.getResponses().get(0);
        assertEquals(OCSPResponse.SingleResponse.STATUS_GOOD, good.getStatus());
        assertTrue(good.appliesTo(issuer, issuer.getPublicKey()));
        assertNull(good.getNextUpdate());
        OCSPResponse.SingleResponse bad = response.getResponses().get(1);
        assertEquals(OCSPResponse.SingleResponse.STATUS_REVOKED, bad.getStatus());
        assertEquals(BigInteger.TEN, bad.getCertSerialNumber());
        // The issuer is the same, but serial 10 is not the certificate's serial, so this entry
        // does not apply.
        assertFalse(bad.appliesTo(issuer, issuer.getPublicKey()));
        assertEquals(revoked.getTime(), bad.getRevocationTime().getTimeInMillis());
        assertEquals(now.getTime(), bad.getNextUpdate().getTimeInMillis());

        // The first "Responder" in the bytes lies in the responder name of the signed response
        // data; flipping its low bit turns R into S, so the signature no longer matches.
        encoded[new String(encoded, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("Responder")] ^= 1;
        assertFalse(new OCSPResponse((ASN1Sequence)ASN1Object.fromEncoded(encoded)).verify(issuer));
    }

    @Test
    void printsAnUnsuccessfulResponse() throws Exception {
        byte[] encoded = new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded();
        OCSPResponse response = new OCSPResponse((ASN1Sequence)ASN1Object.fromEncoded(encoded));
        assertEquals(OCSPResponse.STATUS_TRY_LATER, response.getStatus());
        // Status 3 is tryLater; with no response bytes, toString still gives JSON starting with
        // the status.
        assertTrue(response.toString().startsWith("{\"responseStatus\":3,"));
    }
}
