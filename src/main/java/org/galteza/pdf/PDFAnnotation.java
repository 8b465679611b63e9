/*
 * Wraps one org.galteza.pdf2 annotation and forwards calls to it. Static factories build link,
 * note and stamp annotations. Most accessors check the runtime type of the wrapped object and act
 * only for links, notes, stamps or widgets; for other types they do nothing or return null.
 * Integer event codes are mapped to Event values, and some of those events are routed to the
 * widget's form field rather than the widget itself. The text used by toString and the note and
 * stamp types come from a static string table filled at class load by two decoding helpers.
 */
package org.galteza.pdf;

import java.awt.Color;
import java.util.Calendar;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.AnnotationStamp;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * Wrapper for {@link org.galteza.pdf2.PDFAnnotation PDFAnnotation} class.
 * 
 */
public class PDFAnnotation extends NativeWrapper {

    /**
     * The annotation every method delegates to. It is set once in the constructor and returned by
     * unwrap, so wrapper and native object always stay paired.
     */
    final org.galteza.pdf2.PDFAnnotation nativeAnnotation;

    /**
     * Codes accepted by setEventAction and getEventAction. -1 maps to Event.CLICK and 0 to 9 map
     * to the other events; any other value is ignored by both methods.
     */
    public static final int EVENT_ONCLICK = -1;
    public static final int EVENT_ONMOUSEOVER = 0;
    public static final int EVENT_ONMOUSEOUT = 1;
    public static final int EVENT_ONMOUSEDOWN = 2;
    public static final int EVENT_ONMOUSEUP = 3;
    public static final int EVENT_ONFOCUS = 4;
    public static final int EVENT_ONBLUR = 5;
    public static final int EVENT_ONCHANGE = 6;
    public static final int EVENT_ONKEYPRESS = 7;
    public static final int EVENT_ONFORMAT = 8;
    public static final int EVENT_ONOTHERCHANGE = 9;

    /**
     * Values for the last argument of text(). Each one selects a string-table entry that becomes
     * the note type; 0 and any unlisted value fall through to the same default entry.
     */
    public static final int TEXT_NOTE = 0;
    public static final int TEXT_COMMENT = 1;
    public static final int TEXT_HELP = 2;
    public static final int TEXT_INSERT = 3;
    public static final int TEXT_KEY = 4;
    public static final int TEXT_NEWPARAGRAPH = 5;
    public static final int TEXT_PARAGRAPH = 6;

    Object unwrap() {
        return nativeAnnotation;
    }

    /**
     * No null check is made, so a null argument only fails later, when a method delegates to it.
     */
    PDFAnnotation(org.galteza.pdf2.PDFAnnotation a) {
        nativeAnnotation = a;
    }

    /**
     * Construct a new link
     * @param action the action
     * @param styled if <code>true</code>, apply a default style to the link
     */
    public static PDFAnnotation link(PDFAction action, boolean styled) {
        AnnotationLink link = new org.galteza.pdf2.AnnotationLink();
        // The action is dereferenced here, so passing a null action throws NullPointerException.
        link.setAction(action.pdfAction);
        // When styled is false, no style is set on the link at all.
        if (styled)
            link.setStyle(new org.galteza.pdf2.PDFStyle());
        return new PDFAnnotation(link);
    }

    /**
     * The code i picks the note type: 1→strings[2], 2→strings[4], 3→strings[0], 4→strings[6],
     * 5→strings[5], 6→strings[3], and anything else, including TEXT_NOTE (0), picks strings[1].
     * For example, TEXT_HELP (2) selects strings[4].
     */
    public static PDFAnnotation text(String author, String contents, boolean open, int i) {
        AnnotationNote annotationnote = new AnnotationNote();
        String type;
        if (i == 1)
            type = strings[2];
        else if (i == 2)
            type = strings[4];
        else if (i == 3)
            type = strings[0];
        else if (i == 4)
            type = strings[6];
        else if (i == 5)
            type = strings[5];
        else if (i == 6)
            type = strings[3];
        else
            type = strings[1];
        if (type != null)
            annotationnote.setType(type, Color.yellow);
        annotationnote.setOpen(open);
        annotationnote.setAuthor(author);
        annotationnote.setContents(contents);
        return new PDFAnnotation(annotationnote);
    }

    /**
     * Construct a new stamp.
     * @param stampName the stamp name
     */
    public static PDFAnnotation stamp(String stampName) throws IllegalArgumentException {
        // The caller's name is prefixed with table entry 31 before it reaches AnnotationStamp.
        AnnotationStamp annotationstamp = new AnnotationStamp(strings[31] + stampName, 1.0F);
        return new PDFAnnotation(annotationstamp);
    }

    public void setRectangle(float x, float y, float w, float h) {
        nativeAnnotation.setRectangle(x, y, w, h);
    }

    public float[] getRectangle() {
        return nativeAnnotation.getRectangle();
    }

    public String getType() {
        return nativeAnnotation.getType();
    }

