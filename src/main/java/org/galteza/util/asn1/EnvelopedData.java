package org.galteza.util.asn1;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A CMS EnvelopedData: version, optional originatorInfo [0], recipientInfos, then the
 * encryptedContentInfo (content type, content-encryption algorithm and the encrypted content
 * under an implicit [0]).
 */
public class EnvelopedData extends ASN1Sequence {

    private static final long serialVersionUID = -2957312674381652306L;

    EnvelopedData(ASN1Sequence seq) {
        super(seq.values);
    }

    /**
     * Create an EnvelopedData
     * @param contentType the type of the encrypted content, usually {@link ASN1Oid#DATA}
     * @param algorithm the content-encryption algorithm
     * @param params the algorithm's parameters (for the CBC ciphers, the IV), or null
     * @param encryptedContent the encrypted content
     * @param recipients the recipients, each holding the content key encrypted for them
     */
    public EnvelopedData(ASN1Oid contentType, ASN1Oid algorithm, ASN1String params, byte[] encryptedContent, List<RecipientInfo> recipients) {
        // Version 2 if any recipient is not a version 0 (key transport) one, as RFC 5652 has it
        int version = 0;
        ASN1Set set = new ASN1Set();
        for (RecipientInfo ri : recipients) {
            if (ri.getVersion() != 0) {
                version = 2;
            }
            // A key agreement recipient is the [1] choice of RecipientInfo
            set.getValues().add(ri instanceof KeyAgreeRecipientInfo ? new ASN1TaggedObject(1, false, ri) : ri);
        }
        add(new ASN1Integer(version));
        add(set);
        ASN1Sequence algo = params == null ? new ASN1Sequence(algorithm) : new ASN1Sequence(algorithm, params);
        ASN1Sequence eci = new ASN1Sequence(contentType, algo);
        eci.add(new ASN1TaggedObject(0, false, new ASN1String(encryptedContent)));
        add(eci);
    }

    private ASN1Set getRecipientInfos() {
        return (ASN1Set)get(get(1) instanceof ASN1TaggedObject ? 2 : 1);
    }

    private ASN1Sequence getEncryptedContentInfo() {
        return (ASN1Sequence)get(get(1) instanceof ASN1TaggedObject ? 3 : 2);
    }

    public int getNumRecipients() {
        return getRecipientInfos().size();
    }

    public RecipientInfo getRecipientInfo(int i) {
        return RecipientInfo.fromObject(getRecipientInfos().get(i));
    }

    public ASN1Oid getEncryptionAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)getEncryptedContentInfo().get(1)).get(0);
    }

    /**
     * Return the content-encryption parameters when they are an OCTET STRING (the IV of the CBC
     * ciphers), otherwise null.
     */
    public byte[] getEncryptionAlgorithmParams() {
        ASN1Sequence algo = (ASN1Sequence)getEncryptedContentInfo().get(1);
        return algo.size() > 1 && algo.get(1) instanceof ASN1String ? ((ASN1String)algo.get(1)).getBytes() : null;
    }

    /**
     * Return the encrypted content, joining the segments of a constructed encoding. Null if
     * the content is not present.
     */
    public byte[] getEncryptedContent() {
        ASN1Object o = getEncryptedContentInfo().getTaggedObject(0, 2).get();
        if (o instanceof ASN1Sequence) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (ASN1Object s : ((ASN1Sequence)o).all()) {
                out.writeBytes(((ASN1String)s).getBytes());
            }
            return out.toByteArray();
        }
        return o == null ? null : ((ASN1String)o).getBytes();
    }

    /**
     * The key derivation function of ANSI X9.63 (as used by CMS key agreement, RFC 5753): the
     * digests of z, a 32-bit big-endian counter starting at 1, and sharedInfo, joined until len
     * bytes are made.
     *
     * @param len the number of bytes to derive
     * @param digest the digest algorithm name, for example "SHA-256"
     * @param z the shared secret from the key agreement
     * @param sharedInfo the encoded shared info, or null
     */
    public static byte[] deriveANSIX9363Key(int len, String digest, byte[] z, byte[] sharedInfo) throws NoSuchAlgorithmException {
        MessageDigest md = CertificateVerifier.getMessageDigestInstance(digest, null);
        byte[] key = new byte[len];
        int pos = 0;
        for (int counter=1;pos<len;counter++) {
            md.update(z);
            md.update(new byte[] { (byte)(counter>>24), (byte)(counter>>16), (byte)(counter>>8), (byte)counter });
            if (sharedInfo != null) {
                md.update(sharedInfo);
            }
            byte[] k = md.digest();
            System.arraycopy(k, 0, key, pos, Math.min(k.length, len - pos));
            pos += k.length;
        }
        return key;
    }

}
