package org.galteza.pdf2;

import java.util.Map;

/**
 * <P>The <code>FormRadioButton</code> class represents a radio button field in a form.</P>
 *
 */
public final class FormRadioButton extends FormToggleField {
    
    /**
     * Create a new RadioButton field with no annotations.
     */
	public FormRadioButton() {
		super();
        setEntry("FT", PdfName.valueOf("Btn"));
        // Under the PDF field flags, 1<<15 marks a radio field and 1<<14 is no-toggle-to-off. A
        // new radio button therefore starts with Ff = 32768|16384 = 49152, so isNoToggleToOff()
        // returns true by default.
        setEntry("Ff", PdfNumber.valueOf(1<<15|1<<14));
	}

    public boolean isRadiosInUnison() {
        return isFlagSet(RADIOS_IN_UNISON);
    }

    public void setRadiosInUnison(boolean bool) {
        setFlag(RADIOS_IN_UNISON, bool);
    }

	/**
	 * Set the current value of the radiobutton.
     *
     * @param value the value to set.
	 */
    public void setValue(String value) {
        // These overrides delegate unchanged to FormToggleField and only carry radio-specific
        // documentation.
        super.setValue(value);
    }

    /**
     * Set the default value of the radiobutton. 
     *
     * @param value the value to set.
     */
	public void setDefaultValue(String value) {
        super.setDefaultValue(value);
	}

    /**
     * Get the current value of the radiobutton.
     *
     * @return the current value.
     */
    public String getValue() {
        return super.getValue();
    }

    /**
     * Return the default value of the radiobutton.
     *
     * @return the default value.
     */
	public String getDefaultValue() {
        return super.getDefaultValue();
	}

    /**
     * Returns the current radiobuttons in the field.
     * This is a Map with the keys being the values of the radiobuttons, and the
     * values being the {@link WidgetAnnotation}s themselves.
     * 
     * @return the map of current radiobuttons
     */
    public Map<String,WidgetAnnotation> getOptions() {
        return super.getOptions();
    }
    
    /**
     * Recalculate the appearance for every radiobutton in the form field.
     */
    public void rebuild() { 

        super.rebuild(); 
    }

    /**
     * Returns true if the "no toggle to off" flag is set on this field.
     */
    public boolean isNoToggleToOff() { 
        return isFlagSet(NO_TOGGLE_TO_OFF); 
    }
}
