/*
 * Runs JakartaHttpProxyServlet.doGet against a socket server that gives one canned response to
 * each connection. The servlet config, request and response are dynamic proxies built by fake from
 * maps of method names to values or functions. The response fake records status, errors and
 * headers into a result map, and its output stream collects the body. passThrough makes a servlet
 * that always fetches a fixed URL and copies the response. The static served counter shows how
 * many upstream responses were sent, which the caching test uses to prove that the second request
 * never reached the server.
 */
package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JakartaHttpProxyServletTest {

    /**
     * Shared by every server and test, so only differences between two readings are meaningful.
     */
    private static final java.util.concurrent.atomic.AtomicInteger served = new java.util.concurrent.atomic.AtomicInteger();

    /** Serves one canned response to each connection on 127.0.0.1, ignoring the request. */
    private static ServerSocket serve(String response) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    // read the request head
                    for (int state = 0, c; state < 4 && (c = in.read()) >= 0; ) {
                        state = (c == '\r' || c == '\n') ? state + 1 : 0;
                    }
                    // ISO-8859-1 maps each character of the canned text to one byte.
                    s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                    // Counted only once the response has been written.
                    served.incrementAndGet();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /**
     * Answers are matched by method name alone, so overloads share one answer; a Function is
     * called with the argument array, and any other value is returned as is.
     */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if (answers.containsKey(m.getName())) {
                Object v = answers.get(m.getName());
                return v instanceof java.util.function.Function ? ((java.util.function.Function<Object[], Object>)v).apply(a) : v;
            }
            // Unanswered methods return 0, false or null according to the return type.
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        }));
    }

    /** A proxy that passes the page at url through unchanged. */
    private static JakartaHttpProxyServlet passThrough(String url) throws Exception {
        JakartaHttpProxyServlet servlet = new JakartaHttpProxyServlet() {
            // Copies the upstream response unchanged.
            public JakartaHttpResponseWriter getResponse(JakartaHttpResponseReader reader) throws IOException {
                return new JakartaHttpResponseWriter(reader);
            }
            public JakartaHttpRequestWriter getRequest(JakartaHttpRequestReader reader, HttpServletResponse resp) throws IOException {
                // Ignores the incoming request and always fetches url.
                return new JakartaHttpRequestWriter(url);
            }
        };
        // Initialised with no init parameters.
        servlet.init(fake(ServletConfig.class, Map.of("getInitParameterNames", Collections.emptyEnumeration())));
        return servlet;
    }

    /** Runs one GET through the servlet; returns status, headers and body. */
    private static Map<String, Object> proxy(JakartaHttpProxyServlet servlet) throws Exception {
        Map<String, Object> result = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects everything the servlet writes; isReady is always true and the write listener is
        // ignored.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        Map<String, Object> resp = new HashMap<>();
        resp.put("setStatus", (java.util.function.Function<Object[], Object>)a -> result.put("status", a[0]));
        resp.put("sendError", (java.util.function.Function<Object[], Object>)a -> result.put("error", a[0] + " " + a[1]));
        resp.put("setHeader", (java.util.function.Function<Object[], Object>)a -> result.put((String)a[0], a[1]));
        // Repeated headers are joined with "|", so the test can see each value addHeader received.
        resp.put("addHeader", (java.util.function.Function<Object[], Object>)a -> result.merge((String)a[0], a[1], (x, y) -> x + "|" + y));
        resp.put("getOutputStream", out);
        Map<String, Object> req = new HashMap<>();
        // A minimal GET with no request headers.
        req.put("getRequestURL", new StringBuffer("http://127.0.0.1/page"));
        req.put("getRemoteAddr", "127.0.0.1");
        req.put("getMethod", "GET");
        req.put("getHeaderNames", Collections.emptyEnumeration());
        servlet.doGet(fake(HttpServletRequest.class, req), fake(HttpServletResponse.class, resp));
        // doGet has returned by this point, so the body is complete.
        result.put("body", body.toString(StandardCharsets.UTF_8));
        return result;
    }

    @Test
    void passesPageThroughWithHeadersAndStatus() throws Exception {
        // The two Set-Cookie lines differ in the case of their names, yet both reach addHeader as
        // "Set-Cookie", giving "a=1|b=2".
        try (ServerSocket server = serve("HTTP/1.0 201 Created\r\nContent-Type: text/html\r\nset-cookie: a=1\r\nSet-Cookie: b=2\r\n\r\n<p>hi</p>")) {
            Map<String, Object> r = proxy(passThrough("http://127.0.0.1:" + server.getLocalPort() + "/page"));
            assertEquals(201, r.get("status"));
            assertEquals("text/html", r.get("Content-Type"));
            assertEquals("a=1|b=2", r.get("Set-Cookie"));
            assertEquals("<p>hi</p>", r.get("body"));
        }
    }

    @Test
    void sendsErrorStatusWithoutBody() throws Exception {
        try (ServerSocket server = serve("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nmissing")) {
            Map<String, Object> r = proxy(passThrough("http://127.0.0.1:" + server.getLocalPort() + "/page"));
            // A 404 goes out through sendError with its reason phrase, and the upstream body
            // "missing" is not copied.
            assertEquals("404 Not Found", r.get("error"));
            assertEquals("", r.get("body"));
        }
    }

    @Test
    void keepsResponseForItsCacheLifetime() throws Exception {
        // The X-Proxy-Cache-Control max-age lets the servlet answer a repeat request from its
        // cache.
        try (ServerSocket server = serve("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-Proxy-Cache-Control: max-age=60\r\n\r\nkept")) {
            JakartaHttpProxyServlet servlet = passThrough("http://127.0.0.1:" + server.getLocalPort() + "/page");
            int before = served.get();
            assertEquals("kept", proxy(servlet).get("body"));
            assertEquals("kept", proxy(servlet).get("body"));
            // Two requests but one upstream response: the second was served from the cache.
            assertEquals(before + 1, served.get());
        }
    }
}
