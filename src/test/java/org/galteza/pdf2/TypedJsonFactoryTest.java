/*
 * Tests TypedJsonFactory, which turns Json maps tagged with an "@t" type name and an "@v" value
 * into Java arrays, dates and bit sets. Values are read from CBOR bytes or written as JSON text
 * with the factory and parsed back. The factory is set on each parsed Json before objectValue is
 * asked for a typed value. A map with no "@t" gives null from fromJson, and its text is left as it
 * was.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.BitSet;
import java.util.Date;

import org.galteza.util.json.Json;
import org.junit.jupiter.api.Test;

class TypedJsonFactoryTest {

    @Test
    void readsTypedArraysFromCbor() throws Exception {
        // {"w": {"@t": "short[][]", "@v": [[1, -2], [300]]}, "k": {"@t": "byte[]", "@v": h'0102'}}
        byte[] cbor = {
            (byte)0xA2, 0x61, 'w', (byte)0xA2, 0x62, '@', 't', 0x69, 's', 'h', 'o', 'r', 't', '[', ']', '[', ']',
            0x62, '@', 'v', (byte)0x82, (byte)0x82, 0x01, 0x21, (byte)0x81, 0x19, 0x01, 0x2C,
            0x61, 'k', (byte)0xA2, 0x62, '@', 't', 0x66, 'b', 'y', 't', 'e', '[', ']', 0x62, '@', 'v', 0x42, 1, 2 };
        Json json = Json.readCbor(new ByteArrayInputStream(cbor), null);
        // The factory is set after reading, and only then does objectValue convert the tagged
        // maps.
        json.setFactory(TypedJsonFactory.INSTANCE);
        short[][] w = (short[][])json.get("w").objectValue();
        assertArrayEquals(new short[] { 1, -2 }, w[0]);
        // 300 does not fit in a byte but does fit in a short, so the inner arrays must be short[].
        assertArrayEquals(new short[] { 300 }, w[1]);
        assertArrayEquals(new byte[] { 1, 2 }, (byte[])json.get("k").objectValue());
    }

    @Test
    void roundTripsBooleanGridsAndStringArrays() {
        boolean[][] grid = { { true, false }, { true } };
        // The grid is written with the factory and parsed back without one, then the factory is
        // set before converting.
        Json json = Json.read(new Json(grid, TypedJsonFactory.INSTANCE).toString());
        json.setFactory(TypedJsonFactory.INSTANCE);
        boolean[][] back = (boolean[][])json.objectValue();
        assertArrayEquals(grid[0], back[0]);
        assertArrayEquals(grid[1], back[1]);
        String[] names = { "a", "b" };
        json = Json.read(new Json(names, TypedJsonFactory.INSTANCE).toString());
        json.setFactory(TypedJsonFactory.INSTANCE);
        assertArrayEquals(names, (String[])json.objectValue());
    }

    @Test
    void roundTripsThroughJsonText() {
        BitSet bits = new BitSet();
        bits.set(3);
        bits.set(17);
        // The Date is 86400000 milliseconds, one day after the epoch, and the BitSet holds bits 3
        // and 17.
        Object[] values = { new byte[] { 5, -1, 0 }, new int[][] { { 1 }, { 2, 3 } }, new char[] { 'h', 'i' }, new Date(86400000L), bits };
        for (Object v : values) {
            Json json = Json.read(new Json(v, TypedJsonFactory.INSTANCE).toString());
            json.setFactory(TypedJsonFactory.INSTANCE);
            Object back = json.objectValue();
            if (v instanceof char[]) {
                // toJson writes a char[] as a string
                assertArrayEquals((char[])v, (char[])back);
            } else if (v instanceof Object[]) {
                // int[][] is an Object[], so this branch compares the nested rows deeply.
                assertArrayEquals((Object[])v, (Object[])back);
            } else if (v instanceof byte[]) {
                assertArrayEquals((byte[])v, (byte[])back);
            } else {
                // Date and BitSet compare by value, so equals suffices.
                assertEquals(v, back);
            }
        }
        // a map with no "@t" is no typed value
        Json plain = Json.read("{\"a\":[1,2.5,\"x\",null,true]}");
        plain.setFactory(TypedJsonFactory.INSTANCE);
        assertNull(TypedJsonFactory.INSTANCE.fromJson(plain));
        // Setting the factory leaves untyped text unchanged, including 2.5, null and true.
        assertEquals("{\"a\":[1,2.5,\"x\",null,true]}", plain.toString());
    }
}
