package org.galteza.report;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee11.servlet.ErrorHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs {@link JakartaPDFProxyServlet} in an embedded Jetty on 127.0.0.1. The server serves a
 * small report at /report.xml, and /report.pdf is the proxy servlet that fetches that page and
 * converts it. Run it with a port (default 8080) and open http://127.0.0.1:PORT/report.pdf.
 */
public class JettyProxyLauncher {

    /** A minimal subclass: it converts the page named by its "page" init parameter. */
    public static class ReportProxy extends JakartaPDFProxyServlet {
        public String getProxyURL(HttpServletRequest request, HttpServletResponse response) {
            return getInitParameter("page");
        }
    }

    /** A small report: paragraphs, a table, a list, an image, a bar code, a form field, a bookmark. */
    static final String REPORT = "<?xml version=\"1.0\"?>\n"
        // the name of the root tag is hidden in ParserHandler's string table: this one stands for it
        + "<report><head><meta name=\"Servlet-FileName\" value=\"report.pdf\"/>"
        + "<bookmarklist><bookmark name=\"Start\" href=\"#start\"/></bookmarklist></head>"
        + "<body><p id=\"start\">Hello from <span style=\"font-weight:bold\">127.0.0.1</span></p>"
        + "<table><tr><td>1</td><td>2</td></tr></table><ul><li>one</li><li>two</li></ul>"
        + "<img src=\"data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEAAAAALAAAAAABAAEAAAIBAAA=\" width=\"10\" height=\"10\"/>"
        + "<barcode codetype=\"code128\" value=\"12345\"/><input type=\"text\" name=\"field\"/></body></report>";

    /** Requests the page has answered */
    static final AtomicInteger pageRequests = new AtomicInteger();

    /** Start the server on 127.0.0.1 at the port (0 for any free one) */
    static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                pageRequests.incrementAndGet();
                resp.setContentType("text/xml");
                resp.getOutputStream().write(REPORT.getBytes(StandardCharsets.UTF_8));
            }
        }), "/report.xml");
        ServletHolder proxy = new ServletHolder(ReportProxy.class);
        proxy.setInitParameter("page", "http://127.0.0.1:" + connector.getLocalPort() + "/report.xml");
        context.addServlet(proxy, "/report.pdf");
        // an error page shows the servlet's exception with its causes
        ErrorHandler errors = new ErrorHandler();
        errors.setShowStacks(true);
        context.setErrorHandler(errors);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Open " + server.getURI().resolve("/report.pdf"));
        server.join();
    }
}
