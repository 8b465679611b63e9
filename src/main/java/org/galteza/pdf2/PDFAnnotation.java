package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Calendar;
import java.util.Objects;

/**
 * Underlying object to represent an <strong>Annotation</strong> in a PDF document.
 * Normally instances of this Class will not be created directly.
 */

public class PDFAnnotation extends TypedDictionary {

    protected PDFAnnotation(String type) {
        super(strings[6]);
        put(strings[5], new PdfName(type));
        markIndirect();
        setVisibilityFlags(true,true);
    }

    /**
     * Wrap an annotation dictionary read from a document
     */
    PDFAnnotation(TypedDictionary dict) {
        super(dict, null);
    }

    /**
     * Record that a property of this annotation changed from oldValue to newValue: the
     * annotation is marked modified, so it is written again, unless the value is unchanged.
     * @param property the name of the property, such as "color" or "rectangle"
     */
    void fireChange(String property, Object oldValue, Object newValue) {
        boolean same = oldValue instanceof float[] && newValue instanceof float[] ? java.util.Arrays.equals((float[])oldValue, (float[])newValue) : Objects.equals(oldValue, newValue);
        if (!same) {
            setModified(true);
        }
    }

    /**
     * Set the text shown for this annotation, or a description of it for annotations that
     * show no text; null removes it.
     */
    public void setContents(String contents) {
        PdfObject old = put("Contents", contents==null ? null : new PDFString(contents));
        fireChange("contents", old instanceof PDFString ? ((PDFString)old).getText() : null, contents);
    }

    /**
     * Return the text set by {@link #setContents}, or null
     */
    public String getContents() {
        PDFString s = getString("Contents");
        return s==null ? null : s.getText();
    }

    /**
     * Return the colour of this annotation (the C entry), or null if it has none
     */
    public Color getColor() {
        PdfArray c = getArray("C");
        return c==null || c.length()==0 ? null : c.toColor();
    }

    /**
     * Set the colour of this annotation, or remove it if color is null
     */
    public void setColor(Color color) {
        PdfObject old = put("C", color==null ? null : new PdfArray(color));
        fireChange("color", old instanceof PdfArray && ((PdfArray)old).length()>0 ? ((PdfArray)old).toColor() : null, color);
    }

    /**
     * Recalculate the appearance of this annotation. Subclasses that draw their own appearance
     * override this, and call it last; here the annotation is marked modified.
     */
    public synchronized void rebuild() {
        setModified(true);
    }

    /**
     * Mark the page this annotation is on as changed, so it is written again.
     * @param page the page object, or null
     * @param now unused: pages are written when the document is
     */
    void invalidate(PdfObject page, boolean now) {
        if (page!=null) {
            page.setModified(true);
        }
    }

    /**
     * Read the styles of an annotation read from a file from its dictionary into the fields
     * that hold them. The base annotation keeps none.
     */
    void loadStyles() {
    }

    /**
     * Remove from this annotation what the profile denies. Hidden data is kept if
     * keepHiddenData is true. The base annotation holds nothing a profile denies.
     */
    void applyOutputProfile(OutputProfile profile, boolean keepHiddenData) {
    }

    /**
     * Return the blend mode the appearance of this annotation is drawn with, or null for Normal
     */
    synchronized PdfName getBlendMode() {
        return null;
    }

    /**
     * Move this annotation onto the page: the rectangle is mapped from the page's user space
     * to PDF space, and the transform is returned so subclasses can map their other coordinate
     * arrays the same way.
     */
    AffineTransform getPageTransform(PDFPage page) {
        AffineTransform at = page.getUserTransform();
        PdfArray rect = getArray("Rect");
        if (rect!=null && rect.length()==4) {
            float[] r = rect.toFloatArray(new float[4]);
            float[] c = { r[0],r[1], r[2],r[1], r[0],r[3], r[2],r[3] };
            at.transform(c, 0, c, 0, 4);
            float lx = Math.min(Math.min(c[0],c[2]),Math.min(c[4],c[6])), ux = Math.max(Math.max(c[0],c[2]),Math.max(c[4],c[6]));
            float ly = Math.min(Math.min(c[1],c[3]),Math.min(c[5],c[7])), uy = Math.max(Math.max(c[1],c[3]),Math.max(c[5],c[7]));
            put("Rect", new PdfArray(lx,ly,ux,uy));
        }
        return at;
    }

