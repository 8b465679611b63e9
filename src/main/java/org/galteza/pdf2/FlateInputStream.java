package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.galteza.util.BackedInputStream;
import org.galteza.util.DamageSensing;

/**
 * Inflates zlib data with an Inflater. Damaged or truncated data is logged through the owner and
 * reported as end of stream rather than thrown.
 */
class FlateInputStream extends FilterInputStream implements DamageSensing {
    private PDFStream owner;
    protected Inflater inf;
    protected byte[] buf;
    protected int len;
    protected long numread;
    private boolean closed = false;
    private boolean ended = false;

    /**
     *  Check to make sure that this stream has not been closed
     */
    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }

    /**
     *  Returns a description of the stream, or an empty string if it can't be identified
     */
    private String describeStream() {
        if (owner == null || owner.getDocument() == null) {
            return "";
        }
        Object entry = owner.getDocument().getXRef().findEntry(owner);
        return entry != null ? entry.toString() : "";
    }
    
    /**
     * Creates a new input stream with a default decompressor and buffer size.
     *
     * @param in the input stream
     */
    public FlateInputStream(InputStream in, PDFStream owner) {
        super(in);
        inf = new Inflater();
        this.owner = owner;
        buf = new byte[512];
    }

    /**
     * Shared one-byte buffer, so read() goes through the same path as read(byte[],int,int).
     */
    private byte[] singleByte = new byte[1];
    public int read() throws IOException {
        checkOpen();
        if (read(singleByte, 0, 1)<0) {
            return -1;
        }
        return singleByte[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
    	checkOpen();
        // The OR is negative if any term is negative, which also catches off+len overflowing.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len==0) {
            return 0;
        }
        while (true) {
            try {
				int n;
				// inflate returns 0 when it needs input, has finished or needs a preset
				// dictionary, so keep going until bytes come out.
				while ((n = inf.inflate(b, off, len)) == 0) {
				    if (inf.finished() || inf.needsDictionary()) {
				        // A finished stream and one needing a dictionary both end the data.
				        // Setting ended makes available() return 0.
				        ended = true;
				        return -1;
				    }
				    // The source ran out before the zlib stream finished, so the data is
				    // truncated.
				    if (inf.needsInput() && !fill()) {
				        if (owner.shouldWarn(1)) {
					        PDF.LOGGER.warning("ZL1","Flate stream "+describeStream()+" truncated");
				        }
				        ended = true;
				        return -1;
				    }
				}
				// Count of decompressed bytes handed out so far, used to get back to the same
				// point after a rewind.
				numread += n;
				return n;
            } catch (DataFormatException e) {
            	// Data stream damaged, see if we can rewind and do it the slow way, possibly skipping over errors
            	if (in instanceof BackedInputStream && buf.length>1) {
            		try {
                    	inf.reset();
                    	((BackedInputStream)in).seek(0);
                    	buf = new byte[1];
                    	long skip = numread;
                    	numread = 0;
                    	for (int i=0;i<skip;i++) {
                    		read();
                    	}
                    	return read(b, off, len); // NB off & len not used before this
                	} catch (IOException e2) {
                		// We've lost our chance, so report the damage
                		if (owner.shouldWarn(1)) {
        	            	PDF.LOGGER.warning("ZL1","Flate stream "+describeStream()+" damaged: "+e.getMessage());
                		}
                		ended = true;
                		return -1;
                	}
            	}
            	if (owner.shouldWarn(1)) {
	            	PDF.LOGGER.warning("ZL1","Flate stream "+describeStream()+" damaged: "+e.getMessage());
            	}
            	ended = true;
            	return -1;
            }
        }
    }

    public int available() throws IOException {
    	checkOpen();
        // The inflated size is unknown, so this reports 1 until the end has been seen.
        return ended ? 0 : 1;
    }

    private byte[] skipBuffer = new byte[512];

    public long skip(long n) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException("negative skip length");
        }

        checkOpen();
        // Capped because the running total is an int.
        n = Math.min(n, Integer.MAX_VALUE);
        int total = 0;
        while (total < n) {
            long len = n - total;
            if (len > skipBuffer.length) {
                len = skipBuffer.length;
            }
            int i = this.read(skipBuffer, 0, (int)len);
            if (i == -1) {
                this.ended = true;
                return total;
            }
            else {
                total = total + i;
            }
        }
        return total;
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception  IOException  if an I/O error occurs
     */
    public void close() throws IOException {
        if (!closed) {
            // end() releases the inflater's native memory. The closed flag makes repeated calls do
            // nothing.
            inf.end();
            in.close();
            closed = true;
        }
    }

    /**
     * Fills input buffer with more data to decompress.
     */
    protected boolean fill() throws IOException {
    	checkOpen();
        len = in.read(buf, 0, buf.length);
        if (len == -1) {
            return false;
        }
        inf.setInput(buf, 0, len);
        return true;
    }

    public boolean markSupported() {
        return false;
    }

    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean isDamaged() {
    	return owner.checkDamage(1);
    }

    public String toString() {
        return "{\"type\":\"flate\",\"in\":"+in+"}";
    }

}
