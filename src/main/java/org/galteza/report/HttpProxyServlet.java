/*
 * Serves GET requests by forwarding them to another server. doGet first checks a shared response
 * cache by full request URL. On a miss it asks the subclass for an outgoing request, sends it with
 * the configured timeout and has the subclass turn the reply into what is written back. init must
 * run before doGet, as it creates the cache and sets the timeout.
 */
package org.galteza.report;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.util.CacheMap;

/**
 * A generic Servlet that proxies GET requests to another server. Subclasses build the
 * outgoing request from the incoming one and turn the proxied response into the
 * response written back to the client. Any POST request is rejected.
 */
abstract class HttpProxyServlet extends HttpServlet {

  /**
   * Read from init parameter org.galteza.util.proxytimeout; a missing or non-integer value falls
   * back to 30000.
   */
  private int proxyTimeout;
  private CacheMap responseCache;

  public void init() throws ServletException {
    try {
      proxyTimeout = Integer.parseInt(getServletConfig().getInitParameter("org.galteza.util.proxytimeout"));
    } catch (Exception e) {
      proxyTimeout = 30000;
    }
    responseCache = new CacheMap(new HashMap());
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Only GET method currently implemented");
  }

  private String requestKey(HttpServletRequest request) {
    return request.getRequestURL().toString() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    HttpResponseWriter resp = null;
    // The cache is shared by all request threads, so the lookup runs under its lock.
    synchronized(responseCache) {
      String key = requestKey(request);
      resp = (HttpResponseWriter)responseCache.get(key);
    }
    if (resp == null) {
      HttpRequestWriter req = getRequest(new HttpRequestReader(request), response);
      // A null request from the subclass means nothing is sent or written here.
      if (req != null) {
        // The forwarded request carries the original URL and the client's address, and asks the
        // far server to close the connection after replying.
        req.addHeader("X-Proxy-Request", requestKey(request));
        req.addHeader("X-Proxy-Remote-Addr", request.getRemoteAddr());
        req.setHeader("Connection", "close");
        resp = getResponse(req.getResponse(proxyTimeout));
      }
    }
    if (resp != null) {
      resp.writeTo(response);
    }
  }
  public abstract HttpResponseWriter getResponse(HttpResponseReader resp) throws ServletException, IOException;
  public abstract HttpRequestWriter getRequest(HttpRequestReader req, HttpServletResponse resp) throws ServletException, IOException;
}
