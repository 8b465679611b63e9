/*
 * Collects cross-reference entries keyed by object number and encodes them as a compressed PDF
 * cross-reference stream. Callers add entries with addOffsetEntry, addFreeEntry or addEntry. They
 * may call fillGaps to cover missing numbers. finish must come last: it writes each entry as seven
 * bytes in ascending object order and sets Type, W, Index and Size. setOffset can change a type-1
 * entry's position after it is added.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Simple class to write an XRef as an <tt>XRefStream</tt>. To use, 
 * add entries for each thing you want to include in the XRef (using
 * addOffsetEntry or addFreeEntry) then call <tt>finish</tt> to write
 * the stream out.
 */
class XRefStream extends PDFStream {

    /**
     * Holds type 0 for a free entry, 1 for a file offset, or 2 for an object inside an object
     * stream. For type 2, ObjectStream stores the stream's object number in offset and the index
     * in generation.
     */
    static class XRefEntry {
        int type;
        long offset;
        int generation;
        XRefEntry(int type, long offset, int generation) {
            this.type = type;
            this.offset = offset;
            this.generation = generation;
        }
        /**
         * The layout matches W [1 4 2]: one type byte, the low 32 bits of offset big-endian, and
         * the low 16 bits of generation. For example, offset 0x12345 gives bytes 00 01 23 45.
         */
        byte[] toBytes() {
            byte b[] = new byte[7];
            b[0] = (byte)(type & 0xFF);
            b[1] = (byte)((offset >> 24) & 0xFF);
            b[2] = (byte)((offset >> 16) & 0xFF);
            b[3] = (byte)((offset >> 8) & 0xFF);
            b[4] = (byte)(offset & 0xFF);
            b[5] = (byte)((generation >> 8) & 0xFF);
            b[6] = (byte)(generation & 0xFF);
            return b;
        }
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(type); b.append(' '); b.append(offset); b.append(' ');b.append(generation);
            return b.toString();
        }
    }

    /**
     * The TreeMap keeps keys in ascending order, which finish needs to write entries in order and
     * detect runs. Adding the same number again replaces the earlier entry.
     */
    private SortedMap<Integer,XRefEntry> entries = new TreeMap<Integer,XRefEntry>();
    /**
     * Free entries are chained: each new one points to the free object added before it. For
     * example, freeing 5 then 9 makes 5 point to 0 and 9 point to 5.
     */
    private long lastFreeObject = 0;
    
    XRefStream(TypedDictionary dict) {
        setDictionary(dict);
        // Removed so the copied dictionary does not carry an XRefStm entry into this stream.
        remove("XRefStm");
    }
    
    @Override
    boolean isEmpty() {
        return entries.isEmpty();
    }
    
    @Override
    int size() {
        return entries.size();
    }
    
    void addFreeEntry(XRef.XRefEntry entry) {
        int objnum = entry.getObjectNumber(); 
        addEntry(objnum, 0, lastFreeObject, entry.getGeneration());
        lastFreeObject = objnum;
    }

    void addOffsetEntry(XRef.XRefEntry entry) {
        addEntry(entry.getObjectNumber(), 1, entry.getPosition(), entry.getGeneration());
    }

    void addEntry(int objnum,int type, long position, int generation) {
        entries.put(objnum, new XRefEntry(type, position, generation));
    }

    /**
     * Fills missing numbers below the highest key, down to count+1, with free entries of
     * generation 1. Each links to the next higher gap. For example, with keys 0..3 and 7 and count
     * 3, number 6 links to 0, 5 links to 6, and 4 links to 5. Entries must not be empty, because
     * TreeMap.lastKey throws on an empty map.
     */
    void fillGaps(int count) {
        int nextfree = 0;
        for (int i=entries.lastKey()-1;i>count;i--) {
            if (entries.get(i)==null) {
                addEntry(i, 0, nextfree, 1);
                nextfree = i;
            } 
        }
        if (count==0) {
            // With count 0, object 0 becomes the head of the free chain with generation 65535.
            addEntry(0, 0, nextfree, 65535);
        }
    }
    
    private static IOException wrapIOException(IOException e) { return e; }
    
    void finish() throws IOException {
        put("Type", PdfName.valueOf("XRef"));
        PdfArray w = new PdfArray(3);      
        w.add(PdfNumber.valueOf(1)); w.add(PdfNumber.valueOf(4)); w.add(PdfNumber.valueOf(2)); // field widths of each entry
        put("W",w);
        remove("Index"); // set again below if needed
        int objcount = 0, objrange=-1, lastobj=-1;
        // Entries are compressed as they are written. The Index runs are collected while writing.
        FlateEncoder zout = new FlateEncoder(this);
        PdfArray index = new PdfArray(2);
        try {
            for (Map.Entry<Integer,XRefEntry> r : entries.entrySet()) {
                int objnum = r.getKey();
                XRefEntry entry = r.getValue();
                if (objrange==-1) {
                    objrange = objnum;
                } else if (objnum > lastobj+1) { // process non consecutive object ranges
                    index.add(PdfNumber.valueOf(objrange));
                    index.add(PdfNumber.valueOf(lastobj + 1 - objrange));
                    objrange = objnum;
                }
                zout.write(entry.toBytes());
                // Size is one more than the highest number, so it is 7 in the example above,
                // whatever the gaps.
                objcount = objnum+1; lastobj=objnum;
            }
            zout.complete();
            // Index is set only when the highest number is above 0. An empty map or one holding
            // only object 0 leaves it absent.
            if (lastobj > 0) {
                index.add(PdfNumber.valueOf(objrange));
                index.add(PdfNumber.valueOf(lastobj + 1 - objrange));
                put("Index", index);
            }
        } catch (IOException e) { throw wrapIOException(e); }
        put("Size", PdfNumber.valueOf(objcount));
    }

    /**
     * Only entries stored as type 1 get the new offset. Unknown numbers and free or compressed
     * entries are left alone.
     */
    void setOffset(int objnum, long offset) {
        XRefEntry entry = entries.get(objnum);
        if (entry!=null && entry.type == 1) {
            entry.offset = offset;
        }
    }

}
