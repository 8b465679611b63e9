package org.galteza.util;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.text.NumberFormat;
import java.util.Arrays;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.ICCColorSpace;
import org.galteza.pdf2.SpotColorSpace;

/**
 * An immutable {@link Color} instance that keeps its components in the <code>ColorSpace</code>
 * it was created in, along with the unclamped values it was created with (see
 * {@link #getUnclampedColorComponents}).
 */
public class FixedColor extends Color {
    
    /**
     * The perceptual rendering intent.
     */
    public static final int INTENT_PERCEPTUAL = 0;
    
    /**
     * The relative colorimetric rendering intent.
     */
    public static final int INTENT_RELATIVE = 1;
    
    /**
     * The saturation rendering intent.
     */
    public static final int INTENT_SATURATION = 2;
    
    /**
     * The absolute colorimetric rendering intent.
     */
    public static final int INTENT_ABSOLUTE = 3;
    
    public static final FixedColor BLACK = new FixedColor(0xff000000, true);
    public static final FixedColor WHITE = new FixedColor(0xffffffff, true);
    
    private final ColorSpace colorSpace;
    private final float[] clampedComponents; // Clamped to the range of the ColorSpace
    private final float[] unclampedComponents; // Copy of the values given, may be out of range or NaN
    private final int intent;
    
    /**
     * Returns null for null and returns a FixedColor unchanged. An sRGB Color goes through its
     * packed int, so each component is rounded to 8 bits. For example, 0.5 becomes 128/255, about
     * 0.502.
     */
    public static FixedColor toFixedColor(Color color) {
        if (color==null)
            return null;
        else if (color instanceof FixedColor)
            return (FixedColor)color;
        else if (color==Color.BLACK)
            return FixedColor.BLACK;
        else if (color==Color.WHITE)
            return FixedColor.WHITE;
        else if (color.getColorSpace().isCS_sRGB())
            return new FixedColor(color.getRGB(), true);
        else
            return new FixedColor(color.getColorSpace(), color.getColorComponents(null), color.getAlpha()/255f);
    }

    /**
     * Create a new Color object in the sRGB <code>ColorSpace</code>.
     *
     * @param rgba A color value in the default sRGB color space.
     */
    public FixedColor(int rgba, boolean hasalpha) {
        // Only the low 24 bits feed the components. For example, 0xff336699 gives 0.2, 0.4 and
        // 0.6.
        this(hasalpha ? rgba : (rgba | 0xff000000), ColorSpace.getInstance(ColorSpace.CS_sRGB), 
            new float[] { ((rgba>>16)&0xff)/255f, ((rgba>>8)&0xff)/255f, ((rgba)&0xff)/255f }, INTENT_PERCEPTUAL);
    }

    /**
     * Create a new Color object in the sRGB <code>ColorSpace</code>.
     *
     * @param red The red color 0-255
     * @param green The green color 0-255
     * @param blue The blue color 0-255
     * @param alpha The alpha color 0-255
     */
    public FixedColor(int red, int green, int blue, int alpha) {
        // Each argument is masked to 8 bits, so 256 becomes 0 and -1 becomes 255.
        this((alpha&0xff)<<24 | (red&0xff)<<16 | (green&0xff)<<8 | blue&0xff, true);
    }

    /**
     * Create a new Color object in the sRGB <code>ColorSpace</code>.
     *
     * @param r The red color component 0-1.0
     * @param g The green color component 0-1.0
     * @param b The blue color component 0-1.0
     * @param a The alpha component 0-1.0
     */
    public FixedColor(float r, float g, float b, float a) {
        this(ColorSpace.getInstance(ColorSpace.CS_sRGB), new float[] {r, g, b}, a);
    }

    /**
     * Create a new Color object in the specified <code>ColorSpace</code>.
     *
     * @param cs The ColorSpace
     *
     * @param values An array of values for each component in the
     * colorspace. Values outside the range of the <code>ColorSpace</code>
     * are clamped.
     *
     * @param alpha An alpha value between 0 and 1
     */
    public FixedColor(ColorSpace cs, float[] values, float alpha) {
        this(cs, values, alpha, INTENT_PERCEPTUAL);
    }
    
