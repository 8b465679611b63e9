/*
 * Writes ASN.1 encodings to a wrapped stream while counting the bytes written, which tell()
 * reports. Given null, it writes into a private growable buffer. toByteArray then returns a copy
 * of exactly the written bytes. With any other target, toByteArray throws.
 */
package org.galteza.util.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ASN1OutputStream extends FilterOutputStream {
	
	private int count;

	public ASN1OutputStream(OutputStream out) {
		super(out != null ? out : new BufferOutputStream());
	}
	
	public int tell() {
		return count;
	}
	
	public void write(int b) throws IOException {
		super.write(b);
		count++;
	}
	
	/**
	 * Writes to out directly, because FilterOutputStream's array write calls write(int) per byte,
	 * and that override would count each byte a second time.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}
	
	public void write(ASN1Object object) throws IOException {
		object.write(this);
	}
	
	public void close() throws IOException {
		super.close();
	}
	
	public byte[] toByteArray() {
		if (out instanceof BufferOutputStream) {
			return ((BufferOutputStream)out).toByteArray2();
		} else {
			throw new IllegalStateException();
		}
	}

	private static final class BufferOutputStream extends OutputStream {
		
		private int count;
		private byte[] data = new byte[512];
		
		public void write(int b) {
			// When full, the buffer grows by half, e.g. 512 to 768.
			if (count == data.length) {
				byte[] data2 = new byte[count+(count>>1)];
				System.arraycopy(data, 0, data2, 0, count);
				data = data2;
			}
			data[count++] = (byte) b;
		}	

		public void write(byte[] b) {
			write(b, 0, b.length);
		}
		
		public void write(byte[] b, int off, int len) {
			// Grows to fit the new bytes plus half the current count, so one large write needs
			// only one copy.
			if (count+len > data.length) {
				byte[] data2 = new byte[count+len+(count>>1)];
				System.arraycopy(data, 0, data2, 0, count);
				data = data2;
			}
			System.arraycopy(b, off, data, count, len);
			count += len;
		}
		
		byte[] toByteArray2() {
			byte[] b = new byte[count];
			System.arraycopy(data, 0, b, 0, count);
			return b;
		}
	}
	
}
