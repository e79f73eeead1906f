/*
 * Lists the connections of the target unit with their data-logging license state, and reserves or
 * releases that license for the connections the user selected. populateCard queries the repository
 * for connections that have the unit as one end, then fills the options map of each non-empty card
 * property with one row per connection, keyed by its oid. executeEnable and executeDisable read
 * the selected values of every card property, keep the numeric ones as oids, and look each
 * connection up again with the same end filter before calling the license manager. Failures are
 * reported through the ControllerData as errors or an error page rather than thrown.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * - DataLoggingDeckController enables and disables the DataLogging license of connections,
 * - Begins the populateCard of the FormData to diplay the Connection list,
 * - Executes the the enabling and disabling of current connection in accordance, with the user preferences
 * - check the connection type of the current connection
 * 
 */
public class DataLoggingDeckController extends VirtualDeckController {

	/*
	 * populateCard is responsible for retrieving the connections through
	 * the DSView API and repopulates the connection list.
	 */
    @SuppressWarnings("rawtypes")
	public void populateCard() {
    	List connectionList = null;
        StringBuffer enabledPorts = new StringBuffer();
        ControllerData cd = getControllerData();
        // The target entity map must hold AvctType, since equals is called on it directly;
        // AvctName is only used for tracing.
        Map unitMap = cd.getTargetEntityMap();
        FormData fd = cd.getCardForm();
        
        Trace.logInfo("Virtual:DataLoggingDeckController::populateCard", "Getting connections of " + unitMap
                .get("AvctName"));
        
        // create the connection query filter
        Map filterMap = new HashMap();
        
        // A unit of type "virtualEsx" is matched as the A end of its connections; any other type
        // is matched as the Z end.
        if(!unitMap.get("AvctType").equals("virtualEsx"))
        	filterMap.put("AvctZEnd", unitMap);
        else
        	filterMap.put("AvctAEnd", unitMap);
        
        // The filter names the query kind, the class of elements to return and the attributes they
        // must match.
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification",
                "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
        
      //prepare query on license
        Map licenseMap = new HashMap();
        // The license descriptor only names the data-logging license type; isLicensed pairs it
        // with each connection map.
        licenseMap.put("AvctClassification","avctLicense");
        licenseMap.put("AvctLicenseType","avctLicenseTypeDataLogging");
        
        // get the devices
        try {
        	connectionList = m_dsview.getRepositoryService().getElements(queryMap);
        	Trace.logInfo("Virtual:DataLoggingDeckController::populateCard", "Connection List "+connectionList.size());
        	
        } catch (DSViewException ioe) {
            // When the query fails, the method returns before any options map is cleared, so
            // earlier rows stay on the card.
            cd.addError(null, VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.connectionQuery.error",
                    "Could not retrieve the connections list from DSView"));
            return;
        }
        
