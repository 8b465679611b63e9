/*
 * Decodes a DCT (JPEG) stream lazily: nothing is read until the first read, canReadImage or
 * getBufferedImage call, which runs decodeRaster once and caches the result. parseHeaders first
 * scans the markers up to start of scan to pick up the Adobe transform, then rewinds the source.
 * The data is then decoded by an ImageIO JPEG reader, or by the AWT toolkit when ImageIO classes
 * are absent, and YCC or YCCK samples are converted in place. The read methods hand out the
 * raster's bytes up to dataLength, and getBufferedImage wraps the same raster in a colour model. A
 * decode failure is stored and rethrown by every later call, and a truncation or interrupt warning
 * marks the image as unusable.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.galteza.util.BackedInputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.SoftInterruptibleThread;

/**
 * <p>
 * Decodes DCT (JPEG) image data into raw component samples, using ImageIO where
 * available and falling back to the AWT toolkit otherwise.
 * </p>
 */
final class DctDecodeStream extends InputStream implements BufferedImageSource {

   /**
    * Input stream of JPEG bytes; parseHeaders replaces it with one that replays the consumed
    * header bytes before the rest, unless it is a BackedInputStream, which is rewound instead.
    */
   private InputStream source;
   private Raster raster;
   private byte[] data;
   private int numComponents;
   private int readPos;
   /**
    * Colour transform flag taken from the constructor and overwritten by the byte at offset 11 of
    * an Adobe APP14 segment if parseHeaders finds one; zero means no YCC or YCCK conversion.
    */
   private int adobeTransform;
   /**
    * Number of bytes the read methods may hand out. While a truncation warning is pending it holds
    * a row index from the progress listener, which decodeRaster scales to bytes; otherwise it is
    * the full sample array length.
    */
   private int dataLength;
   private String warning;
   /**
    * Sticky failure: once set, every later decode or read rethrows it instead of trying again.
    */
   private IOException failure;

   /**
    * Width and height are not kept; the decoded raster supplies the dimensions.
    */
   DctDecodeStream(InputStream in, int width, int height, int numComponents, int adobeTransform) {
      this.numComponents = numComponents;
      source = in;
      this.adobeTransform = adobeTransform;
   }

