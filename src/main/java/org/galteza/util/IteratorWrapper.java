package org.galteza.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator that hands on the values of another Iterator, leaving out those for which
 * {@link #skip} returns true. Subclasses may also override {@link #next} to change the values
 * returned, or {@link #remove} to forbid removal.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator it;
    private Object nextValue;
    private boolean hasNextValue;

    public IteratorWrapper(Iterator it) {
        this.it = it;
    }

    /** Return true if the value should not be returned by this Iterator */
    protected boolean skip(Object o) {
        return false;
    }

    public boolean hasNext() {
        while (!hasNextValue && it.hasNext()) {
            Object o = it.next();
            if (!skip(o)) {
                nextValue = o;
                hasNextValue = true;
            }
        }
        return hasNextValue;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNextValue = false;
        Object o = nextValue;
        nextValue = null;
        return o;
    }

    /**
     * Remove the last value returned from the underlying collection. Only valid straight after
     * {@link #next}, before {@link #hasNext} is called again.
     */
    public void remove() {
        if (hasNextValue) {
            throw new IllegalStateException("hasNext() called after next()");
        }
        it.remove();
    }
}
