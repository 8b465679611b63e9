package org.galteza.util;

/**
 * A read-only run of bytes taken from a {@link BackedInputStream}, held either as part
 * of a byte array (shared, not copied) or as a String whose chars each stand for one byte.
 */
public final class BFOBuffer {

    private final byte[] buf;
    private final int off, len;
    private final String str;

    public BFOBuffer(byte[] buf, int off, int len) {
        this.buf = buf;
        this.off = off;
        this.len = len;
        this.str = null;
    }

    public BFOBuffer(String str) {
        this.buf = null;
        this.off = 0;
        this.len = str.length();
        this.str = str;
    }

}
