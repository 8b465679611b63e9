/*
 * Turns a TIFF image's stored strips or tiles into one stream of decoded sample bytes, in row
 * order with the components of each pixel interleaved. The constructor reads the size and layout
 * tags once. decode then picks a JFIF, tiled or stripped source and calls the subclass's
 * createStream for each strip or tile, so decompression runs piece by piece. It rebuilds
 * interleaved pixels from separate planes in memory and finally filters components by the png and
 * decode flags. The tile and strip readers reuse a resettable decoder where they can, and
 * FixedLengthInputStream pins each strip's decoded size.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ResettableFilterInputStream;

/**
 * An image decoder.
 */
abstract class ImageDecoder {

    final TiffImage image;

    final int bitsPerComponent;
    final int samplesPerPixel;
    
    private final int width;
    private final int height;
    final boolean planarSeparate;
    private final int bytesPerRow;

    ImageDecoder(TiffImage image) throws IOException {
        this.image = image;
        this.samplesPerPixel = image.getNumComponents();
        this.bitsPerComponent = image.getBitsPerComponent();
        width = image.getTagInt(Tag.ImageWidth);
        height = image.getTagInt(Tag.ImageLength);
        planarSeparate = image.getTagInt(Tag.PlanarConfiguration)==2 && samplesPerPixel>1;
        // Bytes per row, rounded up to whole bytes and computed in long so that large widths
        // cannot wrap. With separate planes a row holds one component. Example: width 10, 1 bit, 3
        // interleaved samples gives (30+7)>>3 = 4.
        long rowBytes = (((long)width * bitsPerComponent * (planarSeparate ? 1 : samplesPerPixel)) + 7) >> 3;
        if (width < 0 || height < 0 || rowBytes < 0 || rowBytes > Integer.MAX_VALUE) {
            throw new IOException("TIFF: Invalid image dimensions "+width+"x"+height);
        }
        bytesPerRow = (int)rowBytes;
    }

