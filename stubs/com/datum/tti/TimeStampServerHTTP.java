/*
 * Stand-in for com.datum.tti.TimeStampServerHTTP from an outside time-stamp client library that no registry
 * serves. Sends a request to a time-stamp server by HTTP POST (RFC 3161 section 3.4) and hands back the token of its response.
 */
package com.datum.tti;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class TimeStampServerHTTP {

    private final String url;

    public TimeStampServerHTTP(String url) {
        this.url = url;
    }

    /**
     * Send the encoded request and return the encoded time-stamp token of the response
     * @param timeout the connect and read timeout in milliseconds
     * @throws TTIException if the server refuses the request or answers with something else
     */
    public byte[] submitRequest(byte[] request, int timeout) throws TTIException, IOException {
        HttpURLConnection con = (HttpURLConnection)URI.create(url).toURL().openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        try {
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new TTIException("Time-stamp server answered " + con.getResponseCode() + " " + con.getResponseMessage());
            }
            try (InputStream in = con.getInputStream()) {
                return TimeStampToken.fromResponse(request, in.readAllBytes());
            }
        } finally {
            con.disconnect();
        }
    }
}
