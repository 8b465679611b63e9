package org.galteza.pdf2;

/**
 * Helpers for passing on checked exceptions.
 */
final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Wrap an exception in a RuntimeException with the given message, keeping it as the cause.
     */
    static RuntimeException wrapException(String message, Exception e) {
        return PdfObject.wrap(message, e);
    }
}
