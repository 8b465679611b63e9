package org.galteza.report;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * A decorator to provide read-only access to 
 * a jakarta.servlet.http.HttpServletRequest
 */
class JakartaHttpRequestReader {

    /**
     * A read-only wrapper; every call reads the live servlet request.
     */
    private HttpServletRequest request;
    
    public JakartaHttpRequestReader(HttpServletRequest request) {
        this.request = request;
    }
    
    /**
     * Return the method of this request
     */
    public String getMethod() {
        return request.getMethod();
    }

    /**
     * Return the URL of this request including the query string
     */
    public String getURL() {
        // getRequestURL() excludes the query string, so it is added back with a "?" when present.
        // This is the same string the proxy servlet uses as its cache key.
        return request.getRequestURL().toString() + (request.getQueryString()==null ? "" : "?"+request.getQueryString());
    }

    /**
     * Return the request URI
     */
    public String getURI() {
        return request.getRequestURI();
    }

    /**
     * Return the query string for this request, or null if none
     */
    public String getQueryString() {
        return request.getQueryString();
    }
    
    /**
     * Return the extra path info for this request, or null if none
     */
    public String getPathInfo() {
        return request.getPathInfo();
    }
    
    /**
     * Return the array of cookies passed in by the client, or null
     * if there were none
     */
    public Cookie[] getCookies() {
        return request.getCookies();
    }

    /**
     * Return the named cookie passed in by the client, or null if there's no cookie with that name
     */
    public Cookie getCookie(String name) {
        // The servlet API gives null when there are no cookies. The first cookie whose name
        // matches exactly is returned.
        Cookie[] c = request.getCookies();
        if (c==null) return null;
        for (int i=0;i<c.length;i++) if (c[i].getName().equals(name)) return c[i];
        return null;
    }

    /**
     * Return the username of the logged-in user, or null if none
     */
    public String getRemoteUser() {
        return request.getRemoteUser();
    }
    
    /**
     * Return an iterator of all the headers with the given name, or
     * a zero length iterator if none.
     */
    public Iterator getHeaders(String name) {
        // Copied into a list, so the iterator is a snapshot and removing from it does not affect
        // the request.
        List list = new ArrayList();
        Enumeration e = request.getHeaders(name);
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return list.iterator();
    }

    /**
     * Return an iterator of all the header names associated with this request
     */
    public Iterator getHeaderNames() {
        // Also a snapshot copy, like getHeaders().
        List list = new ArrayList();
        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return list.iterator();
    }

    /**
     * Return the first header of the given name, or null if there 
     * are no headers of that name.
     */
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    /**
     * Return an integer value for the header
     * @throws NumberFormatException if the header value can't be parsed into an integer
     * @return -1 if the header is missing
     */
    public int getIntHeader(String name) throws NumberFormatException {
        // The servlet API returns -1 for a missing header and throws NumberFormatException for a
        // non-integer value.
        return request.getIntHeader(name);
    }

    /**
     * Return a long value for the header
     */
    public long getDateHeader(String name) {
        // The servlet API returns milliseconds since the epoch, -1 if the header is missing, or
        // throws IllegalArgumentException if the value is not a date.
        return request.getDateHeader(name);
    }


    /**
     * Return the value of the Content-Type header
     */
    public String getContentType() {
        return request.getContentType();
    }

    /**
     * Get an <code>InputStream</code> (which you must (eventually) close), used to read
     * the raw contents of the request.
     */
    public InputStream getInputStream() throws IOException {
        // The servlet API allows only one of getInputStream() or getReader() per request; calling
        // the other afterwards throws IllegalStateException.
        return request.getInputStream();
    }

    /**
     * Get an <code>BufferedReader</code> (which you must (eventually) close), used to read
     * the contents of the request.
     */
    public BufferedReader getReader() throws IOException {
        // Uses the request's character encoding, and is subject to the same one-or-the-other rule
        // as getInputStream().
        return request.getReader();
    }

    /**
     * Return the underlying <code>jakarta.servlet.http.HttpServletRequest</code> 
     */
    public HttpServletRequest getUnderlyingRequest() {
        return request;
    }
    
}
