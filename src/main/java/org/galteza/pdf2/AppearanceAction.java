package org.galteza.pdf2;

/**
 * The dictionary an {@link AnnotationNote} with a custom icon stores to record the rectangle of
 * its icon: the note's own rectangle is then sized to the icon's bounding box, while this keeps
 * the rectangle the note was placed in.
 */
final class AppearanceAction extends TypedDictionary {

    private final AnnotationNote note;

    AppearanceAction(AnnotationNote note) {
        this.note = note;
        float[] r = note.getRectangle();
        if (r!=null) {
            setRectangle(r[0], r[1], r[2], r[3]);
        }
    }

    /** Return the note this rectangle belongs to */
    AnnotationNote getNote() {
        return note;
    }

    /** Set the rectangle, putting the corners in order */
    void setRectangle(float x1, float y1, float x2, float y2) {
        put("Rect", new PdfArray(Math.min(x1,x2), Math.min(y1,y2), Math.max(x1,x2), Math.max(y1,y2)));
    }

    /** Return the rectangle as { left, bottom, right, top }, or null if none is set */
    float[] getRectangle() {
        PdfArray rect = getArray("Rect");
        return rect==null ? null : rect.toFloatArray(new float[4]);
    }
}
