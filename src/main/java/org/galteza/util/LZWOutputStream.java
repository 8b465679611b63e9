package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that applies LZW filtering to the data written to it.
 * NOT THREADSAFE.
 */
public final class LZWOutputStream extends OutputStream {
    /**
     * Codes are 9 to 12 bits wide, and the code table is rebuilt whenever nextCode reaches 4094. A
     * prefixCode of -1 means no byte has been written since construction.
     */
    private int codeSize, prefixCode, nextCode;
    private BitStreamOutputStream bitOut;
    
    /**
     * Create a LZWOutputStream that wraps the supplied destination stream
     */
    public LZWOutputStream(OutputStream out) {
        bitOut = new BitStreamOutputStream(out);
        codeSize = 9;
        nextCode = 258;
        prefixCode = -1;
    }
    
    /**
     * Open-addressed hash table from (byte, prefix) pairs to codes. A slot holding -1 is free.
     */
    private final long[] keys = new long[9001];
    private final int[] codes = new int[9001];
    
    public void write(int data) throws IOException {
        data = data & 0xFF;
        // The first byte ever written starts the stream with CLEAR_TABLE and becomes the prefix.
        // It emits no code of its own.
        if (prefixCode < 0) {
            clearTable();
            writeCode(256); // CLEAR_TABLE
        	prefixCode = data;
        } else {
            // The prefix stays below 4094, so it fits in 12 bits and each (byte, prefix) pair gets
            // a distinct key.
            long key = (data << 12) + prefixCode;
            int hc = (data << 5) ^ prefixCode;
            if (hc >= keys.length) hc -= keys.length;
            long k = keys[hc];
            if (k ==  key) {
                prefixCode = codes[hc];
                return;
            } else if (k >= 0) {
                // open addressing: probe with a secondary step until a free slot or a match
                int d = (hc == 0) ? 1 : (keys.length - hc);
                do {
                    hc -= d;
                    if (hc < 0) hc += keys.length;
                    k = keys[hc];
                    if (k ==  key) {
                        prefixCode = codes[hc];
                        return;
                    }
                } while (k >= 0);
            }
            writeCode(prefixCode);
            prefixCode = data;
            keys[hc] = key;
            codes[hc] = nextCode++;
            // Code 4094 is never assigned. At that point the table is reset and the width goes
            // back to 9 bits.
            if (nextCode == 4094) {
                writeCode(256); // CLEAR_TABLE
                clearTable();
                codeSize = 9;
                nextCode = 258;
            } else if (nextCode > (1 << codeSize) - 1) {
                codeSize++;
            }
        }
    }
    
    private void clearTable() {
        for (int i = 0, len=keys.length; i < len; i++) 
            keys[i] = (codes[i] = -1);
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(data[off + i]);
        }
    }

    private final void writeCode(int d) throws IOException {
        bitOut.write(d, codeSize);
    }
    
    public void flush() throws IOException {
        // The code stream is completed only by close(), since END_OF_INFO ends it for the decoder.
    }
    
    public void close() throws IOException {
        // The pending prefix is written first so that no buffered input is lost before
        // END_OF_INFO. An empty stream is written as CLEAR_TABLE followed by END_OF_INFO.
        writeCode(prefixCode >= 0 ? prefixCode : 256);
        writeCode(257); // END_OF_INFO
        bitOut.flush();
        bitOut.close();
    }
}
