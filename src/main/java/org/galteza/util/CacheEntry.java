package org.galteza.util;

/**
 * A value held in a {@link CacheMap} that wants to know when it expires.
 */
public interface CacheEntry {

    /**
     * Called on the map's timer thread once the entry has been removed because it expired.
     * @param key the key the value was stored under
     * @param map the map it was removed from
     */
    public void expire(Object key, CacheMap map);

}
