/*
 * Reads CBOR and JSON text into Json values and writes them back out. It checks indefinite-length
 * items, escapes and number formatting, and the handling of malformed input, huge integers and
 * non-finite numbers.
 */
package org.galteza.util.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void readsCborItemsOfEveryKind() throws Exception {
        // {_ "a": [_ 1.5 (half), -1000, true, null], "t": 1("x"), "b": (_ h'01', h'0203')}
        byte[] cbor = { (byte)0xBF, 0x61, 'a', (byte)0x9F, (byte)0xF9, 0x3E, 0x00, 0x39, 0x03, (byte)0xE7, (byte)0xF5, (byte)0xF6, (byte)0xFF,
            0x61, 't', (byte)0xC1, 0x61, 'x', 0x61, 'b', 0x5F, 0x41, 1, 0x42, 2, 3, (byte)0xFF, (byte)0xFF };
        Json j = Json.readCbor(new ByteArrayInputStream(cbor), null);
        assertEquals(4, j.get("a").size());
        // Half float 0x3E00: exponent 15 less bias 15 gives 2^0, and fraction 0x200/0x400 adds
        // 0.5, so the value is 1.5.
        assertEquals(1.5, j.get("a").doubleValue(0));
        // Major type 1 with value 999 stands for -1 - 999.
        assertEquals(-1000, j.get("a").intValue(1));
        assertTrue(j.get("a").booleanValue(2));
        assertTrue(j.get("a").get(3).isNull());
        assertEquals("x", j.stringValue("t"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, j.get("b").bufferValue().array());
        // 0x82 declares a two-item array, but only one item follows.
        assertThrows(IOException.class, () -> Json.readCbor(new ByteArrayInputStream(new byte[] { (byte)0x82, 1 }), null));
    }

    @Test
    void readsAndWritesJsonText() {
        Json j = Json.read(" {\"s\":\"a\\\"b\\u00e9\\n\", \"n\":[-2, 3.25e1, 1E2], \"o\":{}} ");
        assertEquals("a\"b\u00e9\n", j.stringValue("s"));
        assertEquals(32.5f, j.get("n").floatValue(1));
        // Numbers are rewritten in shortest form (3.25e1 as 32.5, 1E2 as 100), and é is written
        // literally.
        assertEquals("{\"s\":\"a\\\"b\u00e9\\n\",\"n\":[-2,32.5,100],\"o\":{}}", j.toString());
        assertThrows(IllegalArgumentException.class, () -> Json.read("{\"a\":1,}"));
        assertThrows(IllegalArgumentException.class, () -> Json.read("[1] 2"));
    }

    @Test
    void readsIntegersBeyondLongAndWritesNonFiniteNumbersAsNull() {
        // 2^64 - 1 does not fit a long, yet it is still read, as a double.
        assertEquals(18446744073709551615d, Json.read("[18446744073709551615]").doubleValue(0));
        Json j = Json.read("{}");
        j.put("a", Double.NaN);
        j.put("b", Double.POSITIVE_INFINITY);
        assertEquals("{\"a\":null,\"b\":null}", j.toString());
        assertTrue(Json.read(j.toString()).get("a").isNull());
    }
}
