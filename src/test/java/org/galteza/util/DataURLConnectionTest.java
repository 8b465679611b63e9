/*
 * Checks DataURLConnection on data: URLs: the media type it reports, base64 and percent-escaped
 * payloads, and at which step malformed text is rejected.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DataURLConnectionTest {

    private static String read(DataURLConnection c) throws IOException {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void decodesBase64AndEscapedPayloads() throws IOException {
        // The escaped line feed inside the base64 text is skipped, so the payload still decodes.
        DataURLConnection c = new DataURLConnection("data:image/png;base64,aGVs%0AbG8=");
        assertEquals("image/png", c.getContentType());
        assertEquals("hello", read(c));
        // '#' and '?' are payload, and %C3%A9 is the two UTF-8 bytes of one character
        c = new DataURLConnection("data:,a%20b#c?d%C3%A9");
        // With no media type the type defaults to text/plain with US-ASCII; a charset alone keeps
        // text/plain with that charset.
        assertEquals("text/plain;charset=US-ASCII", c.getContentType());
        assertEquals("a b#c?d\u00e9", read(c));
        assertEquals("text/plain;charset=UTF-8", new DataURLConnection("data:;charset=UTF-8,x").getContentType());
    }

    @Test
    void rejectsMalformedText() throws IOException {
        // A missing comma fails when the connection is built, while a bad escape or base64
        // character fails only once the stream is read.
        assertThrows(MalformedURLException.class, () -> new DataURLConnection("data:no-comma"));
        assertThrows(IOException.class, () -> read(new DataURLConnection("data:,%zz")));
        assertThrows(IOException.class, () -> read(new DataURLConnection("data:;base64,a*b")));
    }
}
