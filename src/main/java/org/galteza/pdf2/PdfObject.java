package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The base of every object in a PDF: numbers, names, strings, arrays, dictionaries, streams,
 * references and null. An object knows how to write itself, how to copy itself and which document
 * it belongs to. Indirect objects (those with an entry in the {@link XRef}) are written by
 * reference wherever they appear inside another object.
 */
abstract class PdfObject implements Cloneable {

    /** The PDF null object */
    static final PdfObject NULL = new Marker("null", true);

    /** Stands in for a removed page; written as null */
    static final PdfObject PLACEHOLDER = new Marker("null", true);

    /** A marker for "present" in maps of objects; written as null */
    static final PdfObject PRESENT = new Marker("null", false);

    /** Upper case hexadecimal digits */
    static final byte[] HEX_DIGITS = asciiBytes("0123456789ABCDEF");

    //---------------------------------------------------------------------------------
    // Document

    /**
     * Return the document this object belongs to, or null if it's not attached to one
     */
    PDF getDocument() {
        return null;
    }

    /**
     * Set the document this object belongs to. Objects that hold no reference to their
     * document ignore this.
     */
    void setDocument(PDF doc) {
    }

    /**
     * Attach this object, and every direct object below it, to the specified document.
     * Indirect children are attached too, stopping wherever the document is already set.
     */
    void attachDocument(PDF doc) {
        if (doc == null || getDocument() == doc) {
            return;
        }
        setDocument(doc);
        for (Iterator<PdfObject> i = iterator(); i.hasNext();) {
            PdfObject o = i.next();
            if (o != null && o.getDocument() != doc) {
                o.attachDocument(doc);
            }
        }
    }

    //---------------------------------------------------------------------------------
    // State

    /** Return true if this object is written as a reference where it appears in another */
    boolean isIndirect() {
        return false;
    }

    /** Mark this object as indirect. Only arrays and dictionaries can be indirect */
    void markIndirect() {
        throw new UnsupportedOperationException("Can't make a " + getTypeName() + " indirect");
    }

    /** Return true if this object was changed since {@link #setModified setModified(false)} */
    boolean isModified() {
        return false;
    }

    /** Set or clear the modified state */
    void setModified(boolean modified) {
    }

    boolean isImmutable() {
        return false;
    }

    /** Make this object, and its children, immutable */
    void setImmutable2() {
    }

    boolean isArray() {
        return false;
    }

    /** Return false only for references: everything else is a direct value */
    boolean isDirect() {
        return true;
    }

    /** Return true if this is the null object (or a reference to it) */
    boolean isNull() {
        return this == NULL || this == PLACEHOLDER;
    }

    boolean isValid() {
        return true;
    }

    void setAttached() {
    }

    boolean isAttached() {
        return false;
    }

    /** Return true if the specified object may be attached below this one */
    boolean canAttach(PdfObject obj) {
        return true;
    }

    /** Return true if this object may be shared between documents */
    boolean isShared() {
        return isImmutable();
    }

    /** Called when this object is given an entry in an XRef */
    void markRegistered() {
    }

    /**
     * Return true if a separating space is needed when this object is written straight after the
     * specified object. Direct dictionaries, strings and arrays end with a delimiter, so nothing
     * needs a space after them.
     */
    boolean canContain(PdfObject previous) {
        if (previous instanceof PdfDictionary || previous instanceof PDFString || previous instanceof PdfArray) {
            return previous.isIndirect();
        }
        return true;
    }

    //---------------------------------------------------------------------------------
    // Values

    int intValue() {
        throw new ClassCastException("Not a number: " + getTypeName());
    }

    float floatValue() {
        return intValue();
    }

    String stringValue() {
        return toString();
    }

    /** The name of this type of object, for messages */
    String getTypeName() {
        return "object";
    }

    /**
     * Return an Iterator over the values held in this object, with references resolved.
     * Objects with no children return an empty Iterator.
     */
    Iterator<PdfObject> iterator() {
        return Collections.emptyIterator();
    }

