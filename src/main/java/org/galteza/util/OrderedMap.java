package org.galteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Map that keeps its entries in the order they were first added.
 */
public class OrderedMap<K,V> extends LinkedHashMap<K,V> {

    public OrderedMap() {
    }

    public OrderedMap(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
