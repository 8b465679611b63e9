package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A PDF dictionary, for example <code>&lt;&lt;/Type/Page&gt;&gt;</code>. Entries keep the
 * order they were added in, and are written in that order.
 */
abstract class PdfDictionary extends PdfObject {

    // Bits below 8 are free for subclasses (see getStateFlag/setStateFlag)
    private static final int FLAG_INDIRECT = 1 << 8;
    private static final int FLAG_MODIFIED = 1 << 9;
    private static final int FLAG_IMMUTABLE = 1 << 10;

    private LinkedHashMap<String, PdfObject> map;
    private WeakReference<PDF> document;
    private volatile int flags;

    PdfDictionary() {
        map = new LinkedHashMap<String, PdfObject>();
        flags = FLAG_MODIFIED;
    }

    /** A dictionary holding the same entries as the specified one */
    PdfDictionary(PdfDictionary other) {
        this();
        if (other != null) {
            map.putAll(other.map);
        }
    }

    //------------------------------------------------------------------------------------
    // Flags

    /** Return the value of one of the flags kept for subclasses (bit values below 256) */
    final boolean getStateFlag(int flag) {
        return (flags & flag) != 0;
    }

    final void setStateFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    @Override
    void markIndirect() {
        setStateFlag(FLAG_INDIRECT, true);
    }

    @Override
    boolean isIndirect() {
        return getStateFlag(FLAG_INDIRECT);
    }

    @Override
    boolean isImmutable() {
        return getStateFlag(FLAG_IMMUTABLE);
    }

    @Override
    void setImmutable2() {
        if (!isImmutable()) {
            if (getDocument() != null) {
                throw new IllegalStateException("setImmutable() called on PDF-related object");
            }
            for (PdfObject o : map.values()) {
                o.setImmutable2();
            }
            setStateFlag(FLAG_IMMUTABLE, true);
        }
    }

    private void checkMutable() {
        if (isImmutable()) {
            throw new IllegalStateException("Immutable");
        }
    }

    @Override
    void setModified(boolean modified) {
        setStateFlag(FLAG_MODIFIED, modified);
        for (PdfObject o : map.values()) {
            if (!(o instanceof PDFReference) && !o.isIndirect()) {
                o.setModified(modified);
            }
        }
    }

    @Override
    boolean isModified() {
        if (getStateFlag(FLAG_MODIFIED)) {
            return true;
        }
        for (PdfObject o : map.values()) {
            if (!(o instanceof PDFReference) && !o.isIndirect() && o.isModified()) {
                return true;
            }
        }
        return false;
    }

    @Override
    PDF getDocument() {
        return document == null ? null : document.get();
    }

    @Override
    void setDocument(PDF doc) {
        if (getDocument() != null && getDocument() != doc) {
            setStateFlag(FLAG_MODIFIED, true);
        }
        document = doc == null ? null : new WeakReference<PDF>(doc);
    }

    /**
     * Return the object to name in log messages about this dictionary: its document, or the
     * dictionary itself if it has none
     */
    Object getContext() {
        PDF doc = getDocument();
        return doc != null ? doc : this;
    }

    //------------------------------------------------------------------------------------
    // Reading entries

    /** Return the value of the key as stored, which may be a reference, or null */
    PdfObject get(String key) {
        return map.get(key);
    }

    /** Return the value of the key with any reference resolved, or null */
    PdfObject getResolved(String key) {
        PdfObject o = map.get(key);
        return o instanceof PDFReference ? ((PDFReference) o).resolve() : o;
    }

    /**
     * Return the value of the key as it would be written: an indirect object or a reference
     * to one, or a direct object.
     */
    PdfObject getReference(String key) {
        return map.get(key);
    }

    boolean containsKey(String key) {
        return map.containsKey(key);
    }

    /** Return the array at key, or null if there is no array there */
    PdfArray getArray(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PdfArray ? (PdfArray) o : null;
    }

    /** Return the dictionary at key, or null if there is no dictionary there */
    TypedDictionary getDictionary(String key) {
        PdfObject o = getResolved(key);
        return o instanceof TypedDictionary ? (TypedDictionary) o : null;
    }

