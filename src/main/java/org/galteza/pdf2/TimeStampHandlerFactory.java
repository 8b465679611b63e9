package org.galteza.pdf2;

import java.net.URL;

/**
 * <p>A {@link SignatureHandlerFactory} for RFC 3161 time-stamps, which are
 * retrieved from a Time Stamping Authority server.
 */
public class TimeStampHandlerFactory implements SignatureHandlerFactory {
    private String digestAlgorithm="SHA-256";
    private URL timeStampServer;
    private int contentSize;
    
    /**
     * Create a new TimeStampHandlerFactory with no time stamp server set
     * (see {@link #setTimeStampServer(URL)}).
     */
    public TimeStampHandlerFactory() {
    }

    /**
     * Create a new TimeStampHandlerFactory which generates a time stamp from
     * the given time stamp server.
     */
    public TimeStampHandlerFactory(URL server) {
        setTimeStampServer(server);
    }
    
    /**
     * The digest algorithm to use when generating the TimeStamp. "SHA-256" by default.
     */
    public void setDigestAlgorithm(String algorithm) {
        this.digestAlgorithm = algorithm;
    }
    
    /**
     * Set the Time Stamp server to use for this Signature
     */
    public void setTimeStampServer(URL server) {
        this.timeStampServer = server;
    }

    /**
     * Set the number of bytes to reserve for the signature.
     * @param size the maximum size of the generated signature
     */
    public void setContentSize(int size) {
        // A negative size is clamped to 0.
        this.contentSize = Math.max(0,size);
    }
    
    /**
     * Create a <code>SignatureHandler</code> for use in a Signature
     */
    @Override
    public SignatureHandler getHandler() {
        // The algorithm is copied into a final local, so later calls to setDigestAlgorithm do not
        // change handlers that were already created.
        final String algo = digestAlgorithm;
        PKCS7SignatureHandler handler = new PKCS7SignatureHandler() {
            @Override
            public String getFilter() {
                return "Adobe.PPKLite";
            }
            
            @Override
            public String getSubFilter() {
                // ETSI.RFC3161 is the PDF sub-filter for a document time-stamp, as opposed to a
                // signer's signature.
                return "ETSI.RFC3161";
            }
            
            @Override
            public String getHashAlgorithm() {
                return algo;
            }
        };
        // The server and size are copied onto each new handler when it is created. A null server
        // is passed on unchanged.
        handler.setTimeStampServer(timeStampServer);
        handler.setContentSize(contentSize);
        return handler;
    }    
    
}
