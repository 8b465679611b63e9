package org.galteza.pdf2;

import java.util.Map;

/**
 * Finds the font object to draw with for a font dictionary read from a document, such as a
 * font of a form's default resources.
 */
final class PDFFontFinder {

    private PDFFontFinder() {
    }

    /**
     * Return the font for a font dictionary: the dictionary itself if it is a font already,
     * the font found for it before (kept in fontCache), or the standard font its BaseFont names.
     * With substitute set, a name such as "Arial,Bold" finds the nearest standard font too.
     * @param fontdict the font dictionary, or null
     * @param fontCache the fonts found so far, by dictionary
     * @return the font, or null if there is none to use
     */
    @SuppressWarnings("unchecked")
    static PDFFont find(TypedDictionary fontdict, Map fontCache, boolean substitute) {
        if (fontdict == null) {
            return null;
        }
        if (fontdict instanceof PDFFont) {
            return (PDFFont)fontdict;
        }
        PDFFont font = fontCache == null ? null : (PDFFont)fontCache.get(fontdict);
        if (font != null) {
            return font;
        }
        PdfName base = fontdict.getName("BaseFont");
        if (base == null) {
            return null;
        }
        String name = base.getValue();
        String subtype = fontdict.getName("Subtype") == null ? "" : fontdict.getName("Subtype").getValue();
        if (subtype.equals("Type0")) {
            font = StandardCJKFont.findByName(name);
        } else if (substitute || isStandardName(name)) {
            font = StandardFont.forName(name);
        }
        if (font != null && fontCache != null) {
            fontCache.put(fontdict, font);
        }
        return font;
    }

    private static boolean isStandardName(String name) {
        for (String n : StandardFont.fontNames) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
