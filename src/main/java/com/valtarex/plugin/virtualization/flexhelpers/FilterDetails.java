package com.valtarex.plugin.virtualization.flexhelpers;

//Class FilterDetails

public class FilterDetails
{
	// Private Member Variables
	
	// filter form caption
	private String szCaption = "";
	// the localized label for the date field
	private String szDateLabel = "";
	// the localized label for the time field
	private String szTimeLabel = "";	
	// the localized label for the apply button
	private String szApplyLabel = "";
	// the localized label for the cancel button
	private String szCancelLabel = "";

	// Constructor
	public FilterDetails()
	{
	}

	/**
	 * Holds the localized caption and labels for the date filter form; every field defaults to the
	 * empty string.
	 */
	public FilterDetails(String szCaption, String szDateLabel, 
			String szTimeLabel, String szApplyLabel, String szCancelLabel)
	{
		setCaption(szCaption);
		setDateLabel(szDateLabel);
		setApplyLabel(szApplyLabel);
		setCancelLabel(szCancelLabel);
		// Setter order does not matter, since each one only assigns its own field.
		setTimeLabel(szTimeLabel);
	}

	// Setter/Getter methods
	public void setCaption(String szCaption)
	{
		// Values are stored as given, null included; nothing replaces them with the empty-string
		// default.
		this.szCaption = szCaption;
	}

	public void setDateLabel(String szLabel)
	{
		szDateLabel = szLabel;
	}

	public void setApplyLabel(String szApplyLabel)
	{
		this.szApplyLabel = szApplyLabel;
	}

	public void setCancelLabel(String szCancelLabel)
	{
		this.szCancelLabel = szCancelLabel;
	}

	/**
	 * @param szTimeLabel the szTimeLabel to set
	 */
	public void setTimeLabel(String szTimeLabel)
	{
		this.szTimeLabel = szTimeLabel;
	}
	
	public String getCaption()
	{
		return szCaption;
	}

	public String getDateLabel()
	{
		return szDateLabel;
	}

	public String getApplyLabel()
	{
		return szApplyLabel;
	}

	public String getCancelLabel()
	{
		return szCancelLabel;
	}

	/**
	 * @return the szTimeLabel
	 */
	public String getTimeLabel()
	{
		return szTimeLabel;
	}	
	
}
