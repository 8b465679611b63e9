/*
 * Holds an ordered list of child ASN.1 objects and encodes them as a constructed SEQUENCE. The
 * length in the header is the sum of each child's totalLength, and writeContent then writes the
 * children in list order. readValue builds a sequence by calling back into
 * ASN1InputStream.readObject for each child. repair passes down to every child and reports whether
 * any changed.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ASN1 sequence.
 */

public class ASN1Sequence extends ASN1Object {
	
	private static final long serialVersionUID = -5282465306193889387L;

	protected final List<ASN1Object> values;

	/**
	 * Create an empty sequence
	 */
	public ASN1Sequence() {
		this(new ArrayList());
	}

	/**
	 * Create a sequence containing just a single element
	 */
	public ASN1Sequence(ASN1Object value) {
		values = new ArrayList<ASN1Object>(1);
		values.add(value);
	}

	/**
	 * Create a sequence containing two elements
	 */
	public ASN1Sequence(ASN1Object value1, ASN1Object value2) {
		values = new ArrayList<ASN1Object>(2);
		values.add(value1);
		values.add(value2);
	}
	
	public ASN1Sequence(ASN1Object[] values) {
		this.values = new ArrayList<ASN1Object>(values.length);
		for (int i=0;i<values.length;i++) {
			this.values.add(values[i]);
		}
	}
	
	/**
	 * Keeps the given list itself, not a copy, so the caller's later changes show here. The list
	 * must be modifiable for add and remove to work.
	 */
	public ASN1Sequence(List values) {
		this.values = values;
	}

	public int getType() {
		return ASN1Object.TYPE_SEQUENCE;
	}
	
	boolean isConstructed() { 
		return true;
	}

	int contentLength() {
		int l = 0;
		for (int i=0;i<values.size();i++) {
			l += get(i).totalLength();
		}
		return l;
	}
	
	void writeContent(OutputStream out) throws IOException {
		for (int i=0;i<values.size();i++) {
			values.get(i).write(out);
		}
	}

	public boolean repair() {
		boolean updated = false;
		for (int i=0;i<values.size();i++) {
			updated |= values.get(i).repair();
		}
		return updated;
	}

	static ASN1Object readValue(ASN1InputStream in, int len) throws IOException {
		ASN1Sequence self = new ASN1Sequence();
		int start = in.tell();
		// For a definite length, the loop runs until the bytes consumed since start reach len,
		// measured by the stream position. For -1, only a null from readObject ends it: an
		// end-of-contents marker or end of stream. Example: with len 6 and children 02 01 05 and
		// 01 01 FF, it stops after both at 6 bytes.
		while (len == -1 || in.tell() - start < len) {
			ASN1Object object = in.readObject();
			if (object == null) {
				break;
			}
			self.values.add(object);
		}
		return self;
	}
	
	public int size() {
		return values.size();
	}
	
	public ASN1Object get(int i) {
		return values.get(i);
	}
	
	public ASN1Sequence getSequence(int i) {
		return (ASN1Sequence) values.get(i);
	}

	public ASN1Set getSet(int i) {
		return (ASN1Set) values.get(i);
	}

	public ASN1TaggedObject getTaggedObject(int tag) {
		return getTaggedObject(tag, 0);
	}

	/**
	 * Scans from offset for the first tagged child with this tag number. If none matches, it
	 * returns a new ASN1TaggedObject for the tag, so the result is never null.
	 */
	public ASN1TaggedObject getTaggedObject(int tag, int offset) {
		for (int i=offset;i<values.size();i++) {
			ASN1Object o = values.get(i);
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject)o;
				if (tagged.getTag() == tag) {
					return tagged;
				}
			}
		}
		return new ASN1TaggedObject(tag);
	}
	
	public void addAll(ASN1Object[] objs) {
		values.addAll(Arrays.asList(objs));
	}
	public void addAll(List<ASN1Object> objs) {
		values.addAll(objs);
	}
	public void add(ASN1Object obj) {
		values.add(obj);
	}
	public void add(int pos, ASN1Object obj) {
		values.add(pos, obj);
	}
	
	public ASN1Object remove(int pos) {
		ASN1Object obj = values.get(pos);
		values.remove(pos);
		return obj;
	}
	
	/**
	 * A read-only view that reflects later changes to the sequence but cannot be used to change
	 * it.
	 */
	public List<ASN1Object> all() {
		return Collections.unmodifiableList(values);
	}

	public String toString() {
		return values.toString();
	}
	
}
