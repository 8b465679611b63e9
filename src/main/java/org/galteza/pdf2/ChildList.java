package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A live List view of the objects in an array entry of a dictionary, such as the kids of a
 * field, the children of a bookmark or the annotations of a page. References in the array are
 * resolved when read; subclasses check what may be added.
 */
class ChildList extends AbstractList<Object> {

    /** The dictionary holding the array */
    final TypedDictionary owner;
    /** The array this list shows */
    final PdfArray array;

    ChildList(TypedDictionary owner, PdfArray array) {
        this.owner = owner;
        this.array = array;
    }

    public Object get(int index) {
        if (index<0 || index>=array.length()) {
            throw new IndexOutOfBoundsException("Index "+index+", size "+array.length());
        }
        return array.getResolved(index);
    }

    public int size() {
        return array.length();
    }

    public Object set(int index, Object value) {
        Object old = get(index);
        array.set(index, (PdfObject)value);
        return old;
    }

    public void add(int index, Object value) {
        if (index<0 || index>array.length()) {
            throw new IndexOutOfBoundsException("Index "+index+", size "+array.length());
        }
        array.insert(index, (PdfObject)value);
        modCount++;
    }

    /** Remove the object at index, returning it as it was stored in the array */
    public Object remove(int index) {
        get(index);
        modCount++;
        return array.remove2(index);
    }
}
