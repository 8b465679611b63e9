/*
 * Buffers an input stream and passes on the damage status of the stream it wraps.
 */
package org.galteza.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A {@link java.io.BufferedInputStream} that also implements {@link DamageSensing}.
 */
public class DamageSensingBufferedInputStream extends BufferedInputStream implements DamageSensing {

    public DamageSensingBufferedInputStream(InputStream in) {
        super(in);
    }

    public DamageSensingBufferedInputStream(InputStream in, int size) {
        super(in, size);
    }

    public boolean isDamaged() {
        // False when the wrapped stream does not implement DamageSensing. It is also false once in
        // is null, because instanceof fails on null.
        return in instanceof DamageSensing && ((DamageSensing)in).isDamaged();
    }

    public String toString() {
        return "{\"type\":\"damagesensing\",\"in\":" + in + "}";
    }
}
