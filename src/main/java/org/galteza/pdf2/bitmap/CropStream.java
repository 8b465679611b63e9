package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A stream that allows a rectangular section of a Bitmap to be returned
 * as if it were a Bitmap in its entirety. This of course is a degenerate
 * case if there is only one crop rectangle, but is useful when processing
 * images that contain known sub-images
 */
public class CropStream extends DelegatingBitmap {

   /**
    * Returns the source itself when the rectangle covers the whole image, so no wrapper is added.
    */
   public static Bitmap crop(Bitmap in, int x,int y,int w,int h) {
      if (x==0 && y==0 && w==in.getWidth() && h==in.getHeight())
         return in;
      else
         return new CropStream(in, x,y,w,h);
   }

   private int top, skipBytes, rowBytes, width, height;
   private int bytesRead, rowIndex;

   private CropStream(Bitmap in, int x,int y,int w,int h) {
      super(in);
      if (x<0 || x+w>in.getWidth() || y<0 || y+h>in.getHeight() || w<=0 || h<=0)
         throw new IllegalArgumentException("Crop ("+x+","+y+","+w+","+h+") outside size of parent image");

      // Offsets are computed in bits first, then checked for byte alignment and converted to
      // bytes.
      skipBytes = x * getBitsPerComponent() * getNumScanComponents();
      rowBytes = w * getBitsPerComponent() * getNumScanComponents();
      // A crop reaching the right edge takes the rest of the source row, padding included. For
      // example, with 1 bit, 1 component, width 10 and a row span of 2, x=8 and w=2 gives 8 bits
      // rather than 2, so the crop passes the byte check.
      if (x+w==in.getWidth())
         rowBytes = in.getRowSpan()*8 - skipBytes;

      if (skipBytes % 8 !=0 || rowBytes % 8 != 0)
         throw new IllegalArgumentException("x or w not on byte boundary: x="+x+" w="+w+" skip="+skipBytes+" rowlen="+rowBytes+" in="+in);
      skipBytes >>= 3;
      rowBytes >>= 3;
      top = y;
      width = w;
      height = h;
   }

   public String toString() {
      return "[Crop("+skipBytes+"/"+rowBytes+","+top+"+"+getWidth()+"x"+getHeight()+","+source.toString()+")="+super.toString()+"]";
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   /**
    * Positions the source at the next cropped byte, where bytesRead is the offset within the
    * current source row. Returns false when the source cannot skip far enough.
    */
   private boolean seekToCrop() throws IOException {
      if (rowIndex<top) {
         int skip = (top-rowIndex)*source.getRowSpan() - bytesRead;
         while (skip>0) {
            long skipped = source.skip(skip);
            if (skipped<=0)
               break;
            skip -= skipped;
         }
         if (skip!=0)
            return false;
         rowIndex = top;
         bytesRead = 0;
      }
      if (bytesRead<skipBytes) {
         int skip = skipBytes-bytesRead;
         while (skip>0) {
            long skipped = source.skip(skip);
            if (skipped<=0)
               break;
            skip -= skipped;
         }
         if (skip!=0)
            return false;
         bytesRead = skipBytes;
      } else if (bytesRead>=skipBytes+rowBytes) {
         int skip = source.getRowSpan()-bytesRead + skipBytes;
         while (skip>0) {
            long skipped = source.skip(skip);
            if (skipped<=0)
               break;
            skip -= skipped;
         }
         if (skip!=0)
            return false;
         bytesRead = skipBytes;
         rowIndex++;
      }
      return true;
   }

   public int read() throws IOException {
      if (!seekToCrop())
         return -1;
      if (rowIndex>=top+height)
         return -1;
      int b = source.read();
      if (b>=0)
         bytesRead++;
      return b;
   }

   public int read(byte b[], int offset, int len) throws IOException {
      if (len==0)
         throw new Error();
      if (!seekToCrop())
         return -1;
      if (rowIndex>=top+height)
         return -1;
      // A read never crosses the end of the cropped row, so the next call can skip the margins.
      int avail = rowBytes-bytesRead+skipBytes;
      if (len>avail)
         len = avail;
      int count = source.read(b,offset,len);
      bytesRead += count;
      return count;
   }

}
