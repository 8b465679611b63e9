package org.galteza.report;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import org.galteza.util.CacheMap;

/**
 * A Jakarta servlet that acts as a web proxy server.
 */
abstract class JakartaHttpProxyServlet extends HttpServlet {

    /**
     * Read from the init parameter; a missing or unparsable value gives 30000.
     */
    private int proxyTimeout;
    private CacheMap responseCache;

    public void init() throws ServletException {
        try {
            proxyTimeout = Integer.parseInt(getServletConfig().getInitParameter("org.galteza.util.proxytimeout"));
        } catch (Exception e) {
            proxyTimeout = 30000;
        }
        // Keyed by the full request URL including the query string, and locked because one servlet
        // instance serves concurrent requests.
        responseCache = new CacheMap(new HashMap());
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only GET is proxied; any POST gets a 405.
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,"Only GET method currently implemented");
    }

    private String buildRequestUrl(HttpServletRequest req) {
        return req.getRequestURL().toString() + (req.getQueryString()==null ? "" : "?"+req.getQueryString());
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JakartaHttpRequestWriter request = null;
        JakartaHttpResponseWriter response = null;
        synchronized(responseCache) {
            String url = buildRequestUrl(req);
            response = (JakartaHttpResponseWriter)responseCache.get(url);
        }
        // On a cache miss the subclass builds the outgoing request. A null request means nothing
        // is sent and nothing is written to resp.
        if (response==null) {
            request = getRequest(new JakartaHttpRequestReader(req), resp);
            if (request!=null) {
                // Passes the original URL and client address on to the remote server.
                request.addHeader("X-Proxy-Request", buildRequestUrl(req));
                request.addHeader("X-Proxy-Remote-Addr", req.getRemoteAddr());
                // Asks the remote server to close the connection after one exchange.
                request.setHeader("Connection", "close");
                final JakartaHttpResponseReader r = request.getResponse(proxyTimeout);
                response = getResponse(r);
                // A response that says how long it may be kept ("X-Proxy-Cache-Control:
                // max-age=N", as the Servlet-Cache meta tag sets) is cached for N seconds.
                String cc = response==null ? null : response.getHeader("X-Proxy-Cache-Control");
                if (cc!=null && cc.startsWith("max-age=")) {
                    try {
                        long ttl = Long.parseLong(cc.substring(8).trim());
                        if (ttl>0) {
                            synchronized(responseCache) {
                                responseCache.put(buildRequestUrl(req), response, ttl*1000);
                            }
                        }
                    } catch (NumberFormatException e) { }
                }
            }
        }
        if (response!=null) {
            response.writeTo(resp);
        }
    }

    /**
     * Return the JakartaHttpResponseWriter for the JakartaHttpResponseReader retrieved from the remote. To prevent the request
     * being proxied, throw a ServletException.
     */
    public abstract JakartaHttpResponseWriter getResponse(JakartaHttpResponseReader reader) throws ServletException,IOException;

    /**
     * Return the JakartaHttpRequestWriter that the request should be proxied through, or null to send nothing.
     * To prevent the request being proxied, throw a ServletException.
     */
    public abstract JakartaHttpRequestWriter getRequest(JakartaHttpRequestReader reader, HttpServletResponse resp) throws ServletException,IOException;
}
