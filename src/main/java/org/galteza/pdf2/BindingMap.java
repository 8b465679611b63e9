package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of a {@link BindingScope}, walked by a {@link BindingIterator}.
 */
class BindingMap extends AbstractSet<Map.Entry<String,Object>> {
    final BindingScope scope;

    BindingMap(BindingScope scope) {
        this.scope = scope;
    }

    @Override
    public Iterator<Map.Entry<String,Object>> iterator() {
        return new BindingIterator(this);
    }

    @Override
    public int size() {
        return scope.bindings.size();
    }
}
