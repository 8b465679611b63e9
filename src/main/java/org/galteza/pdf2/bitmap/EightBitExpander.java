package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A bitmap that takes a source bitmap with 1, 2, 4 or 16 bits per component and outputs a stream
 * with 8 bits per component. Any other bit depth throws an IllegalArgumentException.
 */
public class EightBitExpander extends DelegatingBitmap
{
    private byte[] row;
    private final int pixelsPerByte;
    private final int rowLength;
    private final byte[][] expansionTable;
    private int subIndex, rowPos;

    /**
     * If <i>bitmap</i> has a bitmap depth of eight bits per component, return <i>bitmap</i> unmodified. Otherwise return an {@code EightBitExpander}
     * wrapped around <i>bitmap</i>.
     */
    public static Bitmap toEightBit(Bitmap bitmap)
    {
        // An 8-bit source is returned as is, so callers may get back the same object.
        if (bitmap.getBitsPerComponent()==8)
            return bitmap;
        else
            return new EightBitExpander(bitmap);
    }
    
    private EightBitExpander(Bitmap bitmap)
    {
        super(bitmap);
        boolean indexed = bitmap.isIndexed();
        rowLength = bitmap.getWidth() * bitmap.getNumScanComponents();
        int bitsPerComponent = bitmap.getBitsPerComponent();
        if (bitsPerComponent==1 || bitsPerComponent==2 || bitsPerComponent==4)
        {
            // subIndex starts at pixelsPerByte so the first read fetches a source byte. For
            // example, 4 bits gives 2 values per byte.
            pixelsPerByte = subIndex = 8/bitsPerComponent;
            int bitmask = (1<<bitsPerComponent)-1;
            // Maps every source byte to its unpacked values. Indexed values are copied
            // unchanged, other values are scaled to 0-255.
            expansionTable = new byte[256][pixelsPerByte];
            for (int i=0;i<256;i++)                
                for (int j=0;j<pixelsPerByte;j++)
                {
                    // Value j comes from the high bits first. For 2 bits, byte 0xB4 unpacks to 2,
                    // 3, 1, 0, and when not indexed these become 170, 255, 85, 0.
                    int k = (i>>(8-bitsPerComponent-(j*bitsPerComponent))) & bitmask;
                    if (!indexed)
                        k = (int)((k*255.0f/bitmask)+0.5f);
                    expansionTable[i][j] = (byte)k;
                }
        }
        else if (bitsPerComponent==16) 
        {
            // With no table, read() takes the 16-bit path.
            expansionTable = null;
            pixelsPerByte = 0;
        }
        else
            throw new IllegalArgumentException("Can't convert "+bitsPerComponent+" to 8-bit");
    }

    /**
     * Returns 8
     */
    public int getBitsPerComponent()
    {
        return 8;
    }

    /**
     * Read the next component, expanded to 8 bits
     */
    public int read() throws IOException
    {
        if (expansionTable==null)
        {
            // 16-bit source: keep the high byte, drop the low byte
            int b1=source.read(),b2=source.read(); 
            return b1;
        }
        // Source rows are padded to a whole byte. Once rowLength values are returned, any bits
        // left in the current byte are dropped. rowPos becomes 1 because this read is the first
        // value of the new row. Width 3 at 4 bits uses two bytes, and the last nibble is dropped.
        if (rowPos++==rowLength)
        {
            rowPos = 1;
            subIndex = pixelsPerByte;
        }
        if (subIndex==pixelsPerByte)
        {
            int c = source.read();
            row = (c<0) ? null : expansionTable[c];
            subIndex = 0;
        }
        return row==null ? -1 : row[subIndex++]&0xff;
    }

    /**
     * Reads one whole source byte at a time where possible
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len==0)
            throw new Error();
        // The fast path needs a byte boundary, a whole byte left in the row and room for all of
        // its values in b.
        if (expansionTable!=null && subIndex==pixelsPerByte && rowLength - rowPos >= pixelsPerByte && len >= pixelsPerByte)
        {
            int c = source.read();
            if (c<0)
                return -1;
            System.arraycopy(expansionTable[c], 0, b, off, pixelsPerByte);
            rowPos+= pixelsPerByte;
            return pixelsPerByte;
        }
        else
        {
            return super.read(b, off, len);
        }
    }

    /**
     * Skips whole source bytes where possible
     */
    public long skip(long len) throws IOException
    {
        if (len<0)
            return 0;
        if (expansionTable==null)
            return source.skip(len*2)/2;
        
        if (subIndex==pixelsPerByte && (rowLength - rowPos >= pixelsPerByte) && len >= pixelsPerByte)
        {
            long avail = Math.min(len, rowLength - rowPos);
            // Counts whole source bytes but returns values. With 8 values per byte and 20 left in
            // the row, it skips 2 bytes and returns 16.
            long skipped = source.skip(avail / pixelsPerByte)*pixelsPerByte;
            rowPos += skipped;
            // The row ended on a byte boundary, so the next value starts a new row.
            if (rowPos==rowLength)
                rowPos = 0;
            return skipped;
        }
        else
        {
            return super.skip(len);
        }
    }

    public String toString()
    {
        return "[EightBit("+source.toString()+")="+super.toString()+"]";
    }

}
