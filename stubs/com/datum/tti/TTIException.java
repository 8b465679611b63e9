/*
 * Stand-in for com.datum.tti.TTIException from an outside time-stamp client library that no registry
 * serves. Raised when a time-stamp can't be had or checked.
 */
package com.datum.tti;

public class TTIException extends Exception {

    public TTIException(String message) {
        super(message);
    }

    public TTIException(String message, Throwable cause) {
        super(message, cause);
    }
}
