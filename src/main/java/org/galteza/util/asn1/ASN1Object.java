package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The abstract superclass of all ASN1 objects.
 * <p>ASN1Object can be read from any {@link ASN1InputStream}, and can
 * be written to an {@link ASN1OutputStream}.
 * It can also be serialized as an array of bytes using {@link #getEncoded()}.
*/

public abstract class ASN1Object implements Serializable {

	private static final long serialVersionUID = 185232425799432271L;
	
	/**
	 * Universal tag numbers, used directly as the identifier byte when writing.
	 */
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_BITSTRING = 3;
	public static final int TYPE_OCTETSTRING = 4;
	public static final int TYPE_NULL = 5;
	public static final int TYPE_OID = 6;
	public static final int TYPE_ENUMERATED = 10;
	public static final int TYPE_UTF8STRING = 12;
	public static final int TYPE_RELATIVEOID = 13;
	public static final int TYPE_SEQUENCE = 16;
	public static final int TYPE_SET = 17;
	public static final int TYPE_NUMERICSTRING = 18;
	public static final int TYPE_PRINTABLESTRING = 19;
	public static final int TYPE_T61STRING = 20;
	public static final int TYPE_VIDEOTEXSTRING = 21;
	public static final int TYPE_IA5STRING = 22;
	public static final int TYPE_UTCTIME = 23;
	public static final int TYPE_GENERALIZEDTIME = 24;
	public static final int TYPE_VISIBLESTRING = 26;
	public static final int TYPE_UNIVERSALSTRING = 28;
	public static final int TYPE_BMPSTRING = 30;
		
	/**
	 * Shared NULL value with empty content. It encodes as 05 00.
	 */
	public static final ASN1Object NULL = new ASN1Object() {
		public int getType() { return TYPE_NULL; }
		int contentLength() { return 0; }
		void writeContent(OutputStream out) { }
		public String toString() { return "NULL"; }
	};
	
	/** Return a constant integer, one of the TYPE values defined above */
	public abstract int getType();

	boolean isConstructed() { return false; }

	/**
	 * Allow this ASN1Object to correct any encoding errors
	 * that can be safely corrected to allow a parsing
	 * algorithm to continue. In practice this means implementing
	 * DER canonicalization in {@link ASN1Set}.
	 * @return true if a repair was performed, false otherwise. 
	 */
	public boolean repair() {
		return false;
	}
	
	public void write(OutputStream out) throws IOException {
		int type = getType();
		if (isConstructed()) {
			// 0x20 is the constructed bit. Only one identifier byte is written, holding the low
			// eight bits of the result.
			type |= 0x20;
		}
		out.write(type);
		int len = contentLength();
		// Below 128 the length fits in one byte. Otherwise 0x81 to 0x84 gives the count of
		// big-endian length bytes that follow, so 300 becomes 82 01 2C.
		if (len < 128) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if (len < 0x10000) {
			out.write(0x82);
			out.write(len>>8);
			out.write(len);
		} else if (len < 0x1000000) {
			out.write(0x83);
			out.write(len>>16);
			out.write(len>>8);
			out.write(len);
		} else {
			out.write(0x84);
			out.write(len>>24);
			out.write(len>>16);
			out.write(len>>8);
			out.write(len);
		}
		writeContent(out);
	}

	abstract int contentLength();
	abstract void writeContent(OutputStream out) throws IOException;

	/** Converts this ASN1Object to a byte array */
	public byte[] getEncoded() {
		// A null stream makes ASN1OutputStream buffer in memory, which toByteArray needs.
		try {
			ASN1OutputStream out = new ASN1OutputStream(null);
			out.write(this);
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Converts the array of bytes into an ASN1Object */
	public static ASN1Object fromEncoded(byte[] b) {
		// Reads only the first object and ignores trailing bytes. An empty array yields null.
		try {
			return new ASN1InputStream(b).readObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The length of this object when encoded in bytes */
	public final int encodedLength() {
		// Encodes the whole object just to measure it.
		return getEncoded().length;
	}
	
	/**
	 * Must agree with write() and assumes a single identifier byte. Content of 2^24 bytes or more
	 * throws here.
	 */
	private static int headerLength(int len) {
		if (len < 0x80) {
			return 2;
		} else if (len < 0x100) {
			return 3;
		} else if (len < 0x10000) {
			return 4;
		} else if (len < 0x1000000) {
			return 5;
		} else {
			throw new IllegalStateException("Too long! "+len);
		}
	}
	
	/**
	 * Example: 200 content bytes need a 3-byte header, giving 203.
	 */
	int totalLength() {
		int c = contentLength();
		return c + headerLength(c);
	}
	
}
