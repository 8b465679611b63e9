/*
 * Stand-in for com.datum.tti.AlgorithmIdentifier from an outside time-stamp client library that no registry
 * serves. A digest algorithm, held as the DER encoding of its object identifier.
 */
package com.datum.tti;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AlgorithmIdentifier {

    /** The DER encoding of the SHA-1 object identifier */
    public static final byte[] sha_1 = encode(OIWObjectIdentifiers.idSHA1);

    /** The DER encoding of the MD5 object identifier */
    public static final byte[] md5 = encode(PKCSObjectIdentifiers.md5);

    private final byte[] value;

    public AlgorithmIdentifier(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }

    ASN1ObjectIdentifier getOid() {
        return ASN1ObjectIdentifier.getInstance(value);
    }

    private static byte[] encode(ASN1ObjectIdentifier oid) {
        try {
            return oid.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
