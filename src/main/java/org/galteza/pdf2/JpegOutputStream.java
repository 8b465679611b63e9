/*
 * Encodes raw interleaved pixel bytes as one JPEG image. The constructor builds a byte raster with
 * a grey, sRGB or CMYK colour model and keeps its backing array. Writes fill that array in order,
 * and close encodes the whole image to the wrapped stream, so nothing reaches the output until
 * close.
 */
package org.galteza.pdf2;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

final class JpegOutputStream extends FilterOutputStream {
    
    private ImageWriter imageWriter;
    private ImageWriteParam writeParam;
    private ImageOutputStream imageOutput;
    private IIOImage image;
    /**
     * The raster's own backing array, so bytes stored here become the image's pixels without any
     * copy; its length is width*height*channels.
     */
    private byte[] pixels;
    private int pixelPos;
    
    /*
     * @param out The stream to write to
     * @param width The width of the image
     * @param height The height of the image
     * @param channels The number of channels (1 = grey, 3 = rgb, 4 = CMYK)
     * @param quality The JPEG quality, from 0 to 100. 0 means to use the default
     */
    JpegOutputStream(OutputStream out, int width, int height, int channels, int quality) throws Exception {
        super(out);
        // Takes the first JPEG writer ImageIO offers; next throws if none is registered.
        imageWriter = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
        // A null param makes the writer use its default compression settings.
        if (quality==0 || PDF.javaVersion<=4) {
            writeParam = null;
        }
        else {
            writeParam = new JPEGImageWriteParam(null);
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is scaled from 0..100 to the 0..1 range ImageWriteParam expects, so 75
            // becomes 0.75.
            writeParam.setCompressionQuality(quality / 100.0f);
        }
        imageOutput = ImageIO.createImageOutputStream(out);
        // Interleaved layout means the bytes for one pixel are adjacent and rows run top to
        // bottom, which is the order callers must write in.
        WritableRaster raster = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, channels, new java.awt.Point(0,0));
        ColorModel cm; 
        if (channels==4) {
            cm = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        else if (channels==1) {
            cm = new ComponentColorModel(GrayColorSpaces.getGray(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        else {
            cm = new ComponentColorModel(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        image = new IIOImage(new BufferedImage(cm, raster, false, null), null, null);
        pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
        pixelPos = 0;
    }
    
    /**
     * There is no bounds check: writing more than width*height*channels bytes throws
     * ArrayIndexOutOfBoundsException, and pixels never written stay zero.
     */
    public void write(int b) {
        pixels[pixelPos++] = (byte)b;
    }
    
    public void write(byte[] b) {
        write(b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len) {
        System.arraycopy(b, off, pixels, pixelPos, len);
        pixelPos += len;
    }
    
    /**
     * The image is encoded only here; dispose and close run even if encoding fails.
     */
    public void close() throws IOException {
        try {
            imageWriter.setOutput(imageOutput);
            imageWriter.write(null, image, writeParam);
            imageOutput.flush();
        } finally {
            imageWriter.dispose();
            imageOutput.close();
        }
        image = null;
        imageOutput = null;
        imageWriter = null;
        pixels = null;
        pixelPos = 0;
    }

    /**
     * Maps a quality value through a cubic fit and clamps the result to 0..1. For example, 0 gives
     * 113.59, clamped to 100, so 1.0; 50 gives about 8.91, so about 0.089.
     */
    static float toJpegQuality(float pdfQuality) {
        double tmp = pdfQuality;
        float q = (float)(113.5912 + (-4.389932 * tmp) + (0.05877385 * tmp * tmp) + (-0.0002569523 * tmp *tmp*tmp));
        return Math.max(0,Math.min(100,q))/100;
    }
}
