package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SparseArrayIntTest {

    // Kerning pairs are stored under (first<<16)+second keys; the table must keep them all
    // when it grows past its first capacity, and report 0 for a pair it doesn't have.
    @Test
    void keepsPairsAcrossGrowth() {
        SparseArrayInt map = new SparseArrayInt(4, 0.75f);
        for (int i = 0; i < 1000; i++) {
            map.put((i << 16) + i + 1, -i);
        }
        assertEquals(1000, map.size());
        assertEquals(-500, map.get((500 << 16) + 501));
        assertEquals(0, map.get((500 << 16) + 500));
        assertFalse(map.containsKey(7));
        assertEquals(-3, map.put((3 << 16) + 4, 12));
        assertEquals(12, map.get((3 << 16) + 4));
        assertArrayEquals(new int[] { 1, (1 << 16) + 2 }, java.util.Arrays.copyOf(map.keyArray(), 2));
    }
}