    /**
     * Create a new Color object in the specified <code>ColorSpace</code>.
     *
     * @param cs The ColorSpace
     *
     * @param values An array of values for each component in the
     * colorspace. Values outside the range of the <code>ColorSpace</code>
     * are clamped.
     *
     * @param alpha An alpha value between 0 and 1
     *
     * @param intent The rendering intent to use when converting the color to sRGB
     */
    public FixedColor(ColorSpace cs, float[] values, float alpha, int intent) {
        // The sRGB value Color keeps is worked out here from the clamped components. For an
        // ICCColorSpace the rendering intent takes part in that conversion; for any other non-sRGB
        // space it is ignored.
        super(ColorSpace.getInstance(ColorSpace.CS_sRGB), cs.isCS_sRGB() ? clampComponents(cs, values):
            ((cs instanceof ICCColorSpace) ? ((ICCColorSpace)cs).toRGB(clampComponents(cs, values), intent) : cs.toRGB(clampComponents(cs, values))), alpha);
        this.colorSpace = cs;
        this.intent = intent;
        
        unclampedComponents = new float[colorSpace.getNumComponents()];
        System.arraycopy(values, 0, unclampedComponents, 0, unclampedComponents.length);
        // Clamping must run on the private copy, not on the caller's array. Otherwise the identity
        // test in isClamped() would not work, and later changes to the caller's array would show
        // through.
        clampedComponents = clampComponents(cs, unclampedComponents);
    }
    
    /**
     * The rgb value is used as given and is not recomputed from the components. Alpha comes from
     * its top byte.
     */
    private FixedColor(int rgb, ColorSpace cs, float[] unclamped, int intent) {
        super(rgb, true);
        this.colorSpace = cs;
        this.intent = intent;

        unclampedComponents = new float[colorSpace.getNumComponents()];
        System.arraycopy(unclamped, 0, unclampedComponents, 0, unclampedComponents.length);
        clampedComponents = clampComponents(cs, unclampedComponents);
    }
    
    /**
     * Clamp the values to the range of the ColorSpace. The array passed in is
     * returned unchanged if nothing needed clamping, otherwise a copy is returned.
     */
    private static float[] clampComponents(ColorSpace cs, float[] values) {
        boolean write = false;
        int ncomponents = cs.getNumComponents();
        // Too few values is an error. Extra trailing values are dropped by making a copy, which
        // counts as a change.
        if (values.length < ncomponents)
            throw new ArrayIndexOutOfBoundsException("Expected "+ncomponents+" components, got "+Arrays.toString(values));
        if (values.length > ncomponents) {
            values = Arrays.copyOf(values, ncomponents);
            write = true;
        }
        for (int i=0;i<ncomponents;i++) {
            float val = values[i];
            // NaN is the only float not equal to itself. A NaN component is stored as 0, not as
            // the minimum of the range.
            if (val!=val) { // NaN
                if (!write) {
                    values = Arrays.copyOf(values, ncomponents);
                    write = true;
                }
                values[i] = 0;
            } else {
                float minval = cs.getMinValue(i);
                if (val < minval) {
                    if (!write) {
                        values = Arrays.copyOf(values, ncomponents);
                        write = true;
                    }
                    // A component named "hue" (any case) is wrapped into range rather than pinned
                    // to the minimum. For example, with range 0 to 360, -30 becomes 330. A value
                    // of negative infinity gives NaN from %, so it falls back to the minimum.
                    if ("hue".equalsIgnoreCase(cs.getName(i))) {
                        val = (val % 360f);
                        if (val!=val)
                            val = minval;
                        else {
                            // With a minimum of 0 the first loop does nothing and the second adds
                            // 360 until the value is in range. For example, -30 % 360 = -30, and
                            // -30 + 360 = 330.
                            while (val-360 > minval)
                                val -= 360;
                            while (val < minval)
                                val += 360;
                        }
                    } else {
                        val = minval;
                    }
                } else {
                    float maxval = cs.getMaxValue(i);
                    if (val > maxval) {
                        if (!write) {
                            values = Arrays.copyOf(values, ncomponents);
                            write = true;
                        }
                        if ("hue".equalsIgnoreCase(cs.getName(i))) {
                            // An infinite hue is left as it is
                            float hue = (val % 360f);
                            if (hue==hue) {
                                // Wraps into range from above. For example, 400 with a maximum of
                                // 360 gives 400 % 360 = 40, which is already inside the range.
                                while (hue+360 < maxval)
                                    hue += 360;
                                while (hue > maxval)
                                    hue -= 360;
                                val = hue;
                            }
                        } else {
                            val = maxval;
                        }
                    }
                }
                values[i] = val;
            }
        }
        return values;
    }

