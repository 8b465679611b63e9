package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest fed a byte or an array at a time, whose value can be read while it's fed:
 * the base of {@link MD5} and {@link SHA1}.
 */
class DigestValue {

    private final MessageDigest digest;

    DigestValue(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Add the low eight bits of the value to the digest
     */
    public void update(int b) {
        digest.update((byte)b);
    }

    public void update(byte[] b) {
        digest.update(b);
    }

    /**
     * Return the digest of the bytes added since it was created or reset. The bytes
     * added so far stay in, so more may be added.
     */
    public byte[] getValue() {
        try {
            return ((MessageDigest)digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        digest.reset();
    }
}
