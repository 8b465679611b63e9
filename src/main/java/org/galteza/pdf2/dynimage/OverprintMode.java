package org.galteza.pdf2.dynimage;

/**
 * Overprint mode of the colorspace.
 */
public enum OverprintMode {

    /**
     * The colorspace does not support overprinting
     */
    NO_OVERPRINT,

    /**
     * The colorspace overprints with Mode 0, ie so 0 components will erase.
     */
    ZERO_IS_CLEAR,

    /**
     * The colorspace overprints with Mode 1, ie so 0 components will not affect the destination
     */
    ZERO_IS_SKIP
}
