/*
 * Tints a single-component bitmap by blending linearly between two colors. For an indexed source
 * it builds a blended palette once and passes the index bytes through unchanged. Otherwise it
 * builds a 256-entry table that maps each source byte, which may pack several samples when bits
 * per component is below 8, to its blended 8-bit output bytes. The read and skip methods walk that
 * table one entry per source byte, tracking the position in the output row so that a row's last
 * entry can be cut short.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap that converts a monochrome image into a colored one.
 */
public class TintImage extends DelegatingBitmap {
  
  /**
   * Tint the source Bitmap - which must only contain a single color channel - using
   * a linear blend from <tt>colorA</tt> to <tt>colorB</tt>.
   * The two colors must have the same colorspace.
   */
  public static Bitmap tint(Bitmap in, Color colorA, Color colorB) {
    TintImage ti = new TintImage(in, colorA, colorB);
    // An entry size of 1 with one component means 8-bit single-channel output, so the table is a
    // linear ramp fully described by its two end values.
    if (ti.entrySize==1 && ti.numComponents==1 && ti.lookupTable!=null) {
      // The mask is needed because the bytes are signed and 255 is stored as -1; a ramp from 0 to
      // 255 adds nothing to the source.
      if (ti.lookupTable[0][0]==0 && (ti.lookupTable[255][0]&255)==255) { // Simple case of blacktowhite
        return in;
      } else {
        // Other ramps become a decode range: ends of 255 and 0 give {1.0, 0.0}, which inverts the
        // samples.
        return DecodeStream.create(in, new float[] {
          (float)(ti.lookupTable[0][0]&255) / 255f,
          (float)(ti.lookupTable[255][0]&255) / 255f
        });
      }
    }
    return ti;
  }
  
  // indexTable is used if the source is indexed, lookupTable otherwise
  private final byte indexTable[];
  private final byte lookupTable[][]; // one for each input byte value
  private int rowSize, rowPos, entrySize, numComponents;
  private byte lookupRow[];
  private int lookupPos;
  private float[] fromComponents, toComponents;
  private ColorSpace colorSpace;
  private boolean hasAlpha;

  private TintImage(Bitmap bmp, Color a, Color b) {
    super(bmp);
    if (bmp.getNumComponents()!=1) {
      throw new IllegalArgumentException("!monochrome");
    } else if (a.getColorSpace()!=b.getColorSpace()) {
      throw new IllegalArgumentException("ColorSpace mismatch");
    }
    // Alpha is carried as an extra output component only if either color is not fully opaque.
    hasAlpha = a.getAlpha()!=255 || b.getAlpha()!=255;
    try {
      this.fromComponents = hasAlpha ? a.getComponents(null) : a.getColorComponents(null);
      this.toComponents = hasAlpha ? b.getComponents(null) : b.getColorComponents(null);
      this.colorSpace = a.getColorSpace();
    } catch (Throwable e) { // Fall back to RGB if the components can't be retrieved
      fromComponents = hasAlpha ? a.getRGBComponents(null) : a.getRGBColorComponents(null);
      toComponents = hasAlpha ? b.getRGBComponents(null) : b.getRGBColorComponents(null);
      colorSpace = Color.red.getColorSpace();
    }
    this.numComponents = fromComponents.length;
    if (bmp.isIndexed()) {
      indexTable = new byte[numComponents * bmp.getIndexSize()];
      lookupTable = null;
      entrySize = 0;
      rowSize = bmp.getRowSpan();
      
      for (int i=0;i<bmp.getIndexSize();i++) {
        // The source palette's component 0 is scaled as an 8-bit value into a blend factor from 0
        // to 1.
        float p = (float)bmp.getIndexComponent(i, 0) / 255f;
        for (int j=0;j<numComponents;j++) {
          float v = fromComponents[j] + (toComponents[j] - fromComponents[j]) * p;
          indexTable[(i * numComponents) + j] = (byte)Math.round(v * 255f);
        }
      }
    } else {
      indexTable = null;
      int bpc = bmp.getBitsPerComponent();
      // Counts output bytes per row, one byte per component per pixel.
      rowSize = numComponents * bmp.getWidth();
      // Output bytes produced by one source byte: with bpc=1 and 3 components, 8 pixels times 3
      // gives 24.
      entrySize = numComponents * (8 / bpc ) ;
      lookupTable = new byte[256][entrySize];
      for (int i=0;i<256;i++) {
        for (int j=0;j<entrySize/numComponents;j++) {
          float p = (float)((i >> (j*bpc)) & ((1<<bpc)-1)) / (float)((1<<bpc)-1);
          for (int k=0;k<numComponents;k++) {
            float v = fromComponents[k] + (toComponents[k] - fromComponents[k]) * p;
            // Sample j is read from bit j*bpc upward but written to pixel slot samplesPerByte-j-1,
            // so the most significant sample comes first. With bpc=4 and i=0x3C, j=0 takes 0xC
            // (p=12/15) into slot 1 and j=1 takes 0x3 into slot 0.
            lookupTable[i][(k+((entrySize/numComponents)-j-1)*numComponents)] = (byte)Math.round(v * 255f);
          }
        }
      }
    }
  }
  
