/*
 * Represents an ASN.1 BOOLEAN as one of two shared instances, TRUE and FALSE. Encoding, toString,
 * equals and hashCode all test identity with TRUE, and readResolve keeps that test valid after
 * Java deserialization.
 */
package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Boolean extends ASN1Object {
	
	private static final long serialVersionUID = -1537790746758339350L;
	
	/**
	 * The singleton True
	 */
	public static final ASN1Boolean TRUE = new ASN1Boolean(true);
	
	/**
	 * The singleton False
	 */
	public static final ASN1Boolean FALSE = new ASN1Boolean();
	
	private boolean value;
	
	private ASN1Boolean() { }
	
	private ASN1Boolean(boolean value) {
		this.value = value;
	}
	
	/**
	 * Deserialization would otherwise make a new instance, so this maps it back to the matching
	 * singleton by its value field.
	 */
	private Object readResolve() {
		return value ? TRUE : FALSE;
	}
	
	public int getType() {
		return ASN1Object.TYPE_BOOLEAN;
	}
	
	int contentLength() {
		return 1;
	}
	
	void writeContent(OutputStream out) throws IOException {
		out.write(this == TRUE ? 0xFF : 0x00);
	}

	static ASN1Object readValue(InputStream in, int length) throws IOException {
		if (length != 1) {
			throw new IOException("Invalid length "+length);
		}
		// Any nonzero byte, such as 0x01 or 0xFF, decodes as TRUE; only 0x00 gives FALSE.
		int bool = in.read();
		if (bool < 0) {
			throw new EOFException();
		} else if (bool == 0) {
			return FALSE;
		} else {
			return TRUE;
		}
	}
	
	public String toString() {
		return this == TRUE ? "TRUE" : "FALSE";
	}
	
	/** Returns true if this is the same object */
	public boolean equals(Object obj) {
		return obj == this;
	}
	
	public int hashCode() {
		return this == TRUE ? 0 : 1;
	}

}
