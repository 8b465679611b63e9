package org.galteza.pdf2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the two-state button fields, {@link FormCheckbox} and {@link FormRadioButton}.
 * Each widget of the field has an "on" state named by its option value, and the common "Off"
 * state; the value of the field is the option value of the widget that is on, or null if every
 * widget is off.
 */
public abstract class FormToggleField extends FormElement {

    /** Field flag: exactly one radio button must be on at all times */
    static final int NO_TOGGLE_TO_OFF = 15;

    /** Field flag: radio buttons with the same value turn on and off together */
    static final int RADIOS_IN_UNISON = 26;

    private static final String OFF = "Off";

    FormToggleField() {
    }

    /**
     * Add a new widget to the page, whose "on" state is <code>value</code>, and associate it with
     * this field.
     * @param value the option value this widget stands for, not null or "Off"
     * @param page the page, or null to place it later
     * @return the new annotation
     */
    public WidgetAnnotation addAnnotation(String value, PDFPage page, float x1, float y1, float x2, float y2) {
        if (value==null || value.length()==0 || value.equals(OFF)) {
            throw new IllegalArgumentException("Invalid option value \""+value+"\"");
        }
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setField(this);
        annot.setRectangle(x1,y1,x2,y2);
        annot.setValue(value);
        annot.put("AS", PdfName.valueOf(value.equals(getValue()) ? value : OFF));
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }

    /**
     * Return the widgets of this field by their option value. Where several widgets share a
     * value, the first is returned.
     */
    public Map<String,WidgetAnnotation> getOptions() {
        Map<String,WidgetAnnotation> map = new LinkedHashMap<String,WidgetAnnotation>();
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation annot = (WidgetAnnotation)annots.get(i);
            String value = annot.getValue();
            if (value!=null && !map.containsKey(value)) {
                map.put(value, annot);
            }
        }
        return map;
    }

    /**
     * Set the value of the field: the widgets with this option value are turned on and the others
     * off. Null or "Off" turns every widget off.
     * @throws IllegalArgumentException if no widget has this value
     */
    public void setValue(String value) {
        setToggleValue("V", value);
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation annot = (WidgetAnnotation)annots.get(i);
            annot.put("AS", PdfName.valueOf(value!=null && value.equals(annot.getValue()) ? value : OFF));
        }
    }

    /** Return the value of the field, or null if every widget is off */
    public String getValue() {
        return getToggleValue("V");
    }

    /**
     * Set the value the field takes when the form is reset, or null for "Off".
     * @throws IllegalArgumentException if no widget has this value
     */
    public void setDefaultValue(String value) {
        setToggleValue("DV", value);
    }

    /** Return the value the field takes when the form is reset, or null for "Off" */
    public String getDefaultValue() {
        return getToggleValue("DV");
    }

    private void setToggleValue(String key, String value) {
        if (value==null || value.equals(OFF)) {
            put(key, PdfName.valueOf(OFF));
        } else if (getOptions().containsKey(value)) {
            put(key, PdfName.valueOf(value));
        } else {
            throw new IllegalArgumentException("No option \""+value+"\" in "+getOptions().keySet());
        }
    }

    private String getToggleValue(String key) {
        PdfName name = getName(key);
        return name==null || name.stringValue().equals(OFF) ? null : name.stringValue();
    }

    /**
     * Recalculate the appearance of every widget of the field: an "on" state showing the check
     * or radio mark of the widget's style and an empty "Off" state.
     */
    public void rebuild() {
        String fieldValue = getValue();
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation annot = (WidgetAnnotation)annots.get(i);
            String value = annot.getValue();
            if (value==null) {
                continue;
            }
            PDFStyle bg = annot.getBackgroundStyle();
            char mark = this instanceof FormRadioButton ? bg.getFormRadioButtonStyle() : bg.getFormCheckboxStyle();
            PDFCanvas on = annot.createAppearance("N", value);
            if (on!=null) {
                drawMark(on, annot, mark);
                on.flush();
            }
            PDFCanvas off = annot.createAppearance("N", OFF);
            if (off!=null) {
                off.flush();
            }
            annot.put("AS", PdfName.valueOf(value.equals(fieldValue) ? value : OFF));
        }
    }

    // Draw the mark centred in the area inside the widget's border
    private static void drawMark(PDFCanvas out, WidgetAnnotation annot, char mark) {
        float[] box = annot.getInnerRectangle();
        float w = box[2]-box[0], h = box[3]-box[1];
        PDFStyle ts = new PDFStyle(annot.getTextStyle());
        if (ts.getFont()==null) {
            return;
        }
        if (ts.getFontSize()==0) {
            ts.setFont(ts.getFont(), Math.min(w,h)*0.865f);
        }
        String text = String.valueOf(mark);
        float fw = ts.getTextLength(text);
        out.setStyle(ts);
        LayoutBox lb = new LayoutBox(fw+1);
        lb.addTextNoBreak(text.toCharArray(),0,1,ts,null);
        lb.flush();
        out.drawLayoutBox(lb, box[0]+(w-fw)/2, box[3]-(h-lb.getHeight())/2);
    }

    void removeInvalidAnnotations() {
        super.removeInvalidAnnotations();
        rebuild();
        possibleMerge();
    }
}
