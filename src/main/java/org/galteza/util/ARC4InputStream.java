package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that applies the RC4 algorithm to the underlying stream.
 */
public class ARC4InputStream extends FilterInputStream implements DamageSensing {

    private final int[] state;
    private int indexI, indexJ;

    /**
     * Create a new ARC4InputStream, from the stream <code>in</code>, using 
     * the key <code>key</code>
     */
    public ARC4InputStream(InputStream in, byte[] key) {
        this(in, key, 0, key==null ? 0 : key.length);
    }

    /**
     * As per {@link #ARC4InputStream(InputStream,byte[])}, but allowing part of
     * the key array to be used as the actual key via <code>keyoff</code> and 
     * <code>keylen</code>. The length must be between 1 and 32.
     */
    public ARC4InputStream(InputStream in, byte[] key, int keyoff, int keylen) {
        super(in);
        if (keylen<1||keylen>32) {
            throw new IllegalArgumentException("number of bytes must be between 1 and 32");
        }
        state = new int[256];
        indexJ = indexI = 0;
        for (int i=0 ; i<state.length ; i++) {
            state[i] = i;
        }
        int j = 0;
        for (int i=0, k=0 ; i<state.length ; i++) {
            j = (j + (key[keyoff+k]&0xff) + state[i]) & 0xff;
            int t = state[i]; state[i] = state[j]; state[j] = t;
            k = (k+1)%keylen;
        }
    }

    /**
     * Read the next byte from the stream
     */
    @Override
    public int read() throws IOException {
        int in = super.read();
        if (in<0) return in;
        indexI = (indexI+1)&0xff;
        int i = state[indexI];
        indexJ = (indexJ+i)&0xff;
        int j = state[indexJ];
        state[indexI] = j;
        state[indexJ] = i;
        return (in^state[(i+j)&0xff])&0xff;
    }    

    /**
     * Mark is not supported
     */
    @Override
    public boolean markSupported() {
        return false;
    }
    
    /**
     * Read bytes into a byte array
     */
    @Override
    public int read(byte[] buff) throws IOException {
        return read(buff,0,buff.length);
    }
    
    /**
     * Read bytes into a region of a byte array
     */
    @Override
    public int read(byte[] buff,int off,int len) throws IOException {
        len = super.read(buff,off,len);
        if (len<0) return len;
        for (int a=off, b=off+len ; a<b ; a++) {
            indexI = (indexI+1)&0xff;
            int i = state[indexI];
            indexJ = (indexJ+i)&0xff;
            int j = state[indexJ];
            state[indexI] = j;
            state[indexJ] = i;
            buff[a] ^= state[(i+j)&0xff];
        }
        return len;
    }

    /**
     * Return <code>true</code> if the underlying stream is damaged
     */
    @Override
    public boolean isDamaged() {
        if (in instanceof DamageSensing && ((DamageSensing)in).isDamaged()) {
            return true;
        } else {
            return false;
        }
    }
}
