package org.galteza.util;

import java.io.InputStream;

/**
 * A filtering InputStream that can be started again on a new source, keeping
 * its settings, so that one decoder object can decode many strips or tiles.
 */
public interface ResettableFilterInputStream {

    /**
     * Drop any decoding state and continue reading from the given stream.
     */
    public void reset(InputStream in);

}
