package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * <p>This is the deckcontroller class for the flexUnit object</p>
 * The entry point for flex ui is the flashvars. If any value need to be passed to flex ui
 * they have to be passed using flashvars
 */
public class FlexUnitDeckController extends VirtualDeckController {

	/**
	 * Prefix for trace contexts in this class.
	 */
	private final String TRACE_CONTEXT = "FlexUnitDeckController::";
	private final String TABS_PARAMETER = "Tabs";
	private final String COMM_ERROR = "commErr";
	private final String USER_LOCALE = "userLocale";
	private final String CLOSE_LABEL = "closelabel";
	private final String PROGRESS_LABEL = "progressLabel";
	private final String SELF_CLOSE = "selfclose";
	private final String REQUEST_TIMEOUT = "requestTimeout";
	private static final String SYSTEM_INFO_MA = "Valtarex MergePoint Access";
	/**
	 * When the working directory contains "bin", DATA_DIR is the part before the separator that
	 * comes ahead of it. For example, /opt/app/bin gives /opt/app. Otherwise it is the whole
	 * working directory.
	 */
	private static final String USER_DIR = System.getProperty("user.dir");
	/**
	 * This is computed per instance. Any "bin" in the path counts, even inside a longer name:
	 * /home/robin/app gives /home/r, because the cut falls one character before the match.
	 */
	private String DATA_DIR = ((USER_DIR.indexOf("bin")== -1) ?USER_DIR:USER_DIR.substring(0,USER_DIR.indexOf("bin")-1));
	/**
	 * The path always uses "/" as the separator. For a DATA_DIR of /opt/app it is
	 * /opt/app/data/virtualization.properties. populateCard opens this file again on every call.
	 */
	public String VIRTUALIZATION_PROPERTIES_FILE = DATA_DIR +"/data/virtualization.properties";
	
	
	/**
	 * Builds the flashvars passed to the flex ui of the unit
	 */
	public void populateCard() {

		Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");

		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		// Default tab order; it is replaced by the incoming flashvars before being used.
		String flashVars = "Tabs=3,1,2,0"; 
		Object unitType="";
		
		// Only IllegalArgumentException is caught here. A null flashvars value, a missing AvctType
		// or any other runtime exception escapes to the caller.
		try {
			// Remove the previous Tabs Parameter if it is passed in flashvars
			flashVars = removeTabsParameter(fd.getPropertyValue("flashvars"));
			unitType=cd.getTargetEntityMap().get("AvctType");

			
			// Tab IDs are kept as strings, so the removals below pass the enum value converted to
			// a String.
			Vector<String> vTabs = VirtualizationUtils.getUnitFlexMovieTabs(unitType.toString());	

			// removes the hosted Hosts tab if the XenServer contains a parent
			// address
			if ("virtualXen"
					.equalsIgnoreCase(unitType.toString())) {

				// Assumes every virtualXen unit carries AvctExtendedProperties; a missing map
				// throws an uncaught NullPointerException.
				Map unitExtMap = (Map) (cd.getTargetEntityMap())
						.get("AvctExtendedProperties");
				String parentAddress = (String) unitExtMap
						.get("AvctParentServer");
				if (parentAddress != null) {
					// Vector.remove(Object) drops only the first matching ID and does nothing when
					// that tab is already absent, so the remaining tabs keep their order.
					vTabs.remove(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_HOSTS_TAB.getTabValue()));
					}
			} 
			
			// removes the software tab if the Hyper-V contains a parent address
			if ("virtualHyperV"
					.equalsIgnoreCase(unitType.toString())){
				
				
				Map unitExtMap = (Map)(cd.getTargetEntityMap()).get("AvctExtendedProperties");
				String parentAddress=(String)unitExtMap.get("AvctParentServer");
				if (parentAddress != null)
					vTabs.remove(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_TAB.getTabValue()));
				
				
			}
			