    /**
     * Convert this <code>FixedColor</code> to the specified <code>ColorSpace</code>.
     * This method returns the same <code>FixedColor</code> if <code>calibratedAs</code> is
     * equal to the colour's existing <code>ColorSpace</code>. 
     *
     * @param calibratedAs The new ColorSpace.
     */
    public FixedColor toColorSpace(ColorSpace calibratedAs)
    {
        // This is an identity check, so a different but equal ColorSpace still goes through
        // conversion.
        if (calibratedAs == getColorSpace())
            return this;

        if (calibratedAs.isCS_sRGB()) {
            int rgb = getRGB();
            // Opaque black and white come back as the shared constants.
            if (rgb==0xff000000)
                return BLACK;
            else if (rgb==0xffffffff)
                return WHITE;
            return new FixedColor(rgb, true);
        }
        float[] components = getColorComponents(calibratedAs, null);
        return new FixedColor(calibratedAs, components, getAlpha()/255f);
    }
    
    public FixedColor toIntent(int newIntent) {
        if (newIntent==intent)
            return this;
        // The new color keeps the current sRGB value and the clamped components. The unclamped
        // values are not carried over.
        return new FixedColor(getRGB(), getColorSpace(), clampedComponents, newIntent);
    }
    
    /**
     * Return the components of this color converted to the specified ColorSpace, excluding alpha.
     */
    @Override
    public float[] getColorComponents(ColorSpace cspace, float[] compArray) {
        // The clamped components are converted using this color's own rendering intent.
        return convert(getColorSpace(), clampedComponents, Float.NaN, cspace, compArray, intent);
    }
    
    /**
     * Return the components of this color converted to the specified ColorSpace, including alpha.
     */
    @Override
    public float[] getComponents(ColorSpace cspace, float[] compArray) {
        return convert(getColorSpace(), clampedComponents, getAlpha()/255f, cspace, compArray, intent);
    }

