package org.galteza.report;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.galteza.pdf2.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Subclass of {@link JakartaHttpProxyServlet} that converts the proxied XML/HTML response into a
 * PDF report. To extend this with a servlet that proxies requests to another machine,
 * override {@link #getProxyURL} and return the URL of the resource you are proxying,
 * or <code>null</code> if the request is not to be proxied.
 * <p>
 * This class implements {@link ErrorHandler}, so you can extend this class and override the
 * {@link #warning}, {@link #error}, and {@link #fatalError} methods to handle particular
 * errors. The servlet can be configured to use a custom SAX parser by setting the
 * <code>org.xml.sax.driver</code> init parameter.
 * <p>
 * The {@link #initParser} and {@link #modifyPDF} methods can be overridden to configure the parser
 * and to change the PDF before it is written to the response.
 */
public abstract class JakartaPDFProxyServlet extends JakartaHttpProxyServlet implements ErrorHandler {

    /**
     * Initialize a license key if the <code>license</code> init parameter is set in this servlet's
     * configuration.
     */
    public void init() throws ServletException {
        super.init();
        // The key is set through a static method on ReportParser, once per servlet init.
        String lic = getServletConfig().getInitParameter("license");
        if (lic!=null)
            ReportParser.setLicenseKey(lic);
    }

    /**
     * Build the proxied request for the URL returned by {@link #getProxyURL}, or return
     * <code>null</code> if that method returns <code>null</code>.
     * @param in a JakartaHttpRequestReader instance, used to get information about the request.
     * @param res the servlet response, passed to {@link #getProxyURL}.
     */
    public JakartaHttpRequestWriter getRequest(JakartaHttpRequestReader in, HttpServletResponse res) throws ServletException, IOException {
        JakartaHttpRequestWriter out = null;
        String url = getProxyURL(in.getUnderlyingRequest(), res);
        if (url!=null) {
            out = new JakartaHttpRequestWriter(in);
            out.setURL(url);
            out.clearHeader("Accept-Encoding"); // Request an uncompressed response so it can be parsed
        }
        return out;
    }

    /**
     * If the proxied response has a 2xx status other than 204, it is parsed as a report, any
     * meta tags found are passed to {@link #metaTag}, and the resulting PDF is written to the
     * OutputStream of the returned JakartaHttpResponseWriter. Any other response is passed
     * through unchanged.
     * <p>
     * The parser can be configured by overriding {@link #initParser}, and the PDF can be changed
     * before it is written by overriding {@link #modifyPDF}.
     */
    public JakartaHttpResponseWriter getResponse(JakartaHttpResponseReader reader) throws ServletException, IOException {
        JakartaHttpResponseWriter writer = null;
        int status = reader.getStatus();
        // A 204 response has no body to parse, so it is passed through along with all non-2xx
        // responses.
        if (status>=200 && status<=299 && status!=204) {
            writer = new JakartaHttpResponseWriter();
            writer.setStatus(reader.getStatus(), reader.getStatusMessage());
            writer.setHeader("Content-Type", "application/pdf");
            InputSource in = new InputSource();
            in.setByteStream(reader.getInputStream());
            // The system ID lets relative references in the document resolve against the proxied
            // URL.
            in.setSystemId(reader.getURL());
            PDF pdf = null;
            try {
                String drv = getServletConfig().getInitParameter("org.xml.sax.driver");
                // The driver name may be null when the init parameter is not set.
                ReportParser parser = ReportParser.getInstance(drv);
                parser.setErrorHandler(this);
                initParser(parser);
                // Meta tags are handled during parsing, so any headers they set are on the writer
                // before the PDF is rendered into it.
                parser.setMetaHandler(new MetaCallback(reader, writer, this));
                pdf = parser.parse(in);
            } catch (SAXException e) {
                // Unwrap the exception so the ServletException carries the underlying cause, such
                // as an exception from metaTag that MetaCallback wrapped.
                if (e.getException()!=null)
                    throw new ServletException(e.getException());
                else
                    throw new ServletException(e);
            }
            // Runs after parsing and before rendering, so changes made here appear in the output.
            modifyPDF(pdf);            
            pdf.render(writer.getOutputStream());
        } else {
            writer = new JakartaHttpResponseWriter(reader);
        }
        return writer;
    }

    /**
     * Passes each meta tag to the overridable metaTag, together with this response's reader and
     * writer.
     */
    private class MetaCallback implements MetaHandler {
        private JakartaHttpResponseReader reader;
        private JakartaHttpResponseWriter writer;
        private JakartaPDFProxyServlet servlet;
        public MetaCallback(JakartaHttpResponseReader reader, JakartaHttpResponseWriter writer, JakartaPDFProxyServlet servlet) {
            this.reader = reader;
            this.writer = writer;
            this.servlet = servlet;
        }
        public void handleMetaTag(final String name, final String value) throws SAXException {
            try {
                servlet.metaTag(reader, writer, name, value);
            } catch (Exception e) {
                // MetaHandler may only throw SAXException, so other exceptions are wrapped here
                // and unwrapped again in getResponse.
                throw new SAXException(e);
            }
        }
    }

    /**
     * Handles any &lt;META&gt; tags discovered in the document being converted. By default this method
     * looks for special values of <code>name</code> to set the relevant HTTP headers.
     * <table><caption>Supported META tags</caption>
     * <tr><td valign="top" nowrap><code>name</code></td><td valign="top" nowrap>Servlet-FileName</td>
     *     <td>Set the file name of a downloaded file</td></tr>
     * <tr><td valign="top" nowrap><code>name</code></td><td valign="top" nowrap>Servlet-Cache</td>
     *     <td>Set the cache lifetime, e.g. "1d12h"</td></tr>
     * <tr><td valign="top" nowrap><code>HTTP-<i>header</i></code></td><td valign="top" nowrap>Anything starting with <i>HTTP-</i>, strip the <i>HTTP-</i> portion</td>
     *     <td>Set a custom HTTP header</td></tr>
     * <tr><td valign="top" nowrap><i>anything</i></TD><td valign="top" nowrap>Everything else</td>
     *     <td>Ignored</td></tr>
     * </table>
     * @param in the proxied response
     * @param out the response that is being built
     * @param name the name 
     * @param value the value
     */
    public void metaTag(JakartaHttpResponseReader in, JakartaHttpResponseWriter out, String name, String value) throws ServletException, IOException {
        // The prefix test ignores case. substring(5) drops the five characters "HTTP-" and keeps
        // the rest as written, so "http-Expires" sets the "Expires" header.
        if (name.toUpperCase().startsWith("HTTP-"))
            out.setHeader(name.substring(5), value);
        else if (name.equalsIgnoreCase("Servlet-FileName"))
            out.setHeader("Content-Disposition", "attachment; filename=\"" + value + "\"");
        else if (name.equalsIgnoreCase("Servlet-Cache")) {
            // Cache lifetime in seconds, summed from number-and-unit pairs using d=86400, h=3600,
            // m=60 and s=1. For example "1d12h" gives 86400 + 12*3600 = 129600.
            int cc = 0, n = 0, i=0, mult[] = new int[] { 86400, 3600, 60, 1 };
            // A value ending in a digit counts as seconds, so "90" becomes "90s" and "1h30"
            // becomes 3600 + 30 = 3630.
            if (value.length()>0 && Character.isDigit(value.charAt(value.length()-1)))
                value += "s";
            try {
                for (;i<value.length();i++) {
                    int idx;
                    // Each unit letter ends a number that starts just after the previous unit. Any
                    // characters after the last unit letter are ignored.
                    if ((idx = "dhms".indexOf(value.charAt(i)))>=0) {
                        cc += Integer.parseInt(value.substring(n,i))*mult[idx];
                        n = i + 1;
                    }
                }
            } catch (NumberFormatException e) {
                // Any malformed number gives max-age=0 rather than a partly summed value.
                cc = 0;
            }
            out.setHeader("X-Proxy-Cache-Control", "max-age="+cc);
            out.setHeader("Cache-Control", "max-age="+cc);
        }
    }

    /**
     * Report a warning message. The default implementation prints the message to system err, and 
     * throws the original exception.
     */
    public void warning(SAXParseException e) throws SAXException {
        // SAX reports a negative line number when the location is unknown. Because this method
        // rethrows, a warning also stops the parse.
        System.err.println("PDF WARNING" + (e.getLineNumber()>=0 ? (" AT " + e.getSystemId() + " line " + e.getLineNumber()) : "") + ": " + e.getMessage());
        throw e;
    }

    /**
     * Report an error message. The default implementation prints the message to system err, and 
     * throws the original exception.
     */
    public void error(SAXParseException e) throws SAXException {
        System.err.println("PDF ERROR" + (e.getLineNumber()>=0 ? (" AT " + e.getSystemId() + " line " + e.getLineNumber()) : "") + ": " + e.getMessage());
        throw e;
    }

    /**
     * Report a fatal error message. The default implementation prints the message to system err, and 
     * throws the original exception.
     */
    public void fatalError(SAXParseException e) throws SAXException {
        System.err.println("PDF FATAL ERROR" + (e.getLineNumber()>=0 ? (" AT " + e.getSystemId() + " line " + e.getLineNumber()) : "") + ": " + e.getMessage());
        throw e;
    }

    /**
     * Initialize the parser prior to parsing. The default implementation does nothing.
     */
    public void initParser(ReportParser pp) {
    }

    /**
     * Modify the PDF object prior to generating the output file. The default implementation does nothing.
     */
    public void modifyPDF(PDF pdf) {
    }

    /**
     * Examine a request object, and return the URL to proxy (return <code>null</code> 
     * if you want the request to be handled directly by the servlet).
     */ 
    public abstract String getProxyURL(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
