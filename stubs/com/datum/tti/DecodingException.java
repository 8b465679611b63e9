/*
 * Stand-in for com.datum.tti.DecodingException from an outside time-stamp client library that no registry
 * serves. Raised when a time-stamp token can't be decoded.
 */
package com.datum.tti;

public class DecodingException extends TTIException {

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