    public PDFPage getPage() {
        return (PDFPage) NativeWrapper.wrap(nativeAnnotation.getPage());
    }

    /**
     * The page is dereferenced, so a null page throws NullPointerException.
     */
    public void setPage(PDFPage page) {
        nativeAnnotation.setPage(page.pdfPage);
    }

    public void setVisible(boolean flag) {
        nativeAnnotation.setVisible(flag);
    }

    public void setPrintable(boolean flag) {
        nativeAnnotation.setPrintable(flag);
    }

    public boolean isVisible() {
        return nativeAnnotation.isVisible();
    }

    public boolean isPrintable() {
        return nativeAnnotation.isPrintable();
    }

    /**
     * For a link, a null color removes the style, and any other color installs a fresh style with
     * only that line color, which replaces the default style from link(action, true). For a note,
     * the current type is set again with the new color. Any other annotation type is left
     * unchanged.
     */
    public void setColor(Color color) {
        if (nativeAnnotation instanceof org.galteza.pdf2.AnnotationLink)
            if (color == null) {
                ((AnnotationLink) nativeAnnotation).setStyle(null);
            } else {
                org.galteza.pdf2.PDFStyle pdfstyle = new org.galteza.pdf2.PDFStyle();
                pdfstyle.setLineColor(color);
                ((AnnotationLink) nativeAnnotation).setStyle(pdfstyle);
            }
        else if (nativeAnnotation instanceof org.galteza.pdf2.AnnotationNote)
            ((AnnotationNote) nativeAnnotation).setType(((AnnotationNote) nativeAnnotation).getType(), color);
    }

    /**
     * Only links take an action here; widget actions must go through setEventAction, for example
     * with EVENT_ONCLICK.
     */
    public void setAction(PDFAction action) {
        if (nativeAnnotation instanceof AnnotationLink) {
            ((AnnotationLink) nativeAnnotation).setAction(action == null ? null : action.pdfAction);
        }
    }

    /**
     * For a widget this returns the CLICK action, which is the same action
     * getEventAction(EVENT_ONCLICK) reads.
     */
    public PDFAction getAction() {
        if (nativeAnnotation instanceof AnnotationLink)
            return (PDFAction) NativeWrapper.wrap(((AnnotationLink) nativeAnnotation).getAction());
        if (nativeAnnotation instanceof WidgetAnnotation)
            return (PDFAction) NativeWrapper.wrap(((WidgetAnnotation) nativeAnnotation).getAction(Event.CLICK));
        return null;
    }

    /**
     * Contents can be stored only on notes and stamps; calls on other types are silently dropped.
     */
    public void setTextAnnotationContents(String contents) {
        if (nativeAnnotation instanceof AnnotationNote)
            ((AnnotationNote) nativeAnnotation).setContents(contents);
        else if (nativeAnnotation instanceof AnnotationStamp)
            ((AnnotationStamp) nativeAnnotation).setContents(contents);
    }

    public String getTextAnnotationContents() {
        if (nativeAnnotation instanceof AnnotationNote)
            return ((AnnotationNote) nativeAnnotation).getContents();
        if (nativeAnnotation instanceof AnnotationStamp)
            return ((AnnotationStamp) nativeAnnotation).getContents();
        return null;
    }

    /**
     * The label is stored as the note's author, so it matches the author passed to text().
     */
    public void setTextAnnotationLabel(String label) {
        if (nativeAnnotation instanceof AnnotationNote)
            ((AnnotationNote) nativeAnnotation).setAuthor(label);
    }

    public String getTextAnnotationLabel() {
        if (nativeAnnotation instanceof AnnotationNote)
            return ((AnnotationNote) nativeAnnotation).getAuthor();
        return null;
    }

    public Calendar getLastModified() {
        return nativeAnnotation.getModifyDate();
    }

    /**
     * Only widgets are affected. An unknown code leaves event null and nothing is changed, and a
     * null action is passed through to clear the handler. For example, EVENT_ONBLUR (5) sets BLUR
     * on the widget, while EVENT_ONCHANGE (6) sets CHANGE on the widget's field.
     */
    public void setEventAction(int eventType, PDFAction action) {
        Event event = null;
        if (nativeAnnotation instanceof org.galteza.pdf2.WidgetAnnotation) {
            if (eventType == -1) {
                event = Event.CLICK;
            } else if (eventType == 0) {
                event = Event.MOUSEOVER;
            } else if (eventType == 1) {
                event = Event.MOUSEOUT;
            } else if (eventType == 2) {
                event = Event.MOUSEDOWN;
            } else if (eventType == 3) {
                event = Event.MOUSEUP;
            } else if (eventType == 5) {
                event = Event.BLUR;
            } else if (eventType == 4) {
                event = Event.FOCUS;
            } else if (eventType == 6) {
                event = Event.CHANGE;
            } else if (eventType == 8) {
                event = Event.FORMAT;
            } else if (eventType == 7) {
                event = Event.KEYPRESS;
            } else if (eventType == 9) {
                event = Event.OTHERCHANGE;
            }
            if (event != null) {
                // keypress, format, change and other-change actions belong to the form field
                if (eventType == 7 || eventType == 8 || eventType == 6 || eventType == 9)
                    ((org.galteza.pdf2.WidgetAnnotation) nativeAnnotation).getField().setAction(event, action == null ? null : action.pdfAction);
                else
                    ((org.galteza.pdf2.WidgetAnnotation) nativeAnnotation).setAction(event, action == null ? null : action.pdfAction);
            }
        }
    }

