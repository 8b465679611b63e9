package org.galteza.pdf2;

import org.xml.sax.Locator;

/**
 * Thrown to indicate the system could not comply strictly with the 
 * requested <code>OutputProfile</code>'s requirements.
 */
public class ProfileComplianceException extends IllegalStateException {

    private final OutputProfile.Feature feature;
    private final boolean required;
    private String detail;
    private Locator locator;
    
    public ProfileComplianceException(String message,OutputProfile.Feature feature,boolean required) {
        super(message);
        this.feature = feature;
        this.required = required;
    }
    
    /**
     * The detail is stored apart from the message and is not shown by toString.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public Locator getLocator() {
        return this.locator;
    }
    
    public void setLocator(Locator locator) {
        this.locator = locator;
    }
    
    public String toString() {
        // The locator is added in brackets only when one has been set.
        return locator==null ? super.toString() : super.toString()+" ("+locator+")";
    }

    /**
     * The <code>OutputProfile.Feature</code> this exception was raised for.
     * @return The <code>OutputProfile.Feature</code> given when this exception was created
     */
    public OutputProfile.Feature getFeature() {
        return feature;
    }
}
