/*
 * Stands in for a stream's data when reading it failed, and rethrows the stored IOException on
 * every read or skip.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple InputStream that throws the IOException supplied in the constructor
 */
class ErrorInputStream extends InputStream {

    final IOException error;
    final PDFStream owner;

    ErrorInputStream(PDFStream owner, IOException ex) {
        this.owner = owner;
        this.error = ex;
    }
    @Override
    public int read() throws IOException {
        throw error;
    }
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Both bulk read and skip delegate to read(), so they throw the same exception object each
        // time.
        return read();
    }
    @Override
    public long skip(long n) throws IOException {
        return read();
    }
}
