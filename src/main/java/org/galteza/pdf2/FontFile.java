package org.galteza.pdf2;

/**
 * A font program to embed, made into a stream when the document is written.
 */
abstract class FontFile {

    /**
     * Create the stream holding the font program for the given document.
     */
    abstract PDFStream createStream(PDF pdf);
}