    /** Return the name at key, or null if there is no name there */
    PdfName getName(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PdfName ? (PdfName) o : null;
    }

    /** Return the number at key, or null if there is no number there */
    PdfNumber getNumber(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PdfNumber ? (PdfNumber) o : null;
    }

    /** Return the string at key, or null if there is no string there */
    PDFString getString(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PDFString ? (PDFString) o : null;
    }

    /** Return the boolean at key, or null if there is no boolean there */
    PdfBoolean getBoolean(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PdfBoolean ? (PdfBoolean) o : null;
    }

    /** Return the stream at key, or null if there is no stream there */
    PDFStream getStream(String key) {
        PdfObject o = getResolved(key);
        return o instanceof PDFStream ? (PDFStream) o : null;
    }

    /** Return the dictionary at key, adding an empty one first if there is none */
    TypedDictionary getOrCreateDictionary(String key) {
        TypedDictionary d = getDictionary(key);
        if (d == null) {
            put(key, d = new TypedDictionary());
        }
        return d;
    }

    /** Return the array at key, adding an empty one of that capacity first if there is none */
    PdfArray getOrCreateArray(String key, int capacity) {
        PdfArray a = getArray(key);
        if (a == null) {
            put(key, a = new PdfArray(capacity));
        }
        return a;
    }

    boolean hasArray(String key) {
        return getResolved(key) instanceof PdfArray;
    }

    boolean hasName(String key) {
        return getResolved(key) instanceof PdfName;
    }

    boolean hasNumber(String key) {
        return getResolved(key) instanceof PdfNumber;
    }

    boolean hasBoolean(String key) {
        return getResolved(key) instanceof PdfBoolean;
    }

    int size() {
        return map.size();
    }

    boolean isEmpty() {
        return map.isEmpty();
    }

    /** Return the keys; the Set is a live view */
    Set<String> keys() {
        return map.keySet();
    }

    /** Return the values as stored, references unresolved */
    Collection<PdfObject> values() {
        return map.values();
    }

    /**
     * Return an Iterator over the entries as stored (references unresolved). Its remove() and
     * the entries' setValue() change this dictionary.
     */
    Iterator<Map.Entry<String, PdfObject>> entryIterator() {
        final Iterator<Map.Entry<String, PdfObject>> i = map.entrySet().iterator();
        return new Iterator<Map.Entry<String, PdfObject>>() {
            public boolean hasNext() {
                return i.hasNext();
            }

            public Map.Entry<String, PdfObject> next() {
                final Map.Entry<String, PdfObject> e = i.next();
                return new Map.Entry<String, PdfObject>() {
                    public String getKey() {
                        return e.getKey();
                    }

                    public PdfObject getValue() {
                        return e.getValue();
                    }

                    public PdfObject setValue(PdfObject value) {
                        checkMutable();
                        attachValue(value);
                        setStateFlag(FLAG_MODIFIED, true);
                        return e.setValue(value);
                    }
                };
            }

            public void remove() {
                checkMutable();
                i.remove();
                setStateFlag(FLAG_MODIFIED, true);
            }
        };
    }

    /** Return an Iterator over the values, with references resolved */
    @Override
    Iterator<PdfObject> iterator() {
        final List<PdfObject> values = new ArrayList<PdfObject>(map.values());
        final Iterator<PdfObject> i = values.iterator();
        return new Iterator<PdfObject>() {
            public boolean hasNext() {
                return i.hasNext();
            }

            public PdfObject next() {
                PdfObject o = i.next();
                return o instanceof PDFReference ? ((PDFReference) o).resolve() : o;
            }
        };
    }

    //------------------------------------------------------------------------------------
    // Changing entries

    private void attachValue(PdfObject value) {
        PDF doc = getDocument();
        if (doc != null && value.getDocument() != doc) {
            value.attachDocument(doc);
        }
    }

    /**
     * Set the value of key, returning the previous value as stored, or null. A null value removes
     * the key.
     */
    PdfObject put(String key, PdfObject value) {
        if (value == null) {
            return remove(key);
        }
        checkMutable();
        attachValue(value);
        PdfObject old = map.put(key, value);
        if (old != value) {
            setStateFlag(FLAG_MODIFIED, true);
        }
        return old;
    }

