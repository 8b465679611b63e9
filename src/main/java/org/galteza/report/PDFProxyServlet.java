package org.galteza.report;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf2.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A servlet which behaves as a proxy for a PDF creation urls specified
 * by the request.
 */
public abstract class PDFProxyServlet extends HttpProxyServlet implements ErrorHandler {

    /**
     * Initialises the Servlet. The PDFProxyServlet uses the
     * "<code>license</code>" init parameter to grab the license key for the product
     * and load it statically, meaning it is valid for all PDF Servlets
     */
    @Override
    public void init() throws ServletException {
        super.init();
        ServletConfig config = getServletConfig();
        String key = config.getInitParameter("license");
        // The key is set only when the parameter is present; without it this method sets no key.
        if (key != null)
            ReportParser.setLicenseKey(key);
    }

    /**
     * Return a HttpRequestWriter configured to perform the request specified
     * by <code>getProxyURL()</code>. The writer is created from
     * <code>requestreader</code>, its URL is set to the proxy URL and the
     * "Accept-Encoding" header is removed.
     *
     * If the proxy URL has to be based on the request, all calculations should be based on
     * <code>requestreader.getUnderlyingRequest()</code>.
     *
     * @param requestreader the request we are in.
     * @param response the response, passed on to <code>getProxyURL()</code>
     * @return an HttpRequestWriter which will proxy the request, or <code>null</code> if
     *         <code>getProxyURL()</code> returned <code>null</code>.
     */
    @Override
    public HttpRequestWriter getRequest(HttpRequestReader requestreader, HttpServletResponse response) throws ServletException, IOException {
        String url = getProxyURL(requestreader.getUnderlyingRequest(), response);
        HttpRequestWriter request = null;
        if (url!=null) {
            request = new HttpRequestWriter(requestreader);
            request.setURL(url);
            // Removed so the origin is not asked for a compressed body, since the body is handed
            // straight to the XML parser in getResponse().
            request.clearHeader("Accept-Encoding");
        }
        return request;
    }

    /**
     * Passes meta tags from the parser to metaTag(). handleMetaTag() may only throw SAXException,
     * so other exceptions are wrapped here and unwrapped again in getResponse().
     */
    private class MetaCallback implements MetaHandler {

        private HttpResponseReader reader;
        private HttpResponseWriter writer;
        private PDFProxyServlet servlet;

        public MetaCallback(HttpResponseReader reader, HttpResponseWriter writer, PDFProxyServlet servlet) {
            this.reader = reader;
            this.writer = writer;
            this.servlet = servlet;
        }

        @Override public void handleMetaTag(String name, String value) throws SAXException {
            try {
                servlet.metaTag(reader, writer, name, value);
           } catch (Exception e) {
               throw new SAXException(e);
           }
        }
    }

    /**
     * Handle a <code>&lt;meta&gt;</code> tag. This implementation interprets the special
     * names 'Servlet-FileName', 'Servlet-Cache' and any beginning with 'HTTP-'
     * (case-insensitive), and sets the appropriate header. All other
     * <code>&lt;meta&gt;</code> tags are ignored here.
     *
     * @param reader the HTTP response, in case information is required about it.
     * @param writer the corresponding HTTP response for the PDF, which can be written to.
     * @param name the name
     * @param value the value
     */
    public void metaTag(HttpResponseReader reader, HttpResponseWriter writer, String name, String value) throws ServletException, IOException {
        // Checked first, so a name such as "HTTP-Expires" sets the header "Expires" and is never
        // taken as a Servlet-* name.
        if (name.toUpperCase().startsWith("HTTP-")) {
            writer.setHeader(name.substring(5), value);
            return;
        }
        if (name.equalsIgnoreCase("Servlet-FileName")) {
            writer.setHeader("Content-Disposition", "attachment; filename=\"" + value + "\"");
            return;
        }
        if (name.equalsIgnoreCase("Servlet-Cache")) {
            // Seconds per unit, in the same order as "dhms": day, hour, minute, second.
            int mul[] = new int[] {24 * 3600, 60 * 60, 60, 1 };
            int seconds = 0;
            int starti = 0;
            int i;
            // A value with no trailing unit is taken as seconds
            if (value.length() > 0 && Character.isDigit(value.charAt(value.length() - 1)))
                value += "s";
            try {
                // Each unit letter ends a number, which is multiplied into the total. "1d2h30m"
                // gives 86400 + 7200 + 1800 = 95400, "5m30" becomes "5m30s" and gives 330, and
                // "90" gives 90.
                for (i = 0; i < value.length(); i++) {
                    int units = "dhms".indexOf(value.charAt(i));
                    if (units >= 0) {
                        seconds += Integer.parseInt(value.substring(starti, i)) * mul[units];
                        starti = i + 1;
                    }
                }
            } catch (NumberFormatException e) {
                // One malformed part, such as "1x2s", discards the whole value and gives
                // max-age=0, even if earlier parts parsed.
                seconds = 0;
            }
            writer.setHeader("X-Proxy-Cache-Control", "max-age=" + seconds);
            writer.setHeader("Cache-Control", "max-age=" + seconds);
        }
    }

