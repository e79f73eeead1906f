package com.valtarex.plugin.virtualization.flexhelpers;

/**
 * This class is used to specify the settings of a 
 * Detail within the Panel class.
 * Each panel has "label : value" combinations.
 * This class may be used to specify that values be
 * shown as a pair of label/progressbar, or simply a text label.
 * If these settings are not specified, 
 * defaults will be used.
 */
public class Detail
{
    // Styling indicators for detail items.
    /**  Display the value as a label (no formatting necessary). */
    public static final int FORMAT_LABEL = 0;
    /** Display the value/label combination as the default progressbar. */
    public static final int FORMAT_DEFAULT_PROGRESSBAR = 1;
    /** Display the value/label combination as a progressbar with label and no value portrayed. */
    public static final int FORMAT_PROGRESSBAR_NO_VALUE = 2;
    /** Display the value/label combination as a progressbar with the value located on the left. */
    public static final int FORMAT_PROGRESSBAR_LOCATION_LEFT = 3;
    /** Display the value/label combination as a progressbar with the value located on the right. */
    public static final int FORMAT_PROGRESSBAR_LOCATION_RIGHT = 4;
    
    /**
     * Defaults: a plain label with no suffix and a 0 to 100 range, which a progress bar format
     * uses unless set.
     */
    private String m_szKey = "";
    private int m_nType = FORMAT_LABEL;
    private String m_labelSuffix = "";
    private String m_tKey = "";
    private int m_iCurrentValue = 0;
    private int m_iMinValue = 0;
    private int m_iMaxValue = 100;
    
    /** Blank constructor. */
    public Detail()
    {
    }
    
    /**
     * This constructor allows the user to set the initial settings of the Detail.
     * @param szKey The key used to access this value from within a propertyMap.
     * @param nType The format code (see format types above) that tells Flex how to display this value.
     * @param labelSuffix An optional textual suffix for displaying after the label and value. ie "Label : Value Suffix".
     * @param tKey The KeyNamesEnum (or the key) used to access the label for this value. 
     */
    public Detail(String szKey, int nType, String labelSuffix, String tKey)
    {
        setKey(szKey);
        setFormatType(nType);
        setLabelSuffix(labelSuffix);
        setTKey(tKey);
    }
    
    /**
     * Sets the key used to reference this value in the propertyMap. 
     * @param szKey The key used to access this value from within a propertyMap.
     */
    public void setKey(String szKey)
    {
        m_szKey = szKey;
    }
    
    /**
     * This method allows the user to choose a format type. 
     * Select a format type from the static members of this class. 
     * @param nType FORMAT_* (Any of the format types contained in this class.)
     */
    public void setFormatType(int nType)
    {
        // Not checked against the FORMAT_ constants; any int is stored and passed on as is.
        m_nType = nType;
    }
    
    /**
     * Allows the user to set a textual suffix
     * such as the value type (ie GB, MB).
     * Is appended directly behind the value, forming 'Label : Value Suffix'
     * @param labelSuffix The label suffix to be used (directly after the value).
     */
    public void setLabelSuffix(String labelSuffix)
    {
        m_labelSuffix = labelSuffix;
    }
    
    /**
     * The KeyNamesEnum (or its key value) to be used in 
     * conjunction with PropertyMap.getString and Flex to
     * retrieve the appropriate label text.
     * @param tKey The KeyNamesEnum (or its key value) to be used in conjunction with PropertyMap.getString and Flex to retrieve the appropriate label text.
     */
    public void setTKey(String tKey)
    {
        m_tKey = tKey;
    }
    
    /**
     * Retrieves the key used to access this value within the PropertyMap.
     * @return The key used to access this value within the PropertyMap.
     */
    public String getKey()
    {
        return m_szKey;
    }
    
    /**
     * Retrieves the format type selected for this detail.
     * @return The format type selected for this detail.
     */
    public int getFormatType()
    {
        return m_nType;
    }
    
    /**
     * Retrieves the label suffix selected for this detail.
     * @return The label suffix selected for this detail.
     */
    public String getLabelSuffix()
    {
        return m_labelSuffix;
    }
    
    /**
     * Retrieves the KeyNamesEnum used for textual lookup of this detail.
     * @return The KeyNamesEnum used for textual lookup of this detail.
     */
    public String getTKey()
    {
        return m_tKey;
    }
    
    /**
     * Sets the current value.
     * @see #getCurrentValue()
     * @param value The value.
     */
    public void setCurrentValue(int value)
    {
        m_iCurrentValue = value;
    }
    /**
     * Gets the current value.
     * @see #setCurrentValue(int)
     * @return Returns the current value.
     */
    public int getCurrentValue()
    {
        return m_iCurrentValue;
    }
    /**
     * Sets the minimum value.
     * @see #getMinValue()
     * @param value The Min value.
     */
    public void setMinValue(int value)
    {
        m_iMinValue = value;
    }
    
    /**
     * Retrieves the minimum value.
     * @see #setMinValue(int)
     * @return The Min Value.
     */
    public int getMinValue()
    {
        return m_iMinValue;
    }
    
    /**
     * Sets the maximum value.
     * @see #getMaxValue()
     * @param value The Max value.
     */
    public void setMaxValue(int value)
    {
        // The minimum and maximum are not checked against each other or against the current value.
        m_iMaxValue = value;
    }
    
    /**
     * Retrieves the maximum value.
     * @see #setMaxValue(int)
     * @return The Max Value.
     */
    public int getMaxValue()
    {
        return m_iMaxValue;
    }
}
