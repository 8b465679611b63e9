package org.galteza.pdf2.bitmap;

import java.io.IOException;
import java.util.BitSet;

/**
 * Given a Bitmap with (w,h), scale it up to a new (x,y) where x>=w, y>=h. This code
 * only does a simple duplication of pixels to scale up.
 */
public class ScaleUp extends DelegatingBitmap {
  
  /**
   * Expand the image given in <tt>in</tt> to <tt>newwidth</tt> by <tt>newheight</tt> pixels.
   * If the size is unchanged <tt>in</tt> is returned as it is, otherwise it is first
   * converted to 8 bits per component if necessary.
   */
  public static Bitmap scaleUp(Bitmap in, int newwidth, int newheight) {
    if (newwidth == in.getWidth() && newheight == in.getHeight()) {
      return in;
    } else {
      // read() steps through a row one byte per component, so the source must be converted to 8
      // bits per component first.
      return new ScaleUp(in.getBitsPerComponent() == 8 ? in : EightBitExpander.toEightBit(in),
                                newwidth, newheight);
    }
  }
  
  // General working states
  private int outx, outy, component, numScanComponents, rowPos, rowSpan, outWidth, outHeight;
  private BitSet horizontalSteps, verticalSteps;
  private byte rowBuffer[];
  
  private ScaleUp(Bitmap in, int newwidth, int newheight) {
    super(in);
    if (newheight < in.getHeight() || newwidth < in.getWidth()) {
      throw new IllegalArgumentException("scalex or scaley < 1");
    }
    // A set bit in horizontalSteps marks an output column where the next source pixel begins. A
    // set bit in verticalSteps marks an output row where a new source row is read. For example,
    // width 2 scaled to 5 gives a step of 2.5 and sets bits 0 and 3, so columns 0-2 repeat pixel 0
    // and columns 3-4 repeat pixel 1.
    horizontalSteps = new BitSet(newwidth);
    verticalSteps = new BitSet(newheight);
    double scaleH = (double)newwidth / (double)in.getWidth();
    for (double h=0;h<newwidth;h+=scaleH) {
      horizontalSteps.set((int)(h + 0.5));
    }
    double scaleV = (double)newheight / (double)in.getHeight();
    for (double v=0;v<newheight;v+=scaleV) {
      verticalSteps.set((int)(v + 0.5));
    }
    
    // Rounding may leave the wrong number of horizontal steps, so mark the end position
    // and flip bits until exactly width+1 of them are set.
    int count = horizontalSteps.cardinality();
    if (!horizontalSteps.get(newwidth)) {
      horizontalSteps.set(newwidth);
      count++;
    }
    // read() never tests bit 0, so the search starts at 1. The bit at newwidth moves rowPos to
    // rowSpan, which ends the row.
    for (int i=0,target=in.getWidth()+1;count!=target;) {
      i = count<target ? horizontalSteps.nextClearBit(i+1) : horizontalSteps.nextSetBit(i+1);
      horizontalSteps.flip(i);
      count += (count<target ? 1 : -1);
    }
    
    this.outWidth = newwidth;
    this.outHeight = newheight;
    this.numScanComponents = in.getNumScanComponents();
    this.rowSpan = in.getRowSpan();
    this.rowBuffer = new byte[rowSpan];
    // Starting with rowPos at rowSpan and outy at -1 makes the first read() load output row 0.
    this.rowPos = rowSpan;
    this.outy = -1;
  }

  @Override
  public int getWidth() {
    return outWidth;
  }

  @Override
  public int getHeight() {
    return outHeight;
  }

  @Override
  public int read() throws IOException {
    if (outy==outHeight) {
      return -1;
    } else if (rowPos==rowSpan) { // Time for a new row?
      outy++;
      if (outy!=outHeight) {
        outx = 0;
        rowPos = 0;
        // Output rows without a step bit reuse the previous rowBuffer, which duplicates that
        // source row.
        if (verticalSteps.get(outy)) {
          int j;
          for (j=0;j<rowSpan;) {
            int i = source.read(rowBuffer, j, rowSpan-j);
            if (i<0) {
              break;
            }
            j += i;
          }
          // A short source row ends the output, and every later read() returns -1.
          if (j<rowSpan) { // ERROR
            rowPos = rowSpan;
            outy = outHeight;
            return -1;
          }
        }
      } else {
        return -1;
      }
    } else if (rowPos>rowSpan) {
      throw new Error("ix="+rowPos+" rowspan="+rowSpan+" comp="+component+" numc="+numScanComponents+" y="+outy+" outheight="+outHeight+" horizontal="+horizontalSteps);
    }
    int out = rowBuffer[rowPos+component]&255;
    if (++component==numScanComponents) {
      component = 0;
      if (horizontalSteps.get(++outx)) {
        rowPos += numScanComponents;
      }
      if (outx>outWidth) {
        throw new Error("ix="+rowPos+" rowspan="+rowSpan+" comp="+component+" numc="+numScanComponents+" ox="+outx+" y="+outy+" outwidth="+outWidth+" outheight="+outHeight+" horizontal="+horizontalSteps);
      }
    }
    return out;
  }
  
  @Override
  public String toString() {
    return "[ScaleUp("+source.toString()+")="+super.toString()+"]";
  }

}
