package org.galteza.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Simple extension to use instead of {@link java.io.BufferedOutputStream}
 * that counts the number of bytes that have been written, and which has a number of
 * utility methods to make working with OutputStreams a little easier.
 */
public class CountingOutputStream extends BufferedOutputStream {

    /**
     * Counts bytes accepted by write, including those still in the buffer. It can therefore exceed
     * what the underlying stream has received.
     */
    private long position;
    private MessageDigest digest;
    
    public CountingOutputStream(OutputStream out) {
        this(out, 8192);
    }
    
    public CountingOutputStream(OutputStream out, int size) {
        super(out, size);
    }
    
    /**
     * Set the current MessageDigest that appended written data is added to
     * @param digest the current digest
     */
    public void setMessageDigest(MessageDigest digest) throws IOException {
        // The digest is updated as bytes are accepted, not as they are flushed. Bytes written
        // before the switch stay with the previous digest.
        flush();
        this.digest = digest;
    }
    
    /**
     * Get the current MessageDigest
     * @return the current digest
     */
    public MessageDigest getMessageDigest() {
        return digest;
    }
    
    /**
     * Efficient bulk write of a String
     * @param s the String to write
     */
    public void write(String s) throws IOException {
        int l = s.length();
        byte[] b = new byte[l];
        for (int i=0;i<l;i++) {
            char c = s.charAt(i);
            // Each char becomes one byte: codes 0-255 as their low byte, anything above as 63
            // ('?'). For example 'é' (0xE9) gives 0xE9, '€' gives '?', and a surrogate pair gives
            // two '?'.
            b[i] = c > 255 ? 63 : (byte)c;
        }
        write(b, 0, l);
    }
    
    /**
     * Write a single byte to the appended OutputStream.
     * If there is a {@link MessageDigest} set, this is updated.
     * The current position is not updated if an IOException is thrown.
     */
    public void write(int b) throws IOException {
        try {
            super.write(b);
            if (digest != null)
                digest.update((byte)b);
        } catch (IOException e) {
            throw e;
        }
        // Counted only after super.write returns normally. The digest is likewise updated only
        // after a successful write.
        position++;
    }

    /**
     * Write a buffer of bytes to the appended OutputStream.
     * If there is a {@link MessageDigest} set, this is updated.
     * The current position is not updated if an IOException is thrown.
     */
    public void write(byte[] b) throws IOException {
        // Routes through the three-argument write so an array is counted and digested exactly
        // once.
        write(b, 0, b.length);
    }
    /**
     * Close the CountingOutputStream, flushing any remaining data to the appended OutputStream
     */
    public void close() throws IOException {
        flush();
        super.close();
    }
    
    /**
     * Write a range of bytes to the appended OutputStream.
     * If there is a {@link MessageDigest} set, this is updated.
     * The current position is not updated if an IOException is thrown.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            super.write(b, off, len);
            if (digest != null)
                digest.update(b, off, len);
        } catch (IOException e) {
            throw e;
        }
        // Adds len, not what the underlying stream has received so far.
        position += len;
    }

    /**
     * Return the current position - the number of bytes written to this stream.
     * @return the number of bytes written
     */
    public long tell() {
        return position;
    }
    
    public void flushBuffer() throws IOException {
        // flush empties the buffer and also flushes the underlying stream.
        flush();
    }
    
    /**
     * Flush the in-memory buffer and the appended OutputStream
     */
    public void flush() throws IOException {
        super.flush();
    }
    
    /**
     * Retrieve the current OutputStream being appended to
     * @return the appended stream
     */
    public OutputStream getOutputStream() {
        return out;
    }
    
    /**
     * Replace the OutputStream that this is appended to. After
     * the call to setOutputStream writes will be appended to the
     * new stream. Message digests are preserved across
     * a call to setOutputStream. If an IOException is thrown
     * by the flush when switching the output stream, the stream will
     * <u>not</u> have been updated.
     * @param out the new appended OutputStream
     */
    public void setOutputStream(OutputStream out) throws IOException {
        // Buffered bytes go to the old stream before the swap. Position and digest carry over
        // unchanged.
        flush();
        this.out = out;
    }
    
    /**
     * Manually increment the number of bytes written to this stream 
     * (as returned by {@link #tell}).
     * @param incr the number of bytes to add to the current position
     */
    public void incrementPosition(long incr) {
        // Moves tell() without writing anything. Any long is accepted, including a negative one.
        position += incr;
    }
}
