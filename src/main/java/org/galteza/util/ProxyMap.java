/*
 * Subclasses change behaviour by overriding single methods, while the rest reach the wrapped map
 * unchanged. The keySet, values and entrySet views come straight from the wrapped map, so changes
 * made through them bypass any overridden put or remove.
 */
package org.galteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A <code>ProxyMap</code> simply forwards every {@link Map} interface
 * call to another map. It is used to implement classes that want to
 * extend an underlying map, rather than implement it separately.
 */

public abstract class ProxyMap<K,V> implements Map<K,V> {

	private final Map<K,V> proxy;
	public ProxyMap(Map<K,V> proxy) {
		this.proxy = proxy;
	}
	
	public Map<K,V> getProxy() {
		return proxy;
	}

	public int size() {
		return proxy.size();
	}
	public boolean isEmpty() {
		return proxy.isEmpty();
	}
	public boolean containsKey(Object key) {
		return proxy.containsKey(key);
	}
	public boolean containsValue(Object value) {
		return proxy.containsValue(value);
	}
	public V get(Object key) {
		return proxy.get(key);
	}
	public V put(K key,V value) {
		return proxy.put(key,value);
	}
	public V remove(Object key) {
		return proxy.remove(key);
	}
	public void putAll(Map<? extends K,? extends V> t) {
		proxy.putAll(t);
	}
	public void clear() {
		proxy.clear();
	}
	public Set<K> keySet() {
		return proxy.keySet();
	}
	public Collection<V> values() {
		return proxy.values();
	}
	public Set<Map.Entry<K,V>> entrySet() {
		return proxy.entrySet();
	}
	
	/**
	 * Equality and hash are taken from the wrapped map, so under the Map contract a proxy equals
	 * any map holding the same entries as its target.
	 */
	public boolean equals(Object o) {
		return proxy.equals(o);
	}

	public int hashCode() {
		return proxy.hashCode();
	}
	
	/**
	 * Builds the text by walking entrySet() rather than calling the wrapped map's toString, so a
	 * subclass that overrides entrySet changes the output; an empty map prints {}.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		boolean first = true;
		for (Map.Entry e : entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(e.getKey() + "=" + e.getValue());
			first = false;
		}
		sb.append("}");
		return sb.toString();
	}

}
