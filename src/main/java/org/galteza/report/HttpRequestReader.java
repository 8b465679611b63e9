/*
 * Wraps one HttpServletRequest and passes its getters through, adding a rebuilt full URL, a cookie
 * lookup by name and header lists copied into iterators.
 */
package org.galteza.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A class to hold information about a HTTP request, wrapping the getter methods of
 * {@link javax.servlet.http.HttpServletRequest HttpServletRequest} into a single clean API.
 */
class HttpRequestReader {

  private HttpServletRequest request;

  public HttpRequestReader(HttpServletRequest request) {
    this.request = request;
  }
  public String getMethod() {
    return request.getMethod();
  }
  /**
   * The request URL plus "?" and the query string when there is one; HttpProxyServlet builds its
   * cache key the same way.
   */
  public String getURL() {
    return request.getRequestURL().toString() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
  }
  public String getURI() {
    return request.getRequestURI();
  }
  public String getQueryString() {
    return request.getQueryString();
  }
  public String getPathInfo() {
    return request.getPathInfo();
  }
  public Cookie[] getCookies() {
    return request.getCookies();
  }
  /**
   * Returns the first cookie with exactly that name, or null when the request has no cookies or
   * none match.
   */
  public Cookie getCookie(String name) {
    Cookie[] c = request.getCookies();
    if (c == null) {
      return null;
    }
    for (int i=0;i<c.length;i++) {
      if (c[i].getName().equals(name)) {
        return c[i];
      }
    }
    return null;
  }
  public String getRemoteUser() {
    return request.getRemoteUser();
  }
  /**
   * Values are copied into a list, so the returned iterator does not depend on the request's
   * Enumeration.
   */
  public Iterator getHeaders(String name) {
    List elem = new ArrayList();
    Enumeration e = request.getHeaders(name);
    while (e.hasMoreElements()) {
      elem.add(e.nextElement());
    }
    return elem.iterator();
  }
  public Iterator getHeaderNames() {
    List elem = new ArrayList();
    Enumeration e = request.getHeaderNames();
    while (e.hasMoreElements()) {
      elem.add(e.nextElement());
    }
    return elem.iterator();
  }
  public String getHeader(String name) {
    return request.getHeader(name);
  }
  /**
   * Under the servlet API an absent header gives -1 and a non-integer value throws
   * NumberFormatException.
   */
  public int getIntHeader(String name) throws NumberFormatException {
    return request.getIntHeader(name);
  }
  /**
   * An absent header gives -1; a value that cannot be read as a date throws
   * IllegalArgumentException.
   */
  public long getDateHeader(String name) {
    return request.getDateHeader(name);
  }
  public String getContentType() {
    return request.getContentType();
  }
  /**
   * The servlet API allows only one of getInputStream and getReader per request; calling the other
   * afterwards throws IllegalStateException.
   */
  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }
  public BufferedReader getReader() throws IOException {
    return request.getReader();
  }
  public HttpServletRequest getUnderlyingRequest() {
    return request;
  }
}
