/*
 * Builds an HTTP response in memory: a status code and message, a multi-valued header map and a
 * body buffer. It later sends the response either onto a servlet HttpServletResponse or as a raw
 * status line, headers and body onto any OutputStream. Callers set status, headers, cookies and
 * locale, then write the body through only one of getWriter or getOutputStream. Both writeTo
 * methods first run finishHeaders, which fills in the content-type default, its encoding suffix
 * and the length header from the buffer. The character encoding follows the locale through a
 * static lookup table until setHeader extracts one from a content-type value or the writer is
 * created, after which it stays fixed. Fixed header names and texts come from the static strings
 * table by index.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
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

import javax.servlet.http.HttpServletResponse;

/**
 * Instance fields are read and written without locking; only the static date formatter is guarded.
 */
public class HttpResponseWriter {

  /**
   * Keys are names after normalizeHeaderName, so lookups ignore case in effect; each value list
   * keeps insertion order, but HashMap keeps no order across names, so emitted header order is
   * unspecified.
   */
  private Map headers = new HashMap();      // String -> List (of String)
  
  /**
   * Shared by every instance; formatDate locks on it, and its time zone is fixed in the static
   * block.
   */
  private static final DateFormat dateFormat;     // 'normalized' dates, ie single format
  /**
   * Holds the whole body until writeTo; resetBuffer replaces it with a new instance, so a stream
   * or writer obtained earlier keeps writing into the discarded buffer.
   */
  private ByteArrayOutputStream buffer;
  private PrintWriter writer;
  /**
   * The writer/stream choice is exclusive: getWriter rejects state 2 and getOutputStream rejects
   * state 1, and only resetBuffer returns it to 0.
   */
  private int outputState;  // 0=none, 1=Writer, 2=Stream
  private int status;
  private Locale locale;
  private String characterEncoding;
  /**
   * Null when setStatus(int) finds no entry for the code in statusMessages.
   */
  private String statusMessage;
  /**
   * True until setHeader extracts an encoding from a content-type value or getWriter creates the
   * writer; while true, setLocale overwrites characterEncoding.
   */
  private boolean useLocaleCharset;
  private static final Map localeCharsets, statusMessages;

