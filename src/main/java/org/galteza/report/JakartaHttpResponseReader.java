/*
 * Holds one HTTP response: the status line, the headers and the body stream, all filled in through
 * package-private setters and read back through public getters. Headers are kept as a list of
 * values per name, so a repeated header keeps every value. Lookups try the exact name first and
 * then compare names case-insensitively. A text Content-Type sets the charset used when the body
 * is wrapped as a reader. The body can be taken as a raw stream or as a reader but not both, and
 * close shuts both.
 */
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

/*
 * The class that reads the response from an HTTP request
 */
class JakartaHttpResponseReader {

    /**
     * Maps each header name, in the case it was received, to a LinkedList of its values in arrival
     * order.
     */
    private Map headers = new HashMap();
    private int status;
    // 0 = nothing read yet, 1 = reader handed out, 2 = input stream handed out
    private int readState;
    private String statusMessage;
    /**
     * Charset used by getReader unless addHeader finds a text Content-Type that names another.
     */
    private String charset = "ISO-8859-1";
    private String protocol;

    private InputStream inputStream;
    private BufferedReader reader;

    /**
     * Both patterns are read in GMT. SimpleDateFormat is not thread-safe, so getDateHeader locks
     * each shared formatter while parsing.
     */
    private static final DateFormat rfc1123DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static final DateFormat rfc850DateFormat = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss", Locale.US);

    static {
        rfc1123DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        rfc850DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private JakartaHttpRequestWriter requestWriter;
    private URL url;

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getURL() {
        return url.toString();
    }

    /**
     * Gives an empty iterator, never null, when the header is absent.
     */
    public Iterator getHeaders(String name) {
        List list = values(name);
        if (list == null) {
            list = new LinkedList();
        }
        return list.iterator();
    }

    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }

    /**
     * Only the first value of a repeated header is returned.
     */
    public String getHeader(String name) {
        List list = values(name);
        if (list == null || list.size() < 1) {
            return null;
        }
        return (String)list.get(0);
    }

    /**
     * Return the values of the named header, or null. Header names are case-insensitive, so a name
     * received in another case is found too.
     */
    private List values(String name) {
        List list = (List)headers.get(name);
        // The loop runs only while nothing is found, so an exact-case match skips the scan. If
        // several names differ only in case, the first one in HashMap iteration order wins.
        for (Iterator it = headers.keySet().iterator(); list == null && it.hasNext();) {
            String n = (String)it.next();
            if (n.equalsIgnoreCase(name)) {
                list = (List)headers.get(n);
            }
        }
        return list;
    }

    /**
     * A missing header gives -1, and a non-numeric value throws NumberFormatException.
     */
    public int getIntHeader(String name) throws NumberFormatException {
        String header = getHeader(name);
        if (header == null) {
            return -1;
        }
        return Integer.parseInt(header);
    }

    /**
     * Tries the RFC 1123 pattern, then the RFC 850 pattern, and throws IllegalArgumentException if
     * both fail. "Sun, 06 Nov 1994 08:49:37 GMT" matches the first pattern, and the trailing zone
     * text is left unparsed. A missing header gives -1.
     */
    public long getDateHeader(String name) {
        String header = getHeader(name);
        if (header == null) {
            return -1;
        }
        Date date = null;
        try {
            synchronized (rfc1123DateFormat) {
                date = rfc1123DateFormat.parse(header);
            }
        } catch (Exception e) {
            try {
                synchronized (rfc850DateFormat) {
                    date = rfc850DateFormat.parse(header);
                }
            } catch (Exception e2) {
                throw new IllegalArgumentException("Invalid date header \"" + header + "\"");
            }
        }
        return date.getTime();
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public InputStream getInputStream() {
        if (readState == 1) {
            throw new IllegalStateException("Can't call getInputStream() after getReader()");
        }
        // Fixes the body mode as a stream, so a later getReader call throws.
        readState = 2;
        return inputStream;
    }

    public BufferedReader getReader() throws UnsupportedEncodingException {
        if (readState == 2) {
            throw new IllegalStateException("Can't call getReader() after getInputStream()");
        }
        // Later calls return the same reader, so the charset is fixed at the first call and
        // headers added after it do not change decoding.
        if (reader == null) {
            readState = 1;
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        }
        return reader;
    }

    public void close() {
        // Any exception while closing is ignored. If one is thrown, the fields keep their
        // references.
        try {
            if (reader != null) {
                reader.close();
            }
            inputStream.close();
            inputStream = null;
            reader = null;
        } catch (Exception e) {
        }
    }

    /**
     * Releases the stream if the object is collected without an explicit close.
     */
    @Override
    public void finalize() {
        close();
    }

    public JakartaHttpRequestWriter getRequestWriter() {
        return requestWriter;
    }

    /**
     * Records the request writer, URL and protocol that produced this response.
     */
    void setRequest(JakartaHttpRequestWriter requestWriter, URL url, String protocol) {
        this.requestWriter = requestWriter;
        this.protocol = protocol;
        this.url = url;
    }

    void addHeader(String name, String value) {
        if (headers.get(name) == null) {
            headers.put(name, new LinkedList());
        }
        ((List)headers.get(name)).add(value);
        // Only text/ types change the charset. It is taken up to the next ';', without surrounding
        // quotes, so "text/html; charset=UTF-8" gives "UTF-8".
        if (name.equalsIgnoreCase("Content-Type") && value.startsWith("text/")) {
            // The +8 skips the text "charset=" so that parsing starts at the value.
            if (value.indexOf("charset=") > 0) {
                charset = HttpResponseReader.parameterValue(value, value.indexOf("charset=")+8);
            }
        }
    }

    void setStatus(int status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
