package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that applies the RC4 algorithm to the underlying stream.
 */
public class ARC4OutputStream extends FilterOutputStream {

    private final int[] state;
    private int indexI, indexJ;

    /**
     * Create a new ARC4OutputStream to write to parent stream <code>out</code>
     * @param out the output stream
     * @param key the key to encrypt with
     */
    public ARC4OutputStream(OutputStream out, byte[] key) {
        this(out, key, 0, (key==null) ? 0 : key.length);
    }

    /**
     * As per {@link #ARC4OutputStream(OutputStream,byte[])}, but allowing part of
     * the key array to be used as the actual key via <code>keyoff</code> and 
     * <code>keylen</code>. The length must be between 1 and 32.
     */
    public ARC4OutputStream(OutputStream out, byte[] key, int keyoff, int keylen) {
        super(out);
        state = new int[256];
        if (key!=null)
            reset(out, key, keyoff, keylen);
    }

    /**
     * Reset the current stream to an empty stream. This resets the keystate to the given 
     * <code>key</code>
     * @param out the output stream
     * @param key the key to encrypt with
     */
    public void reset(OutputStream out, byte[] key) {
        reset(out, key, 0, key.length);
    }

    /**
     * Reset the current stream to an empty stream. This resets the keystate to the given 
     * <code>key</code>
     * @param out the output stream
     * @param key the key to encrypt with
     * @param keyoff the offset within the key array to be used as the key
     * @param keylen the length of the key to be used
     */
    public void reset(OutputStream out, byte[] key, int keyoff, int keylen) {
        if (out!=null || this.out==null)
            this.out = out;
        if (key==null||keylen<1||keylen>32) {
            throw new IllegalArgumentException("number of bytes must be between 1 and 32");
        }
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
     * Write the next byte to the stream
     */
    @Override
    public void write(int in) throws IOException {
        indexI = (indexI+1)&0xff;
        int i = state[indexI];
        indexJ = (indexJ+i)&0xff;
        int j = state[indexJ];
        state[indexI] = j;
        state[indexJ] = i;
        out.write(in^state[(i+j)&0xff]);
    }    

    @Override
    public void write(byte[] buff) throws IOException {
        write(buff,0,buff.length);
    }
    
    @Override
    public void write(byte[] buff,int off,int len) throws IOException {
        for (int a=off, b=off+len ; a<b ; a++) {
            indexI = (indexI+1)&0xff;
            int i = state[indexI];
            indexJ = (indexJ+i)&0xff;
            int j = state[indexJ];
            state[indexI] = j;
            state[indexJ] = i;
            out.write(buff[a]^state[(i+j)&0xff]);
        }
    }
}