    /** Copy all the entries of the other dictionary into this one */
    void putAll(PdfDictionary other) {
        for (Map.Entry<String, PdfObject> e : new ArrayList<Map.Entry<String, PdfObject>>(other.map.entrySet())) {
            put(e.getKey(), e.getValue());
        }
    }

    /** Remove key, returning the value it had as stored, or null */
    PdfObject remove(String key) {
        checkMutable();
        PdfObject old = map.remove(key);
        if (old != null) {
            setStateFlag(FLAG_MODIFIED, true);
        }
        return old;
    }

    /** Move the value of one key to another, keeping its place */
    void renameKey(String from, String to) {
        if (!map.containsKey(from) || from.equals(to)) {
            return;
        }
        checkMutable();
        LinkedHashMap<String, PdfObject> m = new LinkedHashMap<String, PdfObject>();
        for (Map.Entry<String, PdfObject> e : map.entrySet()) {
            if (e.getKey().equals(from)) {
                m.put(to, e.getValue());
            } else if (!e.getKey().equals(to)) {
                m.put(e.getKey(), e.getValue());
            }
        }
        map = m;
        setStateFlag(FLAG_MODIFIED, true);
    }

    void clear() {
        checkMutable();
        if (!map.isEmpty()) {
            map.clear();
            setStateFlag(FLAG_MODIFIED, true);
        }
    }

    @Override
    void resolveReferences() {
        checkMutable();
        for (Map.Entry<String, PdfObject> e : map.entrySet()) {
            PdfObject o = e.getValue();
            if (o instanceof PDFReference) {
                e.setValue(((PDFReference) o).resolve());
            } else {
                o.resolveReferences();
            }
        }
    }

    /**
     * Set the XMP metadata of this dictionary (the catalog's is the document's) as a /Metadata
     * stream, or remove it if the value is null
     */
    void setMetaData(String xmp) {
        if (xmp == null) {
            remove("Metadata");
        } else {
            PDFStream s = new PDFStream();
            s.put("Type", PdfName.valueOf("Metadata"));
            s.put("Subtype", PdfName.valueOf("XML"));
            s.setData(xmp.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            put("Metadata", s);
        }
    }

    //------------------------------------------------------------------------------------
    // Copying

    @Override
    PdfObject shallowCopy() {
        if (isImmutable()) {
            return this;
        }
        PdfDictionary copy = (PdfDictionary) clone();
        copy.map = new LinkedHashMap<String, PdfObject>(map);
        copy.flags = (flags | FLAG_MODIFIED) & ~FLAG_IMMUTABLE;
        return copy;
    }

    @Override
    PdfObject deepCopy(IdentityHashMap<Object, Object> copied) {
        if (isImmutable()) {
            return this;
        }
        PdfDictionary copy = (PdfDictionary) copied.get(this);
        if (copy == null) {
            copy = (PdfDictionary) shallowCopy();
            copied.put(this, copy);
            PDF newdoc = (PDF) copied.get(getDocument());
            if (newdoc != null) {
                copy.document = new WeakReference<PDF>(newdoc);
            }
            for (Map.Entry<String, PdfObject> e : copy.map.entrySet()) {
                e.setValue(e.getValue().deepCopy(copied));
            }
        }
        return copy;
    }

    //------------------------------------------------------------------------------------
    // Writing

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        out.write('<');
        out.write('<');
        for (Map.Entry<String, PdfObject> e : map.entrySet()) {
            PdfObject value = e.getValue();
            PdfName.writeName(e.getKey(), out);
            if (value.isIndirect()) {
                out.write(' ');
                writeObject(xref, value, out);
            } else {
                if (value.canContain(null)) {
                    out.write(' ');
                }
                value.write(xref, out, eh, objnum, gen);
            }
        }
        out.write('>');
        out.write('>');
    }

    /** An indirect dictionary is written as "n g R", which may need a space before it */
    @Override
    boolean canContain(PdfObject previous) {
        return isIndirect() && super.canContain(previous);
    }

