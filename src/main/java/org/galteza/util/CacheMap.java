package org.galteza.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A wrapper class for providing Map entries that expire.
 */

public class CacheMap implements Map {

    private Map map;
    private Map expiryTasks;
    private Timer timer;

    /**
     * Holds the key weakly; if the key is collected before the deadline, run does nothing.
     */
    private class ExpiryTask extends TimerTask {
        private WeakReference keyRef;
        private long expiresAt;
        private CacheMap owner;

        public ExpiryTask(final Object key, final long ttl, final CacheMap owner) {
            keyRef = new WeakReference(key);
            this.owner = owner;
            expiresAt = ttl + System.currentTimeMillis();
        }


        public void run() {
            Object key = keyRef.get();
            // Runs on the timer thread. It removes the entry only from the map and leaves the task
            // in expiryTasks, so getTTL then returns a negative time.
            if (key == null) {
                return;
            }
            Object value = null;
            boolean removed = false;
            synchronized (owner) {
                if (expiryTasks.get(key) == this && map.containsKey(key)) {
                    value = map.remove(key);
                    removed = true;
                }
            }
            // Values that are CacheEntry instances are told of their expiry, along with the
            // key and this map.
            if (removed && value instanceof CacheEntry) {
                ((CacheEntry)value).expire(key, owner);
            }
        }


        /**
         * get remaining time to live
         *
         * @return time to live in milliseconds (negative once the entry has expired)
         */
        public long getTTL() {
            return expiresAt - System.currentTimeMillis();
        }

    }


    /**
     * Create this CacheMap wrapping a HashMap.
     */
    public CacheMap() {
        this(new HashMap());
    }

    /**
     * Create this CacheMap wrapping {@code map}.
     */
    public CacheMap(Map map) {
        this.map = map;
        this.expiryTasks = new HashMap();
        // A daemon timer, so pending expiries never keep the JVM running.
        this.timer = new Timer(true);
    }


    /**
     * Place a {@code value} into the cache associated with {@code key}
     * with a time to live of {@code ttl} milliseconds.
     *
     * @param key a hashable object
     * @param value a Object to associate with key
     * @param ttl time to live of the entry (specified in milliseconds)
     * @return previous value or null if key was not found or value has expired
     */
    public synchronized Object put(Object key, Object value, long ttl) {
        // Cancels any earlier task for the key first; otherwise that task would fire and remove
        // the new value.
        cancelExpiry(key);

        Object result = map.put(key, value);

        ExpiryTask e = new ExpiryTask(key, ttl, this);
        expiryTasks.put(key, e);

        // A negative ttl makes Timer.schedule throw IllegalArgumentException after the value and
        // task are already stored.
        timer.schedule(e, ttl);

        // result may be null if has expired
        return result;
    }

    private void cancelExpiry(Object key) {
        ExpiryTask e = (ExpiryTask)expiryTasks.get(key);

        if (e != null) {
            e.cancel();
            expiryTasks.remove(key);
        }
    }


    /**
     *
     * @param key the hashable key object
     * @return the remaining time to live for the associated key, negative if the entry has expired,
     * Long.MAX_VALUE if key has no associated cache time
     */
    public long getTTL(Object key) {
        ExpiryTask e = (ExpiryTask)expiryTasks.get(key);
        long result = Long.MAX_VALUE;

        if (e != null) {
            result = e.getTTL();
        }

        return result;
    }


    /**
     * Place a {@code value} into the cache associated with {@code key}
     * with no expiry.
     *
     * @param key a hashable object
     * @param value a Object to associate with key
     * @return the previous value, as {@link Map#put(Object,Object)}
     */
    public synchronized Object put(Object key, Object value) {
        // Cancelling the pending task makes the new entry permanent.
        cancelExpiry(key);

        return map.put(key, value);
    }

    // Map implementation
    public Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object remove(Object key) {
        // Cancels the task so it does not fire later for a key that has been removed.
        cancelExpiry(key);

        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
        expiryTasks.clear();
        // cancel drops every scheduled task, and a cancelled Timer accepts no new tasks, so a
        // fresh timer replaces it.
        timer.cancel();
        timer = new Timer(true);
    }

    public void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    /**
     * Returns the wrapped map's view; removals through it do not cancel expiry tasks.
     */
    public Set entrySet() {
        return map.entrySet();
    }

    public Set keySet() {
        return map.keySet();
    }

    public int hashCode() {
        return map.hashCode();
    }

    public boolean equals(Object obj) {
        return map.equals(obj);
    }

    public Collection values() {
        return map.values();
    }


    public int size() {
        return map.size();
    }
}
