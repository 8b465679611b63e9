package org.galteza.pdf2;

/**
 * Helpers for the lists that hold annotations.
 */
final class AnnotationUtils {

    private AnnotationUtils() {
    }

    /**
     * Return true if the annotation is to be left out of a page's annotation list: a form
     * field's widget while forms are disabled, as there is then no form to hold its field.
     */
    static boolean isIgnored(PdfObject annotation) {
        return annotation instanceof WidgetAnnotation && !PDF.isFormsEnabled();
    }
}
