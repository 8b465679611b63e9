package org.galteza.pdf2;

/**
 * A PDF function, such as the tint transform of a Separation or DeviceN colour space: it maps
 * m input values onto n output values. Exponential (type 2) and stitching (type 3) functions
 * are read by {@link #fromDictionary}; sampled (type 0) and PostScript calculator (type 4)
 * functions are not supported.
 */
public abstract class PDFFunction {

    private final TypedDictionary dictionary;
    private final float[] domain, range;

    PDFFunction(TypedDictionary dictionary, float[] domain, float[] range) {
        this.dictionary = dictionary;
        this.domain = domain;
        this.range = range;
    }

    /**
     * Read a function from its dictionary
     * @throws IllegalArgumentException if the dictionary is no function this class supports
     */
    public static PDFFunction fromDictionary(TypedDictionary dict) {
        PdfNumber type = dict.getNumber("FunctionType");
        if (type == null) throw new IllegalArgumentException("No FunctionType");
        float[] domain = floats(dict.getArray("Domain"));
        float[] range = floats(dict.getArray("Range"));
        if (domain == null) throw new IllegalArgumentException("No Domain");
        switch (type.intValue()) {
            case 2: {
                float[] c0 = floats(dict.getArray("C0"));
                float[] c1 = floats(dict.getArray("C1"));
                PdfNumber n = dict.getNumber("N");
                if (n == null) throw new IllegalArgumentException("No N in type 2 function");
                return new Exponential(dict, domain, range, c0 == null ? new float[] { 0 } : c0, c1 == null ? new float[] { 1 } : c1, n.floatValue());
            }
            case 3: {
                PdfArray fa = dict.getArray("Functions");
                if (fa == null) throw new IllegalArgumentException("No Functions in type 3 function");
                PDFFunction[] functions = new PDFFunction[fa.length()];
                for (int i = 0; i < functions.length; i++) {
                    functions[i] = fromDictionary(fa.getDictionary(i));
                }
                float[] bounds = floats(dict.getArray("Bounds"));
                float[] encode = floats(dict.getArray("Encode"));
                if (bounds == null || encode == null || bounds.length != functions.length - 1 || encode.length != functions.length * 2)
                    throw new IllegalArgumentException("Bad Bounds or Encode in type 3 function");
                return new Stitching(dict, domain, range, functions, bounds, encode);
            }
            default:
                throw new IllegalArgumentException("Unsupported FunctionType " + type.intValue());
        }
    }

    private static float[] floats(PdfArray a) {
        if (a == null) return null;
        float[] f = new float[a.length()];
        for (int i = 0; i < f.length; i++) f[i] = a.getNumber(i).floatValue();
        return f;
    }

    /**
     * Return the dictionary this function was read from
     */
    TypedDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Return the number of input values
     */
    public int getNumInputs() {
        return domain.length / 2;
    }

    /**
     * Evaluate the function. Inputs are clipped to the Domain and outputs to the Range, if any.
     */
    public float[] evaluate(float[] in) {
        float[] x = new float[getNumInputs()];
        for (int i = 0; i < x.length; i++) {
            x[i] = clip(in[i], domain[i * 2], domain[i * 2 + 1]);
        }
        float[] out = compute(x);
        if (range != null) {
            for (int i = 0; i < out.length && i * 2 + 1 < range.length; i++) {
                out[i] = clip(out[i], range[i * 2], range[i * 2 + 1]);
            }
        }
        return out;
    }

    abstract float[] compute(float[] in);

    static float clip(float v, float min, float max) {
        return v < min ? min : v > max ? max : v;
    }

    /**
     * Type 2: C0 + x^N &times; (C1 - C0)
     */
    private static class Exponential extends PDFFunction {
        private final float[] c0, c1;
        private final float n;

        Exponential(TypedDictionary dict, float[] domain, float[] range, float[] c0, float[] c1, float n) {
            super(dict, domain, range);
            if (c0.length != c1.length) throw new IllegalArgumentException("C0 and C1 differ in length");
            this.c0 = c0;
            this.c1 = c1;
            this.n = n;
        }

        float[] compute(float[] in) {
            float xn = n == 1 ? in[0] : (float)Math.pow(in[0], n);
            float[] out = new float[c0.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = c0[i] + xn * (c1[i] - c0[i]);
            }
            return out;
        }
    }

    /**
     * Type 3: one of several functions, chosen by Bounds, with its input mapped by Encode
     */
    private static class Stitching extends PDFFunction {
        private final PDFFunction[] functions;
        private final float[] bounds, encode, domain;

        Stitching(TypedDictionary dict, float[] domain, float[] range, PDFFunction[] functions, float[] bounds, float[] encode) {
            super(dict, domain, range);
            this.functions = functions;
            this.bounds = bounds;
            this.encode = encode;
            this.domain = domain;
        }

        float[] compute(float[] in) {
            float x = in[0];
            int k = 0;
            while (k < bounds.length && x >= bounds[k]) k++;
            float lo = k == 0 ? domain[0] : bounds[k - 1];
            float hi = k == bounds.length ? domain[1] : bounds[k];
            float e0 = encode[k * 2], e1 = encode[k * 2 + 1];
            float t = hi == lo ? e0 : e0 + (x - lo) * (e1 - e0) / (hi - lo);
            return functions[k].evaluate(new float[] { t });
        }
    }
}
