package org.galteza.util;

/**
 * A map whose keys are numbers, such as glyph keys or code points, and which can hand back
 * all of its keys at once.
 */
public interface LongMap<V> {

    /**
     * Store a value for a key, returning the value it replaces or null.
     */
    V put(int key, V value);

    /**
     * Get the value for a key, or null if none.
     */
    V get(int key);

    /**
     * Return every key in the map, in no particular order.
     */
    int[] keyArray();
}
