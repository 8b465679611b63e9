package org.galteza.pdf2;

/**
 * An entry of the /OutputIntents array of the catalog, describing the printing condition a
 * document was made for.
 */
class OutputIntent extends TypedDictionary {

    /** An OutputIntent holding the entries of a plain dictionary read from a file */
    OutputIntent(TypedDictionary dict) {
        super(dict, "OutputIntent");
        if (dict.isIndirect()) {
            markIndirect();
        }
    }
}
