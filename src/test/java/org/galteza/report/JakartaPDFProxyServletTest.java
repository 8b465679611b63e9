package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class JakartaPDFProxyServletTest {

    /**
     * The request reaches the servlet in Jetty, the servlet fetches the page from 127.0.0.1 and
     * hands it to ReportParser, whose hidden string table stops the conversion: the error comes
     * back as the servlet's failure.
     */
    @Test
    void convertsLocalPageUpToReportParser() throws Exception {
        Server server = JettyProxyLauncher.start(0);
        try {
            int before = JettyProxyLauncher.pageRequests.get();
            HttpURLConnection c = (HttpURLConnection)server.getURI().resolve("/report.pdf").toURL().openConnection();
            assertEquals(500, c.getResponseCode());
            String body = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body.contains("ExceptionInInitializerError"), body);
            // ReportParser's class initialiser failed (in this request, or earlier in this JVM)
            assertTrue(body.contains("org.galteza.report.ReportParser"), body);
            assertTrue(body.contains("JettyProxyLauncher$ReportProxy"), body);
            assertEquals(before + 1, JettyProxyLauncher.pageRequests.get());
        } finally {
            server.stop();
        }
    }
}
