package org.galteza.pdf2;

/**
 * An annotation of subtype <tt>/Popup</tt>.
 */
final class PopupAnnotation extends PDFAnnotation {

    PopupAnnotation(TypedDictionary oc) {
        super(oc);
    }

    /**
     * Creates a new popup and links it to its annotation through the /Parent entry, which
     * getParent reads back.
     */
    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        put("Parent", parent);
    }

    /**
     * Return the annotation this popup belongs to, as stored in its <tt>/Parent</tt> entry.
     *
     * @return the parent annotation
     */
    synchronized PDFAnnotation getParent() {
        return (PDFAnnotation)getResolved("Parent");
    }
    
}
