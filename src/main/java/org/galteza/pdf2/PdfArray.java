package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.galteza.util.TinyOrderedMap;

/**
 * A PDF list of objects, for example, <code>[0 0 100 100]</code>
 */
class PdfArray extends PdfObject {

    /* Internal flags */
    static final int FLAG_INDIRECT = 1 << 0; // Object is indirect
    static final int FLAG_SOFTIMMUTABLE = 1 << 1; // Array is Unmodifiable
    static final int FLAG_INARRAY = 1 << 2; // Always separate elements with a space when writing
    static final int FLAG_MODIFIED = 1 << 3; // Array has been modified
    /**
     * Bits from this shift upward hold the child count recorded by setModified(false), so every
     * flag constant must stay below it.
     */
    private final static int FLAGS_MODCOUNT = 8; // Shift for modcount

    private WeakReference<PDF> document;
    private PdfObject[] elements;
    private int size;
    private Map<String, PdfObject> entries;
    private volatile int flags;

    PdfArray(int n) {
        // n is the initial capacity, not the length. The array starts empty and marked modified.
        // With n of 0, the first add grows it to 4.
        elements = new PdfObject[n];
        setFlag(FLAG_MODIFIED, true);
    }

    PdfArray(Color c) {
        this(3);
        // sRGB colours use the 0-255 components scaled to 0..1. Other spaces write their own
        // components, so the length follows the space, for example 4 for a CMYK space. Alpha is
        // never written.
        if (c.getColorSpace().isCS_sRGB()) {
            this.add(PdfNumber.valueOf(c.getRed() / 255f));
            this.add(PdfNumber.valueOf(c.getGreen() / 255f));
            this.add(PdfNumber.valueOf(c.getBlue() / 255f));
        } else {
            float[] f = c.getColorComponents(null);
            for (int i = 0; i < f.length; i++)
                this.add(PdfNumber.valueOf(f[i]));
        }
    }

    PdfArray(Rectangle2D r) {
        // Passed as min x, min y, max x, max y.
        this((float) r.getMinX(), (float) r.getMinY(), (float) r.getMaxX(), (float) r.getMaxY());
    }

    PdfArray(float l, float t, float r, float b) {
        this(4);
        this.add(PdfNumber.valueOf(l));
        this.add(PdfNumber.valueOf(t));
        this.add(PdfNumber.valueOf(r));
        this.add(PdfNumber.valueOf(b));
    }

    PdfArray(AffineTransform at) {
        // Written in PDF matrix order a b c d e f. toAffineTransform reads the same six values
        // back in this order.
        this((float) at.getScaleX(), (float) at.getShearY(), (float) at.getShearX(), (float) at.getScaleY(), (float) at.getTranslateX(), (float) at.getTranslateY());
    }

    PdfArray(float a, float b, float c, float d, float e, float f) {
        this(6);
        this.add(PdfNumber.valueOf(a));
        this.add(PdfNumber.valueOf(b));
        this.add(PdfNumber.valueOf(c));
        this.add(PdfNumber.valueOf(d));
        this.add(PdfNumber.valueOf(e));
        this.add(PdfNumber.valueOf(f));
    }

    PdfArray(PdfObject o) {
        this(1);
        this.add(o);
    }

    PdfArray(int[] n) {
        this(n.length);
        for (int i = 0; i < n.length; i++)
            this.add(PdfNumber.valueOf(n[i]));
    }

    PdfArray(float n[]) {
        this(n.length);
        for (int i = 0; i < n.length; i++)
            this.add(PdfNumber.valueOf(n[i]));
    }

    /**
     * Set an entry for this array. Setting a {@code null} value removes the entry. This method does
     * not mark the array as modified (ie it's not visible from the PDF side). Call
     * {@link #setModified setModified(true)} manually if required.
     *
     * @param name the entry name, for example <code>A</code>
     * @param value the entry value, eg {@link PDFReference}
     */
    void setEntry(String name, PdfObject value) {
        // The map is created lazily and dropped again when it becomes empty. Entries are not
        // written by write(), and clear() discards them.
        if (entries == null)
            entries = new TinyOrderedMap<String, PdfObject>();
        if (value == null) {
            entries.remove(name);
            if (entries.isEmpty()) {
                entries = null;
            }
        } else {
            entries.put(name, value);
        }
    }