    /**
     * Apply the transform in place to an array of x,y coordinate pairs
     */
    static void transformArray(PdfArray array, AffineTransform at) {
        if (array==null) {
            return;
        }
        float[] f = array.toFloatArray(null);
        at.transform(f, 0, f, 0, f.length/2);
        for (int i=0;i<f.length;i++) {
            array.set(i, PdfNumber.valueOf(f[i]));
        }
    }

    /**
     * Convert a shape to the corners of quadrilaterals, eight floats for each: a subpath of four
     * straight edges gives its four corners, any other subpath the corners of its bounding box,
     * in the order lower-left, lower-right, upper-left, upper-right.
     */
    static float[] toCorners(Shape shape) {
        float[] out = new float[0];
        float[] seg = new float[6];
        float[] pts = new float[10];
        int n = 0;
        boolean straight = true;
        float lx = 0, ly = 0, ux = 0, uy = 0;
        for (PathIterator i = shape.getPathIterator(null, 0.1); ; i.next()) {
            boolean done = i.isDone();
            int type = done ? PathIterator.SEG_MOVETO : i.currentSegment(seg);
            if ((type==PathIterator.SEG_MOVETO || type==PathIterator.SEG_CLOSE) && n>0) {
                if (n==5 && pts[8]==pts[0] && pts[9]==pts[1]) {
                    n = 4;
                }
                float[] q = straight && n==4 ? new float[] { pts[0],pts[1], pts[2],pts[3], pts[6],pts[7], pts[4],pts[5] } : new float[] { lx,ly, ux,ly, lx,uy, ux,uy };
                float[] o = new float[out.length+8];
                System.arraycopy(out, 0, o, 0, out.length);
                System.arraycopy(q, 0, o, out.length, 8);
                out = o;
                n = 0;
                straight = true;
            }
            if (done) {
                break;
            }
            if (type!=PathIterator.SEG_CLOSE) {
                if (n==0) {
                    lx = ux = seg[0];
                    ly = uy = seg[1];
                }
                lx = Math.min(lx, seg[0]); ux = Math.max(ux, seg[0]);
                ly = Math.min(ly, seg[1]); uy = Math.max(uy, seg[1]);
                if (n<5) {
                    pts[n*2] = seg[0];
                    pts[n*2+1] = seg[1];
                } else {
                    straight = false;
                }
                n++;
            }
        }
        return out;
    }

    /**
     * Set the boundary rectangle for this Annotation, which is the smallest
     * (bounding) box that will fully contain its
     * visual representation.
     */
    public void setRectangle(float left, float bottom, float right, float top) {
        if (top<bottom) { float t = top; top=bottom; bottom=t; }
        if (right<left) { float t = right; right=left; left=t; }
        put(strings[2], new PdfArray(left,bottom,right,top));
    }

    public float[] getRectangle() {
        PdfArray rect = getArray(strings[2]);
        if (rect == null)
            return null;
        float array[] = new float[4];
        array[0] = rect.getNumber(0).floatValue();
        array[1] = rect.getNumber(1).floatValue();
        array[2] = rect.getNumber(2).floatValue();
        array[3] = rect.getNumber(3).floatValue();
        return array;
    }

    /**
     * Set the subject
     */
    public void setSubject(String subject) {
        put(strings[0], new PDFString(subject, TextEncoding.UTF16));
    }

    /**
     * Get the subject of this annotation
     */
    public String getSubject() {
        return containsKey(strings[0]) ? getString(strings[0]).getText(TextEncoding.UTF16) : null;
    }

    /**
     * Return the page this annotation appears on.
     * @return the <tt>PDFPage</tt>, or <tt>null</tt> if not set
     */
    public PDFPage getPage() {
        return (PDFPage)getDictionary("");
    }

    /**
     * Set the page this annotation should appear on. It is removed from the
     * annotations of its current page and added to those of the new page.
     * @param page the <tt>PDFPage</tt>
     */
    public void setPage(PDFPage page) {
        if (getPage()!=null)
            getPage().getAnnotations().remove(this);
        if (page!=null)
            page.getAnnotations().add(this);
    }

    /**
     * Set this field to be hidden - i.e. not visible when reading the document.
     * By default fields are visible.
     * It is unlikely you should need to call this method.
     */
    public void setVisible(boolean flag) {
        setVisibilityFlags(flag, isPrintable());
    }

