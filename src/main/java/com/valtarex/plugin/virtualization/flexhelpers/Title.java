package com.valtarex.plugin.virtualization.flexhelpers;

/**
 * Panel title text plus a border setting.
 */
public class Title
{
    private String szTitle = "";
    /**
     * The no-argument and title-only constructors keep this "enabled" default.
     */
    private String szBorder = "enabled";

    /**
     * Constructor
     */
    public Title()
    {
    }

    /**
     * Constructor
     *
     * @param szTitle
     * @param szBorder
     */
    public Title(String szTitle, String szBorder)
    {
        this.setTitle(szTitle);
        this.setBorder(szBorder);
    }

    /**
     * Constructor
     *
     * @param szTitle
     */
     public Title(String szTitle)
     {
         this.setTitle(szTitle);
     }

     /**
      * Set the title
      * @param szTitle
      */
     public void setTitle(String szTitle)
     {
         this.szTitle = szTitle;
     }

     /**
      * Set the border settings
      * @param szBorder - border setting, e.g. nodisplay or enabled
      */
     public void setBorder(String szBorder)
     {
         this.szBorder = szBorder;
     }

     /**
      * Get the panel title
      * @return
      */
     public String getTitle()
     {
         return szTitle;
     }

     public String getBorder()
     {
         return szBorder;
     }
}
