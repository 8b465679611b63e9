package org.galteza.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of non-negative int values where set bits are few and far apart: bits are kept in
 * blocks of 4096, and only blocks with a bit set take memory.
 */
public class SparseBitSet {

    private static final int SHIFT = 12;                // 4096 bits per block
    private static final int MASK = (1 << SHIFT) - 1;

    private final Map<Integer, long[]> blocks = new HashMap<Integer, long[]>();

    public SparseBitSet() {
    }

    public boolean get(int bit) {
        long[] block = blocks.get(bit >>> SHIFT);
        if (block == null) {
            return false;
        }
        int i = bit & MASK;
        return (block[i >> 6] & (1L << (i & 63))) != 0;
    }

    public void set(int bit) {
        long[] block = blocks.get(bit >>> SHIFT);
        if (block == null) {
            blocks.put(bit >>> SHIFT, block = new long[1 << (SHIFT - 6)]);
        }
        int i = bit & MASK;
        block[i >> 6] |= 1L << (i & 63);
    }
}