  /**
   * Fixed texts used throughout by index and built once at class load; for example, strings[0]
   * names the header setContentType writes, and strings[10] is both setLocale's fallback encoding
   * and the encoding writeTo uses for header bytes.
   */
  private static String[] strings = {
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

  static {
    // Static lookup tables are filled once at class load. localeCharsets maps a locale's
    // toString() form or bare language to an encoding name, and statusMessages maps a status code
    // to its default message; setLocale and setStatus(int) read them.
    localeCharsets = new HashMap();
    statusMessages = new HashMap(); 
    dateFormat = new SimpleDateFormat(decodeString(decodeChars("")), Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(decodeChars(""))));  // 'normalized' date
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), strings[10]);
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    localeCharsets.put(decodeString(decodeChars("")), decodeString(decodeChars("")));


    // Keys are codes as decimal text because setStatus(int) looks them up with status+"".
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    statusMessages.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
  }

  /**
   * Create a new HttpResponseWriter. The default status code will be set to 200
   */
  public HttpResponseWriter() {
    // The buffer exists and useLocaleCharset is true before setLocale runs, so the default locale
    // picks the initial characterEncoding.
    this.buffer = new ByteArrayOutputStream();
    this.useLocaleCharset = true;
    setLocale(Locale.getDefault());
    // setStatus(int) also fills in the default message for 200 from statusMessages.
    setStatus(200);
  }

  /**
   * Create a new HttpResponseWriter from the contents of an existing HttpResponseReader. This will read all headers and data from the reader
   * @param reader a HttpResponseReader.
   * @throws IOException if the data cannot be read
   */
  public HttpResponseWriter(HttpResponseReader reader) throws IOException {
    // this() first supplies the default locale, encoding and status, which the reader's values
    // then overwrite.
    this();
    setStatus(reader.getStatus(), reader.getStatusMessage());
    String headerName;
    // Every value of every header is copied with addHeader, so repeated headers stay repeated.
    Iterator it = reader.getHeaderNames();
    java.io.InputStream in;
    java.io.OutputStream out;
    while (it.hasNext()) {
      headerName = (String)it.next();
      Iterator values = reader.getHeaders(headerName);
      while (values.hasNext()) {
        addHeader(headerName, (String)values.next());
      }
    }
    // addHeader never parses the content type, so it is set again through setHeader here to let an
    // encoding be picked up from it before the writer is created below.
    if (containsHeader(strings[0])) {
      setHeader(strings[0], getHeader(strings[0]));
    }
    // Text bodies go line by line through getWriter, so they are re-encoded with characterEncoding
    // and each line ends with the separator println writes; other bodies are copied byte for byte.
    if (reader.getContentType().startsWith(strings[23])) {
      String line;
      java.io.BufferedReader bin = reader.getReader();
      PrintWriter pout = getWriter();
      while ((line = bin.readLine()) != null) {
        pout.println(line);
      }
    }
    else {
      in = reader.getInputStream();
      out = getOutputStream();
      // The copy buffer is at least 4096 bytes, or larger when available() already reports more;
      // read returns -1 at end of stream, which ends the loop.
      byte[] bytearray = new byte[Math.max(in.available(), 4096)];
      for (int n; (n=in.read(bytearray))>0; ) {
        out.write(bytearray,0,n);
      }
    }
  }

  /**
   * Lowercases the name, then uppercases the first character and each character that follows a
   * '-', so "x-FOO-bar" becomes "X-Foo-Bar". The loop stops before the last index, so a trailing
   * '-' has nothing after it to uppercase and never indexes past the end. An empty name fails at
   * charAt(0) with an index exception.
   */
  private String normalizeHeaderName(String name) {
    StringBuffer header = new StringBuffer(name.toLowerCase());
    header.setCharAt(0,Character.toUpperCase(header.charAt(0)));
    for (int z=1; z<header.length()-1; ) {
      if (header.charAt(z++)=='-') {
        header.setCharAt(z,Character.toUpperCase(header.charAt(z)));
      }
    }
    return header.toString();
  }

  /**
   * Set a header, overwriting any previous value
   */
  public void setHeader(String name, String value) {
    // Replaces the whole value list with a single new value, unlike addHeader.
    name = normalizeHeaderName(name);
    List v = new LinkedList();
    v.add(value);
    headers.put(name,v);
    // This applies only to the content-type header (strings[0]) whose value starts with
    // strings[23] and contains strings[22] past position 0. The encoding is read from the value 8
    // characters after strings[22] begins, and locale changes stop affecting it. While outputState
    // is 1 the writer already encodes with the old value, so nothing changes.
    if ((strings[0]).equalsIgnoreCase(name) && value.startsWith(strings[23]) && value.indexOf(strings[22])>0 && outputState!=1) {
      useLocaleCharset = false;
      characterEncoding = HttpResponseReader.parameterValue(value, value.indexOf(strings[22])+8);
    }
  }

  /**
   * Get a header
   */
  public String getHeader(String name) {
    // Returns only the first value of a multi-valued header, or null when it is absent;
    // containsHeader normalizes again, which yields the same name.
    name = normalizeHeaderName(name);
    if (containsHeader(name))
      return(String)((List)headers.get(name)).get(0);
    else
      return null;
  }

  /**
   * Add a header, keeping any header of the same name that was already set.
   */
  public void addHeader(String name, String value) {
    // Appends to the existing list, so the same value added twice appears twice.
    name = normalizeHeaderName(name);
    if (containsHeader(name))
      ((List)headers.get(name)).add(value);
    else {
      List v = new LinkedList();
      v.add(value);
      headers.put(name,v);
    }
  }

  /**
   * Remove a header
   */
  public void clearHeader(String name) {
    // Removes every value stored under the name.
    headers.remove(normalizeHeaderName(name));
  }

  /**
   * Test if a header has been set
   */
  public boolean containsHeader(String name) {
    return headers.containsKey(normalizeHeaderName(name));
  }

  /**
   * Set a 'date' header, by converting the passed timestamp into a date string
   */
  public void setDateHeader(String name, long date) {
    // The formatted date has strings[21] appended and always uses the time zone fixed in the
    // static block.
    setHeader(name, formatDate(new Date(date))+strings[21]);
  }

  private static String formatDate(Date date) {
    // One SimpleDateFormat is shared by all instances and keeps mutable state while formatting, so
    // calls are serialized on it.
    synchronized (dateFormat) {
      return dateFormat.format(date);
    }
  }

  /**
   * Add a 'date' header, by converting the passed timestamp into a date string
   */
  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(new Date(date))+strings[21]);
  }

  /**
   * Add an 'int' header
   */
  public void addIntHeader(String name, int value) {
    // value+"" gives decimal text, so -5 becomes "-5".
    addHeader(name,value+"");
  }

  /**
   * Set an 'int' header
   */
  public void setIntHeader(String name, int value) {
    setHeader(name,value+"");
  }

  /**
   * Set the Locale, which will also set the character encoding for outgoing text if that has not been explicitly set.
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
    if (useLocaleCharset) {
      // Tries the full locale string first, then just the language, then strings[10]; a locale
      // whose toString() is "pt_BR" and is not a key falls back to a "pt" entry if one exists.
      // Once useLocaleCharset is false this is skipped, and the locale then only affects what
      // writeTo passes to response.setLocale.
      this.characterEncoding = (String)localeCharsets.get(this.locale.toString());
      if (this.characterEncoding==null)
        this.characterEncoding = (String)localeCharsets.get(this.locale.getLanguage());
      if (this.characterEncoding==null)
        this.characterEncoding = strings[10];
    }
  }

  /**
   * Return the locale most recently set with <code>setLocale()</code>
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Add a cookie to be set with the request
   */
  public void addCookie(javax.servlet.http.Cookie cookie) {
    // Each cookie is stored twice, as a version-0 string under strings[4] and a version-1 string
    // under strings[6]; both writeTo methods emit these headers once per value rather than joined.
    addHeader(strings[4],formatCookie(cookie, 0));
    addHeader(strings[6],formatCookie(cookie, 1));
  }

  /**
   * Add a cookie to be set with the request.
   */
  public void addCookie(String name, String value, String domain, String path, Date expire, boolean secure) {
    // The expiry becomes whole seconds from now, so a date 90 000 ms ahead gives 90. Null gives
    // -1, and a date at least a second in the past gives a negative count; both take the seconds<0
    // path in buildCookie. No comment is passed.
    addHeader(strings[4],buildCookie(name,value,domain,path,expire==null?-1:(expire.getTime()-System.currentTimeMillis())/1000,secure,null,0));
    addHeader(strings[6],buildCookie(name,value,domain,path,expire==null?-1:(expire.getTime()-System.currentTimeMillis())/1000,secure,null,1));
  }

  private String formatCookie(javax.servlet.http.Cookie cookie, int version) {
    // Cookie.getMaxAge() is -1 unless set, so an unset cookie takes the no-expiry branch.
    return buildCookie(cookie.getName(),cookie.getValue(),cookie.getDomain(),cookie.getPath(),cookie.getMaxAge(),cookie.getSecure(),cookie.getComment(),version);
  }

  /**
   * Appends, in order, the name and value, then (for version 1) strings[15] and any comment, then
   * the domain, the expiry part, the path and the secure marker.
   */
  private String buildCookie(String name, String value, String domain, String path, long seconds, boolean secure, String comment, int version) {
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    sb.append("");
    sb.append(value);
    if (version==1) {
      sb.append(strings[15]);
      if (comment!=null) {
        sb.append(strings[18]+comment+"");
      }
    }
    if (domain!=null) {
      sb.append(strings[16]+domain);
    }
    // A negative count means no expiry: version 0 adds nothing and version 1 adds strings[12]. In
    // version 0, zero writes a date 10 000 ms after the epoch, long past, and a positive count
    // becomes an absolute date, so 60 gives now plus 60 000 ms. Version 1 writes strings[17]
    // followed by the count.
    if (seconds>=0) {
      if (version==0) {
        sb.append(strings[14]);
        if (seconds==0) {
          sb.append(formatDate(new Date(10000)));
        }
        else {
          sb.append(formatDate(new Date(System.currentTimeMillis()+seconds*1000)));
        }
      }
      else {
        sb.append(strings[17]+seconds);
      }
    }
    else if (version==1) {
      sb.append(strings[12]);
    }
    if (path!=null) {
      sb.append(strings[11]+path+"");
    }
    if (secure) {
      sb.append(strings[13]);
    }
    return sb.toString();
  }

  /**
   * Return the character encoding most recently set with <code>setContentType(), setLocale()</code> or implicitly via <code>setHeader()</code>
   */
  public String getCharacterEncoding() {
    // After getWriter this always matches the writer's encoding, since setLocale and setHeader can
    // then no longer change it.
    return characterEncoding;
  }

  /**
   * Set the "Content-Type:" header
   */
  public void setContentType(String contentType) {
    setHeader(strings[0],contentType);
  }

  /**
   * Set the HTTP status code that will be used when the data is sent.
   */
  public void setStatus(int status) {
    // Looks up the default message by the code's decimal text; a code with no entry leaves
    // statusMessage null.
    setStatus(status,(String)statusMessages.get(status+""));
  }

  /**
   * Set the HTTP status code and status message that will be used when the data is sent.
   */
  public void setStatus(int status, String statusMessage) {
    this.status = status;
    this.statusMessage = statusMessage;
  }

  /**
   * Get the output stream, as a PrintWriter
   * @throws IllegalStateException if <code>getOutputStream()</code> has already been called
   */
  public PrintWriter getWriter() throws UnsupportedEncodingException {
    // The writer is created once and wraps buffer with the encoding current at that moment;
    // creating it also stops setLocale from changing characterEncoding. An unknown encoding name
    // makes the OutputStreamWriter constructor throw UnsupportedEncodingException after
    // outputState is already 1.
    if (outputState==2) throw new IllegalStateException(strings[20]);
    outputState=1;
    if (writer==null) {
      useLocaleCharset = false;
      writer=new PrintWriter(new OutputStreamWriter(buffer,characterEncoding));
    }
    return writer;
  }

  /**
   * Get the output stream, as a OutputStream
   * @throws IllegalStateException if <code>getWriter()</code> has already been called
   */
  public OutputStream getOutputStream() {
    // Hands out the buffer itself, so written bytes go straight into memory; repeated calls return
    // the same buffer until resetBuffer.
    if (outputState==1) throw new IllegalStateException(strings[19]);
    outputState=2;
    return buffer;
  }

  /**
   * Clear all data from the current Request, including values set by setHeader, and reset the HTTP status code to 200
   */
  public void reset() {
    // Headers are cleared but locale, characterEncoding and useLocaleCharset are kept, so a
    // content type set afterwards still gets the last encoding.
    resetBuffer();
    setStatus(200);
    headers.clear();
  }

  /**
   * Clear all data from the current Request
   */
  public void resetBuffer() {
    // Returning to state 0 lets the caller pick the other output mode; the old writer is dropped
    // without flushing, so its unflushed text is lost.
    outputState = 0;
    buffer = new ByteArrayOutputStream();
    writer = null;
  }

  /**
   * Both writeTo methods run this first. A missing content type gets strings[25], and one starting
   * with strings[23] but lacking strings[22] gets strings[24] and characterEncoding appended. The
   * writer is flushed before buffer.size() is read; otherwise characters held inside the writer
   * would be left out of the length stored under strings[1].
   */
  private void finishHeaders() throws IOException {
    if (!containsHeader(strings[0]))
      setHeader(strings[0], strings[25]);
    String content = getHeader(strings[0]);
    if (content.startsWith(strings[23]) && content.indexOf(strings[22])<0)
      setHeader(strings[0], content+strings[24]+characterEncoding);
    if (writer!=null) writer.flush();
    buffer.flush();
    setIntHeader(strings[1], buffer.size());
  }

  /**
   * Send the contents of this Writer to the HttpServletResponse
   */
  public void writeTo(HttpServletResponse response) throws IOException {
    finishHeaders();
    // Codes below 400 are set directly and the body is written. Codes of 400 and up go through
    // sendError with the stored message at the end, and the buffered body is not copied to the
    // response.
    if (status<400) {   // ie, not an HTTP exception ...
      response.setStatus(status);
    }
    response.setContentType(getHeader(strings[0]));
    // The locale reaches the response only for content types starting with strings[23].
    if (getHeader(strings[0]).startsWith(strings[23])) {
      response.setLocale(locale);
    }

    String headerName,headerValue;
    Iterator headerNames = headers.keySet().iterator();
    for (;headerNames.hasNext(); ) {
      headerName = (String)headerNames.next();
      // Cookie headers strings[4] and strings[6] go out with addHeader, one call per value; every
      // other header's values are joined with strings[7] into a single setHeader call.
      if (!headerName.equals(strings[4]) && !headerName.equals(strings[6])) {
        headerValue = "";
        Iterator values = ((List)headers.get(headerName)).iterator();
        while (values.hasNext()) {
          headerValue += values.next();
          if (values.hasNext()) {
            headerValue += strings[7];
          }
        }
        response.setHeader(headerName,headerValue);
      }
      else {
        Iterator values = ((List)headers.get(headerName)).iterator();
        while (values.hasNext()) {
          response.addHeader(headerName,(String)values.next());
        }
      }
    }
    if (status>=400) {   // ie, an HTTP exception ...
      String outputString = new String(buffer.toByteArray(), strings[10]);
      response.sendError(status, statusMessage);
    }
    else {
      buffer.writeTo(response.getOutputStream());
    }
  }

  /**
   * Write this HttpServletResponse to an OutputStream
   */
  public void writeTo(OutputStream out) throws IOException {
    finishHeaders();
    // Header bytes are always encoded with strings[10]; characterEncoding applies only to body
    // text from the writer. The status line, content type and strings[1] length header are written
    // first, so the loop below skips those two names.
    out.write((strings[8]+status+" "+statusMessage+strings[2]).getBytes(strings[10]));
    out.write((strings[3]+getHeader(strings[0])+strings[2]).getBytes(strings[10]));
    out.write((strings[9]+getHeader(strings[1])+strings[2]).getBytes(strings[10]));

    String headerName,headerValue;
    Iterator headerNames = headers.keySet().iterator();
    for (;headerNames.hasNext(); ) {
      headerName = (String)headerNames.next();
      if (!headerName.equals(strings[0]) && !headerName.equals(strings[1])) {
        if (headerName.equals(strings[4]) || headerName.equals(strings[6])) {
          Iterator values = ((List)headers.get(headerName)).iterator();
          while (values.hasNext()) {
            // Each cookie value gets its own header line with the same name.
            out.write((headerName+strings[5]+values.next()+strings[2]).getBytes(strings[10]));
          }
        }
        else {
          headerValue = "";
          Iterator values = ((List)headers.get(headerName)).iterator();
          while (values.hasNext()) {
            headerValue += values.next();
            if (values.hasNext()) {
              headerValue += strings[7];
            }
          }
          out.write((headerName+strings[5]+headerValue+strings[2]).getBytes(strings[10]));
        }
      }
    }
    // strings[2] on its own ends the header block; the buffered body follows as raw bytes, already
    // encoded when they were written.
    out.write((strings[2]).getBytes(strings[10]));
    out.write(buffer.toByteArray());
  }

  /**
   * A one-character input has that character XORed with '!' before decodeString runs; longer
   * inputs pass through unchanged. The returned array is the one toCharArray made, so decodeString
   * can change it in place.
   */
  private static char[] decodeChars(String str) {
    char[] ch = str.toCharArray();
    if (ch.length<2) ch[0] ^= '!';
    return ch;
  }

  /**
   * XORs each character in place with a key that cycles over five fixed values by position, so
   * index 7 uses 7 % 5 = 2 and therefore 50. The result is then interned, so equal texts share one
   * String instance.
   */
  private static String decodeString(char[] ch) {
    for (int z=0, n=ch.length; z<n; z++) {
      int magic = 0;
      switch(z % 5) {
        case 0:
          magic = 78;
          break;
        case 1:
          magic = 30;
          break;
        case 2:
          magic = 50;
          break;
        case 3:
          magic = 57;
          break;
        default:
          magic = 33;
          break;
      }
      ch[z] = (char)(ch[z]^magic);
    }
    return(new String(ch)).intern();
  }
}
