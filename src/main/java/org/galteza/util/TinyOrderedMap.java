package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A Map for a handful of entries, kept in the order they were added, in two arrays searched
 * from the start. Lookups are linear, so it suits only small maps.
 */
public class TinyOrderedMap<K, V> extends AbstractMap<K, V> {

    private Object[] keys;
    private Object[] values;
    private int size;

    public TinyOrderedMap() {
        keys = new Object[2];
        values = new Object[2];
    }

    public TinyOrderedMap(Map<? extends K, ? extends V> map) {
        keys = new Object[Math.max(2, map.size())];
        values = new Object[keys.length];
        putAll(map);
    }

    private int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : (V) values[i];
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) {
            V old = (V) values[i];
            values[i] = value;
            return old;
        }
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size++] = value;
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        V old = (V) values[i];
        removeAt(i);
        return old;
    }

    private void removeAt(int i) {
        System.arraycopy(keys, i + 1, keys, i, size - i - 1);
        System.arraycopy(values, i + 1, values, i, size - i - 1);
        size--;
        keys[size] = values[size] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    int next = 0;
                    int last = -1;

                    public boolean hasNext() {
                        return next < size;
                    }

                    public Map.Entry<K, V> next() {
                        if (next >= size) {
                            throw new NoSuchElementException();
                        }
                        final int i = last = next++;
                        return new Map.Entry<K, V>() {
                            @SuppressWarnings("unchecked")
                            public K getKey() {
                                return (K) keys[i];
                            }

                            @SuppressWarnings("unchecked")
                            public V getValue() {
                                return (V) values[i];
                            }

                            @SuppressWarnings("unchecked")
                            public V setValue(V value) {
                                V old = (V) values[i];
                                values[i] = value;
                                return old;
                            }
                        };
                    }

                    public void remove() {
                        if (last < 0) {
                            throw new IllegalStateException();
                        }
                        removeAt(last);
                        next = last;
                        last = -1;
                    }
                };
            }
        };
    }
}
