package org.galteza.pdf2;

/**
 * Thrown when a run of glyphs can't be written, for example because its style has no font.
 */
class GlyphWriteException extends Exception {

    GlyphWriteException(String message) {
        super(message);
    }
}
