package org.galteza.pdf2;

/**
 * Common supertype of the content sinks.
 */
interface ContentSink {

}
