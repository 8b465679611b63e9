package org.galteza.report;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Wrap an HTTP Response
 */
class HttpResponseReader {

    /**
     * Maps each header name to a list of its values in arrival order. Lookups use the exact name
     * given, because HashMap keys are case-sensitive.
     */
    private Map headers = new HashMap();
    private String statusMessage, protocol;
	private InputStream inputStream;
    private BufferedReader reader;
    /**
     * Used by getReader(). addHeader() replaces it when a textual Content-Type carries a
     * "charset=" parameter.
     */
    private String charset = "ISO-8859-1";
    private URL url;
    private int statusCode, bodyState; // 0=none, 1=reader, 2=inputStream
    private HttpRequestWriter requestWriter;

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are locked around each parse.
     * Neither pattern reads a zone field, so the zone is fixed to GMT and a trailing " GMT" is
     * simply left unparsed.
     */
    private static final DateFormat rfc1123Format, rfc850Format;
    static {
        rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        rfc850Format = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss", Locale.US);
        rfc850Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Get the status (response) code
     */
    public int getStatus() {
        return statusCode;
    }

    /**
     * Get the status message
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Get the HTTP protocol version
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Get the URL that was retrieved
     */
    public String getURL() {
        return url.toString();
    }

    /**
     * Return an Iterator containing the headers with this name
     */
    public Iterator getHeaders(String name) {
        List list = values(name);
        if (list==null)
            list = new LinkedList();
        return list.iterator();
    }

    /**
     * Return an Iterator containing the header names in this Response
     */
    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }

    /**
     * Return the first value of the named HTTP Header in the response (e.g. <CODE>content-type</CODE>),
     * or null if there is none
     */
    public String getHeader(String name) {
        List list = values(name);
        if (list!=null && list.size()>0)
            return (String)list.get(0);
        else
            return null;
    }

    /**
     * Return the values of the named header, or null. Header names are case-insensitive, so a name
     * received in another case is found too.
     */
    private List values(String name) {
        List list = (List)headers.get(name);
        for (Iterator it = headers.keySet().iterator(); list==null && it.hasNext(); ) {
            String n = (String)it.next();
            if (n.equalsIgnoreCase(name))
                list = (List)headers.get(n);
        }
        return list;
    }

    /**
     * Return an integer value for the header
     * @throws NumberFormatException if the header value can't be parsed into an integer
     * @return -1 if the header is missing
     */
    public int getIntHeader(String name) throws NumberFormatException {
        String value = getHeader(name);
        if (value==null)
            return -1;
        return Integer.parseInt(value);
    }

    /**
     * Return a long value for the header
     */
    public long getDateHeader(String name) {
        // Returns milliseconds since the epoch, or -1 if the header is missing. Tries the RFC 1123
        // form first, then RFC 850, and throws IllegalArgumentException if neither parses.
        String date = getHeader(name);
        if (date==null)
            return -1;
        
        Date d = null;
        // A failed parse is swallowed so the next format gets a try; only the final null check
        // reports the error.
        try {
            synchronized (rfc1123Format) {
                d = rfc1123Format.parse(date);
            }
        } catch (Exception e) {
        }
        if (d==null) {
            try {
                synchronized (rfc850Format) {
                    d = rfc850Format.parse(date);
                }
            } catch (Exception e) {
            }
        }
        if (d==null) {
            throw new IllegalArgumentException("Invalid date header \""+date+"\"");
        }
        return d.getTime();
    }

    /**
     * Return the value of the Content-Type header
     */
    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * Get an InputStream (which you must (eventually) close), used to read
     * the contents of the response. You must call this <b>or</b> <code>getReader()</code>;
     * once you call one, calls to the other fail
     */
    public InputStream getInputStream() {
        // Repeated calls return the same stream.
        if (bodyState==1)
            throw new IllegalStateException("Can't call getInputStream() after getReader()");
        bodyState = 2;
        return inputStream;
    }

    /**
     * Get an <code>BufferedReader</code> (which you must (eventually) close), used to read
     * the contents of the response. This will use the charset taken from a textual
     * Content-Type header, or ISO-8859-1 if none. You must call this <b>or</b> <code>getInputStream()</code>;
     * once you call one, calls to the other fail
     */	
    public BufferedReader getReader() throws UnsupportedEncodingException {
        if (bodyState==2)
            throw new IllegalStateException("Can't call getReader() after getInputStream()");
        // The reader is built once and the same instance is returned on later calls.
        if (reader==null) {
            bodyState = 1;
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        }
        return reader;
    }
    
    /**
     * Close the Reader. 
     */
    public void close() {
        // Exceptions are swallowed so that a second close (stream already null) or the finalizer
        // never throws.
        try {
            if (reader!=null)
                reader.close();
            inputStream.close();
            inputStream = null;
            reader = null;
        } catch (Exception e) {
        }
    }
    
    /**
     * Releases the stream if the caller never closed it.
     */
    public void finalize() {
        close();
    }
    
    /**
     * Get the <code>HttpRequestWriter</code> associated with this response.
     */
    public HttpRequestWriter getRequestWriter() {
        return requestWriter;
    }

    /**
     * Set the request writer, URL and protocol of this response
     */
    void setup(HttpRequestWriter requestWriter, URL url, String protocol) {
        this.requestWriter = requestWriter;
        this.protocol = protocol;
        this.url = url;
    }

    /**
     * Add a header to the Response, taking the charset from a textual Content-Type header
     */
    void addHeader(String name, String value) {
        // A repeated header keeps every value, and getHeader() returns the first.
        if (headers.get(name)==null)
            headers.put(name, new LinkedList());
        ((List)headers.get(name)).add(value);
        // "charset=" must come after the media type, and its value is taken up to the next ';',
        // without surrounding quotes. For
        // example, "text/html; charset=UTF-8" gives "UTF-8". A later matching header overrides an
        // earlier one.
        if (name.equalsIgnoreCase("Content-Type") && value.startsWith("text/") && value.indexOf("charset=")>0) {
            charset = parameterValue(value, value.indexOf("charset=")+8);
        }
    }

    /**
     * Return the value of a header parameter that starts at from: up to the next ';', trimmed and
     * without surrounding quotes.
     */
    static String parameterValue(String value, int from) {
        String v = value.substring(from);
        if (v.indexOf(';')>=0)
            v = v.substring(0, v.indexOf(';'));
        v = v.trim();
        if (v.length()>1 && v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length()-1);
        return v;
    }

    /**
     * Set the status code and message
     */
    void setStatus(int status, String message) {
        statusCode = status;
        statusMessage = message;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
}
