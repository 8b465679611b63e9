package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A classic cross-reference section ("xref" followed by 20-byte lines), built from
 * {@link XRef.XRefEntry} objects and written in runs of consecutive object numbers.
 */
class CDict {

    private final TreeMap<Integer, XRef.XRefEntry> entries = new TreeMap<Integer, XRef.XRefEntry>();
    private int start;

    /**
     * Set the first object number this section covers. Numbers below it belong to earlier
     * sections. A section starting at 0 always holds the free entry for object 0.
     */
    void setStart(int start) {
        this.start = start;
    }

    /** Add an entry; object 0 is written as the head of the free list */
    void add(XRef.XRefEntry entry) {
        entries.put(entry.getObjectNumber() & 0xFFFFFFF, entry);
    }

    /** Return one more than the highest object number in this section, or the start if it's empty */
    int getSize() {
        return entries.isEmpty() ? start : Math.max(start, entries.lastKey() + 1);
    }

    void write(OutputStream out) throws IOException {
        PdfObject.writeString("xref\n", out);
        TreeMap<Integer, XRef.XRefEntry> all = new TreeMap<Integer, XRef.XRefEntry>(entries);
        boolean free0 = start == 0 && !all.containsKey(0);
        if (free0) {
            all.put(0, null);
        }
        Integer first = null;
        int last = -2;
        StringBuilder run = new StringBuilder();
        for (Map.Entry<Integer, XRef.XRefEntry> e : all.entrySet()) {
            int n = e.getKey();
            if (n != last + 1 && first != null) {
                writeRun(out, first, last - first + 1, run);
                first = null;
            }
            if (first == null) {
                first = n;
            }
            XRef.XRefEntry xre = e.getValue();
            if (n == 0) {
                run.append("0000000000 65535 f\r\n");
            } else {
                run.append(pad(xre.getPosition(), 10)).append(' ').append(pad(xre.getGeneration() & 0xFFFF, 5)).append(" n\r\n");
            }
            last = n;
        }
        if (first != null) {
            writeRun(out, first, last - first + 1, run);
        }
    }

    private static void writeRun(OutputStream out, int first, int count, StringBuilder run) throws IOException {
        PdfObject.writeString(first + " " + count + "\n", out);
        PdfObject.writeString(run.toString(), out);
        run.setLength(0);
    }

    private static String pad(long v, int len) {
        String s = Long.toString(v);
        StringBuilder sb = new StringBuilder(len);
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
