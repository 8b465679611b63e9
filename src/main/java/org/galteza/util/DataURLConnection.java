package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A {@link URLConnection} for an RFC2397 <tt>data:</tt> URL given as text. The text is read as
 * written, so a '#' or '?' in the payload is data, not a fragment or query.
 */
public class DataURLConnection extends URLConnection {

    private final String text;
    private byte[] data;

    /**
     * @param text the whole URL, starting with "data:"
     * @throws MalformedURLException if it is not a data: URL or has no comma
     */
    public DataURLConnection(String text) throws MalformedURLException {
        super(new URL(null, text, new DataStreamHandler()));
        if (!text.regionMatches(true, 0, "data:", 0, 5) || text.indexOf(',') < 0)
            throw new MalformedURLException("Not a data: URL: "+text);
        this.text = text;
    }

    /** The media type and parameters between "data:" and the comma. */
    private String header() {
        return text.substring(5, text.indexOf(','));
    }

    public void connect() throws IOException {
        if (data == null) {
            String header = header();
            String payload = text.substring(text.indexOf(',')+1);
            ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length());
            // Percent-escapes are undone first; in base64 data they may only stand for base64
            // characters, so the order does not change the result.
            for (int i=0;i<payload.length();i++) {
                char c = payload.charAt(i);
                if (c == '%' && i+2 < payload.length()) {
                    try {
                        out.write(Integer.parseInt(payload.substring(i+1, i+3), 16));
                        i += 2;
                        continue;
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad escape in data: URL at "+i);
                    }
                }
                out.write(c);
            }
            data = out.toByteArray();
            if (header.toLowerCase().endsWith(";base64")) {
                try {
                    // line breaks and spaces may sit between base64 characters
                    data = java.util.Base64.getDecoder().decode(new String(data, "ISO-8859-1").replaceAll("\\s", ""));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad base64 in data: URL", e);
                }
            }
            connected = true;
        }
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return new ByteArrayInputStream(data);
    }

    public String getContentType() {
        String type = header();
        if (type.toLowerCase().endsWith(";base64"))
            type = type.substring(0, type.length()-7);
        // RFC2397: no media type means text/plain in US-ASCII; parameters alone keep text/plain.
        if (type.length() == 0)
            return "text/plain;charset=US-ASCII";
        return type.startsWith(";") ? "text/plain"+type : type;
    }
}
