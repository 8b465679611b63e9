package org.galteza.tiff;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galteza.util.BackedInputStream;
import org.galteza.util.LZWOutputStream;

/**
 * One image (page) of a TIFF file: its tags, and its samples through the decoder that
 * its compression calls for. An image is either read from a {@link Tiff}, or made from
 * a BufferedImage or from already-compressed data for writing with {@link Tiff#addImage}.
 */
public class TiffImage {

    /** Bytes per value of each TIFF field type, by type number */
    private static final int[] TYPESIZE = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4 };

    /** The file this image was read from, or null for an image made for writing */
    final Tiff tiff;
    /** Tag values: int[], double[], byte[] or String */
    private final Map<Integer,Object> tags = new TreeMap<Integer,Object>();
    private final int nextOffset;
    /** The strips of an image made for writing */
    private final List<byte[]> strips;
    private ICC_ColorSpace colorSpace;

    /**
     * Read the image whose directory is at <code>offset</code>.
     */
    TiffImage(Tiff tiff, int offset) throws IOException {
        this.tiff = tiff;
        this.strips = null;
        TiffInputReader reader = tiff.reader;
        if (offset < 8 || offset > reader.length() - 2) {
            throw new IOException("TIFF: invalid directory offset " + offset);
        }
        reader.prefetch(offset, 2);
        reader.seekTo(offset);
        int count = reader.readUnsignedShort();
        reader.prefetch(offset, 2 + 12 * count + 4);
        for (int i = 0; i < count; i++) {
            reader.seekTo(offset + 2 + 12 * i);
            int tag = reader.readUnsignedShort();
            int type = reader.readUnsignedShort();
            int n = reader.readInt();
            if (type < 1 || type >= TYPESIZE.length || n < 0) {
                continue;       // unknown type: skipped, as the specification asks
            }
            long size = (long)n * TYPESIZE[type];
            if (size > 4) {
                long pos = reader.readOffset() & 0xFFFFFFFFL;
                if (pos + size > reader.length()) {
                    Tiff.logger.warning("TIFF", "Tag " + tag + " runs past the end of the file");
                    continue;
                }
                reader.prefetch(pos, (int)size);
                reader.seekTo(pos);
            }
            tags.put(tag, readValue(reader, type, n));
        }
        reader.seekTo(offset + 2 + 12 * count);
        nextOffset = reader.readInt();
        if (getTagIntArray(Tag.StripOffsets) == null && getTagIntArray(Tag.TileOffsets) == null && !isJFIF()) {
            throw new IOException("TIFF: image has no data");
        }
    }

    /**
     * Make an image for writing from data that is already compressed, as one strip.
     * @param data the compressed data
     * @param width the width in pixels
     * @param height the height in pixels
     * @param compression the TIFF Compression value the data is compressed with
     * @param photometric the TIFF PhotometricInterpretation value
     * @param bitsPerSample the bits of each sample of a pixel, one entry per sample
     * @param alpha whether the last sample is (unassociated) alpha
     */
    public TiffImage(byte[] data, int width, int height, int compression, int photometric, int[] bitsPerSample, boolean alpha) {
        this.tiff = null;
        this.nextOffset = 0;
        this.strips = Collections.singletonList(data);
        tags.put(Tag.ImageWidth, new int[] { width });
        tags.put(Tag.ImageLength, new int[] { height });
        tags.put(Tag.BitsPerSample, bitsPerSample.clone());
        tags.put(Tag.Compression, new int[] { compression });
        tags.put(Tag.PhotometricInterpretation, new int[] { photometric });
        tags.put(Tag.SamplesPerPixel, new int[] { bitsPerSample.length });
        tags.put(Tag.RowsPerStrip, new int[] { height });
        if (alpha) {
            tags.put(Tag.ExtraSamples, new int[] { 2 });
        }
    }

    /**
     * Make an image for writing from a BufferedImage: 8-bit grey or RGB samples, with
     * alpha if the image has it, LZW-compressed.
     */
    public TiffImage(BufferedImage image) throws IOException {
        this(samplesOf(image), image.getWidth(), image.getHeight(), 5, isGray(image) ? 1 : 2,
             bits(isGray(image) ? 1 : 3, image.getColorModel().hasAlpha()), image.getColorModel().hasAlpha());
        tags.put(Tag.XResolution, new double[] { 72 });
        tags.put(Tag.YResolution, new double[] { 72 });
        tags.put(Tag.ResolutionUnit, new int[] { 2 });
    }

    private static boolean isGray(BufferedImage image) {
        ColorModel cm = image.getColorModel();
        return cm.getNumColorComponents() == 1 && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY;
    }

    private static int[] bits(int colors, boolean alpha) {
        int[] bits = new int[colors + (alpha ? 1 : 0)];
        java.util.Arrays.fill(bits, 8);
        return bits;
    }

    private static byte[] samplesOf(BufferedImage image) throws IOException {
        int w = image.getWidth(), h = image.getHeight();
        boolean gray = isGray(image), alpha = image.getColorModel().hasAlpha();
        Raster raster = image.getRaster();
        int max = (1 << image.getColorModel().getComponentSize(0)) - 1;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (OutputStream out = new LZWOutputStream(bout)) {
            byte[] row = new byte[w * ((gray ? 1 : 3) + (alpha ? 1 : 0))];
            for (int y = 0; y < h; y++) {
                int i = 0;
                for (int x = 0; x < w; x++) {
                    int argb = image.getRGB(x, y);
                    if (gray) {
                        row[i++] = (byte)(raster.getSample(x, y, 0) * 255 / max);
                    } else {
                        row[i++] = (byte)(argb >> 16);
                        row[i++] = (byte)(argb >> 8);
                        row[i++] = (byte)argb;
                    }
                    if (alpha) {
                        row[i++] = (byte)(argb >>> 24);
                    }
                }
                out.write(row, 0, row.length);
            }
        }
        return bout.toByteArray();
    }

    private static Object readValue(TiffInputReader r, int type, int n) throws IOException {
        switch (type) {
            case 1: case 7: case 6: {
                byte[] b = new byte[n];
                for (int i = 0; i < n; i++) {
                    b[i] = (byte)r.readByte();
                }
                return b;
            }
            case 2: {
                StringBuilder sb = new StringBuilder(n);
                for (int i = 0; i < n; i++) {
                    int c = r.readByte();
                    if (c != 0) {
                        sb.append((char)c);
                    }
                }
                return sb.toString();
            }
            case 3: case 8: {
                int[] v = new int[n];
                for (int i = 0; i < n; i++) {
                    v[i] = type == 3 ? r.readUnsignedShort() : r.readShort();
                }
                return v;
            }
            case 4: case 9: case 13: {
                int[] v = new int[n];
                for (int i = 0; i < n; i++) {
                    v[i] = r.readInt();
                }
                return v;
            }
            default: {
                double[] v = new double[n];
                for (int i = 0; i < n; i++) {
                    v[i] = type == 5 ? r.readURational() : type == 10 ? r.readRational() : type == 11 ? r.readFloat() : r.readDouble();
                }
                return v;
            }
        }
    }

    /**
     * Return the offset of the next image's directory, or 0 if this is the last
     */
    int getNextOffset() {
        return nextOffset;
    }

    /**
     * Return the values of a tag as ints, or null if the tag is not set
     */
    public int[] getTagIntArray(int tag) {
        Object v = tags.get(tag);
        if (v instanceof int[]) {
            return (int[])v;
        } else if (v instanceof byte[]) {
            byte[] b = (byte[])v;
            int[] out = new int[b.length];
            for (int i = 0; i < b.length; i++) {
                out[i] = b[i] & 0xFF;
            }
            return out;
        } else if (v instanceof double[]) {
            double[] d = (double[])v;
            int[] out = new int[d.length];
            for (int i = 0; i < d.length; i++) {
                out[i] = (int)d[i];
            }
            return out;
        }
        return null;
    }

    /**
     * Return the first value of a tag as an int. A tag that is not set gives its default
     * from the TIFF specification where it has one, otherwise 0.
     */
    public int getTagInt(int tag) {
        int[] v = getTagIntArray(tag);
        if (v != null && v.length > 0) {
            return v[0];
        }
        switch (tag) {
            case Tag.BitsPerSample: case Tag.Compression: case Tag.SamplesPerPixel:
            case Tag.PlanarConfiguration: case Tag.Predictor: case Tag.FillOrder:
                return 1;
            case Tag.ResolutionUnit:
                return 2;
            case Tag.RowsPerStrip:
                return getTagInt(Tag.ImageLength);
            case Tag.PhotometricInterpretation:
                return getPhotoMetric();
            default:
                return 0;
        }
    }

    /**
     * Set a tag to a single int value
     */
    public void setTagInt(int tag, int value) {
        tags.put(tag, new int[] { value });
    }

    /**
     * Return the value of a tag of bytes (such as an ICC profile), or null
     */
    byte[] getTagBytes(int tag) {
        Object v = tags.get(tag);
        return v instanceof byte[] ? (byte[])v : null;
    }

    private double getTagDouble(int tag) {
        Object v = tags.get(tag);
        if (v instanceof double[] && ((double[])v).length > 0) {
            return ((double[])v)[0];
        }
        return getTagInt(tag);
    }

    public int getWidth() {
        return getTagInt(Tag.ImageWidth);
    }

    public int getHeight() {
        return getTagInt(Tag.ImageLength);
    }

    public int getBitsPerComponent() {
        return getTagInt(Tag.BitsPerSample);
    }

    /**
     * Return the number of samples per pixel, alpha included
     */
    public int getNumComponents() {
        return getTagInt(Tag.SamplesPerPixel);
    }

    public int getCompressionType() {
        return getTagInt(Tag.Compression);
    }

    /**
     * Return the PhotometricInterpretation: 0 WhiteIsZero, 1 BlackIsZero, 2 RGB, 3 palette,
     * 4 transparency mask, 5 CMYK, 6 YCbCr, 8 CIELab. If the tag is missing, 2 for three
     * or more colour samples and 1 otherwise.
     */
    public int getPhotoMetric() {
        int[] v = getTagIntArray(Tag.PhotometricInterpretation);
        if (v != null && v.length > 0) {
            return v[0];
        }
        return getNumComponents() - (isTranslucent() ? 1 : 0) >= 3 ? 2 : 1;
    }

    /**
     * Return true if the last sample of each pixel is alpha
     */
    public boolean isTranslucent() {
        int[] extra = getTagIntArray(Tag.ExtraSamples);
        return extra != null && extra.length > 0 && (extra[0] == 1 || extra[0] == 2);
    }

    /**
     * Return the horizontal resolution in dots per inch, or 0 if not given
     */
    public double getXResolution() {
        return toInches(getTagDouble(Tag.XResolution));
    }

    /**
     * Return the vertical resolution in dots per inch, or 0 if not given
     */
    public double getYResolution() {
        return toInches(getTagDouble(Tag.YResolution));
    }

    private double toInches(double res) {
        return getTagInt(Tag.ResolutionUnit) == 3 ? res * 2.54 : res;
    }

    /**
     * Return the colour space of the embedded ICC profile, or null if there is none
     */
    public ICC_ColorSpace getColorSpace() {
        if (colorSpace == null) {
            byte[] profile = getTagBytes(Tag.ICCProfile);
            if (profile != null) {
                try {
                    colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
                } catch (IllegalArgumentException e) {
                    Tiff.logger.warning("TIFF", "Invalid ICC profile ignored");
                }
            }
        }
        return colorSpace;
    }

    /**
     * Return the palette of a palette-colour image as 8-bit red, green, blue triples, or null
     */
    public byte[] getColorMap() {
        int[] map = getTagIntArray(Tag.ColorMap);
        if (map == null) {
            return null;
        }
        int n = map.length / 3;
        byte[] out = new byte[n * 3];
        for (int i = 0; i < n; i++) {
            out[i * 3] = (byte)(map[i] >> 8);
            out[i * 3 + 1] = (byte)(map[n + i] >> 8);
            out[i * 3 + 2] = (byte)(map[2 * n + i] >> 8);
        }
        return out;
    }

    /**
     * Return the XMP metadata, or null if there is none
     */
    public byte[] getXMPMetaData() {
        Object v = tags.get(Tag.XMP);
        if (v instanceof String) {
            return ((String)v).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        return getTagBytes(Tag.XMP);
    }

    /**
     * Return true if the image is one JPEG interchange stream (old-style JPEG, Compression 6)
     */
    boolean isJFIF() {
        return getCompressionType() == 6 && tags.containsKey(Tag.JPEGInterchangeFormat);
    }

    /**
     * Return the image data as stored, still compressed: the JPEG interchange stream of an
     * old-style JPEG image, otherwise the strips (or tiles) one after another.
     */
    InputStream getUncompressedImageInputStream() throws IOException {
        if (tiff == null) {
            List<InputStream> l = new ArrayList<InputStream>();
            for (byte[] b : strips) {
                l.add(new ByteArrayInputStream(b));
            }
            return new SequenceInputStream(Collections.enumeration(l));
        }
        BackedInputStream in = tiff.reader.getStream();
        if (isJFIF()) {
            int off = getTagInt(Tag.JPEGInterchangeFormat);
            int len = getTagInt(Tag.JPEGInterchangeFormatLength);
            return in.createSubStream(off, len > 0 ? Math.min(len, in.length() - off) : -1);
        }
        int[] offsets = getDataOffsets(), counts = getDataCounts();
        if (offsets.length == 1) {
            return in.createSubStream(offsets[0], counts[0]);
        }
        List<BackedInputStream> l = new ArrayList<BackedInputStream>();
        for (int i = 0; i < offsets.length; i++) {
            l.add(in.createSubStream(offsets[i], counts[i]));
        }
        return BackedInputStream.getInstance(l);
    }

    private int[] getDataOffsets() {
        int[] v = getTagIntArray(Tag.TileOffsets);
        return v != null ? v : getTagIntArray(Tag.StripOffsets);
    }

    private int[] getDataCounts() {
        int[] v = getTagIntArray(Tag.TileOffsets) != null ? getTagIntArray(Tag.TileByteCounts) : getTagIntArray(Tag.StripByteCounts);
        if (v == null) {
            throw new IllegalStateException("TIFF: image has no byte counts");
        }
        return v;
    }

    /**
     * Write the image data as stored, still compressed (see getUncompressedImageInputStream)
     */
    public void writeUncompressedSamplesTo(OutputStream out) throws IOException {
        try (InputStream in = getUncompressedImageInputStream()) {
            in.transferTo(out);
        }
    }

    /**
     * Write the decoded samples, row by row. YCbCr images are converted to RGB.
     * @param out the stream to write to
     * @param colour whether to write the colour samples
     * @param alpha whether to write the alpha sample (if the image has one)
     */
    public void writeSamplesTo(OutputStream out, boolean colour, boolean alpha) throws IOException {
        InputStream in = getDecoder().decode(colour, alpha);
        if (colour && getPhotoMetric() == 6 && getNumComponents() - (isTranslucent() ? 1 : 0) == 3) {
            double[] coefficients = { 0.299, 0.587, 0.114 };
            Object v = tags.get(Tag.YCbCrCoefficients);
            if (v instanceof double[] && ((double[])v).length == 3) {
                coefficients = (double[])v;
            }
            in = new YCbCrInputStream(in, alpha && isTranslucent(), coefficients);
        }
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Return the decoder for this image's compression
     */
    ImageDecoder getDecoder() throws IOException {
        int compression = getCompressionType();
        switch (compression) {
            case 1: return new UncompressedDecoder(this);
            case 2: case 3: case 4: return new CCITTDecoder(this);
            case 5: return new LzwDecoder(this);
            case 6: case 7: return new JpegDecoder(this);
            case 8: case 32946: return new DeflateDecoder(this);
            case 32773: return new PackBitsDecoder(this);
            default: throw new IOException("TIFF: compression " + compression + " not supported");
        }
    }

    /**
     * Write this image - its directory, the tag values that don't fit in it, then its data -
     * at the writer's position, which must be where the previous directory pointed.
     * @param more whether another image follows, so that the next-directory offset points
     * just past this image rather than being 0
     * @param previous whether images were written before this one
     * @param writer the writer
     */
    void writeImage(boolean more, boolean previous, TiffWriter writer) throws IOException {
        List<byte[]> data = strips;
        if (data == null) {
            data = new ArrayList<byte[]>();
            BackedInputStream in = tiff.reader.getStream();
            int[] offsets = getDataOffsets(), counts = offsets == null ? null : getDataCounts();
            if (offsets == null) {
                try (InputStream jin = getUncompressedImageInputStream()) {
                    data.add(jin.readAllBytes());
                }
            }
            for (int i = 0; offsets != null && i < offsets.length; i++) {
                byte[] b = new byte[counts[i]];
                BackedInputStream sub = in.createSubStream(offsets[i], counts[i]);
                sub.readFully(b);
                data.add(b);
            }
        }
        boolean tiled = tags.containsKey(Tag.TileOffsets);
        int offsetsTag = tiled ? Tag.TileOffsets : Tag.StripOffsets;
        int countsTag = tiled ? Tag.TileByteCounts : Tag.StripByteCounts;
        Map<Integer,Object> out = new TreeMap<Integer,Object>(tags);
        out.remove(Tag.JPEGInterchangeFormat);
        out.remove(Tag.JPEGInterchangeFormatLength);
        int[] counts = new int[data.size()], offsets = new int[data.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = data.get(i).length;
        }
        out.put(countsTag, counts);
        out.put(offsetsTag, offsets);

        // Encode each value and lay out the directory, the long values, then the data
        List<byte[]> values = new ArrayList<byte[]>();
        List<int[]> kinds = new ArrayList<int[]>();        // {type, count}
        for (Map.Entry<Integer,Object> e : out.entrySet()) {
            int[] kind = new int[2];
            values.add(encode(e.getKey(), e.getValue(), kind));
            kinds.add(kind);
        }
        int pos = writer.getPosition() + 2 + 12 * out.size() + 4;
        int[] valuePos = new int[values.size()];
        for (int i = 0; i < valuePos.length; i++) {
            if (values.get(i).length > 4) {
                valuePos[i] = pos;
                pos += (values.get(i).length + 1) & ~1;
            }
        }
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = pos;
            pos += counts[i];
        }
        int end = (pos + 1) & ~1;
        // the offsets are known now, so their value is encoded again
        int k = 0;
        for (Map.Entry<Integer,Object> e : out.entrySet()) {
            if (e.getKey() == offsetsTag) {
                values.set(k, encode(offsetsTag, offsets, kinds.get(k)));
            }
            k++;
        }

        writer.writeShort(out.size());
        k = 0;
        for (int tag : out.keySet()) {
            byte[] v = values.get(k);
            writer.writeShort(tag);
            writer.writeShort(kinds.get(k)[0]);
            writer.writeInt(kinds.get(k)[1]);
            if (v.length > 4) {
                writer.writeInt(valuePos[k]);
            } else {
                writer.write(v, 0, v.length);
                for (int i = v.length; i < 4; i++) {
                    writer.write(0);
                }
            }
            k++;
        }
        writer.writeInt(more ? end : 0);
        for (byte[] v : values) {
            if (v.length > 4) {
                writer.write(v, 0, v.length);
                if ((v.length & 1) != 0) {
                    writer.write(0);
                }
            }
        }
        for (byte[] b : data) {
            writer.write(b, 0, b.length);
        }
        while (writer.getPosition() < end) {
            writer.write(0);
        }
    }

    /**
     * Encode a tag value in big-endian order, setting kind to its type and count
     */
    private static byte[] encode(int tag, Object value, int[] kind) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof int[]) {
            int[] v = (int[])value;
            boolean isLong = tag == Tag.StripOffsets || tag == Tag.StripByteCounts || tag == Tag.TileOffsets
                          || tag == Tag.TileByteCounts || tag == Tag.ImageWidth || tag == Tag.ImageLength || tag == Tag.RowsPerStrip;
            for (int x : v) {
                isLong |= x < 0 || x > 0xFFFF;
            }
            kind[0] = isLong ? 4 : 3;
            kind[1] = v.length;
            for (int x : v) {
                if (isLong) {
                    out.write(x >>> 24);
                    out.write(x >> 16);
                }
                out.write(x >> 8);
                out.write(x);
            }
        } else if (value instanceof double[]) {
            double[] v = (double[])value;
            kind[0] = 5;
            kind[1] = v.length;
            for (double d : v) {
                int den = 1;
                while (den < 100000 && Math.abs(d * den - Math.rint(d * den)) > 1e-9) {
                    den *= 10;
                }
                int num = (int)Math.round(d * den);
                for (int x : new int[] { num, den }) {
                    out.write(x >>> 24);
                    out.write(x >> 16);
                    out.write(x >> 8);
                    out.write(x);
                }
            }
        } else if (value instanceof String) {
            byte[] b = ((String)value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            kind[0] = 2;
            kind[1] = b.length + 1;
            out.write(b, 0, b.length);
            out.write(0);
        } else {
            byte[] b = (byte[])value;
            kind[0] = tag == Tag.ICCProfile || tag == Tag.JPEGTables ? 7 : 1;
            kind[1] = b.length;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
