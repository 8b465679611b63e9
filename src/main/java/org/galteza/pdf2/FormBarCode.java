package org.galteza.pdf2;

/**
 * A barcode field: a text field whose value is shown as a barcode. The symbology and its
 * parameters are stored in the field's paper metadata dictionary, so a viewer that knows
 * barcode fields can regenerate the barcode when the value changes.
 */
public final class FormBarCode extends FormElement {

    /**
     * Create a new barcode field of the given symbology, such as "QRCode", "PDF417" or
     * "DataMatrix".
     */
    public FormBarCode(String symbology) {
        put("FT", PdfName.valueOf("Tx"));
        TypedDictionary pmd = new TypedDictionary();
        pmd.put("Symbology", PdfName.valueOf(symbology));
        put("PMD", pmd);
    }

    /** Return the symbology of this barcode, or null if not set */
    public String getSymbology() {
        TypedDictionary pmd = getDictionary("PMD");
        PdfName n = pmd==null ? null : pmd.getName("Symbology");
        return n==null ? null : n.stringValue();
    }

    /**
     * Add a new annotation to the page, and associate it with this field.
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setField(this);
        annot.setRectangle(x1,y1,x2,y2);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }

    /**
     * Set the value encoded by the barcode, or remove it if null.
     */
    public void setValue(String value) {
        put("V", value==null ? null : new PDFString(value, getEncoding()));
    }

    public String getValue() {
        PDFString s = getString("V");
        return s==null ? null : s.getText(getEncoding());
    }
}
