package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * Class that does image decoding on a bitmap
 */
public class DecodeStream extends DelegatingBitmap {

   public static Bitmap create(Bitmap in, float[] decode) {
      DecodeStream out = new DecodeStream(in, decode);
      // If decoding leaves every byte unchanged, the source is returned without a wrapper.
      return (out.cursor<0) ? in : out;
   }

   private final int packedLength;
   private final int[][] decodeTable;
   private final int rowSpan;
   private int cursor;
   private int column;

   private DecodeStream(Bitmap in, float[] decode) {
      super(in);
      if (decode.length!=in.getNumScanComponents()*2) {
         if (decode.length+2==in.getNumScanComponents()*2 && in instanceof IndexedAlphaFilter) {
            // Allow for the case where the alpha channel has no Decode entry but the main
            // image has one: extend the decode array with a 0..1 range for the alpha.
            float[] newdecode = new float[decode.length + 2];
            System.arraycopy(decode, 0, newdecode, 0, decode.length);
            newdecode[newdecode.length - 1] = 1f;
            decode = newdecode;
         } else {
            throw new IllegalArgumentException("decode length="+decode.length+" not "+(in.getNumScanComponents()*2)+" in "+in);
         }
      }
      if (!in.isIndexed()) {
         ColorSpace cs = in.getColorSpace();
         // The array is cloned because the colour space normalisation below writes into it.
         decode = (float[])decode.clone();
         for (int i=0;i<cs.getNumComponents();i++) {
            float min = cs.getMinValue(i);
            float max = cs.getMaxValue(i);
            // Decode: [0..1] -> min..max
            // inverse: [min..max] -> 0..1
            decode[i*2] = (decode[i*2] - min) / (max - min);
            decode[i*2+1] = (decode[i*2+1] - min) / (max - min);
         }
      }
      final int bpc = in.getBitsPerComponent();
      final int ncomp = in.getNumScanComponents();
      final int n = 1 << bpc;
      // Indexed decode ranges are in index units, so they are divided by n-1. Other ranges are
      // already 0..1.
      final float max = (in.isIndexed() ? n-1 : 1);
      // f[i][j] is the decoded sample for value j of component i, clamped and rounded. For
      // example, bpc 8 with decode [1,0] gives 255-j.
      int[][] f = new int[ncomp][n];
      for (int i=0;i<ncomp;i++) {
         final float dmin = decode[i*2] / max;
         final float dmax = decode[i*2+1] / max;
         final float dscale = dmax - dmin;
         for (int j=0;j<n;j++) {
            float v = dmin + dscale * (j / (float)(n-1));
            v = Math.max(0, Math.min(1, v));
            f[i][j] = Math.round(v * (n-1));
         }
      }
      // k is the fewest pixels whose bits fill whole bytes. For example, bpc 4 with 3 components
      // gives k=2 and packedLength 3.
      int k=1;
      while ((k*bpc*ncomp)%8!=0) 
         k++;
      packedLength = k*bpc*ncomp/8;
      rowSpan = in.getRowSpan();
      // A byte's samples belong to different components depending on its position in the group, so
      // the table is indexed by byte value and position. cursor tracks that position.
      decodeTable = new int[256][packedLength];
      for (int i=0;i<256;i++) {
         int h=0;
         for (int j=0;j<k*bpc*ncomp;j+=bpc) {
            // The &7 turns the bit offset into a shift within the current byte, taking samples
            // from the high bits first.
            int l = (i >> (8-j-bpc & 7)) & (n-1);
            decodeTable[i][j>>3] = (decodeTable[i][j>>3]<<bpc)+f[h][l];
            h = (h+1)%ncomp;
         }
      }

      // If every table entry maps a byte to itself, decoding changes nothing
      // and the source can be used directly.
      int same = 0;
      for (int i = 0; i < 256 && same == 0; i++) {
         for (int j = 0; j < packedLength && same == 0; j++) {
            same |= (decodeTable[i][j] != i) ? 1 : 0;
         }
      }
      if (same == 0) {
         // create reads a negative cursor as the signal to return the source instead.
         cursor = -1; // abort the decoding process.
      }
   }

   public int read() throws IOException {
      int b = source.read();
      if (b>=0) {
         b = decodeTable[b][cursor++];
         if (cursor==packedLength)
            cursor = 0;
         // Each row is padded to whole bytes, so the next row starts at the first component.
         if (++column==rowSpan)
            column = cursor = 0;
      }
      return b;
   }

   public long skip(long n) throws IOException {
      long skipped = source.skip(n);
      if (skipped>0) {
         column = (int)((column + skipped) % rowSpan);
         cursor = column % packedLength;
      }
      return skipped;
   }

   public String toString() {
      return "[Decode "+source.toString()+"]";
   }

}
