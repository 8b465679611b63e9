package org.galteza.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Holds the text of a style or script element. A script with src is loaded in the constructor.
 */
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
            BufferedReader r = null;
            try {
                URLConnection uc = Document.openConnection(sourceUrl);
                InputStream in = uc.getInputStream();
                String enc = uc.getContentEncoding();
                if (enc==null) {
                    // Falls back to ISO-8859-1 when the connection reports no encoding.
                    enc = "ISO-8859-1";
                }
                r = new BufferedReader(new InputStreamReader(in,enc));
                String line;
                while ((line=r.readLine())!=null) {
                    // readLine strips line terminators, so every line gets a "\n" back, including
                    // the last.
                    buffer.append(line);
                    buffer.append("\n");
                }
            } catch (IOException e) {
                throw new SAXException(e);
            } finally {
                if (r!=null) {
                    try {
                        r.close();
                    } catch (IOException e) { }
                }
            }
        }
    }

    public void addChars(char[] chars, int i, int l)
    {
        // Once a src has been loaded, inline characters are ignored.
        if (sourceUrl==null) {
            buffer.append(chars,i,l);
        }
    }

    public Reader getReader()
    {
        // Each call returns a new reader positioned at the start.
        return new StringReader(buffer.toString());
    }

    public String getContents()
    {
        return buffer.toString();
    }
}
