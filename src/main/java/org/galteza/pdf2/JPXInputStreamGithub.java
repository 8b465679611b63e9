/*
 * Decodes a JPEG 2000 image through JJ2000 into a stream of 8-bit interleaved component bytes in
 * raster order. The constructor reads the file boxes into a Metadata object, parses the codestream
 * header and chains the JJ2000 decoding stages into one tile source; any IOException it hits is
 * held and rethrown by the first read. Reading then goes one row of tiles (a strip) at a time:
 * setBuf decodes every tile of the current tile row into the shared samples array, and read and
 * skip move a byte position through it, loading the next strip when it runs out. Cancellation is
 * polled from a SoftInterruptibleThread, and close unregisters the logger installed for the
 * constructing thread.
 */
package org.galteza.pdf2;

import com.github.jaiimageio.impl.common.PackageUtil;
import com.github.jaiimageio.jpeg2000.impl.Box;
import com.github.jaiimageio.jpeg2000.impl.ColorSpecificationBox;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReadParamJava;
import com.github.jaiimageio.jpeg2000.impl.J2KMetadata;
import com.github.jaiimageio.jpeg2000.impl.PaletteBox;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.FacilityManager;
import jj2000.j2k.util.MsgLogger;
import jj2000.j2k.wavelet.synthesis.InverseWT;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SoftInterruptibleThread;

/**
 * This is an implementation of {@link JPXInputStream} that's backed by JJ2000.
 */
class JPXInputStreamGithub extends JPXInputStream {

    private InputStream input;
    /**
     * End of the decoding chain; set to null after an Error in setBuf so it is not read again.
     */
    private BlkImgDataSrc src;
    private Point numTiles;
    private int numComponents,width,height,tileWidth,tileHeight;
    /**
     * Index of the tile row held in samples; -1 before the first strip is loaded, and it can run
     * past numTiles.y at the end of the image.
     */
    private int tileY;
    /**
     * One int per pixel of the current strip, with a row stride of width; component c sits at bit
     * (numComponents-1-c)*8, so with three components the first is in bits 16 to 23 and the top
     * byte is 0xff.
     */
    private int[] samples;
    /**
     * position counts bytes already returned from the strip; filled counts pixels decoded into it,
     * so the strip holds filled*numComponents bytes.
     */
    private int position,filled;
    /**
     * Once set, read rethrows it and skip returns 0.
     */
    private IOException readException;
    private Metadata metadata;
    /**
     * Kept so close unregisters the logger of the constructing thread, whichever thread calls
     * close.
     */
    private final Thread registerThread;
    
