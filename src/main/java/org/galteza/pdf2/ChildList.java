package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view of a PdfArray that a dictionary holds, for example a page's annotations or a
 * bookmark's children. Reading resolves references; adding, replacing and removing change the
 * array. Subclasses check the values before passing them on to {@link #set} and {@link #add}.
 */
class ChildList extends AbstractList<Object> {

    /** The object that holds the array */
    final PdfObject owner;

    /** The array this List shows */
    final PdfArray array;

    ChildList(PdfObject owner, PdfArray array) {
        this.owner = owner;
        this.array = array;
    }

    @Override
    public Object get(int index) {
        return array.getResolved(index);
    }

    @Override
    public int size() {
        return array.length();
    }

    @Override
    public Object set(int index, Object o) {
        return array.set(index, (PdfObject) o);
    }

    @Override
    public void add(int index, Object o) {
        array.insert(index, (PdfObject) o);
        modCount++;
    }

    @Override
    public Object remove(int index) {
        PdfObject old = array.remove2(index);
        modCount++;
        return old;
    }
}
