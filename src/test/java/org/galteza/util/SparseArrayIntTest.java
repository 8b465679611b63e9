package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        for (int i = 0; i < 1000; i++) {
            assertEquals(-i, map.get((i << 16) + i + 1));
        }
        assertEquals(0, map.get((500 << 16) + 500));
        assertEquals(-3, map.put((3 << 16) + 4, 12));
        assertEquals(12, map.get((3 << 16) + 4));
    }
}
