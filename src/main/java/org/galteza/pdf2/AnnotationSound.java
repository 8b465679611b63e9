package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * The <b>AnnotationSound</b> class represents an annotation with an associated
 * {@link PDFSound}.
 * <p>
 * 
 */
public final class AnnotationSound extends PDFAnnotation {
    
    AnnotationSound(TypedDictionary dict) {
        super(dict);
    }

    public AnnotationSound() {
        super("Sound");
        // Sound annotations start out non-printable, with a blue speaker icon.
        setPrintable(false);
        setType("Speaker", Color.blue);
    }

    /**
     * Set the type of sound displayed by the annotation. This sets the <code>Name</code> entry of
     * the annotation and draws the corresponding icon, which is loaded from the resources.
     * The type <code>Speaker</code> is the default and removes the <code>Name</code> entry.
     * @param type the type
     * @param color the color of the icon
     * @throws IllegalArgumentException if the type is not recognized
     */
    public synchronized void setType(String type, Color color) {
        // An unknown type finds no resource, so the stream is null and the method throws below.
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/" + type + ".properties");
        if (in != null) {
            Properties props = new Properties();
            try {
                props.load(in);
            } catch (IOException e) {
                // An IOException is rethrown unchecked.
                throw PdfObject.wrap(e);
            } finally {
                try {
                    // Close failures are ignored, because the properties are already loaded.
                    in.close();
                } catch (Exception e) { }
            }
            // A missing width or height property makes parseFloat throw.
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(props.getProperty("width")), Float.parseFloat(props.getProperty("height")));
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            canvas.setStyle(style);
            canvas.initialize();
            canvas.applyActions(props.getProperty("action"));
            getDictionary("AP").put("N", canvas);
            canvas.flush();
            // Speaker is the default, so it clears Name. The previous value is reported in the
            // change.
            PdfObject o = type.equals("Speaker") ? remove("Name") : put("Name", PdfName.valueOf(type));
            String name = o instanceof PdfName ? ((PdfName)o).stringValue() : null;
            fireChange("type", name, type);
            o = put("C", new PdfArray(color));
            Color color2 = o instanceof PdfArray ? ((PdfArray)o).toColor() : null;
            fireChange("color", color2, color);
            
            // The lower-left corner is kept and the size follows the icon, or the icon is placed
            // at the origin if there is no Rect. For example, Rect (100,200,...) with a 20x24 icon
            // becomes (100,200,120,224).
            float[] rect = getRectangle();
            if (rect == null) {
                rect = new float[4];
            }
            rect[2] = rect[0] + canvas.getWidth();
            rect[3] = rect[1] + canvas.getHeight();
            super.setRectangle(rect[0], rect[1], rect[2], rect[3]);
        } else { 
            throw new IllegalArgumentException("'"+type+"' not a recognized type");
        }
    }

    /**
     * Set the sound associated with this annotation
     * @param sound the sound
     */
    public synchronized void setSound(PDFSound sound) {
        PdfObject o = put("Sound", sound);
        // The old value is reported only if the previous entry was a PDFSound.
        Object sound2 = o instanceof PDFSound ? (PDFSound)o : null;
        fireChange("sound", sound2, sound);
    }

    /**
     * Get the sound associated with this annotation
     * @return the sound, or <code>null</code> if none is set.
     */
    public synchronized PDFSound getSound() {
        return (PDFSound)getResolved("Sound");
    }
}
