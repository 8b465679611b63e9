/*
 * Presents a window of size bytes starting at offset in a byte array as a seekable stream, with
 * the position counted from the window start so 0..size maps to buffer[offset..offset+size].
 * Sub-streams and BFOBuffers share the same array without copying, while sever makes a private
 * copy of the window. Equality compares window contents byte by byte.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>A {@link org.galteza.util.BackedInputStream} implementation backed by
 * a byte array.
 */
final class ArrayBackedInputStream extends BackedInputStream {

    private final byte[] buffer;
    private final int offset, size;
    /**
     * Read cursor relative to offset, kept within 0..size by seek and the read methods.
     */
    private int position;

    ArrayBackedInputStream(byte[] buffer, int offset, int size) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
    }

    public BackedInputStream sever() throws IOException {
        // A window that covers the whole array is returned as is, so no copy is made.
        if (offset==0 && size==buffer.length) {
            return this;
        } else {
            byte[] newbuf = new byte[size];
            System.arraycopy(buffer, offset, newbuf, 0, size);
            return new ArrayBackedInputStream(newbuf, 0, size); 
        }
	}

    public boolean isFileBased() {
        return false;
    }

    public int hashCode() {
        // A constant hash stays consistent with equals, which compares content rather than
        // identity.
        return 0;
    }

    public boolean equals(Object o) {
        if (o instanceof ArrayBackedInputStream) {
            ArrayBackedInputStream bbis = (ArrayBackedInputStream)o;
            if (size != bbis.size)
                return false;
            // Same array, same offset and equal size mean the same bytes, so the byte loop is
            // skipped.
            if (buffer==bbis.buffer && offset==bbis.offset) {
                return true;
            }
            for (int i=0;i<size;i++) {
                if (buffer[offset+i] != bbis.buffer[bbis.offset+i])
                    return false;
            }
            return true;
        }
        return false;
    }

    public BackedInputStream createSubStream(long start,long len) {
        // A len of -1 means the rest of the stream; e.g. size 100 and createSubStream(20,-1) give
        // len 80 and a new window at offset+20 on the same array, with its own position at 0.
        if (len==-1)
            len = length()-start;
        if ((start+len)>length() || start < 0 || len < 0)
            throw new IllegalArgumentException("Requesting "+start+".."+len+" of "+length());
        return new ArrayBackedInputStream(buffer,offset+(int)start,(int)len);
    }

    public BFOBuffer getBFOBuffer(long start,long len) {
        if (len==-1)
            len = length()-start;
        if ((start+len)>length() || start < 0 || len < 0)
            throw new IllegalArgumentException();
        return new BFOBuffer(buffer,offset+(int)start,(int)len);
    }

    public void seek(long newPosition) throws IOException {
        // Seeking to exactly size is allowed and leaves the stream at end of data.
        if (newPosition>size || newPosition<0)
            throw new EOFException();
        position = (int)newPosition;
    }


    public long length() {
        return size;
    }

    public long tell() {
        return position;
    }

    public int available() {
        return size - position;
    }

    public void close() {
    }

    public long writeTo(OutputStream out,int len) throws IOException {
    	if (len<0)
    		len = size-position;
    	out.write(buffer,offset+position,len);
    	position += len;
    	return len;
    }

    public int read() throws IOException {
        if (position==size)
            return -1;
        // Masking turns the signed byte into 0..255 so that -1 stays reserved for end of stream.
        return buffer[offset+position++] & 0xff;
    }

    public int read(byte[] b,int off,int len) {
        if (position==size)
            return -1;
        // Asking for 10 bytes with 4 left in the window copies and returns 4.
        if (len>(size-position))
            len = (size-position);
        System.arraycopy(buffer,offset+position,b,off,len);
        position += len;
        return len;
    }

    public String toString() {
           return "{\"type\":\"byte\",\"start\":"+offset+"\",\"len\":"+size+"\",\"buf\":"+buffer.length+"\",off\":"+position+"\",\"data\":\""+buffer+"\"}";
    }

}
