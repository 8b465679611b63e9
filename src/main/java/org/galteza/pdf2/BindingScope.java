package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bindings of a document's scope in {@link JSMustangParser}. A value may be a
 * {@link JSMustangParser.ScriptAccessor}: reading it gives the accessor's value, and writing it
 * goes through the accessor's set, which returns the value it replaced.
 */
class BindingScope extends AbstractMap<String,Object> {
    /** The parser whose document scope this is */
    final JSMustangParser parser;
    /** The values as they were put, accessors included */
    final Map<String,Object> bindings = new HashMap<String,Object>();
    private final BindingMap entries = new BindingMap(this);

    BindingScope(JSMustangParser parser) {
        this.parser = parser;
    }

    @Override
    public Set<Map.Entry<String,Object>> entrySet() {
        return entries;
    }

    @Override
    public boolean containsKey(Object key) {
        return bindings.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        Object v = bindings.get(key);
        return v instanceof JSMustangParser.ScriptAccessor ? ((JSMustangParser.ScriptAccessor)v).get() : v;
    }

    @Override
    public Object put(String key, Object value) {
        Object v = bindings.get(key);
        if (v instanceof JSMustangParser.ScriptAccessor && !(value instanceof JSMustangParser.ScriptAccessor)) {
            return ((JSMustangParser.ScriptAccessor)v).set(value);
        }
        bindings.put(key, value);
        return v instanceof JSMustangParser.ScriptAccessor ? ((JSMustangParser.ScriptAccessor)v).get() : v;
    }

    @Override
    public Object remove(Object key) {
        Object v = bindings.remove(key);
        return v instanceof JSMustangParser.ScriptAccessor ? ((JSMustangParser.ScriptAccessor)v).get() : v;
    }
}
