package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.galteza.util.FixedColor;

/**
 * A ColorSpace of named inks (colorants), each component the amount of one ink from 0 (none)
 * to 1 (full). It converts to a fallback ColorSpace in one of two ways: through a tint
 * transform function, as a PDF DeviceN or Separation space read from a document does, or ink
 * by ink, as one made with a {@link Builder} does. In the second kind an ink named after a
 * component of the fallback space (such as "Cyan" over CMYK) is a <i>process</i> component and
 * maps straight onto that component; the other (spot) inks are mixed in through their own
 * {@link SpotColorSpace}.
 */
public class DeviceNColorSpace extends ColorSpace {

    private final String[] names;
    private final ColorSpace fallback;
    private final PDFFunction tint;
    private final SpotColorSpace[] inks;
    private final TypedDictionary attributes;
    private final int[] processIndex;   // for each component, the fallback component it is, or -1
    private final boolean superset;

    /**
     * Create a DeviceN space
     * @param names the ink names
     * @param fallback the fallback (alternate) space
     * @param tint the tint transform from the inks to the fallback space, or null if inks is given
     * @param inks the SpotColorSpace of each ink, used when tint is null
     * @param attributes the attributes dictionary of a PDF DeviceN space, or null
     */
    DeviceNColorSpace(String[] names, ColorSpace fallback, PDFFunction tint, SpotColorSpace[] inks, TypedDictionary attributes) {
        super(typeFor(names, fallback), names.length);
        if (tint == null && inks == null) throw new IllegalArgumentException("No tint transform");
        this.names = names.clone();
        this.fallback = fallback;
        this.tint = tint;
        this.inks = inks == null ? null : inks.clone();
        this.attributes = attributes;
        this.processIndex = new int[names.length];
        boolean[] found = new boolean[fallback.getNumComponents()];
        for (int i = 0; i < names.length; i++) {
            processIndex[i] = -1;
            for (int j = 0; j < found.length; j++) {
                if (names[i].equals(fallback.getName(j))) {
                    processIndex[i] = j;
                    found[j] = true;
                }
            }
        }
        boolean all = true;
        for (boolean b : found) all &= b;
        this.superset = all;
    }

    private static int typeFor(String[] names, ColorSpace fallback) {
        if (names.length == fallback.getNumComponents()) {
            List<String> l = Arrays.asList(names);
            boolean same = true;
            for (int i = 0; i < names.length; i++) same &= l.contains(fallback.getName(i));
            if (same) return fallback.getType();
        }
        // A single ink is grey-like only over a grey space or as the black of CMYK: any other ink
        // converted to CMYK as grey would land in the black component
        if (names.length == 1) {
            boolean black = fallback.getType() == ColorSpace.TYPE_CMYK && names[0].equals("Black");
            return fallback.getNumComponents() == 1 || black ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_2CLR;
        }
        return Math.min(ColorSpace.TYPE_2CLR + names.length - 2, ColorSpace.TYPE_FCLR);
    }

    /**
     * Return the ColorSpace the inks convert to
     */
    public ColorSpace getFallbackColorSpace() {
        return fallback;
    }

    /**
     * Return the ink names, in component order
     */
    public List<String> getNames() {
        return Collections.unmodifiableList(Arrays.asList(names));
    }

    @Override
    public String getName(int i) {
        return names[i];
    }

    /**
     * Return true if the component is named after a component of the fallback space
     */
    public boolean isProcessComponent(int i) {
        return processIndex[i] >= 0;
    }

    /**
     * Return true if every component of the fallback space is a component of this space
     */
    public boolean isSupersetOfFallbackColorSpace() {
        return superset;
    }

    /**
     * Return true if colours in this space must be converted to the fallback space before they
     * can be written out as they are: true for a space made with a {@link Builder}, which has
     * no tint transform to write.
     */
    public boolean needsFallback() {
        return tint == null;
    }

    /**
     * Return the tint transform, or null if this space was made with a {@link Builder}
     */
    PDFFunction getTintTransform() {
        return tint;
    }

    /**
     * Return the attributes dictionary given when this space was made, or null
     */
    TypedDictionary getAttributes() {
        return attributes;
    }

    /**
     * Return the SpotColorSpace of one component
     */
    public SpotColorSpace getComponentColorSpace(int index) {
        if (inks != null) return inks[index];
        if (names.length == 1 && this instanceof SpotColorSpace) return (SpotColorSpace)this;
        final int n = names.length;
        PDFFunction single = new PDFFunction(null, new float[] { 0, 1 }, null) {
            float[] compute(float[] in) {
                float[] all = new float[n];
                all[index] = in[0];
                return tint.evaluate(all);
            }
        };
        return new SpotColorSpace(names[index], fallback, single);
    }

    private static boolean additive(ColorSpace cs) {
        return cs.getType() == ColorSpace.TYPE_RGB || (cs.getType() == ColorSpace.TYPE_GRAY && cs.toRGB(new float[] { 0 })[0] < 0.5f);
    }

