package org.galteza.pdf2;

/**
 * Creates the {@link SignatureHandler} that signs or verifies a {@link FormSignature}.
 */
public interface SignatureHandlerFactory {

    /**
     * Return a new SignatureHandler
     */
    SignatureHandler getHandler();
}