    /**
     * Set this field to be printable - i.e. visible when the document is printed as
     * well as when read On Screen.
     * By default fields are printable.
     * It is unlikely you should need to call this method.
     */
    public void setPrintable(boolean flag) {
        setVisibilityFlags(isVisible(), flag);
    }

    private void setVisibilityFlags(boolean visible, boolean printable) {
        if (visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, false);
        } else if (!visible && !printable) {
            setFlag(2, true);
            setFlag(3, true);
            setFlag(6, false);
        } else if (visible && !printable) {
            setFlag(2, false);
            setFlag(3, false);
            setFlag(6, false);
        } else if (!visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, true);
        }
    }

    /**
     * Is this Annotation visible
     */
    public boolean isVisible() {
        return !getFlag(2) && !getFlag(6);
    }

    /**
     * Will this Annotation appear when printed
     */
    public boolean isPrintable() {
        return getFlag(3) && !getFlag(2);
    }

    /**
     * Is this annotation read-only?
     */
    public boolean isReadOnly() {
        return getFlag(7);
    }

    /**
     * set the Annotation to read-only or not.
     * By default, Annotations are writable by the user.
     */
    public void setReadOnly(boolean readonly) {
        setFlag(7, readonly);
    }

    /**
     * return the last time this Annotation was modified, if set,
     * and <tt>null</tt> otherwise.
     */
    public Calendar getModifyDate() {
        PDFString str = getString("");
        return (str==null) ? null : PDFString.parseDate(str.getText(TextEncoding.UTF16));
    }

    /**
     * return the creation time of this Annotation, if set,
     * or the last time it was modified if creation time is not set,
     * or <tt>null</tt> if neither are set.
     */
    public Calendar getCreationDate() {
        PDFString str = getString(strings[3]);
        if (str==null) str = getString("");
        return (str==null) ? null : PDFString.parseDate(str.getText(TextEncoding.UTF16));
    }

    /**
     * Return the "type" of this Annotation
     */
    public String getType() {
        return getName(strings[5]).stringValue();
    }

    /**
     * return the Annotation that this Annotation is "In Reply To", or <tt>null</tt>.
     */
    public PDFAnnotation getInReplyTo() {
        return (PDFAnnotation)getDictionary(strings[7]);
    }

    /**
     * Get the unique ID of this Annotation, or <tt>null</tt> if not set.
     */
    public String getUniqueID() {
        PDFString id = getString(strings[1]);
        return (id==null) ? null : id.getText(TextEncoding.UTF16);
    }

    /**
     * Set the unique ID of this Annotation.
     */
    public void setUniqueID(String uid) {
        put(strings[1], new PDFString(uid, TextEncoding.UTF16));
    }

    /**
     * Set, or remove, the "In Reply To" link for this Annotation, via which the
     * Annotation can be linked to another one.
     */
    public void setInReplyTo(PDFAnnotation inreplyTo) {
        if (inreplyTo!=null)
            put(strings[7], inreplyTo);
        else
            remove(strings[7]);
    }

    // Drops the "In Reply To" link if the linked annotation is on a different page
    void validateInReplyTo() {
        PDFAnnotation inreplyto = getInReplyTo();
        if (inreplyto != null) {
            if (inreplyto.getPage()!=getPage()) {
                setInReplyTo(null);
            }
        }
    }

    protected final void setFlag(int bit, boolean val) {
        PdfNumber num = getNumber("");
        int flags = (num == null) ? 0 : num.intValue();
        int mask = 1<<(bit-1);
        if (val)
            flags |= mask;
        else
            flags &= ~mask;
        PdfNumber fnum = new PdfNumber(flags);
        put("", fnum);
        if (containsKey(strings[4])) {
            getDictionary(strings[4]).put("", fnum);
        }
    }

    protected final boolean getFlag(int bit) {
        PdfNumber num = getNumber("");
        int flags = (num == null) ? 0 : num.intValue();
        int mask = 1<<(bit-1);
        return (flags & mask) != 0;
    }

    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length<2) {
            buf[0] ^= (char)81;
        }
        return buf;
    }

    private static String decodeString(char[] buf) {
        for (int i=0,ilen=buf.length;i<ilen;i++) {
            buf[i] ^= ("\u0026\u0041\u003f\u004b\u0051".charAt(i%5));
        }
        return new String(buf).intern();
    }
}
