package com.valtarex.plugin.virtualization.flexhelpers;

/**
 * POJO class for column components 
 *
 */
public class Column
{
    /**
     * Fields default to empty strings, so a Column made with the no-argument constructor never
     * returns null until a setter passes null.
     */
    private String szKey = "";
    /**
     * Holds the localized header text shown for the column whose data key is szKey.
     */
    private String tKey = "";

    /**
     * Optional default empty constructor
     */
    public Column()
    {}
    
    /**
     * Constructor for column components
     * 
     * @param szKey - key string
     * @param tKey - tKey string (localized string)
     */
    public Column(String szKey, String tKey)
    {
        setKey(szKey);
        setTkey(tKey);
    }
    
    /**
     * Set key string
     * @param szKey - key string
     */
    public void setKey(String szKey)
    {
        this.szKey = szKey;
    }

    /**
     * Set key string (localized string)
     * @param tKey - localized string
     */
    public void setTkey(String tKey)
    {
        this.tKey = tKey;
    }

    /**
     * Get key string
     * @return key string
     */
    public String getKey()
    {
        return szKey;
    }

    /**
     * Get key string (localized string)
     * @return key string
     */
    public String getTkey()
    {
        return tKey;
    }
}