    /**
     * Return an Iterator over every object held in this object, directly or inside its direct
     * arrays and dictionaries, with references resolved. Indirect objects are returned but not
     * looked into.
     */
    Iterator<PdfObject> valueIterator() {
        final ArrayDeque<Iterator<PdfObject>> stack = new ArrayDeque<Iterator<PdfObject>>();
        stack.push(iterator());
        return new Iterator<PdfObject>() {
            public boolean hasNext() {
                while (!stack.isEmpty() && !stack.peek().hasNext()) {
                    stack.pop();
                }
                return !stack.isEmpty();
            }

            public PdfObject next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                PdfObject o = stack.peek().next();
                if (!o.isIndirect()) {
                    stack.push(o.iterator());
                }
                return o;
            }
        };
    }

    /** Replace any references held by this object with the objects they refer to */
    void resolveReferences() {
    }

    //---------------------------------------------------------------------------------
    // Copying

    /**
     * Return a copy of this object and of every object below it. Objects already copied are
     * taken from the map, so cycles are copied once.
     */
    PdfObject deepCopy(IdentityHashMap<Object, Object> copied) {
        return this;
    }

    /** Return a copy of this object that shares its children */
    PdfObject shallowCopy() {
        return (PdfObject) clone();
    }

    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    //---------------------------------------------------------------------------------
    // Pages

    /** Add any pages found in this object to the set */
    void collectPages(XRef xref, Set<PDFPage> pages) {
    }

    /** Remove references to pages that aren't in the keep-list from this object and its direct children */
    void removeUnusedPages(XRef xref, Set<PDFPage> keeplist) {
        for (Iterator<PdfObject> i = iterator(); i.hasNext();) {
            PdfObject o = i.next();
            if (o != null && !o.isIndirect()) {
                o.removeUnusedPages(xref, keeplist);
            }
        }
    }

    //---------------------------------------------------------------------------------
    // Writing

    /**
     * Write this object
     *
     * @param xref the XRef giving numbers to indirect objects
     * @param out the stream to write to
     * @param eh the encryption handler to encrypt strings and streams with, or null
     * @param objnum the number of the indirect object being written, for encryption
     * @param gen the generation of the indirect object being written, for encryption
     */
    abstract void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException;

    /** Write this object with no encryption */
    final void write(XRef xref, OutputStream out) throws IOException {
        write(xref, out, null, 0, 0);
    }

    /**
     * Add the contents of this object to an open MessageDigest.
     */
    void updateDigest(MessageDigest md) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        write(null, b, null, 0, 0);
        md.update(b.toByteArray());
    }

    /**
     * Return a label for this object, "n g " if it has an entry in its document's XRef, or an empty string.
     */
    String getObjectLabel() {
        PDF doc = getDocument();
        XRef.XRefEntry e = doc == null ? null : doc.getXRef().findEntry(this);
        return e == null ? "" : e.getObjectNumber() + " " + e.getGeneration() + " ";
    }

    /** Return the String form of this object, stopping at objects already in the collection */
    String toString2(Collection<PdfObject> cycleDetect) {
        return toString();
    }

    //---------------------------------------------------------------------------------
    // Static helpers

    /**
     * Write an indirect object as a reference "n g R". An object with no entry in the XRef yet is
     * given one.
     */
    static void writeObject(XRef xref, PdfObject obj, OutputStream out) throws IOException {
        XRef.XRefEntry e = xref.findEntry(obj);
        if (e == null) {
            e = xref.addObject(obj);
            e.setDirty(true);
        }
        PdfNumber.writeNumber(e.getObjectNumber() & 0xFFFFFFF, out);
        out.write(' ');
        PdfNumber.writeNumber(e.getGeneration() & 0xFFFF, out);
        out.write(' ');
        out.write('R');
    }

    /** Write the String as ISO-8859-1 bytes */
    static void writeString(String s, OutputStream out) throws IOException {
        out.write(asciiBytes(s));
    }

    /** Return the String as ISO-8859-1 bytes */
    static byte[] asciiBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Return the bytes as a String, one char per byte */
    static String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    static String bytesToString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    /**
     * Copy the InputStream to the OutputStream, returning the number of bytes copied. Neither
     * stream is closed.
     */
    static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, new byte[8192]);
    }

    static long copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        long count = 0;
        int l;
        while ((l = in.read(buf)) >= 0) {
            out.write(buf, 0, l);
            count += l;
        }
        return count;
    }

    /**
     * Return an object that writes the specified text as it is, for marking a place in a stream
     */
    static PdfObject createMarker(String text) {
        return new Marker(text, false);
    }

    /** Return the exception as a RuntimeException to throw */
    static RuntimeException wrap(Exception e) {
        return wrap(null, e);
    }

    /** Return the exception as a RuntimeException to throw, with a message */
    static RuntimeException wrap(String msg, Exception e) {
        if (msg == null && e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof IOException) {
            return msg == null ? new UncheckedIOException((IOException) e) : new UncheckedIOException(msg, (IOException) e);
        }
        return msg == null ? new RuntimeException(e) : new RuntimeException(msg, e);
    }

    /**
     * An object that writes fixed text: the null object and markers.
     */
    private static final class Marker extends PdfObject {
        private final byte[] text;
        private final boolean isnull;

        Marker(String text, boolean isnull) {
            this.text = asciiBytes(text);
            this.isnull = isnull;
        }

        @Override
        void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
            out.write(text);
        }

        @Override
        boolean isNull() {
            return isnull;
        }

        @Override
        boolean isImmutable() {
            return true;
        }

        @Override
        PdfObject shallowCopy() {
            return this;
        }

        @Override
        String getTypeName() {
            return isnull ? "null" : "marker";
        }

        @Override
        public String toString() {
            return bytesToString(text);
        }
    }
}
