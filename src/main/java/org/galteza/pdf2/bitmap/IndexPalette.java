package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Adds a palette to incoming data, so each source value is treated as an index into a palette.
 * Input data must be single-component and not indexed.
 */
public class IndexPalette extends DelegatingBitmap
{
    private final int[] palette;
    private final int outputComponents;
    private final int indexSize;
    private ColorSpace colorSpace;
    
    /**
     * Return a {@link Bitmap} based on <code>source</code> in which each source value is an index into a palette
     * with one entry for every possible value. If <code>convertToRGB</code> is <code>true</code>, the palette holds
     * three-component RGB values converted from the source ColorSpace; otherwise it holds single values scaled to 0-255
     * in the source ColorSpace.
     */
    public static Bitmap fromGray(Bitmap source, boolean convertToRGB)
    {
        return new IndexPalette(source, convertToRGB);
    }
    
    private IndexPalette(final Bitmap source, final boolean inRGB)
    {
        super(source);
        // Only non-indexed, single-component sources are accepted.
        if (source.isIndexed())
            throw new IllegalArgumentException("indexed");
        if (source.getNumComponents() > 1)
            throw new IllegalArgumentException("numc != 1");
        // One entry per possible source value, so 4 bits gives 16 entries.
        this.indexSize = 1 << source.getBitsPerComponent();
        if (inRGB)
        {
            palette = new int[indexSize*3];
            for (int i = 0; i < indexSize; i++)
            {
                // Scales the index to 0.0-1.0 as the gray input to toRGB. Index 15 of 16 is 1.0.
                float[] color = source.getColorSpace().toRGB(new float[] {((float)i) / (indexSize - 1)});
                for (int j = 0; j < 3; j++)
                    palette[i*3+j] = (int)((color[j] * 255.0f)+0.5f);
            }
            outputComponents = 3;
            // java.awt.Color's default ColorSpace is sRGB.
            colorSpace = Color.red.getColorSpace();
        }
        else
        {
            palette = new int[indexSize];
            for (int i = 0; i < indexSize; i++)
                palette[i] = (int)((i*255.0f/(indexSize-1))+0.5f);
            outputComponents = 1;
            colorSpace = source.getColorSpace();
        }
    }

    public boolean isIndexed()
    {
        return true;
    }
    
    public int getNumComponents()
    {
        return outputComponents;
    }
    
    public int getIndexSize()
    {
        return indexSize;
    }
    
    public ColorSpace getColorSpace()
    {
        return colorSpace;
    }
    
    public int getIndexComponent(int index, int component)
    {
        // Entries are stored pixel by pixel. For RGB, green of index 2 is palette[7].
        return palette[index * outputComponents + component];
    }
    
    public boolean needsConversion()
    {
        return false;
    }

    public String toString()
    {
        return "[Index("+source.toString()+")="+super.toString()+"]";
    }
    
}