			// removes the Events for a virtualMachine if it has a parent of XenServer or Hyper-V server
			if( "virtualMachine".equalsIgnoreCase(unitType.toString()))
			{
				Map unitMap=cd.getTargetEntityMap();
                try{
                	// Failing to resolve the parent only logs the error and keeps the Events tab.
                	Map parentMap=VirtualizationUtils.getUnitParentMap(unitMap);
                	// A null parent map or a missing AvctType throws here, and the catch below
                	// then keeps the Events tab. This comparison is case-sensitive, unlike the
                	// unit type checks above.
                	if (parentMap.get("AvctType").equals("virtualXen") ||
                			parentMap.get("AvctType").equals("virtualHyperV"))
                	{
                		vTabs.remove(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.EVENTS_TAB.getTabValue()));

                	}

                }
                catch(Exception ex)
                {
                	Trace.logError("FlexUnitDeckController::","Exception is :"+ex.getMessage());    		  
                }
                
                
			}

			// Joins the tab IDs with commas, for example [3,1,2] gives "3,1,2".
			StringBuilder sb = new StringBuilder();

			// An empty tab list still produces "Tabs=" with no value.
			for (int i = 0; i < vTabs.size(); i++) {
				if (i == 0) {
					sb.append(vTabs.get(i)); 
				} else
					sb.append(",").append(vTabs.get(i));
			}		
			
			//Read request.timeout value from virtualization.properties file
			FileInputStream fis = null;
			// An empty value means no requestTimeout is added to flashvars.
			String szRequestTimeout = "";
			try{
				Properties properties = new Properties();
				fis = new FileInputStream(new File(VIRTUALIZATION_PROPERTIES_FILE));
				properties.load(fis);
				szRequestTimeout = properties.getProperty("request.timeout","");  
			} catch (Exception e) {
				// Any read failure, not just a missing file, is logged as not found, and the
				// timeout is skipped.
				Trace.logInfo("FlexUnitDeckController::populateCard","File: " + VIRTUALIZATION_PROPERTIES_FILE +" Not Found");
			} finally{
				// The stream is closed in finally so it is released on a load failure too. A
				// failure while closing is ignored.
				if(fis != null){
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
			

			// The "&" is added only when earlier vars exist, so there is no leading separator. The
			// comm error is built from the flashvars as they were before Tabs was appended.
			fd.setPropertyValue("flashvars",
					flashVars + ((flashVars.trim().length() > 0) ? "&" : "")
					+ TABS_PARAMETER + "=" + sb.toString() +getTranslatedCommunicationErrorMessage(flashVars));
			// Close and progress labels are added after commErr, so their userLocale lookup sees
			// the full string.
			fd.setPropertyValue("flashvars",getTranslatedCloseLabel(fd.getPropertyValue("flashvars")));
			fd.setPropertyValue("flashvars",getTranslatedProgressLabel(fd.getPropertyValue("flashvars")));
			
			//for a stand alone MergePoint Access server, SELF_CLOSE is set in flashvars
			try{
				// Throwable is caught because this system info call can fail on other platform
				// baselines, and the SELF_CLOSE flag is then just left out.
				if(VirtualPlugin.getInstance().getDSViewInterface().getSystemInfo().getVersion().equalsIgnoreCase(SYSTEM_INFO_MA)){
					// The "&" can be appended without a check because the string always holds at
					// least Tabs and closelabel by this point.
					flashVars=fd.getPropertyValue("flashvars") + "&"+ SELF_CLOSE +"=true";
					fd.setPropertyValue("flashvars",flashVars);
				}
			}catch (Throwable ex) {
				Trace.logFine(TRACE_CONTEXT + "populateCard", "Running in DSView 3 baseline. Error: " + ex.getMessage());
			
			}
			
			// The timeout is appended last, exactly as read. Properties.load strips leading spaces
			// from the value but keeps trailing ones.
			if ( !(szRequestTimeout==null || szRequestTimeout.equals(""))){
				flashVars=fd.getPropertyValue("flashvars")+ "&"+ REQUEST_TIMEOUT +"="+ szRequestTimeout;
				fd.setPropertyValue("flashvars",flashVars);
			}
			
			Trace.logInfo(TRACE_CONTEXT + "populateCard", "completed setting flashvars and exited populateCard");
			
		} catch (IllegalArgumentException iae) {
			Trace.logError(TRACE_CONTEXT + "populateCard()", "Error settings flashvars: " + iae.getMessage());
		}
	}
	
	
	/**
	 * Removes a Tabs parameter passed in flashvars
	 */
	
	private String removeTabsParameter(String flashVars) {
		// Matches the first "Tabs=" anywhere, including inside a longer name.
		int startTabIndex = flashVars.indexOf("Tabs=");
		// For "a=1&Tabs=3,1&b=2" the result is "a=1&b=2". For "a=1&Tabs=3" it is "a=1", and for
		// "Tabs=3" it is "".
		if (startTabIndex != -1) {
			// The result is the index of the "&" after the Tabs value, or -1 when Tabs is last.
			int nextParam = flashVars.indexOf("&", startTabIndex + TABS_PARAMETER.length() + 1);
			if (nextParam == -1) { // Tabs param is last so drop it with the separator before it
				// Just get from start of string to the end of the previous param
				// before Tabs param
				return flashVars.substring(0, Math.max(startTabIndex - 1, 0));
			}
			return flashVars.substring(0, startTabIndex) + flashVars.substring(nextParam + 1);
		}
		return flashVars;
	}
	
	/**
	 * Returns the communication error message translated to the user locale
	 */
	private String getTranslatedCommunicationErrorMessage(String flashVars){		
		// Blank flashvars never get a commErr, even though Tabs is added to them afterwards.
		if (flashVars.trim().length() > 0) {
			int startCommErrIndex= flashVars.indexOf(COMM_ERROR + "=");
			int startUserLocaleIndex= flashVars.indexOf(USER_LOCALE + "=");
			// commErr is added only when a userLocale is given and no commErr is present already;
			// otherwise nothing is added.
			if ((startUserLocaleIndex !=-1) && (startCommErrIndex ==-1)) { 
				// The locale value runs up to the next "&", or to the end of the string if there
				// is none.
				int nextParam = flashVars.substring(startUserLocaleIndex + USER_LOCALE.length() + 1).indexOf("&");
				// Both branches below replace this default, so the locale is always the userLocale
				// value. That value is empty when "userLocale=" has nothing after it.
				Locale locale =new Locale("en");
				if(nextParam ==-1)
					locale = new Locale(flashVars.substring(startUserLocaleIndex + USER_LOCALE.length() + 1));
				else
					locale = new Locale(flashVars.substring(startUserLocaleIndex + USER_LOCALE.length() + 1,
							startUserLocaleIndex + USER_LOCALE.length() + 1 + nextParam));			
				return "&commErr=" + VirtualizationUtils.getResourceValue("virtual.plugin.error.generalTab.message", "Failed to retrieve data. Please try again later",locale);				
			}
		}
		
		return "";
	}
	
	/**
	 * Rebuilds the vars with a trailing "&" and appends closelabel in the userLocale, defaulting
	 * to en. Returns the input as it is if any token contains closelabel. Blank input gives "".
	 */
	private String getTranslatedCloseLabel(String flashVars) {
		StringTokenizer rawVars;
		StringBuilder finalVars = new StringBuilder();
		String locale;
		if (flashVars.trim().length() > 0) {
			boolean found = false; // Tracks if closelabel is in string
			locale = "en"; // Default locale is English

			// StringTokenizer skips empty tokens, so "a=1&&b=2" is rebuilt as "a=1&b=2&" before
			// the label is appended.
			rawVars = new StringTokenizer(flashVars, "&");
			while (rawVars.hasMoreTokens()) {
				String token = rawVars.nextToken();
				if (token == null)
					continue;
				// This is a substring test, so any token containing the text counts as a match.
				if (token.indexOf(CLOSE_LABEL) != -1) {
					// Close label already sent from the controller, return the string unmodified
					return flashVars;
				}
				if (token.indexOf(USER_LOCALE) != -1) {
					// The text after the token's first "=" is used, and the last token mentioning
					// userLocale wins. For example, "userLocale=fr" gives the locale fr.
					locale = token.substring(token.indexOf("=") + 1);
				}
				finalVars.append(token).append("&");
			}
			if (!found) {
				finalVars
						.append(CLOSE_LABEL)
						.append("=")
						.append(VirtualizationUtils.getResourceValue("virtual.plugin.close.label", "Close", new Locale(
								locale)));
			}
		}
		return finalVars.toString();
	}
    
	/**
	 * Same rebuild as getTranslatedCloseLabel, but for progressLabel.
	 */
	private String getTranslatedProgressLabel(String flashVars) {
		StringTokenizer rawVars;
		StringBuilder finalVars = new StringBuilder();
		String locale;
		if (flashVars.trim().length() > 0) {
			boolean found = false; // Tracks if progressLabel is in string
			locale = "en"; // Default locale is English

			rawVars = new StringTokenizer(flashVars, "&");
			while (rawVars.hasMoreTokens()) {
				String token = rawVars.nextToken();
				if (token == null)
					continue;
				if (token.indexOf(PROGRESS_LABEL) != -1) {
					// progressLabel already sent from the controller, return the string unmodified
					return flashVars;
				}
				if (token.indexOf(USER_LOCALE) != -1) {
					locale = token.substring(token.indexOf("=") + 1);
				}
				finalVars.append(token).append("&");
			}
			if (!found) {
				finalVars
						.append(PROGRESS_LABEL)
						.append("=")
						.append(VirtualizationUtils.getResourceValue("virtual.plugin.progress.message", "Request in Progress.Please Wait...", new Locale(
								locale)));
			}
		}
		return finalVars.toString();
	}
    
}
