/*
 * Parses BER/DER-encoded ASN.1 objects from a byte stream. The read overrides count consumed bytes
 * in position, which tell() exposes so that sequence and set readers know when a definite-length
 * body is used up. readObject decodes the identifier and length octets, then hands the content to
 * a per-type reader that consumes it from this same stream. Constructed types call back into
 * readObject, and depth bounds that recursion.
 */
package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream {
	
	private int position;
	
	/**
	 * Create an ASN1InputStream to parse the given array of bytes.
	 * The contents of the array will <i>not</i> be copied to the
	 * buffer, so there's no need to allocate a buffer if you already
	 * have one. However, modifying the array will radically affect
	 * the values returned by {@link #readFully} and any subsequent calls
	 * to {@link #readObject} 
	 * @param bytes a byte array
	 */
	public ASN1InputStream(byte[] bytes) {
		super(new ByteArrayInputStream(bytes));
	}
	
	public ASN1InputStream(InputStream in) {
		super(in);
	}
	
	public int tell() {
		return position;
	}
	
	public int read() throws IOException {
		int b = super.read();
		// Only bytes actually consumed are counted; a -1 at end of stream leaves the position
		// unchanged.
		if (b >= 0) position++;
		return b;
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		int l = super.read(b, off, len);
		if (l >= 0) position += l;
		return l;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked. The result is below len only if
	 * the stream ended; that case returns a short count rather than throwing.
	 */
	public int readFully(byte b[], int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int l = read(b, off+total, len-total);
			if (l < 0) {
				break;
			}
			total += l;
		}
		return total;
	}

	/**
	 * Unlike read(), end of stream here throws, for bytes that must follow once an object has
	 * begun.
	 */
	int readByte() throws IOException {
		int i = read();
		if (i < 0) throw new EOFException();
		return i;
	}

	private static final int MAX_DEPTH = 256;

	private int depth = 0;

	public ASN1Object readObject() throws IOException {
		// depth is raised around nested sequences, sets and explicit tags, so deeply nested input
		// fails here with an IOException.
		if (depth > MAX_DEPTH) {
			throw new IOException("Nesting depth > "+MAX_DEPTH+" not supported");
		}
		int len, type;
		int i = read();
		// End of stream before a tag byte is not an error; null tells callers there are no more
		// objects.
		if (i < 0) {
			return null;
		}
		// Class bits 10 mean context-specific and take the tagged path; bit 0x20 marks a
		// constructed encoding. Example: 0xA0 is context-specific, constructed, tag 0.
		boolean explicit = (i & 0xC0) == 0x80;
		boolean constructed = (i & 0x20) == 0x20;
		// Low five bits all set means the tag number follows in base-128 bytes, with the high bit
		// set on every byte except the last. Example: 1F 81 00 gives (1 << 7) + 0 = 128.
		if ((i & 0x1F) == 0x1F) {
			i = readByte();
			type = 0;
			while ((i & 0x80) != 0) {
				// Rejected before shifting, since another 7-bit shift would push set bits off the
				// top of the int.
				if ((type & 0xE0000000) != 0) {
					throw new IOException("Tags > 32 bits are not supported");
				}
				type = (type << 7) + (i & 0x7F);
				i = readByte();
			}
			type = (type << 7) + (i & 0x7F);
		} else {
			type = i & 0x1F;
		}
		len = readByte();
		// 0x80 is the indefinite form; -1 tells the readers to stop at an end-of-contents marker
		// instead of after a byte count.
		if (len == 0x80) {
			len = -1;
		} else if ((len & 0x80) != 0) {
			int ll = len & 0x7F;
			len = 0;
			for (int j=0;j<ll;j++) {
				len = (len << 8) + readByte();
			}
			// More than four length bytes, or a high bit in the first of four, cannot fit a
			// non-negative int.
			if (ll > 4 || len < 0) {
				throw new IOException("Length > 2^31 not supported (ll="+ll+")");
			}
		}
		ASN1Object value = null;
		if (explicit) {
			depth++;
			if (constructed) {
				value = ASN1TaggedObject.readTagged(this, len, type);
			} else {
				// A primitive context-specific value is read as raw octet-string content and
				// wrapped with its tag number.
				value = ASN1String.readValue(this, len, ASN1Object.TYPE_OCTETSTRING);
				value = new ASN1TaggedObject(type, false, value);
			}
			depth--;
		} else {
			switch (type) {
				case ASN1Object.TYPE_BOOLEAN:
					value = ASN1Boolean.readValue(this, len);
					break;
					
				case ASN1Object.TYPE_OID:
				case ASN1Object.TYPE_RELATIVEOID:
					value = ASN1Oid.read(this, len, type);
					break;
					
				case ASN1Object.TYPE_NULL:
					value = ASN1Object.NULL;
					break;
					
				case ASN1Object.TYPE_NUMERICSTRING:
				case ASN1Object.TYPE_PRINTABLESTRING:
				case ASN1Object.TYPE_UTF8STRING:
				case ASN1Object.TYPE_T61STRING:
				case ASN1Object.TYPE_VIDEOTEXSTRING:
				case ASN1Object.TYPE_IA5STRING:
				case ASN1Object.TYPE_VISIBLESTRING:
				case ASN1Object.TYPE_UNIVERSALSTRING:
				case ASN1Object.TYPE_BMPSTRING:
				case ASN1Object.TYPE_UTCTIME:
				case ASN1Object.TYPE_GENERALIZEDTIME:
					value = ASN1String.readValue(this, len, type);
					break;
					
				case ASN1Object.TYPE_BITSTRING:
				case ASN1Object.TYPE_OCTETSTRING:
					value = ASN1String.readValue(this, len, type);
					break;
					
				case ASN1Object.TYPE_INTEGER:
					value = ASN1Integer.readValue(this, len);
					break;
					
				case ASN1Object.TYPE_ENUMERATED:
					value = ASN1Enumerated.readValue(this, len);
					break;
				
				case ASN1Object.TYPE_SEQUENCE:
					depth++;
					value = ASN1Sequence.readValue(this, len);
					depth--;
					break;
				
				case ASN1Object.TYPE_SET:
					depth++;
					value = ASN1Set.readValue(this, len);
					depth--;
					break;
					
				// Tag 0 with length 0 ends an indefinite-length body; returning null is what stops
				// the sequence and set read loops.
				case 0:
					// End-of-contents marker
					if (len != 0) {
						throw new IllegalArgumentException("Length >0 in EOC: "+len);
					}
					value = null;
					break;
				
				default:
					throw new IOException("Unknown type "+type);
			}
		}
		return value;
	}

}