    /**
     * Convert the components from one ColorSpace to another. If alpha is NaN it is not
     * appended to the result.
     */
    public static float[] convert(ColorSpace colorspace, float[] components, float alpha, ColorSpace newspace, float[] newcomps, int intent) {
        boolean setalpha = alpha==alpha;
        if (colorspace==null || newspace==null)
            throw new IllegalArgumentException("ColorSpace is null");
        if (components==null)
            throw new IllegalArgumentException("components is null");

        float[] result = null;
        if (newspace==colorspace) {
            int ncomps = newspace.getNumComponents();
            // A caller's array is used as given. It must be long enough for the components, plus
            // alpha when alpha is set.
            if (newcomps==null) newcomps = new float[setalpha ? ncomps+1 : ncomps];
            System.arraycopy(components, 0, newcomps, 0, ncomps);
            if (setalpha)
                newcomps[ncomps] = alpha;
            return newcomps;

        } else if (colorspace.getType()==ColorSpace.TYPE_CMYK && newspace.getType()==ColorSpace.TYPE_CMYK
          && (colorspace instanceof CMYKColorSpace || newspace instanceof CMYKColorSpace)
          && !(colorspace instanceof DeviceNColorSpace) && !(newspace instanceof DeviceNColorSpace)) {
            if (newcomps==null) newcomps = new float[setalpha ? 5 : 4];
            System.arraycopy(components, 0, newcomps, 0, 4);
            if (setalpha)
                newcomps[4] = alpha;
            return newcomps;
            
        } else if (colorspace.getType()==ColorSpace.TYPE_GRAY && newspace.getType()==ColorSpace.TYPE_GRAY
          && (colorspace==CMYKColorSpace.BLACK0.getColorSpace() || newspace==CMYKColorSpace.BLACK0.getColorSpace())) {
            // The two one-component spaces may put dark at opposite ends, so the value is inverted
            // when they differ. For example, 0.2 becomes 0.8.
            boolean invert = isGrayscale(colorspace)!=isGrayscale(newspace);
            if (newcomps==null) newcomps = new float[setalpha ? 2 : 1];
            newcomps[0] = invert ? (1f-components[0]) : components[0];
            if (setalpha)
                newcomps[1] = alpha;
            return newcomps;

        } else if (newspace instanceof CMYKColorSpace && colorspace.getType()==ColorSpace.TYPE_GRAY) {
            // When 0 is dark in the gray space, the value is inverted for K. For example, gray
            // 0.25 gives K = 0.75.
            boolean invert = isGrayscale(colorspace);
            if (newcomps==null) newcomps = new float[setalpha ? 5 : 4];
            newcomps[3] = invert ? (1f-components[0]) : components[0];
            if (setalpha)
                newcomps[4] = alpha;
            return newcomps;
            
        } else if (newspace instanceof DeviceNColorSpace && newspace.getNumComponents()>=colorspace.getNumComponents()) {
            // First, see if the DeviceN componentspace includes the other
            boolean subset = false;
            if (colorspace.getType()==ColorSpace.TYPE_GRAY && isGrayscale(colorspace)) {
                if (((DeviceNColorSpace)newspace).getFallbackColorSpace().getType()==ColorSpace.TYPE_CMYK)
                    subset = true;
            }
            int ncomponents = colorspace.getNumComponents();
            int nnewcomponents = newspace.getNumComponents();
            float[] target = newcomps;
            if (target==null)
                target = new float[nnewcomponents+(setalpha ? 1 : 0)];
            
            for (int i=0;i<ncomponents;i++) {
                String name = colorspace.getName(i);
                int newi=i;
                // The search for a matching ink name starts at the same index and wraps around. It
                // stops either on a match or once it is back at index i, so every name is tried
                // once.
                do {
                    if (name.equals(newspace.getName(newi))) {
                        // Only in the gray-into-CMYK-based-DeviceN case is an ink named "Black"
                        // inverted, because there 0 means dark in the source but no ink in the
                        // target.
                        target[newi] = subset && name.equals("Black") ? (1f-components[i]) : components[i];
                        name = null;
                    } else if (++newi==nnewcomponents) {
                        newi = 0;
                    }
                } while (name!=null && newi!=i);
                // If any source component has no ink of the same name, the name-matching result is
                // dropped and the fallback path below is tried.
                if (name!=null) {
                    target = null;
                    break;
                }
            }
            // Every component was found
            if (target!=null) {
                if (setalpha)
                    target[nnewcomponents] = alpha;
                result = target;
            }
        }
        if (result==null && newspace instanceof DeviceNColorSpace) { // Try converting the obvious components
            DeviceNColorSpace space = (DeviceNColorSpace)newspace;
            if (space.isSupersetOfFallbackColorSpace() && colorspace!=space.getFallbackColorSpace()) {
                ColorSpace fallback = space.getFallbackColorSpace();
                int ncomponents = colorspace.getNumComponents();
                int nnewcomponents = newspace.getNumComponents();
                float[] target = newcomps;
                if (target==null) {
                    target = new float[nnewcomponents+(setalpha ? 1 : 0)];
                } else {
                    // A reused array is zeroed so that inks not set below end up as 0.
                    for (int i=0;i<nnewcomponents;i++)
                        target[i] = 0;
                }
                
                // Spot components are copied across directly, the rest go through the fallback space
                float[] fcomponents = components;
                if (colorspace instanceof DeviceNColorSpace) {
                    // This works on a copy, so the caller's components are not changed when spot
                    // entries are zeroed.
                    fcomponents = Arrays.copyOf(components, ncomponents);
                    DeviceNColorSpace dspace = (DeviceNColorSpace)colorspace;
                    for (int i=0;i<ncomponents;i++) {
                        if (!dspace.isProcessComponent(i)) {
                            int n = space.getNames().indexOf(dspace.getName(i));
                            if (n>=0) {
                                target[n] = fcomponents[i];
                                // A spot value that was copied straight across is zeroed so it
                                // does not also feed into the conversion to the fallback space.
                                fcomponents[i] = 0f;
                            }
                        }
                    }
                }
                float[] fallbackcomps = convert(colorspace, fcomponents, Float.NaN, fallback, null, intent);
                for (int i=0;i<fallbackcomps.length;i++)
                    target[space.getNames().indexOf(fallback.getName(i))] = fallbackcomps[i];
                if (setalpha)
                    target[nnewcomponents] = alpha;
                result = target;
            }

        }
        // A DeviceN target never goes through the colorimetric path below. If neither mapping
        // above worked, conversion fails.
        if (result==null && newspace instanceof DeviceNColorSpace) {
            throw new IllegalArgumentException("Can't convert from "+colorspace+" to "+newspace+"/"+((DeviceNColorSpace)newspace).getFallbackColorSpace()+"/"+((DeviceNColorSpace)newspace).isSupersetOfFallbackColorSpace());
        }
        if (result!=null)
            return result;

        float[] renderedColor;
        // The rendering intent is only used when the source is an ICCColorSpace. Any target other
        // than sRGB is reached through CIEXYZ.
        if (newspace.isCS_sRGB()) {
            if (colorspace instanceof ICCColorSpace)
                renderedColor = ((ICCColorSpace)colorspace).toRGB(components, intent);
            else
                renderedColor = colorspace.toRGB(components);
        } else if (colorspace instanceof ICCColorSpace) {
            renderedColor = newspace.fromCIEXYZ(((ICCColorSpace)colorspace).toCIEXYZ(components, intent));
        } else {
            renderedColor = newspace.fromCIEXYZ(colorspace.toCIEXYZ(components));
        }
        // An array passed in is not length-checked. It must hold the target's components, plus one
        // more slot when alpha is set.
        if (newcomps!=null) {
            System.arraycopy(renderedColor, 0, newcomps, 0, renderedColor.length);
            if (setalpha)
                newcomps[renderedColor.length] = alpha;
            return newcomps;
        } else if (!setalpha) {
            return renderedColor;
        } else {
            newcomps = new float[renderedColor.length+1];
            System.arraycopy(renderedColor, 0, newcomps, 0, renderedColor.length);
            newcomps[renderedColor.length] = alpha;
            return newcomps;
        }
    }
    

