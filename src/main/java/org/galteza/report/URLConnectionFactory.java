package org.galteza.report;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Opens URL connections.
 */
public interface URLConnectionFactory {

    /**
     * Open a URLConnection
     * @param url the URL
     * @throws IOException if the connection can't be opened
     */
    public URLConnection openURLConnection(String url) throws IOException;

}