    /**
     * Get an entry for this array, as set by {@link #setEntry setEntry()}.
     *
     * @param name the entry name, for example <code>A</code>
     * @return the entry value, eg {@link PDFReference}, or {@code null} if not set
     */
    PdfObject getEntry(String name) {
        if (entries == null)
            return null;
        return entries.get(name);
    }

    /**
     * Return the length of this array
     */
    int length() {
        return size;
    }

    /**
     * Returns <code>true</code> if this array is empty
     */
    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns <code>true</code> if the object at position <code>index</code> is
     * a {@link PdfName}
     */
    boolean isNameAt(int index) {
        // Out-of-range indices give false rather than throwing.
        if (index < 0 || index >= this.length() || !(getResolved(index) instanceof PdfName))
            return false;
        return true;
    }

    /**
     * Returns <code>true</code> if the object at position <code>index</code> is
     * a {@link PDFString}
     */
    boolean isStringAt(int index) {
        if (index < 0 || index >= this.length() || !(getResolved(index) instanceof PDFString))
            return false;
        return true;
    }

    /**
     * Returns <code>true</code> if the object at position <code>index</code> is
     * a {@link PdfNumber}
     */
    boolean isNumberAt(int index) {
        if (index < 0 || index >= this.length() || !(getResolved(index) instanceof PdfNumber))
            return false;
        return true;
    }

    /**
     * Returns <code>true</code> if the object at position <code>index</code> is
     * a {@link PdfBoolean}
     */
    boolean isBooleanAt(int index) {
        if (index < 0 || index >= this.length() || !(getResolved(index) instanceof PdfBoolean))
            return false;
        return true;
    }

    /**
     * Returns <code>true</code> if the object at position <code>index</code> is
     * a {@link TypedDictionary}
     */
    boolean isDictionaryAt(int index) {
        if (index < 0 || index >= this.length() || !(getResolved(index) instanceof TypedDictionary))
            return false;
        return true;
    }

    /**
     * Return an Iterator for this array. The Iterator does not allow any change to the contents
     * of the array except by calling {@link Iterator#remove remove()}
     */
    @Override
    Iterator<PdfObject> iterator() {
        return new Iterator<PdfObject>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < length();
            }

            @Override
            public PdfObject next() {
                if (index >= size)
                    throw new NoSuchElementException();
                PdfObject next = elements[index++];
                if (next instanceof PDFReference) {
                    next = ((PDFReference) next).resolve();
                }
                return next;
            }

