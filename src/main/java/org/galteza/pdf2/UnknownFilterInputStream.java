/*
 * Stands in for a stream's data when its filter cannot be decoded, and fails every read or skip
 * with an IOException that names the filter.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

class UnknownFilterInputStream extends InputStream {

    final PDFStream owner;
    final String filterName;

    UnknownFilterInputStream(PDFStream owner, String filterName) {
        this.owner = owner;
        this.filterName = filterName;
    }
    @Override
    public int read() throws IOException {
        throw new IOException("Can't decompress stream: unknown filter \""+filterName+"\"");
    }
    @Override
    public int read(byte[] b,int off,int len) throws IOException {
        // Bulk reads and skips go through read(), so they report the same error message.
        return read();
    }
    @Override
    public long skip(long n) throws IOException {
        return read();
    }
}
