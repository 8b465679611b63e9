package org.galteza.report;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Jakarta twin of {@link HttpResponseWriter}: a response built in memory (status, headers
 * and body) and then sent to a Jakarta {@link HttpServletResponse}.
 */
public class JakartaHttpResponseWriter {

    private final Map headers = new LinkedHashMap();      // normalized name -> List of String
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int status;
    private String statusMessage;

    /**
     * Create a new JakartaHttpResponseWriter with the status 200.
     */
    public JakartaHttpResponseWriter() {
        setStatus(200, "OK");
    }

    /**
     * Create a new JakartaHttpResponseWriter holding the status, headers and body read by a
     * JakartaHttpResponseReader.
     * @throws IOException if the body cannot be read
     */
    public JakartaHttpResponseWriter(JakartaHttpResponseReader reader) throws IOException {
        setStatus(reader.getStatus(), reader.getStatusMessage());
        for (Iterator names = reader.getHeaderNames(); names.hasNext(); ) {
            String name = (String)names.next();
            for (Iterator values = reader.getHeaders(name); values.hasNext(); ) {
                addHeader(name, (String)values.next());
            }
        }
        InputStream in = reader.getInputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n=in.read(b))>0; ) {
                buffer.write(b, 0, n);
            }
        }
    }

    // "content-TYPE" -> "Content-Type"
    private static String normalizeHeaderName(String name) {
        StringBuilder sb = new StringBuilder(name.toLowerCase());
        for (int i=0;i<sb.length();i++) {
            if (i==0 || sb.charAt(i-1)=='-')
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Set a header, replacing any earlier value.
     */
    public void setHeader(String name, String value) {
        List v = new ArrayList();
        v.add(value);
        headers.put(normalizeHeaderName(name), v);
    }

    /**
     * The first value of a header, or null.
     */
    public String getHeader(String name) {
        List v = (List)headers.get(normalizeHeaderName(name));
        return v==null ? null : (String)v.get(0);
    }

    private void addHeader(String name, String value) {
        name = normalizeHeaderName(name);
        List v = (List)headers.get(name);
        if (v == null)
            headers.put(name, v = new ArrayList());
        v.add(value);
    }

    /**
     * Set the HTTP status code and message sent with the response.
     */
    public void setStatus(int status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    /**
     * The stream the body is written to.
     */
    public OutputStream getOutputStream() {
        return buffer;
    }

    /**
     * Send the status, headers and body to the servlet response. A status of 400 or more is
     * sent with sendError and the body is dropped.
     */
    public void writeTo(HttpServletResponse response) throws IOException {
        for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            String name = (String)e.getKey();
            // Length and connection handling belong to the container's own connection.
            if (name.equals("Content-Length") || name.equals("Connection") || name.equals("Transfer-Encoding"))
                continue;
            List values = (List)e.getValue();
            for (int j=0;j<values.size();j++) {
                // Repeated headers such as Set-Cookie are each sent as written.
                if (j==0)
                    response.setHeader(name, (String)values.get(j));
                else
                    response.addHeader(name, (String)values.get(j));
            }
        }
        if (status >= 400) {
            response.sendError(status, statusMessage);
        } else {
            response.setStatus(status);
            response.setContentLength(buffer.size());
            buffer.writeTo(response.getOutputStream());
        }
    }
}
