package org.galteza.util;

/**
 * An MD5 message digest, fed a byte or an array at a time.
 */
public class MD5 extends DigestValue {

    public MD5() {
        super("MD5");
    }
}
