/*
 * Builds a PDF image stream from an AWT image, from the bytes of an image file (recognised by its
 * leading signature bytes), or from separate per-component sample streams. Each constructor fills
 * in the base dictionary entries, then runs a loader. The loader sets the width, height,
 * bit-depth, component-count and color-space entries and the dpiX/dpiY fields. It then writes
 * either decoded samples through getOutputStream or the file's own compressed bytes through
 * getRawOutputStream, together with a filter name. Alpha data is placed in a second gray PDFImage
 * stored under encodedStrings[15]. The loaders set the colorSpace field; validate, getColorSpace
 * and close read it, and validate must run last because it writes the color space into the
 * dictionary, checks the size entries and flushes.
 */
package org.galteza.pdf2;

import java.awt.Frame;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.LZWInputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>An image which can be drawn in a PDF document.</p>
 *
 * <p>An image can be created from an AWT <code>Image</code>, from the bytes of an
 * image file, or from streams of raw samples. When loading, the values of the image
 * dictionary are set to describe the image, and any alpha-channel data is stored in
 * a separate image.</p>
 */

public final class PDFImage extends PDFStream {
    /**
     * Color space chosen by whichever loader ran. validate copies it into the dictionary under
     * encodedStrings[8], so a loader only needs to set this field; restoreFromDictionary reads it
     * back from that entry.
     */
    private ColorSpace2 colorSpace;
    /**
     * Resolution used to turn the pixel size into points in getWidth and getHeight; it stays 72
     * unless a loader finds resolution data in the file.
     */
    private double dpiX, dpiY;

    /**
     * Base constructor used by every other constructor except the raw-sample one, and also for the
     * bare alpha-mask images. It sets 72 dpi and the two fixed name entries, and leaves the size,
     * depth and color space for a loader to add.
     */
    PDFImage() throws IllegalArgumentException {
        dpiX = dpiY = 72;
        getDictionary().put(encodedStrings[1], new PdfName(encodedStrings[0]));
        getDictionary().put(encodedStrings[2], new PdfName(encodedStrings[3]));
    }
    
    /**
     * Loads the image and then validates it; validate rejects depths above 8 and missing or zero
     * sizes.
     */
    PDFImage(TiffImage image) throws IOException {
        this(); loadTiff(image);
        validate();
    }

    /**
     * Create a new PDFImage from an <code>Image</code> object.
     *
     * @param image the Image object to embed.
     */
    public PDFImage(Image image) throws InterruptedException, IllegalArgumentException {
        // Flushing happens in validate()
        this();
        // A RenderedImage reports its size directly; any other Image is asked through an
        // ImageObserver, which returns -1 while the size is still unknown.
        int imageWidth, imageHeight;
        if (image instanceof RenderedImage) {
            imageWidth = ((RenderedImage)image).getWidth();
            imageHeight= ((RenderedImage)image).getHeight();
        } else {
            // The Frame is only used as the ImageObserver argument that getWidth and getHeight
            // require.
            Frame frame = new Frame();
            imageWidth = image.getWidth(frame);
            imageHeight= image.getHeight(frame);
            // A negative size means the image has not finished loading, so there is nothing to
            // grab yet.
            if (imageWidth < 0 || imageHeight < 0) {
                throw new IllegalArgumentException(encodedStrings[101]);
            }
        }
        // Pixels are grabbed and written before validate checks the entries that loadAwtImage has
        // just set.
        loadAwtImage(image, imageWidth, imageHeight);
        validate();
    }

    /**
     * Create a new PDFImage from a byte stream.
     *
     * @param in the InputStream delivering the bytes of the image
     */
    public PDFImage(InputStream in) throws IOException, IllegalArgumentException {
        // Flushing happens in validate()
        this();
        // The whole stream is buffered in memory, because format detection and every loader need
        // random access to the bytes.
        SeekableByteArrayOutputStream bout = new SeekableByteArrayOutputStream();
        byte[] buf = new byte[1024];
        PdfObject.copyStream(in, bout, buf);
        // The seekable stream's backing array is passed on as it is; the loaders stop at the end
        // markers they find, not at the array length.
        loadImageBytes(bout.getUnderlyingByteArray());
        validate();
    }
    
    /**
     * Create a new PDFImage from an array of bytes.
     *
     * @param bytes the bytes of the image
     */
    public PDFImage(byte[] bytes) throws IOException, IllegalArgumentException {
        // Flushing happens in validate()
        this();
        loadImageBytes(bytes);
        validate();
    }
    
    /**
     * Builds an image from one InputStream per color component, plus one more for alpha when
     * withAlpha is set. Each stream holds that component's samples in row order. Unlike the other
     * constructors it does not call this() or validate, so 16-bit samples are accepted and the dpi
     * arguments are used as given.
     */
    public PDFImage(int width, int height, int bits, double dpiX, double dpiY, boolean jpeg2000, boolean withAlpha, ColorSpace cs, InputStream[] in) throws IOException { 
        // The stream count must equal the component count, plus one when withAlpha is set. For
        // example, RGB with alpha needs 3 + 1 = 4 streams.
        if (cs.getNumComponents() != in.length - (withAlpha ? 1 : 0)) {
            throw new IllegalArgumentException(encodedStrings[14]+cs.getNumComponents()+encodedStrings[13]+(in.length)+encodedStrings[6]);
        }
        // Only depths that divide evenly into bytes, or are whole bytes, are allowed; writeSamples
        // relies on this to split or join bytes exactly.
        if (bits != 1 && bits!= 2 && bits != 4 && bits != 8 && bits != 16) {
            throw new IllegalArgumentException(encodedStrings[7]);
        }
        // A zero dpi would make getWidth and getHeight divide by zero.
        if (dpiX == 0 || dpiY == 0) {
            throw new IllegalArgumentException(encodedStrings[4]);
        }
        this.dpiX = dpiX; this.dpiY = dpiY;

        // The number of color streams; when withAlpha is set, the alpha stream is the last one, at
        // index length.
        int length = in.length - (withAlpha ? 1 : 0);

        // These entries are set directly because this constructor does not chain to this().
        getDictionary().put(encodedStrings[1], new PdfName(encodedStrings[0]));
        getDictionary().put(encodedStrings[2], new PdfName(encodedStrings[3]));
        getDictionary().put(encodedStrings[9], new PdfNumber(bits));
        getDictionary().put(encodedStrings[12], new PdfNumber(width));
        getDictionary().put(encodedStrings[16], new PdfNumber(height));
        getDictionary().put(encodedStrings[5], new PdfNumber(length));
        // The converted ColorSpace2 is kept both in the field and in the dictionary.
        getDictionary().put(encodedStrings[8], colorSpace = ColorSpace2.fromColorSpace(cs));
        // The name under encodedStrings[11] is added only for 8-bit samples, the same entry
        // loadJpeg and loadTiff set in their own cases.
        if (jpeg2000 && bits == 8) {
            getDictionary().put(encodedStrings[11], new PdfName(encodedStrings[10]));
        }
        writeSamples(width, height, length, bits, in);
        
        // The mask copies width, height and depth from this image and always has one gray
        // component. It is filled from the last stream after the color samples have been written.
        if (withAlpha) {
            PDFImage alphaMask = new PDFImage();
            alphaMask.getDictionary().put(encodedStrings[12], getDictionary().get(encodedStrings[12]));
            alphaMask.getDictionary().put(encodedStrings[16], getDictionary().get(encodedStrings[16]));
            alphaMask.getDictionary().put(encodedStrings[9], getDictionary().get(encodedStrings[9]));
            alphaMask.getDictionary().put(encodedStrings[5], new PdfNumber(1));
            alphaMask.getDictionary().put(encodedStrings[8], ColorSpace2.GRAY);
            getDictionary().put(encodedStrings[15], alphaMask);
            alphaMask.writeSamples(width, height, 1, bits, new InputStream[] { in[length] });
        }
    }

