/*
 * Stand-in for com.bigfoot.bugar.image.PNGException from an outside PNG encoder that no
 * registry serves: the error PNGEncoder.encodeImage throws.
 */
package com.bigfoot.bugar.image;

public class PNGException extends Exception {
    public PNGException(String message) {
        super(message);
    }

    public PNGException(String message, Throwable cause) {
        super(message, cause);
    }
}
