package org.galteza.pdf2;

import java.awt.Color;
import java.util.Iterator;

import org.galteza.util.IteratorWrapper;

public final class WidgetAnnotation extends PDFAnnotation {

    private PDFStyle backgroundStyle;
    private PDFStyle textStyle;
    private String value;

    WidgetAnnotation() {
        super(strings[17]);
        setPrintable(true);
        setVisible(true);
    }

    // The copy keeps the original styles and this widget takes fresh copies,
    // so the two no longer share them
    PdfObject shallowCopy() {
        WidgetAnnotation copy = (WidgetAnnotation)super.shallowCopy();
        if (this.textStyle != null)
            this.textStyle = new PDFStyle(this.textStyle);
        if (this.backgroundStyle != null)
            this.backgroundStyle = new PDFStyle(this.backgroundStyle);
        return copy;
    }

    void setField(FormElement field) {
        put(strings[10], field);
        put(strings[0], field);
    }

    /**
     * Return the {@link FormElement} this <tt>WidgetAnnotation</tt>
     * is associated with.
     */
    public FormElement getField() {
        return (FormElement)get(strings[10]);
    }

    /**
     * Return the value of this widget. For a button this is the text of the
     * button. For other fields the value is derived from the appearance states
     * of this widget, and may be <tt>null</tt> if there is no associated value.
     */
    public String getValue() {
        if (value == null) {
            try {
                if (getField() instanceof FormButton) {
                    return getAppearance().getString(strings[14]).getText(TextEncoding.UTF16);
                }
                for (Iterator i = getDictionary(strings[1]).getDictionary("").keys().iterator(); i.hasNext(); ) {
                    if (!(value=(String)i.next()).equals(strings[13])) {
                        break;
                    }
                    value = null;
                }
            }
            catch (Exception e) {}
        }
        return value;
    }

    /**
     * Set the value of this widget. For a button, this sets the text of the button.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Return the {@link PDFStyle} which determines the look of this widget -
     * the background and border colours, and whether or not various elements
     * are filled or stroked.
     * <p/>
     * If no style has been set on this widget, the default style of the form
     * is returned, without a fill colour for signature fields.
     */
    public PDFStyle getBackgroundStyle() {
        if (backgroundStyle == null) {
            if (getField() == null) {
                return null;
            }
            PDFStyle bg = getField().getForm().getBackgroundStyle();
            if (getField() instanceof FormSignature) {
                bg = new PDFStyle(bg);
                bg.setFillColor(null);
            }
            return bg;
        }
        else {
            return backgroundStyle;
        }
    }

    /**
     * Return the {@link PDFStyle} which determines the text of this widget -
     * the font, the font size and the font colour.
     * <p/>
     * If no style has been set on this widget, the style of its field is returned.
     */
    public PDFStyle getTextStyle() {
        return (textStyle == null) ? getField().getEffectiveStyle() : textStyle;
    }
    
    /**
     * Set the style which determines the look of this widget (fill colour
     * and border). To use the default style of the form, pass null.
     */    
    public void setBackgroundStyle(PDFStyle bs) {
        backgroundStyle = bs;
    }
    
    /**
     * Set the {@link PDFStyle} which determines the text of this widget -
     * the font, the font size and the font colour. To remove the style
     * from this widget, pass null.
     * @throws IllegalArgumentException if <tt>ts</tt> is not null, and doesn't
     * have {@link PDFStyle#setFont font} set or doesn't have {@link PDFStyle#setFillColor fill colour}
     * set, or its font isn't allowed for this field.
     */
    public void setTextStyle(PDFStyle ts) {
        if (ts != null) {
            if (ts.getFont() == null) {
                throw new IllegalArgumentException(strings[4]);
            }
            if (getField() instanceof FormToggleField && !ts.getFont().getFontName().equals(strings[6])) {
                throw new IllegalArgumentException(strings[7]);
            }
            if (ts.getFillColor() == null) {
                throw new IllegalArgumentException(strings[5]);
            }
            textStyle = new PDFStyle(ts);
            textStyle.setFont(Form.getCachedFont(ts.getFont()), ts.getFontSize());
        }
        else {
            textStyle = null;
        }
    }
    
    /**
     * Set the image that will appear on this field. This
     * method may only be called on a {@link FormButton}.
     * @throws IllegalStateException if the field is not a {@link FormButton}
     */
    public void setButtonImage(PDFImage image) {
        if (!(getField() instanceof FormButton)) {
            throw new IllegalStateException(strings[8]);
        }
        getAppearance().put("", image);
    }
    
