/*
 * Base for handlers that pull items from a BackedInputStream. initialize stores the stream,
 * cross-reference context, encryption handler and output profile, which subclasses read back
 * through the getters, so the getters return null until it has run. Subclasses supply reading, the
 * result type, entry transformation and finishing, and they share one Progress counter.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.Progress;

/**
 * An abstract super-class for handlers that read from a BackedInputStream.
 */
abstract class AbstractStreamHandler {

    private BackedInputStream stream;
    private XRef context;
    private EncryptionHandler encryption;
    private OutputProfile profile;
    protected final Progress progress;

    /**
     * Default constructor.
     */
    AbstractStreamHandler() {
        progress = new Progress();
    }

    void initialize(BackedInputStream str, XRef ctx, EncryptionHandler enc, OutputProfile p) {
        stream = str;
        context = ctx;
        encryption = enc;
        profile = p;
        // Resetting progress here lets one handler instance be reused for another stream without
        // carrying over earlier progress.
        progress.reset();
    }

    BackedInputStream getStream() {
        return stream;
    }

    XRef getContext() {
        return context;
    }

    EncryptionHandler getEncryption() {
        return encryption;
    }

    OutputProfile getProfile() {
        return profile;
    }

    abstract int readNext() throws IOException;

    final Progress getProgress() {
        return progress;
    }

    abstract LinearizedPageTable getResultType();

    abstract XRef.XRefEntry transform(XRef.XRefEntry xe);

    abstract void finish() throws IOException;
}
