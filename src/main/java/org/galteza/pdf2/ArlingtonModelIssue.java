package org.galteza.pdf2;

/**
 * <p>
 * This interface describes an Arlington Model issue found in a PDF.
 * </p>
 */

public interface ArlingtonModelIssue {
    
    /**
     * Get the PDF the issue was found in.
     * @return the PDF
     */
    public PDF getPDF();
    
    /**
     * Get the Object path in the PDF file.
     * @return the path
     */
    public String getPath();
    
    /**
     * Get the name of the Arlington table definition of the parent object.
     * @return the table name
     */
    public String getTable();
    
    /**
     * Get the key in the table definition for the item that fails
     * @return the key
     */
    public String getKey();
    
    /**
     * For arrays, the index of the item that fails
     * @return the index
     */
    public int getIndex();
    
    
    /**
     * Get the message describing the failure.
     * @return the message
     */
    public String getMessage();
    
    
    /**
     * For deprecations, a suggested version the object can or should be in.
     *
     * @return a suggested version
     */
    public String getVersionSuggestion();
    
    /**
     * For deprecations, indicate whether the object is from a later version.
     *
     * @return true if the object is from a later version
     */
    public boolean isFromLaterVersion();
    
    /**
     * Return whether this issue is an error.
     *
     * @return true if this is an error, or false if it's a warning.
     */
    public boolean isError();
    
    /**
     * Return whether this issue is a deprecation.
     *
     * @return true if this is a deprecation, or false otherwise.
     */
    public boolean isDeprecation();
    
    /**
     * Return the parent object of the failing value.
     *
     * @return the parent object
     */
    public Object getParentValue();
    
    /**
     * Return the object that is failing.
     *
     * @return the object that is failing
     */
    public Object getChildValue();

    /**
     * Return the type of repair suggested for this issue.
     * @return the repair suggestion or null
     */
    public String getRepairType();

    /**
     * Warning about what correcting this issue might affect.
     * @return a warning or null
     */
    String getRepairWarning();
    
    /**
     * Repair the issue.
     *
     * @param repairValue the value to use for the repair
     * @return true if the repair went ok
     */
    public boolean repair(Object repairValue);
    

}