    /**
     * The code mapping and the field-versus-widget split must stay identical to setEventAction, so
     * that an action is read back from the same owner it was written to.
     */
    public PDFAction getEventAction(int eventType) {
        if (nativeAnnotation instanceof org.galteza.pdf2.WidgetAnnotation) {
            Event event = null;
            if (eventType == -1) {
                event = Event.CLICK;
            } else if (eventType == 0) {
                event = Event.MOUSEOVER;
            } else if (eventType == 1) {
                event = Event.MOUSEOUT;
            } else if (eventType == 2) {
                event = Event.MOUSEDOWN;
            } else if (eventType == 3) {
                event = Event.MOUSEUP;
            } else if (eventType == 5) {
                event = Event.BLUR;
            } else if (eventType == 4) {
                event = Event.FOCUS;
            } else if (eventType == 6) {
                event = Event.CHANGE;
            } else if (eventType == 8) {
                event = Event.FORMAT;
            } else if (eventType == 7) {
                event = Event.KEYPRESS;
            } else if (eventType == 9) {
                event = Event.OTHERCHANGE;
            }
            if (event != null) {
                // Codes 6 to 9 read from the form field, matching where setEventAction stores
                // them.
                if (eventType == 7 || eventType == 8 || eventType == 6 || eventType == 9)
                    return (PDFAction) NativeWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation) nativeAnnotation).getField().getAction(event));
                else
                    return (PDFAction) NativeWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation) nativeAnnotation).getAction(event));
            }
            return null;
        } else {
            return null;
        }
    }

    public String toString() {
        // The description is assembled from table entries around the type, the four rectangle
        // numbers, and the type-specific details that follow.
        String s = strings[11] + getType() + strings[14];
        float rect[] = getRectangle();
        s = s + rect[0] + "" + rect[1] + "" + rect[2] + "" + rect[3] + "";
        // Type strings[25] gets the note label and contents; type strings[24] is cast to
        // WidgetAnnotation to read its value, so that type string must only be reported by
        // widgets.
        if (getType().equals(strings[25]))
            s = s + strings[28] + getTextAnnotationLabel() + strings[16] + getTextAnnotationContents() + "";
        else if (getType().equals(strings[24])) {
            String value;
            if ((value = ((org.galteza.pdf2.WidgetAnnotation) nativeAnnotation).getValue()) != null)
                s = s + strings[12] + value + "";
        }
        if (!isVisible())
            s = s + strings[22];
        if (!isPrintable())
            s = s + strings[17];
        if (getAction() != null)
            s = s + strings[7] + getAction() + "";
        // Only the length of slots (ten) is used; it bounds the loop, so codes 0 to 9 are probed.
        // The click action (-1) appears only through the getAction line above.
        String slots[] = { "", "", "", "", strings[9], strings[29], "", "", "", "" };
        for (int i = 0; i < slots.length; i++) {
            // The index into eventNames equals the event code, so eventNames[6] labels the CHANGE
            // action. The array is rebuilt on every pass of the loop.
            String eventNames[] = { strings[10], strings[18], strings[30], strings[20], strings[15], strings[23], strings[27], strings[21], strings[26], strings[19] };
            PDFAction eventAction;
            if ((eventAction = getEventAction(i)) != null)
                s = s + " " + eventNames[i] + strings[13] + eventAction + "";
        }

        s = s + strings[8];
        return s;
    }

    /**
     * The table has 32 entries, each decoded once during class initialization. text, stamp and
     * toString reach them only by fixed index, so reordering entries changes all of those results.
     */
    private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    // First step of decoding the obfuscated string constants
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        // Only one-character strings get this extra XOR with 0x7d before decodeString runs; that
        // character is then XORed again with the position-0 key. Longer strings pass through
        // unchanged.
        if (ac.length < 2)
            ac[0] = (char) (ac[0] ^ 0x7d);
        return ac;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char ac[]) {
        for (int i = 0, k = ac.length; i < k; i++) {
            int l;
            // The key depends only on the position modulo 5; for example, position 7 gives 7 % 5 =
            // 2, so that character is XORed with 65.
            switch (i % 5) {
            case 0:
                l = 126;
                break;

            case 1:
                l = 124;
                break;

            case 2:
                l = 65;
                break;

            case 3:
                l = 92;
                break;

            default:
                l = 125;
                break;
            }
            ac[i] = (char) (ac[i] ^ l);
        }

        // Interning makes equal decoded strings share one instance.
        return (new String(ac)).intern();
    }
}
