package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value of a signature dictionary that is written as the bytes it holds, exactly: it
 * reserves the room that is filled in once the signature has been calculated.
 */
final class ByteArrayValue extends PdfObject {

    private final byte[] bytes;

    ByteArrayValue(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        out.write(bytes);
    }
}
