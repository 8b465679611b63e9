/*
 * Sends one HTTP/1.0 request over a plain or TLS socket, reads the response head byte by byte, and
 * hands the still-open stream to an HttpResponseReader positioned at the body. Request headers sit
 * in a map from canonical name to a list of values, which the header setters fill and sendRequest
 * writes out. getResponse calls sendRequest and, while redirects are enabled, resolves each
 * Location against the current URL and sends again to the new target. A URL must be set before
 * getResponse, and the socket field carries the connection between calls until close or the next
 * redirect hop. Response header values are split on commas unless they are cookies or look like
 * dates.
 */
package org.galteza.report;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.galteza.util.TimedSocket;

class HttpRequestWriter {

    /**
     * No method in the class changes these, so every request line uses GET and HTTP/1.0.
     */
    private String method = "GET";
    private String version = "HTTP/1.0";
    /**
     * currentUrl follows redirects, while originalUrl keeps what setURL received and is what
     * getURL reports.
     */
    private URL currentUrl;
    private URL originalUrl;
    /**
     * Keys are canonical header names and values are Lists of Strings; because this is a HashMap,
     * the order in which different names are written is unspecified.
     */
    private Map headers;
    /**
     * Null before the first request, after close, and during each redirect hop.
     */
    private Socket socket;
    private boolean followRedirects;
    /**
     * One formatter shared by every instance; SimpleDateFormat is not thread-safe, so the date
     * setters format only while holding its lock, and append " GMT" themselves.
     */
    private final static DateFormat dateFormat;
    static {
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    public HttpRequestWriter(String url) throws IOException {
        this();
        setURL(url);
    }

    private HttpRequestWriter() {
        headers = new HashMap();
        // Redirects are followed unless a caller turns them off.
        setFollowRedirects(true);
    }

    /**
     * Copies every value of every header from the reader; if its URL cannot be parsed, no URL is
     * set and setURL must be called before getResponse.
     */
    public HttpRequestWriter(HttpRequestReader hrr) throws IOException {
    	this();
        Iterator it = hrr.getHeaderNames();
        while (it.hasNext()) {
    		String header = (String)it.next();
    		Iterator it2 = hrr.getHeaders(header);
    		while (it2.hasNext()) {
    			addHeader(header, (String)it2.next());
    		}
    	}
    	try {
    		setURL(hrr.getURL());
    	} catch (MalformedURLException e) {
    	}
    }

    public void setURL(String url) throws IOException {
        URL u = new URL(url);
        if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
            throw new MalformedURLException("Invalid protocol '" + u.getProtocol() + "'");
        }
        originalUrl = u;
        currentUrl = u;
        setHeader("Host", u.getHost() + (u.getPort() > 0 ? (":" + u.getPort()) : ""));
    }

    public void setFollowRedirects(boolean follow) {
        followRedirects = follow;
    }

    public HttpResponseReader getResponse() throws IOException {
        return getResponse(30000);
    }

    public HttpResponseReader getResponse(int timeoutMillis) throws IOException {
        HttpResponseReader hrr = sendRequest(timeoutMillis); 
        Set visited = new HashSet();
        visited.add(currentUrl.toString());
        // The visited set ends redirect cycles, e.g. A to B to A stops at the second A and returns
        // B's redirect response; a non-http(s) Location also ends the loop and returns the 3xx
        // response.
        while (followRedirects && isRedirectStatus(hrr.getStatus())) {
            URL next = new URL(currentUrl, hrr.getHeader("Location"));
            if (!"http".equals(next.getProtocol()) && !"https".equals(next.getProtocol())) {
                break;
            }
            if (!visited.add(next.toString())) {
                break;
            }
            if (!next.getHost().equalsIgnoreCase(currentUrl.getHost()) || next.getPort() != currentUrl.getPort()
                    || !next.getProtocol().equals(currentUrl.getProtocol())) {
                clearHeader("Authorization");
                clearHeader("Proxy-Authorization");
                clearHeader("Cookie");
                clearHeader("Cookie2");
            }
            currentUrl = next;
            setHeader("Host", next.getHost() + (next.getPort() > 0 ? (":" + next.getPort()) : ""));
            // With socket null, sendRequest opens a fresh connection for the next hop.
            socket.close();
            socket = null;
            hrr = sendRequest(timeoutMillis); 
        }
        return hrr;
    }

    private boolean isRedirectStatus(int status) {
        // 300 and 304 are not treated as redirects, so those responses go back to the caller.
        return status == 301 || status == 302 || status == 303 || status == 305 || status == 307;
    }
    
