package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A superclass for walking the contents of a PDF object tree depth-first.
 */
abstract class TreeWalker implements Runnable {
    private static final Object PUSH_MARKER="PUSH", POP_MARKER="POP";
    
    private Set<Object> visited = new HashSet();
    private List<Object> pending = new ArrayList();
    private List<Object> output = new ArrayList();
    
    TreeWalker() {
        this(new HashSet<Object>());
    }
    
    // Objects already in the visited set are never pushed again
    TreeWalker(Set<Object> visited) {
        this.visited = visited;
    }

    // Entries are pushed in reverse, as pending is used as a stack
    void pushKey(String key, PdfObject obj) {
        // Each object is pushed at most once, so shared or cyclic objects are walked only the
        // first time.
        if (visited.add(obj)) {
            pending.add(POP_MARKER);
            pending.add(obj);
            pending.add(obj);
            pending.add(key);
            pending.add(PUSH_MARKER);
        }
    }
    
    void pushIndex(int i, PdfObject obj) {
        if (visited.add(obj)) {
            pending.add(POP_MARKER);
            pending.add(obj);
            pending.add(obj);
            pending.add(Integer.valueOf(i));
            pending.add(PUSH_MARKER);
        }
    }
    
    /**
     * Return true/false as this object should be visited and added to the
     * tree.
     */
    abstract boolean shouldVisit(List<Object> path, PdfObject obj);
    
    /**
     * Process the pending objects depth-first, tracking the current path in the
     * output list, which is passed to {@link #shouldVisit} as an unmodifiable view.
     */
    @Override
    public void run() {
        List out = Collections.unmodifiableList(output);
        int elt = -1;
        while (!pending.isEmpty()) {
            // Taken from the end, so the child pushed last is processed first.
            Object o = pending.remove(pending.size()-1);
            if (o instanceof PdfWrapper) {
                o = ((PdfWrapper)o).unwrap();
            }
            if (o==PUSH_MARKER) {
                output.add(pending.remove(pending.size()-1));
                Object obj = pending.remove(pending.size()-1);
                // At the top level elt is -1 and there is no slot for the object. For example,
                // pushing "Root" gives [Root, slot], and then child "Kids" gives [Root, child,
                // Kids, slot].
                if (elt > 0) {
                    output.set(elt, obj);
                }
                output.add(null);
                elt = elt + 2;
            } else if (o==POP_MARKER) {
                // Removes the two entries added by the matching PUSH and restores elt.
                output.remove(elt--);
                output.remove(elt--);
            } else if (o instanceof PdfArray) {
                PdfArray array = (PdfArray)o;
                for (int i=0;i<array.length();i++) {
                    // The last slot holds the index or key currently passed to shouldVisit.
                    output.set(elt, i);
                    PdfObject obj = array.getResolved(i);
                    if (shouldVisit(out, obj)) {
                        pushIndex(i,obj);
                    }
                }
            } else if (o instanceof PdfDictionary) {
                for (Iterator i=((PdfDictionary)o).entryIterator();i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String key = (String)entry.getKey();
                    PdfObject obj = (PdfObject)entry.getValue();
                    // Dictionary values are resolved here, and array entries through getResolved.
                    if (obj instanceof PDFReference) {
                        obj = ((PDFReference)obj).resolve();
                    }
                    output.set(elt, key);
                    if (shouldVisit(out, obj)) {
                        pushKey(key,obj);
                    }
                }
            }
        }
    }
    
}
