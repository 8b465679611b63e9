/*
 * Keeps a URL as text and parses it into a java.net.URL only on demand, caching it in url. resolve
 * makes it absolute against a base, and openConnection2 picks one of four sources: a data-URL
 * connection, a classpath resource, a scheme factory from ReportParser, or the standard connection
 * with an HTTP status check.
 */
package org.galteza.report;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.galteza.util.DataURLConnection;

/**
 * Wrapper for a URL given as text, which is only parsed when needed.
 */
final class MyURL {
    private final String text;
    /**
     * Parsed form of text, null until the URL constructor, toURL or a classpath lookup in
     * openConnection2 sets it.
     */
    private URL url;

    MyURL(String text) {
        this.text = text;
    }
    MyURL(URL url) {
        this.text = url.toString();
        this.url = url;
    }

    public String toString() {
        return text;
    }
    
    String getFragment() {
        // Takes what follows the last '#': "a.html#top" gives "top", and text with no '#' gives
        // null.
        int ix = text == null ? -1 : text.lastIndexOf("#");
        return ix<0 ? null : text.substring(ix+1);
    }
    
    String getScheme() {
        if (url!=null)
            return url.getProtocol();
        if (text==null) 
            return null;
        // Unparsed, the scheme is the text before the first colon, but only if that colon is not
        // first and the text starts with a letter; "1a:b" and ":x" both give null.
        int ix = text.indexOf(":");
        if (ix>0) {
            if (!Character.isLetter(text.charAt(0))) {
                return null;
            }
            return text.substring(0, ix);
        }
        return null;
    }
    
    private URL toURL() throws MalformedURLException {
        if (url == null && text != null) {
            url = new URL(text);
        }
        return url;
    }
    
    /**
     * If this refers to a local file, return it - otherwise
     * return null.
     */
    File toFile() {
        // Only an already parsed URL is considered, so an instance that was never parsed yields
        // null.
        if (url != null) {
            if ("file".equals(getScheme())) {
                try {
                    return new File(url.toURI());
                } catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Returns a new MyURL resolving this one relative to that specified,
     * but only if the scheme of this one is null or matches that of the base.
     */
    MyURL resolve(MyURL base) throws MalformedURLException {
        String scheme = getScheme();
        if (base != null && (scheme==null || scheme.equals(base.getScheme())))
            return new MyURL(new URL(base.toURL(), text));
        else
            return this;
    }
    
    URLConnection openConnection2() throws IOException {
        if (text.startsWith("data:")) {
            return new DataURLConnection(text);
        } else if (text.startsWith("classpath:")) {
            // Strips the 10-character "classpath:" prefix and stores the resource URL, so toURL
            // later opens it instead of parsing the text.
            url = MyURL.class.getResource(text.substring(10));
            if (url == null) {
                throw new IOException("No such resource "+text);
            }
        }
        URLConnection urlcon = null;
        if (text.indexOf(':') >= 0) {
            URLConnectionFactory factory = ReportParser.getURLConnectionFactory(text.substring(0, text.indexOf(':')));
            if (factory != null) {
                urlcon = factory.openURLConnection(text);
            }
        }
        if (urlcon == null) {
            urlcon = toURL().openConnection();
            if (urlcon instanceof HttpURLConnection) {
                HttpURLConnection con = (HttpURLConnection)urlcon;
                con.addRequestProperty("User-Agent", "bforeport-"+ReportParser.VERSION);
                con.setInstanceFollowRedirects(true);
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                // Reading the status sends the request; any code other than 200 disconnects and
                // fails with the code and message.
                int rc = con.getResponseCode();
                if (rc != 200) {
                    con.disconnect();
                    throw new IOException("HTTP "+rc+": "+con.getResponseMessage()+" for "+url);
                }
            }
        }
        return urlcon;
    }
}
