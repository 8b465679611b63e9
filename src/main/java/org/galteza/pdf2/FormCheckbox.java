package org.galteza.pdf2;

import java.util.Map;

/**
 * <P>The <code>FormCheckbox</code> class represents a checkbox field in a form.</P>
 *
 */
public final class FormCheckbox extends FormToggleField {

	/**
	 * Create a new CheckBox field with no annotations.
	 */
	public FormCheckbox() {
		super();
        // A checkbox and a radio button both use field type "Btn". FormRadioButton tells itself
        // apart through its "Ff" flags.
        setEntry("FT", PdfName.valueOf("Btn"));
	}

    /**
     * Create a new CheckBox with a "Yes" annotation at the given position on the page.
     */
    public FormCheckbox(PDFPage page, float x1, float y1, float x2, float y2) {
        // this() runs first so that "FT" is already set when the annotation is added.
        this();
        // "Yes" becomes the option key of this single checkbox, as seen through getOptions().
        addAnnotation("Yes", page, x1, y1, x2, y2);
    }

	/**
	 * Set the current value of the checkbox.
     *
     * @param value the value to set.
	 */
    public void setValue(String value) {
        // These overrides delegate unchanged to FormToggleField and only carry checkbox-specific
        // documentation.
        super.setValue(value);
    }

    /**
     * Set the default value of the checkbox. 
     *
     * @param value the value to set.
     */
	public void setDefaultValue(String value) {
        super.setDefaultValue(value);
	}

    /**
     * Get the current value of the checkbox.
     *
     * @return the current value.
     */
    public String getValue() {
        return super.getValue();
    }

    /**
     * Return the default value of the checkbox.
     *
     * @return the default value.
     */
	public String getDefaultValue() {
        return super.getDefaultValue();
	}

    /**
     * Returns the current checkboxes in the field.
     * This is a Map with the keys being the values of the checkboxes, and the
     * values being the {@link WidgetAnnotation}s themselves.
     *
     * @return the map of current checkboxes
     */
    public Map<String,WidgetAnnotation> getOptions() {
        return super.getOptions();
    }
    
    /**
     * Recalculate the appearance for every checkbox in the form field.
     */
    public void rebuild() { 
        super.rebuild(); 
    }
    
}