    /**
     * Create a stream of the image's decoded sample data.
     */
    InputStream decode(boolean png, boolean decode) throws IOException {
        boolean isOpaque = !image.isTranslucent();
        // An opaque image is treated as if decode were true, so only the first two return branches
        // at the end can be taken for it.
        decode |= isOpaque;

        InputStream in = null;
        BackedInputStream tiff = image.tiff.reader.getStream();
        // JFIF data goes through createStream as a single stream at full image width, bypassing
        // the strip and tile layout.
        if (image.isJFIF()) {
            in = createStream(image.getUncompressedImageInputStream(), width);
        } else {
        	// Any YCbCr sub-sampling other than 1x1 is refused, except by JpegDecoder.
        	if (!(this instanceof JpegDecoder)) { // sub-sampling is not checked for JpegDecoder
	            int[] ycbcrSub = image.getTagIntArray(Tag.YCbCrSubSampling);
	            if (ycbcrSub!=null && (ycbcrSub[0]!=1 || ycbcrSub[1]!=1)) {
	                throw new IOException("Can't handle images with YCbCr sub-sampling");
	            }
        	}
            if (image.getTagIntArray(Tag.TileWidth)!=null) {
                int tileWidth = image.getTagInt(Tag.TileWidth);
                int tileLength = image.getTagInt(Tag.TileLength);
                int tilesAcross = (width + tileWidth - 1)/tileWidth;
                int[] offsets = image.getTagIntArray(Tag.TileOffsets);
                int[] lengths = image.getTagIntArray(Tag.TileByteCounts);
                // When no tile offsets are present, the tile data is located through the strip
                // tags.
                if (offsets==null) {
                    offsets = image.getTagIntArray(Tag.StripOffsets);
                    lengths = image.getTagIntArray(Tag.StripByteCounts);
                }
                // Bytes in one row of a single tile, rounded up to whole bytes.
                int tileRowBytes = ((tileWidth * (planarSeparate ? 1 : samplesPerPixel) * bitsPerComponent) + 7) >> 3;
                in = new TiledInputStream(tileRowBytes, tileLength, bytesPerRow, offsets, lengths, tileWidth, tiff);                
            } else {
                int[] offsets = image.getTagIntArray(Tag.StripOffsets);
                int[] lengths = image.getTagIntArray(Tag.StripByteCounts);
                // ls holds each strip's decoded length in bytes, which FixedLengthInputStream
                // later enforces.
                int[] ls = new int[offsets.length];
                int rowsPerStrip = image.getTagInt(Tag.RowsPerStrip);

                // A missing or non-positive RowsPerStrip makes each plane a single strip.
                int toRead = rowsPerStrip = (rowsPerStrip<=0 ? Integer.MAX_VALUE : rowsPerStrip);
                // With separate planes each plane has its own strips, the last of each maybe short
                long stripsPerPlane = (height + (long)rowsPerStrip - 1) / rowsPerStrip;
                for (int i = 0; i < ls.length; i++) {
                    // Rows from this strip's first row to the end of its plane; taking i modulo
                    // stripsPerPlane restarts the count at each plane. Example: height 100 and
                    // RowsPerStrip 30 give 4 strips per plane, and strip 3 has 100-90 = 10 rows,
                    // so its length is 10*bytesPerRow.
                    long rows = height - (i % Math.max(1, stripsPerPlane)) * (long)rowsPerStrip;
                    long stripLength = Math.min(rows, toRead) * (long)bytesPerRow;
                    if (stripLength > Integer.MAX_VALUE) {
                        throw new IOException("TIFF: Invalid strip length "+stripLength);
                    }
                    ls[i] = (int)stripLength;
                }
                in = new StripInputStream(tiff, offsets, lengths, ls);
            }
        }
        // Separate planes arrive one whole plane after another, so all data is read into memory
        // first and then reordered into interleaved pixels. A source that ends early leaves the
        // tail as zeros.
        if (image.getTagInt(Tag.PlanarConfiguration)==2 && samplesPerPixel>1) {
            long numbytes = (long)bytesPerRow * height * (planarSeparate ? samplesPerPixel : 1);
            if (numbytes < 0 || numbytes > Integer.MAX_VALUE) {
                throw new IOException("TIFF: Invalid image size "+numbytes);
            }
            byte[] input = new byte[(int)numbytes];
            int i = 0;
            while (i<input.length) {
                int b = in.read();
                if (b<0) {
                    break;
                }
                input[i++] = (byte)b;
            }
            in.close();
            byte[] output = new byte[input.length];
            // unit is the number of bytes per sample (1 for 8 bits or fewer), so multi-byte
            // samples move as a whole.
            int unit = bitsPerComponent > 8 ? bitsPerComponent >> 3 : 1;
            int samples = output.length / unit;
            for (i = 0; i<output.length; i++) {
                int s = i / unit;
                // Sample s, which is entry k of plane p = s/(samples per plane), moves to output
                // sample k*samplesPerPixel + p. Example: 3 components and 2 pixels give 6 samples,
                // 2 per plane. s=2 (plane 1, pixel 0) lands at 6%6+1 = 1, and s=1 (plane 0, pixel
                // 1) lands at 3+0 = 3.
                output[((int)(((long)s*samplesPerPixel) % samples) + s/(samples/samplesPerPixel))*unit + i%unit] = input[i];
            }
            in = new ByteArrayInputStream(output);
        }
        // png with decode returns every component. decode alone returns only the last component of
        // each pixel, png alone returns all but the last, and neither returns an empty stream.
        if (png && decode) {
            return in;
        } else if (!png && decode) {
            return new MaskedInputStream(samplesPerPixel, (1<<(samplesPerPixel-1)), in);
        } else if (png && !decode) {
            return new MaskedInputStream(samplesPerPixel, (1<<(samplesPerPixel-1))-1, in);
        } else {
            return new ByteArrayInputStream(new byte[0]);
        }
    }
    
    /**
     * Wraps one strip's or tile's compressed bytes in a stream of its decoded bytes; width is that
     * piece's width in pixels.
     */
    abstract InputStream createStream(InputStream fin, int width) throws IOException;

    /**
     * Serves tiles as image rows. position counts bytes in a virtual row padded to totalRowBytes,
     * a whole number of tile rows. decoders holds one open decoder per tile column in the current
     * row of tiles.
     */
    private class TiledInputStream extends InputStream {
        private BackedInputStream source;

        private int[] offsets;
        private int[] byteCounts;
        private final int rowBytes;
        private final int totalRowBytes;
        private final int tileRowBytes;
        private final int tileLength;
        private final int tileWidth;
        private int position;
        private final BackedInputStream[] substreams;
        private final InputStream[] decoders;

        TiledInputStream(int tileRowBytes, int tileLength, int rowBytes, int[] offsets, int[] byteCounts, int tileWidth, BackedInputStream source) {
            // Example: rowBytes 100 and tileRowBytes 64 give totalRowBytes 128 and two decoders,
            // so each image row is followed by 28 padding bytes taken from the rightmost tile.
            this.totalRowBytes = ((rowBytes + tileRowBytes - 1) / tileRowBytes) * tileRowBytes;
            this.tileRowBytes = tileRowBytes;
            this.source = source;
            this.tileLength = tileLength;
            this.rowBytes = rowBytes;
            this.tileWidth = tileWidth;
            this.offsets = offsets;
            this.byteCounts = byteCounts;
            int decoderCount = (int)Math.ceil(rowBytes / (double)tileRowBytes);
            decoders = new InputStream[decoderCount];
            substreams = new BackedInputStream[decoderCount];
            this.source = source;
        }
        
