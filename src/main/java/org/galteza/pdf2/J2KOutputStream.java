/*
 * Collects raw 8-bit samples into one in-memory buffer and encodes them as JPEG2000 only on close.
 * The buffer is made on the first write and handed to the J2KWriter as its source; flush does
 * nothing, so no bytes reach the wrapped stream before close.
 */
package org.galteza.pdf2;

import com.github.jpeg2000.J2KWriter;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.OutputStream;

import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.io.AbstractDataSource;

/**
 * An OutputStream that buffers raw 8-bit image samples and encodes
 * them as JPEG2000 to the underlying stream when closed.
 */
class J2KOutputStream extends OutputStream {
    
    private final OutputStream out;
    private final J2KWriter writer;
    private final int width, height, components, bitsPerComponent;
    private BlkImgDataSrc source;
    private byte[] buffer;
    private int position;
    
    J2KOutputStream(OutputStream out, int width, int height, int components, int bitsPerComponent, float ratio, ColorSpace cs) throws Exception {
        this.out = out;
        // A ratio of zero selects the default compression ratio of 20.
        if (ratio == 0)
            ratio = 20;
        // Zero bits per component means 8, and any other value is rejected, because the data
        // source below is built for 8-bit samples.
        if (bitsPerComponent == 0)
            bitsPerComponent = 8;
        if (bitsPerComponent != 8)
            throw new IllegalArgumentException("BPC must be 8");
        writer = new J2KWriter();
        writer.setCompressionRatio(ratio, false);
        if (cs!=null)
            writer.setColorSpace(cs);
        this.width = width;
        this.height = height;
        this.components = components;
        this.bitsPerComponent = bitsPerComponent;
    }

    public void write(int b) throws IOException {
        if (buffer == null) {
            // One byte per sample with no padding: a 100x50 RGB image needs 100*50*3 = 15000
            // bytes, and the total written must stay within that size.
            buffer = new byte[width * height * components];
            source = AbstractDataSource.newInstance(width, height, components, bitsPerComponent, 256, buffer, 0);
            writer.setSource(source);
        }
        buffer[position++] = (byte)b;
    }
    
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }
    
    public void write(byte[] buf, int offset, int len) throws IOException {
        if (buffer == null) {
            buffer = new byte[width * height * components];
            source = AbstractDataSource.newInstance(width, height, components, bitsPerComponent, 256, buffer, 0);
            writer.setSource(source);
        }
        // The position carries on across calls, so many small writes fill the buffer in order,
        // just as one large write would.
        System.arraycopy(buf, offset, this.buffer, position, len);
        position += len;
    }
    
    public void flush() {}
    
    /**
     * The finally block closes the wrapped stream even if encoding throws.
     */
    public void close() throws IOException {
        try {
            writer.write(out);
        } finally {
            out.close();
        }
    }
    
}
