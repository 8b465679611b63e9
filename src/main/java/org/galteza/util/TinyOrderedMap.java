package org.galteza.util;

import java.util.Map;

/**
 * A Map for a handful of entries, kept in the order they were added.
 */
public class TinyOrderedMap<K, V> extends OrderedMap<K, V> {

    public TinyOrderedMap() {
    }

    public TinyOrderedMap(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
