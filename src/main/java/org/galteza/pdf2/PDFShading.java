package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;

/**
 * A shading pattern: a Paint that blends smoothly between colours. A canvas sets it as the
 * fill or stroke colour through the Pattern colour space.
 */
final class PDFShading extends TypedDictionary {

    private PDFShading() {
        super("Pattern");
        put("PatternType", PdfNumber.valueOf(2));
    }

    /**
     * Return an axial shading that blends from the first colour of the GradientPaint at its
     * first point to the second colour at its second point, extended beyond both ends with
     * the end colours. A cyclic gradient is drawn as an acyclic one. Colours in different
     * colour spaces, or in one that can't be written, are blended in sRGB; alpha is ignored.
     */
    static PDFShading fromGradient(GradientPaint paint) {
        Color c1 = paint.getColor1(), c2 = paint.getColor2();
        ColorSpace cs = c1.getColorSpace();
        ColorSpace2 pdfcs = null;
        if (cs == c2.getColorSpace()) {
            try {
                pdfcs = ColorSpace2.fromColorSpace(cs);
            } catch (IllegalArgumentException e) {
                // a space that can't be written, such as DeviceN with no tint transform
            }
        }
        if (pdfcs == null) {
            cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            pdfcs = ColorSpace2.RGB;
        }
        Point2D p1 = paint.getPoint1(), p2 = paint.getPoint2();

        TypedDictionary function = new TypedDictionary();
        function.put("FunctionType", PdfNumber.valueOf(2));
        function.put("Domain", new PdfArray(new float[] { 0, 1 }));
        function.put("C0", new PdfArray(c1.getColorComponents(cs, null)));
        function.put("C1", new PdfArray(c2.getColorComponents(cs, null)));
        function.put("N", PdfNumber.valueOf(1));

        TypedDictionary shading = new TypedDictionary();
        shading.put("ShadingType", PdfNumber.valueOf(2));
        shading.put("ColorSpace", pdfcs);
        shading.put("Coords", new PdfArray(new float[] { (float) p1.getX(), (float) p1.getY(), (float) p2.getX(), (float) p2.getY() }));
        shading.put("Function", function);
        PdfArray extend = new PdfArray(2);
        extend.add(PdfBoolean.TRUE);
        extend.add(PdfBoolean.TRUE);
        shading.put("Extend", extend);

        PDFShading pattern = new PDFShading();
        pattern.put("Shading", shading);
        return pattern;
    }
}