            @Override
            public void remove() {
                // Steps back so that next() returns the element shifted into the removed slot.
                // Calling remove() before next() asks for index -1 and throws.
                remove2(--index);
            }
        };
    }

    /**
     * Empty an array
     */
    void clear() {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        // A large backing array is dropped back to 4 slots. A small one is kept and its used slots
        // are nulled so the old elements can be collected.
        if (elements.length > 4) {
            elements = new PdfObject[4];
        } else {
            for (int i = 0; i < size; i++)
                elements[i] = null;
        }
        size = 0;
        entries = null;
        // onChange runs only on the transition to modified, not on every change.
        if (!hasFlag(FLAG_MODIFIED)) {
            setFlag(FLAG_MODIFIED, true);
            onChange();
        }
    }

    /**
     * Add a value to this array
     */
    void add(PdfObject o) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        if (o == null)
            throw new NullPointerException("Val is null");
        if (size == elements.length)
            elements = Arrays.copyOf(elements, size < 4 ? 4 : size + (size >> 1));
        elements[size++] = o;
        final PDF doc = getDocument();
        // Objects that belong to another document, or to none, are attached to this array's
        // document.
        if (doc != null && doc != o.getDocument()) {
            o.attachDocument(doc);
        }
        if (!hasFlag(FLAG_MODIFIED)) {
            setFlag(FLAG_MODIFIED, true);
            onChange();
        }
    }

    /**
     * Insert an object at a specific location. The index must be between 0 and
     * the current length of the Array (in which case it operates like {@link #add add()}).
     * Calling with an index of <code>length-1</code> will insert the object just before
     * the last object.
     *
     * @param index the index
     * @param o the object to insert
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt; length</code> or <code>index &lt; 0</code>
     */
    void insert(int index, PdfObject o) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        if (index > size || index < 0)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " not betwen 0.." + size);
        // Inserting at the end goes through add(), including its null check.
        if (index == size) {
            add(o);
        } else {
            if (o == null)
                throw new NullPointerException("Val is null");
            if (size == elements.length)
                elements = Arrays.copyOf(elements, size < 4 ? 4 : size + (size >> 1));
            System.arraycopy(elements, index, elements, index + 1, size - index);
            elements[index] = o;
            size++;
            final PDF doc = getDocument();
            if (doc != null && doc != o.getDocument())
                o.attachDocument(doc);
            if (!hasFlag(FLAG_MODIFIED)) {
                setFlag(FLAG_MODIFIED, true);
                onChange();
            }
        }
    }

    /**
     * Replace an object in the array, returning the object being replaced. If that
     * object is a reference, it is resolved, or {@code null} is returned if it can't be.
     *
     * @param index the index
     * @param o the object to set
     */
    PdfObject set(int index, PdfObject o) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        if (index >= size || index < 0)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " not betwen 0.." + (size - 1));
        if (o == null)
            throw new NullPointerException("Val is null");
        final PDF doc = getDocument();
        if (doc != null && doc != o.getDocument()) {
            o.attachDocument(doc);
        }
        if (!hasFlag(FLAG_MODIFIED)) {
            setFlag(FLAG_MODIFIED, true);
            onChange();
        }
        PdfObject result = elements[index];
        elements[index] = o;
        if (result instanceof PDFReference) {
            final PDFReference ref = (PDFReference) result;
            // Only resolve the replaced reference if it can still be resolved
            result = ref.isPresent() ? ref.resolve() : null;
        }
        return result;
    }

    /**
     * Remove an object from the array. Note that the Iterator returned from {@link #iterator()}
     * also supports Iterator.remove()
     *
     * @param index the index to remove
     * @throws ArrayIndexOutOfBoundsException if index &gt;= length
     */
    PdfObject remove2(int index) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        if (index >= size || index < 0)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " not betwen 0.." + (size -1));
        PdfObject o = elements[index];
        size--;
        if (index < size)
            System.arraycopy(elements, index + 1, elements, index, size - index);
        // Clears the vacated last slot so the backing array no longer holds the removed object.
        elements[size] = null;
        if (!hasFlag(FLAG_MODIFIED)) {
            setFlag(FLAG_MODIFIED, true);
            onChange();
        }
        if (o instanceof PDFReference) {
            final PDFReference ref = (PDFReference) o;
            // Only resolve the removed reference if it can still be resolved
            o = ref.isPresent() ? ref.resolve() : null;
        }
        return o;
    }

    /**
     * Add all the elements of an array to the current array
     *
     * @param arr the other array
     */
    void addAll(PdfArray arr) {
        // Sizes the backing array once for the combined length so the adds below do not grow it
        // step by step. Elements are added resolved, so references in arr are replaced by their
        // targets here.
        if (size + arr.length() >= elements.length)
            elements = Arrays.copyOf(elements, size + arr.length());
        for (int a=0;a<arr.length();a++)
            this.add(arr.getResolved(a));
    }

    /**
     * Find and return the index of an object in this array. References are resolved, but only
     * the one level. If the object is found more than once only the first occurrence is returned.
     *
     * @param obj the object to search for
     * @return the index of the found object, or -1 if not found
     */
    int indexOf(PdfObject obj) {
        for (int i = 0; i < size; i++) {
            PdfObject item = elements[i];
            if (item instanceof PDFReference) {
                item = ((PDFReference) item).resolve();
            }
            // This is an identity comparison, unlike contains(), which uses equals().
            if (item == obj) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return true if this array contains an object equal to the specified object.
     * References are resolved, but only the one level.
     *
     * @param obj the object to search for; if {@code null}, false is returned
     * @return true if contained
     */
    boolean contains(PdfObject obj) {
        if (obj == null) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            PdfObject item = elements[i];
            if (item instanceof PDFReference) {
                item = ((PDFReference) item).resolve();
            }
            if (obj.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * @see PdfObject#deepCopy deepCopy()
     * @see #isModified
     * @see #shallowCopy
     */
    @Override
    PdfObject deepCopy(IdentityHashMap<Object, Object> copied) {
        // Immutable arrays are shared between copies rather than duplicated.
        if (isImmutable())
            return this;
        PdfArray copy = (PdfArray) copied.get(this);
        if (copy == null) {
            copy = (PdfArray) shallowCopy();
            // The copy is registered before its children are copied, so a cycle back to this array
            // resolves to the same copy instead of recursing.
            copied.put(this, copy);
            // The copy only moves to another document if the caller has already mapped the old
            // document to a new one in copied. Otherwise it keeps the reference taken by clone().
            final PDF newdoc = (PDF) copied.get(getDocument());
            if (newdoc != null) {
                copy.document = new WeakReference<PDF>(newdoc);
            }
            for (int i = 0; i < copy.size; i++) {
                copy.elements[i] = copy.elements[i].deepCopy(copied);
            }
            if (copy.entries != null) {
                for (Map.Entry<String, PdfObject> entry : copy.entries.entrySet()) {
                    entry.setValue(entry.getValue().deepCopy(copied));
                }
            }
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     * @see #isModified()
     * @see #deepCopy
     */
    @Override
    PdfObject shallowCopy() {
        if (isImmutable())
            return this;
        PdfArray copy = (PdfArray) clone();
        // clone() shares the backing array, and a separate one stops add or set on the copy from
        // writing into this array. The entries map is copied for the same reason.
        copy.elements = elements.clone();
        copy.setFlag(FLAG_MODIFIED, true);
        if (entries != null && !entries.isEmpty()) {
            copy.entries = new TinyOrderedMap<String, PdfObject>(entries);
        }
        return copy;
    }

    /**
     * Get a value in the array. Does not Resolve indirect references.
     *
     * @param index The index to get
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt;= length</code> or <code>index &lt; 0</code>
     */
    final PdfObject get(int index) {
        if (index >= size || index < 0)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " not betwen 0.." + (size -1));
        return elements[index];
    }

    /**
     * Get a value in the array, resolved if necessary.
     *
     * @param index The index to get
     * @throws ArrayIndexOutOfBoundsException if <code>index &gt;= length</code> or <code>index &lt; 0</code>
     */
    final PdfObject getResolved(int index) {
        if (index >= size || index < 0)
            throw new ArrayIndexOutOfBoundsException("Index " + index + " not betwen 0.." + (size -1));
        PdfObject o = elements[index];
        return o instanceof PDFReference ? ((PDFReference) o).resolve() : o;
    }

    /**
     * Throw an exception if the object is not a PdfName
     *
     * @throws ClassCastException if object is not a PdfName
     */
    final PdfName getNameAt(int index) {
        return (PdfName) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a TypedDictionary
     *
     * @throws ClassCastException if object is not a TypedDictionary
     */
    final TypedDictionary getDictionary(int index) {
        return (TypedDictionary) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a PdfArray
     *
     * @throws ClassCastException if object is not a PdfArray
     */
    final PdfArray getArray(int index) {
        return (PdfArray) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a PdfNumber
     *
     * @throws ClassCastException if object is not a PdfNumber
     */
    final PdfNumber getNumber(int index) {
        return (PdfNumber) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a PDFStream
     *
     * @throws ClassCastException if object is not a PDFStream
     */
    final PDFStream getTypedAt(int index) {
        return (PDFStream) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a PdfBoolean
     *
     * @throws ClassCastException if object is not a PdfBoolean
     */
    final PdfBoolean getBoolean(int index) {
        return (PdfBoolean) getResolved(index);
    }

    /**
     * Throw an exception if the object is not a PDFString
     *
     * @throws ClassCastException if object is not a PDFString
     */
    final PDFString getString(int index) {
        return (PDFString) getResolved(index);
    }

    /**
     * Return the object at the index, converted to a ColorSpace2
     */
    final ColorSpace2 getInteger(int index) {
        return ColorSpace2.fromObject(getResolved(index));
    }

    /**
     * Return the object at the index as a PDFAction
     */
    PDFAction getAction(int index) {
        return PDFAction.fromObject(getResolved(index), getDocument());
    }

    /**
     * Get the OutputIntent at the index, converting if necessary
     */
    OutputIntent getOutputIntent(int index) {
        PdfObject o = getResolved(index);
        // This is an exact class match, so subclasses of TypedDictionary are left as they are. A
        // plain dictionary is swapped for an OutputIntent in this array and, if it is indirect, in
        // the object table, so other references see the same object. Anything else that is not an
        // OutputIntent gives null.
        if (o.getClass() == TypedDictionary.class) {
            PdfObject intent = new OutputIntent((TypedDictionary) o);
            PDF doc = getDocument();
            set(index, intent);
            if (o.isIndirect()) {
                doc.getXRef().replaceObject(o, intent);
            }
            o = intent;
        }
        return (o instanceof OutputIntent) ? (OutputIntent) o : null;
    }

    /**
     * Write the array
     */
    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int docnum, int gennum) throws IOException {
        out.write('[');
        PdfObject lastobj = null;
        for (int i = 0; i < size; i++) {
            PdfObject nextobj = this.get(i);
            // A space is written only where canContain says two tokens would otherwise run
            // together, or before every element if FLAG_INARRAY is set.
            if ((i > 0 && nextobj.canContain(lastobj))||hasFlag(FLAG_INARRAY))
                out.write(' ');
            // Indirect elements are written as references, not inline.
            if (nextobj.isIndirect()) {
                writeObject(xref, nextobj, out);
            } else {
                nextobj.write(xref, out, eh, docnum, gennum);
            }
            lastobj = nextobj;
        }
        out.write(']');
    }

    /**
     * Convenience method, set {@code INARRAY} flag. Having this flag set makes
     * every element of the array be separated by a space when written.
     */
    void markArray() {
        setFlag(FLAG_INARRAY, true);
    }

    /**
     * Returns true if a separating space is needed when this object is written
     * after the specified object.
     */
    @Override
    boolean canContain(PdfObject obj) {
        // When indirect, this array is written as a reference "n g R". That needs a space after
        // anything except a direct dictionary, string or array, since those end with a delimiter.
        // A direct array starts with '[' and never needs one.
        return isIndirect() && ((obj instanceof TypedDictionary || obj instanceof PDFString || obj instanceof PdfArray) ? obj.isIndirect() : true);
    }

    /**
     * Trim the contents of this array to the current length
     */
    void trim() {
        elements = Arrays.copyOf(elements, size);
    }

    @Override
    public String toString() {
        return toString2(new HashSet<PdfObject>());
    }

    @Override
    String toString2(Collection<PdfObject> cycleDetect) {
        final StringBuilder sb = new StringBuilder();
        if (isIndirect())
            sb.append(getObjectLabel());
        // An array already in cycleDetect prints only its label, which is empty if it is direct.
        // This stops cycles. The set is never emptied, so an element that appears twice also
        // prints in full only once.
        if (cycleDetect.contains(this)) {
            return sb.toString();
        }
        cycleDetect.add(this);
        sb.append('[');
        for (int i = 0; i < size; i++) {
            final PdfObject o = elements[i];
            if (i > 0)
                sb.append(' ');
            sb.append(o.toString2(cycleDetect));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Writes straight into the backing slot. There is no check against size beyond the Java array
     * bounds, no document attachment and no modified flag.
     */
    void setRaw(int index, PdfObject obj) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        elements[index] = obj;
    }

    @Override
    void resolveReferences() {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        // Replaces each reference with its target in place, one level only, and recurses into
        // direct children. The modified flag is not touched.
        for (int idx = 0; idx < size; idx++) {
            final PdfObject newobj;
            PdfObject obj = elements[idx];
            if (obj instanceof PDFReference) {
                newobj = ((PDFReference) obj).resolve();
            } else {
                obj.resolveReferences();
                newobj = obj;
            }
            elements[idx] = newobj;
        }
    }

    /**************************************************************
     * FLAG MANAGEMENT
     *************************************************************/

    void setFlag(int flag, boolean f) {
        if (f)
            flags |= flag;
        else
            flags &= ~flag;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    final void markIndirect() {
        setFlag(FLAG_INDIRECT, true);
    }

    @Override
    final boolean isIndirect() {
        return hasFlag(FLAG_INDIRECT);
    }

    @Override
    boolean isImmutable() {
        return hasFlag(FLAG_SOFTIMMUTABLE);
    }

    @Override
    void setImmutable2() {
        if (!isImmutable()) {
            // An array attached to a document cannot be made immutable. Children are made
            // immutable before this array is.
            if (document != null)
                throw new IllegalStateException("setImmutable() called on PDF-related object");
            for (int idx = 0; idx < size; idx++)
                elements[idx].setImmutable2();
            setFlag(FLAG_SOFTIMMUTABLE, true);
        }
    }

    @Override
    final boolean isArray() {
        return true;
    }

    @Override
    final void setModified(boolean f) {
        if (f != hasFlag(FLAG_MODIFIED)) {
            setFlag(FLAG_MODIFIED, f);
            // Only children that are neither PDFReference nor indirect share this array's modified
            // state, and only they are counted.
            int modcount = 0;
            for (int i = 0; i < this.length(); i++) {
                PdfObject o = this.get(i);
                if (!(o instanceof PDFReference) && !o.isIndirect()) {
                    o.setModified(f);
                    modcount++;
                }
            }
            // The count is stored only when marking unmodified. While modified, the check above
            // returns early and the stored count is not read.
            if (!hasFlag(FLAG_MODIFIED))
                flags = flags & 0xff | modcount << FLAGS_MODCOUNT;
        }
    }

    @Override
    boolean isModified() {
        if (hasFlag(FLAG_MODIFIED))
            return true;
        int modcount = 0;
        for (int i = 0; i < this.length(); i++) {
            final PdfObject o = this.getResolved(i);
            if (!o.isIndirect()) {
                if (o.isModified())
                    return true;
                modcount++;
            }
        }
        // A child count different from the one stored by setModified(false) is treated as a
        // change. The flag is then set and stays set until setModified(false) is called.
        if ((flags >> FLAGS_MODCOUNT) != modcount) {
            setFlag(FLAG_MODIFIED, true);
            onChange();
        }
        return hasFlag(FLAG_MODIFIED);
    }

    @Override
    PDF getDocument() {
        return document == null ? null : document.get();
    }

    @Override
    final void setDocument(PDF doc) {
        // Only moving from one document to another marks the array modified. The first attachment
        // does not.
        if (getDocument() != null)
            setFlag(FLAG_MODIFIED, true);
        document = new WeakReference<PDF>(doc);
    }

    // Hook called when the array is changed; currently does nothing
    private void onChange() {
    }

    // Convert this array to an array of floats with no error checking
    final float[] toFloatArray(float[] arr) {
        // arr is reused when it is long enough. Otherwise a new array of this length is made.
        if (arr == null || arr.length < this.length()) {
            arr = new float[this.length()];
        }
        for (int i = 0; i < this.length(); i++) {
            arr[i] = this.getNumber(i).floatValue();
        }
        return arr;
    }

    // Convert this array to a java.awt.Color with no error checking
    final Color toColor() {
        int l = 0;
        // Counts the leading numbers: 1 gives gray, 3 gives RGB, 4 gives CMYK, and any other count
        // gives null. Components are clamped to 0..1, so [0.5 1.2 -0.1] gives RGB 0.5, 1, 0.
        while (l < this.length() && this.getResolved(l) instanceof PdfNumber) {
            l++;
        }
        switch (l) {
        case 1:
            return CIEXYZConverter.grayColor(Math.max(0, Math.min(1, this.getNumber(0).floatValue())));
        case 3:
            return new Color(
                Math.max(0, Math.min(1, this.getNumber(0).floatValue())),
                Math.max(0, Math.min(1, this.getNumber(1).floatValue())),
                Math.max(0, Math.min(1, this.getNumber(2).floatValue())));
        case 4:
            return CMYKColorSpace.getColor(
                Math.max(0, Math.min(1, this.getNumber(0).floatValue())),
                Math.max(0, Math.min(1, this.getNumber(1).floatValue())),
                Math.max(0, Math.min(1, this.getNumber(2).floatValue())),
                Math.max(0, Math.min(1, this.getNumber(3).floatValue())));
        default:
            return null;
        }
    }

    final AffineTransform toAffineTransform() {
        return new AffineTransform(this.getNumber(0).floatValue(), this.getNumber(1).floatValue(), this.getNumber(2).floatValue(),
                                   this.getNumber(3).floatValue(), this.getNumber(4).floatValue(), this.getNumber(5).floatValue());
    }

    // Convert this array to a java.awt.Rectangle2D with no error checking
    final Rectangle2D toRectangle() {
        // The corners may be in either order. For example, [100 200 0 0] gives x 0, y 0, width
        // 100, height 200.
        float[] f = toFloatArray(null);
        return new Rectangle2D.Float(Math.min(f[0], f[2]), Math.min(f[1], f[3]),
                           Math.abs(f[2] - f[0]), Math.abs(f[3] - f[1]));
    }

    // Convert a Rect to normal, eg [0,1,-1,0] -> [-1,0,0,1]
    static float[] normalizeRect(float[] fv) {
        // Swaps in place and returns the same array, so the caller's array is changed.
        if (fv[0] > fv[2]) {
            float t = fv[2];
            fv[2] = fv[0];
            fv[0] = t;
        }
        if (fv[1] > fv[3]) {
            float t = fv[3];
            fv[3] = fv[1];
            fv[1] = t;
        }
        return fv;
    }

    @Override
    String getTypeName() {
        return "array";
    }

    /*
     * Return the indices of the arrays and dictionaries in this array that have
     * no Digest entry yet, or null if there are none.
     */
    BitSet getDigestedIndices() {
        // Returns null rather than an empty BitSet when no bit is set. Wrappers are unwrapped
        // first, and only arrays and dictionaries can set a bit.
        final int len = length();
        BitSet bs = null;
        for (int i = 0; i < len; i++) {
            PdfObject o = getResolved(i);
            if (o instanceof PdfWrapper) {
                o = ((PdfWrapper) o).unwrap();
            }
            PdfObject digest = null;
            if (o instanceof PdfArray) {
                final PdfArray a = (PdfArray) o;
                // The nested entry is read while holding that object's lock.
                synchronized (a) {
                    digest = a.getEntry("Digest");
                }
                if (digest != null) {
                    continue;
                }
                if (bs == null) {
                    bs = new BitSet();
                }
                bs.set(i);
            } else if (o instanceof PdfDictionary) {
                final PdfDictionary d = (PdfDictionary) o;
                synchronized (d) {
                    digest = d.get("Digest");
                }
                if (digest != null) {
                    continue;
                }
                if (bs == null) {
                    bs = new BitSet();
                }
                bs.set(i);
            }
        }
        return bs;
    }

    /*
     * Add the contents of this array to an open MessageDigest. Nested arrays
     * and dictionaries must already have been digested.
     */
    @Override
    void updateDigest(MessageDigest md) throws IOException {
        int len = length();
        md.update((byte) '[');
        for (int i = 0; i < len; i++) {
            PdfObject v = getResolved(i);
            if (v instanceof PdfWrapper) {
                v = ((PdfWrapper) v).unwrap();
            }
            // Nested arrays and dictionaries contribute their stored Digest bytes, not their
            // content. Each must therefore hold a PDFString Digest entry before this runs.
            if (v instanceof PdfArray) {
                final PdfArray a = (PdfArray) v;
                final PDFString digest = (PDFString) a.getEntry("Digest");
                md.update(digest.getBytes());
            } else if (v instanceof PdfDictionary) {
                final PdfDictionary dict = (PdfDictionary) v;
                final PDFString digest = (PDFString) dict.get("Digest");
                md.update(digest.getBytes());
            } else {
                v.updateDigest(md);
            }
        }
        md.update((byte) ']');
    }

    /*
     * Remove references to PDFPages not in the keeplist. In practice this means that
     * the element is set to PdfObject.PLACEHOLDER
     */
    @Override
    void removeUnusedPages(XRef xref, Set<PDFPage> keeplist) {
        // Arrays longer than 8191 elements are recorded as the ArrayOverflow feature in the output
        // profile.
        if (size > 8191) {
            xref.getDocument().getOutputProfile().addFeature(OutputProfile.Feature.ArrayOverflow);
        }
        if (keeplist != null) {
            final int len = length();
            for (int i = 0; i < len; i++) {
                final PdfObject v = getResolved(i);
                // Pages not in the keeplist are replaced by PLACEHOLDER rather than removed, so
                // the indices of other elements do not shift. A null keeplist leaves every page in
                // place.
                if (v instanceof PDFPage && !keeplist.contains(v)) {
                    set(i, PdfObject.PLACEHOLDER);
                }
            }
        }
        super.removeUnusedPages(xref, keeplist);
    }

    //------------------------------------------------------------------------------------
    // Members the drawing classes call (PDFImage)

    /** Release the data of the streams in this array, such as the alternates of an image */
    void releaseItems() {
        for (int i = 0; i < size; i++) {
            PdfObject o = getResolved(i);
            if (o instanceof PDFStream) {
                ((PDFStream) o).releaseData();
            }
        }
    }
}
