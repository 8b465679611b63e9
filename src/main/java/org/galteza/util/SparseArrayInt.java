package org.galteza.util;

/**
 * A hash map from int keys to int values, with no boxing. A key that is not present has the
 * value 0, and putting 0 removes nothing: it stores 0.
 */
public final class SparseArrayInt {

    private final float loadFactor;
    private int[] keys;
    private int[] values;
    private boolean[] used;
    private int count, threshold, mask;

    public SparseArrayInt() {
        this(16, 0.75f);
    }

    public SparseArrayInt(int capacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int size = 16;
        while (size < capacity) {
            size <<= 1;
        }
        alloc(size);
    }

    private void alloc(int size) {
        keys = new int[size];
        values = new int[size];
        used = new boolean[size];
        mask = size - 1;
        threshold = Math.min(size - 1, (int)(size * loadFactor));
    }

    private int slot(int key) {
        int i = (key * 0x9E3779B9) >>> 7 & mask;
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        return i;
    }

    /**
     * Return the value for the key, or 0 if the key is not present.
     */
    public int get(int key) {
        int i = slot(key);
        return used[i] ? values[i] : 0;
    }

    /**
     * Store a value, returning the previous one (0 if there was none).
     */
    public int put(int key, int value) {
        int i = slot(key);
        if (used[i]) {
            int old = values[i];
            values[i] = value;
            return old;
        }
        used[i] = true;
        keys[i] = key;
        values[i] = value;
        if (++count > threshold) {
            int[] k = keys, v = values;
            boolean[] u = used;
            alloc(keys.length << 1);
            for (int j = 0; j < k.length; j++) {
                if (u[j]) {
                    int s = slot(k[j]);
                    used[s] = true;
                    keys[s] = k[j];
                    values[s] = v[j];
                }
            }
        }
        return 0;
    }
}
