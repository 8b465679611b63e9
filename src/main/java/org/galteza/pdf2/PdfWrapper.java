package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * An object that stands for another one, for example to give it behaviour while it's being used.
 * It writes, digests and iterates as the object it wraps.
 */
abstract class PdfWrapper extends PdfObject {

    /** Return the object this one stands for */
    abstract PdfObject unwrap();

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        unwrap().write(xref, out, eh, objnum, gen);
    }

    @Override
    boolean isIndirect() {
        return unwrap().isIndirect();
    }

    @Override
    boolean canContain(PdfObject previous) {
        return unwrap().canContain(previous);
    }

    @Override
    Iterator<PdfObject> iterator() {
        return unwrap().iterator();
    }

    @Override
    void updateDigest(MessageDigest md) throws IOException {
        unwrap().updateDigest(md);
    }

    @Override
    String getTypeName() {
        return unwrap().getTypeName();
    }
}
