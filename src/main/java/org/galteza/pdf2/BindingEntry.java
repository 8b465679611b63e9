/*
 * Wraps one raw entry of the binding map so that reads and writes of a ScriptAccessor value go
 * through the accessor's get and set instead of replacing it.
 */
package org.galteza.pdf2;

import java.util.Map;

class BindingEntry implements Map.Entry<String,Object> {
	final BindingIterator iterator;
	final Map.Entry entry;

    BindingEntry(BindingIterator iterator, Map.Entry entry) {
        this.iterator = iterator;
        this.entry = entry;
    }

    @Override
    public String getKey() {
        return (String)entry.getKey();
    }
    
    @Override
    public Object getValue() {
        Object v = entry.getValue();
        if (v instanceof JSMustangParser.ScriptAccessor)
        v = ((JSMustangParser.ScriptAccessor)v).get();
        return v;
    }
    
    @Override
    public Object setValue(Object v) {
        // Accessor entries are never overwritten; a read-only accessor just returns its current
        // value.
        if (entry.getValue() instanceof JSMustangParser.ScriptAccessor)
        return ((JSMustangParser.ScriptAccessor)entry.getValue()).set(v);
        else
        return entry.setValue(v);
    }
    
    @Override
    public String toString() {
        return "["+getKey()+"="+getValue()+"]";
    }
}
