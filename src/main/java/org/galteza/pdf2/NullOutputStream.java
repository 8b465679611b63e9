/*
 * Discards every byte written to it, for stream output that must go nowhere.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

/**
 * A NO-OP output stream
 */
class NullOutputStream extends OutputStream {

    final PDFStream owner;
    
    NullOutputStream(PDFStream owner) {
        this.owner = owner;
    }
    @Override
    public void write(byte[] b, int off, int len) { }
    @Override
    public void write(byte[] b) { }
    @Override
    public void write(int b) { }
}
