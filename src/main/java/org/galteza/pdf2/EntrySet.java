/*
 * Presents the owner's map as a set of string-keyed entries, with a size one less whenever that
 * map holds a "Type" key.
 */
package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class EntrySet extends AbstractSet<Map.Entry<String,Object>> {
    final EmbeddedFileMap owner;

    EntrySet(EmbeddedFileMap owner) {
        super();
        this.owner = owner;
    }

    // The "Type" entry is hidden from this view
    public int size() {
        return owner.map.size() - (owner.map.containsKey("Type") ? 1 : 0);
    }

    public Iterator<Map.Entry<String,Object>> iterator() {
        // The count is worked out here, as size() does, and passed to EntryIterator with the
        // owner's raw entry iterator.
        int size = owner.map.size() - (owner.map.containsKey("Type") ? 1 : 0);
        Iterator entries = owner.map.entryIterator();
        return new EntryIterator(this, size, entries);
    }
}
