package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An annotation type for attaching a file to a PDF. This annotation can be used to attach
 * an {@link EmbeddedFile} to a PDF, or a {@link PDFCanvas} can be used as a custom appearance.
 */
public final class AnnotationFile extends PDFAnnotation {

    AnnotationFile(TypedDictionary pdf) {
        super(pdf);
    }

    /**
     * Create a new, empty annotation file
     */
    public AnnotationFile() {
        super("FileAttachment");
        // File attachment annotations start out non-printing.
        setPrintable(false);
    }

    private static java.util.Properties loadPatternProperties(String name) {
        Properties p = null;
        if (name != null) {
            // A null name or a missing resource gives null rather than an exception, which setType
            // and rebuild use to detect unknown icon types.
            InputStream in = AnnotationFile.class.getResourceAsStream("resources/patterns/notes/"+name+".properties");
            if (in != null) {
                p = new Properties();
                try {
                    p.load(in);
                } catch (IOException ioe) {
					throw PdfObject.wrap(ioe);
                } finally {
                    // Close failures are ignored so they cannot hide the load result or the
                    // IOException.
                    try { in.close(); } catch (Exception e) { };
                }
            }
        }
        return p;
    }

    /**
     * Set the type and colors for the annotation.
     * @param type the name of the icon pattern
     * @param color the color to draw the icon, or <code>null</code> to leave the colors unset
     */
    public synchronized void setType(String type, Color color) {
        Properties p = loadPatternProperties(type);
        if (p == null) {
            throw new IllegalArgumentException("\""+type+"\" not a recognized type");
        }
        // A pattern file without width or height makes parseFloat throw.
        float w = Float.parseFloat(p.getProperty("width"));
        float h = Float.parseFloat(p.getProperty("height"));
        PDFCanvas c = new PDFCanvas(w, h);
        PDFStyle s = new PDFStyle();
        if (color != null) {
            ColorSpace cs = color.getColorSpace();
            s.setFillColor(color);
            // The outline is drawn black in the fill colour's own space. For other colour spaces
            // the line colour is left unset.
            if (cs.getType() == ColorSpace.TYPE_RGB) {
                s.setLineColor(new Color(cs, new float[] {0,0,0}, 1));
            } else if (cs.getType() == ColorSpace.TYPE_CMYK) {
                s.setLineColor(new Color(cs, new float[] {0,0,0,1}, 1));
            } else if (cs.getType() == ColorSpace.TYPE_GRAY) {
                s.setLineColor(new Color(cs, new float[] {0}, 1));
            }
			PdfObject o = putObject("C", new PdfArray(color));
			Color oc = o instanceof PdfArray ? ((PdfArray)o).toColor() : null;
			notifyChange("color", oc, color);
        }
        c.setStyle(s);
        c.beginContent();
        c.appendContent(p.getProperty("action"));
        c.flush();
        // This call removes Width and Height, so they have to be set after it.
        setCustomAppearance(type, c);
        setObject("Width", PdfNumber.valueOf(w));
        setObject("Height", PdfNumber.valueOf(h));
    }

    /**
     * Set the appearance for the annotation to a custom canvas of the correct size. Applications reading
     * PDFs may choose to ignore these custom appearances in favour of its own implementation.
     * @param type the name of the icon
     * @param c a non-null PDFCanvas that will be used as this annotation's appearance
     */
    public synchronized void setCustomAppearance(String type, PDFCanvas c) {
        if (c==null) {
            throw new IllegalArgumentException("Canvas cannot be null");
        }
        // A canvas given directly is not bound to the pattern size that setType stores.
        removeEntry("Width");
        removeEntry("Height");
		// A null type removes Name instead of storing it.
		PdfObject nameObj = type == null ? removeAndGet("Name") : putObject("Name", PdfName.valueOf(type));
		String oname = nameObj instanceof PdfName ? ((PdfName)nameObj).stringValue() : null;
		notifyChange("type", oname, type);
        TypedDictionary ap = getOrCreateDictionary("AP");
        ap.putObject("N", c);
    }

    private String getIconName() {
        PdfObject typeObj = getObject("Name");
        return typeObj instanceof PdfName ? ((PdfName)typeObj).stringValue() : null;
    }

    @Override
    public void setRectangle(float x1, float y1, float x2, float y2) {
        float w = Float.NaN;
        float h = Float.NaN;
        // With a known icon size, the rectangle keeps its lower-left corner and takes that size.
        // For example, (100,200,50,80) with width 20 and height 24 becomes (50,80,70,104).
        if (getAttribute("width") instanceof PdfNumber && getAttribute("height") instanceof PdfNumber) {
            w = ((PdfNumber)getAttribute("width")).floatValue();
            h = ((PdfNumber)getAttribute("height")).floatValue();
            x1 = Math.min(x1, x2);
            y1 = Math.min(y1, y2);
            x2 = x1 + w;
            y2 = y1 + h;
        }
        super.setRectangle(x1, y1, x2, y2);
    }

    /**
     * Set the file that is displayed with this annotation.
     * @param file a non-null EmbeddedFile which is not a folder
     */
    public synchronized void setFile(EmbeddedFile file) {
        if (file == null || file.isFolder()) {
            throw new IllegalArgumentException("File is null or a folder");
        }

        PdfObject o = putObject("FS", file);
        // The file name is also stored as the annotation text.
        putObject("Contents", new PDFString(file.getName(), PdfEncoding.UCS));
		EmbeddedFile oef = o instanceof EmbeddedFile ? (EmbeddedFile)o : null;
		notifyChange("file", oef, file);
    }

    /**
     * Get the file associated with this annotation
     * @return the file
     */
    public synchronized EmbeddedFile getFile() {
        PdfObject o = getObject("FS");
        return o instanceof EmbeddedFile ? (EmbeddedFile)o : null;
    }

    @Override
    public synchronized void rebuild() {
        // An existing normal appearance stream is kept. Otherwise one is generated from the icon
        // name, falling back to PushPin and yellow.
        if (!(getObject("AP") instanceof TypedDictionary && getDictionary("AP").getObject("N") instanceof PDFStream)) {
            String type = getIconName();
            if (type==null || loadPatternProperties(type)==null) {
                type = "PushPin";
            }
            Color color = getColor();
            if (color==null) {
                color = Color.yellow;
            }
            setType(type, color);
        }
        super.rebuild();
    }

    @Override
    void applyOutputProfile(OutputProfile profile, boolean keepHiddenData) {
        super.applyOutputProfile(profile, keepHiddenData);
    }

}