    /**
     * Interleaves samples from the per-component streams into this stream in row order: for each
     * pixel, one sample from each stream in turn. It throws IOException naming the pixel and
     * component when a stream ends early, and flushes at the end.
     */
    private void writeSamples(int width, int height, int length, int bits, InputStream[] in) throws IOException {
        OutputStream out = getOutputStream();
        // At 8 or 16 bits a sample is whole bytes, so bits/8 bytes (one or two) are copied per
        // component, in the order they are read.
        if (bits >= 8) {
            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    for (int i=0;i<length;i++) {
                        // k steps by 8, so a 16-bit sample copies two consecutive bytes from the
                        // same stream.
                        for (int k=0;k<bits;k+=8) {
                            int ch = in[i].read();
                            if (ch < 0) {
                                throw new IOException(encodedStrings[98]+x+encodedStrings[100]+y+encodedStrings[99]+i+"");
                            }
                            out.write(ch);
                        }
                    }
                }
            }
        } else {
            // Below 8 bits, each source byte holds 8/bits samples, most significant first, and
            // samples are repacked through a bit stream.
            BitStreamOutputStream bitout = new BitStreamOutputStream(out);
            int cv[] = new int[length];
            // One mask per sample slot in a byte. For bits = 2 the masks are 0xC0, 0x30, 0x0C and
            // 0x03.
            int mask[] = new int[8/bits];
            for (int i=0;i<mask.length;i++) {
                mask[i] = (((1 << bits)-1) << (8-((i+1)*bits)));
            }
            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    // maskpos restarts at 0 for each row, so every row in each source stream
                    // begins on a fresh byte. A new byte is read from every stream whenever
                    // maskpos returns to 0.
                    int maskpos = x%mask.length;
                    if (maskpos == 0) {
                        for (int i=0;i<length;i++) {
                            cv[i] = in[i].read();
                            if (cv[i] < 0) {
                                throw new IOException(encodedStrings[98]+x+encodedStrings[100]+y+encodedStrings[99]+i+"");
                            }
                        }
                    }
                    // The selected slot is shifted down to the low bits. For bits = 2 and x = 5,
                    // maskpos is 1, so the value is (cv & 0x30) >> 4.
                    for (int i=0;i<length;i++) {
                        bitout.write((cv[i] & mask[maskpos]) >> (8-(maskpos+1)*bits), bits);
                    }
                }
                // Pads each output row to a byte boundary. For width 3, one component and 2 bits,
                // a row is 6 bits, so 2 zero bits are added.
                for (int i=width*length*bits;i%8!=0;i++) { bitout.write(false); }
            }
        }
        // Flushed once all rows, including row padding, have been written.
        flush();
    }

    /**
     * Final check run by each constructor except the raw-sample one. When the encodedStrings[20]
     * name does not match encodedStrings[39] (the name loadJpeg2000 sets), a depth entry of 8 bits
     * or less and a color space are required. It then stores the color space, requires width and
     * height of at least 1, and flushes.
     */
    private void validate() throws IllegalArgumentException {
        int bpc = 0;
        // A JPEG 2000 stream carries its depth and color data inside the codestream, so its
        // dictionary may lack them and it skips these checks.
        if (! getDictionary().containsKey(encodedStrings[20]) || ! getDictionary().getName(encodedStrings[20]).matches(encodedStrings[39])) {
            if (! getDictionary().containsKey(encodedStrings[9])) {
                throw new IllegalArgumentException(encodedStrings[107]);
            }
            bpc = getDictionary().getNumber(encodedStrings[9]).intValue();
            // Depths above 8, such as 16-bit samples, are rejected.
            if (bpc > 8) {
                throw new IllegalArgumentException(encodedStrings[106]+getDictionary().getNumber(encodedStrings[9]));
            }
            if (colorSpace == null) {
                throw new IllegalArgumentException(encodedStrings[102]);
            }
            // A 1-bit image whose color space behaves like gray, or any inverted gray space, is
            // stored as plain gray.
            if ((getDictionary().getNumber(encodedStrings[9]).intValue() == 1 && colorSpace.isGrayEquivalent()) || colorSpace.isInvertedGray()) {
                // For inverted gray, the [1 0] array under encodedStrings[58] reverses each sample
                // so the image keeps its look after the color space becomes plain gray.
                if (colorSpace.isInvertedGray()) {
                    PdfArray invertRange = new PdfArray(2);
                    invertRange.add(new PdfNumber(1));
                    invertRange.add(new PdfNumber(0));
                    getDictionary().put(encodedStrings[58], invertRange);
                }
                colorSpace = ColorSpace2.GRAY;
            }
        }
        // The dictionary gets its color-space entry only here, so loaders that set just the field
        // still end up with the entry.
        if (colorSpace != null) { getDictionary().put(encodedStrings[8], colorSpace); }
        // Missing entries are checked before their values, so getNumber is never called on an
        // absent key.
        if (! getDictionary().containsKey(encodedStrings[12])) {
            throw new IllegalArgumentException(encodedStrings[108]);
        } else if (! getDictionary().containsKey(encodedStrings[16])) {
            throw new IllegalArgumentException(encodedStrings[103]);
        } else if (getDictionary().getNumber(encodedStrings[12]).intValue() < 1) {
            throw new IllegalArgumentException(encodedStrings[105]);
        } else if (getDictionary().getNumber(encodedStrings[16]).intValue() < 1) {
            throw new IllegalArgumentException(encodedStrings[104]);
        }
        // Flushes any buffered sample data after the checks pass.
        flush();
    }

    /**
     * Get the width of the image, in points.
     *
     * @return the image width
     */
     public float getWidth() {
         // Pixel count times 72 over dpi gives points. For example, 300 pixels at 150 dpi gives
         // 144 points.
         return  (float)((getDictionary().getNumber(encodedStrings[12]).floatValue() * 72.0f) / dpiX);
     }

    /**
     * Get the height of the image, in points.
     *
     * @return the image height
     */
     public float getHeight() {
         // Same conversion as getWidth, using the height entry and dpiY.
         return  (float)((getDictionary().getNumber(encodedStrings[16]).floatValue() * 72.0f) / dpiY);
     }
    
    /**
     * Get the horizontal DPI of the image
     */
    public double getDPIX() {
        return dpiX;
    }
    
    /**
     * Get the vertical DPI of the image
     */
    public double getDPIY() {
        return dpiY;
    }
    
    /**
     * Set the XML metadata for the image.
     *
     * @param metadata the metadata
     */
    public void setMetaData(String metadata) {
        getDictionary().setXMPMetadata(metadata);
    }
    
    /**
     * Return the XML metadata for the image.
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getXMPMetadata();
    }
    
    /**
     * Release the data held by this image, its color space and the images
     * that belong to it.
     */
    public void close() {
        // Releases the color space, then every stream, array or dictionary that the image entries
        // refer to, and finally this image's own data.
        ColorSpace2 csObj = getColorSpace();
        if(csObj!=null)
            csObj.release();
        
        // This entry can hold a mask image stream or an array of numbers (the PNG and GIF loaders
        // put a color-key range array here), so both forms are handled.
        if (getDictionary().containsKey(encodedStrings[46])) {
            if (getDictionary().get(encodedStrings[46]) instanceof PDFStream) {
                PDFImage alphaChannel = (PDFImage)getDictionary().getStream(encodedStrings[46]);
                alphaChannel.releaseData();
            }
            else
                getDictionary().getArray(encodedStrings[46]).releaseItems();
        }
        // The alpha mask added by the loaders lives under encodedStrings[15]; only its data is
        // released, not its color space.
        if (getDictionary().containsKey(encodedStrings[15]))
            ((PDFImage)getDictionary().getStream(encodedStrings[15])).releaseData();
        if (getDictionary().containsKey(encodedStrings[96]))
            getDictionary().getStream(encodedStrings[96]).releaseData();
        if (getDictionary().containsKey(encodedStrings[95]))
            getDictionary().getDictionary(encodedStrings[95]).releaseEntries();
        // Each element of this array is cast to PDFImage and closed fully, including its own
        // entries.
        PdfArray pdfA = getDictionary().getArray(encodedStrings[97]);
        if(pdfA!=null) {
            int ii=0;
            while (ii<pdfA.length()) {
                ((PDFImage)pdfA.get(ii)).close();
                ii++;
            }
        }

        // This image's data is kept when the encodedStrings[94] entry is present.
        if (!getDictionary().containsKey(encodedStrings[94]))
            releaseData();
    }
    
    /**
     * Replaces the color space with one that has the same number of components. For an indexed
     * space, only the base is replaced, so the palette stays. For example, the PNG profile path
     * reaches this with RGB already set for palette images, so a 3-component profile passes.
     */
    void setColorSpace(ColorSpace cs) {
        ColorSpace2 current = this.colorSpace;
        // For an indexed space the component count that matters is that of its base.
        if(this.colorSpace.isIndexed())
            current = this.colorSpace.getBase();
        if (cs.getNumComponents() != current.getNumComponents()) {
            throw new IllegalArgumentException(encodedStrings[44]+current.getNumComponents()+encodedStrings[43]+cs.getNumComponents());
        }
        if(this.colorSpace.isIndexed()) {
            this.colorSpace.setBase(ColorSpace2.fromColorSpace(cs));
        }
        else {
            getDictionary().put(encodedStrings[8], this.colorSpace = ColorSpace2.fromColorSpace(cs));
        }
    }

    /**
     * Returns the field, which may still be null until a loader sets it.
     */
    ColorSpace2 getColorSpace() {
        return colorSpace;
    }

    /**
     * Grabs every pixel of an AWT image and writes them as samples. A direct color model gives
     * 8-bit RGB plus a per-pixel alpha mask. An index color model gives 1-bit or 8-bit palette
     * indices with the palette as an indexed color space. Any other model is rejected.
     */
    private void loadAwtImage(Image im, int imageWidth, int imageHeight) throws InterruptedException, IllegalArgumentException {
        getDictionary().put(encodedStrings[12], new PdfNumber(imageWidth));
        getDictionary().put(encodedStrings[16], new PdfNumber(imageHeight));
        int rgb[] = new int[imageWidth * imageHeight];
        // forceRGB is false, so the grabber keeps the image's own color model; the branches below
        // depend on that model's type.
        PixelGrabber pixelgrabber = new PixelGrabber(im, 0, 0, imageWidth, imageHeight, false);
        pixelgrabber.grabPixels();
        // The color model is only known after grabPixels has finished.
        ColorModel cm = pixelgrabber.getColorModel();
        PDFImage alphaMask = new PDFImage();
        boolean hasAlpha = false;
        // Each pixel becomes three bytes (R, G, B) in this stream and one alpha byte in the mask.
        if (cm instanceof DirectColorModel) {
            getDictionary().put(encodedStrings[9], new PdfNumber(8));
            int pix[] = (int[])pixelgrabber.getPixels();
            byte cv[] = new byte[3];
            for (int y=0;y<imageHeight;y++) {
                for (int x=0;x<imageWidth;x++) {
                    cv[0] = (byte)cm.getRed(pix[(y*imageWidth)+x]);
                    cv[1] = (byte)cm.getGreen(pix[(y*imageWidth)+x]);
                    cv[2] = (byte)cm.getBlue(pix[(y*imageWidth)+x]);
                    writeBytes(cv);
                    // The mask is filled for every pixel, but it is only attached when at least
                    // one alpha value is not 0xFF (byte -1), so fully opaque images get no mask.
                    byte a = (byte)cm.getAlpha(pix[(y*imageWidth)+x]);
		    alphaMask.writeByte(a);
		    if (a != -1) { hasAlpha=true; }
                }
            }
            // The base space is taken from the grabbed color model, as the index branch also does
            // for its palette base.
            colorSpace = ColorSpace2.fromColorSpace(cm.getColorSpace());
        } else if (cm instanceof IndexColorModel) {
            // For an index model the grabber returns one byte per pixel holding the palette index.
            byte pix[] = (byte[])pixelgrabber.getPixels();
            int len = ((IndexColorModel)cm).getMapSize();
            // A two-entry palette is packed 8 pixels per byte, first pixel in the high bit. The x
            // loop restarts for each row, so every row starts on a new byte.
            if (len == 2) {
                getDictionary().put(encodedStrings[9], new PdfNumber(1));
                for (int y=0;y<imageHeight;y++) {
                    for (int x=0;x<imageWidth;x+=8) {
                        byte cv = 0;
                        int pos = (y*imageWidth)+x;
                        for (int j=0;j<8 && x+j < imageWidth ;j++) {
                            // With index values 0 or 1, pixel j of the group lands at bit 7-j. For
                            // example, indices 1,0,1 give 0xA0.
                            cv |= (pix[pos+j] << (7-j));
                        }
                        writeByte(cv);
                    }
                }
            } else {
                // Larger palettes are written one index byte per pixel without repacking.
                getDictionary().put(encodedStrings[9], new PdfNumber(8));
                writeBytes(pix);
            }
            // Palette entries are stored as consecutive R, G, B bytes, len*3 in all.
            byte cv[] = new byte[len*3];
            for (int j=0;j<len;j++) {
                cv[j*3]   = (byte)cm.getRed(j);
                cv[j*3+1] = (byte)cm.getGreen(j);
                cv[j*3+2] = (byte)cm.getBlue(j);                
            }
            
            // Builds an indexed space over the model's own color space, with len entries.
            colorSpace = new ColorSpace2(cv, 0, len, len, ColorSpace2.fromColorSpace(cm.getColorSpace()));
        } else  {
            throw new IllegalArgumentException(encodedStrings[17]+cm);
        }
        // Only the direct-model branch can set hasAlpha; the alpha of an index model is not
        // carried over.
        if (hasAlpha) {
            alphaMask.getDictionary().put(encodedStrings[12], getDictionary().get(encodedStrings[12]));
            alphaMask.getDictionary().put(encodedStrings[16], getDictionary().get(encodedStrings[16]));
            alphaMask.getDictionary().put(encodedStrings[9], getDictionary().get(encodedStrings[9]));
            alphaMask.getDictionary().put(encodedStrings[8], ColorSpace2.GRAY);
            getDictionary().put(encodedStrings[15], alphaMask);
        }
    }

    /**
     * Detects the format from the leading bytes and hands the buffer to the matching loader;
     * anything unrecognised throws IOException with the length and the first 16 bytes in hex.
     */
    private void loadImageBytes(byte[] bytes) throws IOException {
        // Signature tests read up to 12 bytes and the error message reads 16, so shorter input is
        // refused first.
        if (bytes.length < 16) {
            throw new IOException(encodedStrings[86]+(bytes.length)+encodedStrings[80]);
        }
        // The JPEG start-of-image marker is the bytes 0xFF 0xD8.
        if (readUnsignedByte(bytes,0) == 0xFF && readUnsignedByte(bytes,1) == 0xD8) {
            loadJpeg(bytes);
        } else if (readUnsignedByte(bytes,0) == 0x89 && bytesToString(bytes, 1, 7).equals(encodedStrings[87])) {
            loadPng(bytes);
        } else if (bytesToString(bytes,0,4).equals(encodedStrings[81])) {
            loadGif(bytes);
        } else if (bytesToString(bytes,0,4).equals(encodedStrings[88])) {
            // Two signatures lead to the same TIFF path; only the first image in the file is
            // loaded.
            loadTiff(new Tiff(bytes).getImage(0));
        } else if (bytesToString(bytes,0,4).equals(encodedStrings[84])) {
            loadTiff(new Tiff(bytes).getImage(0));
        } else if (bytesToString(bytes,0,2).equals(encodedStrings[85])) {
            // The number passed to loadPnm selects 1-bit or 8-bit gray handling there.
            loadPnm(4, bytes);
        } else if (bytesToString(bytes,0,2).equals(encodedStrings[78])) {
            loadPnm(5, bytes);
        } else if (bytesToString(bytes,0,12).equals(encodedStrings[82])) {
            loadJpeg2000(bytes);
        } else {
            // Collects the hex text of the first 16 bytes for the error message.
            String keybytes="";
            for (int i=0;i<16;i++) {
                String kk = Integer.toHexString(bytes[i]);
                keybytes += (kk.length()==1 ? ""+kk : kk);
            }
            throw new IOException(encodedStrings[83]+(bytes.length)+encodedStrings[79]+keybytes.toUpperCase()+"");
        }
    }

    /**
     * Rebuilds the colorSpace field from the dictionary, for an image whose dictionary already
     * exists, and makes sure width and height entries are present.
     */
    void restoreFromDictionary() {
        try {
            // A color-space entry that is not a ColorSpace2 is reported on standard error and the
            // ClassCastException is rethrown.
            colorSpace = (ColorSpace2)getDictionary().get(encodedStrings[8]);
        } catch(ClassCastException cce) {
            System.err.println((getDictionary().get(encodedStrings[8]))+encodedStrings[93]+(getDictionary().get(encodedStrings[8]).getClass()));
            throw(cce);
        }
        // With no width entry, the size comes from the rectangle array: x2 - x1 and y2 - y1. For
        // example, [0 0 100 50] gives 100 by 50. With no rectangle either, both are set to 0.
        if (!getDictionary().containsKey(encodedStrings[12])) { // Set dimensions if unset.
            PdfArray rect = getDictionary().getArray(encodedStrings[92]);
            if (rect==null) {
                getDictionary().put(encodedStrings[12], new PdfNumber(0));
                getDictionary().put(encodedStrings[16], new PdfNumber(0));
            } else {
                getDictionary().put(encodedStrings[12], new PdfNumber(rect.getNumber(2).floatValue()-rect.getNumber(0).floatValue()));
                getDictionary().put(encodedStrings[16], new PdfNumber(rect.getNumber(3).floatValue()-rect.getNumber(1).floatValue()));
            }
        }
   }

    /**
     * Returns -1 for offsets past the end instead of throwing, so callers that read past the data
     * get negative values. The box loop in loadJpeg2000 relies on this to stop.
     */
    private static int readUnsignedByte(byte[] bytes, int offset) {
        return (offset >= bytes.length ? -1 : (bytes[offset] & 255));
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660. GIF sizes use this order.
     */
    private static int readUnsignedShortLE(byte[] bytes, int offset) {
        return (readUnsignedByte(bytes, offset+1) << 8) + readUnsignedByte(bytes,offset);
    }

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234. JPEG segment lengths and dimensions use this
     * order.
     */
    private static int readUnsignedShortBE(byte[] bytes, int offset) {
        return (readUnsignedByte(bytes, offset) << 8) + readUnsignedByte(bytes,offset+1);
    }

    /**
     * Big-endian 32-bit read. If all four bytes are past the end, each reads -1 and the sum is
     * negative.
     */
    private static int readInt(byte[] bytes, int offset) {
        return (readUnsignedByte(bytes, offset) << 24) + (readUnsignedByte(bytes, offset+1) << 16) + (readUnsignedByte(bytes, offset+2) << 8) + readUnsignedByte(bytes,offset+3);
    }
    
    /**
     * Returns false when the string would run past the end of the array, so the loop below never
     * reads out of bounds.
     */
    private static boolean startsWithAt(byte[] bytes, int offset, String str) {
        if (str.length() > bytes.length-offset) { return false; }
        for (int i=0;i<str.length();i++) {
            // Bytes are signed, so only characters in the 0-127 range can ever match.
            if (bytes[offset+i] != str.charAt(i)) { return false; }
        }
        return true;
    }

    /**
     * Returns the text from offset up to the first whitespace after the token. The leading
     * whitespace is included, so callers trim it before parsing and advance by the full length to
     * land on the following separator.
     */
    private static final String readToken(byte[] bytes, int offset) {
        // j first skips any leading whitespace so that an empty token is not returned.
        int j=offset; while(Character.isWhitespace((char)bytes[j])) { j++; }
        while(true) {
            if (Character.isWhitespace((char)bytes[j])) {
                return bytesToString(bytes,offset,j-offset);
            }
            j++;
        }
    }

    /**
     * Walks the JPEG marker segments and copies them into embedout. APPn segments are dropped,
     * except the one carrying density data. The walk picks up size, depth, component count,
     * resolution, XMP metadata and ICC profile pieces. The kept bytes go into this stream
     * unchanged, unless the CMYK decoding path succeeds.
     */
    private void loadJpeg(byte[] bytes) throws IOException {
        colorSpace = null;
        int i=2;
        ByteArrayOutputStream embedout = new ByteArrayOutputStream();
        embedout.write(bytes,0,2);
        boolean jpeg2000 = false;
        ByteArrayInputStream[] iccpieces=null;
        // Each segment must begin with 0xFF; the loop stops at the first byte that does not, or at
        // the end of the data.
        while (i<bytes.length && readUnsignedByte(bytes, i)==0xFF) {
            boolean include = true;
            int start = i, j=i+1, id = readUnsignedByte(bytes, j++);
            // Markers 0x01 and 0xD0-0xD8 have no length field. All others are followed by a
            // big-endian length that counts itself, so the next segment begins at i + 2 + length.
            int nextseg = (id == 1 || (id >= 0xD0 && id <= 0xD8)) ? i+2 : i+2+readUnsignedShortBE(bytes, j);
            j+=2;
            // A frame header gives precision, then height, then width (all big-endian), then the
            // component count.
            if (id == 0xC0 || id == 0xC1 || id == 0xC2) {
                getDictionary().put(encodedStrings[9], new PdfNumber(readUnsignedByte(bytes, j++)));
                getDictionary().put(encodedStrings[16], new PdfNumber(readUnsignedShortBE(bytes, j)));
                j+=2;
                getDictionary().put(encodedStrings[12], new PdfNumber(readUnsignedShortBE(bytes, j)));
                j+=2;
                // Number of components in the frame; it chooses the fallback color space when no
                // ICC profile was assembled.
                int length = readUnsignedByte(bytes, j++);
                // ICC profile pieces gathered from earlier segments are joined in sequence order.
                // A gap in the sequence throws Error. A profile that fails to parse only logs a
                // warning and leaves colorSpace null.
                if (iccpieces!=null) {
                    Vector v = new Vector(iccpieces.length);
                    for (int k=0;k<iccpieces.length;k++) {
                        // A missing piece throws Error, which the Throwable catch below does not
                        // cover.
                        if (iccpieces[k]==null) { throw new Error(); }
                        v.add(iccpieces[k]);
                    }
                    SequenceInputStream in = new SequenceInputStream(v.elements());
                    try {
                        ICC_Profile prof = ICC_Profile.getInstance(in);
                        colorSpace = ColorSpace2.fromColorSpace(new ICC_ColorSpace(prof));
                    } catch (Throwable e) {
                        PDF.warning(encodedStrings[42], encodedStrings[51]+e);
                    }
                }
                // Fallback by component count: 1 gives gray, 3 gives RGB, and any other count
                // gives CMYK.
                if (colorSpace==null) {
                    if (length == 1) {
                        colorSpace = ColorSpace2.GRAY;
                    } else if (length == 3) {
                        colorSpace = ColorSpace2.RGB;
                    } else {
                        colorSpace = ColorSpace2.CMYK;
                    }
                }
                getDictionary().put(encodedStrings[5], new PdfNumber(colorSpace.getNumComponents()));
                nextseg=bytes.length;
            } else if (id >= 0xE0 && id <= 0xEF) {
                include = false;
                // The density segment is kept. Its unit byte 2 means dots per centimetre,
                // multiplied by 2.54: for example, 118 becomes 299.72 dpi.
                if (id == 0xE0 && startsWithAt(bytes, j, encodedStrings[54])) {
                    include = true;
                    j+=7;
                    double mul = (bytes[j++]==2 ? 2.54 : 1);
                    dpiX = readUnsignedShortBE(bytes, j)*mul; j+=2;
                    dpiY = readUnsignedShortBE(bytes, j)*mul; j+=2;
                    // A density of 1 by 1 is treated as no resolution given, and 72 dpi is used.
                    if (dpiX==1 && dpiY==1) { dpiY=dpiX=72; }
                } else if (id == 0xEE && startsWithAt(bytes, j, encodedStrings[49])) {
                    jpeg2000 = true;
                } else if (id == 0xE1 && startsWithAt(bytes, j, encodedStrings[53])) {
                    // Skips the 27-byte identifier that comes before the XMP packet. Metadata that
                    // cannot be read is ignored.
                    j+=27;
                    try {
                        setMetaData(TypedDictionary.readMetadata(bytes, j, nextseg-j).toString());
                    } catch (IOException e) {
                    }
                } else if (id == 0xE2 && startsWithAt(bytes, j, encodedStrings[55])) {
                    // After the 12-byte identifier come a 1-based sequence number, turned here
                    // into an array index, and the total piece count.
                    j+=12;
                    int iccpos = readUnsignedByte(bytes, j++)-1;
                    int iccct  = readUnsignedByte(bytes, j++);
                    // The array is sized by the count in the first profile segment seen; pieces
                    // with an index out of range are ignored.
                    if (iccpieces==null && iccct > 0) {  
                        iccpieces = new ByteArrayInputStream[iccct];
                    }
                    if (iccpieces!=null && iccpos >= 0 && iccpos < iccpieces.length) {
                        iccpieces[iccpos] = new ByteArrayInputStream(bytes, j, nextseg-j);
                    }
                }
            }
            // The kept segment is copied whole, from its marker up to the start of the next
            // segment.
            if (include) { embedout.write(bytes,start,nextseg-start); }
            i = nextseg;
        }
        // A 4-component image with the 0xEE segment is decoded into raw samples when the decoder
        // class loads. Otherwise, or on any failure, the compressed bytes are embedded as they
        // are.
        boolean decoded = jpeg2000 && colorSpace.getNumComponents() == 4;
        if (decoded) {
            try {
                // Throws when the class is not on the classpath, which sends control to the
                // fallback below.
                Class.forName(encodedStrings[59]);
                byte imageBytes[] = embedout.toByteArray();
                getDictionary().put(encodedStrings[11], new PdfName(encodedStrings[10]));
                ImageDecoder.decode(new ByteArrayInputStream(imageBytes), getOutputStream());
            } catch (Throwable e) {
                // When decoding fails, an array of four [1 0] pairs is stored under
                // encodedStrings[58] to reverse every component of the embedded data.
                PDF.warning(encodedStrings[56], encodedStrings[50]);
                PdfArray invertRange = new PdfArray(8);
                invertRange.add(new PdfNumber(1));
                invertRange.add(new PdfNumber(0));
                invertRange.add(new PdfNumber(1));
                invertRange.add(new PdfNumber(0));
                invertRange.add(new PdfNumber(1));
                invertRange.add(new PdfNumber(0));
                invertRange.add(new PdfNumber(1));
                invertRange.add(new PdfNumber(0));
                getDictionary().put(encodedStrings[58], invertRange);
                decoded = false;
            }
        } 
        // Compressed bytes go through the raw stream so they are written unchanged, with the
        // filter name under encodedStrings[20].
        if (!decoded) { 
            embedout.writeTo(getRawOutputStream());
            getDictionary().put(encodedStrings[20], new PdfName(encodedStrings[10]));
        }
        // Only 8-bit precision is accepted. The check comes after the bytes have been written, so
        // a rejected image has already filled its stream.
        if (getDictionary().getNumber(encodedStrings[9]).intValue() != 8) {
            throw new IOException(encodedStrings[57]+(getDictionary().getNumber(encodedStrings[9]))+encodedStrings[52]);
        }
    }

    /**
     * Walks the PNG chunks, collecting size, depth, color type, resolution, color data and
     * transparency. The image data is then either passed through compressed with filter
     * parameters, or inflated and unfiltered here. The data is unfiltered here when there is alpha
     * to split out or the depth is 1, and a palette with partial transparency also forces this
     * path. Interlaced files are decoded through ImageIO and loadAwtImage.
     */
    private void loadPng(byte[] bytes) throws IOException {
        float gamma=1, xred=0, yred=0, xgreen=0, ygreen=0, xblue=0, yblue=0, xwhite=0, ywhite=0;
        byte paletteAlpha[]=null;
        int interlaceMethod=0;
        int bitDepth=0;
        PDFImage image2=null;
        Vector texts=new Vector();
        // Chunks start after the 8-byte signature.
        int i=8;
        String name;
        do {
            // Each chunk is a 4-byte length, a 4-byte type, the data, and a 4-byte CRC, so the
            // next chunk is at i + size + 12.
            int size = readInt(bytes,i);
            name = bytesToString(bytes,i+4,4);
            int j=i+8;
            // The header chunk gives width, height, bit depth, color type, compression, filter and
            // interlace bytes, in that order.
            if (name.equals(encodedStrings[74])) {
                getDictionary().put(encodedStrings[12], new PdfNumber(readInt(bytes,j))); j+=4;
                getDictionary().put(encodedStrings[16], new PdfNumber(readInt(bytes,j))); j+=4;
                bitDepth = readUnsignedByte(bytes,j++); 
                // 16-bit samples are refused.
                if (bitDepth > 8) { throw new IOException(encodedStrings[60]); }
                getDictionary().put(encodedStrings[9], new PdfNumber(bitDepth));
                // Bit 4 of the color type marks an alpha channel, so a separate mask image is
                // started.
                int png_colorType = readUnsignedByte(bytes,j++);
                if ((png_colorType & 4)!=0) { image2 = new PDFImage(); }
                // interlaceMethod holds the low two bits of the color type here: 0 leaves gray;
                // any other value gives RGB, which also serves as the palette base.
                interlaceMethod = png_colorType&3;
                // Without alpha and at depths other than 1, texts is set to null, so the
                // compressed data is passed through. Otherwise the data chunks are collected for
                // decoding.
                if (bitDepth!=1 && image2==null) { texts=null; }
                if (interlaceMethod == 0) {
                    colorSpace = ColorSpace2.GRAY;
                } else {
                    colorSpace = ColorSpace2.RGB;
                } 
                // The compression byte must be 0; any other value is refused.
                if (readUnsignedByte(bytes,j++) != 0) {
                    throw new IOException(encodedStrings[65]+readUnsignedByte(bytes,j-1));
                }
                // j now points at the filter byte, so j+1 is the interlace byte. The rows of an
                // interlaced image are decoded through ImageIO, and the method returns without
                // reading more chunks.
                if (readUnsignedByte(bytes,j+1) != 0) {
                    // The rows of an interlaced image are not stored in order, so it is decoded whole
                    BufferedImage im = ImageIO.read(new ByteArrayInputStream(bytes));
                    try {
                        loadAwtImage(im, im.getWidth(), im.getHeight());
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    return;
                }
            } else if (name.equals(encodedStrings[73])) {
                // The unit byte follows the two 4-byte values; unit 1 means values per metre.
                int unit = readUnsignedByte(bytes,j+8);
                if (unit == 1) { // DPM not DPI
                    // Per metre divided by 39.37 gives per inch. For example, 2835 becomes 72.
                    dpiX = (int)(readInt(bytes,j)/39.37); j+=4;
                    dpiY = (int)(readInt(bytes,j)/39.37); j+=4;
                }
            } else if (name.equals(encodedStrings[61])) {
                // Skips the null-terminated profile name. The following byte must be 0 for the
                // profile data to be inflated.
                int k=0;
                while(readUnsignedByte(bytes,j+k)!=0) { k++; }
                k++;
                if (readUnsignedByte(bytes,j+k)!=0) { 
                } else {
                    k++;
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(bytes, j+k, size-k+1);
                        ICC_Profile prof = ICC_Profile.getInstance(new InflaterInputStream(in, new Inflater(false)));
                        setColorSpace(new ICC_ColorSpace(prof));
                    } catch (Throwable e) {
                        PDF.warning(encodedStrings[66], encodedStrings[68]+e);
                    }
                }
            } else if (name.equals(encodedStrings[71])) {
                // Transparency chunk. For a palette, the first fully transparent entry k gives the
                // key range [k k]. Any partial value instead switches to a per-entry alpha table,
                // forces decoding and starts a mask. For gray or RGB, each component's 16-bit key
                // value becomes a [v v] pair.
                PdfArray byteRange = null;
                // The palette chunk must already have been read for isIndexed to be true.
                if (colorSpace.isIndexed()) {
                    byteRange = new PdfArray(4);
                    for (int k=0;k<size;k++) {
                        int val = readUnsignedByte(bytes,j+k);
                        if (val == 0) {
                            byteRange.add(new PdfNumber(k));
                            byteRange.add(new PdfNumber(k));
                        } else if (val < 255) {
                            paletteAlpha = new byte[size];
                            for (int k2=0;k2<paletteAlpha.length;k2++) { paletteAlpha[k2] = (byte)readUnsignedByte(bytes,j+k2); }
                            texts = new Vector();
                            image2 = new PDFImage();
                            break;
                        }
                    }
                } else {
                    // Two numbers are added per component.
                    byteRange = new PdfArray(colorSpace.getNumComponents());
                    for (int k=0;k<colorSpace.getNumComponents();k++) {
                        int val = readUnsignedShortBE(bytes, j+(k*2));
                        byteRange.add(new PdfNumber(val));
                        byteRange.add(new PdfNumber(val));
                    }
                }
                // The key range is stored only when no alpha table was built; with an alpha table
                // the mask image carries the transparency.
                if (paletteAlpha==null) { getDictionary().put(encodedStrings[46], byteRange); }
            } else if (name.equals(encodedStrings[76])) {
                // The stored value is gamma times 100000, inverted here. For example, 45455 gives
                // 0.45455, then about 2.2.
                gamma = readInt(bytes,j) / (float)100000.0;
                gamma = 1/gamma;
            } else if (name.equals(encodedStrings[72])) {
                // The eight chromaticity values are each divided by 100000. They are used together
                // with the gamma read so far, so a gamma chunk counts only if it comes before this
                // one.
                if (colorSpace != ColorSpace2.GRAY) {
                    xwhite = readInt(bytes,j)/(float)100000.0; j+=4;
                    ywhite = readInt(bytes,j)/(float)100000.0; j+=4;
                    xred   = readInt(bytes,j)/(float)100000.0; j+=4;
                    yred   = readInt(bytes,j)/(float)100000.0; j+=4;
                    xgreen = readInt(bytes,j)/(float)100000.0; j+=4;
                    ygreen = readInt(bytes,j)/(float)100000.0; j+=4;
                    xblue  = readInt(bytes,j)/(float)100000.0; j+=4;
                    yblue  = readInt(bytes,j)/(float)100000.0; j+=4;
                    colorSpace = new ColorSpace2(xwhite, ywhite, xred, yred, xgreen, ygreen, xblue, yblue, gamma);
                }
            } else if (name.equals(encodedStrings[62])) {
                // The palette has size/3 RGB entries over the current color space, which may
                // already be the one built from a profile or chromaticities.
                colorSpace = new ColorSpace2(bytes, j, size/3, size/3, colorSpace);
            } else if (name.equals(encodedStrings[77])) {
                // Data chunks are either saved for the inflate pass or copied straight into the
                // raw stream.
                if (texts!=null) {
                    texts.add(new ByteArrayInputStream(bytes, j, size));
                } else {
                    getRawOutputStream().write(bytes, j, size);
                }
            }
            i+=(size+12);
        } while(!name.equals(encodedStrings[70]));
        // Inflates the joined data chunks, undoes each row's filter, and splits alpha into the
        // mask.
        if (texts != null) {
            SequenceInputStream in = new SequenceInputStream(texts.elements());
            Inflater inflater = new Inflater();
            InputStream zin = new InflaterInputStream(in, inflater);
            int len = colorSpace.getNumComponents();
            getDictionary().put(encodedStrings[5], new PdfNumber(len));
            bitDepth = getDictionary().getNumber(encodedStrings[9]).intValue();
            // Bits per row include the alpha sample when it is part of the data. For example,
            // width 10, depth 8, RGB with alpha gives 320 bits, which is 40 bytes.
            int rowBits = getDictionary().getNumber(encodedStrings[12]).intValue()*bitDepth*(len+(paletteAlpha==null && image2!=null ? 1 : 0));
            int rowLen = (rowBits+7)/8;
            int height = getDictionary().getNumber(encodedStrings[16]).intValue();

            byte thisRow[] = new byte[rowLen];
            byte lastRow[] = new byte[rowLen];
            byte temp[]; 
            // recCount is the number of bytes per pixel that the filters look back across, never
            // less than 1. At depth 1 gray, 1*1/8 is 0, so 1 is used.
            int recCount = (bitDepth*(len+(paletteAlpha==null && image2!=null ? 1 : 0)))/8;
	    if (recCount == 0) { recCount=1; }
            for (int y=0;y<height;y++) {
                // Each row starts with a filter type byte, followed by rowLen data bytes.
                int filter = zin.read(); // filter byte
                int progr = 0;
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // row is complete.
                do { progr+=zin.read(thisRow, progr, thisRow.length-progr); } while(progr != rowLen);

                // These are the five row filters of the PNG standard. lastRow starts as zeros, so
                // on the first row, filters that use the row above see 0.
                switch(filter) {
                    case 0: 
                        break; // Do nothing
                    // Sub: adds the byte recCount positions to the left.
                    case 1:
                        for(int k=recCount;k<thisRow.length;k++)              { thisRow[k] += thisRow[k-recCount]; }
                        break;
                    // Up: adds the byte in the same position in the previous row.
                    case 2:
                        for(int k=0; k< thisRow.length;   k++)                { thisRow[k] += lastRow[k]; }
                        break;
                    // Average: adds the mean of the left and upper bytes, rounded down, with 0
                    // before the first pixel.
                    case 3:
                        for(int k=0; k< thisRow.length;   k++) { thisRow[k] += ((k<recCount ? 0 : (thisRow[k-recCount]&255))+(lastRow[k]&255))>>1; }
                        break;
                    // Paeth: adds whichever of left (a), up (b) and upper-left (c) is closest to a
                    // + b - c. Ties prefer a, then b.
                    case 4:
                        for(int k=0; k< thisRow.length;   k++) {
                            int a = (k<recCount ? 0 : (thisRow[k-recCount]&255)), 
                                b = (lastRow[k]&255),
                                c = (k<recCount ? 0 : (lastRow[k-recCount]&255)),
                                p = a + b - c,
                                pa = p - a,
                                pb = p - b,
                                pc = p - c;
                            if (pa<0) { pa = -pa; } if (pb<0) { pb = -pb; } if (pc<0) { pc = -pc; }
                            thisRow[k] +=  (pa<=pb && pa<=pc ? a : (pb<=pc ? b : c));
                        }
                        break;
                    default: throw new IOException(encodedStrings[63]+filter+encodedStrings[75]+y+""+height);
                }
                // Interleaved alpha: each pixel is len color bytes followed by one alpha byte,
                // which goes to the mask. Alpha types only allow 8 or more bits, and 16 was
                // refused, so one byte per sample holds.
                if (paletteAlpha==null && image2 != null) {
                    for (int k=0;k<thisRow.length;k+=(len+1)) { writeRange(thisRow, k, len); image2.writeByte(thisRow[k+len]); }
                } else {
                    writeBytes(thisRow);
                    if (paletteAlpha != null) {
                        // Palette alpha: each index is pulled out of the packed row and its alpha
                        // byte is written to the 8-bit mask.
                        int mask = (1 << bitDepth)-1;
                        for (int k=0;k<rowBits;k+=bitDepth) {
                            // For depth 4, k = 0 takes the high nibble of the first byte and k = 4
                            // takes the low nibble. Indices past the alpha table get 0xFF.
                            int pos = (thisRow[k/8] >> (8-bitDepth-k%8)) & mask;
                            image2.writeByte((byte)(pos<paletteAlpha.length ? (((int)paletteAlpha[pos])) : -1));
                        }
                    }
                }
                // The buffers are swapped so the row just decoded becomes the upper row for the
                // next row's filter.
                temp=lastRow; lastRow=thisRow; thisRow=temp;
            }
        } else {
            // Passthrough case: compressed data was copied as it was. The parameter dictionary
            // records a fixed value 15, a component count (3 when the low color-type bits are 2,
            // otherwise 1), the depth and the width.
            getDictionary().put(encodedStrings[20], new PdfName(encodedStrings[69]));
            TypedDictionary filterOptions = new TypedDictionary();
            filterOptions.put(encodedStrings[67], new PdfNumber(15));
            filterOptions.put(encodedStrings[64], new PdfNumber(interlaceMethod == 2 ? 3 : 1));
            filterOptions.put(encodedStrings[9], getDictionary().getNumber(encodedStrings[9]));
            filterOptions.put(encodedStrings[24], getDictionary().getNumber(encodedStrings[12]));
            getDictionary().put(encodedStrings[19], filterOptions);
        }
        // The mask keeps the image size. It takes the image depth for interleaved alpha, but is 8
        // bits when it was filled one byte per pixel from a palette alpha table.
        if (image2 != null) {
            image2.getDictionary().put(encodedStrings[12], getDictionary().get(encodedStrings[12]));
            image2.getDictionary().put(encodedStrings[16], getDictionary().get(encodedStrings[16]));
            if (paletteAlpha == null) {
                image2.getDictionary().put(encodedStrings[9], getDictionary().get(encodedStrings[9]));
            } else {
                image2.getDictionary().put(encodedStrings[9], new PdfNumber(8));
            }
            image2.getDictionary().put(encodedStrings[8], ColorSpace2.GRAY);
            getDictionary().put(encodedStrings[15], image2);
        }
    }

    private void loadGif(byte[] bytes) throws IOException {
        boolean useLocalTable=false, ilace;
        int transparent=-1;
        // The high bit of the flags byte at offset 10 marks a global color table.
        boolean useglobal = ((readUnsignedByte(bytes,10)) > 127);
        // The table size is 2 shifted by the low three bits. For example, flags 0xF7 give 2 << 7 =
        // 256 entries.
        int globaltableSize = 2 << (readUnsignedByte(bytes, 10) & 0x07);
        getDictionary().put(encodedStrings[5], new PdfNumber(1));
        int i=13;
        // The table follows the 13-byte header, at 3 bytes per entry.
        if (useglobal) {
            colorSpace = new ColorSpace2(bytes, i, globaltableSize, 256, ColorSpace2.RGB);
            i+=(globaltableSize*3);
        }
        // Extension blocks (0x21) are skipped until the image descriptor (0x2C). Only a graphic
        // control block's transparent index is kept.
        int control = readUnsignedByte(bytes,i);
        while(control == 0x21) {
            i++;
            // i now points at the block's size byte, so the flags are at i+1 and the transparent
            // index is at i+4.
            if (readUnsignedByte(bytes,i++) == 0xF9) {
                // Bit 0 of the flags says a transparent index is present.
                int flags = readUnsignedByte(bytes, i+1);
                if ((flags & 0x01) == 0x01) {
                    transparent = readUnsignedByte(bytes, i+4);
                }
            }
            // Skips the sub-blocks up to the zero-length end marker.
            int blockSize=0;
            do {
                blockSize = readUnsignedByte(bytes,i++);
                i+=blockSize;
            } while(blockSize > 0);
            control = readUnsignedByte(bytes,i);
        }
        // Anything other than an image descriptor after the extensions is refused.
        if (control != 0x2C) { throw new IOException(encodedStrings[48]+i+encodedStrings[47]+Integer.toHexString(control)); }
        getDictionary().put(encodedStrings[12], new PdfNumber(readUnsignedShortLE(bytes, i+5)));
        getDictionary().put(encodedStrings[16], new PdfNumber(readUnsignedShortLE(bytes, i+7)));
        // In the descriptor's flags byte, 0x80 marks a local table and 0x40 marks interlaced rows.
        useLocalTable = (readUnsignedByte(bytes,i+9)&0x80) ==0x80;
        ilace         = (readUnsignedByte(bytes,i+9)&0x40) ==0x40;
        if (useLocalTable) {
            // A local table follows the 10-byte descriptor and replaces the global one.
            int localtableSize = 2 << (readUnsignedByte(bytes, i+9) & 0x07);
            colorSpace = new ColorSpace2(bytes, i+10, localtableSize, 256, ColorSpace2.RGB);
            i+=(localtableSize*3);
        }
        // Without any color table there is no palette to index into.
        if (colorSpace==null) { throw new IOException(encodedStrings[45]); }
        getDictionary().put(encodedStrings[9], new PdfNumber(8));
        i+=10;
        Vector v = new Vector();
        // Minimum code size byte; the decoder starts one bit wider. For example, 8 gives 9-bit
        // codes.
        int lc = readUnsignedByte(bytes,i++);
        int len=0;
        lc++;
        // Data sub-blocks are joined into one stream for the decoder, ending at a zero length.
        do {
            len = readUnsignedByte(bytes,i++);
            if (len > 0) {
                v.add(new ByteArrayInputStream(bytes, i, len));
                i+=len;
            }
        } while(len != 0);
        SequenceInputStream in = new SequenceInputStream(v.elements());
        LZWInputStream lzwin = new LZWInputStream(in, lc, (byte)2);
        // Non-interlaced indices are already in row order and go straight into the stream.
        if (!ilace) {
            byte buf[] = new byte[1024];
            PdfObject.copyStream(lzwin, getOutputStream(), buf);
        } else {
            int width = getDictionary().getNumber(encodedStrings[12]).intValue();
            int height = getDictionary().getNumber(encodedStrings[16]).intValue();
            SeekableByteArrayOutputStream bout = new SeekableByteArrayOutputStream(width*height);
            byte buf[] = new byte[1024];
            PdfObject.copyStream(lzwin, bout, buf);
            byte ilaceBytes[]  = bout.getUnderlyingByteArray();
            byte reguBytes[]   = new byte[ilaceBytes.length];
            // Source rows are consumed in order across the four interlace passes
            int k=0;
            // Interlace passes store rows 0, 8, 16…, then 4, 12…, then 2, 6…, then 1, 3…. For
            // height 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            for (int j=0;j<height;j+=8,k++) { System.arraycopy(ilaceBytes, k*width, reguBytes, j*width, width); }
            for (int j=4;j<height;j+=8,k++) { System.arraycopy(ilaceBytes, k*width, reguBytes, j*width, width); }
            for (int j=2;j<height;j+=4,k++) { System.arraycopy(ilaceBytes, k*width, reguBytes, j*width, width); }
            for (int j=1;j<height;j+=2,k++) { System.arraycopy(ilaceBytes, k*width, reguBytes, j*width, width); }
            writeBytes(reguBytes);
        }
        // The transparent index becomes a one-value color-key range [t t].
        if (transparent>=0) {
            PdfArray transparentRange = new PdfArray(2);
            transparentRange.add(new PdfNumber(transparent));
            transparentRange.add(new PdfNumber(transparent));
            getDictionary().put(encodedStrings[46], transparentRange);
        }
    }

    private void loadTiff(TiffImage image) throws IOException {
        // Components without alpha; a translucent image has one extra sample that goes to a mask.
        int length = image.getNumComponents() - (image.isTranslucent() ? 1 : 0);
        dpiX = image.getXResolution();
        // Resolutions of 1 or less are treated as unset and replaced by 72.
        if (dpiX <= 1) { dpiX = 72; }
        dpiY = image.getYResolution();
        if (dpiY <= 1) { dpiY = 72; }
        getDictionary().put(encodedStrings[12], new PdfNumber(image.getWidth()));
        getDictionary().put(encodedStrings[16], new PdfNumber(image.getHeight()));
        getDictionary().put(encodedStrings[9], new PdfNumber(image.getBitsPerComponent()));
        getDictionary().put(encodedStrings[5], new PdfNumber(length));
        // The color space comes from the component count (1, 3 or 4; anything else is refused) and
        // is then replaced by the image's ICC space when one is given.
        if (length == 1) {
            colorSpace = ColorSpace2.GRAY;
        } else if (length == 3) {
            colorSpace = ColorSpace2.RGB;
        } else if (length == 4) {
            colorSpace = ColorSpace2.CMYK;
        } else {
            throw new IOException(encodedStrings[23]+length+encodedStrings[21]);
        }
        ICC_ColorSpace cs = image.getColorSpace();
        if (cs != null) {
            colorSpace = ColorSpace2.fromColorSpace(cs);
        }
        // Compression codes 6 and 7 add the name under encodedStrings[11], the same entry the JPEG
        // paths set.
        if (image.getCompressionType() == 6 || image.getCompressionType() == 7) { 
            getDictionary().put(encodedStrings[11], new PdfName(encodedStrings[10]));
        }
        // The color map is taken as RGB triples, so a gray space is first changed to RGB as the
        // palette base, with cm.length/3 entries.
        if (image.getColorMap() != null) {
            byte cm[] = image.getColorMap();
            if (colorSpace == ColorSpace2.GRAY) { colorSpace = ColorSpace2.RGB; }
            colorSpace = new ColorSpace2(cm, 0, cm.length/3, cm.length/3, colorSpace);
        }
        // Unreadable XMP metadata is skipped without failing the load.
        if (image.getXMPMetaData() != null) {
            try {
                byte xmp[] = image.getXMPMetaData();
                setMetaData(TypedDictionary.readMetadata(xmp, 0, xmp.length).toString());
            } catch (IOException e) {
            }
        }
        boolean written = false;
        int photoMetric = image.getPhotoMetric();
        // For gray with photometric value 0, the boolean under encodedStrings[25] is set, as
        // loadPnm does for 1-bit images.
        if (colorSpace == ColorSpace2.GRAY && photoMetric == 0) {
            getDictionary().put(encodedStrings[25], PdfBoolean.TRUE);
        }
        // Photometric values 4 and 8 are refused, and 6 is handled as 2.
        if (photoMetric == 4) {
            throw new IOException(encodedStrings[18]);
        } else if (photoMetric == 8) {
            throw new IOException(encodedStrings[22]);
        } else if (photoMetric == 6) {
            photoMetric = 2;
        }
        
        // Only a single-strip, 1-bit, single-sample image with these CCITT settings and normal
        // fill order is copied without decoding.
        if (image.getTagInt(259) == 4  && // compression: CCITT
               image.getTagInt(258)     == 1 && // 1 bit per sample
               image.getTagInt(277)   == 1 && // 1 sample/pixel
               image.getTagInt(293)       == 0 && // no T6 options
               (photoMetric==0||photoMetric==1) && // White-is-zero or black-is-zero
               image.getTagIntArray(273)!=null&&  // Has strip offsets
               image.getTagIntArray(273).length==1 && //   and only one
               image.getTagInt(266) != 2) {  // fill order not reversed
            // On IOException the copy is abandoned and the samples are decoded and written below
            // instead.
            try {
                image.writeUncompressedSamplesTo(getRawOutputStream());
                getDictionary().put(encodedStrings[20], new PdfName(encodedStrings[26]));
                TypedDictionary filterOptions = new TypedDictionary();
                filterOptions.put("", new PdfNumber(-1));
                filterOptions.put(encodedStrings[24], new PdfNumber(image.getWidth()));
                if (photoMetric==1) { filterOptions.put(encodedStrings[27], PdfBoolean.TRUE); }
                getDictionary().put(encodedStrings[19], filterOptions);
                written = true;
            } catch (IOException e) {
                // fall back to writing the decoded samples below
            }
        }
        // Decoded path: color samples go to this stream, then alpha samples to a gray mask of the
        // same size and depth.
        if (!written) {
            image.writeSamplesTo(getOutputStream(), true, false);
            if (image.isTranslucent()) {
                PDFImage alphaMask = new PDFImage();
                alphaMask.getDictionary().put(encodedStrings[12], getDictionary().get(encodedStrings[12]));
                alphaMask.getDictionary().put(encodedStrings[16], getDictionary().get(encodedStrings[16]));
                alphaMask.getDictionary().put(encodedStrings[9], getDictionary().get(encodedStrings[9]));
                alphaMask.getDictionary().put(encodedStrings[8], ColorSpace2.GRAY);
                getDictionary().put(encodedStrings[15], alphaMask);
                image.writeSamplesTo(alphaMask.getOutputStream(), false, true);
            }
        }
    }
    
    /**
     * Reads a binary PNM header, skipping whitespace and '#' comment lines, followed by width and
     * height. Type 4 copies packed 1-bit rows. Type 5 reads a maximum value and either copies
     * 8-bit samples or scales them to 0-255.
     */
    private void loadPnm(int type, byte[] bytes) throws IOException {
        // Parsing starts after the 2-byte signature and one separator byte.
        int i=3;
        while(Character.isWhitespace((char)bytes[i])) { i++; }
        // A comment runs to the end of its line; the whitespace after it is skipped too.
        while(bytes[i] == '#') {
            i++;
            byte b = bytes[i];
            while(b != '\r' && b != '\n') { i++; b=bytes[i]; }
            while(Character.isWhitespace((char)bytes[i])) { i++; }
        }
        String width = readToken(bytes, i);
        i += width.length();
        String height = readToken(bytes, i);
        i += height.length();
        // Tokens keep their leading whitespace, so they are trimmed before parsing.
        int w = Integer.parseInt(width.trim());
        int h = Integer.parseInt(height.trim());
        getDictionary().put(encodedStrings[12], new PdfNumber(w));
        getDictionary().put(encodedStrings[16], new PdfNumber(h));
        // Type 4 stores 8 pixels per byte with each row padded to a whole byte. For example, w =
        // 10, h = 2 gives ((10+7)>>3)*2 = 4 bytes.
        if (type == 4) {
            colorSpace = ColorSpace2.GRAY;
            getDictionary().put(encodedStrings[9], new PdfNumber(1));
            getDictionary().put(encodedStrings[5], new PdfNumber(1));
            getDictionary().put(encodedStrings[25], PdfBoolean.TRUE);
            // Skips the single whitespace byte between the header and the samples.
            i++;
            writeRange(bytes, i, ((w+7) >> 3)*h);
        } else if (type == 5) {
            colorSpace = ColorSpace2.GRAY;
            getDictionary().put(encodedStrings[5], new PdfNumber(1));
            getDictionary().put(encodedStrings[9], new PdfNumber(8));
            // Type 5 has a third token, the maximum sample value.
            height = readToken(bytes, i);
            i += height.length();
            i++;
            // For either of the two listed maximum values the samples are copied as they are.
            if (height.trim().equals(encodedStrings[89]) || height.trim().equals(encodedStrings[91])) {
                writeRange(bytes, i, w*h);
            } else {
                // Other maxima are scaled to 0-255. With mx = 15, sample 15 gives 255 and sample 7
                // gives 119. Maxima above 255, which need two-byte samples, are refused.
                int mx = Integer.parseInt(height.trim()); 
                if (mx > 255) {
                    throw new IOException(encodedStrings[90]);
                }
                for (int j=0;j<w*h;j++) {
                    writeByte((byte)((255*(bytes[i+j]&0xFF))/mx));
                }
            }
        }
    }

    /**
     * Reads the boxes of a JPEG 2000 file for size, depth, palette, color data, resolution and XML
     * metadata, then embeds the whole file unchanged. The filter name it sets makes validate skip
     * the depth and color checks.
     */
    private void loadJpeg2000(byte[] bytes) throws IOException {
        // Box type codes, compared with the 4-byte type field that follows each box length.
        int ftyp   = 0x66747970;
        int brand  = 0x6A703220;
        int header = 0x6A703268;
        int xml    = 0x786d6c20;
        int head   = 0x69686472;
        int pclr   = 0x70636C72;
        int colr   = 0x636F6C72;
        int res    = 0x72657320;
        int rese   = 0x72657363;
        int resd   = 0x72657364;
        
        boolean hasEnumCS = false;
        ColorSpace2 holder = null;
        String xmp = "";
        int i=0;
        int numredodes=0;
        int pclrpos=0, pclrcount=0;
        colorSpace = null;
        // Each box is a 4-byte length that includes the 8-byte header, then the type. The loop
        // ends on a length of 0 or below, including the negative value read past the end.
        for (int datLen=0; (datLen=readInt(bytes, i))>0; i+=datLen+8) {
            int boxID = readInt(bytes, i+4);
            // j is relative to the box start and skips the header; datLen becomes the payload
            // length.
            int j=8; datLen-=8;
            if (boxID == header) {
                int b2=0;
                // Sub-boxes of the header box are walked the same way, up to the end of the
                // payload.
                while(j < datLen+8 &&  (b2=readInt(bytes, i+j))>0) {
                    int b2end = j+b2;
                    int b2id = readInt(bytes, i+j+4);
                    j += 8;
                    // Height comes before width, then a 2-byte component count, which is stored in
                    // numredodes.
                    if (b2id == head) {
                        int height = readInt(bytes, i+j); j+=4;
                        int width  = readInt(bytes, i+j); j+=4;
                        numredodes = readUnsignedShortBE(bytes, i+j); j+=2;
                        // The depth byte holds depth minus 1; 255 means depths differ, so the
                        // resulting 256 sets no entry. j then also skips the following byte.
                        int bits   = readUnsignedByte(bytes, i+j)+1; j+=2;
                        // A nonzero byte here sets hasEnumCS, which decides after the loop whether
                        // any color space is assigned.
                        hasEnumCS  = readUnsignedByte(bytes, i+j) != 0;
                        getDictionary().put(encodedStrings[12], new PdfNumber(width));
                        getDictionary().put(encodedStrings[16], new PdfNumber(height));
                        if (bits != 256) {
                            getDictionary().put(encodedStrings[9], new PdfNumber(bits));
                        }
                    } else if (b2id == pclr) {
                        // Palette: entry count and column count. Exactly 3 columns of 8 bits and
                        // at most 256 entries are accepted; the position of the entries is kept
                        // for later.
                        pclrcount = readUnsignedShortBE(bytes, i+j); j+=2;
                        int nmap = readUnsignedByte(bytes, i+j); j++;
                        if (nmap != 3) {
                            throw new IOException(encodedStrings[34]+nmap+encodedStrings[33]);
                        } else if (pclrcount>256) {
                            throw new IOException(encodedStrings[34]+pclrcount+encodedStrings[37]);
                        }
                        for (int k=0;k<nmap;k++) {
                            int bits = readUnsignedByte(bytes, i+j)+1; j++;
                            if (bits != 8) {
                                throw new IOException(encodedStrings[34]+bits+encodedStrings[41]);
                            }
                        }
                        pclrpos = i+j;
                    } else if (b2id == colr) {
                        // Method 1 gives an enumerated space: code 16 selects RGB and code 17
                        // selects gray. Method 2 gives an ICC profile, and a failure to parse it
                        // only logs a warning.
                        int meth = readUnsignedByte(bytes, i+j);
                        if (meth == 1) {
                            int cs = readInt(bytes, i+j+3);
                            if        (cs == 16) {
                                holder = ColorSpace2.RGB;
                            } else if (cs == 17) {
                                holder = ColorSpace2.GRAY;
                            }
                        } else if (meth == 2) {
                            int iccLen = readInt(bytes, i+j+3); j+=3;
			    try {
	                    ByteArrayInputStream in = new ByteArrayInputStream(bytes, i+j, iccLen);
	                    ICC_Profile prof = ICC_Profile.getInstance(in);
	                    holder = ColorSpace2.fromColorSpace(new ICC_ColorSpace(prof));
			    } catch (Throwable e) {
			        PDF.warning(encodedStrings[42], encodedStrings[35]+e);
			    }
                        }
                    } else if (b2id == res) {
                        // The nested box type decides whether the numerator and denominator values
                        // are read.
                        int rescode = readInt(bytes, i+j+4);
                        if ((rescode == rese || rescode==resd)) {
                            int    vn        = readUnsignedShortBE(bytes, i+j+8);
                            int    vd        = readUnsignedShortBE(bytes, i+j+10);
                            int    hn        = readUnsignedShortBE(bytes, i+j+12);
                            int    hd        = readUnsignedShortBE(bytes, i+j+14);
                            // The resolution is 254.0005 times numerator over denominator,
                            // truncated. For example, 2/1 gives 508.
                            dpiX = (int)(254.0005*vn/vd);
                            dpiY = (int)(254.0005*hn/hd);
                        }
                    }
                    // Jumps to the next sub-box whatever was read from this one.
                    j = b2end;
                }
            } else if (boxID == xml) {
                // Looks at up to 50 bytes to find an encoding declaration before decoding the full
                // text.
                String str = bytesToString(bytes, i+j, datLen < 50 ? datLen : 50);
                String enc = encodedStrings[29];
                if (str.startsWith(encodedStrings[28])) {
                    // The encoding name is taken from 10 characters after the marker; a lookup
                    // failure keeps the default.
                    int pos = str.indexOf(encodedStrings[30]);
                    try {
                        if (pos > 0) {
                            enc = str.substring(pos+10, str.indexOf("", pos+10));
                        }
                    } catch (Exception e) {}
                }
                // An unsupported encoding name becomes an IllegalArgumentException.
                try {
                    str = new String(bytes, i+j, datLen, enc);
                    if (str.startsWith(encodedStrings[28])) {
                        str = str.substring(str.indexOf(encodedStrings[32])+2);
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(encodedStrings[36]+enc+"");
                }
                // Several XML boxes are joined into one string, with a prefix added before the
                // earlier text.
                if (xmp != "" && !xmp.startsWith(encodedStrings[38])) { xmp = encodedStrings[31] + xmp; }
                xmp = xmp + str;
            }
        }
        // Without the flag from the image header no color space is set here, and colorSpace stays
        // null.
        if (hasEnumCS) {
            if (holder==null) {
                if        (numredodes == 1) {
                    holder = ColorSpace2.GRAY;
                } else if (numredodes == 3) {
                    holder = ColorSpace2.RGB;
                } else if (numredodes == 4) {
                    holder = ColorSpace2.CMYK;
                }
            }
            // With a palette, the indexed space is built over the chosen base.
            if (pclrcount != 0) {
                colorSpace = new ColorSpace2(bytes, pclrpos, pclrcount, pclrcount, holder);
            } else {
                colorSpace = holder;
            }
        }  
        // Text that starts with the encodedStrings[38] marker gets a closing suffix.
        if (xmp.startsWith(encodedStrings[38])) {
            xmp = xmp + encodedStrings[40];
        }
        if (xmp != "") {
            setMetaData(xmp);
        }
        // The whole file is written unchanged through the raw stream.
        getRawOutputStream().write(bytes);
        // validate compares the encodedStrings[20] name with encodedStrings[39] to skip its depth
        // and color checks.
        getDictionary().put(encodedStrings[20], new PdfName(encodedStrings[39]));
    }
    
    private static char[] toXorChars(String input) {
        char[] r = input.toCharArray();
        if(r.length < 2)
            r[0] ^= 11;
        return r;
    }
    
    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result so equal strings share one instance.
     */
    private static String decodeString(char[] input) {
        for (int ii=0,len=input.length;ii<len;ii++)
            input[ii] = (char)(input[ii]^(ii%5==0?27:ii%5==1?10:ii%5==2?44:ii%5==3?41:11));
        return (new String(input)).intern();
    }

    /**
     * Table of strings used as dictionary keys, names and message parts by every method here; each
     * entry is built once when the class loads.
     */
    private static String[] encodedStrings =
    { decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),decodeString(toXorChars(""))
    };
}
