/*
 * Decodes ASCII85 text through ASCII85InputStream up to its end marker, including a z group and a
 * short final group. A z that appears inside a group must raise an IOException.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ASCII85InputStreamTest {

    private static byte[] decode(String s) throws IOException {
        InputStream in = new ASCII85InputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)));
        return in.readAllBytes();
    }

    @Test
    void decodesFullAndShortGroupsUpToTheEndMarker() throws IOException {
        // 12 bytes: three full groups; then "Hi" after a 'z' group: a short group of 3 digits gives 2 bytes
        assertArrayEquals("Hello, world".getBytes(StandardCharsets.US_ASCII), decode("87cURD_*#TD\nfTZ)~>"));
        // The z stands for a whole group of four zero bytes, and the short group follows it.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 'H', 'i' }, decode("z88/~>"));
    }

    @Test
    void rejectsZInsideAGroup() {
        assertThrows(IOException.class, () -> decode("8z~>"));
    }
}
