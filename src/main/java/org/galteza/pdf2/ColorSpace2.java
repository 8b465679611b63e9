package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A colour space as it stands in a PDF: a device name such as /DeviceRGB, or an array such as
 * [/ICCBased stream] or [/Indexed base hival lookup]. It is made from a java.awt ColorSpace with
 * {@link #fromColorSpace}, or read from a document with {@link #fromObject}, and gives the
 * java.awt ColorSpace it stands for with {@link #getColorSpace}.
 */
class ColorSpace2 extends PdfObject {

    /** DeviceGray */
    static final ColorSpace2 GRAY = new ColorSpace2("DeviceGray", 1);
    /** DeviceRGB */
    static final ColorSpace2 RGB = new ColorSpace2("DeviceRGB", 3);
    /** DeviceCMYK */
    static final ColorSpace2 CMYK = new ColorSpace2("DeviceCMYK", 4);
    /**
     * The calibrated RGB space (an approximation of sRGB) that a canvas declares as its
     * DefaultRGB resource, so the device RGB colours on it are taken as sRGB
     */
    static final ColorSpace2 DEFAULT = new ColorSpace2((CalRGBColorSpace)getNamedSpace("calrgb"));

    private PdfObject definition;       // a PdfName or a PdfArray
    private ColorSpace2 base;           // the base of an Indexed space
    private final int numComponents;
    private final ColorSpace origin;    // the space this was made from, if any: what equals compares

    private ColorSpace2(String device, int numComponents) {
        this.definition = PdfName.valueOf(device);
        this.numComponents = numComponents;
        this.origin = null;
    }

    private ColorSpace2(PdfArray definition, int numComponents, ColorSpace colorSpace) {
        this.definition = definition;
        this.numComponents = numComponents;
        this.origin = colorSpace;
    }

    private ColorSpace2(CalRGBColorSpace cs) {
        this(calRGB(cs.getWhitePoint(), cs.getGamma(), cs.getMatrix()), 3, cs);
    }

    /**
     * A CalRGB space from the chromaticities of its white point and primaries and one gamma,
     * as a PNG image gives them (cHRM and gAMA)
     */
    ColorSpace2(float xwhite, float ywhite, float xred, float yred, float xgreen, float ygreen, float xblue, float yblue, float gamma) {
        this(fromChromaticities(xwhite, ywhite, xred, yred, xgreen, ygreen, xblue, yblue, gamma));
    }

    /**
     * An Indexed space
     * @param lookup the palette, one entry of base.getNumComponents() bytes per colour
     * @param off the offset of the palette in lookup
     * @param count the number of colours the palette holds
     * @param size the number of colours the space has: entries past count are black
     * @param base the space of the palette entries
     */
    ColorSpace2(byte[] lookup, int off, int count, int size, ColorSpace2 base) {
        this(new PdfArray(4), 1, null);
        int n = base.getNumComponents();
        byte[] table = new byte[size * n];
        System.arraycopy(lookup, off, table, 0, Math.min(count, size) * n);
        PdfArray a = (PdfArray)definition;
        a.add(PdfName.valueOf("Indexed"));
        a.add(base);
        a.add(PdfNumber.valueOf(size - 1));
        a.add(new PDFString(table));
        this.base = base;
    }

    private static CalRGBColorSpace fromChromaticities(float xw, float yw, float xr, float yr, float xg, float yg, float xb, float yb, float gamma) {
        float[] white = { xw / yw, 1, (1 - xw - yw) / yw };
        // Each primary as XYZ with Y=1, in the rows of a row-vector matrix
        float[] m = {
            xr / yr, 1, (1 - xr - yr) / yr,
            xg / yg, 1, (1 - xg - yg) / yg,
            xb / yb, 1, (1 - xb - yb) / yb
        };
        // Scaled so that R=G=B=1 gives the white point
        float[] s = CIEXYZConverter.transform(white, CIEXYZConverter.invert(m));
        for (int i = 0; i < 9; i++) m[i] *= s[i / 3];
        return new CalRGBColorSpace(white, null, m, new float[] { gamma, gamma, gamma });
    }

    private static PdfArray calRGB(float[] white, float[] gamma, float[] matrix) {
        TypedDictionary d = new TypedDictionary();
        d.put("WhitePoint", new PdfArray(white));
        d.put("Gamma", new PdfArray(gamma));
        d.put("Matrix", new PdfArray(matrix));
        PdfArray a = new PdfArray(2);
        a.add(PdfName.valueOf("CalRGB"));
        a.add(d);
        return a;
    }

    //-------------------------------------------------------------------------------------
    // Statics

    /**
     * Return a named java.awt ColorSpace: "calrgb" (a CalRGB space close to sRGB, with a 2.2
     * gamma), "srgb", "gray", "cmyk" or "lab"; null for any other name.
     */
    static ColorSpace getNamedSpace(String name) {
        if ("calrgb".equals(name)) {
            synchronized (ColorSpace2.class) {
                if (calrgb == null) {
                    calrgb = new CalRGBColorSpace(new float[] { 0.9505f, 1f, 1.089f }, null,
                        new float[] { 0.4124f, 0.2126f, 0.0193f, 0.3576f, 0.7152f, 0.1192f, 0.1805f, 0.0722f, 0.9505f },
                        new float[] { 2.2f, 2.2f, 2.2f });
                }
                return calrgb;
            }
        } else if ("srgb".equals(name)) {
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        } else if ("gray".equals(name)) {
            return GrayColorSpaces.getGray();
        } else if ("cmyk".equals(name)) {
            return CMYKColorSpace.getInstance();
        } else if ("lab".equals(name)) {
            return LabColorSpace.getInstance();
        }
        return null;
    }

    private static CalRGBColorSpace calrgb;

    /**
     * Return true if a component value of 0 is dark in the space (RGB, a grey that is black at
     * 0, Lab, CIEXYZ), false if it means no ink (CMYK, DeviceN and Separation spaces, a grey that
     * is white at 0)
     */
    static boolean isAdditive(ColorSpace cs) {
        if (cs instanceof DeviceNColorSpace) return false;
        switch (cs.getType()) {
            case ColorSpace.TYPE_RGB:
            case ColorSpace.TYPE_Lab:
            case ColorSpace.TYPE_XYZ:
                return true;
            case ColorSpace.TYPE_GRAY:
                return cs.toRGB(new float[] { 0 })[0] < 0.5f;
            default:
                return false;
        }
    }

    /**
     * Return the PDF colour space for a java.awt ColorSpace, or null for null
     * @throws IllegalArgumentException if the space can't be written to a PDF
     */
    static ColorSpace2 fromColorSpace(ColorSpace cs) {
        if (cs == null) {
            return null;
        } else if (cs.isCS_sRGB()) {
            return RGB;
        } else if (cs instanceof CMYKColorSpace) {
            return CMYK;
        } else if (cs == GrayColorSpaces.getGray() || cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) {
            return GRAY;
        } else if (cs instanceof CalRGBColorSpace) {
            return new ColorSpace2((CalRGBColorSpace)cs);
        } else if (cs instanceof LabColorSpace) {
            LabColorSpace lab = (LabColorSpace)cs;
            TypedDictionary d = new TypedDictionary();
            d.put("WhitePoint", new PdfArray(lab.getWhitePoint()));
            d.put("BlackPoint", new PdfArray(lab.getBlackPoint()));
            d.put("Range", new PdfArray(lab.getRange()));
            PdfArray a = new PdfArray(2);
            a.add(PdfName.valueOf("Lab"));
            a.add(d);
            return new ColorSpace2(a, 3, cs);
        } else if (cs instanceof ICCColorSpace || cs instanceof ICC_ColorSpace) {
            byte[] data = cs instanceof ICCColorSpace ? ((ICCColorSpace)cs).getProfileData() : ((ICC_ColorSpace)cs).getProfile().getData();
            PDFStream s = new PDFStream();
            s.put("N", PdfNumber.valueOf(cs.getNumComponents()));
            s.setData(data);
            PdfArray a = new PdfArray(2);
            a.add(PdfName.valueOf("ICCBased"));
            a.add(s);
            return new ColorSpace2(a, cs.getNumComponents(), cs);
        } else if (cs instanceof IndexedColorSpace) {
            IndexedColorSpace ix = (IndexedColorSpace)cs;
            byte[] lookup = ix.getLookup();
            ColorSpace2 base = fromColorSpace(ix.getBaseSpace());
            int size = ix.getHival();
            return new ColorSpace2(lookup, 0, size, size, base);
        } else if (cs instanceof DeviceNColorSpace) {
            DeviceNColorSpace dn = (DeviceNColorSpace)cs;
            if (dn.needsFallback()) {
                throw new IllegalArgumentException("Can't write " + cs + ", it has no tint transform");
            }
            PdfArray a = new PdfArray(5);
            if (cs.getNumComponents() == 1) {
                a.add(PdfName.valueOf("Separation"));
                a.add(PdfName.valueOf(cs.getName(0)));
            } else {
                a.add(PdfName.valueOf("DeviceN"));
                PdfArray names = new PdfArray(cs.getNumComponents());
                for (String s : dn.getNames()) names.add(PdfName.valueOf(s));
                a.add(names);
            }
            a.add(fromColorSpace(dn.getFallbackColorSpace()));
            TypedDictionary fn = dn.getTintTransform().getDictionary();
            if (fn == null) {
                fn = tintDictionary(dn);
            }
            a.add(fn);
            if (dn.getAttributes() != null) a.add(dn.getAttributes());
            return new ColorSpace2(a, cs.getNumComponents(), cs);
        }
        switch (cs.getNumComponents()) {
            case 1: return GRAY;
            case 3: return RGB;
            case 4: return CMYK;
            default: throw new IllegalArgumentException("Can't write ColorSpace " + cs);
        }
    }

    // A type 2 function from no ink to full ink, for a one-ink space whose transform came from
    // no dictionary
    private static TypedDictionary tintDictionary(DeviceNColorSpace dn) {
        if (dn.getNumComponents() != 1) throw new IllegalArgumentException("Can't write " + dn + ", its tint transform has no dictionary");
        TypedDictionary fn = new TypedDictionary();
        fn.put("FunctionType", PdfNumber.valueOf(2));
        fn.put("Domain", new PdfArray(new float[] { 0, 1 }));
        fn.put("C0", new PdfArray(dn.toFallback(new float[] { 0 })));
        fn.put("C1", new PdfArray(dn.toFallback(new float[] { 1 })));
        fn.put("N", PdfNumber.valueOf(1));
        return fn;
    }

    /**
     * Read a colour space from a PDF object: a device name or an array
     * @throws IllegalArgumentException if it is not a colour space
     */
    static ColorSpace2 fromObject(PdfObject o) {
        if (o instanceof ColorSpace2) return (ColorSpace2)o;
        if (o instanceof PdfName) {
            String n = ((PdfName)o).getName();
            if (n.equals("DeviceGray") || n.equals("G")) return GRAY;
            if (n.equals("DeviceRGB") || n.equals("RGB")) return RGB;
            if (n.equals("DeviceCMYK") || n.equals("CMYK")) return CMYK;
            throw new IllegalArgumentException("Unknown ColorSpace /" + n);
        }
        if (!(o instanceof PdfArray) || ((PdfArray)o).length() < 1 || !(((PdfArray)o).getResolved(0) instanceof PdfName)) {
            throw new IllegalArgumentException("Not a ColorSpace: " + o);
        }
        PdfArray a = (PdfArray)o;
        String type = a.getNameAt(0).getName();
        if (a.length() == 1) return fromObject(a.getNameAt(0));
        int n;
        ColorSpace2 base = null;
        if (type.equals("CalGray") || type.equals("Separation")) {
            n = 1;
        } else if (type.equals("CalRGB") || type.equals("Lab")) {
            n = 3;
        } else if (type.equals("ICCBased")) {
            n = a.getTypedAt(1).getNumber("N").intValue();
        } else if (type.equals("DeviceN")) {
            n = a.getArray(1).length();
        } else if (type.equals("Indexed") || type.equals("I")) {
            n = 1;
            base = fromObject(a.getResolved(1));
        } else {
            throw new IllegalArgumentException("Unknown ColorSpace /" + type);
        }
        ColorSpace2 c = new ColorSpace2(a, n, null);
        c.base = base;
        return c;
    }

    //-------------------------------------------------------------------------------------
    // The space

    /**
     * Return the number of components of a colour in this space (1 for an Indexed space)
     */
    int getNumComponents() {
        return numComponents;
    }

    /**
     * Return the array that defines this space, or null for a device space
     */
    PdfArray getDefinition() {
        return definition instanceof PdfArray ? (PdfArray)definition : null;
    }

    private String getFamily() {
        return definition instanceof PdfName ? ((PdfName)definition).getName() : ((PdfArray)definition).getNameAt(0).getName();
    }

    boolean isIndexed() {
        return base != null;
    }

    /** Return the base of an Indexed space, or null */
    ColorSpace2 getBase() {
        return base;
    }

    /** Set the base of an Indexed space */
    void setBase(ColorSpace2 base) {
        if (!isIndexed()) throw new IllegalStateException("Not an Indexed ColorSpace");
        if (base.getNumComponents() != this.base.getNumComponents()) {
            throw new IllegalArgumentException("Base has " + base.getNumComponents() + " components, not " + this.base.getNumComponents());
        }
        this.base = base;
        ((PdfArray)definition).set(1, base);
    }

    /** Return true for a Separation or DeviceN space, whose array gives an alternate space */
    boolean hasAlternate() {
        String f = getFamily();
        return f.equals("Separation") || f.equals("DeviceN");
    }

    /** Return true for a CalGray, CalRGB, Lab or ICCBased space */
    boolean isDeviceIndependent() {
        String f = getFamily();
        return f.equals("CalGray") || f.equals("CalRGB") || f.equals("Lab") || f.equals("ICCBased");
    }

    /**
     * Turn a device independent space into the device space with the same number of
     * components, in place. Lab spaces are left as they are.
     */
    void toDevice() {
        if (isDeviceIndependent() && !getFamily().equals("Lab")) {
            switch (numComponents) {
                case 1: definition = GRAY.definition; break;
                case 3: definition = RGB.definition; break;
                case 4: definition = CMYK.definition; break;
                default:
            }
        }
    }

    private byte[] getLookup() {
        PdfObject o = ((PdfArray)definition).getResolved(3);
        if (o instanceof PDFString) return ((PDFString)o).getBytes();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ((PDFStream)o).getInputStream();
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    private int palette(int index, int component) {
        byte[] lookup = getLookup();
        int i = index * base.getNumComponents() + component;
        return i < lookup.length ? lookup[i] & 0xff : 0;
    }

    private int getHival() {
        return ((PdfArray)definition).getNumber(2).intValue();
    }

    /**
     * Return true if a 1-bit image in this space is a DeviceGray image: DeviceGray itself, or an
     * Indexed space over DeviceGray or DeviceRGB whose colour 0 is black and colour 1 white
     */
    boolean isGrayEquivalent() {
        if (this == GRAY) return true;
        if (!isIndexed() || (base != GRAY && base != RGB) || getHival() < 1) return false;
        for (int c = 0; c < base.getNumComponents(); c++) {
            if (palette(0, c) != 0 || palette(1, c) != 255) return false;
        }
        return true;
    }

    /**
     * Return true if this is an Indexed space over DeviceGray or DeviceRGB with two colours,
     * white then black: a DeviceGray image with its values inverted
     */
    boolean isInvertedGray() {
        if (!isIndexed() || (base != GRAY && base != RGB) || getHival() != 1) return false;
        for (int c = 0; c < base.getNumComponents(); c++) {
            if (palette(0, c) != 255 || palette(1, c) != 0) return false;
        }
        return true;
    }

    /**
     * Release the data held by this space: the profile data of an ICCBased space once written
     */
    void release() {
        if (definition instanceof PdfArray && getFamily().equals("ICCBased") && ((PdfArray)definition).getResolved(1) instanceof PDFStream) {
            ((PDFStream)((PdfArray)definition).getResolved(1)).releaseData();
        }
    }

    //-------------------------------------------------------------------------------------
    // PdfObject

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        definition.write(xref, out, eh, objnum, gen);
    }

    @Override
    boolean canContain(PdfObject previous) {
        return definition.canContain(previous);
    }

    @Override
    boolean isImmutable() {
        return this == GRAY || this == RGB || this == CMYK || this == DEFAULT;
    }

    @Override
    Iterator<PdfObject> iterator() {
        return definition instanceof PdfArray ? Collections.singletonList(definition).iterator() : Collections.<PdfObject>emptyIterator();
    }

    @Override
    PdfObject shallowCopy() {
        return isImmutable() ? this : super.shallowCopy();
    }

    @Override
    PdfObject deepCopy(IdentityHashMap<Object, Object> copied) {
        if (isImmutable()) return this;
        Object o = copied.get(this);
        if (o != null) return (PdfObject)o;
        ColorSpace2 c = (ColorSpace2)super.shallowCopy();
        copied.put(this, c);
        c.definition = definition.deepCopy(copied);
        if (base != null) c.base = (ColorSpace2)base.deepCopy(copied);
        return c;
    }

    @Override
    String getTypeName() {
        return "colorspace";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ColorSpace2)) return false;
        ColorSpace2 c = (ColorSpace2)o;
        if (isIndexed() || c.isIndexed()) {
            return isIndexed() && c.isIndexed() && base.equals(c.base) && getHival() == c.getHival() && Arrays.equals(getLookup(), c.getLookup());
        }
        return origin != null && origin.equals(c.origin);
    }

    @Override
    public int hashCode() {
        return isIndexed() ? base.hashCode() ^ Arrays.hashCode(getLookup()) : origin != null ? origin.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return definition.toString();
    }
}
