/*
 * Represents the PDF boolean through exactly two shared instances, TRUE and FALSE. Identity
 * comparison can therefore stand in for equals, hashCode and digest input.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * A PDF boolean value. This class is immutable
 */
final class PdfBoolean extends PdfObject {

    /**
     * Encoded once, so write only copies these bytes onto the stream.
     */
    private final static byte[] TRUE_BYTES = asciiBytes("true"), FALSE_BYTES=asciiBytes("false");
    
    private boolean value;
    private PdfBoolean(boolean value) { this.value = value; }

    
    boolean booleanValue() {
        return value;
    }

    /**
     * The constructor is private, so this and the two constants are the only source of instances.
     */
    static PdfBoolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }
    
    static final PdfBoolean TRUE = new PdfBoolean(true), FALSE = new PdfBoolean(false);
    
    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler enc, int from, int to) throws IOException {
        try {
            if (value) {
                out.write(TRUE_BYTES, 0, TRUE_BYTES.length);
            } else {
                out.write(FALSE_BYTES, 0, FALSE_BYTES.length);
            }
        } catch (IOException e) { throw wrapIOException(e); }
    }

    private static IOException wrapIOException(IOException e) { return e; }

    @Override
    boolean canContain(PdfObject parent) {
        // Inside a dictionary, string or array, the answer depends on whether that parent is
        // indirect. Any other parent is accepted.
        return parent instanceof TypedDictionary || parent instanceof PDFString || parent instanceof PdfArray ? parent.isIndirect() : true;
    }

    @Override
    public int hashCode() {
        // Returns fixed values: 0 for TRUE and 1 for FALSE.
        return this==TRUE ? 0 : 1;
    }
    
    @Override
    public boolean equals(Object other) {
        return other==this; // only one of each so this will work
    }
    
    @Override
    public String toString() { 
        return value ? "true" : "false";
    }
    
    @Override
    String getTypeName() {
        return "boolean";
    }

    @Override
    void updateDigest(MessageDigest md) {
        // Adds one byte to the digest, 1 or 0, so equal values always digest the same.
        md.update(this==TRUE ? (byte)1 : (byte)0);
    }

}