    /**
     * Initialise the ReportParser before the document is created. This method
     * can be overridden to tweak the parser before it is used. This implementation
     * does nothing.
     */
    public void initParser(ReportParser parser) { }

    /**
     * Get the URL of the page to make the PDF from.
     *
     * @param gethttprequest the HTTP request
     * @param response the HTTP response
     * @return the URL to proxy, or <code>null</code> if no proxying should take place
     */
    public abstract String getProxyURL(HttpServletRequest gethttprequest, HttpServletResponse response) throws IOException, ServletException;

    /**
     * Return the response to send for the response read from the URL specified by
     * <code>getProxyURL</code>. A successful response (2xx, but not 204) is parsed
     * and rendered as a PDF; any other response is returned unchanged.
     *
     * @param reader the reader attached to the connection returned from this servlet
     * @return the response to return to the user.
     */
    @Override
    public HttpResponseWriter getResponse(HttpResponseReader reader) throws ServletException, IOException {
        // Responses outside 2xx are passed through unchanged, as is 204, which carries no body to
        // parse.
        if (reader.getStatus() < 200 || reader.getStatus() > 299 || reader.getStatus() == 204) {
            return new HttpResponseWriter(reader);
        } else {
            HttpResponseWriter writer = new HttpResponseWriter();
            writer.setStatus(reader.getStatus(), reader.getStatusMessage());
            writer.setHeader("Content-Type", "application/pdf");

            InputSource source = new InputSource();
            source.setByteStream(reader.getInputStream());
            // The system ID lets relative references in the document resolve against the fetched
            // URL, and it appears in the error messages below.
            source.setSystemId(reader.getURL());
            PDF pdf = null;
            try {
                // The "org.xml.sax.driver" init parameter picks the SAX parser and may be null.
                ReportParser parser = ReportParser.getInstance(getServletConfig().getInitParameter("org.xml.sax.driver"));
                parser.setErrorHandler(this);
                initParser(parser);
                // Set after initParser(), so any meta handler an override installs there is
                // replaced.
                parser.setMetaHandler(new MetaCallback(reader, writer, this));
                pdf = parser.parse(source);
            } catch (SAXException e) {
                // Unwrapping the cause means an exception thrown from metaTag() surfaces as itself
                // rather than as the SAXException wrapper.
                if (e.getException() != null)
                    throw new ServletException(e.getException());
                throw new ServletException(e);
            }
            // Headers set by meta tags are already on the writer before anything is rendered into
            // its output stream.
            modifyPDF(pdf);
            pdf.render(writer.getOutputStream());
            return writer;
        }
    }

    /**
     * Modifies the returned PDF object before it is finished. Default
     * implementation does nothing to it.
     *
     * @param pdf the PDF to modify
     */
    public void modifyPDF(PDF pdf) { }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // Each handler logs, then rethrows, so a warning stops the parse just as an error does.
        // Location is printed only when a line number is known.
        System.err.println("PDF WARNING"+(e.getLineNumber()>=0 ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }
    @Override
    public void error(SAXParseException e) throws SAXException {
        System.err.println("PDF ERROR"+(e.getLineNumber()>=0 ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        System.err.println("PDF FATAL ERROR"+(e.getLineNumber()>=0 ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }
}