   // Decode the raster if not already done, and return it. Throw an exception
   // and ensure future calls also throw the exception if decoding fails
   private Raster decodeRaster() throws IOException {
      if (failure!=null)
         throw failure;
      if (raster==null) {
         // Only a SoftInterruptibleThread can cut a decode short; on any other thread th is null
         // and the interrupt checks are skipped.
         SoftInterruptibleThread th = Thread.currentThread() instanceof SoftInterruptibleThread ? (SoftInterruptibleThread)Thread.currentThread() : null;
         try {
            // Transform codes: 1 and 3 mean a YCC or YCCK conversion is still due; 2 and 4 mean
            // RGB or CMYK samples that need none; 0 means single-component data.
            int transform = 0;
            // Must run before the reader is set up, since it reads the Adobe transform and leaves
            // source positioned back at the first byte.
            parseHeaders();
            try {
               Iterator it = ImageIO.getImageReadersByFormatName("JPEG");
               ImageReader reader = null;
               // Prefers the first JPEG reader that can return a raster; if none can, the last one
               // found is used through read() below.
               while (it.hasNext()) {
                  reader = (ImageReader)it.next();
                  if (reader.canReadRaster()) {
                     break;
                  }
               }
               ImageIO.setUseCache(false);
               ImageInputStream iis = ImageIO.createImageInputStream(source);
               reader.setInput(iis, true);
               try {
                  reader.addIIOReadWarningListener(new IIOReadWarningListener() {
                     public void warningOccurred(ImageReader reader, String warning) {
                        // Only truncation warnings are recorded; a recorded warning freezes
                        // dataLength and makes canReadImage and getBufferedImage report no usable
                        // image.
                        if (warning.indexOf("Truncated")>=0)
                           DctDecodeStream.this.warning = warning;
                     }
                  });
                  reader.addIIOReadUpdateListener(new IIOReadUpdateListener() {
                     public void thumbnailPassStarted(ImageReader source, BufferedImage thumb, int pass, int minPass, int maxand, int minx, int miny, int periodx, int periody, int[] bands) { }
                     public void thumbnailUpdate(ImageReader source, BufferedImage thumb, int minx, int miny, int width, int height, int periodx, int periody, int[] bands) { }
                     public void thumbnailPassComplete(ImageReader source, BufferedImage thumb) { }
                     public void imageUpdate(ImageReader reader, BufferedImage image, int minx, int miny, int width, int height, int periodx, int periody, int[] bands) {
                        if (warning==null) {
                           // miny+height-1 is the index of the last row delivered so far, e.g.
                           // rows 0 to 15 give 15. It stops changing once a truncation warning
                           // appears, so the stream ends near where good rows stopped.
                           dataLength = miny+height-1;
                        }
                        // Checked on each progress update; setting warning makes the partial
                        // result count as unusable.
                        if (th!=null && th.isSoftInterrupted()) { 
                           warning = "Interrupted";
                           reader.abort();
                        }
                     }
                     public void passComplete(ImageReader source, BufferedImage image) { }
                     public void passStarted(ImageReader source, BufferedImage image, int pass, int minPass, int maxPass, int minx, int miny, int periodx, int periody, int[] bands) { }
                  });
                  if (reader.canReadRaster()) {
                     raster = reader.readRaster(0, reader.getDefaultReadParam());
                  }
                  else { // Reader cannot return a raster directly
                     raster = reader.read(0).getRaster();
                  }
               }
               finally {
                  try {
                     iis.close();
                  }
                  catch (final IOException e) {
                     // ignore
                  }
                  reader.dispose();
               }
               // With four components, an Adobe transform of zero means plain CMYK (4) and any
               // other value means YCCK (3). With three components, zero means RGB (2) and any
               // other value means YCC (1).
               if (numComponents==4) {
                  transform = adobeTransform==0 ? 4 : 3;
               }
               else if (numComponents==3) {
                  transform = adobeTransform==0 ? 2 : 1;
               }
            }
            catch (NoClassDefFoundError e) { // ImageIO unavailable, fall back to the AWT toolkit
               // The whole remaining stream is buffered and handed to the AWT toolkit, which
               // decodes and colour-converts it itself.
               FastByteArrayOutputStream boas = new FastByteArrayOutputStream();
               PdfObject.copyStream(source, boas);
               Image image = Toolkit.getDefaultToolkit().createImage(boas.toByteArray());
               if (!(image instanceof BufferedImage)) {
                  // Wrapping in ImageIcon waits for the asynchronous toolkit load; if the result
                  // is still not a BufferedImage, it is drawn into one.
                  image = new ImageIcon(image).getImage();
               }
               if (!(image instanceof BufferedImage)) {
                  int w = image.getWidth(null), h = image.getHeight(null);
                  // Colour samples are kept in R, G, B byte order, as read() hands them out.
                  BufferedImage out = (numComponents == 1) ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
                     : new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE), Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 3, null), false, null);
                  Graphics g = out.createGraphics();
                  g.drawImage(image, 0, 0, null);
                  g.dispose();
                  image = out;
               }
               raster = ((BufferedImage)image).getRaster();
               // The toolkit has already converted colour output to RGB.
               transform = (numComponents==1) ? 0 : 2;
            }
            // On a soft interrupt the raster is cleared and null is returned instead of a partial
            // result.
            if (th!=null && th.isSoftInterrupted()) {
               raster = null;
               return null;
            }
            if (transform==3) {
               ycckToCmyk(raster.getDataBuffer());
               transform = 4;
            }
            else if (transform==1) {
               ycToRgb(raster.getDataBuffer());
               transform = 2;
            }
            // The raster must be byte-backed; any other buffer type raises ClassCastException,
            // which the RuntimeException handler below stores as the failure.
            data = ((DataBufferByte)raster.getDataBuffer()).getData();
            // With a warning, dataLength holds a row index and is scaled to bytes: row 15 of a
            // 100-pixel-wide 3-component image gives 15*300 = 4500 bytes.
            if (warning==null)
               dataLength = data.length;
            else
               dataLength *= raster.getWidth()*numComponents;
         }
         catch (RuntimeException e) {
            // Runtime errors are stored as an IOException so that later calls fail the same way.
            failure = new IOException(e);
            throw failure;
         }
         catch (IOException e) {
            failure = e;
            throw failure;
         }
      }
      return raster;
   }

   public boolean canReadImage() {
      try {
         decodeRaster();
         // True only when decoding finished with no truncation or interrupt warning.
         return warning==null;
      }
      catch (IOException e) {
         // Stored so that read still reports the failure, while this method just answers false.
         failure = e;    // Consume the exception
         return false;
      }
   }

   public BufferedImage getBufferedImage(ColorSpace cspace) throws IOException {
      Raster raster = decodeRaster(); // throws an exception on failure
      if (warning!=null)
         return null;
      if (!(raster instanceof WritableRaster)) { // Some image readers only return immutable rasters
         WritableRaster wr = raster.createCompatibleWritableRaster();
         wr.setRect(raster);
         raster = wr;
      }
      // Every component is declared as 8 bits.
      int bpp[] = new int[numComponents];
      for (int i=0;i<bpp.length;i++) {
         bpp[i] = 8;
      }
      // A missing or mismatched colour space is replaced by a default for the component count:
      // CMYK for 4, the sRGB space of Color for 3 and gray for 1. Any other count leaves it
      // unchanged.
      if (cspace==null || cspace.getNumComponents()!=numComponents) {
         if (numComponents==4)
            cspace = CMYKColorSpace.getInstance();
         if (numComponents==3)
            cspace = Color.red.getColorSpace();
         if (numComponents==1)
            cspace = GrayColorSpaces.getGray();
      }
      
      ColorModel cm;
      // sRGB pixels packed into ints use a 24-bit 0xRRGGBB direct model; all others use one 8-bit
      // sample per component in the raster's transfer type.
      if (cspace==Color.red.getColorSpace() && raster.getTransferType()==DataBuffer.TYPE_INT)
         cm = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff); // RGB
      else
         cm = new ComponentColorModel(cspace, bpp, false, false, Transparency.OPAQUE, raster.getTransferType());
      return new BufferedImage(cm, (WritableRaster)raster, false, null);
   }
      
   // Convert YCCK to CMYK in place
   private static void ycckToCmyk(DataBuffer rastbuf) {
      if (rastbuf instanceof DataBufferByte) {
         byte[] data = ((DataBufferByte)rastbuf).getData();
         // Samples are interleaved Y, Cb, Cr, K, four bytes per pixel.
         for (int n=0,no=data.length;n<no;n+=4) {
            int y = data[n+0]&0xff;
            int cb = (data[n+1]&0xff)-128;
            int cr = (data[n+2]&0xff)-128;
            int k = data[n+3];
            // The coefficients are 16.16 fixed point: 91881/65536 is about 1.402, 22554/65536
            // about 0.344, 46802/65536 about 0.714 and 116130/65536 about 1.772.
            int r = (y + (cr *  91881 >> 16));
            int g = (y - ((cb * 22554  + cr * 46802) >> 16));
            int b = (y + (cb * 116130 >> 16));
            // CMY is stored as 255 minus RGB, so clamping is inverted: below 0 gives 255 and above
            // 255 gives 0. For example, Y=128 with Cb=Cr=128 gives zero chroma, r=g=b=128, stored
            // as 127; K is copied unchanged.
            data[n+0] = (r<0) ? (byte)0xff : (r>255) ? (byte)0 : (byte)(255-r);
            data[n+1] = (g<0) ? (byte)0xff : (g>255) ? (byte)0 : (byte)(255-g);
            data[n+2] = (b<0) ? (byte)0xff : (b>255) ? (byte)0 : (byte)(255-b);
            data[n+3] = (byte)(k);
         }
      }
      else {
         throw new UnsupportedOperationException();
      }
   }

   // Convert YCC to RGB in place
   private static void ycToRgb(DataBuffer rastbuf) {
      if (rastbuf instanceof DataBufferByte) {
         byte[] data = ((DataBufferByte)rastbuf).getData();
         for (int n=0,no=data.length;n<no;n+=3) {
            int y = data[n+0]&0xff;
            int cb = (data[n+1]&0xff);
            int cr = (data[n+2]&0xff);
            // Chroma is not centred first; the 128 offset is folded into the constants, since
            // 128*91881>>16 = 179, 128*(22544+46793)>>16 = 135 and 128*116129>>16 = 226. Y=100
            // with Cb=Cr=128 gives r=100+179-179=100, and likewise g=100 and b=100.
            int r = (y + (cr *  91881 >> 16))-179;
            int g = (y - ((cb * 22544  + cr * 46793) >> 16))+135;
            int b = (y + (cb * 116129 >> 16))-226;
            data[n+0] = (r<0) ? (byte)0 : (r>255) ? (byte)0xff : (byte)r;
            data[n+1] = (g<0) ? (byte)0 : (g>255) ? (byte)0xff : (byte)g;
            data[n+2] = (b<0) ? (byte)0 : (b>255) ? (byte)0xff : (byte)b;
         }
      }
      else {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Reads a big-endian 16-bit value. It returns -1 only if the stream ends before the first byte
    * and throws EOFException if it ends between the two bytes.
    */
   private static final int readUnsignedShort(InputStream in) throws IOException {
      int b1 = in.read();
      if (b1<0)
         return -1;
      int b2 = in.read();
      if (b2<0)
         throw new EOFException();
      return ((b1&0xff)<<8)|(b2&0xff);
   }

   // Scan the JPEG markers up to the start of scan, picking up the Adobe
   // color transform, then rewind the source so the full stream can be decoded
   private void parseHeaders() throws IOException {
      int marker;
      FastByteArrayOutputStream skip = null;
      // A BackedInputStream can be rewound, so header bytes are copied only for other streams.
      if (!(source instanceof BackedInputStream)) {
         skip = new FastByteArrayOutputStream();
      }
      // Stops at start of scan (0xFFDA). That marker is written to skip after the loop, since the
      // loop exits before recording it.
      while ((marker = readUnsignedShort(source)) != 0xffda) {
         if (skip!=null) {
            skip.write(marker>>8);
            skip.write(marker);
         }
         // SOI (0xFFD8) has no length field.
         if (marker == 0xffd8) {
            continue;
         }
         // The segment length counts its own two bytes, so 2 is the minimum and the payload is
         // length-2; e.g. 14 means 12 payload bytes.
         int length = readUnsignedShort(source);
         if (length < 0)
            throw new EOFException();
         if (length < 2)
            throw new IOException("Invalid JPEG marker length " + length);
         if (skip!=null) {
            skip.write(length>>8);
            skip.write(length);
         }
         length -= 2;
         byte[] data = new byte[length];
         // Reads until the payload is full or the stream ends; at end of stream the rest of data
         // stays zero.
         for (int i=0,n;i<length && (n=source.read(data, i, length-i))>=0;i+=n) { }
         if (skip!=null) {
            skip.write(data);
         }
         // The Adobe APP14 payload holds the five letters, a 2-byte version and two 2-byte flag
         // words, which puts the transform byte at offset 11, hence the length of at least 12.
         if (marker==0xffee && length>=12 && data[0]=='A' && data[1]=='d' && data[2]=='o' && data[3]=='b' && data[4]=='e') {
            adobeTransform = data[11];
         }
      }
      if (skip!=null) {
         skip.write(marker>>8);
         skip.write(marker);
         // The buffered header bytes are replayed ahead of the unread remainder, so the decoder
         // sees the stream from its start.
         source = new SequenceInputStream(skip.toInputStream(), source);
      }
      else {
         ((BackedInputStream)source).seek(0);
      }
   }

   /**
    * Decodes on the first call, then hands out sample bytes in raster order until dataLength is
    * reached.
    */
   public int read() throws IOException {
      if (failure!=null)
         throw PdfObject.wrap("Failed",failure);
      if (data==null) {
         decodeRaster();
      }
      if (readPos==dataLength)
         return -1;
      return data[readPos++]&0xff;
   }

   public int read(byte[] buf) throws IOException {
      return read(buf,0,buf.length);
   }

   public int read(byte[] buf, int off, int len) throws IOException {
      if (failure!=null)
         throw PdfObject.wrap("Failed",failure);
      if (data==null)
         decodeRaster();
      if (readPos==dataLength)
         return -1;
      // Clamps the request to what remains; a len of 0 with data remaining returns 0 rather than
      // -1.
      if (len>dataLength-readPos) {
         len = dataLength-readPos;
      }
      System.arraycopy(data, readPos, buf, off, len);
      readPos+=len;
      return len;
   }

   public String toString() {
      // Describes the stream as a JSON-like string naming the wrapped input.
      return "{\"type\":\"olddct\",\"in\":"+source+"}";
   }
}
