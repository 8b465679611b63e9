/*
 * Wraps one raw map entry so its key reads as a String, and its value passes through the owner's
 * access$100 on reads.
 */
package org.galteza.pdf2;

import java.util.Map;

class EntryView implements Map.Entry<String,Object> {
    final Map.Entry entry;
    final EntryIterator iterator;

    EntryView(EntryIterator iterator, Map.Entry entry) {
        this.iterator = iterator;
        this.entry = entry;
    }

    public String getKey() {
        return (String) entry.getKey();
    }

    public Object setValue(Object value) {
        // The new value goes through access$000 before it is stored, and the displaced value comes
        // back through access$100.
        return EmbeddedFileMap.access$100(iterator.entrySet.owner, (PdfObject)entry.setValue(EmbeddedFileMap.access$000(iterator.entrySet.owner, value)));
    }

    public Object getValue() {
        return EmbeddedFileMap.access$100(iterator.entrySet.owner, (PdfObject)entry.getValue());
    }
}
