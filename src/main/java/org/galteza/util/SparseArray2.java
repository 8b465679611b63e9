/*
 * Maps int keys to int values packed into byte pages, as a Map of Integer to Integer. Keys up to
 * 0x10FFFF split into a page index (key >> 8) and a slot (key & 255). Each page is a byte array: a
 * 32-byte presence bitmap, then 256 big-endian value slots of valuesize bytes each. Larger keys go
 * to a HashMap created on first use. entrySet gives a live view whose iterator walks the pages in
 * ascending key order, then the overflow entries, and checks a modCount snapshot on each next and
 * remove.
 */
package org.galteza.util;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class SparseArray2 extends AbstractMap<Integer,Integer> implements Cloneable {

    /**
     * Bytes per stored value, fixed at 2, 3 or 4 by the constructor; widths 2 and 3 cap paged
     * values at 65535 and 16777215.
     */
    private final int valuesize;    
    /**
     * Indexed by key >> 8, with null for a page never written; put grows it and nothing in this
     * class shrinks it.
     */
    private byte[][] pages;
    /**
     * Number of set bitmap bits across all pages; overflow entries are not counted here, and size
     * adds them separately.
     */
    private int count;
    private transient int modCount;
    /**
     * Stays null until a key above 0x10FFFF is put; clear sets it back to null.
     */
    private Map<Integer,Integer> overflow;

    /**
     * The initial 32 page slots cover keys 0 to 8191 before any growth.
     */
    public SparseArray2(final int valuesize) {
        this.valuesize = valuesize;
        if (this.valuesize == 2 || this.valuesize == 3 || this.valuesize == 4) {
            pages = new byte[32][];
        } else {
            throw new IllegalStateException("valuesize must be 2, 3 or 4, not "+this.valuesize);
        }
    }
    
    public int hashCode() {
        // The Map rule: the sum of key ^ value over all entries, so maps that are equal hash alike.
        int h = 0;
        for (Map.Entry<Integer,Integer> e : entrySet()) {
            h += e.getKey().intValue() ^ e.getValue().intValue();
        }
        return h;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SparseArray2) {
            SparseArray2 o = (SparseArray2)obj;
            // A null overflow map and an empty one are treated alike, since removals can leave the
            // map empty.
            if (overflow == null || overflow.isEmpty()) {
                if (o.overflow != null && !o.overflow.isEmpty()) {
                    return false;
                }
            } else if (!overflow.equals(o.overflow)) {
                return false;
            }
            // Equality needs matching overflow maps and byte-identical pages, covering both
            // bitmaps and value slots. A missing page matches a page that is all zero.
            final int n = Math.max(pages.length, o.pages.length);
            for (int i=0;i<n;i++) {
                final byte[] p = i < pages.length ? pages[i] : null;
                final byte[] q = i < o.pages.length ? o.pages[i] : null;
                if (p == null || q == null) {
                    if ((p != null && !isBlank(p)) || (q != null && !isBlank(q))) {
                        return false;
                    }
                } else {
                    if (!Arrays.equals(p,q)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            // Any other Map is compared entry by entry through AbstractMap.
            return super.equals(obj);
        }
    }

    /**
     * Pages stay allocated after all their keys are removed, so a page of zeros must count as
     * equal to a missing page.
     */
    private static boolean isBlank(final byte[] page) {
        for (int i=0;i<page.length;i++) {
            if (page[i] != 0) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Key 0x1234 gives page 18 and slot 52; presence is bit 4 of bitmap byte 6, and with valuesize
     * 3 the value starts at byte 32 + 156 = 188. A negative key shifts to a negative page index
     * and returns null.
     */
    public Integer get(Object key) {
        if (!(key instanceof Integer)) {
            return null;
        }
        final int keyi = ((Integer)key).intValue();
        if (keyi > 0x10FFFF) {
            if (overflow == null) {
                return null;
            } else {
                return overflow.get(key);
            }
        }
        final int x = keyi >> 8;
        if (x < 0 || x >= pages.length) {
            return null;
        }
        final byte[] xs = pages[x];
        if (xs == null) {
            return null;
        }
        final int y = keyi & 255;
        if ( (xs[y>>3] & (1 << (y&7))) == 0) {
            return null;
        }
        switch (valuesize) {
        case 2:
            int i = 32 + (y<<1);
            // Each byte is masked with 255 so the sign of Java's signed byte does not spread into
            // the higher bits.
            return (xs[i++] & 255) << 8 | (xs[i++] & 255);

        case 3:
            int j = 32 + (y * 3);
            return (xs[j++] & 255) << 16 | (xs[j++] & 255) << 8 | (xs[j++] & 255);
        default:
        case 4:
            int k = 32 + (y << 2);
            return (xs[k++] & 255) << 24 | (xs[k++] & 255) << 16 | (xs[k++] & 255) << 8 | (xs[k++] & 255);
        }
    }

    /**
     * Uses the same page and bitmap lookup as get but stops before reading the value bytes.
     */
    public boolean containsKey(Object key) {
        if (!(key instanceof Integer)) {
            return false;
        }
        final int keyi = ((Integer)key).intValue();
        if (keyi > 0x10FFFF) {
            if (overflow == null) {
                return false;
            } else {
                return overflow.containsKey(key);
            }
        }
        final int x = keyi >> 8;
        if (x < 0 || x >= pages.length) {
            return false;
        }
        final byte[] xs = pages[x];
        if (xs == null) {
            return false;
        }
        final int y = keyi & 255;
        return (xs[y>>3] & (1 << (y&7))) != 0;
    }

    public Integer put(final Integer key, final Integer value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("key is null");
        }
        final int keyi = key.intValue();
        final int vali = value.intValue();
        // Keys above 0x10FFFF go to the overflow map before the negative-key and value-width
        // checks, so any int value is accepted there.
        if (keyi > 0x10FFFF) {
            if (overflow == null) {
                overflow = new HashMap<Integer,Integer>();
            }
            return overflow.put(key, value);
        }
        if (keyi < 0) {
            throw new IllegalArgumentException("key is negative");
        }
        // For valuesize 4 there is no check, since every int, negative ones included, fits in four
        // bytes.
        if (valuesize == 2 && (vali < 0 || vali > 65535)) {
            throw new IllegalArgumentException("val "+vali+" is not 16-bit");
        }
        if (valuesize == 3 && (vali < 0 || vali > 16777215)) {
            throw new IllegalArgumentException("val "+vali+" is not 24-bit");
        }
        int x = keyi >> 8;
        // The page array grows to exactly x+1 slots; key 0x10FFFF, for example, needs 4352.
        if (x >= pages.length) {
            byte[][] np = new byte[x+1][];
            System.arraycopy(pages, 0, np, 0, pages.length);
            pages = np;
        }
        byte[] xs = pages[x];
        if (xs == null) {
            // A new page holds the bitmap plus all 256 slots, 544 bytes for valuesize 2, and
            // starts zeroed.
            xs = pages[x] = new byte[32+(256*valuesize)];
        }
        final int y = keyi & 255;
        final boolean had = (xs[y>>3] & (1 << (y&7))) != 0;
        if (!had) {
            xs[y>>3] |= 1 << (y&7);
            count++;
        }
        // Each old byte is read just before it is overwritten, so the previous value is rebuilt;
        // it is returned only when the bit was already set.
        int prevval = 0;
        int o;
        if (valuesize == 2) {
            o = 32 + (y << 1);
            prevval = (xs[o++] & 255) << 8;
            xs[o-1] = (byte)(vali >> 8);
            prevval = prevval | (xs[o++] & 255);
            xs[o-1] = (byte)(vali);
        } else if (valuesize == 3) {
            o = 32 + (y * 3);
            prevval = (xs[o++] & 255) << 16;
            xs[o-1] = (byte)(vali >> 16);
            prevval = prevval | (xs[o++] & 255) << 8;
            xs[o-1] = (byte)(vali >> 8);
            prevval = prevval | (xs[o++] & 255);
            xs[o-1] = (byte)(vali);
        } else {
            o = 32 + (y << 2);
            prevval = (xs[o++] & 255) << 24;
            xs[o-1] = (byte)(vali >> 24);
            prevval = prevval | (xs[o++] & 255) << 16;
            xs[o-1] = (byte)(vali >> 16);
            prevval = prevval | (xs[o++] & 255) << 8;
            xs[o-1] = (byte)(vali >> 8);
            prevval = prevval | (xs[o++] & 255);
            xs[o-1] = (byte)(vali);
        }
        modCount++;
        return had ? prevval : null;
    }
    
    /**
     * The bit is cleared and the value bytes zeroed, so the page matches one that never held the
     * key; equals compares raw page bytes and depends on this.
     */
    public Integer remove(Object key) {
        if (!(key instanceof Integer)) {
            return null;
        }
        final int keyi = ((Integer)key).intValue();
        if (keyi > 0x10FFFF) {
            if (overflow == null) {
                return null;
            } else {
                return overflow.remove(key);
            }
        }
        final int x = keyi >> 8;
        if (x < 0 || x >= pages.length) {
            return null;
        }
        final byte[] xs = pages[x];
        if (xs == null) {
            return null;
        }
        final int y = keyi & 255;
        if ( (xs[y>>3] & (1 << (y&7))) == 0) {
            return null;
        }
        xs[y>>3] &= ~(1 << (y&7));
        modCount++;
        count--;
        int prevval = 0;
        int o;
        if (valuesize == 2) {
            o = 32 + (y<<1);
            prevval = (xs[o] & 255) << 8;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255);
            xs[o++] = (byte)0;
        } else if (valuesize == 3) {
            o = 32 + (y*3);
            prevval = (xs[o] & 255) << 16;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255) << 8;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255);
            xs[o++] = (byte)0;
        } else {
            o = 32 + (y<<2);
            prevval = (xs[o] & 255) << 24;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255) << 16;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255) << 8;
            xs[o++] = (byte)0;
            prevval = prevval | (xs[o]&255);
            xs[o++] = (byte)0;
        }
        return prevval;
    }
    
    public int size() {
        return count + (overflow == null ? 0 : overflow.size());
    }
    
    public void clear() {
        // The page array keeps its current length; only the page arrays and the overflow map are
        // dropped.
        overflow = null;
        for (int i=0;i<pages.length;i++) {
            pages[i] = null;
        }
        count = 0;
        modCount++;
    }    
    
    public Object clone() {
        try {
            SparseArray2 arr = (SparseArray2)super.clone();
            if (arr.overflow != null) {
                // The clone gets its own overflow HashMap so its later overflow puts and removes
                // do not reach this map.
                arr.overflow = new HashMap<Integer,Integer>(arr.overflow);
            }
            for (int i=0;i<arr.pages.length;i++) {
                if (arr.pages[i] != null) {
                    byte[] pp = new byte[arr.pages[i].length];
                    System.arraycopy(arr.pages[i], 0, pp, 0, arr.pages[i].length);
                    arr.pages[i] = pp;
                }
            }
            return arr;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new view on each call, backed by this map, so changes through the view reach the
     * map and the other way round; add and addAll are unsupported.
     */
    public Set<Map.Entry<Integer,Integer>> entrySet() {
        return new Set<Map.Entry<Integer,Integer>>() {

            // An entry matches only when get finds its key and the int values are equal.
            public boolean contains(Object entry) {
                if (entry instanceof Map.Entry) {
                    Map.Entry e = (Map.Entry)entry;
                    if (e.getValue() instanceof Integer) {
                        Integer val = SparseArray2.this.get(e.getKey());
                        return val != null && val.intValue() == ((Integer)e.getValue()).intValue();
                    }
                }
                return false;
            }
        
            public boolean containsAll(Collection<?> coll) {
                for (Object o : coll) {
                    if (!contains(o)) {
                        return false;
                    }
                }
                return true;
            }
        
            public boolean equals(Object o) {
                // Equal when the other set has the same size and every one of its elements is
                // contained here.
                return (o instanceof Set) && ((Set)o).size() == size() && containsAll((Set)o);
            }
        
            public int hashCode() {
                return SparseArray2.this.hashCode();
            }
        
            public Iterator<Map.Entry<Integer,Integer>> iterator() {
                return new EntryIterator(SparseArray2.this.modCount);
            }
            
            public boolean isEmpty() {
                return SparseArray2.this.isEmpty();
            }
            
            // The mapping is removed only when the entry's value matches the stored one.
            public boolean remove(Object entry) {
                if (entry instanceof Map.Entry) {
                    Map.Entry e = (Map.Entry)entry;
                    if (e.getValue() instanceof Integer) {
                        Integer val = SparseArray2.this.get(e.getKey());
                        if (val == null || val.intValue() != ((Integer)e.getValue()).intValue()) {
                            return false;
                        } else {
                            SparseArray2.this.remove(e.getKey());
                            return true;
                        }
                    }
                }
                return false;
            }
        
            // Removal goes through the iterator so the map's remove paths are reused entry by
            // entry.
            public boolean removeAll(Collection<?> coll) {
                Iterator<Map.Entry<Integer,Integer>> i = iterator();
                boolean modified = false;
                while (i.hasNext()) {
                    if (coll.contains(i.next())) {
                        i.remove();
                        modified = true;
                    }
                }
                return modified;
            }
        
            public boolean retainAll(Collection<?> coll) {
                Iterator<Map.Entry<Integer,Integer>> i = iterator();
                boolean modified = false;
                while (i.hasNext()) {
                    if (!coll.contains(i.next())) {
                        i.remove();
                        modified = true;
                    }
                }
                return modified;
            }
        
            public int size() {
                return SparseArray2.this.size();
            }
        
            public Object[] toArray() {
                return toArray(new Map.Entry[size()]);
            }

            // Each entry is copied into a SimpleEntry because the iterator returns itself as the
            // entry and overwrites its fields on every next.
            public Map.Entry<Integer,Integer>[] toArray(Map.Entry<Integer,Integer>[] a) {
                Map.Entry[] arr = a;
                if (arr.length < size()) {
                    arr = (Map.Entry[])Array.newInstance(Integer.class, count);
                }
                int i = 0;
                for (Iterator<Map.Entry<Integer,Integer>> iter = iterator(); iter.hasNext(); i++) {
                    arr[i] = new AbstractMap.SimpleEntry<Integer,Integer>(iter.next());
                }
                // When the array is longer than the entries written, the slot after the last one
                // is set to null.
                if (i != arr.length) {
                    arr[i] = null;
                }
                return arr;
            }
        
            public <T> T[] toArray(T[] a) {
                throw new UnsupportedOperationException();
            }       
        
            public boolean add(Map.Entry<Integer,Integer> o) {
                throw new UnsupportedOperationException();
            }
        
            public boolean addAll(Collection<? extends Map.Entry<Integer,Integer>> c) {
                throw new UnsupportedOperationException();
            }
        
            public void clear() {
                SparseArray2.this.clear();
            }
        };
    }
    
    /**
     * Serves as both the iterator and the entry it returns: keyHigh, keyLow and value describe the
     * last returned entry, while x, y and nextvalue hold the next one, found ahead of time.
     */
    private final class EntryIterator implements Iterator<Map.Entry<Integer,Integer>>, Map.Entry<Integer,Integer> {

        /**
         * Snapshot of the map's modCount at creation; it shadows the outer field, which is reached
         * through SparseArray2.this.
         */
        private final int modCount;
        private int keyHigh, keyLow;
        private int value;
        
        private Iterator<Map.Entry<Integer,Integer>> it;
        private int x, y;
        private int nextvalue;
        /**
         * Set when advance switches to the overflow iterator while the entry last returned is
         * still a paged one; next clears it once an overflow entry is handed out.
         */
        private boolean overflow;
        
        /**
         * Starting at y 255 and x -1 makes advance's first y++ reach 256 and move to page 0, so
         * the first search begins at key 0.
         */
        EntryIterator(int modCount) {
            this.modCount = modCount;
            y = 255;
            x = -1;
            advance();
            keyHigh = x;
            keyLow = y;
            value = nextvalue;
        }

        /**
         * Moves x and y to the next set bitmap bit after the current one and decodes its value
         * into nextvalue.
         */
        private void advance() {
            y++;
            byte[] pp;
            while (true) {
                if (y == 256) {
                    y = 0;
                    x++;
                    while (x < pages.length && pages[x]==null) x++;
                    // With no pages left, x stays equal to pages.length, which hasNext reads as
                    // the end of the paged entries.
                    if (x == pages.length) {
                        if (SparseArray2.this.overflow == null) {
                            return;
                        }
                        it = SparseArray2.this.overflow.entrySet().iterator();
                        overflow = true;
                        return;
                    }
                }
                pp = pages[x];
                while ((pp[y>>3] & (1 << (y&7))) == 0 && y<256) y++;
                // Reaching 256 means this page had no further set bits, so the outer loop moves on
                // to the next page.
                if (y != 256) {
                    break;
                }
            }
            if (SparseArray2.this.valuesize == 2) {
                nextvalue = (pp[32 + (y << 1)] & 255) << 8 | (pp[32 + (y << 1) + 1] & 255);
            } else if (SparseArray2.this.valuesize == 3) {
                nextvalue = (pp[32 + (y * 3)] & 255) << 16 | (pp[33 + (y * 3)] & 255) << 8 | (pp[34 + (y * 3)] & 255);
            } else {
                nextvalue = (pp[32 + (y << 2)] & 255) << 24 | (pp[33 + (y << 2)] & 255) << 16 | (pp[34 + (y << 2)] &  255) << 8 | (pp[35 + (y << 2)] & 255);
            }
        }

        /**
         * Once the overflow iterator exists it decides alone; before that, x below pages.length
         * means a paged entry was found ahead.
         */
        public boolean hasNext() {
            return it != null ? it.hasNext() : x < pages.length;
        }

        public Map.Entry<Integer,Integer> next() {
            if (SparseArray2.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            // Overflow entries are returned straight from the HashMap's iterator, not through this
            // object's fields.
            if (it != null) {
                overflow = false;
                return it.next();
            }
            if (x == pages.length) {
                throw new NoSuchElementException();
            }
            // The entry found ahead becomes the returned one before advance searches for the next.
            keyHigh = x;
            keyLow = y;
            value = nextvalue;
            advance();
            return this;
        }
        
        public void remove() {
            if (SparseArray2.this.modCount != modCount) {
                throw new ConcurrentModificationException();
            }
            // While the flag is set, the last returned entry is still the final paged one, so its
            // bitmap bit must be cleared instead of calling the HashMap iterator.
            if (it != null && !overflow) {
                it.remove();
            } else {
                byte[] pp = SparseArray2.this.pages[keyHigh];
                if ((pp[keyLow >> 3] & (1 << (keyLow&7))) != 0) {
                    pp[keyLow >> 3] &= ~(1 << (keyLow&7));
                    SparseArray2.this.count--;
                    // Slot keyLow spans bytes 32 + keyLow*valuesize up to 32 +
                    // (keyLow+1)*valuesize; for slot 52 with valuesize 3 that is bytes 188 to 190.
                    Arrays.fill(pp, 32 + keyLow * SparseArray2.this.valuesize, 32 + (keyLow + 1) * SparseArray2.this.valuesize, (byte)0);
                } else {
                    // A cleared bit means this entry was already removed, for example by a second
                    // remove call.
                    throw new IllegalStateException();
                }
            }
        }
        
        /**
         * Rebuilds the key from page and slot: page 18, slot 52 gives 18*256 + 52 = 4660, which is
         * 0x1234.
         */
        public Integer getKey() {
            return keyHigh * 256 + keyLow;
        }
        
        public Integer getValue() {
            return value;
        }
        
        /**
         * Writes the new value big-endian into the slot of the last returned paged entry, with the
         * same width checks as put; the map's modCount is left unchanged, so iteration can
         * continue.
         */
        public Integer setValue(Integer val) {
            if (val == null) {
                throw new IllegalArgumentException("value is null");
            }
            int vali = val.intValue();
            if (SparseArray2.this.valuesize == 2 && (vali < 0 || vali > 65535)) {
                throw new IllegalArgumentException("val "+vali+" is not 16-bit");
            }
            if (SparseArray2.this.valuesize == 3 && (vali < 0 || vali > 16777215)) {
                throw new IllegalArgumentException("val "+vali+" is not 24-bit");
            }
            byte[] pp = SparseArray2.this.pages[keyHigh];
            if (SparseArray2.this.valuesize == 2) {
                pp[(keyLow * 2) + 32] = (byte)(vali>>8);
                pp[(keyLow * 2) + 33] = (byte)vali;
            } else if (SparseArray2.this.valuesize == 3) {
                pp[(keyLow * 3) + 32] = (byte)(vali>>16);
                pp[(keyLow * 3) + 33] = (byte)(vali>>8);
                pp[(keyLow * 3) + 34] = (byte)vali;
            } else {
                pp[(keyLow * 4) + 32] = (byte)(vali>>24);
                pp[(keyLow * 4) + 33] = (byte)(vali>>16);
                pp[(keyLow * 4) + 34] = (byte)(vali>>8);
                pp[(keyLow * 4) + 35] = (byte)vali;
            }
            int oldvalue = value;
            value = vali;
            return oldvalue;
        }
        
        public String toString() {
            return "["+getKey()+'='+getValue()+"]";
        }
    }
}
