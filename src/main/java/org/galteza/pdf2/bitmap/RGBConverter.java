package org.galteza.pdf2.bitmap;

/**
 * Interface that can be implemented to convert colormap entries to RGB.
 */
public interface RGBConverter { 

    /**
     * Convert the colormap entries to RGB and return the result.
     * @param colors the existing elements
     * @param decode the image's Decode array
     * @param operator one of MODE_ZERO, MODE_ONE, MODE_TWO, or MODE_THREE
     * @return the new colormap
     */
    public int[] toRGB(int[] colors, int[] decode, int operator);

    /**
     * Values for the operator argument of toRGB; the shown code gives them no meaning beyond
     * distinct values 0 to 3.
     */
    public static final int MODE_ZERO = 0;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_THREE = 3;

}
