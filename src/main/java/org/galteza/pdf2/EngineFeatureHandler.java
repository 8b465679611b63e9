/*
 * Engine callbacks that forward each reported feature to ContentEngine.applyFeature for the
 * wrapped engine, and answer getObject with that engine's current object.
 */
package org.galteza.pdf2;

class EngineFeatureHandler extends ContentEngine.EngineCallbacks {
    final ContentEngine engine;
    EngineFeatureHandler(ContentEngine engine) {
        this.engine = engine;
    }
    @Override
    void reportFeature(OutputProfile.Feature f) {
        ContentEngine.applyFeature(engine, f);
    }
    @Override
    PdfObject getObject() {
        return engine.getCurrentObject();
    }
}