    /**
     * Convert components of this space to the fallback space
     */
    public float[] toFallback(float[] comps) {
        if (tint != null) return tint.evaluate(comps);
        boolean add = additive(fallback);
        float[] out = new float[fallback.getNumComponents()];
        // An ink missing from the fallback's process components leaves that component at "no ink"
        if (add) Arrays.fill(out, 1f);
        for (int i = 0; i < names.length; i++) {
            if (processIndex[i] >= 0) out[processIndex[i]] = comps[i];
        }
        for (int i = 0; i < names.length; i++) {
            if (processIndex[i] < 0 && comps[i] > 0) {
                float[] t = inks[i].toFallback(new float[] { comps[i] });
                for (int j = 0; j < out.length; j++) {
                    // Additive spaces filter the light; subtractive ones add the ink coverage
                    out[j] = add ? out[j] * t[j] : 1 - (1 - out[j]) * (1 - t[j]);
                }
            }
        }
        return out;
    }

    @Override
    public float[] toRGB(float[] comps) {
        return fallback.toRGB(toFallback(comps));
    }

    @Override
    public float[] toCIEXYZ(float[] comps) {
        return fallback.toCIEXYZ(toFallback(comps));
    }

    /**
     * Convert from sRGB. Where every fallback component is an ink of this space the fallback
     * components are used and spot inks are left at 0; a single ink gets the intensity that comes
     * closest along the line from no ink to full ink.
     */
    @Override
    public float[] fromRGB(float[] rgb) {
        float[] out = new float[names.length];
        if (superset) {
            float[] f = fallback.fromRGB(rgb);
            for (int i = 0; i < names.length; i++) {
                if (processIndex[i] >= 0) out[i] = f[processIndex[i]];
            }
        } else if (names.length == 1) {
            float[] a = toRGB(new float[] { 0 }), b = toRGB(new float[] { 1 });
            float num = 0, den = 0;
            for (int j = 0; j < 3; j++) {
                num += (rgb[j] - a[j]) * (b[j] - a[j]);
                den += (b[j] - a[j]) * (b[j] - a[j]);
            }
            out[0] = den == 0 ? 0 : PDFFunction.clip(num / den, 0, 1);
        }
        return out;
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(CIEXYZConverter.xyzToRgb(xyz));
    }

    /**
     * Return this space with every ink converted to another fallback space
     */
    public DeviceNColorSpace remap(ColorSpace newFallback) {
        if (this instanceof SpotColorSpace) {
            Color full = new FixedColor(fallback, toFallback(new float[] { 1 }), 1f);
            return new SpotColorSpace(names[0], new FixedColor(newFallback, full.getColorComponents(newFallback, null), 1f), false);
        }
        Builder b = new Builder();
        b.setColorSpace(newFallback);
        for (int i = 0; i < names.length; i++) {
            b.addInk((SpotColorSpace)getComponentColorSpace(i).remap(newFallback));
        }
        return b.create();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DeviceNColorSpace) || o.getClass() != getClass()) return false;
        DeviceNColorSpace d = (DeviceNColorSpace)o;
        if (!Arrays.equals(names, d.names) || !fallback.equals(d.fallback) || (tint == null) != (d.tint == null)) return false;
        if (tint == null) return Arrays.equals(inks, d.inks);
        // Spaces with a tint transform are equal if it gives the same colours for no ink and full ink
        float[] none = new float[names.length], full = new float[names.length];
        Arrays.fill(full, 1f);
        return Arrays.equals(toFallback(none), d.toFallback(none)) && Arrays.equals(toFallback(full), d.toFallback(full));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(names) ^ fallback.hashCode();
    }

    @Override
    public String toString() {
        return (names.length == 1 ? "Separation" : "DeviceN") + Arrays.toString(names) + "/" + fallback;
    }

    /**
     * Builds a DeviceNColorSpace ink by ink over a fallback space.
     */
    public static class Builder {
        private ColorSpace colorSpace;
        private final List<SpotColorSpace> inks = new ArrayList<SpotColorSpace>();

        /**
         * Create a Builder with no fallback space and no inks
         */
        public Builder() {
        }

        /**
         * Create a Builder over the fallback space, with one process ink for each of its
         * components
         */
        public Builder(ColorSpace colorSpace) {
            setColorSpace(colorSpace);
            for (int i = 0; i < colorSpace.getNumComponents(); i++) {
                float[] c = new float[colorSpace.getNumComponents()];
                c[i] = 1;
                addInk(new SpotColorSpace(colorSpace.getName(i), new FixedColor(colorSpace, c, 1f)));
            }
        }

        /**
         * Set the fallback space
         */
        public void setColorSpace(ColorSpace colorSpace) {
            this.colorSpace = colorSpace;
        }

        /**
         * Return the fallback space
         */
        public ColorSpace getColorSpace() {
            return colorSpace;
        }

        /**
         * Add an ink
         * @throws IllegalArgumentException if an ink of that name was added already
         */
        public void addInk(SpotColorSpace ink) {
            for (SpotColorSpace s : inks) {
                if (s.getName().equals(ink.getName())) throw new IllegalArgumentException("Ink \"" + ink.getName() + "\" already added");
            }
            inks.add(ink);
        }

        /**
         * Create the space
         * @throws IllegalStateException if no fallback space or no ink was given
         */
        public DeviceNColorSpace create() {
            if (colorSpace == null || inks.isEmpty()) throw new IllegalStateException("No fallback ColorSpace or no inks");
            String[] names = new String[inks.size()];
            for (int i = 0; i < names.length; i++) names[i] = inks.get(i).getName();
            return new DeviceNColorSpace(names, colorSpace, null, inks.toArray(new SpotColorSpace[0]), null);
        }
    }
}
