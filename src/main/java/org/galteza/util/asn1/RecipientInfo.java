/*
 * Holds one recipient entry of an enveloped-data structure, either wrapping an already decoded
 * sequence or built from an issuer, a serial number, a key-encryption algorithm and an encrypted
 * key. Element 0 is the version, element 1 identifies the recipient's certificate by issuer and
 * serial or by a tag-0 key identifier, element 2 is the algorithm sequence and element 3 the
 * encrypted key. The getters that take an index accept only 0, because each instance holds a
 * single recipient.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public class RecipientInfo extends ASN1Sequence {

    private final static long serialVersionUID = -4062647776928025826L;

    /**
     * An existing instance is returned as is, a tagged object with tag 1 becomes a
     * KeyAgreeRecipientInfo built from its content, any other tag is rejected, and anything else
     * is wrapped as a plain sequence.
     */
    static RecipientInfo fromObject(ASN1Object raw) {
        if (raw instanceof RecipientInfo) {
            return (RecipientInfo)raw;
        } else if (raw instanceof ASN1TaggedObject) {
            int type = ((ASN1TaggedObject)raw).getTag();
            switch (type) {
                case 1:
                    return new KeyAgreeRecipientInfo(((ASN1TaggedObject)raw).get());
            }
            throw new IllegalArgumentException("RecipientInfo type "+type+" not supported");
        } else {
            return new RecipientInfo(raw);
        }
    }

    RecipientInfo(ASN1Object raw) {
        super(((ASN1Sequence)raw).values);
    }

    /**
     * Builds version 0 with issuer and serial. The issuer's DER encoding is read back so it is
     * added as a parsed object, and an IOException is rethrown unchecked. A null parameter object
     * is stored as NULL.
     */
    public RecipientInfo(X500Principal issuer, BigInteger serialNumber, ASN1Oid pka, ASN1Object pkas, byte[] encryptedKey) {
        add(new ASN1Integer(0));
        ASN1Sequence s = new ASN1Sequence();
        try {
            ASN1InputStream asn1 = new ASN1InputStream(issuer.getEncoded());
            s.add(asn1.readObject());
            asn1.close();
            s.add(new ASN1Integer(serialNumber));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        add(s);
        add(new ASN1Sequence(pka, pkas!=null ? pkas : NULL));
        add(new ASN1String(encryptedKey));
    }

    public int getVersion() {
        return ((ASN1Integer)get(0)).intValue();
    }

    /**
     * Fixed at 1, matching the index check in the getters.
     */
    public int getNumRecipients() {
        return 1;
    }

    public X500Principal getIssuer(int i) {
        if (i!=0) throw new IllegalArgumentException("Invalid recipient");
        ASN1Object o = get(1);
        // Gives null when element 1 is not a sequence, as in the key-identifier form.
        if (o instanceof ASN1Sequence)
            return new X500Principal(((ASN1Sequence)o).get(0).getEncoded());
        return null;
    }

    public BigInteger getSerialNumber(int i) {
        if (i!=0) throw new IllegalArgumentException("Invalid recipient");
        ASN1Object o = get(1);
        if (o instanceof ASN1Sequence)
            return ((ASN1Integer)((ASN1Sequence)o).get(1)).get();
        return null;
    }

    public byte[] getSubjectKeyIdentifier(int i) {
        if (i!=0) throw new IllegalArgumentException("Invalid recipient");
        ASN1Object o = get(1);
        if (o instanceof ASN1TaggedObject && ((ASN1TaggedObject)o).getTag() == 0)
            return ((ASN1String)((ASN1TaggedObject)o).get()).getBytes(); 
        return null;
    }

    public byte[] getEncryptedKey(int i) {
        if (i!=0) throw new IllegalArgumentException("Invalid recipient");
        return ((ASN1String)get(3)).getBytes();
    }
    
    public ASN1Oid getKeyEncryptionAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(2)).get(0);
    }

    public byte[] getKeyEncryptionAlgorithmParameters() {
        ASN1Object pka = ((ASN1Sequence)get(2)).get(1);
        // Compared by identity with NULL, the value the constructor stores for absent parameters,
        // so that case returns null rather than an encoding.
        if (pka == NULL)
            return null;
        return pka.getEncoded();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{recipientInfo: version="+getVersion());
        // Prints issuer and serial when present, otherwise only the length of the key identifier.
        if (getIssuer(0)!=null) {
            sb.append(" issuer={"+getIssuer(0)+"} sn="+getSerialNumber(0));
        } else if (getSubjectKeyIdentifier(0)!=null) {
            sb.append(" subjectKeyIdentifier="+getSubjectKeyIdentifier(0).length+"bytes+");
        }
        sb.append(" keyEncryptionAlgorithm="+getKeyEncryptionAlgorithm()+" encryptedKey="+getEncryptedKey(0).length+"bytes}");
        return sb.toString();
    }
}
