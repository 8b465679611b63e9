/*
 * Builds a CMS EnvelopedData for one EC certificate through a key-agreement recipient and encodes
 * it inside a ContentInfo. It then reads the data back and decrypts it twice. The first time is by
 * hand with these classes, deriving the shared secret and unwrapping the content key with AES key
 * wrap. The second is with Bouncy Castle's CMS parser, as an independent check.
 */
package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class EnvelopedDataTest {

    /** Encrypts for an EC certificate; both these classes and another CMS implementation decrypt it. */
    @Test
    void keyAgreementRecipientRecoversTheContent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);    // the curve of the Builder's ephemeral key
        KeyPair keys = generator.generateKeyPair();
        X509CertificateBuilder builder = new X509CertificateBuilder();
        builder.setSelfSigned("CN=Recipient, O=Example", keys);
        builder.setAlgorithm("SHA256withECDSA", null);
        builder.setSerial(BigInteger.valueOf(77));
        X509Certificate cert = builder.build(null);
        // A fixed 16-byte AES-128 key encrypts the content; the same key is handed to the
        // recipient builder below, which wraps it for the certificate.
        SecretKeySpec secret = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, secret, iv);

        KeyAgreeRecipientInfo.Builder kari = new KeyAgreeRecipientInfo.Builder();
        kari.setSecret(secret);
        kari.addRecipient(cert);
        // The IV travels as the encryption algorithm's parameter, which is what
        // getEncryptionAlgorithmParams returns after parsing.
        EnvelopedData ed = new EnvelopedData(ASN1Oid.DATA, ASN1Oid.ID_AES128_CBC, new ASN1String(iv.getIV()), aes.doFinal("hello".getBytes()), List.of(kari.build()));
        byte[] encoded = new ContentInfo(ASN1Oid.ENVELOPEDDATA, ed).getEncoded();

        EnvelopedData back = (EnvelopedData)ContentInfo.getInstance(ASN1Object.fromEncoded(encoded)).getContent();
        assertEquals(ASN1Oid.ID_AES128_CBC, back.getEncryptionAlgorithm());
        assertArrayEquals(iv.getIV(), back.getEncryptionAlgorithmParams());
        assertEquals(1, back.getNumRecipients());
        KeyAgreeRecipientInfo info = (KeyAgreeRecipientInfo)back.getRecipientInfo(0);
        // The recipient is identified by the certificate's issuer name and serial number, here 77.
        assertEquals(cert.getIssuerX500Principal(), info.getIssuer(0));
        assertEquals(BigInteger.valueOf(77), info.getSerialNumber(0));
        Cipher unwrap = Cipher.getInstance("AESWrap");
        // The secret agreed with the recipient's private key serves as the AES key-wrap key for
        // recovering the content key.
        unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(info.getDerivedSharedSecret(keys.getPrivate()), "AES"));
        aes.init(Cipher.DECRYPT_MODE, unwrap.unwrap(info.getEncryptedKey(0), "AES", Cipher.SECRET_KEY), iv);
        assertEquals("hello", new String(aes.doFinal(back.getEncryptedContent())));

        // Bouncy Castle picks the single recipient and does its own agreement and unwrap, showing
        // that the encoding follows the CMS format.
        var recipient = new CMSEnvelopedData(encoded).getRecipientInfos().getRecipients().iterator().next();
        byte[] plain = recipient.getContent(new JceKeyAgreeEnvelopedRecipient(keys.getPrivate()).setProvider(new BouncyCastleProvider()));
        assertEquals("hello", new String(plain));
    }
}
