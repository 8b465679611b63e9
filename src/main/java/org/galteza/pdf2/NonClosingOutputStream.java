package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

// Passes writes through to the wrapped stream but ignores close()
class NonClosingOutputStream extends FilterOutputStream {
    
    final PDFStream owner;

    NonClosingOutputStream(PDFStream owner, OutputStream out) {
        super(out);
        this.owner = owner;
    }

    /**
     * Does nothing, not even flush, so the wrapped stream stays open.
     */
    @Override
    public void close() {
    }
}
