/*
 * Holds an INTEGER's content octets and decodes them as a signed big-endian BigInteger when asked.
 * The readContent step reads exactly len bytes from an ASN1InputStream, and ASN1Enumerated reuses
 * it.
 */
package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER. The content octets are kept as read, so the value is written back byte for
 * byte.
 */
public class ASN1Integer extends ASN1Object {

    private static final long serialVersionUID = -3271049126458820913L;

    private final byte[] data;

    ASN1Integer(byte[] data) {
        this.data = data;
    }

    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    public ASN1Integer(BigInteger value) {
        // toByteArray gives the shortest two's-complement form, for example 128 becomes 00 80, so
        // the sign bit stays clear.
        this(value.toByteArray());
    }

    public int getType() {
        return TYPE_INTEGER;
    }

    int contentLength() {
        return data.length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(data);
    }

    static ASN1Object readValue(ASN1InputStream in, int len) throws IOException {
        return new ASN1Integer(readContent(in, len));
    }

    static byte[] readContent(ASN1InputStream in, int len) throws IOException {
        // An empty content is rejected, so data always has at least one byte.
        if (len < 1) {
            throw new IOException("Invalid length "+len);
        }
        byte[] b = new byte[len];
        // A count below len is treated as the stream ending early.
        if (in.readFully(b, 0, len) < len) {
            throw new EOFException();
        }
        return b;
    }

    public BigInteger get() {
        // Decoded fresh on each call, so FF gives -1.
        return new BigInteger(data);
    }

    public int intValue() {
        // Larger values keep only their low 32 bits.
        return get().intValue();
    }

    public String toString() {
        return get().toString();
    }

}
