/*
 * Builds an HTTP/1.0 request, sends it over a plain or TLS socket and parses the response status
 * line and headers into a JakartaHttpResponseReader, following redirects when enabled. Request
 * headers live in one map from normalized name to a list of values, which the setters, the copying
 * constructor and sendRequest all share. setURL must run before getResponse because it fixes the
 * target URL and Host header. getResponse calls sendRequest once, then resends for each redirect
 * with the Host header updated. The body stream is handed to the response unread, so the socket
 * stays open until close.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.galteza.util.TimedSocket;

/**
 * Generates an HTTP request.
 */
class JakartaHttpRequestWriter {

  private String method="GET";
  private String protocol="HTTP/1.0";
  /**
   * The URL actually requested; redirects move it, while url keeps the address given to setURL and
   * returned by getURL.
   */
  private URL currentUrl;
  private URL url;
  /**
   * Keys are normalized names such as "Content-Type" and values are Lists of Strings; HashMap
   * gives no fixed order for the header lines written out.
   */
  private Map headers=new HashMap();
  private Socket socket;
  private boolean followRedirects;
  /**
   * Formats without a zone, so callers append " GMT"; SimpleDateFormat is not thread-safe, hence
   * the synchronized blocks around its use.
   */
  private static final DateFormat dateFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
  static {
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  public JakartaHttpRequestWriter(String url) throws IOException {
    this();
    setURL(url);
  }
  
  private JakartaHttpRequestWriter() {
    setFollowRedirects(true);
  }
  
  /**
   * Copies every header value from the reader; setURL runs afterwards, so its Host replaces any
   * copied Host, and a bad URL is ignored, leaving url and currentUrl null.
   */
  public JakartaHttpRequestWriter(JakartaHttpRequestReader request) throws IOException { 
    this();
    for (Iterator i=request.getHeaderNames(); i.hasNext(); ) {
      String name=(String)i.next();
      for (Iterator j=request.getHeaders(name); j.hasNext(); ) {
        addHeader(name, (String)j.next());
      }
    }
    try {
      setURL(request.getURL());
    }
    catch (MalformedURLException e) {}
  }

  public void setURL(String url) throws IOException {
    URL u=new URL(url);
    if (!("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))) {
      throw new MalformedURLException("Invalid protocol '"+u.getProtocol()+"'");
    }
    this.url=u;
    this.currentUrl=u;
    setHeader("Host", u.getHost()+(u.getPort()>0? ":"+u.getPort() : ""));
  }
  
  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public JakartaHttpResponseReader getResponse() throws IOException {
    return getResponse(30000); // 30 second default timeout
  }

  /**
   * Each hop records the current URL in visited, so A to B to A fails when A comes up again as a
   * target.
   */
  public JakartaHttpResponseReader getResponse(int timeoutms) throws IOException {
    JakartaHttpResponseReader r = sendRequest(timeoutms);
    List visited=new ArrayList();
    while (followRedirects && isRedirectStatus(r.getStatus())) {
      // A relative Location such as "/next" resolves against the current URL.
      URL next=new URL(currentUrl, r.getHeader("Location"));
      visited.add(currentUrl.toString());
      if (visited.contains(next.toString())) {
        throw new IOException("Redirect loop at "+next);
      }
      if (!("http".equals(next.getProtocol()) || "https".equals(next.getProtocol()))) {
        throw new MalformedURLException("Invalid protocol '"+next.getProtocol()+"'");
      }
      // Credential headers are dropped when scheme, host or effective port change, so they are not
      // sent to another origin.
      if (!isSameOrigin(currentUrl, next)) {
        clearHeader("Authorization");
        clearHeader("Cookie");
        clearHeader("Cookie2");
      }
      currentUrl=next;
      setHeader("Host", next.getHost()+(next.getPort()>0? ":"+next.getPort() : ""));
      // Closing and nulling the socket makes sendRequest open a new connection for the next hop.
      socket.close();
      socket=null;
      r=sendRequest(timeoutms);
    }
    return r;
  }


  private boolean isRedirectStatus(int status) {
    return status==301 || status==302 || status==303 || status==305 || status==307;
  }

  private boolean isSameOrigin(URL a, URL b) {
    int pa=a.getPort()<0 ? a.getDefaultPort() : a.getPort();
    int pb=b.getPort()<0 ? b.getDefaultPort() : b.getPort();
    return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) && pa==pb;
  }

  
  private JakartaHttpResponseReader sendRequest(int timeoutms) throws IOException {
    InputStream in=null;
    int port=currentUrl.getPort();
    
    if (port < 0) {
        port=currentUrl.getDefaultPort();
    }
    InetAddress address;
    try {
        address = InetAddress.getByName(currentUrl.getHost());
    }
    catch (UnknownHostException e) {
        throw new MalformedURLException("Unknown host: " + currentUrl.getHost());
    }
    if (socket == null || (socket.getInetAddress() != address) || (socket.getPort() != port)) {
        if (socket != null) {
        	socket.close();
        }
        try {
        	socket = TimedSocket.getSocket(address, port, timeoutms);
        	if ("https".equals(currentUrl.getProtocol())) {
        	  // TLS is layered over the already connected timed socket; the true flag makes
        	  // closing the TLS socket close the underlying one.
        	  SSLSocket ssl=(SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, currentUrl.getHost(), port, true);
        	  SSLParameters params=ssl.getSSLParameters();
        	  // Turns on host name checking of the server certificate against the requested host.
        	  params.setEndpointIdentificationAlgorithm("HTTPS");
        	  ssl.setSSLParameters(params);
        	  socket=ssl;
        	}
        	socket.setSoTimeout(timeoutms);
        	socket.setTcpNoDelay(true);
        }
        catch (SecurityException e) {
            throw new MalformedURLException("Security exception for host: "+currentUrl.getHost());
        }
        catch (IOException e) {
        	System.err.println("Requested URL was \""+currentUrl+"\"");
            // fillInStackTrace resets the rethrown exception's trace to this point.
            throw (IOException)e.fillInStackTrace();
        }
    }

    OutputStream out;
    out=socket.getOutputStream();
    out.write((method+" "+(currentUrl.getFile().equals("")? "/" : currentUrl.getFile())+" "+protocol+"\r\n").getBytes("ISO-8859-1"));
    for (Iterator i=headers.keySet().iterator(); i.hasNext(); ) {
      String name=(String)i.next();
      // Cookie values each get their own header line, while other repeated values are joined as
      // "a, b".
      if (name.equals("Cookie") || name.equals("Cookie2")) { // Output on separate lines
        for (Iterator j=((List)headers.get(name)).iterator(); j.hasNext(); ) {
          out.write((name+": "+j.next()+"\r\n").getBytes("ISO-8859-1"));
        }          
      }
      else {
        String value="";
        for (Iterator j=((List)headers.get(name)).iterator(); j.hasNext(); ) {
          value+=j.next();
          if (j.hasNext()) {
            value+=", ";
          }
        }
        out.write((name+": "+value+"\r\n").getBytes("ISO-8859-1"));
      }
    }
    out.write("\r\n".getBytes("ISO-8859-1"));
    out.flush();
  
    // Read the response
    
    in = socket.getInputStream();
    BufferedReader r=null;
    {
      ByteArrayOutputStream responseHeaders=new ByteArrayOutputStream();
      int prevc=-1;
      // Reads one byte at a time and stops at the blank line, so no body bytes are consumed and
      // the stream is left at the start of the body.
      for (int c=in.read() ; c>=0; c=in.read()) {
        if (c=='\r') { // Carriage returns are skipped and do not count as the previous character
          continue;
        }
        responseHeaders.write(c);
        // For "...\r\n\r\n" the carriage returns are skipped, leaving two adjacent newlines that
        // end the header block.
        if (c=='\n' && prevc=='\n') { // Last header
          break;
        }
        prevc=c;
      }
      r=new BufferedReader(new StringReader(new String(responseHeaders.toByteArray(), "ISO-8859-1")));
    }
    
    // Read the status line
    JakartaHttpResponseReader response=new JakartaHttpResponseReader();
    {
      String line=r.readLine();
      // "HTTP/1.1 200 OK" yields version "HTTP/1.1", status 200 and reason "OK".
      if (line!=null && line.startsWith("HTTP/")) {   // ie. 'HTTP/1.0'
        response.setRequest(this, currentUrl, line.substring(0, line.indexOf(' ')));
        line=line.substring(line.indexOf(' ')+1);
        response.setStatus(Integer.parseInt(line.substring(0, line.indexOf(' '))), line.substring(line.indexOf(' ')+1));
      }
      else { 
        throw new IOException("Not an HTTP response");
      }
    }

    {
      String line;
      while ((line=r.readLine())!=null && line.length()>0) {
        int i=line.indexOf(':');
        String name=line.substring(0, i++);
        // Spaces and tabs after the colon are skipped, so "X:  \tv" gives the value "v".
        while (i<line.length() && (line.charAt(i)==' ' || line.charAt(i)=='\t')) {
          i++;
        }
        String value=line.substring(i);
        for (Iterator j=splitHeaderValues(value, shouldSplitValue(name, value)).iterator(); j.hasNext(); ) {
          response.addHeader(name, (String)j.next());
        }
      }
    }
    // The response reads the body from the same stream, positioned right after the headers.
    response.setInputStream(in);

    return response;
  }
 
  /**
   * Decides whether a header value may be split on commas. Cookies and
   * values that look like dates are kept whole.
   */
  private boolean shouldSplitValue(String name, String value) {
    if (name.equalsIgnoreCase("Cookie")) {
      return false;
    }
    else if (name.equalsIgnoreCase("Set-Cookie")) {
      return false;
    }
    else if (value.indexOf(',')==3) { // Possible date, which contain commas
      if (value.startsWith("Mon") ||
          value.startsWith("Tue") ||
          value.startsWith("Wed") ||
          value.startsWith("Thu") ||
          value.startsWith("Fri") ||
          value.startsWith("Sat") ||
          value.startsWith("Sun")) {
        return false;
      }
    }    
    return true;
  }
  
  /**
   * Splits on commas outside double quotes, trimming leading blanks: `a, "b,c", d` gives a, "b,c"
   * and d, with quotes kept. A backslash inside quotes skips the next character, and an
   * unterminated quote is treated as plain text.
   */
  private List splitHeaderValues(String value, boolean quoteprocessing) {
    List values=new ArrayList();
    int startindex=0;
    if (!quoteprocessing) {
      values.add(value);
    }
    else {
      for (int i=0; i<value.length(); i++) {
        if (value.charAt(i)=='"') {
          int j=i+1;
          while (j<value.length() && value.charAt(j)!='"') {
            if (value.charAt(j)=='\\') {
              j++;
            }
            j++;
          }
          if (j<value.length() && value.charAt(j)=='"') {
            i=j;
          }
        }
        else if (value.charAt(i)==',') {
          values.add(value.substring(startindex, i));
          i++;
          while (i<value.length() && (value.charAt(i)==' ' || value.charAt(i)=='\t')) {
            i++;
          }
          startindex=i;
          // Steps back one so the loop increment lands on the first character of the next value; a
          // trailing comma yields an empty last value.
          i--;
        }
      }
      values.add(value.substring(startindex, value.length()));
    }
    return values;
  }
  
  public String getURL() {
    return url.toString();
  }
  
  /**
   * Any exception, including the one raised when no socket is open, is swallowed.
   */
  public void close() {
    try {
      socket.close();
      socket=null;
    } catch (Exception e) {}

  }
  
  @Override
  public void finalize() {
    close();
  }


  /**
   * Lowercases the name and capitalizes its first letter and each letter after a hyphen:
   * "content-TYPE" becomes "Content-Type". The bound stops before the last character, so a
   * trailing hyphen causes no out-of-range write; an empty name makes charAt(0) throw.
   */
  private String normalizeHeaderName(String name) {
    StringBuffer sb=new StringBuffer(name.toLowerCase());
    sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
    for (int i=1; i<sb.length()-1; ) {
      if (sb.charAt(i++)=='-') {
        sb.setCharAt(i,Character.toUpperCase(sb.charAt(i)));
      }
    }
    return sb.toString();
  }
  
  /**
   * Replaces every existing value for the name with this single value.
   */
  public void setHeader(String name, String value) {
    name=normalizeHeaderName(name);
    List l = new LinkedList();
    l.add(value);
    headers.put(name, l);
  }
  
  public String getHeader(String name) {
    name=normalizeHeaderName(name);
    // Only the first value is returned when several were added.
    if (containsHeader(name)) {
      return (String)((List)headers.get(name)).get(0);
    }
    else {
      return null;
    }
  }
  
  public void addHeader(String name, String value) {
    name=normalizeHeaderName(name);
    if (containsHeader(name)) {
      ((List)headers.get(name)).add(value);
    }
    else {
      List l = new LinkedList();
      l.add(value);
      headers.put(name, l);
    }
  }
  
  public void clearHeader(String name) {
    name=normalizeHeaderName(name);
    headers.remove(name);
  }
  
  public boolean containsHeader(String name) {
    name=normalizeHeaderName(name);
    return headers.containsKey(name);
  }
  
  public void setDateHeader(String name, long date) {
    synchronized (dateFormat) {
      // A date of 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
      setHeader(name, dateFormat.format(new Date(date))+" GMT");
    }
  }

  public void addDateHeader(String name, long date) {
    synchronized (dateFormat) {
      addHeader(name, dateFormat.format(new Date(date))+" GMT");
    }
  }

  public void addIntHeader(String name, int val) {
      addHeader(name, val+"");
  }

  public void setIntHeader(String name, int val) {
      setHeader(name, val+"");
  }
}