    @Override
    void updateDigest(MessageDigest md) throws IOException {
        md.update((byte) '<');
        for (Map.Entry<String, PdfObject> e : new TreeMap<String, PdfObject>(map).entrySet()) {
            PdfName.valueOf(e.getKey()).updateDigest(md);
            PdfObject v = e.getValue();
            if (v instanceof PDFReference) {
                v = ((PDFReference) v).resolve();
            }
            if (v instanceof PdfWrapper) {
                v = ((PdfWrapper) v).unwrap();
            }
            PdfObject digest = v instanceof PdfDictionary ? ((PdfDictionary) v).get("Digest") : v instanceof PdfArray ? ((PdfArray) v).getEntry("Digest") : null;
            if (digest instanceof PDFString) {
                md.update(((PDFString) digest).getBytes());
            } else {
                v.updateDigest(md);
            }
        }
        md.update((byte) '>');
    }

    @Override
    public String toString() {
        return toString2(new HashSet<PdfObject>());
    }

    @Override
    String toString2(Collection<PdfObject> cycleDetect) {
        StringBuilder sb = new StringBuilder();
        if (isIndirect()) {
            sb.append(getObjectLabel());
        }
        if (!cycleDetect.add(this)) {
            return sb.toString();
        }
        sb.append("<<");
        for (Map.Entry<String, PdfObject> e : map.entrySet()) {
            sb.append('/').append(e.getKey()).append(' ');
            PdfObject v = e.getValue();
            sb.append(v.isIndirect() ? v.getObjectLabel() + "R" : v.toString2(cycleDetect));
        }
        sb.append(">>");
        return sb.toString();
    }

    @Override
    String getTypeName() {
        return "dictionary";
    }

    //------------------------------------------------------------------------------------
    // Members the drawing classes call (PDFPage, PDFImage, PDFStyle)

    /**
     * Set the XMP metadata of this object, as the XML of a /Metadata stream, or remove it if
     * the XML is null
     */
    void setXMPMetadata(String xml) {
        if (xml == null) {
            remove("Metadata");
            return;
        }
        PDFStream s = new PDFStream();
        s.put("Type", PdfName.valueOf("Metadata"));
        s.put("Subtype", PdfName.valueOf("XML"));
        s.setData(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        put("Metadata", s);
    }

    /** Return the XML of this object's /Metadata stream, or null if it has none */
    java.io.Reader getXMPMetadata() {
        PDFStream s = getStream("Metadata");
        return s == null ? null : new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Return the XMP packet held in the bytes, which are UTF-8
     * @throws IOException if the bytes are not UTF-8
     */
    static String readMetadata(byte[] b, int off, int len) throws IOException {
        return java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b, off, len)).toString();
    }

    /** Release the data of the streams among this dictionary's values */
    void releaseEntries() {
        for (PdfObject o : values()) {
            if (o instanceof PDFReference) {
                o = ((PDFReference) o).resolve();
            }
            if (o instanceof PDFStream) {
                ((PDFStream) o).releaseData();
            }
        }
    }

    /**
     * Return the resource of the type (for example "Font") and name that this object sees: in
     * its own /Resources or /DR, then in those of its ancestors through /Parent, then in the
     * document's form's /DR. Return null if there is none.
     */
    PdfObject findResource(String type, String name) {
        Set<PdfDictionary> seen = new HashSet<PdfDictionary>();
        for (PdfDictionary d = this; d != null && seen.add(d); d = d.getDictionary("Parent")) {
            PdfObject o = findResourceIn(d, type, name);
            if (o != null) {
                return o;
            }
        }
        PDF doc = getDocument();
        TypedDictionary catalog = doc == null ? null : doc.getDictionary("Root");
        TypedDictionary form = catalog == null ? null : catalog.getDictionary("AcroForm");
        return form == null ? null : findResourceIn(form, type, name);
    }

    private static PdfObject findResourceIn(PdfDictionary d, String type, String name) {
        for (String key : new String[] { "Resources", "DR" }) {
            TypedDictionary r = d.getDictionary(key);
            TypedDictionary t = r == null ? null : r.getDictionary(type);
            PdfObject o = t == null ? null : t.getResolved(name);
            if (o != null) {
                return o;
            }
        }
        return null;
    }
}
