package org.galteza.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class represents a memory-efficient {@link Map} for which
 * the keys are all integers (positive or negative), and the values
 * all Objects. SparseArray only stores the <i>presence</i> of mappings, not
 * for all potential keys, so for example
 * <code>
 *Map<Integer,String> map = new SparseArray<String>();<br />
 *map.put(1000,"Hello");<br />
 *map.put(1001,"World");<br />
 *map.put(2,"Foo");<br />
 * </code>
 * Will succeed in creating this array, and because the keys <code>0, 3-999, and 1002+</code>
 * are unused, they will not contribute to overall memory usage.
 *
 * @see Map
 */

public final class SparseArray<V> implements Serializable, Cloneable, java.util.Map<Integer,V>, LongMap<V>  {

    static final long serialVersionUID = -806555017536554509L;
    private float loadFactor;  // Load factor
    private transient Node2[] table;    // The hash table data.
    private transient int count;    // The total number of mappings in the hash table.
    private transient int threshold;  // The table is rehashed when its size exceeds this threshold. (The value of this field is (int)(capacity * loadFactor).)
    private transient int modCount;    // Each write operation adds 1 to this. Used by iterators.
    private transient int mask; // Always equals table.length-1

    public SparseArray() {
        this(64);
    }

    public SparseArray(int capacity) {
        this(capacity,0.75);
    }

    public SparseArray(int capacity, double loadFactor) {
        init(capacity,(float)loadFactor);
    }

    /**
     * The scrambled hash is stored in each node so that resize can rebucket without recomputing
     * it.
     */
    private static class Node2<V> implements java.util.Map.Entry<Integer,V>{
        final int key;
        V value;
        Node2<V> next;
        final int hash;

        Node2(int key, V value, int hash) {
            this.key = key;
            this.value = value;
            this.hash = hash;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(30);
            sb.append('[').append(key).append('=').append(value)
              .append(" h=").append(Integer.toHexString(hash)).append(" next=").append(next).append(']');
            return sb.toString();
        }

        public Integer getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            return old;
        }

        public boolean equals(Object o) {
            if (!(o instanceof java.util.Map.Entry<?,?>))
                return false;
            java.util.Map.Entry<?,?> e = (java.util.Map.Entry<?,?>)o;
            Object k = e.getKey();
            return k instanceof Integer && ((Integer)k).intValue()==key
                && (value==null ? e.getValue()==null : value.equals(e.getValue()));
        }