        // Each property with an options map receives the same connection rows.
        Iterator iter = fd.getPropertyNames().iterator();
        while (iter.hasNext()) {
            String szPropertyName = (String) iter.next();

            if (szPropertyName.length() == 0)
                continue;
            Map optionMap = fd.getPropertyOptionsMap(szPropertyName);
            
            if (optionMap == null)
                continue;
            // Clearing first drops rows from an earlier population; a repeated oid in the list
            // overwrites the earlier row.
            optionMap.clear();
            Iterator connIter = connectionList.listIterator();
            while (connIter.hasNext()) {
                Map connectionMap = ((Map) connIter.next());
                if (connectionMap != null) {
                    List connectionRow = new ArrayList();
                    // Connections with no Z end, or whose Z end has the category
                    // "avctCategoryUnmanaged", get no row.
                    Object zEndMap = connectionMap.get("AvctZEnd");
                    if (zEndMap != null) {
                    	//check for Unmamaged Category
                    	if (((ArrayList<String>)((Map)zEndMap).get("AvctCategory")).
                    			contains("avctCategoryUnmanaged"))
                    		continue;
                        // Rows have three columns in order: Z-end name, license state label,
                        // connection type label.
                        connectionRow.add(((Map) zEndMap).get("AvctName"));
                        
                        try{
                	        	// When the license query fails, the connection is shown as
                	        	// disabled and an error is added for that connection, so several
                	        	// failures add several errors.
                	        	if (m_dsview.getLicenseManagerService().isLicensed(licenseMap,connectionMap)){
        	        	    			connectionRow.add(VirtualizationUtils.getResourceValue(
        	        	                    "virtual.plugin.datalogging.enabled.label", "Enabled"));
        	        	    			 enabledPorts.append(connectionMap.get("AvctAEndLabel")+",");
                	        	}
        	        	    	else
        	        	    			connectionRow.add(VirtualizationUtils.getResourceValue(
        	        	                    "virtual.plugin.datalogging.disabled.label", "Disabled"));
        	        }catch(DSViewException dsvX){
        	        		  connectionRow.add(VirtualizationUtils.getResourceValue(
        	        	                    "virtual.plugin.datalogging.disabled.label", "Disabled"));
        	        		  cd.addError(null, VirtualizationUtils.getResourceValue(
            	        	                    "virtual.plugin.datalogging.licensestate.error", "Licenses state query failed."));
        	        }
        	        	
                        
                        // The license check has already run by this point, but a connection whose
                        // type has no label is still dropped without a row.
                        String label=getConnectionTypeLabel(connectionMap.get("AvctType"));
                        if (label == null)
                            continue;
                        
                        connectionRow.add(label);
                        
                        // The oid is keyed as a string, for example 42 becomes "42", which is the
                        // numeric form the execute methods accept.
                        optionMap.put(""+connectionMap.get("AvctOid"),connectionRow);                    
                    }
                }
            }

            (fd.getPropertyOptionsMap(szPropertyName)).putAll(optionMap);
        } 
        
    }
    /**
     * Reserves the data-logging license for each selected connection that does not hold one yet. A
     * reserve that returns false only sets a flag, reported once after the loop; a thrown
     * exception shows an error page at once and the loop goes on with the next value.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public void executeEnable(){
    	 boolean bEnableFailed = false;
    	ControllerData cd = getControllerData();
    	Map unitMap = cd.getTargetEntityMap();
        FormData fd = cd.getCardForm();
        
        Iterator iter = fd.getPropertyNames().iterator();
        while (iter.hasNext()){
        		
        		String szPropertyName = (String) iter.next();
        		
        		// Values can come from any field of the card, so the oid check below filters them.
        		List lstValues = fd.getPropertyValues(szPropertyName);
        		 Iterator iterOid =  lstValues.iterator();
        		 while(iterOid.hasNext()){
        			 
        			  String szOID=(String)iterOid.next();
        			  Map filterMap = new HashMap();
        			  
        			  // The same end choice as in populateCard limits the lookup to connections of
        			  // this unit.
        			  if(!unitMap.get("AvctType").equals("virtualEsx"))
        				    filterMap.put("AvctZEnd", unitMap);
        			  else
        			   		filterMap.put("AvctAEnd", unitMap);
        			  
		        	  // A value that is no connection oid belongs to another field of the card.
		        	  if (!szOID.matches("\\d+"))
		        		  continue;
		        	  // The pattern accepts only digits, but a value longer than the range of long
		        	  // still makes the Long constructor throw NumberFormatException.
		        	  filterMap.put("AvctOid", new Long(szOID));
		          	   	    		   
		              Map queryMap = new HashMap();
		              queryMap.put("AvctClassification", "avctQueryFilter");
		              queryMap.put("AvctQueryClassification", "avctConnection");
		              queryMap.put("AvctQueryAttributes", filterMap);
		              
		              try{
		            	   	  // getElement returns the single connection that matches both the oid
		            	   	  // and the unit end.
		            	   	  Map connectionMap=m_dsview.getRepositoryService().getElement(queryMap);
		            	   	 
		            	   	  Map licenseMap=new HashMap();
		            	   	  licenseMap.put("AvctClassification","avctLicense");
		            		  licenseMap.put("AvctLicenseType", "avctLicenseTypeDataLogging");
		            		  		  
			            	  // An already licensed connection is skipped, so enabling it twice
			            	  // reserves only once.
			            	  if (!m_dsview.getLicenseManagerService().isLicensed(licenseMap, connectionMap))
			            		  if(!m_dsview.getLicenseManagerService().reserve(licenseMap, connectionMap))
				            		  bEnableFailed = true;
		            	   
		        	   }catch(DSViewException dsvX){
		                    VirtualDiscoverHelper.createErrorPage(cd, null,
		                            "virtual.plugin.datalogging.noAvailableLicense.error", cd
		                                    .getCardId(), "");
		                      Trace.logError("Virtualization.DataLoggingDeckController::executeEnabled", "Failed to enabled licenses.Error: "+ dsvX.getMessage());
		        	   	}
        		  
        		  }
        	 }
        // One error page is shown however many reservations returned false.
        if(bEnableFailed){
        	VirtualDiscoverHelper.createErrorPage(cd, null,
                "virtual.plugin.datalogging.noAvailableLicense.error", cd
                        .getCardId(), "");
        }
        
    }
  
/**
 * Releases the data-logging license of each selected connection that holds one. The result of
 * release is not checked, and a thrown exception shows the same error page key used by
 * executeEnable.
 */
