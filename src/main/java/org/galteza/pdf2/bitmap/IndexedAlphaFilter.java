package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Create an alpha channel on the output by comparing each run of <i>n</i> values in the output with a list of ranges.
 * If every value is within its range, the alpha value is zero, otherwise 255.
 * <p>
 * The mask is an array holding one inclusive min-max pair for each component. The output bitmap will have one more
 * component, the alpha value.
 * <p>
 * A source that is not indexed and not 8 bits per component is first wrapped using {@code EightBitExpander.toEightBit()},
 * so its values can be tested against the ranges as 8-bit values.
 */
public class IndexedAlphaFilter extends DelegatingBitmap
{
    private boolean inMask;
    private final boolean[][] colorMask; // 2 dimensional - first dim is component number, second is value mask
    private final boolean indexed;
    private final int sourceComponents;
    private int componentIndex;

    /**
     * Create an expanded {@link Bitmap} based on <code>source</code> but with the <code>mask</code> added to it
     */
    public static Bitmap withMask(Bitmap source, int[] mask)
    {
        // Range tests index colorMask by value, so non-indexed values must be 8 bits.
        if (!source.isIndexed() && source.getBitsPerComponent()!=8)
            source = EightBitExpander.toEightBit(source);

        return new IndexedAlphaFilter(source, mask);
    }

    /**
     * Create an expanded {@link Bitmap} based on <code>source</code> but with the <code>mask</code> added to it. Source <i>must</i> be either indexed, or 8
     * bpp
     */
    public IndexedAlphaFilter(Bitmap source, int[] mask)
    {
        super(source);
        // A null mask leaves every flag false, so every alpha is 255.
        if (mask!=null)
            if (mask.length != source.getNumScanComponents()*2)
                throw new IllegalArgumentException("Mask array should be "+(source.getNumScanComponents()*2));
        if (source.isAlpha())
            throw new IllegalArgumentException("Input has alpha already");
        // One flag per possible 8-bit value for each component. A true flag means the value is
        // inside that component's range.
        this.colorMask = new boolean[source.getNumScanComponents()][256]; // one entry for every 8-bit value
        if (mask != null)
        {
            for (int i=0; i < mask.length; i+=2)
            {
                // Bounds are clamped to 0-255. If lo is above hi, no value of that component is in
                // range.
                int lo = Math.max(mask[i], 0);
                int hi = Math.min(mask[i+1], colorMask[i/2].length - 1);
                for (int j = lo; j <= hi; j++)
                    colorMask[i/2][j] = true;
            }
        }
        this.inMask = true;
        indexed = source.isIndexed();
        sourceComponents = source.getNumComponents();
    }

    public boolean isAlpha()
    {
        return true;
    }

    public int getNumComponents()
    {
        return sourceComponents+1;
    }

    /**
     * Only return <code>true</code> if the source is not indexed
     */
    public boolean needsConversion()
    {
        return !indexed;
    }

    public int read() throws IOException
    {
        // Indexed values pass through unchanged, and alpha comes from the palette via
        // getIndexComponent.
        if (indexed)
        {
            return source.read();
        }
        else
        {
            // After sourceComponents values, the alpha value is emitted without reading the
            // source. An RGB pixel therefore gives 4 outputs. The finally block resets the state
            // for the next pixel after the return value is chosen.
            if (componentIndex == sourceComponents)
            {
                try
                {
                    return inMask ? 0 : 255;
                }
                finally
                {
                    inMask = true;
                    componentIndex = 0;
                }
            }
            else
            {
                int value = source.read();
                // At end of stream componentIndex does not advance.
                if (value < 0)
                {
                    return value;
                }
                else
                {
                    // The pixel stays in the mask only while every component so far is within its
                    // range.
                    inMask = inMask && colorMask[componentIndex][value];
                    componentIndex++;
                    return value;
                }
            }
        }
    }

    public int getIndexComponent(final int index, final int component)
    {
        if (component == sourceComponents)
        {
            // An indexed source is tested against component 0's ranges. Indexes outside 0-255 get
            // 255.
            return (index >= 0 && index < colorMask[0].length && colorMask[0][index]) ? 0 : 255;
        }
        else
        {
            return super.getIndexComponent(index, component);
        }
    }

    public String toString()
    {
        return "[IndexAlpha("+source.toString()+")="+super.toString()+"]";
    }

}
