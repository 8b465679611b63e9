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
