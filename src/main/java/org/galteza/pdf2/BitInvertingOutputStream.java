/*
 * Forwards each byte to the wrapped stream with all its bits flipped; the array write goes one
 * byte at a time through write(int), so both paths invert.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A FilterOutputStream that inverts the bits of every byte written.
 */
class BitInvertingOutputStream extends FilterOutputStream {

    final FlateEncoder encoder;
    
    BitInvertingOutputStream(FlateEncoder encoder, OutputStream out) {
        super(out);
        this.encoder = encoder;
    }
    
    public void write(int i) throws IOException { 
        // ~i flips all 32 bits; the wrapped stream keeps only the low eight.
        super.write(~i);
    }
    
    public void write(byte[] buf, int pos, int len) throws IOException { 
        for (int i=0;i<len;i++) {
            write(buf[pos+i]);
        }
    }
}
