package org.galteza.util;

/**
 * A SHA-1 message digest, fed a byte or an array at a time.
 */
public class SHA1 extends DigestValue {

    public SHA1() {
        super("SHA-1");
    }
}
