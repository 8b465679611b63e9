/*
 * Holds the text content of a style or script element in a buffer. When the tag is "script" and
 * has a src attribute, the constructor fetches that URL straight away. It unwraps gzip or deflate
 * content encodings and decodes the text with the charset named in the content type, or ISO-8859-1
 * if none is named. Parser text sent to addChars is kept only when nothing was fetched, so fetched
 * and inline text never mix. getReader and getContents both read the same buffer.
 */
package org.galteza.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

class StyleInline extends Node
{
    private StringBuffer buffer;
    private MyURL sourceUrl;

    public StyleInline(Map a) throws SAXException
    {
        super(a);
        buffer = new StringBuffer();
        if (getTag().equals("script") && a.containsKey("src")) {
            sourceUrl = toMyURL((String)a.get("src"));
            InputStream in = null;
            BufferedReader r = null;
            try {
                URLConnection uc = Document.openConnection(sourceUrl);
                in = uc.getInputStream();
                String ce = uc.getContentEncoding();
                // "gzip" and "x-gzip" are treated alike, and "deflate" uses the zlib inflater; any
                // other encoding is read as is.
                if ("gzip".equalsIgnoreCase(ce) || "x-gzip".equalsIgnoreCase(ce)) {
                    in = new GZIPInputStream(in);
                } else if ("deflate".equalsIgnoreCase(ce)) {
                    in = new InflaterInputStream(in);
                }
                String enc = charsetOf(uc.getContentType());
                if (enc==null) {
                    // Falls back to ISO-8859-1 when the connection reports no charset.
                    enc = "ISO-8859-1";
                }
                r = new BufferedReader(new InputStreamReader(in,enc));
                String line;
                // readLine drops line terminators and each line gets "\n" back, so CRLF becomes LF
                // and a last line without a newline gains one.
                while ((line=r.readLine())!=null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
            } catch (IOException e) {
                // Any read failure, including an unknown charset name, becomes a SAXException and
                // aborts the parse.
                throw new SAXException(e);
            } finally {
                // Closing the reader also closes the stream chain under it; the raw stream is
                // closed directly only when no reader was built.
                if (r!=null) {
                    try {
                        r.close();
                    } catch (IOException e) { }
                } else if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException e) { }
                }
            }
        }
    }

    /**
     * Skips the media type before the first ';' and matches "charset=" in any case. For example,
     * text/javascript; Charset="UTF-8" gives UTF-8. Returns null when there is no usable value.
     */
    private static String charsetOf(String contentType)
    {
        if (contentType!=null) {
            String[] parts = contentType.split(";");
            for (int i=1; i<parts.length; i++) {
                String p = parts[i].trim();
                if (p.regionMatches(true,0,"charset=",0,8)) {
                    String cs = p.substring(8).trim();
                    if (cs.length()>1 && cs.startsWith("\"") && cs.endsWith("\"")) {
                        cs = cs.substring(1,cs.length()-1);
                    }
                    if (cs.length()>0) {
                        return cs;
                    }
                }
            }
        }
        return null;
    }

    public void addChars(char[] chars, int i, int l)
    {
        // Inline text is dropped once a src was loaded.
        if (sourceUrl==null) {
            buffer.append(chars,i,l);
        }
    }

    public Reader getReader()
    {
        return new StringReader(buffer.toString());
    }

    public String getContents()
    {
        return buffer.toString();
    }
}
