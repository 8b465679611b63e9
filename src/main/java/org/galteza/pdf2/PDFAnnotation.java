package org.galteza.pdf2;

import java.util.Calendar;

/**
 * Underlying object to represent an <strong>Annotation</strong> in a PDF document.
 * Normally instances of this Class will not be created directly.
 */

public class PDFAnnotation extends TypedDictionary {

    protected PDFAnnotation(String type) {
        super(strings[6]);
        put(strings[5], new PdfName(type));
        makeIndirect();
        setVisibilityFlags(true,true);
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