    // Referencing PackageUtil fails if com.github.jaiimageio isn't installed,
    // so this class can only be loaded when it's present.
    public JPXInputStreamGithub(InputStream input, int length) {
        if (PackageUtil.class==null)
            throw new Error();
        this.input = input;
        // -1 makes the first read load strip 0 through nextBuf.
        tileY = -1;

        // Cancellation is done by checking whether the current thread is a
        // soft-interrupted SoftInterruptibleThread at points in the decoding process.
        registerThread = Thread.currentThread();
        SoftInterruptibleThread sthread = (registerThread instanceof SoftInterruptibleThread) ? (SoftInterruptibleThread)registerThread : null;

        // If anything goes wrong during init, stash the exception here
        // and rethrow it when reading.
        try {
            metadata = new Metadata();
            // Registering metadata as this thread's message logger sends JJ2000's messages to its
            // no-op methods.
            FacilityManager.registerMsgLogger(registerThread, metadata);
            J2KImageReadParamJava j2kreadparam = new J2KImageReadParamJava();
            j2kreadparam.setParsingEnabled(true);

            // The decoder sees only the first length bytes of input, through a seekable view that
            // the file format reader and header decoder can reposition.
            RandomAccessIO in = new BackedRandomAccessIO(BackedInputStream.getInstance(input,false).createSubStream(0, length));
            final FileFormatReader ff = new FileFormatReader(in, metadata);
            ff.readFileFormat();
            in.seek(ff.getFirstCodeStreamPos());

            HeaderInfo hi = new HeaderInfo();
            final HeaderDecoder hd = new HeaderDecoder(in, j2kreadparam, hi);  
            this.width = hd.getImgWidth();
            this.height = hd.getImgHeight();
            this.tileWidth = hd.getNomTileWidth();
            this.tileHeight = hd.getNomTileHeight();
            this.numComponents = hd.getNumComps();

            final DecoderSpecs decSpec = hd.getDecoderSpecs();
            final int[] depth = new int[numComponents];
            // baseline survives only while every depth is below 39 and equal to the one before;
            // depths 8, 8, 16 clear it at the third component.
            for (int i=0;i<numComponents;i++) {
                depth[i] = hd.getOriginalBitDepth(i);
                metadata.baseline = metadata.baseline && depth[i] < 39;
                metadata.baseline = metadata.baseline && (i==0 || depth[i] == depth[i-1]);
            }
            // Only the first component is checked: depths 1, 8 and 16 leave the flag false, while
            // 12 sets it.
            metadata.depthnot8n = (depth[0] != 1 && depth[0] != 8 && depth[0] != 16);
        
            // Each stage wraps the one before: bitstream reader, entropy decoder, ROI descaler,
            // dequantizer, inverse wavelet transform, converter and inverse component transform,
            // the last becoming src; soft interrupts are polled between the construction steps.
            BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, j2kreadparam, decSpec, false, hi);
            EntropyDecoder entdec = hd.createEntropyDecoder(breader, j2kreadparam);
            ROIDeScaler roids = hd.createROIDeScaler(entdec, j2kreadparam, decSpec);
            if (sthread != null && sthread.isSoftInterrupted())
                throw new InterruptedIOException();
            Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
            if (sthread != null && sthread.isSoftInterrupted())
                throw new InterruptedIOException();
            InverseWT invWT = InverseWT.createInstance(deq, decSpec);
            if (sthread != null && sthread.isSoftInterrupted())
                throw new InterruptedIOException();
            invWT.setImgResLevel(breader.getImgRes());
            if (sthread != null && sthread.isSoftInterrupted())
                throw new InterruptedIOException();
            final ImgDataConverter converter = new ImgDataConverter(invWT, 0);
            if (sthread != null && sthread.isSoftInterrupted())
                throw new InterruptedIOException();
            InvCompTransf ictransf = new InvCompTransf(converter, decSpec, depth);
            this.src = ictransf;

            this.numTiles = src.getNumTiles(null);
            // size is the int count of one tile row at nominal tile size. With width 1000, 256x256
            // tiles and four tile columns, size is 262144 and width*tileHeight is 256000, so a
            // strip's rows at stride width fit; zero tile rows pass and make read return -1 at
            // once.
            long size = (long)this.tileWidth * this.tileHeight * numTiles.x;
            if (this.tileWidth <= 0 || this.tileHeight <= 0 || numTiles.x <= 0 || numTiles.y < 0 || size > Integer.MAX_VALUE || (long)this.width * this.tileHeight > size) {
                throw new IOException("Invalid JPEG2000 tile dimensions");
            }
            this.samples = new int[(int)size];
        } catch (IOException e) {
            this.readException = e;
        }
    }
    
    /**
     * Advances tileY and returns false once it passes the last tile row; tileY keeps growing on
     * later calls, so they keep returning false.
     */
    private boolean nextBuf() throws IOException {
        if (++tileY >= numTiles.y)
            return false;
        setBuf();
        return true;
    }
    
    /**
     * Decodes every tile of tile row tileY side by side into samples and resets position to 0;
     * tileY must already be within range.
     */
    private void setBuf() throws IOException { 
        SoftInterruptibleThread sthread = (Thread.currentThread() instanceof SoftInterruptibleThread) ? (SoftInterruptibleThread)Thread.currentThread() : null;
        try {
            filled = 0;
            int xoffset = 0;
            // xoffset is the column in samples where the current tile starts, advanced by each
            // tile's actual width.
            for (int tx=0;tx<numTiles.x;tx++) {
                src.setTile(tx, tileY);
                if (sthread != null && sthread.isSoftInterrupted())
                    throw new InterruptedIOException();
                // Edge tiles can be smaller than the nominal size, so filled adds the real tile
                // sizes.
                final int ctw = src.getTileWidth();
                final int cth = src.getTileHeight();
                filled += ctw*cth;

                // One block covering the whole tile, reused for every component.
                DataBlkInt db = new DataBlkInt(0,0,ctw,cth);

                for (int c=0;c<numComponents;c++) {
                    final int csx = src.getCompSubsX(c);
                    final int csy = src.getCompSubsY(c);
                    final int nrb = src.getNomRangeBits(c);
                    // ls shifts signed samples into the unsigned range and mv is the maximum; with
                    // nrb 8, ls is 128 and mv 255, so a decoded -128 maps to 0 and 127 to 255 with
                    // no rescaling.
                    final int ls = 1<<(nrb-1);
                    final int mv = (1<<nrb)-1;
                    final int fb = src.getFixedPoint(c); /* The number of bits after
                                             * decimal point */
                    src.getInternCompData(db, c); 
                    int shift = (numComponents-1-c)*8;
                    int dbi = 0;
                    // offset is the row's start in samples and advances by width per row, the
                    // stride of the strip.
                    int offset = xoffset;
                    for (int y=0;y<cth;y++) {
                        if (sthread != null && sthread.isSoftInterrupted())
                            throw new InterruptedIOException();
                        for (int x=0;x<ctw;x++) {
                            final int i = offset+x;
                            // Component 0 starts each pixel afresh and later components OR into
                            // it, so component 0 must be processed first.
                            if (c==0) {
                                samples[i] = numComponents<4?0xff000000:0;
                            }
                            // With subsampling factors of 1 the block index is dbi itself.
                            int v = (db.data[db.offset+dbi/csx/csy]>>fb)+ls;
                            if(v<0)
                                v = 0;
                            if(v>mv) 
                                v=mv;
                            if(mv!=255 && v>0) {
                                // Rescales to 8 bits. With mv=4095, 4095*255/4095 gives 255 and
                                // 2048 gives 127; with a 1-bit component (mv=1), 1 becomes 255.
                                // Zero stays zero.
                                v = v*255/mv;
                            }
                            samples[i] |= v<<shift;
                            dbi++;
                        }
                        offset += width;
                    }
                }

                xoffset += ctw;
            }
            this.position = 0;
        } catch (Error e) {
            // Set src to null so we don't read it again.
            src = null;
            // Errors thrown by JJ2000 while decoding become an IOException kept in readException,
            // so every later read rethrows it.
            readException = (IOException)new IOException("Unable to decode JPEG2000 image").initCause(e);
            throw readException;
        }
    }

    /**
     * Zero when the strip is used up, negative while bytes remain; with filled 100, three
     * components and position 250 it gives -50.
     */
    private int remaining() {
        return position - filled*numComponents;
    }
    
    public int read() throws IOException {
        if (readException != null)
            throw readException;
        // Loads strip 0 when tileY is -1, and the next strip when the current one is used up.
        if ((tileY >= 0 && remaining()!=0) || nextBuf()) {
            // Byte t maps to pixel t/numComponents and component t%numComponents; with three
            // components, t=4 is pixel 1, component 1, shift 8.
            int t = position++;
            int v = samples[t/numComponents];
            int shift = (numComponents-1-(t%numComponents))*8;
            return (v>>shift)&0xff;
        }
        return -1;
    }   

    public int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }
        
    public int read(byte[] b, int boff, int len) throws IOException {
        int l,v;
        for (l=0;l<len && (v=read())>=0;l++) {
            b[boff+l]=(byte)v;
        }
        // Returns -1 only when nothing was read and len is positive; a len of 0 gives 0.
        return l==0 && len>0 ? -1 : l;
    }

    /**
     * Moves by whole strips of nominal size and then within a strip; it never throws, keeping any
     * decode failure for the next read instead.
     */
    public long skip(long n) {
        long skipped = 0;
        boolean needBuf = false;
        if (readException != null)
            return 0;
        if (tileY < 0) {
            tileY = 0;
            needBuf = true;
        }
        // Bytes in a full strip: width 100, tileHeight 10 and three components give 3000.
        int blocksize = width * tileHeight * numComponents;
        // Skipping 4500 on a fresh stream consumes one strip here (n 1500, tileY 1), then toeob is
        // 3000, so position becomes 1500 and 4500 is returned. The strict comparison means
        // skipping exactly 3000 stays in strip 0 at position 3000, and the next read moves on.
        while (n > blocksize) {
            n -= blocksize;
            skipped += blocksize;
            tileY++;
            needBuf = true;
        }

        int toeob = blocksize-position;
        if (n > toeob) {
            n -= toeob;
            skipped += toeob;
            tileY++;
            needBuf = true;
            position = (int)n;
        } else {
            position += n;
        }
        skipped += n;
        if (needBuf) {
            // Past the last strip, zero filled and position make remaining() 0, so read calls
            // nextBuf, which returns false.
            if (tileY >= numTiles.y) {
                filled = 0;
                position = 0;
            } else {
                try {
                    // setBuf starts the strip at 0, so the position skipped to is put back.
                    int pos = position;
                    setBuf();
                    position = pos;
                } catch (IOException e) {
                    // The failure is kept so the next read throws it.
                    readException = e;
                }
            }
        }
        return skipped;
    }

    public void close() throws IOException {
        try {
            // Unregisters by the stored thread rather than the current one.
            FacilityManager.class.getMethod("unregisterMsgLogger",Thread.class).invoke(null,registerThread);
        } catch (Throwable e) {
            // Ignored; the method may not be available.
        }
        input.close();
    }
    
    public boolean isJab() {
        return metadata.jab;
    }

    public boolean isBaseline(final ColorSpace2 cs) {
        // Both the codestream checks made while loading and the superclass's colour space check
        // must pass.
        return metadata.baseline && super.isBaseline(cs);
    }
    
    @Override
    public boolean isDepthNot8n() {
        return metadata.depthnot8n;
    }
    
    /**
     * Return the image width.
     */
    public int getWidth() {
        return width;
    }
    
    /** 
     * Return the image height.
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Return 1 for indexed images, otherwise the number of components.
     */
    public int getNumScanComponents() {
        final ColorSpace sc = getColorSpace();
        // Indexed images carry one palette index per pixel.
        return sc instanceof IndexedColorSpace ? 1 : getNumComponents();
    }

    public byte[] getIndex() {
        return metadata.getIndex();
    }

    public int getNumComponents() {
        return numComponents;
    }
    
    public ColorSpace getColorSpace() {
        return metadata.getColorSpace(numComponents);
    }
    
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append('[').append(width).append('x').append(height);
        buf.append(",nC=").append(numComponents);
        buf.append(",tiles=").append(numTiles.x).append('x').append(numTiles.y).append(';').append(tileWidth).
            append('x').append(tileHeight);
        buf.append(",colorspace=").append(getColorSpace());
        buf.append(']');
        return buf.toString();
    }

    /**
     * Collects the file boxes and serves as a message logger that discards every message; it
     * tracks the colour space, palette and baseline flags that the outer class reads.
     */
    private static class Metadata extends J2KMetadata implements MsgLogger {
        private ColorSpace colorSpace;
        private byte[] index;
        /**
         * seenapprox records that a box with approximation accuracy 1 was already seen.
         */
        boolean baseline = true, depthnot8n = false, seenapprox;
        boolean jab = false;

        public void addNode(Box box) {
            super.addNode(box);
            if (box instanceof PaletteBox) {
                PaletteBox palette = (PaletteBox)box;
                byte[][] lut = palette.getLUT();
                // lut holds nc arrays of indexsize entries; they are interleaved so entry i's
                // component c lands at i*nc+c, e.g. with nc 3 entry 2's second component goes to
                // index 7.
                int nc = lut.length, indexsize = lut[0].length;
                index = new byte[nc*indexsize];
                for (int c=0;c<nc;c++) {
                    int offset = c;
                    for (int i=0;i<indexsize;i++) {
                        index[offset] = lut[c][i];
                        offset+=nc;
                    }
                }
                // The base space is the colour space from an earlier colour specification box or
                // the default for nc, which getColorSpace also caches; a colour specification box
                // that comes later replaces the indexed space.
                colorSpace = new IndexedColorSpace(getColorSpace(nc), indexsize, index);
            } else if (box instanceof ColorSpecificationBox) {
                ColorSpecificationBox colors = (ColorSpecificationBox) box;
                int method = colors.getMethod();
                // Method 1 names an enumerated space, 2 and 3 carry an ICC profile; any other
                // method marks the image non-baseline and keeps the current colour space.
                if (method == 1) {
                    // jab is set by one enumerated value and stays true once set.
                    jab |= (colors.getEnumeratedColorSpace()==19);
                    colorSpace = createColorSpace(colors.getEnumeratedColorSpace(),null);
                } else if (method == 2 || method == 3) {
                    byte[] data = colors.getICCProfile().getData();
                    colorSpace = createColorSpace(0, data);
                } else {
                    baseline = false;
                }
                if (colors.getApproximationAccuracy() == 1) {
                    // A second box with this accuracy is not baseline
                    if (seenapprox)
                        baseline = false;
                    else 
                        seenapprox = true;
                }
            }
        }

        ColorSpace getColorSpace(int nc) {
            // The default is computed once and then cached in colorSpace.
            if (colorSpace == null)
                colorSpace = getDefaultColorSpace(nc);
            return colorSpace;
        }

        byte[] getIndex() {
            // A copy, so callers cannot change the palette.
            return index==null ? null : (byte[])index.clone();
        }

        /**
         * Logger methods do nothing, so JJ2000 messages are dropped.
         */
        public void flush() {}
        public void printmsg(int sev,String msg) {}
        public void println(String str, int flind, int ind) {}
    }
    

    /**
     * Wrap BackedInputStream by a class implementing RandomAccessIO
     */
    private static class BackedRandomAccessIO implements RandomAccessIO {
        private final BackedInputStream in;
        BackedRandomAccessIO(BackedInputStream in) {
            this.in = in;
        }
        public void close() throws IOException {
            in.close();
        }
        public int getPos() throws IOException {
            return (int)in.tell();
        }
        public int length() throws IOException {
            return (int)in.length();
        }
        public void seek(int off) throws IOException {
            in.seek(off);
        }
        public int read() throws IOException {
            return in.readeof();
        }
        public void readFully(byte[] b, int off, int len) throws IOException {
            in.readFully(b, off, len);
        }

        public void write(int b) { throw new UnsupportedOperationException(); }
        public byte readByte() throws IOException { return (byte)in.readeof(); }
        public int readUnsignedByte() throws IOException { return in.readeof()&0xff; }
        public short readShort() throws IOException { return (short)in.readShort(); }
        public int readUnsignedShort() throws IOException { return in.readUShort(); }
        public int readInt() throws IOException { return in.readInt(); }
        /**
         * The mask gives the unsigned value: a read of -1 returns 4294967295.
         */
        public long readUnsignedInt() throws IOException { return in.readInt()&0xffffffffL; }
        public long readLong() throws IOException { return in.readLong(); }
        public float readFloat() throws IOException { return in.readIEEEFloat(); }
        public double readDouble() throws IOException { return in.readIEEEDouble(); }
        public int getByteOrdering() { return 0; }
        public int skipBytes(int n) throws IOException { return (int)in.skip(n); }
        public void writeByte(int v) { throw new UnsupportedOperationException(); }
        public void writeShort(int v) { throw new UnsupportedOperationException(); }
        public void writeInt(int v) { throw new UnsupportedOperationException(); }
        public void writeLong(long v) { throw new UnsupportedOperationException(); }
        public void writeFloat(float v) { throw new UnsupportedOperationException(); }
        public void writeDouble(double v) { throw new UnsupportedOperationException(); }
        public void flush() { throw new UnsupportedOperationException(); }

    }
}
