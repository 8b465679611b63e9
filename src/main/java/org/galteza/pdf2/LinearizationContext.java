package org.galteza.pdf2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.FastByteArrayOutputStream;

/**
 * Works out the order of objects in a linearized file and builds its hint stream and
 * linearization parameter dictionary. {@link #build} splits the indirect objects into four
 * parts: the document-level objects, the first page and everything it uses, each other page
 * followed by the objects only it uses, and the objects shared by several pages. XRef writes
 * them in that order, then calls {@link #buildHints} and {@link #setParameters} once the
 * positions are known.
 */
class LinearizationContext {

    private final PDF doc;
    private final TypedDictionary parameters;
    private final PDFStream hint;
    private List<PDFPage> pages;
    private final Set<PdfObject> documentObjects = new LinkedHashSet<PdfObject>();
    private final Set<PdfObject> firstPageObjects = new LinkedHashSet<PdfObject>();
    private final Set<PdfObject> pageObjects = new LinkedHashSet<PdfObject>();
    private final Set<PdfObject> sharedObjects = new LinkedHashSet<PdfObject>();
    private final List<Integer> objectCounts = new ArrayList<Integer>();
    private long endOffset, firstPageEnd;

    LinearizationContext(PDF doc) {
        this.doc = doc;
        parameters = new TypedDictionary();
        parameters.markIndirect();
        hint = new PDFStream();
    }

    /**
     * Split the document's objects into the four parts.
     */
    void build() {
        pages = doc.getPages();
        Set<PdfObject> pageset = java.util.Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());
        pageset.addAll(pages);
        // Objects reached from the trailer without passing through a page
        walk(doc, pageset, documentObjects);
        documentObjects.remove(doc);
        // Objects of each page, and how many pages use each
        List<Set<PdfObject>> used = new ArrayList<Set<PdfObject>>();
        Map<PdfObject, Integer> users = new HashMap<PdfObject, Integer>();
        for (PDFPage page : pages) {
            Set<PdfObject> s = new LinkedHashSet<PdfObject>();
            walk(page, pageset, s);
            s.removeAll(documentObjects);
            used.add(s);
            for (PdfObject o : s) {
                Integer n = users.get(o);
                users.put(o, n == null ? 1 : n + 1);
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            Set<PdfObject> s = used.get(i);
            int count = 0;
            for (PdfObject o : s) {
                if (i == 0) {
                    firstPageObjects.add(o);
                    count++;
                } else if (!firstPageObjects.contains(o) && users.get(o) == 1) {
                    pageObjects.add(o);
                    count++;
                }
            }
            objectCounts.add(count);
        }
        for (int i = 1; i < pages.size(); i++) {
            for (PdfObject o : used.get(i)) {
                if (!firstPageObjects.contains(o) && !pageObjects.contains(o)) {
                    sharedObjects.add(o);
                }
            }
        }
        parameters.put("Linearized", PdfNumber.valueOf(1));
    }

    /**
     * Collect the indirect objects reachable from the start object into the set, starting with
     * the start object itself. The walk stops at pages other than the start and doesn't follow
     * /Parent.
     */
    private static void walk(PdfObject start, Set<PdfObject> pageset, Set<PdfObject> out) {
        List<PdfObject> pending = new ArrayList<PdfObject>();
        pending.add(start);
        while (!pending.isEmpty()) {
            PdfObject o = pending.remove(pending.size() - 1);
            if (o instanceof PDFReference) {
                o = ((PDFReference) o).resolve();
            }
            if (o != start && pageset.contains(o)) {
                continue;
            }
            if (o.isIndirect() && !out.add(o)) {
                continue;
            }
            List<PdfObject> children = new ArrayList<PdfObject>();
            if (o instanceof PdfDictionary) {
                for (Iterator<Map.Entry<String, PdfObject>> i = ((PdfDictionary) o).entryIterator(); i.hasNext();) {
                    Map.Entry<String, PdfObject> e = i.next();
                    if (!e.getKey().equals("Parent")) {
                        children.add(e.getValue());
                    }
                }
            } else if (o instanceof PdfArray) {
                for (int i = 0; i < ((PdfArray) o).length(); i++) {
                    children.add(((PdfArray) o).get(i));
                }
            } else if (o instanceof PdfWrapper) {
                children.add(((PdfWrapper) o).unwrap());
            }
            // Reversed so objects come out in the order they are met
            for (int i = children.size() - 1; i >= 0; i--) {
                pending.add(children.get(i));
            }
        }
    }

    /** The linearization parameter dictionary, written first in the file */
    TypedDictionary getParameters() {
        return parameters;
    }

    PDFStream getHintStream() {
        return hint;
    }

    /** The catalog and the other objects not used by a page */
    Collection<PdfObject> getDocumentObjects() {
        return documentObjects;
    }

    /** The first page object followed by every object it uses */
    Collection<PdfObject> getFirstPageObjects() {
        return firstPageObjects;
    }

