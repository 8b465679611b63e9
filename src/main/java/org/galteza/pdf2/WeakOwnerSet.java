/*
 * Tracks the objects that own an EmbeddedFile or XMP, holding each owner only through a
 * WeakReference so that collected owners quietly drop out. Before doing its work, each of size,
 * add and iterator purges cleared references from refs. The iterator walks a snapshot of live
 * owners, and removing through it drops the reference and calls removeOwner. removeOwner detaches
 * the owned object from a page, annotation, PDF or dictionary according to type. createOwnerSet
 * builds a separate insertion-ordered set of owned items, and removing an item through its
 * iterator clears that item's owners.
 */
package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>An implementation of <tt>java.util.Set</tt> designed for storing
 * the owners of an embedded file or XMP object. Items stored in this
 * object are wrapped using a <tt>WeakReference</tt>, so that they can be freed
 * from memory if no other references are present. Once that has happened
 * they no longer appear in the Set and <tt>size()</tt> will decrement.</p>
 *
 * The type of the owned object (EmbeddedFile or XMP) decides how an owner is detached.
 */
class WeakOwnerSet extends AbstractSet<Object> {

    /**
     * WeakReference does not override equals, so this set cannot spot duplicate owners; add does
     * that with its own identity scan.
     */
    final Set<WeakReference<Object>> refs;
    final Object owner;
    /**
     * 0 when the owned object is an EmbeddedFile, 1 when it is an XMP; removeOwner branches on it.
     */
    final int type;

    WeakOwnerSet(final Object owner) {
        super();
        refs = new LinkedHashSet<WeakReference<Object>>();

        this.owner = owner;
        // Any other owned type, including null (instanceof is false), leaves -1 and fails with
        // IllegalArgumentException after the fields are set.
        int type = -1;
        if (owner instanceof EmbeddedFile) {
            type = 0;
        } else if (owner instanceof XMP) {
            type = 1;
        }
        this.type = type;
        if (type < 0)
            throw new IllegalArgumentException();
    }

    @Override
    public int size() {
        // Cleared references are pruned here, so size can fall between two calls with no explicit
        // removal.
        for (final Iterator<WeakReference<Object>> i = refs.iterator(); i.hasNext();) {
            final Object obj = i.next().get();
            if (obj == null)
                i.remove();
        }
        return refs.size();
    }

    @Override
    public boolean add(final Object val) {
        // Owners are compared by identity (==), not equals, and an owner already present returns
        // false. A scan that returns early leaves later cleared references unpruned until the next
        // call.
        for (final Iterator<WeakReference<Object>> i = refs.iterator(); i.hasNext();) {
            final Object obj = i.next().get();
            if (obj == null)
                i.remove();
            else if (obj == val)
                return false;
        }
        refs.add(new WeakReference<Object>(val));
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        // The snapshot holds strong references, so owners cannot be collected mid-iteration, and
        // later changes to refs do not disturb this iterator.
        final List<Object> all = new ArrayList<Object>();
        for (final Iterator<WeakReference<Object>> i = refs.iterator(); i.hasNext();) {
            final Object obj = i.next().get();
            if (obj == null)
                i.remove();
            else
                all.add(obj);
        }
        final Iterator<Object> i = all.iterator();
        return new Iterator<Object>() {
            Object last;

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public Object next() {
                return last = i.next();
            }

            @Override
            public void remove() {
                // This removes from the copied list and drops the matching reference from refs.
                // The owner is then detached through removeOwner.
                i.remove();
                // The reference to drop is found by identity among refs, then the owner itself is
                // detached; clearing last stops a repeated remove from detaching twice.
                if (last != null) {
                    for (final Iterator<WeakReference<Object>> r = refs.iterator(); r.hasNext();) {
                        if (r.next().get() == last)
                            r.remove();
                    }
                    removeOwner(last);
                    last = null;
                }
            }
        };
    }

    /**
     * Detach the owned object (or the XMP metadata) from the given owner.
     */
    void removeOwner(Object owner) {
        // A holder is unwrapped first so that its content, not the holder, is matched against the
        // owner kinds below.
        if (owner instanceof ObjectHolder)
            owner = ((ObjectHolder) owner).get();
        if (owner instanceof PDFPage) {
            final PDFPage page = (PDFPage) owner;
            if (type == 1)
                page.setMetaData(null);
            else
                page.getAssociatedFiles().remove(this.owner);
        } else if (owner instanceof PDFAnnotation) {
            final PDFAnnotation annot = (PDFAnnotation) owner;
            if (type == 1) {
                annot.setMetaData(null);
            } else {
                annot.getAssociatedFiles().remove(this.owner);
                // An AnnotationFile loses its page as well as its associated file entry.
                if (annot instanceof AnnotationFile)
                    annot.setPage(null);
            }
        } else if (owner instanceof PDF) {
            final PDF pdf = (PDF) owner;
            if (type == 1) {
                pdf.setMetaData(null);
            } else {
                pdf.getEmbeddedFiles().values().remove(this.owner);
                // The catalog's AF array is matched by resolved identity. The i-- after remove2
                // re-examines the slot the next entry shifted into: removing index 1 of [a,x,x]
                // leaves [a,x], and index 1 is checked again. An emptied AF entry is then removed.
                final PdfArray afs = pdf.getDictionary("Root").getArray("AF");
                if (afs != null) {
                    for (int i = 0; i < afs.length(); i++) {
                        if (afs.getResolved(i) == this.owner)
                            afs.remove2(i--);
                    }
                    if (afs.isEmpty())
                        pdf.getDictionary("Root").remove("AF");
                }
            }
        } else if (owner instanceof PdfDictionary) {
            final PdfDictionary dict = (PdfDictionary) owner;
            if (type == 1) {
                dict.setMetaData(null);
            } else {
                // The same AF scan as for the catalog, applied to the dictionary's own AF array.
                final PdfArray afs = dict.getArray("AF");
                if (afs != null) {
                    for (int i = 0; i < afs.length(); i++) {
                        if (afs.getResolved(i) == this.owner)
                            afs.remove2(i--);
                    }
                    if (afs.isEmpty())
                        dict.remove("AF");
                }
            }
        }

    }

    /**
     * Create a set for storage of EmbeddedFiles or XMP objects.
     * Removing an item through its iterator clears the owners of that item.
     */
    static <T> Collection<T> createOwnerSet() {
        return new AbstractSet<T>() {
            // LinkedHashSet keeps insertion order, and add rejects items already present by
            // equals.
            private HashSet<T> items = new LinkedHashSet<T>();

            @Override
            public Iterator<T> iterator() {
                final Iterator<T> i = items.iterator();
                return new Iterator<T>() {
                    private T last;

                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public T next() {
                        return last = i.next();
                    }

                    @Override
                    public void remove() {
                        // After removal from items, an EmbeddedFile or XMP has its owner
                        // collection cleared; other item types are only removed.
                        i.remove();
                        if (last instanceof EmbeddedFile) {
                            ((EmbeddedFile) last).getOwners().clear();
                        } else if (last instanceof XMP) {
                            ((XMP) last).getOwners().clear();
                        }
                    }
                };
            }

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public boolean add(final T o) {
                return items.add(o);
            }
        };

    }
}