        public int hashCode() {
            return key ^ (value==null ? 0 : value.hashCode());
        }
    }

    private void init(int capacity, float loadFactor) {
        // Find a power of 2 >= capacity
        int i;
        // Doubles i until it reaches capacity, so the table length is always a power of two, at
        // least 1. For example, capacity 100 gives 128 buckets and, at load factor 0.75, a
        // threshold of 96.
        for (i = 1; i < capacity; i=i<<1) { }
        this.table = new Node2[i];
        this.loadFactor = loadFactor;
        // Masking with length-1 works as a modulo only because the length is a power of two. For
        // example, 128 buckets give mask 0x7f.
        this.mask = table.length-1;
        this.threshold = (int)(i * loadFactor);
        modCount = 0;
    }

    /**
     * Create a new SparseArray which is a copy of the current one. Modifications
     * to the copy will not be reflected in the original, and vise-versa.
     */
    public SparseArray(SparseArray<? extends V> copy) {
        // This must come before init: the loadFactor passed to init is this field, not the copy's,
        // so it has to be set first.
        this.loadFactor = copy.loadFactor;
       	// Sizes the table so the copied entries fit under the threshold. For example, 30 mappings
       	// at 0.75 ask for 40 buckets, which rounds up to 64.
       	init( (int)Math.ceil(copy.size()/loadFactor), loadFactor);
        putAll(copy);
    }

    /**{@inheritDoc}*/
    public int hashCode() {
        int hash = 0;
        // XOR does not depend on order, so the result is the same whatever bucket order the
        // iterator visits.
        for (Iterator<V> it=iterator(); it.next(); ) {
            int key = it.getKey();
            V value = it.getValue();
            hash ^= hash(key) ^ value.hashCode();
        }
        return hash;
    }

    /**{@inheritDoc}*/
    public boolean equals(Object o) {
        if (o==this)
            return true;
        // Only another SparseArray of the same size can be equal. With equal sizes and unique
        // keys, checking every entry of o against this map is enough.
        if (!(o instanceof SparseArray) || size()!=((SparseArray)o).size())
            return false;
        for (Iterator<V> it=((SparseArray<V>)o).iterator(); it.next(); ) {
            int key = it.getKey();
            V value = it.getValue();
            if (!value.equals(get(key)))
                return false;
        }
        return true;
    }

    /**{@inheritDoc}*/
    public void putAll(Map<? extends Integer,? extends V> copy) {
        for (Map.Entry<? extends Integer,? extends V> e : copy.entrySet()) {
            put(e.getKey(),e.getValue());
        }
    }

    // Scrambles the key bits so that nearby keys spread over the buckets
    private static final int hash(int k) {
        int h = k;
        h = (h ^ (h >> 16));
        h = ~h + (h << 15);
        h = (h ^ (h >> 11));
        h = (h + (h << 3));
        return h;
    }

    /**
     * Get the object value for the specified key, or null if none or if the number
     * is not a valid integer
     */
    public V get(int key) {
        int hash = hash(key);
        // Only the low bits of the scrambled hash pick the bucket, which is why hash() spreads the
        // high bits downward first.
        int index = hash & mask;

        // get first node, if no first node, return null
        Node2<V> node = table[index];
        while (true) {
            if (node==null) return null;
            if (node.key==key) return node.value;
            node = node.next;
        }
    }


    public boolean containsKey(Object o) {
        // A key that is not an Integer can never be present.
        return (o instanceof Integer) ? containsKey(((Integer)o).intValue()) : false;
    }

    public boolean containsValue(Object o) {
        return values().contains(o);
    }

    public boolean containsKey(int key) {
        int hash = hash(key);
        int index = hash & mask;

        // get first node, if no first node, return false
        Node2<V> node = table[index];
        while (true) {
            if (node==null) return false;
            if (node.key==key) return true;
            node = node.next;
        }
    }

    public V put(Integer key, V value) {
        // Unboxing a null key throws NullPointerException.
        return put(key.intValue(), value);
    }

    public V get(Object k) {
        return (k instanceof Integer) ? get(((Integer)k).intValue()) : null;
    }

    public V put(int key, V value) {
        // If we're putting in a null object remove the key instead.
        if (value==null)
            return remove(key);

        // If adding this to an existing linked list must traverse over
        // existing nodes, if no existing nodes this can be skipped
        int hash = hash(key);
        int index = hash & mask;

        Node2<V> node = table[index];
        if (node==null) {
            modCount++;
            count++;
            // No existing linked list? New up the node and add to table
            table[index] = new Node2<V>(key,value,hash);
            return null;
        }
        else {
            while (true) {
                // Replacing the value of an existing key leaves modCount and count unchanged, so
                // open iterators stay valid.
                if (node.key==key) {
                    V oldValue = node.value;
                    node.value = value;
                    return oldValue;
                }
                else if (node.next==null)
                    break;
                node = node.next;
            }
            modCount++;
            count++;
            // Got through entire linked list? Add new Node
            node.next = new Node2<V>(key, value, hash);
            // Once count passes the threshold, the table doubles.
            if (count>threshold)
                resize();

            return null;
        }
    }

    public V remove(int key) {
        // Find the bucket holding this key
        int hash = hash(key);
        int index = hash & mask;

        Node2<V> node = table[index];
        if (node==null) {
            return null;
        }
        else if (node.key==key) {
            table[index] = node.next;
            count--;
            modCount++;
            return node.value;
        }
        else {
            Node2<V> next = node.next;
            Node2<V> last = node;
            while (next!=null) {
                if (next.key==key) {
                    V out = next.value;
                    last.next = next.next;
                    count--;
                    modCount++;
                    return out;
                }
                last = next;
                next = next.next;
            }
            return null;
        }
    }

    public V remove(Object key) {
        return (key instanceof Integer) ? remove(((Integer)key).intValue()) : null;
    }

    private void resize() {
        Node2[] oldTable = table;
        int oldTableLength = oldTable.length;
        int add = 1;
        // Shifting left by one doubles the length, which keeps it a power of two.
        Node2[] newTable = new Node2[oldTableLength<<add];
        int newTableLength = newTable.length;
        int newMask = newTableLength-1;

        // For each element...
        for (int i=0;i<oldTableLength;i++) {
            Node2<V> node = oldTable[i];
            if (node!=null) {
                // Eliminate possible references from old table
                oldTable[i] = null;
                do {
                    Node2<V> next = node.next;

                    // This uses the cached hash; with one more mask bit, each node either stays at
                    // i or moves to i plus the old length.
                    int index = node.hash & newMask;
                    // Each node is pushed onto the front of its new bucket, so chain order may
                    // reverse. Nothing relies on order within a bucket.
                    node.next = newTable[index];
                    newTable[index] = node;

                    node = next;
                } while (node!=null);
            }
        }

        table = newTable;
        mask = newMask;
        threshold = (int)(newTable.length * loadFactor);
    }

	/**
	 * Does nothing.
	 */
	public void close() { }

    /**
     * Return the number of mappings in the map.
     */
    public int size() {
        return count;
    }

    /**
     * Return true the map contains no mappings.
     */
    public boolean isEmpty() {
        return count==0;
    }

    /**
     * Remove all mappings from the map.
     */
    public void clear() {
        // mask equals table.length-1, so "<=" visits every bucket.
        for (int i=0;i<=mask;i++) {
            table[i]=null;
        }
        count=0;
        modCount++;
    }

    public int[] keyArray() {
        int[] out = new int[size()];
        int i=0;
        for (Iterator it=iterator(); it.next(); ) {
            out[i++]=it.getKey();
        }
        return out;
    }

    public java.util.Set<Integer> keySet() {
        int[] in = keyArray();
        // This returns a new HashSet built from a snapshot of the keys. Later changes to either
        // one do not affect the other.
        java.util.Set out = new java.util.HashSet();
        for (int i=0;i<in.length;i++)
            out.add(in[i]);
        return out;
    }

    /**{@inheritDoc}*/
    public String toString() {
        // The keys are sorted, so the output is stable, for example "{2=Foo 1000=Hello
        // 1001=World}".
        int keys[] = keyArray();
        if (keys.length==0)
            return "{}";

        java.util.Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<keys.length;i++) {
            sb.append(i==0 ? '{' : ' ').append(keys[i]).append('=').append(get(keys[i]));
        }
        sb.append('}');
        return sb.toString();
    }

    /**{@inheritDoc}*/
    public Object clone() {
        return new SparseArray<V>(this);
    }

    /**
     * This adapts the entry iterator to the cursor style: call next() before reading. After next()
     * returns false, current is null, and getKey or getValue then throws NullPointerException.
     */
    public Iterator<V> iterator() {
        final java.util.Iterator<Map.Entry<Integer,V>> it = entrySet().iterator();
        return new Iterator<V>() {
            Map.Entry<Integer,V> current;

            public int getKey() { return current.getKey(); }
            public V getValue() { return current.getValue(); }
            public void setValue(V value) { current.setValue(value); }
            public boolean next() {
                if (it.hasNext()) {
                    current = it.next();
                    return true;
                }
                else {
                    current = null;
                    return false;
                }
            }

            public void remove() { it.remove(); }
        };
    }
    
    public Set<Entry<Integer,V>> entrySet() {
        return new Set<Entry<Integer,V>>() {
            public boolean add(Entry<Integer,V> e) { throw new UnsupportedOperationException(); }
            public boolean addAll(Collection<? extends Entry<Integer,V>> c) { throw new UnsupportedOperationException(); }
            public void clear() { SparseArray.this.clear(); }
            public boolean contains(Object o) {
                if (o instanceof Map.Entry<?,?>) {
                    Map.Entry<?,?> e = (Map.Entry<?,?>)o;
                    // An entry matches only if the map holds the very same value object for its
                    // key. An equal but distinct value does not match.
                    return SparseArray.this.get(e.getKey())==e.getValue();
                }
                return false;
            }
            public boolean containsAll(Collection<?> c) {
                for (Object o : c) {
                    if (!contains(o))
                        return false;
                }
                return true;
            }
            public boolean equals(Object o) {
                if (!(o instanceof Set) || ((Set)o).size()!=size())
                    return false;
                return containsAll((Set)o);
            }
            public int hashCode() {
                return SparseArray.this.hashCode();
            }
            public java.util.Iterator<Entry<Integer,V>> iterator() {
                return new EntryIterator();
            }
            public boolean isEmpty() {
                return SparseArray.this.isEmpty();
            }
            public boolean remove(Object o) {
                if (o instanceof Map.Entry<?,?>) {
                    Map.Entry<?,?> e = (Map.Entry<?,?>)o;
                    Object vv = SparseArray.this.get(e.getKey());
                    // As in contains, the value must be the identical object for the mapping to be
                    // removed.
                    if (vv==e.getValue()) {
                        SparseArray.this.remove(e.getKey());
                        return true;
                    }
                }
                return false;
            }
            public boolean removeAll(Collection<?> c) {
                boolean removed = false;
                java.util.Iterator<?> it = iterator();
                while (it.hasNext()) {
                    if (c.contains(it.next())) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
            public boolean retainAll(Collection<?> c) {
                boolean removed = false;
                java.util.Iterator<?> it = iterator();
                while (it.hasNext()) {
                    if (!c.contains(it.next())) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
            public int size() {
                return SparseArray.this.size();
            }
            public Object[] toArray() {
                return toArray(new Map.Entry[size()]);
            }
            public <T> Map.Entry<Integer,V>[] toArray(Map.Entry<Integer,V>[] a) {
                Map.Entry<Integer,V>[] out;
                if (a.length<size()) {
                    // An array that is too small is replaced by a new one of the same component
                    // type, sized to count.
                    out = (Map.Entry<Integer,V>[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), count);
                }
                else {
                    out = a;
                }
                int i=0;
                for (java.util.Iterator<Map.Entry<Integer,V>> it=iterator(); it.hasNext(); ) {
                    out[i++] = it.next();
                }
                if (i!=out.length) {
                    // When the array is larger than needed, a null marks the end of the entries,
                    // as the Collection contract asks.
                    out[i]=null;
                }
                return out;
            }
            public <T> T[] toArray(T[] a) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Collection<V> values() {
        // Copy the values into a list, which does not follow later changes to the map,
        // then wrap it as unmodifiable
        List<V> out = new ArrayList(size());
        for (Iterator<V> it=iterator(); it.next(); ) {
            out.add(it.getValue());
        }
        return Collections.unmodifiableList(out);
    }

    final class EntryIterator implements java.util.Iterator<Entry<Integer,V>> {
        private int modCount;
        private Node2<V> current;
        private int index;
        private Node2<V> last;
        /**
         * Skips ahead to the first non-empty bucket. For an empty map, index stops at mask and
         * current stays null.
         */
        EntryIterator() {
            modCount = SparseArray.this.modCount;
            index=-1;
            while (current==null && index<mask) {
                current=table[++index];
            }
        }
        public boolean hasNext() {
            if (SparseArray.this.modCount!=modCount)
                throw new ConcurrentModificationException();
            return (current!=null);
        }
        public Entry<Integer,V> next() {
            if (SparseArray.this.modCount!=modCount)
                throw new ConcurrentModificationException();
            if (current==null)
                throw new NoSuchElementException();
            Node2<V> n = current;
            last = n;
            // The bucket of the returned node is recorded, because the advance below may move
            // index on to a later bucket.
            lastIndex=index;
            current=current.next;
            while (current==null && index<mask) {
                current=table[++index];
            }
            return n;
        }

        private int lastIndex;
        public void remove() {
            if (SparseArray.this.modCount!=modCount)
                throw new ConcurrentModificationException();
            if (last==null)
                throw new IllegalStateException();
            // The list is singly linked, so the predecessor is found by walking from the head of
            // the recorded bucket.
            Node2<V> n = table[lastIndex];
            if (n==last)
                table[lastIndex] = last.next;
            else {
                while (n.next!=last)
                    n=n.next;
                n.next=last.next;
            }
            // Clearing last makes a second remove without a next() in between throw
            // IllegalStateException.
            last = null;
            count--;
        }
    }

	/**
	 * Read a SparseArray from the format written by the write() method.
     * Only maps with String, Integer, Character or int[] values are supported.
     * @return a populated SparseArray
     * @see #write(DataOutputStream)
     */
    public static SparseArray read(DataInputStream in) throws IOException {
        // The default constructor supplies load factor 0.75. Its table is then replaced by one of
        // the stored length.
        SparseArray out = new SparseArray();
        out.table = new Node2[readTableLength(in)];
        out.mask = out.table.length-1;
        out.threshold = (int)(out.table.length * out.loadFactor);
        // count is not restored from the stream, because each put below rebuilds it.
        in.readInt(); // number of mappings, not needed
        int keysize = in.readUnsignedByte();
        int valtype = in.readUnsignedByte();

        for (int numgroups = in.readUnsignedByte(); numgroups>0; numgroups = in.readUnsignedByte()) {
            long base;
            switch (keysize) {
                // Keys of size 1 and 2 are read unsigned, which matches write() using them only
                // for non-negative keys.
                case 1 : base = in.readUnsignedByte(); break;
                case 2 : base = in.readUnsignedShort(); break;
                case 4 : base = in.readInt(); break;
                default : base = in.readLong(); break;
            }
            for (int i=0;i<numgroups;i++) {
                Object value;
                if (valtype==1) {
                    value = in.readUTF();
                }
                else if (valtype==2) {
                    value = Integer.valueOf(in.readInt());
                }
                else if (valtype==4) {
                    value = Character.valueOf(in.readChar());
                }
                else if (valtype==8) {
                    // An int array's length is a single unsigned byte, so it is at most 255.
                    int[] in2 = new int[in.readUnsignedByte()];
                    for (int g=0;g<in2.length;g++)
                        in2[g]=in.readInt();
                    value = in2;
                }
                else {
                    // Only a single value type, flag 1, 2, 4 or 8, can be read. A combined flag is
                    // rejected.
                    throw new IOException();
                }
                // base+i is summed as a long so a base near Integer.MAX_VALUE cannot wrap. For
                // example, base 2147483647 with i=1 gives 2147483648, which throws.
                if (base+i<=Integer.MAX_VALUE && base+i>=Integer.MIN_VALUE)
                    out.put((int)(base+i),value);
                else
                    throw new IllegalStateException("Key too long: "+base);
            }
        }
        return out;
    }

    /**
	 * Write a SparseArray to the format suitable for recovery by the 
     * static read() method.
     * <p>
     * The format is as follows:
     * <br>&nbsp;&nbsp;1) u32 table length, u32 number of mappings
     * <br>&nbsp;&nbsp;2) u8 key length (1,2,4 or 8), u8 value flags
     * <br>&nbsp;&nbsp;3) list of key groups, each consisting of:
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;a) u8 number of keys in group (0 terminates end of list)
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;b) key, length given as per #2
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;c) for each item:
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;1) the value, written according to its type
     * <br>
     * The value flags are a bitmask:
     * <br>&nbsp;&nbsp;- Bit 1 (value 1) is set if strings are included
     * <br>&nbsp;&nbsp;- Bit 2 (value 2) is set if 32-bit integers are included
     * <br>&nbsp;&nbsp;- Bit 4 (value 4) is set if 16-bit characters are included
     * <br>&nbsp;&nbsp;- Bit 8 (value 8) is set if int arrays are included
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(table.length);
        out.writeInt(count);
        int[] keys = keyArray();
        Arrays.sort(keys);
        int min = Integer.MIN_VALUE, max=Integer.MAX_VALUE;
        // A group's length is written as an unsigned byte, so runs of consecutive keys are capped
        int[] seq = new int[keys.length];
        int seqLength=0, lastKey=0, sum=0;
        for (int i=0;i<keys.length;i++) {
            if (keys[i]<min) min=keys[i];
            if (keys[i]>max) max=keys[i];
            // Capping seqLength at 254 limits a run to 255 keys, which fits the unsigned byte
            // written as the group count. A 256th consecutive key starts a new group.
            if (i>0 && seqLength<254 && keys[i]==keys[i-1]+1)
                seqLength++;
            else
                seqLength=0;
            // The length of each run of consecutive keys is counted at the index of its first key.
            // For example, sorted keys 5,6,7,10 give seq = [3,0,0,1].
            seq[i-seqLength]++;
            lastKey = keys[i];
			Object value = get(lastKey);
			// Each value type sets one flag bit, compared by exact class. Any other type sets sum
			// to 255, and later ORs leave it at 255.
			if (value.getClass()==String.class)
				sum |= 1;
			else if (value.getClass()==Integer.class)
				sum |= 2;
			else if (value.getClass()==Character.class)
				sum |= 4;
			else if (value.getClass().isArray() && value.getClass().getComponentType()==int.class && Array.getLength(value)<255)
				sum |= 8;
			else
				sum = 255;
        }

        for (int i=0;i<keys.length;i++) {
        }

        int ktype = 8;
        // Keys 0..255 are written as one byte and keys up to 65535 as two, which read() takes back
        // as unsigned. Anything else is written as a signed 32-bit int.
        if (min>=0 && max<=0xff) ktype=1;
        else if (min>=0 && max<=0xffff) ktype=2;
        else if (min>=Integer.MIN_VALUE && max<=Integer.MAX_VALUE) ktype=4;

        out.writeByte(ktype);
        out.writeByte(sum);

        // j jumps by the group's length to the first key of the next group, where seq holds that
        // group's count.
        for (int j=0;j<keys.length;) {
            int num = seq[j];
            int baseKey = keys[j];
            out.writeByte(num);
            switch (ktype) {
                case 1 : out.writeByte(baseKey); break;
                case 2 : out.writeShort(baseKey); break;
                case 4 : out.writeInt(baseKey); break;
            }
            while (num-->0) {
                Object value = get(keys[j++]);
				// Only a single value type can be written. A mix, such as strings and ints giving
				// sum 3, reaches the IOException below.
				if (sum==1)
					out.writeUTF((String)value);
				else if (sum==2)
					out.writeInt(((Integer)value).intValue());
				else if (sum==4)
					out.writeChar(((Character)value).charValue());
				else if (sum==8) {
					int[] in = (int[])value;
					out.writeByte(in.length);
					for (int k=0;k<in.length;k++)
						out.writeInt(in[k]);
				}
				else {
					throw new IOException();
				}
            }
        }
        // A group count of 0 ends the list. Real groups always hold at least one key, so a 0 count
        // cannot occur otherwise.
        out.writeByte(0);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only loadFactor is non-transient, so the default data is just that. readObject needs it
        // before it computes the threshold.
        oos.defaultWriteObject();
        oos.writeInt(table.length);
        oos.writeInt(count);
        int[] keys = keyArray();
        Arrays.sort(keys);
        int min = Integer.MIN_VALUE, max=Integer.MAX_VALUE;
        // A group's length is written as an unsigned byte, so runs of consecutive keys are capped
        int[] seq = new int[keys.length];
        int seqLength=0, lastKey=0, sum=0;
        for (int i=0;i<keys.length;i++) {
            if (keys[i]<min) min=keys[i];
            if (keys[i]>max) max=keys[i];
            if (i>0 && seqLength<254 && keys[i]==keys[i-1]+1)
                seqLength++;
            else
                seqLength=0;
            seq[i-seqLength]++;
            lastKey = keys[i];
			Object value = get(lastKey);
			if (value.getClass()==String.class)
				sum |= 1;
			else if (value.getClass()==Integer.class)
				sum |= 2;
			else if (value.getClass()==Character.class)
				sum |= 4;
			else if (value.getClass().isArray() && value.getClass().getComponentType()==int.class && Array.getLength(value)<255)
				sum |= 8;
			else
				sum = 255;
        }

        for (int i=0;i<keys.length;i++) {
        }

        int ktype = 8;
        if (min>=0 && max<=0xff) ktype=1;
        else if (min>=0 && max<=0xffff) ktype=2;
        else if (min>=Integer.MIN_VALUE && max<=Integer.MAX_VALUE) ktype=4;

        oos.writeByte(ktype);
        oos.writeByte(sum);

        for (int j=0;j<keys.length;) {
            int num = seq[j];
            int baseKey = keys[j];
            oos.writeByte(num);
            switch (ktype) {
                case 1 : oos.writeByte(baseKey); break;
                case 2 : oos.writeShort(baseKey); break;
                case 4 : oos.writeInt(baseKey); break;
            }
            while (num-->0) {
                Object value = get(keys[j++]);
				if (sum==1)
					oos.writeUTF((String)value);
				else if (sum==2)
					oos.writeInt(((Integer)value).intValue());
				else if (sum==4)
					oos.writeChar(((Character)value).charValue());
				else if (sum==8) {
					int[] in = (int[])value;
					oos.writeByte(in.length);
					for (int k=0;k<in.length;k++)
						oos.writeInt(in[k]);
				}
				else {
					// Values of any other type, or a mix of types, fall back to Java
					// serialization. readObject reads them back with readObject for the same flag.
					oos.writeObject(value);
				}
            }
        }
        oos.writeByte(0);
    }

    // The table length is always a positive power of two, as the mask depends on it
    private static int readTableLength(DataInput in) throws IOException {
        int length = in.readInt();
        // A positive n is a power of two exactly when n & (n-1) is 0. For example, 64 & 63 = 0,
        // but 48 & 47 = 32, so 48 is rejected.
        if (length <= 0 || (length & (length - 1)) != 0)
            throw new IOException("Invalid table length: " + length);
        return length;
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        table = new Node2[readTableLength(s)];
        mask = table.length-1;
        // loadFactor has already been restored by defaultReadObject, so the threshold can be
        // derived from it here.
        threshold  = (int)(table.length * loadFactor);
        s.readInt(); // number of mappings, not needed
        int keysize = s.readUnsignedByte();
        int valtype = s.readUnsignedByte();

        for (int numgroups = s.readUnsignedByte(); numgroups>0; numgroups = s.readUnsignedByte()) {
            long base;
            switch (keysize) {
                case 1 : base = s.readUnsignedByte(); break;
                case 2 : base = s.readUnsignedShort(); break;
                case 4 : base = s.readInt(); break;
                default : base = s.readLong(); break;
            }
            for (int i=0;i<numgroups;i++) {
                Object value;
				if (valtype==1) {
					value = s.readUTF();
				}
				else if (valtype==2) {
					value = Integer.valueOf(s.readInt());
				}
				else if (valtype==4) {
					value = Character.valueOf(s.readChar());
				}
				else if (valtype==8) {
					int in2[] = new int[s.readUnsignedByte()];
					for (int g=0;g<in2.length;g++)
						in2[g]=s.readInt();
					value = in2;
				}
				else {
					value = s.readObject();
				}
                if (base+i<=Integer.MAX_VALUE && base+i>=Integer.MIN_VALUE)
                    put((int)(base+i), (V)value);
                else
                    throw new IllegalStateException("Key too long: "+base);
            }
        }
    }

    /**
     * A cursor-style iterator: next() must return true before any getter or setter is used.
     */
    public interface Iterator<V> {
        /**
         * Return the key for the current element. Only valid after
         * {@link #next} has returned true.
         *
         * @return The key
         */
        int getKey();

        /**
         * Return the value for the current element. Only valid after
         * {@link #next} has returned true.
         *
         * @return The value
         */
        V getValue();

        /**
         * Set the value of the current element to the specified value. Only valid
         * after {@link #next} has returned true.
         */
        void setValue(V value);

        /**
         * Move to the next Key/Value pair and return <code>true</code>, or if there
         * are no more pairs return <code>false</code>.
         *
         * @return true if there are more values
         */
        boolean next();

        /**
         * Remove the current node.
         */
        void remove();
    }
}
