/*
 * Wraps a parsed key-agreement recipient entry and reads its fields by position, and its Builder
 * creates one using ephemeral-static ECDH. The layout is a version, an originator public key under
 * tag 0, an optional user keying material under tag 1, the key encryption algorithm and then the
 * recipient list. Because the tag 1 entry is optional, the accessors count from the end to find
 * the last two fields. The Builder and getDerivedSharedSecret derive the same wrapping key from an
 * ECDH secret plus a shared-info sequence made by buildEncryptionSequence. Any change to that
 * sequence must be made on both sides, or a recipient derives a different key and cannot unwrap.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * A KeyAgreeRecipientInfo structure contains the actual encrypted key
 * in KeyAgreeRecipientInfo format, as documented in the CMS standard.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

    private static final long serialVersionUID = -4062647776928025826L;

    KeyAgreeRecipientInfo(ASN1Object obj) {
        super(obj);
    }

    @Override
    public int getVersion()  {
        // Element 0 is the version integer; the Builder writes 3.
        return ((ASN1Integer)get(0)).intValue();
    }

    @Override
    public ASN1Oid getKeyEncryptionAlgorithm()  {
        // Counted from the end because the tag 1 user keying material may be absent. The sequence
        // has five elements with it and four without, and the algorithm sits just before the
        // recipient list in both cases.
        ASN1Sequence algo = (ASN1Sequence)get(size()-2);
        return (ASN1Oid)algo.get(0);
    }

    @Override
    public byte[] getKeyEncryptionAlgorithmParameters()  {
        ASN1Sequence algo = (ASN1Sequence)get(size()-2);
        // A one-element algorithm sequence has no parameters. The Builder writes two elements, so
        // for its output this returns the encoding of the nested key wrap algorithm sequence.
        if (algo.size() == 1)
            return null;
        return algo.get(1).getEncoded();
    }

    public PublicKey getOriginatorPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The originator field must hold a tag 1 object around the sender's public key info; any
        // other originator form gives null below.
        ASN1Object oo = getTaggedObject(0).get();
        if (oo instanceof ASN1TaggedObject && ((ASN1TaggedObject)oo).getTag() == 1) {
            ASN1Sequence obj = (ASN1Sequence)((ASN1TaggedObject)oo).get();
            ASN1Oid keyalgo = (ASN1Oid)((ASN1Sequence)obj.get(0)).get(0);
            String alg = null;
            // Only the RSA and EC key algorithm identifiers map to a KeyFactory name; any other
            // identifier throws here rather than returning null.
            if (keyalgo.equals(ASN1Oid.RSAENCRYPTION))  {
                alg = "RSA";
            } else if (keyalgo.equals(ASN1Oid.ID_ECPUBLICKEY)) {
                alg = "EC";
            } else {
                throw new NoSuchAlgorithmException("Unknown key algorithm " + keyalgo);
            }
            // The whole key info sequence, algorithm plus key bits, is re-encoded as the X.509 key
            // spec, giving the KeyFactory the same bytes the sender's encoded public key had.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(obj.getEncoded());
            ((ASN1String)obj.get(1)).getBytes();
            KeyFactory keyFact = KeyFactory.getInstance(alg);
            return keyFact.generatePublic(pubKeySpec);
        }
        return null;
    }

    @Override
    public int getNumRecipients()  {
        // Each element of the last sequence is one recipient: an identifier followed by the
        // wrapped key.
        return ((ASN1Sequence)get(size()-1)).size();
    }

    @Override
    public X500Principal getIssuer(int index)  {
        ASN1Sequence list = (ASN1Sequence)get(size()-1);
        // Element 0 of a recipient is its identifier. A sequence means issuer name plus serial
        // number, as the Builder writes, while a tag 0 object means a subject key identifier. Each
        // of these accessors returns null when the entry uses the other form.
        ASN1Object obj = ((ASN1Sequence)list.get(index)).get(0);
        if (obj instanceof ASN1Sequence) {
            return new X500Principal(((ASN1Sequence)obj).get(0).getEncoded());
        } else {
            return null;
        }
    }
    
    @Override
    public BigInteger getSerialNumber(int index)  {
        ASN1Sequence list = (ASN1Sequence)get(size()-1);
        ASN1Object obj = ((ASN1Sequence)list.get(index)).get(0);
        if (obj instanceof ASN1Sequence) {
            // Element 1 of the issuer-and-serial sequence is the certificate serial number.
            return ((ASN1Integer)((ASN1Sequence)obj).get(1)).get();
        } else {
            return null;
        }
    }

    @Override
    public byte[] getSubjectKeyIdentifier(int index)  {
        ASN1Sequence list = (ASN1Sequence)get(size()-1);
        ASN1Object obj = ((ASN1Sequence)list.get(index)).get(0);
        if (obj instanceof ASN1TaggedObject && ((ASN1TaggedObject)obj).getTag() == 0) {
            return ((ASN1String)((ASN1TaggedObject)obj).get()).getBytes(); 
        } else {
            return null;
        }
    }

    @Override
    public byte[] getEncryptedKey(int index)  {
        ASN1Sequence list = (ASN1Sequence)get(size()-1);
        // Element 1 of a recipient entry is the content key wrapped under the key derived for that
        // recipient.
        return ((ASN1String)((ASN1Sequence)list.get(index)).get(1)).getBytes();
    }

    public byte[] getDerivedSharedSecret(PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        ASN1Oid keyEncryAlgo = getKeyEncryptionAlgorithm();
        ASN1Oid keyWrapAlgo = getKeyWrapAlgorithm();
        // Only this single-pass ECDH scheme with a SHA-256 KDF is accepted, together with AES-128
        // or AES-256 wrap. The wrap choice sets the derived key length: 16 bytes for AES-128 and
        // 32 for AES-256.
        if (keyEncryAlgo.equals(ASN1Oid.id_dhSinglePass_stdDH_sha256kdf_scheme)) {
            String kdf = "SHA-256";
            String wrap = null;
            if (keyWrapAlgo.equals(ASN1Oid.ID_AES128_wrap)) {
                wrap = "AES128";
            } else if (keyWrapAlgo.equals(ASN1Oid.ID_AES256_wrap)) {
                wrap = "AES256";
            } else {
                throw new IllegalStateException("Unknown key wrap algorithm " + keyWrapAlgo);
            }
            PublicKey pub = getOriginatorPublicKey();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            // The recipient's private key is combined with the originator's public key. The secret
            // z equals the one the Builder got from the ephemeral private key and the recipient
            // certificate's public key.
            ka.init(key);
            ka.doPhase(pub, true);
            byte[] z = ka.generateSecret();
            // Rebuilt from the stored algorithm and user keying material, so the bytes match what
            // the Builder fed into the derivation.
            byte[] sharedInfo = buildOriginatorInfo().getEncoded();
            byte[] derivedKey = EnvelopedData.deriveANSIX9363Key(wrap.equals("AES128") ? 16 : 32, kdf, z, sharedInfo);
            return derivedKey;
        } else {
            throw new IllegalStateException("Unknown key agreement algorithm " + keyEncryAlgo);
        }
    }

    private ASN1Sequence buildOriginatorInfo() {
        ASN1Sequence keyEncryAlgo = (ASN1Sequence)get(size()-2);
        ASN1String ukm = null;
        // Tag 1 is the optional user keying material; without it the shared info holds only the
        // wrap algorithm and the key length.
        if (getTaggedObject(1) != null) {
            ukm = (ASN1String)getTaggedObject(1).get(); 
        }
        return buildEncryptionSequence(keyEncryAlgo, ukm);
    }
    
    private static ASN1Sequence buildEncryptionSequence(ASN1Sequence keyEncryAlgo, ASN1String ukm) {
        // Element 1 of the key encryption algorithm is the key wrap algorithm sequence; its
        // identifier picks the key length in bits.
        ASN1Sequence keyWrapAlgo = (ASN1Sequence)keyEncryAlgo.get(1);
        ASN1Oid wrapType = (ASN1Oid)keyWrapAlgo.get(0);
        int keyLength = 0;
        if (wrapType.equals(ASN1Oid.ID_AES128_wrap))  {
            keyLength = 128;
        } else if (wrapType.equals(ASN1Oid.ID_AES256_wrap)) {
            keyLength = 256;
        } else {
            throw new IllegalStateException("Unsupported key encryption algorithm " + wrapType);
        }
        ASN1Sequence oinfo = new ASN1Sequence();
        oinfo.add(keyWrapAlgo);
        if (ukm != null) {
            oinfo.add(new ASN1TaggedObject(0, true, ukm));                                                        
        }
        // The key length in bits is written as four big-endian bytes. For example, 256 gives 00 00
        // 01 00 and 128 gives 00 00 00 80.
        byte[] klen = new byte[] {
            (byte)(keyLength >> 24 & 0xFF), 
            (byte)(keyLength >> 16 & 0xFF), 
            (byte)(keyLength >> 8 & 0xFF), 
            (byte)(keyLength & 0xFF)};
        // Tag 2 holds the key length and tag 0 above holds the user keying material, both
        // explicitly tagged.
        oinfo.add(new ASN1TaggedObject(2, true, new ASN1String(klen)));                                                        
        return oinfo;
    }

    private ASN1Oid getKeyWrapAlgorithm() {
        ASN1Sequence keyEncryAlgo = (ASN1Sequence)get(size()-2);
        ASN1Sequence keyWrapAlgo = (ASN1Sequence)keyEncryAlgo.get(1);
        return (ASN1Oid)keyWrapAlgo.get(0);
    }

    /**
     * Helper class for creating KeyAgreeRecipientInfo
     */
    public static class Builder {

        /**
         * Each certificate's public key goes straight into an ECDH agreement, so every recipient
         * needs an EC key.
         */
        private List<X509Certificate>recipients = new ArrayList<X509Certificate>();
        /**
         * Generated on the first build if unset, then kept, so every recipient and any later build
         * of this Builder share one ephemeral key pair.
         */
        private KeyPair ephemeralKeyPair;
        /**
         * Generated on the first build if unset and kept for later builds, like the ephemeral key
         * pair.
         */
        private ASN1String ukm;
        /**
         * The content key wrapped for every recipient; setSecret must be called before build.
         */
        private Key secret;
        private ASN1Oid keyAgreementAlgorithm = ASN1Oid.id_dhSinglePass_stdDH_sha256kdf_scheme;
        private ASN1Oid keyWrapAlgorithm = ASN1Oid.ID_AES128_wrap;
        private String digestAlgorithm = "SHA-256";
                
        public Builder() {
        }

        public Builder setSecret(Key key) {
            this.secret = key;
            return this;
        }

        public Builder addRecipient(X509Certificate recipient) {
            recipients.add(recipient);
            return this;
        }

        public KeyAgreeRecipientInfo build() throws IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException {
            ASN1Sequence secret = new ASN1Sequence();
            // A 256-bit EC key pair whose public half becomes the originator key that recipients
            // read back.
            if (ephemeralKeyPair == null) {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
                keyGen.initialize(256);
                ephemeralKeyPair = keyGen.generateKeyPair();
            }
            if (this.ukm == null)  {
                // Eight random bytes go into the shared info, so they feed every derived key.
                byte[] ukmBin = new byte[8];
                SecureRandom rng = new SecureRandom();
                rng.nextBytes(ukmBin);
                ukm = new ASN1String(ukmBin);
            }
            secret.add(new ASN1Integer(3L));
            // The encoded public key info is parsed and tagged 1 implicitly, then wrapped in an
            // explicit tag 0. This is the exact shape getOriginatorPublicKey unwraps.
            ASN1TaggedObject pubkey = new ASN1TaggedObject(1, false, new ASN1InputStream(ephemeralKeyPair.getPublic().getEncoded()).readObject());
            secret.add(new ASN1TaggedObject(0, true, pubkey));
            if (ukm != null) {
                secret.add(new ASN1TaggedObject(1, true, ukm));
            }
            // Holds the agreement identifier and a sequence containing only the wrap identifier;
            // buildEncryptionSequence reads that inner sequence.
            ASN1Sequence keyEncryAlgo = new ASN1Sequence(keyAgreementAlgorithm, new ASN1Sequence(keyWrapAlgorithm));
            secret.add(keyEncryAlgo);
            ASN1Sequence recipObjs = new ASN1Sequence();
            // Added while still empty; the loop below appends to this same object, so its entries
            // appear in the result.
            secret.add(recipObjs);

            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            Cipher cipher = Cipher.getInstance("AESWrap");
            for (X509Certificate recipient : recipients) {
                ASN1Sequence recip = new ASN1Sequence();
                // The issuer name is re-parsed and paired with the serial, the form getIssuer and
                // getSerialNumber read back.
                ASN1Object issuerObj = new ASN1InputStream(recipient.getIssuerX500Principal().getEncoded()).readObject();
                recip.add(new ASN1Sequence(issuerObj, new ASN1Integer(recipient.getSerialNumber())));
                // Initialised again for each recipient, so each agreement pairs the ephemeral
                // private key with that recipient's public key and yields a different z.
                ka.init(ephemeralKeyPair.getPrivate());
                ka.doPhase(recipient.getPublicKey(), true);
                byte[] z = ka.generateSecret();
                byte[] sharedInfo = buildEncryptionSequence(keyEncryAlgo, ukm).getEncoded();
                // The length follows the wrap algorithm: 16 bytes for AES-128 wrap, otherwise 32.
                byte[] derivedKey = EnvelopedData.deriveANSIX9363Key(ASN1Oid.ID_AES128_wrap.equals(keyWrapAlgorithm) ? 16 :32, digestAlgorithm, z, sharedInfo);

                cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(derivedKey, "AES"));
                // The same content key is wrapped separately under each recipient's derived key.
                byte[] encryptedKey = cipher.wrap(this.secret);
                ASN1String recipSecret = new ASN1String(encryptedKey);
                recip.add(recipSecret);
                recipObjs.add(recip);
            }
            return new KeyAgreeRecipientInfo(secret);
        }

    }
    
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("{keyAgreeRecipientInfo: ");
        buff.append("version=" + getVersion()); 
        buff.append(" recipients=[");
        for (int i=0;i<getNumRecipients();i++) {
            if (i > 0) {
                buff.append(", ");
            }
            buff.append("{");
            // A recipient identified by subject key identifier has no issuer, so the branch falls
            // back to showing only that identifier's length.
            if (getIssuer(i) != null) {
                buff.append("issuer=" + getIssuer(i) + " serial=" + getSerialNumber(i));
            } else if (getSubjectKeyIdentifier(i) != null) {
                buff.append("subjectKeyIdentifier=" + getSubjectKeyIdentifier(i).length + "bytes+");
            }
            buff.append(" encryptedKey=" + getEncryptedKey(i).length + "bytes}");
        }
        buff.append("]");
        buff.append(" keyEncryptionAlgorithm=" + getKeyEncryptionAlgorithm() + "}");
        return buff.toString();
    }    
}
