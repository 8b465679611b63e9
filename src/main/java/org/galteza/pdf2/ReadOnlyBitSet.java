/*
 * Holds a fixed copy of another BitSet's bits, taken once at construction, after which each
 * overridden mutator throws IllegalStateException instead of changing a bit.
 */
package org.galteza.pdf2;

import java.util.BitSet;

/**
 * A subclass of BitSet where any change to the bits causes an IllegalStateException
 */
class ReadOnlyBitSet extends BitSet {
    ReadOnlyBitSet(final BitSet toCopy) {
        // length() is one past the highest set bit, so the initial capacity covers every copied
        // bit; an empty source gives 0, which BitSet accepts.
        super(toCopy.length());
        // The copy must go through super.or because the or override below throws, which would make
        // construction itself fail.
        super.or(toCopy);
    }

    /**
     * Only the in-place mutators are blocked; read methods such as get, cardinality and nextSetBit
     * are inherited unchanged and read the copied bits.
     */
    @Override
    public void and(final BitSet set) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void andNot(final BitSet set) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void clear() {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void clear(final int bitIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void clear(final int fromIndex, final int toIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void flip(final int bitIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void flip(final int fromIndex, final int toIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void or(final BitSet set) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void set(final int bitIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void set(final int bitIndex, final boolean value) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void set(final int fromIndex, final int toIndex) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void set(final int fromIndex, final int toIndex, final boolean value) {
        throw new IllegalStateException("read-only");
    }

    @Override
    public void xor(final BitSet set) {
        throw new IllegalStateException("read-only");
    }
}
