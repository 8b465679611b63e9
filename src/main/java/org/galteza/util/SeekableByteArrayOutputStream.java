package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SeekableByteArrayOutputStream extends OutputStream {
    protected int pos;
    protected int count;            // The number of valid bytes in the buffer
    protected byte buf[];           // The byte array that accumulates the bytes
    protected boolean closed;       // True if close() has been called yet
    protected boolean overwrite;    // True in overwrite mode.

/**
  * Create a new <tt>SeekableByteArrayOutputStream</tt> that will contain an internal byte[] buffer
  * initialized to 512 bytes. The application can change the buffer size if needed by calling
  * setLength().
  */
    public SeekableByteArrayOutputStream() { 
	this(512);
    }

/**
  * Create a new <tt>SeekableByteArrayOutputStream</tt> that will contain an internal byte[] buffer
  * initialized to the given <tt>size</tt>. 
  */
    public SeekableByteArrayOutputStream(int size) {
        if (size < 0)
            throw new IllegalArgumentException(strings[3] + size);
        this.buf = new byte[size];
    }

/**
  * Create a new <tt>SeekableByteArrayOutputStream</tt> that will write to the supplied byte[] buffer, 
  * rather than creating its own. No copying is done - care should be taken that this byte[] is not
  * externally modified until the object is no longer needed.
  */
    public SeekableByteArrayOutputStream(byte buf[]) {
        this.buf = buf;
    }

/**
  * Set the current position within this stream. Setting the position to 0
  * means the next byte that will be read is the first byte, 1 is the second,
  * and so on. The largest value that can be passed to this method is <tt>size()</tt>,
  * which denotes the position after the final byte.
  */
    public void seek(int pos) {
	if (pos < 0 || pos > count)
            throw new IllegalArgumentException(strings[7] + this.pos +  strings[8] + (count - 1));
	this.pos = pos;
    }

/**
  * Return the current position within this stream.
  */
    public int tell() {
	return pos;
    }

/**
  * Set overwriting mode on. In this mode, any writes will cause bytes to be overwritten
  * rather than any other bytes being moved around to make space. 
  */
    public void setOverwriteMode() {
	overwrite=true;
    }

/**
  * Set overwriting mode off. See setOverwriteMode() for details
  */
    public void setInsertMode() {
	overwrite=false;
    }

/**
  * Set the length of this stream. If <tt>length</tt> is smaller than the current
  * length, the stream is truncated. If <tt>length</tt> is larger than the current
  * length, the stream is enlarged and the extra bytes are initialized to zero.
  */
    public void setLength(int length) {
	if (length < 0) {
            throw new IllegalArgumentException(strings[5] + length + strings[4]);
	} else if (length > count) {
	    extend(length);
	    for (int i = count; i < length; i++)
		buf[i] = 0;
	}
	pos = length;
	count = length;
    }

    public final void extend(int capacity) {
	if (capacity > buf.length) {
	    if (capacity < (buf.length << 1))
		capacity = buf.length << 1;
	    byte[] newbuf = new byte[capacity];
	    System.arraycopy(buf, 0, newbuf, 0, count);
	    buf = newbuf;
	} 
    }

    public byte read(int ptr) {
	if (ptr < 0 || ptr >= count)
	    throw new ArrayIndexOutOfBoundsException(ptr + "" + count);
	return buf[ptr];
    }

/**
  * Write the specified byte to this byte array output stream.
  */
    public synchronized void write(int b) {
        ensureOpen();
        int ncount = count;
        if ((!overwrite) || (pos == count)) {
            ncount++;
            if (ncount > buf.length)
                extend(ncount);
            if (pos != count)
                System.arraycopy(buf, pos, buf, pos + 1, count - pos);
        }
        buf[pos++] = (byte)b;
        count = ncount;
    }

/**
  * Write the specified bytes to this byte array output stream.
  */
    public synchronized void write(byte b[], int off, int len) {
        ensureOpen();

	if ((off < 0) || (off > b.length) || (len < 0) ||
	    ((off + len) > b.length) || ((off + len) < 0))
            throw new IndexOutOfBoundsException(strings[0] + off + strings[2] + len + strings[1] + b.length);
	if (len == 0)
	    return;

        int ncount = count + len
                - (overwrite
                    ? (len < (count - pos) ? len : (count - pos))
                    : 0);
        if (ncount > buf.length)
            extend(ncount);
        if ((!overwrite) && (pos != count))
            System.arraycopy(buf, pos, buf, pos + len, count - pos);
        System.arraycopy(b, off, buf, pos, len);
        count = ncount;
        pos += len;
    }

/**
  * Write the specified bytes to this byte array output stream.
  */
    public synchronized void write(byte b[]) {
        write(b, 0, b.length);
    }

/**
  * Write the contents of another InputStream to this object.
  *
  * @throws IOException unlike the other write() methods, if the
  *     InputStream throws an IOException it will be propagated. 
  */
    public synchronized void write(InputStream in) throws IOException {
        ensureOpen();
	byte[] buf = new byte[1024];
	int i=0;
	while ((i=in.read(buf)) != -1) {
	    write(buf,0,i);
	}
    }

/**
 * Writes the complete contents of this byte array output stream to
 * the specified output stream argument, as if by calling the output
 * stream's write method using <code>out.write(buf, 0, count)</code>.
 *
 * @param out the output stream to which to write the data.
 * @throws NullPointerException if <code>out</code> is
 *               <code>null</code>.
 * @throws IOException if an I/O error occurs.
 */
    public synchronized void writeTo(OutputStream out) throws IOException {
	out.write(buf, 0, count);
    }

/**
 * Writes the complete contents of this byte array output stream to
 * the specified SeekableByteArrayOutputStream.
 *
 * @param out the stream to which to write the data.
 */
    public synchronized void writeTo(SeekableByteArrayOutputStream out) {
	out.write(buf, 0, count);
    }

/**
  * Resets the buffer so that you can use it again without
  * throwing away the currently allocated buffer.
  */
    public synchronized void reset() {
	setLength(0);
    }


/**
  * Return an input stream that will read the contents of the buffer. 
  */
    public ByteArrayInputStream getUnderlyingByteArrayAsInputStream() {
	return new ByteArrayInputStream(buf, 0, count);
    }

/**
  * Return the underlying byte[] data. This method is dangerous, as the caller
  * is provided with the actual in-memory data of the buffer, so any changes it
  * makes will be reflected in the contents of this stream.
  * <p>
  * If the internal buffer is longer than <tt>size()</tt> bytes, it is first
  * replaced with a copy trimmed to exactly <tt>size()</tt> bytes.
  */
    public byte[] getUnderlyingByteArray() {
        if (count != buf.length) {
            byte[] newbuf = new byte[count];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        return buf;
    }
 
/**
 * Creates a newly allocated byte array. Its size is the current
 * size of this output stream and the valid contents of the buffer
 * have been copied into it.
 *
 * @return  the current contents of this output stream, as a byte array.
 */
    public synchronized byte[] toByteArray() {
	byte[] newbuf = new byte[count];
	System.arraycopy(buf, 0, newbuf, 0, count);
	return newbuf;
    }

/*
  * Return the current size of the buffer.
  */
    public int size() {
	return count;
    }

/**
 * Converts the buffer's contents into a string, translating bytes into
 * characters according to the platform's default character encoding.
 *
 * @return String translated from the buffer's contents.
 */
    public String toString() {
	return new String(buf, 0, count);
    }

    private final void ensureOpen() {
	if (closed)
	    throw new IllegalStateException(strings[6]);
    }

/**
 * Return true if this buffer has been closed by a call to <tt>close()</tt>.
 */
    public boolean isClosed() {
	return closed;
    }

    public synchronized void close() {
	if (!closed) {
	    if (buf.length - count > 10000) {
		byte[] newbuf = new byte[count];
		System.arraycopy(buf, 0, newbuf, 0, count);
		buf = newbuf;
	    }
	    closed = true;
	}
    }

    private static String[] strings = new String[] { decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")) };
    private static char[] toXorChars(String in) {
        // If there's only one character, then the compiler won't have
        // catenated any of the Strings together, and the result will be
        // the same when converted to xor code as when passed as is.
        char[] c = in.toCharArray();
        if (c.length < 2)
            c[0] ^= 32;
        return c;
    }
    private static String decodeString(char[] in) {
        for (int i = 0, len = in.length; i < len; i++)
            in[i] ^= ((i % 5 == 0) ? 'm' : (i % 5 == 1) ? 'C' : (i % 5 == 2) ? '+' : (i % 5 == 3) ? '<' : ' ');
        return new String(in).intern();
    }

}