    /** Each other page object followed by the objects only it uses */
    Collection<PdfObject> getPageObjects() {
        return pageObjects;
    }

    /** The objects used by more than one page, other than those of the first page */
    Collection<PdfObject> getSharedObjects() {
        return sharedObjects;
    }

    /** Set the position of the end of the last object, before the hint stream is counted in */
    void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    private long position(PdfObject o) {
        XRef.XRefEntry e = doc.getXRef().findEntry(o);
        return e == null ? 0 : e.getPosition();
    }

    /**
     * Build the hint stream from the positions of the page objects, which are measured as if
     * there were no hint stream. The page offset table gives each page's object count and
     * length; the shared object table is empty.
     */
    void buildHints() throws IOException {
        int n = pages.size();
        long[] offsets = new long[n];
        long[] lengths = new long[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = position(pages.get(i));
        }
        // The shared section starts at its lowest object; one in an object stream is at its stream
        long pagesEnd = endOffset;
        for (PdfObject o : sharedObjects) {
            XRef.XRefEntry e = doc.getXRef().findEntry(o);
            if (e != null && e.getStreamNumber() != 0) {
                e = doc.getXRef().findEntryByNumber(e.getStreamNumber(), 0);
            }
            if (e != null) {
                pagesEnd = Math.min(pagesEnd, e.getPosition());
            }
        }
        for (int i = 0; i < n; i++) {
            lengths[i] = (i + 1 < n ? offsets[i + 1] : pagesEnd) - offsets[i];
        }
        firstPageEnd = n > 1 ? offsets[1] : endOffset;
        int mincount = Integer.MAX_VALUE, maxcount = 0;
        long minlen = Long.MAX_VALUE, maxlen = 0;
        for (int i = 0; i < n; i++) {
            mincount = Math.min(mincount, objectCounts.get(i));
            maxcount = Math.max(maxcount, objectCounts.get(i));
            minlen = Math.min(minlen, lengths[i]);
            maxlen = Math.max(maxlen, lengths[i]);
        }
        if (n == 0) {
            mincount = maxcount = 0;
            minlen = maxlen = 0;
        }
        int countbits = bits(maxcount - mincount);
        int lenbits = bits(maxlen - minlen);

        FastByteArrayOutputStream buf = new FastByteArrayOutputStream();
        BitStreamOutputStream out = new BitStreamOutputStream(buf);
        out.write(mincount, 32);
        out.write((int) (n == 0 ? 0 : offsets[0]), 32);
        out.write(countbits, 16);
        out.write((int) (minlen), 32);
        out.write(lenbits, 16);
        out.write(0, 32);       // least content stream offset
        out.write(0, 16);
        out.write(0, 32);       // least content stream length
        out.write(0, 16);
        out.write(0, 16);       // bits for the shared object count
        out.write(0, 16);       // bits for a shared object identifier
        out.write(0, 16);       // bits for the numerator
        out.write(0, 16);       // denominator
        if (countbits > 0) {
            for (int i = 0; i < n; i++) {
                out.write((int) (objectCounts.get(i) - mincount), countbits);
            }
            out.flush();
        }
        if (lenbits > 0) {
            for (int i = 0; i < n; i++) {
                out.write((int) (lengths[i] - minlen), lenbits);
            }
            out.flush();
        }
        out.flush();
        int shared = buf.size();
        // Shared object hint table, with no entries
        out.write((int) (n == 0 ? 0 : offsets[0]), 32);
        out.write(0, 32);
        out.write(0, 32);
        out.write(0, 32);
        out.write(0, 16);
        out.write(0, 32);
        out.write(0, 16);
        out.flush();
        out.close();
        hint.setData(buf.toByteArray());
        hint.put("S", PdfNumber.valueOf(shared));
    }

    private static int bits(long v) {
        return v <= 0 ? 0 : 64 - Long.numberOfLeadingZeros(v);
    }

    /**
     * Fill in the parameter dictionary.
     *
     * @param hintpos the position of the hint stream
     * @param hintsize the length of the hint stream object
     * @param filelength the length of the file
     * @param mainxref the position of the byte before the main cross-reference section
     */
    void setParameters(long hintpos, long hintsize, long filelength, long mainxref) {
        parameters.put("L", PdfNumber.valueOf(filelength));
        PdfArray h = new PdfArray(2);
        h.add(PdfNumber.valueOf(hintpos));
        h.add(PdfNumber.valueOf(hintsize));
        parameters.put("H", h);
        XRef.XRefEntry first = pages.isEmpty() ? null : doc.getXRef().findEntry(pages.get(0));
        parameters.put("O", PdfNumber.valueOf(first == null ? 0 : first.getObjectNumber()));
        parameters.put("E", PdfNumber.valueOf(firstPageEnd + hintsize));
        parameters.put("N", PdfNumber.valueOf(pages.size()));
        parameters.put("T", PdfNumber.valueOf(mainxref));
    }
}