        /**
         * Opens decoders.length consecutive tiles starting at index i, one per column, each over a
         * sub-stream fetched in full. It returns false once i is past the last tile offset.
         */
        private boolean prepareTile(int i) throws IOException {
            if (i>=offsets.length) {
                return false;
            }
            for (int j=0;j<decoders.length;j++) {
                if (decoders[j]!=null) {
                    decoders[j].close();
                }
                substreams[j] = source.createSubStream(offsets[i+j], byteCounts[i+j]);
                substreams[j].fetch(0,substreams[j].length()); // Fetch the whole tile before decoding
                
                // Only recreate the stream if we actually have to.
                boolean reusable = decoders[j]!=null &&
                                  (decoders[j] instanceof ResettableFilterInputStream) ||
                                  (decoders[j] instanceof PredictorInputStream && ((PredictorInputStream)decoders[j]).isResettable());
                if (reusable) {
                    if (decoders[j] instanceof ResettableFilterInputStream) {
                        ((ResettableFilterInputStream)decoders[j]).reset(substreams[j]);
                    } else {
                        ((PredictorInputStream)decoders[j]).reset(substreams[j]);
                    }
                } else {
                    // The tile's width is passed so that row-based steps such as the predictor
                    // work within the tile.
                    decoders[j] = createStream(substreams[j], tileWidth);
                }
            }
            return true;
        }
        
        public int read() throws IOException {
            // p is the offset within the padded row, and i is the row index counted across all
            // planes.
            int p = position % totalRowBytes;
            int i = position / totalRowBytes;
            if (i >= (long)height * (planarSeparate ? samplesPerPixel : 1)) { // the last row of tiles may reach below the image
                return -1;
            }
            int plane = i / height;
            i %= height;
            // At the first row of each tile row its tiles are opened, starting at index
            // (plane*tilesDown + tileRow)*tilesAcross. Example: height 100 and tileLength 16 give
            // 7 tiles down, so row 32 of plane 1 opens tiles from (7+2)*decoders.length.
            if (p==0 && i % tileLength == 0 && !prepareTile((plane * ((height + tileLength - 1) / tileLength) + i / tileLength)*decoders.length)) {
                return -1;
            }
            int n = p / tileRowBytes;
            int c = decoders[n].read();
            position++;
            
            // Skip any padding to get to the next row
            if (p==rowBytes-1) {
                int l = totalRowBytes-rowBytes;
                while (l>0) {
                    long s = decoders[n].skip(l);
                    position += s;
                    l -= s;
                }
            }
            return c;
        }

        public int read (byte b[], int off, int len) throws IOException {
            int p = position % totalRowBytes;
            int i = position / totalRowBytes;
            if (i >= (long)height * (planarSeparate ? samplesPerPixel : 1)) { // the last row of tiles may reach below the image
                return -1;
            }
            int plane = i / height;
            i %= height;
            if (p==0 && i % tileLength == 0 && !prepareTile((plane * ((height + tileLength - 1) / tileLength) + i / tileLength)*decoders.length)) {
                return -1;
            }

            int k = p / tileRowBytes;
            int tileOffset = p % tileRowBytes;

            // A single call reads from only one tile, so len is cut at the end of that tile's row.
            if (len>tileRowBytes-tileOffset) { // Can only read up to the end of the tile row
                len = tileRowBytes - tileOffset;
            }
            int ret;
            // A read that would pass the image row stops at rowBytes. Padding is skipped only if
            // the rest of the row was fully read; otherwise the next call continues the row.
            if (p+len>rowBytes) {
                ret = decoders[k].read(b, off, rowBytes-p);
                // Skip any padding, once the rest of the row has been read
                int l = ret == rowBytes-p ? totalRowBytes-rowBytes : 0;
                while (l>0) {
                    long s = decoders[k].skip(l);
                    position += s;
                    l -= s;
                }
            } else {
                ret = decoders[k].read(b, off, len);
            }
            position += ret;
            return ret;
        }
        
        public void close() throws IOException {
            for (int i=0;i<decoders.length;i++) {
                decoders[i].close();
            }
        }
    }

    /**
     * Joins the strips into one stream. Each strip is a fixed-length decoded piece, and when one
     * ends the next is loaded and the read is retried once.
     */
    private class StripInputStream extends InputStream {
        private BackedInputStream stream;
        private int[] stripOffsets;
        private int[] stripByteCounts;
        private int[] stripLengths;
        private FixedLengthInputStream current;
        private int stripIndex;