    /**
     * Return an array of the color components of this Color, excluding alpha.
     * The color components will be clipped to gamut.
     *
     * @param compArray An array to use to copy components into, or null to create a new one
     *
     * @return the clipped color components
     */
    @Override
    public float[] getColorComponents(float[] compArray) {
        // A null or short array is replaced, so callers must use the returned array.
        if (compArray==null || compArray.length < clampedComponents.length)
            compArray = new float[clampedComponents.length];
        System.arraycopy(clampedComponents, 0, compArray, 0, clampedComponents.length);
        return compArray;
    }

    /**
     * Return an array of the color components of this Color, including alpha.
     * The color components will be clipped to gamut.
     *
     * @param compArray An array to use to copy components into, or null to create a new one
     *
     * @return the clipped color components + alpha
     */
    @Override
    public float[] getComponents(float[] compArray) {
        if (compArray==null || compArray.length < clampedComponents.length+1)
            compArray = new float[clampedComponents.length+1];
        System.arraycopy(clampedComponents, 0, compArray, 0, clampedComponents.length);
        compArray[clampedComponents.length] = getAlpha()/255f;
        return compArray;
    }
    
    /**
     * Return an array of the unclamped color components of this Color, excluding alpha.
     * Values may be out of gamut, or even NaN.
     *
     * @param compArray An array to use to copy components into, or null to create a new one
     *
     * @return the unclamped color components
     */
    public float[] getUnclampedColorComponents(float[] compArray) {
        if (compArray==null || compArray.length < unclampedComponents.length)
            compArray = new float[unclampedComponents.length];
        System.arraycopy(unclampedComponents, 0, compArray, 0, unclampedComponents.length);
        return compArray;
    }
    
