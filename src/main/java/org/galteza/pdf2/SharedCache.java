package org.galteza.pdf2;

/**
 * The Cache shared by everything that writes a document.
 */
final class SharedCache {

    /** Entries keep up to 4MB in memory */
    static final Cache cache = new Cache(4 << 20);

    private SharedCache() {
    }
}