        StripInputStream(BackedInputStream stream, int[] stripOffsets, int[] stripByteCounts, int[] stripLengths) throws IOException {
            this.stream = stream;
            this.stripOffsets = stripOffsets;
            this.stripByteCounts = stripByteCounts;
            this.stripLengths = stripLengths;
            loadStrip(0);
        }
        
        private void loadStrip(int n) throws IOException {
            if (current!=null) {
                current.close();
            }
            // The strip's whole compressed data is fetched before decoding starts.
            BackedInputStream sub = stream.createSubStream(stripOffsets[n], stripByteCounts[n]);
            sub.fetch(0L, sub.length());

            // Only recreate the stream if we actually have to.
            boolean reusable = current!=null && (
                               (current.getSource() instanceof ResettableFilterInputStream) ||
                               (current.getSource() instanceof PredictorInputStream && ((PredictorInputStream)current.getSource()).isResettable()));
            // A resettable decoder from the previous strip is pointed at the new sub-stream
            // instead of being rebuilt. getSource returns null after a strip that ended early,
            // which forces a new decoder.
            if (reusable) {
                InputStream previous = current.getSource();
                if (previous instanceof ResettableFilterInputStream) {
                    ((ResettableFilterInputStream)previous).reset(sub);
                } else {
                    ((PredictorInputStream)previous).reset(sub);                    
                }
                current.reset(previous, stripLengths[n]);
            } else {
                InputStream in = createStream(sub, width);
                if (current==null) {
                    current = new FixedLengthInputStream(in, stripLengths[n]);
                } else {
                    current.reset(in, stripLengths[n]);
                }
            }
        }
        
        public int read(byte[] b, int off, int len) throws IOException {
            int c = current.read(b, off, len);
            // A finished strip reports -1. The next strip is then loaded and read once, so -1
            // reaches the caller only after the last strip.
            if (c<0 && stripIndex<stripOffsets.length-1) {
                loadStrip(++stripIndex);
                c = current.read(b, off, len);
            }
            return c;
        }

        public int read() throws IOException {
            int c = current.read();
            if (c<0 && stripIndex<stripOffsets.length-1) {
                loadStrip(++stripIndex);
                c = current.read();
            }
            return c;
        }

        public void close() throws IOException {
            current.close();
        }
    }

    /**
     * Yields exactly length bytes from its source. If the source ends early, this is logged, the
     * source is closed and dropped, and the missing bytes come back as zeros so that later rows
     * keep their positions.
     */
    private static class FixedLengthInputStream extends InputStream {
        private int length;
        private int count;
        private InputStream source;
        FixedLengthInputStream(InputStream source, int length) {
            this.length = length;
            this.source = source;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            if (count==length) return -1;
            if (count+len>length) len = (length-count);
            if (source!=null) {
                int read = source.read(b,off,len);
                if (read>=0) {
                    count += read;
                    return read;
                }
                if (count<length) {
                    Tiff.logger.warning("TIFF","Expected "+length+" bytes, only read "+count);
                    source.close();
                    source = null;
                }
            }
            Arrays.fill(b,off,off+len,(byte)0);
            count += len;
            return len;
        }
        public int read() throws IOException {
            if (count==length) return -1;
            int ret = 0;
            if (source!=null) {
                ret = source.read();
                if (ret<0 && count<length) {
                    Tiff.logger.warning("TIFF","Expected "+length+" bytes, only read "+count);
                    source.close();
                    source = null;
                    ret = 0;
                }
            }
            count++;
            return ret;
        }
        public void close() throws IOException {
            if (source!=null) source.close();
        }
        /**
         * Reuses the same wrapper for the next strip and clears the byte count.
         */
        public void reset(InputStream source, int length) {
            this.source = source;
            this.count = 0;
            this.length = length;
        }
        InputStream getSource() {
            return source;
        }
    }

    // Passes through only the components whose bit is set in the mask
    private static class MaskedInputStream extends InputStream
    {
        private final InputStream source;
        private final int period;
        private final int mask;
        private int position;
        MaskedInputStream(int period, int mask, InputStream source) {
            this.source = source;
            this.period = period;
            this.mask = mask;
        }
        /**
         * position counts bytes, so each byte is treated as one component; a byte whose bit in
         * mask is clear is read and dropped. Example: period 4 with mask 8 drops bytes 0 to 2 of
         * each pixel and returns byte 3.
         */
        public int read() throws IOException {
            while ((mask & (1<<(position++ % period)))==0) {
                source.read();
            }
            return source.read();
        }
        public void close() throws IOException {
            source.close();
        }
    }

}
