/*
 * Iterates the entries of map.scope.bindings, handing each one out wrapped in a BindingEntry so
 * that accessor values are resolved; remove deletes the current entry from that underlying map.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

class BindingIterator implements Iterator<Map.Entry<String,Object>> {
    final BindingMap map;
    Iterator<Map.Entry<String,Object>> entries;

    BindingIterator(BindingMap map) {
        this.map = map;
        entries = map.scope.bindings.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Map.Entry<String,Object> next() {
        Map.Entry e = entries.next();
        return new BindingEntry(this, e);
    }

    @Override
    public void remove() {
        entries.remove();
    }
}