  @Override
  public int getIndexComponent(int index, int component) {
    if (indexTable==null) {
      return super.getIndexComponent(index, component);
    } else if (index<0 || index>=source.getIndexSize()) {
      throw new IllegalArgumentException("Illegal color "+index);
    } else if (component<0 || component>=numComponents) {
      throw new IllegalArgumentException("Illegal component "+component);
    } else {
      return indexTable[(index * numComponents) + component]&255;
    }
  }
  
  @Override
  protected boolean needsConversion() {
    return indexTable==null;
  }
  
  @Override
  public boolean isAlpha() {
    return hasAlpha;
  }
  
  @Override
  public ColorSpace getColorSpace() {
    return colorSpace;
  }
  
  @Override
  public int getBitsPerComponent() {
    return indexTable==null ? 8 : super.getBitsPerComponent();
  }
  
  @Override
  public int getNumComponents() {
    return numComponents;
  }
  
  @Override
  public int read() throws IOException {
    if (indexTable!=null) {
      return source.read();
    } else {
      if (lookupRow==null) {
        int out = source.read();
        if (out<0) {
          return out;
        }
        lookupRow = lookupTable[out];
        lookupPos = 0;
      }
      int out = lookupRow[lookupPos++]&255;
      // Reaching the row end clears the entry even if it is only partly used, so padding samples
      // at the end of a source row never reach the output.
      if (++rowPos==rowSize) {
        lookupRow = null;
        rowPos = 0;
      } else if (lookupPos==entrySize) {
        lookupRow = null;
      }
      return out;
    }
  }

  @Override
  public int read(byte[] data, int off, int len) throws IOException {
    if (indexTable!=null) {
      return source.read(data, off, len);
    } else {
      if (len==0) {
        throw new Error();
      }

      // Optimization
      int bytesToCopy = Math.min(entrySize, rowSize-rowPos);
      // When starting at an entry boundary and the caller has room, the whole entry, or the rest
      // of the row if shorter, is copied from one source byte.
      if (lookupRow==null && len>=bytesToCopy) {
        int i = source.read();
        if(i<0){ return i; }
        System.arraycopy(lookupTable[i], 0, data, off, bytesToCopy);
        if ((rowPos += bytesToCopy)==rowSize) {
          rowPos = 0;
        }
        return bytesToCopy;
      }

      // The hard way...
      return super.read(data, off, len);
    }
  }

  @Override
  public long skip(long count) throws IOException {
    if (indexTable!=null) {
      return source.skip(count);
    } else {
      if (count<0) {
        return 0;
      } else if (lookupRow==null && rowPos==0 && count>=rowSize) {
        // Optimization
        int skipcount = source.getRowSpan();
        long skipped = source.skip(skipcount);
        if (skipped==skipcount) {
          return (long)rowSize;
        }
        // A shorter skip leaves the position partway along the row.
        rowPos = (int)(skipped * (8/source.getBitsPerComponent()) * numComponents);
        return rowPos;
      } else {
        return super.skip(count);
      }
    }
  }

  @Override
  public String toString() {
    // Each component prints as two hex digits, so an opaque pure red tint shows as #ff0000.
    String a="#", b="#";
    for (int i=0;i<fromComponents.length;i++) {
      String hexA = Integer.toHexString(Math.round(fromComponents[i]*255f));
      a+=(hexA.length()==1?"0":"")+hexA; 
      String hexB = Integer.toHexString(Math.round(toComponents[i]*255f));
      b+=(hexB.length()==1?"0":"")+hexB; 
    }
    return "[Tint("+source.toString()+","+a+","+b+")="+super.toString()+"]"; 
  }

}
