package com.valtarex.plugin.virtualization.flexhelpers;

/**
 * POJO class for Alert component in Flex
 *
 */
public class Alert
{
    private String szWarning = "";
    private String szMessage = "";
    private String szYes = "";
    private String szNo= "";
    
    /**
     * Empty method named like the class (not a constructor)
     */
    public void Alert()
    {}
    
    /**
     * Constructor for Alert
     * 
     * @param szWarning - label of warning message
     * @param szMessage - label of alert message
     * @param szYes - label for yes button
     * @param szNo - label for no button
     */
    public Alert(String szWarning, String szMessage, String szYes, String szNo)
    {
        setWarning(szWarning);
        setMessage(szMessage);
        setYes(szYes);
        setNo(szNo);        
    }
    
    /**
     * Get warning label
     * @return warning label
     */
    public String getWarning()
    {
        return szWarning;
    }

    /**
     * Get alert message label
     * @return alert message label
     */
    public String getMessage()
    {
        return szMessage;
    }
    
    /**
     * Get yes label
     * @return yes label
     */
    public String getYes()
    {
        return szYes;
    }

    /**
     * Get no label
     * @return no label
     */
    public String getNo()
    {
        return szNo;
    }
    
    /**
     * Set warning label
     * @param szWarning - warning label
     */
    public void setWarning(String szWarning)
    {
        this.szWarning = szWarning;
    }

    /**
     * Set alert message label
     * @param szMessage - alert message label
     */
    public void setMessage(String szMessage)
    {
        this.szMessage = szMessage;
    }

    /**
     * Set yes label
     * @param szYes - yes label
     */
    public void setYes(String szYes)
    {
        this.szYes = szYes;
    }

    /**
     * Set no label
     * @param szNo - no label
     */
    public void setNo(String szNo)
    {
        this.szNo = szNo;
    }
}
