package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ASN1 set, which has a type of 17.
 */

public class ASN1Set extends ASN1Object {
	
	private static final long serialVersionUID = -2459432545526583867L;

	/**
	 * Kept in insertion order. Only repair() puts the elements into DER order.
	 */
	protected final List<ASN1Object> values;

	public ASN1Set() {
		this(new ArrayList());
	}

	/** Create an Set containing a single element */
	public ASN1Set(ASN1Object value) {
		values = new ArrayList<ASN1Object>(1);
		values.add(value);
	}

	public ASN1Set(ASN1Object[] values) {
		this.values = new ArrayList<ASN1Object>(values.length);
		this.values.addAll(Arrays.asList(values));
	}

	/**
	 * The list is kept, not copied, so changes on either side are shared.
	 */
	public ASN1Set(List values) {
		this.values = values;
	}

	/**
	 * Return the type of ASN1Set
	 */
	public int getType() {
		return ASN1Object.TYPE_SET;
	}
	
	boolean isConstructed() { 
		return true;
	}

	/**
	 * Returns an ASN1Set from the supplied ASN1TaggedObject, or null if it is null.
	 * In explicit form the tagged value becomes the only element of the set;
	 * in implicit form the value must be an ASN1Set or an ASN1Sequence.
	 * @throws ClassCastException if the object cannot be cast
	 */
	public static ASN1Set cast(ASN1TaggedObject tagged) {
		if (tagged == null) {
			return null;
		}
		ASN1Object ret = tagged.get();
		if (tagged.isExplicit()) {
			// Explicit form: the tagged value becomes the only element.
			return new ASN1Set(ret);
		} else if (ret instanceof ASN1Set) {
			return (ASN1Set) ret;
		} else if (ret instanceof ASN1Sequence) {
			// The new set gets its own copy of the sequence's elements, so clear() and repair()
			// work on it.
			return new ASN1Set(new ArrayList<ASN1Object>(((ASN1Sequence)ret).all()));
		} else {
			throw new ClassCastException(ret.getClass().toString());
		}
	}
		
	public void clear() {
		values.clear();
	}
	
	int contentLength() {
		int l = 0;
		for (int i=0;i<values.size();i++) {
			l += get(i).totalLength();
		}
		return l;
	}
	
	/**
	 * DER sorting: elements are ordered by their encodings, captured after each child is
	 * repaired.
	 */
	public boolean repair() {
		boolean updated = false;
		final Map<ASN1Object,byte[]> encodings = new HashMap<ASN1Object,byte[]>();
		List<ASN1Object> sorted = new ArrayList<ASN1Object>(values.size());
		for (int i=0;i<values.size();i++) {
			ASN1Object o = values.get(i);
			sorted.add(o);
			updated |= o.repair();
			encodings.put(o, o.getEncoded());
		}
		Collections.sort(sorted, new Comparator<ASN1Object>() {
			// Compares unsigned bytes, with a shorter prefix first. For example, 02 01 05 comes
			// before 04 00. Returns 0 for equal encodings.
			public int compare(ASN1Object o1, ASN1Object o2) {
				byte[] b1 = encodings.get(o1);
				byte[] b2 = encodings.get(o2);
				int l = Math.min(b1.length, b2.length);
				for (int i=0;i<l;i++) {
					int a = b1[i] & 0xFF;
					int b = b2[i] & 0xFF;
					if (a != b) {
						return a - b;
					}
				}
				return b1.length - b2.length;
			}
		});
		// The list is rewritten, and a change reported, only when the sorted order differs.
		if (!sorted.equals(values)) {
			values.clear();
			values.addAll(sorted);
			updated = true;
		}
		return updated;
	}

	void writeContent(OutputStream out) throws IOException {
		for (int i=0;i<values.size();i++) {
			values.get(i).write(out);
		}
	}

	/**
	 * Same rules as ASN1Sequence: bounded by len, or read until null when len is -1.
	 */
	static ASN1Object readValue(ASN1InputStream in, int len) throws IOException {
		ASN1Set self = new ASN1Set();
		int start = in.tell();
		while (len == -1 || in.tell() - start < len) {
			ASN1Object object = in.readObject();
			if (object == null) {
				break;
			}
			self.values.add(object);
		}
		return self;
	}

	List<ASN1Object> getValues() {
		return values;
	}

	/**
	 * Return the number of items in the set.
	 */
	public int size() {
		return values.size();
	}
	
	/**
	 * Return the given ASN1Object in the set
	 */
	public ASN1Object get(int i) {
		// Out-of-range indexes throw IllegalArgumentException, naming the valid range.
		if (i < 0 || i >= values.size()) {
			throw new IllegalArgumentException("ASN1Set: "+i+" outside range "+"0.."+(values.size()-1));
		}
		return values.get(i);
	}

	/**
	 * Return an unmodifiable collection of every ASN1Object in this set
	 */
	public Collection<? extends ASN1Object> all() {
		return Collections.unmodifiableCollection(values);
	}
	
	public String toString() {
		String s = values.toString();
		// Swaps the list brackets for braces, so "[a, b]" becomes "{a, b}".
		return "{"+s.substring(1,s.length()-1)+"}";
	}
}
