/*
 * A ContentParser whose every reported feature just sets badop[0] to true, so anyone holding the
 * same array can check it after parsing.
 */
package org.galteza.pdf2;

import org.galteza.util.SeekableInputStream;

class BadOperatorStream extends ContentParser {
    final boolean[] badop;
    final ContentEngine engine;
    BadOperatorStream(ContentEngine engine, SeekableInputStream in, boolean ignoreBadCommands, boolean[] badop) {
        super(in, ignoreBadCommands);
        this.engine = engine;
        this.badop = badop;
    }
    @Override
    void reportFeature(OutputProfile.Feature f) {
        this.badop[0] = true;
    }
}
