/*
 * Reads a file, or a byte range of one, through one buffer window of bufferSize bytes that is
 * refilled from a RandomAccessFile whenever the position falls outside it. Position is relative to
 * startOffset and runs from 0 to fileLength. Sub-streams share the File but open their own
 * RandomAccessFile lazily on the first refill, and close drops the handle and buffer so that a
 * later read reopens them.
 */
package org.galteza.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>A {@link org.galteza.util.BackedInputStream} implementation backed by
 * a File reference.
 */
final class FileBackedInputStream extends BackedInputStream {

    private RandomAccessFile file;
    private byte[] buffer;
    private final int bufferSize;
    /**
     * bufferStart is the stream position held at buffer[0]; Long.MAX_VALUE marks that no window is
     * loaded, so position < bufferStart forces a refill.
     */
    private long position,fileLength,bufferStart;
    private final File backingFile;
    private final long startOffset;


    FileBackedInputStream(File file) throws IOException {
    	int b = 8192;
    	try {
    		// A missing or non-numeric property makes parseInt throw, which keeps the 8192
    		// default.
    		b = Integer.parseInt(System.getProperty("org.galteza.util.BackedInputStream.filebuffer"));
    	} catch (Throwable e) {}
		bufferSize = b;
        backingFile = file;
        this.file = new RandomAccessFile(backingFile,"r");
        buffer = new byte[bufferSize];
        bufferStart = Long.MAX_VALUE;
        startOffset = 0;
        fileLength = file.length();
    }

    public BackedInputStream createSubStream(long start,long len) {
        if (len==-1)
            len = length()-start;
    	return new FileBackedInputStream(this,start,len);
    }

    private FileBackedInputStream(FileBackedInputStream parent,long start,long len) {
        if ((start+len)>parent.length() || start < 0 || len < 0)
            throw new IllegalArgumentException();
    	backingFile = parent.backingFile;
		bufferSize = parent.bufferSize;
    	startOffset = parent.startOffset+start;
    	// file and buffer stay null here; fillBuffer opens them on the first read.
    	fileLength = len;
		bufferStart = Long.MAX_VALUE;
    }			

    public boolean isFileBased() {
        return true;
    }

    public void seek(long newPosition) throws IOException {
        if (newPosition<0)
            throw new IOException("Seek of "+newPosition+" beyond start of file");
        if (newPosition>fileLength)
            throw new IOException("Seek of "+newPosition+" beyond end of file "+fileLength);
        position = newPosition;
    }


    public long tell() {
        return position;
    }

    public long length() {
        return fileLength;
    }

    public int available() {
        // Outside the loaded window nothing counts as available, even when the file holds more
        // bytes.
        if (position<bufferStart || position>=(bufferStart+bufferSize))
            return 0;
        	return Math.min((int)(fileLength-position),bufferSize-(int)(position-bufferStart));
    }

    public void close() throws IOException {
        if (file!=null)
            file.close();
        file = null;
        buffer = null;
        bufferStart = Long.MAX_VALUE;
    }


    private void fillBuffer(long newStart) throws IOException {
        // The window is pulled back so it ends at fileLength where possible; e.g. fileLength
        // 10000, bufferSize 8192 and newStart 9000 give 1808, covering 1808..9999. Files shorter
        // than the buffer start at 0.
        newStart = Math.max(0,Math.min(fileLength-bufferSize,newStart));
        if (file==null) {
            file = new RandomAccessFile(backingFile,"r");
            buffer = new byte[bufferSize];
        }
        file.seek(startOffset+newStart);

        int len = bufferSize;
        int off = 0;
        // RandomAccessFile.read may return fewer bytes than asked, so the loop repeats until the
        // buffer is full or the file ends.
        while (len>0) {
            int rc = file.read(buffer,off,len);
            if (rc<0)
                break;
            off += rc;
            len -= rc;
        }
        bufferStart = newStart;
    }

    public int read() throws IOException {
        if (position==fileLength)
            return -1;
        if (position<bufferStart || position>=(bufferStart+bufferSize))
            fillBuffer(position);
        return buffer[(int)(position++ - bufferStart)] & 0xff;
    }

    public int read(byte[] b,int off,int len) throws IOException {
        if (position==fileLength)
            return -1;
        if (position<bufferStart || position>=(bufferStart+bufferSize))
            fillBuffer(position);
        // available is taken after the refill, so it counts bytes in the fresh window up to
        // fileLength.
        int avail = available();
        if (len>avail)
            len = avail;
        System.arraycopy(buffer,(int)(position-bufferStart),b,off,len);
        position += len;
        return len;
    }

}