    /**
     * Returns true if any component of this color had to be clamped. Otherwise {@link #getColorComponents}
     * and {@link #getUnclampedColorComponents} will return identical values.
     */
    public boolean isClamped() {
        // This compares references, not values. clampComponents hands back the very array it was
        // given when nothing needed changing, and both constructors pass it their own fresh copy.
        // So the two fields are the same object exactly when no component was clamped, or NaN, or
        // dropped.
        return clampedComponents != unclampedComponents;
    }
    
    /**
     * Returns the <code>ColorSpace</code> that this <code>FixedColor</code> is in.
     */
    @Override
    public ColorSpace getColorSpace() {
        return colorSpace;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof FixedColor) {
            FixedColor fc = (FixedColor)other;
            if (!colorSpace.equals(fc.colorSpace))
                return false;
            // Equality uses the unclamped values with a tolerance of 0.0001. Two colors that clamp
            // to the same values but were built from different out-of-range values are therefore
            // not equal.
            for (int i=0;i<unclampedComponents.length;i++)
                if (Math.abs(unclampedComponents[i]-fc.unclampedComponents[i]) > .0001)
                    return false;
            if (getAlpha()!=fc.getAlpha())
                return false;
            if (intent!=fc.intent)
                return false;
            return true;
        }
        // Any other object is compared by Color.equals.
        return super.equals(other);
    }
  
    /**
     * Neither argument may be null. Two FixedColors use the instance equals; other colors must
     * share a ColorSpace and then match within 0.0001 per component, with alpha compared exactly.
     */
    public static boolean equals(Color c1, Color c2) {
        if (c1 instanceof FixedColor && c2 instanceof FixedColor) {
            return c1.equals(c2);
        } else if (!c1.getColorSpace().equals(c2.getColorSpace())) {
            return false;
        } else if (c1.getColorSpace().isCS_sRGB()) {
            return c1.equals(c2);
        } else {
            float[] comps1 = c1.getComponents(null);
            float[] comps2 = c2.getComponents(null);
            for (int i=0;i<comps1.length;i++)
                if (Math.abs(comps1[i]-comps2[i]) > .0001)
                    return false;
            return c1.getAlpha()==c2.getAlpha();
        }
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    
    /**
     * Return a hexadecimal CSS-style representation of this colour. If the <code>FixedColor</code>
     * is not in the sRGB <code>ColorSpace</code> then the components 
     * follow as <code>{type=xxx,"name"=nnn,...}</code>. 
     * For example, <code>"#0c0d84{type=xyz,"X"=0.143}</code>.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        int r = getRed(),g = getGreen(),b = getBlue(),a = getAlpha();

        char rdd0 = HEX_DIGITS[r>>4&0x0f], rdd = HEX_DIGITS[r&0x0f];
        char gdd0 = HEX_DIGITS[g>>4&0x0f], gdd = HEX_DIGITS[g&0x0f];
        char bdd0 = HEX_DIGITS[b>>4&0x0f], bdd = HEX_DIGITS[b&0x0f];
        char add0 = HEX_DIGITS[a>>4&0x0f], add = HEX_DIGITS[a&0x0f];

        buf.append('#');
        // The three-digit form is used when each byte has two equal nibbles. For example, 0xff,
        // 0x00, 0xcc gives "#f0c". Alpha is only written when it is not 0xff, as in "#f0c8".
        if (a==0xff) {
            if (rdd0 == rdd && gdd0 == gdd && bdd0 == bdd) {
                buf.append(rdd0); buf.append(gdd0); buf.append(bdd0);
            } else {
                buf.append(rdd0); buf.append(rdd); buf.append(gdd0); buf.append(gdd); buf.append(bdd0); buf.append(bdd);
            }
        } else {
            if (rdd0 == rdd && gdd0 == gdd && bdd0 == bdd && add0 == add) {
                buf.append(rdd0); buf.append(gdd0); buf.append(bdd0); buf.append(add0);
            } else {
                buf.append(rdd0); buf.append(rdd); buf.append(gdd0); buf.append(gdd); buf.append(bdd0); buf.append(bdd); 
                buf.append(add0); buf.append(add);
            }
        }
        if (!colorSpace.isCS_sRGB()) {
            buf.append("{");
            switch (colorSpace.getType()) {
                case ColorSpace.TYPE_RGB: buf.append("type=rgb"); break;
                case ColorSpace.TYPE_Lab: buf.append("type=lab"); break;
                case ColorSpace.TYPE_XYZ: buf.append("type=xyz"); break;
                case ColorSpace.TYPE_CMYK: buf.append("type=cmyk"); break;
                case ColorSpace.TYPE_GRAY: buf.append("type=gray"); break;
                default: buf.append("type="+colorSpace.getType()); break;
            }
            for (int i=0;i<clampedComponents.length;i++) {
                buf.append(',');
                buf.append("\"");
                buf.append(colorSpace.getName(i));
                buf.append("\"=");
                buf.append(formatComponent(clampedComponents[i], 3));
            }
            buf.append("}");
        }
        return buf.toString();
    }
    
    private static String formatComponent(float f, int maxdigits) {
        // The default locale's NumberFormat is used, so the decimal sign and grouping follow that
        // locale. In an English locale, for example, 1234.5 gives "1,234.5".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(maxdigits);
        String s = nf.format(f);
        if (s.endsWith(".0"))
            s = s.substring(0, s.length()-2);
        return s;
    }
    
    /**
     * Return true if a component value of 0 in this one-component space is dark,
     * false if it is light.
     */
    private static boolean isGrayscale(ColorSpace cspace) {
        if (cspace instanceof DeviceNColorSpace) {
            ColorSpace fallback = ((DeviceNColorSpace)cspace).getFallbackColorSpace();
            if (fallback.getNumComponents()==1)
                return isGrayscale(fallback);
            // A DeviceN built on CMYK counts 0 as no ink, so 0 is light. Any other fallback with
            // more than one component is rejected.
            switch (fallback.getType()) {
                case ColorSpace.TYPE_CMYK:
                    return false;

                default:
                    throw new IllegalArgumentException("Not a grayscale ColorSpace or a DeviceN built on Gray/CMYK");
            }
        } else if (cspace == CMYKColorSpace.BLACK0.getColorSpace()) {
            return true;
        } else {
            // For any other one-component space, 0 counts as dark when its CIEXYZ Y value is below
            // 0.5.
            return cspace.toCIEXYZ(new float[] {0f})[1] < .5;
        }
    }
    
    /**
     * For a DeviceN <code>ComponentColorModel</code> the components of this color are
     * mapped onto the inks of that model where possible.
     */
    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        // The color is re-expressed only when the DeviceN model lacks one of this color's process
        // components. Spot inks are skipped in that check.
        if (cm.getColorSpace() instanceof DeviceNColorSpace && cm instanceof ComponentColorModel) {
            ColorSpace thiscs = getColorSpace();
            DeviceNColorSpace dcs = (DeviceNColorSpace)cm.getColorSpace();
            for (int i=0;i<thiscs.getNumComponents();i++) {
                String name = thiscs.getName(i);
                if (!(thiscs instanceof DeviceNColorSpace) || ((DeviceNColorSpace)thiscs).isProcessComponent(i)) {
                    if (!dcs.getNames().contains(name)) {
                        if (dcs.isSupersetOfFallbackColorSpace()) {
                            // Spot entries stay 0 here, so only process components are converted
                            // to the fallback space.
                            float[] clamped = new float[clampedComponents.length];
                            for (int j=0;j<clampedComponents.length;j++) {
                                if (!(thiscs instanceof DeviceNColorSpace) || ((DeviceNColorSpace)thiscs).isProcessComponent(j))
                                    clamped[j] = clampedComponents[j];
                            }
                            float[] fallbackcomps = convert(thiscs, clamped, Float.NaN, dcs.getFallbackColorSpace(), null, INTENT_PERCEPTUAL);
                            DeviceNColorSpace.Builder builder = new DeviceNColorSpace.Builder(dcs.getFallbackColorSpace());
                            for (int j=0;j<thiscs.getNumComponents();j++) {
                                if (thiscs instanceof DeviceNColorSpace && !((DeviceNColorSpace)thiscs).isProcessComponent(j)) {
                                    builder.addInk((SpotColorSpace)((DeviceNColorSpace)thiscs).getComponentColorSpace(j).remap(builder.getColorSpace()));
                                }
                            }
                            dcs = builder.create();
                            // Arrays.copyOf pads the fallback values with zeros up to the new
                            // space's component count.
                            FixedColor fc = new FixedColor(dcs,
                                Arrays.copyOf(fallbackcomps, dcs.getNumComponents()), 
                                getAlpha()/255f);
                            return fc.createContext(cm, deviceBounds, userBounds, xform, hints);
                        }
                        return toColorSpace(dcs).createContext(cm, deviceBounds, userBounds, xform, hints);
                    }
                }
            }
            // A gray color whose dark end is opposite to the model's is switched to CMYK, so it is
            // written as K through the gray-to-CMYK conversion.
            if (thiscs.getType()==ColorSpace.TYPE_GRAY
             && isGrayscale(thiscs)!=isGrayscale(dcs)) {
                thiscs = CMYKColorSpace.getInstance();
            }
            // The model is rebuilt on this color's own space, so each pixel holds this color's
            // components as they are.
            cm = new ComponentColorModel(thiscs, 
                cm.hasAlpha(), cm.isAlphaPremultiplied(), cm.getTransparency(), cm.getTransferType());
        }
        final ColorModel fColorModel = cm;
        // For an sRGB model, Color's own paint context is enough.
        if (fColorModel.getColorSpace().isCS_sRGB()) return super.createContext(fColorModel, deviceBounds, userBounds, xform, hints);
        
        return new PaintContext() {
            private WritableRaster raster;

            @Override
            public void dispose() {
                raster = null;
            }

            @Override
            public ColorModel getColorModel() {
                return fColorModel;
            }

            @Override
            public synchronized Raster getRaster(int x1, int y1, int w, int h) {
                // The raster is reused while its size and band count still match
                if (raster!=null && (raster.getWidth()!=w || raster.getHeight()!=h || raster.getNumBands()!=fColorModel.getNumComponents()))
                    raster = null;

                // The color is uniform, so the raster is filled once and the same one is returned
                // for any x1, y1 of the same size.
                if (raster==null) {
                    raster = fColorModel.createCompatibleWritableRaster(w,h);
                    float[] components = getComponents(fColorModel.getColorSpace(), null);
                    int[] unnormalized = fColorModel.getUnnormalizedComponents(components, 0, null, 0);
                    for (int y=0;y<h;y++)
                        for (int x=0;x<w;x++)
                            raster.setPixel(x,y, unnormalized);
                }
                return raster;
            }
        };
    }

}
