/*
 * A ContentParser that hands every feature it reports to ContentEngine.applyFeature for its
 * engine. Its input stream and ignoreBadCommands go to the superclass.
 */
package org.galteza.pdf2;

import org.galteza.util.SeekableInputStream;

class EngineFeatureStream extends ContentParser {
    final ContentEngine engine;
    EngineFeatureStream(ContentEngine engine, SeekableInputStream in, boolean ignoreBadCommands) {
        super(in, ignoreBadCommands);
        this.engine = engine;
    }
    @Override
    void reportFeature(OutputProfile.Feature f) {
        ContentEngine.applyFeature(engine, f);
    }
}
