package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A bitmap that takes a grayscale source bitmap with a bit depth other than 1 bit per pixel,
 * and outputs a 1bpp bitmap.
 * <p>
 * If <code>invertColor</code> is true, input values under 128 produce a 1 bit,
 * otherwise input values of 128 or more do.
 */
public class OneBitPacker extends DelegatingBitmap
{
    private final int width;
    private final boolean inverted;
    private int columnPos;

    /**
     * If <i>bitmap</i> has a bitmap depth of one bits per component, return <i>bitmap</i> unmodified. Otherwise return an {@code OneBitPacker}
     * wrapped around the 8-bit form of <i>bitmap</i>, using <i>invertColor</i> to decide which values
     * become the pixel value 1.
     * <p>
     * If <i>bitmap</i> is indexed, has alpha or is not grayscale, an {@code IllegalArgumentException} is thrown.
     */
    public static Bitmap toOneBit(Bitmap bitmap, boolean invertColor)
    {
        if (bitmap.isIndexed())
            throw new IllegalArgumentException("Indexed");
        if (bitmap.isAlpha())
            throw new IllegalArgumentException("Alpha");
        if (bitmap.getNumScanComponents()!=1)
            throw new IllegalArgumentException("Not grayscale");
        if (bitmap.getBitsPerComponent()==1)
            return bitmap;
        
        // Expanding to 8 bits makes the 128 threshold apply at every source depth.
        bitmap = EightBitExpander.toEightBit(bitmap);
        return new OneBitPacker(bitmap, invertColor);
    }
    
    private OneBitPacker(Bitmap bitmap, boolean invertColor)
    {
        super(bitmap);
        width = bitmap.getWidth();
        inverted = invertColor;
    }

    /**
     * Always returns 1
     */
    public int getBitsPerComponent()
    {
        return 1;
    }

    /**
     * Returns the next 8 pixels, as a value between 0 and 255
     */
    public int read() throws IOException
    {
        int result = 0;
        int b = 128;
        // The last byte of a row may hold fewer than 8 pixels, and its unused low bits stay 0.
        // Width 10 gives one full byte, then a byte with 2 pixels in its top bits.
        int c = Math.min(8, width-columnPos);
        for (int i=0;i<c;i++,b>>=1)
        {
            int j = source.read();
            // End of stream drops any partly packed byte.
            if (j<0)
                return -1;
            // Reads as (j<128)==inverted. The first pixel goes in the high bit, 128.
            result |= (j<128==inverted)?b:0;
        }
        columnPos+= c;
        // Each row starts a new byte.
        if (columnPos==width) columnPos=0;
        return result;
    }

    /**
     * Values are packed into bytes, so this reads a single packed byte
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        // Returns at most one byte, whatever len is.
        int i = read();
        if (i<0)
            return -1;
        b[off] = (byte)i;
        return 1;
    }

    public String toString()
    {
        return "[OneBit("+source.toString()+")="+super.toString()+"]";
    }
    
}
