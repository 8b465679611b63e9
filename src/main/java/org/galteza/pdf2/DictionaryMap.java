/*
 * Wraps a TypedDictionary as a Map of String keys whose values come back with PDFReference entries
 * resolved to their targets, and lets subclasses react to changes through four hooks. All reads go
 * through the lazily built entrySet view, which AbstractMap also uses for get, containsKey and
 * remove. Writes go through put, and removals go through the view's iterator. Both call
 * preRemove/postRemove around removing an old value and preAdd/postAdd around adding a new one.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class for backing dictionaries. Subclasses will override <tt>preAdd</tt>,
 * <tt>postAdd</tt>, <tt>preRemove</tt> and <tt>postRemove</tt> to do
 * specific extra handling.
 */
abstract class DictionaryMap<V extends PdfObject> extends AbstractMap<String,V> {

    /**
     * The backing store; this map holds no entries of its own, so every read and write reaches
     * this dictionary.
     */
    final TypedDictionary dictionary;
    final PdfObject owner;
    
    /**
     * Built on first call to entrySet and reused after that; it is a live view, not a copy.
     */
    private Set<Map.Entry<String,V>> entryView;
    
    DictionaryMap(PdfObject owner, TypedDictionary dictionary) {
        this.owner = owner;
        this.dictionary = dictionary;
    }
    
    /**
     * Hook order when the key already exists: preRemove on the old entry, preAdd, store,
     * postRemove, postAdd. Returns the old value with any reference resolved, or null if the key
     * was absent.
     */
    @SuppressWarnings("unchecked")
    @Override
    public V put(String key, final V value) {
        // Stays null when the key is new, which skips postRemove and makes put return null.
        Map.Entry<String,V> old = null;
        if (dictionary.containsKey(key)) {
            // The linear scan through entrySet finds the live entry so preRemove sees the resolved
            // old value.
            for (Map.Entry<String,V> oldentry : entrySet()) {
                if (oldentry.getKey().equals(key)) {
                    preRemove(oldentry);
                    // A snapshot is taken because the live entry reads through to the dictionary,
                    // so after the put below it would report the new value to postRemove.
                    old = new AbstractMap.SimpleEntry<String,V>(oldentry.getKey(), oldentry.getValue());
                    break;
                }
            }
        }
        preAdd(key, value);
        // The value is stored as given, with no wrapping; references are resolved only when read
        // back.
        dictionary.put(key, value);
        if (old!=null) {
            postRemove(old);
        }
        postAdd(key, value);
        return old==null ? null : (V)old.getValue();
    }

    protected void preAdd(String key, V value) {}
    
    protected void postAdd(String key, V value) {}
    
    protected void preRemove(Map.Entry<String,V> oldentry) {}

    protected void postRemove(Map.Entry<String,V> oldentry) {}
    
    /**
     * Synchronized so two threads calling it together cannot each build a separate view.
     */
    @Override
    @SuppressWarnings("unchecked") 
    public synchronized Set<Map.Entry<String,V>> entrySet() {
        if (entryView==null) {
            entryView = new AbstractSet<Map.Entry<String,V>>() {
                @Override
                public int size() {
                    // Size comes straight from the dictionary, so it follows changes made by other
                    // code.
                    return dictionary.size();
                }
                @Override
                public Iterator<Map.Entry<String,V>> iterator() {
                    /* Instead of having an iterator which returns a Map.Entry with 
                     * a key object and a value object, return a Map.Entry whose 
                     * value is resolved if it's a reference. */
                    final Iterator<Map.Entry<String,PdfObject>> source = dictionary.entryIterator();
                    // Each next() wraps one raw entry; remove() relies on current to pass that
                    // same entry to the hooks.
                    return new Iterator<Map.Entry<String,V>>() {
                        private Map.Entry<String,V> current;

                        @Override
                        public boolean hasNext() {
                            return source.hasNext();
                        }
                        @Override
                        @SuppressWarnings("synthetic-access")
                        public Map.Entry<String,V> next() {
                            final Map.Entry<String,PdfObject> raw = source.next();
                            // The wrapper does not cache the value: getValue and setValue both
                            // read and write through the raw entry each time.
                            current = new Map.Entry<String,V>() {
                                @Override
                                public String getKey() {
                                    return raw.getKey();
                                }
                                @Override
                                @SuppressWarnings("synthetic-access")
                                public V setValue(V val) {
                                    // Like getValue, this returns the replaced value resolved if
                                    // it was a reference, but no hooks run here.
                                    Object old = raw.setValue(val);
                                    if (old instanceof PDFReference) { // resolve references to their target
                                        old = ((PDFReference)old).resolve();
                                    }
                                    return (V)old;
                                }
                                @Override
                                public V getValue() {
                                    Object ret = raw.getValue();
                                    if (ret instanceof PDFReference) { // resolve references to their target
                                        ret = ((PDFReference)ret).resolve();
                                    }
                                    return (V)ret;
                                }
                            };
                            return current;
                        }
                        @Override
                        @SuppressWarnings("synthetic-access")
                        public void remove() {
                            // Hooks bracket the real removal, so preRemove still sees the entry
                            // before it leaves the dictionary.
                            preRemove(current);
                            source.remove();
                            postRemove(current);
                            // Cleared so the removed entry is not kept after removal.
                            current = null;
                        }
                    };
                }
            };
        }
        return entryView;
    }

}
