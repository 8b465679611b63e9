/*
 * Callbacks for text content: a start, glyphs, float kerning adjustments, then an end.
 */
package org.galteza.pdf2;

import java.io.IOException;

/**
 * A {@link ContentSink} that receives text content.
 */
interface TextSink extends ContentSink {

    void textStart() throws IOException, InterruptedException;
    
    void textGlyph(ContentEngine.Glyph c) throws IOException, InterruptedException;
    
    void textKern(float dx) throws IOException, InterruptedException;

    /**
     * The end call carries a newLine boolean flag.
     */
    void textEnd(boolean newLine) throws IOException, InterruptedException;
    
}
