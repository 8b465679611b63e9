package org.galteza.pdf2;

/**
 * The DSE200HandlerFactory is a {@link SignatureHandlerFactory} that
 * returns handlers which coordinate with a Time Stamp Authority to
 * embed a time stamp in a document's digital signature when it is
 * digitally signed.
 *
 * @see org.galteza.pdf2.SignatureHandler
 * @see org.galteza.pdf2.SignatureHandlerFactory
 *
 */
public class DSE200HandlerFactory implements SignatureHandlerFactory {

    /**
     * Protocol used to communicate with Time Stamp Authority
     */
    public static final int HTTP = 0,
                            TSP = 1;


    private final String tsaUrl;
    private final int protocol;
    private int timeout = 5000;

    /**
     * Create the SignatureHandlerFactory. When the document is signed,
     * the Handler retrieves a timestamp from the TSA before adding the document
     * signature. By default a timeout of 5000 is used when communicating
     * with the TSA - use setTimeout() to change that timeout.
     *
     * @param tsaUrl URL of the Time Stamp Authority
     * @param protocol either {@link #HTTP} or {@link #TSP}
     * @see #setTimeout
     */
    public DSE200HandlerFactory(String tsaUrl, int protocol) {
        this.tsaUrl = tsaUrl;
        this.protocol = protocol;
    }

    /**
     * Set the timeout used when communicating with the TSA.
     * The default is 5000.
     * @param timeout the timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Create the SignatureHandler.
     */
    public SignatureHandler getHandler() {
        return new DSE200Handler(tsaUrl, protocol, timeout);
    }
}