    /**
     * Return the image that will appear on this field,
     * or <tt>null</tt> if no image is assigned.
     */
    public PDFImage getButtonImage() {
        try {
            return (PDFImage)getAppearance().getResolved("");
        }
        catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Set the action to execute when the specified {@link Event} occurs.
     * To remove the action from an event, pass <tt>null</tt>
     * @throws IllegalArgumentException if the event is not supported
     * @see Event#isSupported
     */
    public void setAction(Event event, PDFAction val) {
        if (!Event.isSupported(event)) {
            throw new IllegalArgumentException(strings[15]+event);
        }
        if (event == Event.CLICK) {
            if (val == null) {
                remove("");
            } 
            else {
                put("", val);
                markActionsDirty();
            }
        }
        else {
            TypedDictionary aa = getOrCreateDictionary(strings[16]);
            if (val == null) {
                aa.remove(Event.toKey(event));
            }
            else {
                aa.put(Event.toKey(event), val);
                markActionsDirty();
            }
        }
    }

    // As PDFPage.setAction does: the document's record of feature 19 (actions) is out of date
    private void markActionsDirty() {
        if (getDocument() != null) {
            getDocument().getOutputProfile().markDirty(19);
        }
    }

    /**
     * Get the action to execute when the specified {@link Event} occurs,
     * or <tt>null</tt> if there is none.
     * @see Event#isSupported
     */
    public PDFAction getAction(Event event) {
        if (!Event.isSupported(event)) {
            return null;
        }
        if (event == Event.CLICK) {
            return PDFAction.fromObject(getResolved(""), getDocument());
        }
        else {
            TypedDictionary aa = getDictionary(strings[16]);
            return (aa == null) ? null : PDFAction.fromObject(aa.getResolved(Event.toKey(event)), getDocument());
        }
    }
    
    // Return the area inside the border of this widget, with the origin
    // at the corner of the widget
    float[] getInnerRectangle() {
        float bw = getBackgroundStyle().getLineWeighting();

        // Buttons and the beveled styles have a wider border
        if (getField() instanceof FormButton)
            bw *= 2;
            
        if (isCheckStyle()) {
             bw *= 2; 
        }
        float[] rect = getRectangle();
        rect[2] -= (rect[0]+bw);
        rect[3] -= (rect[1]+bw);
        rect[0] = bw;
        rect[1] = bw;
        if (getRotation() == 90 || getRotation() == 270) {
            float x = rect[0], y=rect[1];
            rect[0] = y;
            rect[1] = x;
            x = rect[2];
            y = rect[3];
            rect[2] = y;
            rect[3] = x;
        }
        return rect;
    }
    
    boolean isCheckStyle() {
        int style = getBackgroundStyle().getFormStyle();
        return ((style == 2) || (style == 1));
    }
    
    int getRotation() {
        return getBackgroundStyle().getRotation();
    }

    // Return this widget's style dictionary, moving it up from a state
    // dictionary if needed, or creating an empty one.
    TypedDictionary getAppearance() {
        TypedDictionary ap = getDictionary(strings[9]);
        if (ap == null) {
            try {
                ap = getDictionary(strings[1]).getDictionary("").getDictionary(strings[9]);
                getDictionary(strings[1]).getDictionary("").remove(strings[9]);
                put(strings[9], ap);
            }
            catch (Exception e) {}
        }
        if (ap == null) {
            try {
                ap = getDictionary(strings[1]).getDictionary("").getDictionary(getValue()).getDictionary(strings[9]);
                getDictionary(strings[1]).getDictionary("").getDictionary(getValue()).remove(strings[9]);
                put(strings[9], ap);
            }
            catch (Exception e) {}
            if (ap == null) {
                try {
                    ap = getDictionary(strings[1]).getDictionary("").getDictionary(strings[9]);
                    getDictionary(strings[1]).getDictionary("").remove(strings[9]);
                    put(strings[9], ap);
                }
                catch (Exception e) {}
            }
        }
        if (ap == null) {
            ap = new TypedDictionary();
            put(strings[9], ap);
        }
        return ap;
    }
    
    // Create a canvas for the given appearance mode and paint the default look
    // onto it. Non-empty modes are only used by the beveled styles, otherwise
    // they are removed and null is returned.
    PDFCanvas createAppearance(String mode, String state) {
        getBackgroundStyle().getFormStyle();
        if (!mode.equals("") && !isCheckStyle()) {
            getDictionary(strings[1]).remove(mode);
            return null;
        }
        TypedDictionary n = getOrCreateDictionary(strings[1]);
        if (state != null) {
            n = n.getOrCreateDictionary(mode);
            mode = state;
        }
        float[] rect  = getRectangle();
        TypedDictionary dict = new TypedDictionary();
        dict.putAll(getEntries(strings[2]));
        if (dict.containsKey(strings[3]))
            dict.put(strings[3], dict.get(strings[3]).shallowCopy());
        PDFCanvas canvas = new PDFCanvas(rect[2]-rect[0], rect[3]-rect[1], dict, true);
        canvas.getDictionary().put(strings[0], this);
        paintAppearance(canvas, getField() instanceof FormRadioButton && getBackgroundStyle().getFormRadioButtonStyle()=='\u25cf', mode.equals(""));
        PdfObject old = n.put(mode, canvas);
        if (getDocument() != null)
            getDocument().getXRef().replaceObject(old, canvas);
        return canvas;
    }

    // The dictionary under the key in the form of this widget's field, or an empty one
    private TypedDictionary getEntries(String key) {
        TypedDictionary d = getField()==null || getField().getForm()==null ? null : getField().getForm().getDictionary(key);
        return d==null ? new TypedDictionary() : d;
    }
    
    // Paint the default appearance of this widget, depending on the
    // background style. The coordinate system will be (0,0,w,h).
    private void paintAppearance(PDFCanvas canvas, boolean circular, boolean down) {
        PDFStyle bg = getBackgroundStyle();
        float[] rect = getRectangle();
        rect[2] -= rect[0];
        rect[0] = 0;
        rect[3] -= rect[1];
        rect[1] = 0;
        int rot = bg.getRotation();
        float w = rect[2]-rect[0], h = rect[3]-rect[1];
        float r = Math.min(w,h)/2;

        if (rot == 90) {
            canvas.getDictionary().put(strings[11], new PdfArray(0, 0, h,w));
            canvas.getDictionary().put(strings[12], new PdfArray(0,1,-1,0, w,0));
            float n = w; w = h; h = n;
        }
        else if (rot == 270) {
            canvas.getDictionary().put(strings[11], new PdfArray(0, 0, h,w));
            canvas.getDictionary().put(strings[12], new PdfArray(0,-1,1,0, 0,h));
            float n = w; w = h; h = n;
        }
        else if (rot == 180) {
            canvas.getDictionary().put(strings[12], new PdfArray(-1,0,0,-1, w,h));
        }
 
        PDFStyle cs = new PDFStyle(); // style used for drawing, with no border
        cs.setLineColor(null);
        int style = bg.getFormStyle();
        
        if (bg != null && bg.getFillColor() != null) {
            if (down && (style != 2) && (style != 1)) {
                cs.setFillColor(((Color)bg.getFillColor()).darker());
            }
            else {
                cs.setFillColor(bg.getFillColor());
            }
            canvas.setStyle(cs);
            if (!circular) {
                canvas.drawRectangle(0, 0, w, h);
            }
            else {
                canvas.drawCircle(w/2, h/2,r);
            }
        }
        float bw = bg.getLineWeighting();
        
        if (style == 1 || style == 2) {
            Color gray, black;
            // Two bevel polygons: the top left one (x, y) and the bottom right one (x2, y2)
            float[] x = new float[6], y = new float[6], x2 = new float[6], y2 = new float[6];
            y2[2] = bw;
            y2[1] = bw;
            x2[2] = bw;
            x[1] = bw;
            y[0] = bw;
            x[0] = bw;
            float bw2 = bw + bw;
            y2[4] = y2[3] = x2[3] = x[4] = y[5] = x[5] = bw2;
            x2[1] = x2[0] = x[2] = w - bw;
            x2[5] = x2[4] = x[3] = w - bw - bw;
            y2[0] = y[2] = y[1] = h - bw;
            y2[5] = y[4] = y[3] = h - bw - bw;
            if (style == 1) {
                gray = down ? Color.white : Color.gray;
                black = down ? Color.black : new Color(0xc0c0c0);
            }
            else {
                gray=Color.white;
                black = (Color)bg.getFillColor();
                if (black == null)
                    black=Color.gray;
                black=black.darker();
                if (down) {
                    Color c = gray;
                    gray = black;
                    black = c;
                }
            }
            cs.setFillColor(gray);
            canvas.setStyle(cs);
            if (circular) { // radio
                cs.setLineColor(cs.getFillColor());
                cs.setFillColor(null);
                canvas.drawCircleArc(w/2, h/2, r-bw*1.5f, 225, 45);
            }
            else {
                canvas.drawPolygon(x, y);
            }
            cs.setFillColor(black);
            canvas.setStyle(cs);
            if (circular) { // radio
                cs.setLineColor(cs.getFillColor());
                cs.setFillColor(null);
                canvas.drawCircleArc(w/2, h/2, r-bw*1.5f, 45, 225);
            }
            else {
                canvas.drawPolygon(x2, y2);
            }
            bw*=2;
        }
        
        if (bg != null && bg.getLineColor() != null) {
            cs.setFillColor(null);
            cs.setLineColor(bg.getLineColor());
            cs.setLineDash(bg.getLineDashOn(), bg.getLineDashOff(), bg.getLineDashPhase());
            cs.setLineWeighting(bg.getLineWeighting());
            canvas.setStyle(cs);
            float x = bg.getLineWeighting()/2;
            if (!circular) {
                if (style == 3) { // underline
                    canvas.drawLine(x, x, w-x, x);
                }
                else {
                    canvas.drawRectangle(x, x, w-x, h-x);
                    if (style != 2 && style != 1 && getField() instanceof FormText) {
                        int combs = ((FormText)getField()).getNumberOfCombs();
                        if (combs > 0) {
                            float left = x, right = w-x;
                            for (float dx = x; dx < (w-x); dx += (right-left)/combs) {
                                canvas.drawLine(dx, x, dx, h-x);
                            }
                        }
                    }
                }
            }
            else {
                canvas.drawCircle(w/2, h/2, r-x);
            }
        }
    }
    
    // Iterate as the superclass does, skipping the entry stored under the empty key
    Iterator<PdfObject> iterator() {
        return new IteratorWrapper(super.iterator()) {
            public boolean skip(Object o) { return o == get(""); }
        };
    }
    
    // Read the text and background styles from this widget's dictionaries
    void loadStyles() {
        super.loadStyles();
        textStyle = PDFStyle.readDefaultAppearance(this);
        
        backgroundStyle = new PDFStyle();
        
        TypedDictionary mk = getDictionary(strings[9]);
        if (mk != null) {
            if (mk.containsKey(strings[14])) {
                if (getField() instanceof FormToggleField) {
                    String s = mk.getString(strings[14]).getText(TextEncoding.LATIN1);
                    backgroundStyle.setFormCheckboxStyle(s.charAt(0));
                    backgroundStyle.setFormRadioButtonStyle(s.charAt(0));
                }
                else if (getField() instanceof FormButton) {
                    setValue(mk.getString(strings[14]).getText(TextEncoding.UTF16));
                }
            }
            if (mk.containsKey("")) {
                backgroundStyle.setTextAlignFromString(mk.getResolved("").stringValue());
            }
            if (mk.containsKey(strings[18])) {
                PdfArray a = mk.getArray(strings[18]);
                if (a.length() == 3) {
                    backgroundStyle.setFillColor(new Color(a.get(0).floatValue(), a.get(1).floatValue(), a.get(2).floatValue()));
                }
                else if (a.length() == 1) {
                    backgroundStyle.setFillColor(new Color(a.get(0).floatValue(), a.get(0).floatValue(), a.get(0).floatValue()));
                }
            }
            if (mk.containsKey(strings[19])) {
                PdfArray a = mk.getArray(strings[19]);
                if (a.length() == 3) {
                    backgroundStyle.setLineColor(new Color(a.get(0).floatValue(), a.get(1).floatValue(), a.get(2).floatValue()));
                }
                else if (a.length() == 1) {
                    backgroundStyle.setLineColor(new Color(a.get(0).floatValue(), a.get(0).floatValue(), a.get(0).floatValue()));
                }
            }
        }
        
        TypedDictionary bs = getDictionary(strings[20]);
        if (bs != null) {
            if (bs.containsKey("")) {
                backgroundStyle.setLineWeighting(bs.getResolved("").floatValue());
            }
            if (bs.containsKey("")) {
                PdfArray ldp = bs.getArray("");
                float on = 0, off = 0, phase = 0;
                try {
                    on=off=ldp.get(0).floatValue();
                    off=ldp.get(1).floatValue();
                    phase=ldp.get(2).floatValue();
                }
                catch (Exception e) { }
                if (on != 0) {
                    if (off != 0) {
                        backgroundStyle.setLineDash(on, off, phase);
                        backgroundStyle.setFormStyle(6); // dashed
                    }
                }
            }
            if (bs.containsKey("")) {
                String f = bs.getName("").stringValue();
                if (f == "") {
                    backgroundStyle.setFormStyle(2);
                }
                else if (f == "") {
                    backgroundStyle.setFormStyle(1);
                }
                else if (f == "") {
                    backgroundStyle.setFormStyle(3);
                }
                else if (f == "") {
                    backgroundStyle.setFormStyle(6);
                }
            }
        }
        char c = 'I';
        if (this.containsKey("")) {
            c = this.getName("").stringValue().charAt(0);
        }
        if (c == 'I') {
            backgroundStyle.setFormStyle(4);
        }
        else if (c == 'O') {
            backgroundStyle.setFormStyle(5);
        }
    }
    
    void validateInReplyTo() {
        getOrCreateDictionary(strings[1]);
        PDFStyle.writeDefaultAppearance(this, textStyle);
        PDFStyle bg = getBackgroundStyle();
        TypedDictionary mk = getOrCreateDictionary(strings[9]);
        if (bg.getFillColor() != null) {
            mk.put(strings[18], new PdfArray((Color)bg.getFillColor()));
        }
        else {
            mk.remove(strings[18]);
        }
        if (bg.getLineColor() != null && bg.getLineColor() instanceof Color) {
            mk.put(strings[19], new PdfArray((Color)bg.getLineColor()));
        }
        else {
            mk.remove(strings[19]);
        }
        if (bg.getRotation() == 0) {
            mk.remove("");
        }
        else {
            mk.put("", new PdfNumber(bg.getRotation()));
        }
        if (getField() instanceof FormRadioButton) {
            mk.put(strings[14], new PDFString(""+bg.getFormRadioButtonStyle(), TextEncoding.LATIN1));
        }
        else if (getField() instanceof FormCheckbox) {
            mk.put(strings[14], new PDFString(""+bg.getFormCheckboxStyle(), TextEncoding.LATIN1));
        }
        else if (getField() instanceof FormButton && getValue() != null && getTextStyle().getFont() != null) {
            mk.put(strings[14], new PDFString(getValue(), TextEncoding.UTF16));
        }
        
        TypedDictionary borderDict = getOrCreateDictionary(strings[20]);
        if (bg.getLineWeighting() != 1) {
            borderDict.put("", new PdfNumber(bg.getLineWeighting()));
        }
        else {
            borderDict.remove("");
        }
        if (bg.getFormStyle() == 6 && bg.getLineDashOn() != 0) {
            PdfArray a = new PdfArray(3);
            a.add(new PdfNumber(bg.getLineDashOn()));
            a.add(new PdfNumber(bg.getLineDashOff()));
            a.add(new PdfNumber(bg.getLineDashPhase()));
            borderDict.put("", a);
            borderDict.put("", new PdfName(""));
            borderDict.put("", new PdfName(""));
        }
        else if (bg.getFormStyle() == 2) {
            borderDict.remove("");
            borderDict.put("", new PdfName(""));
            put("", new PdfName(""));
        }
        else if (bg.getFormStyle() == 1) {
            borderDict.remove("");
            borderDict.put("", new PdfName(""));
            put("", new PdfName(""));
        }
        else if (bg.getFormStyle() == 3) {
            borderDict.remove("");
            borderDict.put("", new PdfName(""));
            put("", new PdfName(""));
        }
        else if (bg.getFormStyle() == 5) {
            borderDict.remove("");
            borderDict.remove("");
            put("", new PdfName(""));
        }
        else if (bg.getFormStyle() == 4) {
            borderDict.remove("");
            borderDict.remove("");
            borderDict.remove("");
        }
        else {
            borderDict.remove("");
            borderDict.remove("");
            put("", new PdfName(""));
        }
        if (mk.isEmpty())
            remove(strings[9]);
        if (borderDict.isEmpty())
            remove(strings[20]);
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 8;
        return chars;
    }

    // XOR each character with a key that repeats every five characters
    private static String decodeString(char[] chars) {
        for (int i = 0, len; i < (len=(chars).length); i++)
            chars[i] ^= (i%5) == 0 ? 39 : (i%5) == 1 ? 106 : (i%5) == 2 ? 82 : (i%5) == 3 ? 127 : 8;
        return new String(chars).intern();
    }

    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
}
