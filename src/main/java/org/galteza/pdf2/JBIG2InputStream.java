/*
 * Decodes a JBIG2 image lazily, on the first read or canReadImage call. The whole main stream and,
 * if given, the global segments are read into memory, the first page is decoded into a packed
 * one-bit raster, and reads return that raster's bytes. getBufferedImage wraps the same bytes in a
 * binary image, so it needs a successful decode first, such as a true result from canReadImage.
 * Decoding is synchronized and, once it has succeeded or canReadImage has stored a failure, is not
 * attempted again.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

import org.galteza.util.BackedInputStream;
import org.galteza.util.FastByteArrayOutputStream;

/**
 * An <code>InputStream</code> that can decode JBIG2 data.
 */
final class JBIG2InputStream extends InputStream implements BufferedImageSource {

    private InputStream source, globalSource, decoded;
    private Raster bitmap;
    private BufferedImage image;
    private int width, height;
    private IOException failure;

    JBIG2InputStream(InputStream in, InputStream global) {
        this.source = in;
        this.globalSource = global;
    }

    /**
     * A BackedInputStream is read from offset 0 whatever its current position, and that position
     * is restored afterwards; any other stream is copied from where it stands to its end.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in instanceof BackedInputStream) {
            BackedInputStream b = (BackedInputStream)in;
            long pos = b.tell();
            b.seek(0);
            byte[] r = new byte[(int)b.length()];
            b.readFully(r);
            b.seek(pos);
            return r;
        } else {
            FastByteArrayOutputStream out = new FastByteArrayOutputStream();
            PdfObject.copyStream(in, out);
            return out.toByteArray();
        }
    }
    
    /**
     * A failure thrown from here is not stored; only canReadImage records one, so until then every
     * read retries the full decode.
     */
    private synchronized void decode() throws IOException {
        if (bitmap!=null || failure != null)
            return;
        try {
            JBIG2ImageReader dec = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
            if (globalSource != null)
                dec.setGlobals(dec.processGlobals(new MemoryCacheImageInputStream(new ByteArrayInputStream(readAll(globalSource)))));
            dec.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(readAll(source))));
            // Only the bitmap of page 1 is used. It comes packed, one bit a pixel, 0 for black.
            bitmap = dec.readRaster(0, null);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Each side may be at most 512*1024 = 524288 pixels; the bitmap is cleared so an
            // oversized result is never served.
            if (width > 512*1024 || height > 512*1024) {
                bitmap = null;
                throw new IOException("JBIG2 decoding failed: implausible dimensions "+width+"x"+height);
            }
            // The stream reads the raster's own backing array, so read returns the packed rows as
            // the decoder laid them out.
            decoded = new ByteArrayInputStream(((DataBufferByte)bitmap.getDataBuffer()).getData());
        } catch (RuntimeException e) {
            // Runtime errors from the decoder are turned into IOException so callers deal with one
            // exception type.
            throw new IOException(e);
        }
    }


    public synchronized boolean canReadImage() {
        try {
            decode();
            return true;
        } catch (IOException e) {
            failure = e;
        }
        return false;
    }

    public synchronized BufferedImage getBufferedImage(ColorSpace cs) throws IOException { 
        if (image==null) {
            byte[] data = ((DataBufferByte)bitmap.getDataBuffer()).getData();
            DataBufferByte db = new DataBufferByte(data, data.length);
            // One band of one bit per pixel over the same array, so the image shares the raster's
            // bytes; it is built once and cached.
            WritableRaster raster = Raster.createPackedRaster(db, width, height, 1, null);
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            image.setData(raster);
        }
        return image;
    }

    public int read() throws IOException {
        decode();
        // After canReadImage has stored a failure, each read reports it wrapped instead of
        // decoding again.
        if (failure != null)
            throw PdfObject.wrap("Failed", failure);
        return decoded.read();
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }
    
    public int read(byte[] buf, int off, int len) throws IOException {
        decode();
        if (failure != null)
            throw PdfObject.wrap("Failed", failure);
        return decoded.read(buf, off, len);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"jbig2\"");
        if (globalSource != null)
            sb.append(",\"global\":"+globalSource);
        sb.append(",\"in\":"+source+"}");
        return sb.toString();
    }

}
