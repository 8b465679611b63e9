/*
 * Builds self-signed certificates with X509CertificateBuilder and reads them back through the JDK
 * certificate factory. It checks the signature, validity, names, serial, key usage and extended
 * key usage, and the signature algorithm chosen from the key type.
 */
package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class X509CertificateBuilderTest {

    @Test
    void selfSignedCertificateReadsBackInTheJdk() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509CertificateBuilder builder = new X509CertificateBuilder();
        builder.setSelfSigned("CN=Test, O=Example, C=GB", keys);
        builder.setSerial(BigInteger.valueOf(4242));
        // Bits 0 and 5 in KeyUsage order are digitalSignature and keyCertSign, which appear as
        // usage[0] and usage[5].
        builder.setKeyUsage(1 | 1<<5);
        builder.setExtendedKeyUsage(List.of("1.3.6.1.5.5.7.3.8"));
        X509Certificate built = builder.build(null);

        // Reparsing the encoded bytes proves the DER is readable by the JDK, not only by the
        // builder.
        X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(built.getEncoded()));
        cert.verify(keys.getPublic());
        cert.checkValidity();
        assertEquals("CN=Test, O=Example, C=GB", cert.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779));
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(BigInteger.valueOf(4242), cert.getSerialNumber());
        // No algorithm was set, so the RSA key got SHA-256 with RSA.
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertEquals(3, cert.getVersion());
        boolean[] usage = cert.getKeyUsage();
        assertTrue(usage[0] && usage[5] && !usage[1]);
        assertEquals(List.of("1.3.6.1.5.5.7.3.8"), cert.getExtendedKeyUsage());
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.37"));

        // an EC key, with no algorithm set, signs with SHA-256 and ECDSA
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        builder = new X509CertificateBuilder();
        builder.setSelfSigned("CN=EC", ec);
        built = builder.build(null);
        built.verify(ec.getPublic());
        assertEquals("SHA256withECDSA", built.getSigAlgName());
    }
}