    private HttpResponseReader sendRequest(int timeoutMillis) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        
        int port = currentUrl.getPort();
        // getPort is -1 when the URL has no explicit port, so the scheme's default is used.
        if (port < 0) {
            port = "https".equals(currentUrl.getProtocol()) ? 443 : 80;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(currentUrl.getHost());
        } catch (UnknownHostException e) {
            // Lookup failure is reported as MalformedURLException so a bad host surfaces like a
            // bad URL.
            throw new MalformedURLException("Unknown host: " + currentUrl.getHost());
        }
        // A new connection is made when none exists or the open one points at another address or
        // port; the old one is closed first.
        if (socket == null || socket.getInetAddress() != address || socket.getPort() != port) {
            if (socket != null) 
                socket.close();
            try {
                socket = TimedSocket.getSocket(address, port, timeoutMillis);
                if ("https".equals(currentUrl.getProtocol())) {
                    // TLS is layered over the already connected timed socket; autoClose true means
                    // closing ssl also closes the plain socket, and the HTTPS identification
                    // algorithm makes the handshake check the certificate against the host name.
                    SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, currentUrl.getHost(), port, true);
                    SSLParameters params = ssl.getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    ssl.setSSLParameters(params);
                    socket = ssl;
                }
                // The connect timeout is reused as the read timeout for the response.
                socket.setSoTimeout(timeoutMillis);
                socket.setTcpNoDelay(true);
            } catch (SecurityException e) {
                throw new MalformedURLException("Security exception for host: " + currentUrl.getHost());
            } catch (IOException e) {
                System.err.println("Requested URL was \"" + currentUrl + "\"");
                throw (IOException)e.fillInStackTrace();
            }
        }
        out = socket.getOutputStream();

        // getFile includes any query, e.g. "/a?b=1"; an empty path is sent as "/".
        out.write((
            method + " " + 
            (currentUrl.getFile().equals("") ? "/" : currentUrl.getFile()) + " " + 
            version + "\r\n"
        ).getBytes("ISO-8859-1"));

        for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            // Each Cookie value gets its own header line; other names join their values, e.g.
            // Accept values "a" and "b" become "Accept: a, b".
            if (key.equals("Cookie") || key.equals("Cookie2")) {
                for (Iterator i2 = ((List)headers.get(key)).iterator(); i2.hasNext(); ) {
                    out.write((key + ": " + (String)i2.next() + "\r\n").getBytes("ISO-8859-1"));
                }
            } else {
                String s = "";
                for (Iterator i2 = ((List)headers.get(key)).iterator(); i2.hasNext(); ) {
                    s += (String)i2.next();
                    if (i2.hasNext()) {
                        s += ", ";
                    }
                }
                out.write((key + ": " + s + "\r\n").getBytes("ISO-8859-1"));
            }
        }
        // The blank line ends the request head; no body is written.
        out.write("\r\n".getBytes("ISO-8859-1"));
        out.flush();

        HttpResponseReader hrr = null;
        in = socket.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int n;
        int lastn = -1;
        // Reading one byte at a time stops exactly after the head, leaving the body unread in the
        // stream; dropping every CR turns "\r\n\r\n" into "\n\n", which ends the loop.
        while ((n = in.read()) >= 0) {
            if (n != '\r') {
                baos.write(n);
                if (n == '\n' && lastn == '\n')
                    break;
                lastn = n;
            }
        }
        // ISO-8859-1 maps each byte to one char, so any byte value survives decoding.
        BufferedReader br = new BufferedReader(new StringReader(new String(baos.toByteArray(), "ISO-8859-1")));
        String line = br.readLine();
        if (line == null || !line.startsWith("HTTP/")) {
            throw new IOException("Not an HTTP response");
        }
        hrr = new HttpResponseReader();
        // For "HTTP/1.1 404 Not Found" the version is "HTTP/1.1", the status 404 and the reason
        // "Not Found".
        hrr.setup(this, currentUrl, line.substring(0, line.indexOf(' ')));
        line = line.substring(line.indexOf(' ') + 1);
        hrr.setStatus(Integer.parseInt(line.substring(0, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1));
        while ((line = br.readLine()) != null && line.length() > 0) {
            // colpos moves past the colon and then past spaces and tabs, e.g. "Content-Type:
            // text/html" gives value "text/html".
            int colpos = line.indexOf(':');
            String name = line.substring(0, colpos++);
            while (true) { 
                // ignore pad spaces
                if (colpos >= line.length() || (line.charAt(colpos) != ' ' && line.charAt(colpos) != '\t')) {
                    break;
                }
                colpos++;
            }
            String value = line.substring(colpos);
            // Each split element is stored as a separate value of the same header.
            List list = splitHeaderValue(value, isSplittableHeader(name, value));
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                hrr.addHeader(name, (String)i.next());
            }
        }
        // The stream now begins at the response body.
        hrr.setInputStream(in);
        return hrr;
    }

    /**
     * Headers that may have comma delimited elements in content
     */
    private boolean isSplittableHeader(String attr, String value) {
        if (attr.equalsIgnoreCase("Cookie")) {
            return false;
        }
        if (attr.equalsIgnoreCase("Set-Cookie")) {
            return false;
        }
        // An HTTP date such as "Mon, 01 Jan ..." has its first comma at index 3, and splitting it
        // there would break the date into pieces.
        if (value.indexOf(',') == 3) {
            // If the value starts with a day-of-week, it's a date
            if (value.startsWith("Mon")) {
                return false;
            }
            if (value.startsWith("Tue")) {
                return false;
            }
            if (value.startsWith("Wed")) {
                return false;
            }
            if (value.startsWith("Thu")) {
                return false;
            }
            if (value.startsWith("Fri")) {
                return false;
            }
            if (value.startsWith("Sat")) {
                return false;
            }
            if (value.startsWith("Sun")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Commas inside double quotes do not split, and a backslash skips the next quoted char, e.g.
     * a, "b,c", d gives [a] ["b,c"] [d]; the last piece is always added, so "a," gives [a] and
     * [""].
     */
    private List splitHeaderValue(String value, boolean splittable) {
        List returns = new ArrayList();
        if (!splittable) {
            // Value must not be split on commas, keep it whole
            returns.add(value);
        } else {
            int pos = 0;
            for (int i = 0; i < value.length(); i++) {
        		// Need to ignore quotes 
        		if (value.charAt(i) == '"') {
        			for (int j = i+1; j < value.length(); j++) {
        				if (value.charAt(j) == '"') {
        					i = j;
        					break;
        				} else if (value.charAt(j) == '\\') { 
        					j++;
        				}
        			}
        		} else if (value.charAt(i) == ',') {
        			returns.add(value.substring(pos, i));
        			// Whitespace after a comma is skipped; i-- offsets the loop's i++ so the char
        			// at pos is examined next.
        			for (++i; i < value.length() && (value.charAt(i)==' ' || value.charAt(i)=='\t'); i++)
        				;
        			pos = i;
        			i--;
        		}
            }
            returns.add(value.substring(pos, value.length()));
        }
        return returns;
    }

    public String getURL() {
        return originalUrl.toString();
    }
    
    /**
     * Any exception, including when no socket is open, is ignored.
     */
    public void close() {
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
        }
    }
    
    @Override
    public void finalize() {
        close();
    }

    /**
     * All headers are stored in "HTTP/Canonical" form eg "CONTENT-language" is stored as "Content-Language"
     * Headers are case-insensitive
     */
    private String normalizeHeaderName(String name) {
        // Lowercases everything, then uppercases the first char and each char after a hyphen; the
        // loop stops before the last char, so a trailing hyphen has nothing to uppercase.
        StringBuffer sb = new StringBuffer(name.toLowerCase());
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        for (int i=1; i < sb.length() - 1; ) {
            if (sb.charAt(i++) == '-') {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Set a header, clearing any previous headers of the same name
     */
    public void setHeader(String name, String value) {
        String normalized = normalizeHeaderName(name);
        List list = new LinkedList();
        // Replaces any earlier values of this name with a single-value list.
        list.add(value);
        headers.put(normalized, list);
    }
    
    /**
     * Get the value of an an arbitrary header
     */
    public String getHeader(String name) {
        name = normalizeHeaderName(name);
        // Only the first value is returned when a header has several.
        if (containsHeader(name))
            return (String)((List)headers.get(name)).get(0);
        return null;
    }

    /**
     * Add a header
     */
    public void addHeader(String name, String value) {
        name = normalizeHeaderName(name);
        // Values accumulate in call order and are later joined, or written one line each for
        // cookies.
        if (containsHeader(name))
            ((List)headers.get(name)).add(value);
        else {
            List list = new LinkedList();
            list.add(value);
            headers.put(name, list);
        }
    }
    
    /**
     * Clear a header
     */
    public void clearHeader(String name) {
        name = normalizeHeaderName(name);
        headers.remove(name);
    }

    /**
     * Returns true if the header already exists
     */
    public boolean containsHeader(String name) {
        return headers.containsKey(normalizeHeaderName(name));
    }
    
    /**
     * Set a header, specifying a date value
     */
    public void setDateHeader(String name, long date) {
        // The shared formatter is used only while holding its lock.
        synchronized (dateFormat) {
            setHeader(name, dateFormat.format(new Date(date)) + " GMT");
        }
    }

    /**
     * Add a header, specifying a date value
     */
    public void addDateHeader(String name, long date) {
        synchronized (dateFormat) {
            addHeader(name, dateFormat.format(new Date(date)) + " GMT");
        }
    }

    /**
     * Add a header with an integer value
     */
    public void addIntHeader(String name, int i) {
        // The integer is stored as its decimal string, e.g. 42 becomes "42".
        addHeader(name, ""+i);
    }

    /**
     * Set a header with an integer value
     */
    public void setIntHeader(String name, int i) {
        setHeader(name, ""+i);
    }
    
}
