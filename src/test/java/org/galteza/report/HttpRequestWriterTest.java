/*
 * Runs HttpRequestWriter against a small HTTP/1.0 server on a loopback ephemeral port, started
 * anew for each test. The writer sends headers, follows redirects and returns an
 * HttpResponseReader for status, headers and body. The server routes on the request path: it
 * redirects from /moved, loops on /loop, serves awkward but valid headers at /plain and otherwise
 * echoes the X-Test header. A test covers each route and the refusal of a non-HTTP URL.
 */
package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpRequestWriterTest {

    /**
     * Closed after each test, which ends the accept loop.
     */
    private ServerSocket server;
    private String base;

    /** Answers each request on its own connection: /moved redirects to /page, which echoes X-Test. */
    @BeforeEach
    void start() throws Exception {
        // Port 0 asks for any free port; the backlog is 5 and only loopback is bound.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection carries one response and is then closed, so a 200 body without
                // Content-Length ends at end of stream.
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line is "METHOD path version", so element 1 is the path; the
                    // header lines are read up to the blank line.
                    String path = in.readLine().split(" ")[1], test = null, line;
                    while ((line = in.readLine()) != null && line.length() > 0) {
                        // Eight characters is the length of "X-Test: ".
                        if (line.startsWith("X-Test: ")) test = line.substring(8);
                    }
                    String response = path.equals("/moved")
                        ? "HTTP/1.0 302 Found\r\nLocation: /page\r\nContent-Length: 0\r\n\r\n"
                        : path.equals("/loop")
                        ? "HTTP/1.0 302 Found\r\nLocation: /loop\r\nContent-Length: 0\r\n\r\n"
                        : path.equals("/plain")
                        ? "HTTP/1.0 200 OK\r\ncontent-type: text/plain; charset=\"UTF-8\"; format=flowed\r\nX-List: a, \"b, c\"\r\n\r\ncaf\u00e9"
                        : "HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nX-List: a, b\r\n\r\nhello " + test;
                    // é is sent as two UTF-8 bytes, matching the declared charset.
                    socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, the thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.close();
    }

    @Test
    void fetchesPageWithHeadersAndBody() throws Exception {
        HttpRequestWriter writer = new HttpRequestWriter(base + "/page");
        writer.setHeader("X-Test", "there");
        HttpResponseReader response = writer.getResponse(5000);
        assertEquals(200, response.getStatus());
        assertTrue(response.getContentType().startsWith("text/plain"));
        // getHeaders splits a header's value into its comma-separated elements.
        assertEquals(List.of("a", "b"), list(response.getHeaders("X-List")));
        assertEquals("hello there", response.getReader().readLine());
        writer.close();
    }

    @Test
    void followsRedirect() throws Exception {
        HttpRequestWriter writer = new HttpRequestWriter(base + "/moved");
        writer.setHeader("X-Test", "again");
        // The header set on the writer must still be sent on the redirected request, or the body
        // would read "hello null".
        HttpResponseReader response = writer.getResponse(5000);
        assertEquals(200, response.getStatus());
        assertEquals("hello again", response.getReader().readLine());
        writer.close();
    }

    /** Header names in lower case, a quoted charset with a further parameter, a quoted list element holding a comma. */
    @Test
    void readsHeadersAsServersWriteThem() throws Exception {
        HttpRequestWriter writer = new HttpRequestWriter(base + "/plain");
        HttpResponseReader response = writer.getResponse(5000);
        assertEquals(200, response.getStatus());
        assertTrue(response.getContentType().startsWith("text/plain"));
        // A quoted element stays whole, quotes included, though it holds a comma.
        assertEquals(List.of("a", "\"b, c\""), list(response.getHeaders("X-List")));
        // The body is decoded as UTF-8 although the charset is quoted and followed by another
        // parameter.
        assertEquals("caf\u00e9", response.getReader().readLine());
        writer.close();
    }

    @Test
    void stopsAtRedirectLoop() {
        // The preemptive timeout turns an endless redirect loop into a failure; the writer must
        // stop and hand back the last 302.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> {
            HttpRequestWriter writer = new HttpRequestWriter(base + "/loop");
            HttpResponseReader response = writer.getResponse(5000);
            assertEquals(302, response.getStatus());
            writer.close();
        });
    }

    @Test
    void refusesNonHttpUrl() {
        // The constructor rejects the ftp scheme.
        assertThrows(java.net.MalformedURLException.class, () -> new HttpRequestWriter("ftp://127.0.0.1/x"));
    }

    /**
     * Drains the iterator into a list so it can be compared with List.of.
     */
    private static List<Object> list(Iterator i) {
        List<Object> values = new ArrayList<Object>();
        while (i.hasNext()) {
            values.add(i.next());
        }
        return values;
    }
}
