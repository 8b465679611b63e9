/*
 * IOException type for malformed PDF input that carries only a message.
 */
package org.galteza.pdf2;

import java.io.IOException;

final class PdfFormatException extends IOException {
    PdfFormatException(String msg) {
        super(msg);
    }
}
