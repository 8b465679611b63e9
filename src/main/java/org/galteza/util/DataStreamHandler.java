/*
 * Handles data: URLs by splitting the URL path at its first comma: the part before is the media
 * type, with an optional ";base64" suffix, and the part after is the payload. The connection
 * decodes that payload either through the Base64 decoder or with %XX escape decoding over its
 * ASCII bytes. createFactory supplies this handler only for the data scheme, and encode builds a
 * base64 data URL string from raw bytes.
 */
package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * An {@link URLStreamHandler} for RFC2397 <tt>data:</tt> URLs
 */
public class DataStreamHandler extends URLStreamHandler {

    public int getDefaultPort() {
        // Data URLs have no network endpoint, so there is no port or host address.
        return -1;
    }

    public InetAddress getHostAddress(URL url) {
        return null;
    }

    public URLConnection openConnection(final URL url) {
        return new URLConnection(url) {
            public void connect()  {
            }
            public InputStream getInputStream() {
                String p = url.getPath();
                // For "text/plain,a%20b", i is 10, data is "a%20b" and base64 is false. A path
                // without a comma makes i -1, and substring(0,-1) throws.
                int i = p.indexOf(",");
                final String data = p.substring(i+1);
                boolean base64 = p.substring(0,i).endsWith(";base64");
                try {
                    if (base64) {
                        return Base64.getDecoder(new ByteArrayInputStream(data.getBytes("US-ASCII")), false);
                    } else {
                        return new FilterInputStream(new ByteArrayInputStream(data.getBytes("US-ASCII"))) {
                            public int read() throws IOException {
                                int i = super.read();
                                // The two characters after '%' are read as hex digits. For "%41",
                                // the result is (4<<4)+1 = 65.
                                if (i == '%')
                                    i = (Integer.parseInt("" + (char)super.read(), 16) << 4) + Integer.parseInt("" + (char)super.read(), 16);
                                return i;
                            }
                            // Goes through read() one byte at a time so escapes are decoded. It
                            // returns -1 only when no byte was read before the end.
                            public int read(byte[] b, int off, int len) throws IOException {
                                int n = 0;
                                while (n < len) {
                                    int c = read();
                                    if (c < 0)
                                        return n == 0 ? -1 : n;
                                    b[off + n++] = (byte)c;
                                }
                                return n;
                            }
                        };
                    }
                } catch (IOException e) {
                    throw new Error("No US-ASCII encoding");
                }
            }
            public String getContentType() {
                String h = url.getPath();
                // "image/png;base64" becomes "image/png", with 7 being the length of ";base64". An
                // empty type falls back to text/plain in US-ASCII.
                String contentType = h.substring(0, h.indexOf(","));
                if (contentType.endsWith(";base64"))
                    contentType = contentType.substring(0, contentType.length()-7);
                return contentType.length() == 0 ? "text/plain;charset=US-ASCII" : contentType;
            }
        };
    }
    
    /**
     * Returns an {@link URLStreamHandlerFactory} instance which returns a {@code DataStreamHandler} when
     * the "data" scheme is used, and {@code null} (allowing URL to use its default handler) in any
     * other case.
     */
    public static final URLStreamHandlerFactory createFactory() {
        return new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // The scheme is matched case-insensitively. null tells URL to use its default
                // handler for other schemes.
                return protocol.equalsIgnoreCase("data") ? new DataStreamHandler() : null;
            }
        };
    }

    /**
     * Encode a byte array as a base64 RFC2397 data URL.
     * @param b the bytes to encode
     * @param mediatype the MediaType
     * @return the data URL as a string literal
     */
    public static final String encode(byte[] b, String mediatype) {
        try {
            // Initial capacity is an estimate of 4 characters per 3 input bytes plus the header.
            // For example, 6 bytes give 8 characters plus the media type plus 8. StringBuffer
            // grows if the estimate is short.
            final StringBuffer sb = new StringBuffer(b.length / 3 * 4 + mediatype.length() + 8);
            sb.append("data:");
            sb.append(mediatype);
            sb.append(";base64,");
            OutputStream out = Base64.getEncoder(new OutputStream() {
                // Each byte the encoder emits is appended as one character in the range 0–255.
                public void write(int b) {
                    sb.append((char)(b&0xff));
                }
            }, false);
            out.write(b);
            out.close();
            return sb.toString();
        } catch (IOException e) {
            // The checked IOException is rethrown as an unchecked exception with the same message
            // and, where initCause succeeds, the original as its cause.
            RuntimeException e2 = new RuntimeException(e.getMessage());
            try {
                e2.initCause(e);
            } catch (Throwable t) {
            }
            throw e2;
        }
    }
}
