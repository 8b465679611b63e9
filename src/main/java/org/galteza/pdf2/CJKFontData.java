package org.galteza.pdf2;

/**
 * The encoding of a font with multi-byte codes, as used by the CJK fonts.
 */
abstract class CJKFontData extends FontEncoding {

    /**
     * Whether the encoding needs a CMap that only PDF 1.5 and later define (a UTF-16 CMap).
     */
    abstract boolean isExtended();
}
