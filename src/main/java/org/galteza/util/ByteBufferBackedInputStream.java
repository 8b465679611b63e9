/*
 * Wraps a byte-array window in a ByteBuffer whose position and limit act as the stream cursor and
 * length, so tell, length and available map straight to position, limit and remaining. Sub-streams
 * and BFOBuffers reuse the backing array through arrayOffset, and sever copies the window into an
 * array of its own. Besides single bytes, it reads shorts, ints, longs, floats and doubles in the
 * byte order chosen by setBigEndian, turning buffer underflow into EOFException.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;

final class ByteBufferBackedInputStream extends BackedInputStream {

    private final ByteBuffer buffer;

    ByteBufferBackedInputStream(byte[] buffer,int offset,int size) {
    	ByteBuffer bb = ByteBuffer.wrap(buffer,offset,size);
    	// wrap leaves the position at offset and the limit at offset+size; slice rebases them so
    	// position 0 is the window start, the limit equals size and arrayOffset records offset.
    	if (offset!=0 || size!=buffer.length)
    		bb = bb.slice();
    	this.buffer = bb;
    }

    public BackedInputStream sever() throws IOException {
    	byte[] arr = buffer.array();
        // With arrayOffset 0 and capacity equal to the array length the buffer already spans the
        // whole array, so it is returned as is.
        if (buffer.arrayOffset()==0 && buffer.capacity()==arr.length) {
            return this;
        } else {
            byte[] newbuf = new byte[buffer.limit()];
            System.arraycopy(arr,buffer.arrayOffset(),newbuf,0,newbuf.length);
            return new ByteBufferBackedInputStream(newbuf,0,newbuf.length); 
        }
	}

    public boolean isFileBased() {
        return false;
    }

    public int hashCode() {
        return 0;
    }

    public boolean equals(Object o) {
        if (o instanceof ByteBufferBackedInputStream) {
            ByteBufferBackedInputStream bbis = (ByteBufferBackedInputStream)o;
            int pa = buffer.position(); 
            int pb = bbis.buffer.position(); 
            // ByteBuffer.equals compares only the bytes between position and limit, so both
            // positions are moved to 0 to compare whole windows and are then put back.
            boolean rc = buffer.position(0).equals(bbis.buffer.position(0));
            buffer.position(pa);
            bbis.buffer.position(pb);
            return rc;
        }
        return false;
    }

    public BackedInputStream createSubStream(long start,long len) {
        if (len<0)
            len = length()-start;
        if ((start+len)>length() || start < 0 || len < 0)
            throw new IllegalArgumentException("Requesting "+start+"+"+len+" when we only have "+length());
       	// Any negative len means the rest of the stream; the new window starts at
       	// arrayOffset+start in the same array.
       	return new ByteBufferBackedInputStream(buffer.array(),buffer.arrayOffset()+(int)start,(int)len);
    }

    public BFOBuffer getBFOBuffer(long start,long len) {
        if (len<0)
            len = length()-start;
        if ((start+len)>length() || start < 0 || len < 0)
            throw new IllegalArgumentException();
       	return new BFOBuffer(buffer.array(),buffer.arrayOffset()+(int)start,(int)len);
    }

    public void seek(long newPosition) throws IOException {
        // ByteBuffer.position throws IllegalArgumentException for a value below 0 or above the
        // limit.
        buffer.position((int)newPosition);
    }


    public long tell() {
        return buffer.position();
    }

    public long length() {
        return buffer.limit();
    }

    public int available() {
        return buffer.remaining();
    }

    public void close() {
    }

    public long writeTo(OutputStream out,long len) throws IOException {
    	// Negative len writes everything remaining; the channel write advances the buffer position
    	// past the bytes written.
    	if (len < 0L) {
    		len = buffer.remaining();
    		Channels.newChannel(out).write(buffer);
        	return len;
    	} else {
    		int o = buffer.position();
    		int l = buffer.limit();
    		// Write only the requested bytes when more than that remain
    		if ((l-o) > len) {
		        // Example: position 10, limit 100 and len 30 lower the limit to 40 so exactly 30
		        // bytes go out, then the limit is restored to 100.
		        buffer.limit(o+(int)len);
		    	Channels.newChannel(out).write(buffer);
		        buffer.limit(l);
		        return len;
		    }
    		Channels.newChannel(out).write(buffer);
    		return l-o;
    	}
    }

    public int read() throws IOException {
        if (buffer.remaining()==0)
            return -1;
        return buffer.get() & 0xff;
    }

    /**
     * Unlike read, running out of data gives an EOFException rather than -1.
     */
    public int readeof() throws IOException {
		try {
			return buffer.get() & 0xff;
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public int read(byte[] b,int off,int len) {
    	int ll = buffer.remaining();
        if (ll == 0)
            return -1;
        if (ll>len)
            ll = len;
		buffer.get(b,off,ll);
        return ll;
    }

	public final void setBigEndian(boolean bigendian) {
		// The order affects only the multi-byte reads; a ByteBuffer starts big-endian.
		buffer.order(bigendian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

    public final int readUShort() throws IOException {
		try {
			// Masking gives 0..65535; bytes FF FE read big-endian give 65534 here and -2 from
			// readShort.
			return buffer.getShort() & 0xffff;
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public final int readShort() throws IOException {
		try {
			return buffer.getShort();
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public final int readInt() throws IOException {
		try {
			return buffer.getInt();
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public final long readLong() throws IOException {
		try {
			return buffer.getLong();
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public double readIEEEDouble() throws IOException {
		try {
			return buffer.getDouble();
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

    public float readIEEEFloat() throws IOException {
		try {
			return buffer.getFloat();
		} catch (BufferUnderflowException bue) {
			throw new EOFException();
		}
    }

}