public void executeDisable(){
    	
    	ControllerData cd = getControllerData();
    	Map unitMap = cd.getTargetEntityMap();
        FormData fd = cd.getCardForm();
        
        Iterator iter = fd.getPropertyNames().iterator();
        while (iter.hasNext()){
        		
        		String szPropertyName = (String) iter.next();
        		
        		List lstValues = fd.getPropertyValues(szPropertyName);
        		 Iterator iterOid =  lstValues.iterator();
        		 while(iterOid.hasNext()){
        			  String szOID=(String)iterOid.next();
        			  Map filterMap = new HashMap();

        			  if(!unitMap.get("AvctType").equals("virtualEsx"))
      				    filterMap.put("AvctZEnd", unitMap);
        			  else
        			   filterMap.put("AvctAEnd", unitMap);
        			  
		        	  // Non-numeric values belong to other fields of the card and are skipped.
		        	  if (!szOID.matches("\\d+"))
		        		  continue;
		        	  filterMap.put("AvctOid", new Long(szOID));
		          	   	    		   
		              Map queryMap = new HashMap();
		              queryMap.put("AvctClassification", "avctQueryFilter");
		              queryMap.put("AvctQueryClassification", "avctConnection");
		              queryMap.put("AvctQueryAttributes", filterMap);
		              
		              try{
		            	  Map connectionMap=m_dsview.getRepositoryService().getElement(queryMap);
		            	 
		            	  Map licenseMap=new HashMap();
		            	  licenseMap.put("AvctClassification","avctLicense");
		            	 
		            	  licenseMap.put("AvctLicenseType", "avctLicenseTypeDataLogging");
		            		 
		            	  // Release is only attempted for connections the license manager reports
		            	  // as licensed.
		            	  if (m_dsview.getLicenseManagerService().isLicensed(licenseMap, connectionMap)){
		            		   m_dsview.getLicenseManagerService().release(licenseMap,connectionMap);
		            		  
		            	  }    
		        	   }catch(DSViewException dsvX){
		                    // The error page is created for each failing oid, and the loop
		                    // continues with the next value.
		                    VirtualDiscoverHelper.createErrorPage(cd, null,
		                            "virtual.plugin.datalogging.noAvailableLicense.error", cd
		                                    .getCardId(), "");
		        	   	}
        		  
        		  }
        	 }
    	
    }
	
    /**
     * Returns the localized label only for "virtualConnection"; any other type, including null, is
     * logged and yields null, which makes populateCard drop the row.
     */
    private String getConnectionTypeLabel(Object type)
    {
    	if ((type!=null) && (type.equals("virtualConnection")))
    		return VirtualizationUtils.getResourceValue("virtual.unit.virtualConnection.label");
    	else
    	{
    		Trace.logError("Virtualization.DataLoggingDeckController::getConnectionTypeLabel", "Unknown connection type:"+type);
            return null;    		
    	}
    } 

}
