package com.valtarex.plugin.bladechassis.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.lib.debug.Trace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BladesHelper
{
	/**
	 * Resolved once when the class is first loaded, so every method below that uses dsvi shares
	 * one DSView instance. isNameExistsInDSView instead uses the instance its caller passes.
	 */
	protected static DSViewInterface dsvi = NmmAddonContextFactory.getNmmAddonContextFactory()
			.getNmmAddonContext().getDSView();
	
	private static final String TRACE_CONTEXT = "BladesPlugin.BladesHelper::";
	
	/**
	 * Returns the user's active zone.
	 *
	 * @return activeZoneOid Active zone OID
	 */

	public static long getUserActiveZone()
	{
		// Read from the add-on context on every call and never cached, so a change of the user's
		// active zone is seen by the next call.
		long userZoneOid = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext()
				.getUserActiveZoneOid();
		return userZoneOid;
	}
	
	/**
	 * Returns the value for the specified key
	 *
	 * @param key key
	 * @return value Returns value if string is found, otherwise returns an empty String
	 */
	public static String getResourceValue(String key)
	{
		// Uses an empty string as the default, so callers cannot tell a missing key from a key
		// whose value is empty.
		return getResourceValue(key, "");
	}

	/**
	 * Returns the value for the specified key.
	 *
	 * @param key key
	 * @param defaultValue Default value if no key is found
	 * @return value Value from the resources if key is found, otherwise returns default value
	 */
	public static String getResourceValue(String key, String defaultValue)
	{
		// Any failure while reaching the resource service, including a runtime error, is caught
		// and answered with defaultValue, so callers never see an exception from this lookup.
		try
		{
			 Object value = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext()
					                .getDSView().getUtilityService().getResource(key);
			 
			 // A non-string resource is returned through toString rather than rejected.
			 if (value == null)
			 {
				 return defaultValue;
			 }
			 
			 return value.toString();
		}
		catch(Throwable t)
		{
			System.out.println("BladesHelper::getResourceValue==>Failed to find key: "
		                                                            + key + ". Returning defaultValue:" + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Formats the message pattern with the supplied arguments
	 *
	 * @param pattern Pattern to format
	 * @param arguments Arguments to use within the pattern
	 * @return Formatted message
	 */
	public static String getFormattedMessage(String pattern, Object[] arguments)
	{
		//Message pattern may not have any additional arguments
		try
		{
			// If the pattern is malformed, the pattern itself is returned unformatted rather than
			// failing the caller.
			return MessageFormat.format(pattern, arguments);
		}
		catch (IllegalArgumentException iae)
		{
			System.err.println("BladesHelper::getFormattedMessage() Failed to replaced arguments in pattern.Returning: "
					+ pattern);
			
			return pattern;
		}
	}
	
	/**
	 * Checks if the supplied string is present in DSView database.
	 * @param unitName Name of the unit.
	 * @param unitType Type of the unit.
	 * @return boolean True if the string already exists. False otherwise.
	 */	
	public static boolean isNameExistsInDSView(String unitName, String unitType,
			DSViewInterface m_dsview)
	{

		try
		{
			long userZoneOid = BladesHelper.getUserActiveZone();
			List searchFieldList = new ArrayList();
			searchFieldList.add("AvctAddress");
			Map searchMap = new HashMap();
			searchMap.put("AvctClassification","avctSearchFilter");
			searchMap.put("AvctSearchClassification", "avctUnit");
			searchMap.put("AvctSearchFields", searchFieldList);
			searchMap.put("AvctSearchString", unitName);
			// This search goes through the caller's m_dsview, not the shared dsvi.
			Map resultMap = m_dsview.getRepositoryService().getElement(searchMap);
			// Starts as the user's zone so a null result map does not leave unitZone unset; the
			// isMapEmpty check below still returns false for that case.
			Long unitZone = userZoneOid;
			if (resultMap!=null)
			{
				// Only DSViewException is caught below, so any other exception, such as a
				// ClassCastException from this cast, reaches the caller.
				unitZone = (Long)resultMap.get("AvctUnitZoneOid");
			}
			
			// A null or empty result means the name is not present; a match whose AvctUnitZoneOid
			// is missing or differs from the caller's active zone also counts as not present, so
			// names are only reported as existing within the user's own zone.
			if (BladesHelper.isMapEmpty(resultMap) || 
					(unitZone == null || unitZone.longValue() != userZoneOid))
			{
				return false;
			}

			return true;
		}
		catch(DSViewException dse)
		{
			// A repository failure is reported as "name not present".
			dse.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * Function to check for empty list
	 * @param aList
	 * @return true if the list is empty else false
	 */
	public static boolean isListEmpty(List aList)
	{
		// Null is treated the same as an empty list.
		if((aList==null) || (aList!=null && aList.isEmpty()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Function to check for empty map
	 * @param aMap
	 * @return true if the map is empty or null else false
	 */
	public static boolean isMapEmpty(Map aMap)
	{
		if((aMap==null) || (aMap!=null && aMap.isEmpty()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Function to check for empty/null String
	 * @param aString
	 * @return true if the aString is empty or null else false
	 */
	public static boolean isStringEmpty(String aString)
	{
		if((aString==null) || (aString!=null && aString.length() == 0 ))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks up szErrorKey, falling back to szDefaultValue, and records it under szErrorProp before
	 * switching the controller to szCardId; a null message is stored as an empty string.
	 */
	public static void createErrorPage(ControllerData cd, String szErrorProp, String szErrorKey, String szCardId, String szDefaultValue )
	{
		String szErrorMessage = null;
		szErrorMessage = BladesHelper.getResourceValue(szErrorKey, szDefaultValue);
		cd.addError(szErrorProp, BladesHelper.isStringEmpty(szErrorMessage)?"":szErrorMessage );
		cd.setCardId(szCardId);
	}
	
	/**
	 * Builds one connection map per blade slot of the chassis described by entityMap. For the
	 * three HP BladeSystem types each connection is typed avctKvm and has no Z end. Every other
	 * type gets a BladeKVM connection whose Z end is a new Blade unit.
	 */
	public static List getBladesForChassis(int maxBlades, Map entityMap)
	{
		List listOfBlades		= new ArrayList();
		// This one list instance becomes the AvctCategory of every blade built below, so it must
		// not be changed per blade.
		List<String> cats		= new ArrayList();
		Map<String,String> reattachmentInfoMap = new HashMap<String,String>();
		Map connMap				= new HashMap();
		
		cats.add("avctCategoryTargetDevice");
		cats.add("avctCategoryCard");
		
		// entityMap must carry AvctType; a null type throws NullPointerException at the first type
		// comparison inside the loop.
		String szUnitType	= (String)entityMap.get("AvctType");
		
		//add reattachment info to the connection map
		reattachmentInfoMap.put("avctTargetUnitType", "Blade");
		// The same two categories as cats, given as one comma-separated string.
		reattachmentInfoMap.put("avctTargetUnitCategories", "avctCategoryCard,avctCategoryTargetDevice");
		reattachmentInfoMap.put("avctTargetUnitScope", "avctGlobal");
		
		// Blade slots are numbered from 1 to maxBlades inclusive, so the port, label and
		// identifier of each connection match the slot number; maxBlades of 0 or less yields an
		// empty list.
		for (int i=1;i<=maxBlades;i++)
		{
			// A fresh map per slot is required because each connection is added to the list by
			// reference; reusing one map would leave every entry holding the last slot's values.
			connMap = new HashMap(); 
			int bladeNumber = i;
			
			connMap.put("AvctClassification", "avctConnection");
			// The port is stored as an Integer, while the label and identifier are strings. For
			// example, slot 3 gives port 3, label "3" and identifier "3".
			connMap.put("AvctAEndPort", new Integer(i));
			connMap.put("AvctAEndLabel", Integer.toString(i));
			connMap.put("AvctIdentifier", Integer.toString(i));
			connMap.put("AvctConnZendRelationship", "avctConnectedTo");
			connMap.put("AvctStatus", "avctOnline");
			// The same reattachmentInfoMap instance is shared by every connection built here, so
			// changing it after the call affects all of them.
			connMap.put("AvctExtendedProperties",reattachmentInfoMap);
		
			// HP BLADES
			if (szUnitType.equals("HPBladeSystem") || szUnitType.equals("HPBladeSystemcClass") || szUnitType.equals("HPBladeSystempClass") )
			{
				connMap.put("AvctType", "avctKvm");
			}
			else
			{	
				connMap.put("AvctType", "BladeKVM");
				//make KvmConnectionRedirect property to the blade
				Map mapOfExt = new HashMap();
				mapOfExt.put("KVMConnectionRedirect","");
				
				Map blade  = new HashMap();
                blade.put("AvctClassification", "avctUnit");
		        blade.put("AvctExtendedProperties",mapOfExt);
		        blade.put("AvctCategory", cats);
		        //Prepend the name with chassis name for better identification
		        blade.put("AvctName",  (String)entityMap.get("AvctName") + "-" 
		        			+BladesHelper.getResourceValue("unit.blades.label")+"-" + bladeNumber);
		        blade.put("AvctType","Blade");
		        connMap.put("AvctZEnd", blade);
			}
			
			listOfBlades.add(connMap);
		}
		return listOfBlades;
	}
	
    /**
     * Get the URL of the chassis so that the user can be directed to that page
     * when she clicks on the GUI link of the unit
     * @param unitMap
     * @return unit URL
     */
    public static String getBladeChassisURL(Map unitMap)
    {
        
        String serverAddress = "http://" + (String)unitMap.get("AvctAddress");
        
        return serverAddress;
    }
    
    /**
     * This function is for initializing the targets (Resources) connected to Dell blades.
     * i.e. set the category card and target device for those blades.
     * @throws DSViewException 
     */
    public static void initTargetCategories() throws DSViewException
    {
        // Tags the generic targets connected to every avctDellBlade unit as card and target-device
        // units, then stores the bladePluginInitialized property.
        try
        {	
        	List<Map> unitList = null;
        	Map unitMap = Collections.emptyMap();
        	Map filterMap   = new HashMap();
        	
        	filterMap.put("AvctType", "avctDellBlade");
        	      	
        	Map queryMap   = new HashMap();
            queryMap.put("AvctClassification", "avctQueryFilter");
            queryMap.put("AvctQueryClassification", "avctUnit");
            queryMap.put("AvctQueryAttributes", filterMap);
            
            unitList = dsvi.getRepositoryService().getElements(queryMap);
            
            // Assumes getElements returns a non-null list; a null result throws
            // NullPointerException, which is not caught here.
            if (!unitList.isEmpty()) 
            {
            	Long chassisOid=-1L;
                
	        	for (Iterator iter = unitList.iterator(); iter.hasNext();)
	    	    {
	        		unitMap  = (Map)iter.next();
	        		
	        		// AvctOid must be present. A null value throws NullPointerException inside
	        		// fetchAllGenTargets, and that exception is not caught.
	        		chassisOid = (Long) unitMap.get("AvctOid");
	        		
	        		List<Map> bladesList = fetchAllGenTargets(chassisOid);
	        		setCategories(bladesList);
	    	    }
            }

            // update the property to make it initialized. all blades connected are updated
            Map propertyMap = new HashMap();
			propertyMap.put("AvctClassification","avctPropertyTable");
			propertyMap.put("AvctPropertyName","bladePluginInitialized");
			propertyMap.put("AvctPropertyGroup","blades");
			Properties props =  new Properties();
			props.setProperty("intialized", "true");
			propertyMap.put("AvctPropertyValue", props);
        	// Written even when no Dell blade units exist, so an empty repository still counts as
        	// initialized.
        	dsvi.getRepositoryService().addElement(propertyMap);       	
        }
        catch(DSViewException dse)
        {
        	// The exception is only printed. Although the method declares DSViewException,
        	// repository errors never leave it.
        	System.out.println(TRACE_CONTEXT+"initTargetCategories() = "+dse.getMessage());
        }
    }

    
    /**
     * This is for getting all the connections Kvm(blades) to generic targets(resources)
     * @param unitOid
     * @return List of targets connected to the unit
     * @throws DSViewException
     */
	private static List fetchAllGenTargets(Long unitOid) throws DSViewException
	{
		// On a DSViewException this empty list is returned, never null.
		List bladesList = new ArrayList(0);
		
		try
		{
            Map dellUnit = new HashMap();
            dellUnit.put("AvctOid", unitOid.longValue());
            dellUnit.put("AvctClassification", "avctUnit");

			//get and list the connections
			List<Map> connectionList = null;
			
			// build up a filter map and a query map
			Map filterMap = new HashMap();

			filterMap.put("AvctAEnd", dellUnit);

			Map queryMap = new HashMap();
			
			queryMap.put("AvctClassification", "avctQueryFilter");
			queryMap.put("AvctQueryClassification", "avctConnection");
			queryMap.put("AvctQueryAttributes", filterMap);

			connectionList = dsvi.getRepositoryService().getElements(queryMap);
			
			Map unitInfo = Collections.emptyMap();
			
			// A null connection list throws NullPointerException, which is not caught here.
			for (Iterator iter = connectionList.iterator(); iter.hasNext();)
			{
				Map entry 		  = (Map)iter.next();
				Object connectedUnit=entry.get("AvctZEnd");
				// Connections with no Z end are skipped; a Z end without AvctType throws
				// NullPointerException.
				if(connectedUnit!=null &&((String)((Map)connectedUnit).get("AvctType")).equals("avctGenericTargetDevice"))
				{
					unitInfo = new HashMap();
					unitInfo.put("AvctOid",((Map)connectedUnit).get("AvctOid"));
					unitInfo.put("AvctName",((Map)connectedUnit).get("AvctName"));
					// Each result carries only AvctOid and AvctName, which is all setCategories
					// reads.
					bladesList.add(unitInfo);
				}
			}
		}
        catch(DSViewException dse)
        {
        	System.out.println(TRACE_CONTEXT+"fetchAllGenTargets() = "+dse.getMessage());
        }
		
		return bladesList;
	}
	
	/**
	 * Sends a single batch update for all non-null targets; a null or empty list makes no
	 * repository call.
	 */
	private static void setCategories(List<Map> targets) throws DSViewException
	{
		try
		{
			if(targets==null || targets.isEmpty())
			{
				return;
			}
			
			List updateList = new ArrayList();
						
			for(Map target : targets)
			{
				List<String> cats		= new ArrayList();
				cats.add("avctCategoryTargetDevice");
				cats.add("avctCategoryCard");
				// Null entries are skipped so one bad entry does not abort the whole batch.
				if(target!=null)
				{
					Map unitMap = new HashMap();
					unitMap.put("AvctClassification", "avctUnit");
					unitMap.put("AvctOid", (Long)target.get("AvctOid"));
					unitMap.put("AvctCategory", cats);
					unitMap.put("avctDellBlade", "true");
					updateList.add(unitMap);
				}
			}
			// The repository receives a read-only view, so it cannot alter updateList.
			dsvi.getRepositoryService().updateElements(Collections.unmodifiableList(updateList));
		}
		catch(DSViewException dse)
        {
        	System.out.println(TRACE_CONTEXT+"setCategories() = "+dse.getMessage());
        	// Rethrown after logging, unlike in fetchAllGenTargets. A failed update therefore ends
        	// initTargetCategories before it stores the initialized property.
        	throw dse;
        }
	}
	
	/**
	 * checks if the device is KVM appliance
	 * @param appliance
	 * @return True if DSR/KVM otherwise False
	 * @throws DSViewException
	 */
	public static boolean isKvmAppliance(Map appliance) throws DSViewException
	{
		//BEGIN GET ALL CONNECTION FOR AN ADDRESS
		Map dsrUnit = new HashMap();
		dsrUnit.put("AvctClassification", "avctUnit");
		dsrUnit.put("AvctOid", (Long)appliance.get("AvctOid"));

		//get and list the connections
		List<Map> connectionList = null;
		// build up a filter map and a query map
		Map filterMap 	= new HashMap();
		filterMap.put("AvctAEnd", dsrUnit);
		Map queryMap  	= new HashMap();			
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");
		queryMap.put("AvctQueryAttributes", filterMap);

    	// A null list from getElements throws NullPointerException in the loop below.
    	connectionList = dsvi.getRepositoryService().getElements(queryMap);

		// Returns on the first connection whose type is exactly "avctKvm", a case-sensitive match.
		// hasKvmUpstream ignores case.
		for (Map connection : connectionList)
		{
			String type = (String)connection.get("AvctType");
			
			if (type != null)
			{
				if (type.equals("avctKvm"))
				{
					return true;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Get the list of zend connections of a unit.
	 * @param unitOid Oid of the unit whose zend connections must be returned.
	 * @return the list of zend connections of a unit (an empty list if the
	 * repository returns none)
	 * @throws DSViewException
	 */
	public static List<Map> getZendConnections(Long unitOid) throws DSViewException
    {
        Map unit = new HashMap();
        unit.put("AvctClassification",
                  "avctUnit");
        unit.put("AvctOid", unitOid);

        List<Map> connectionList;

        // build up a filter map and a query map
        Map filterMap   = new HashMap();
        Map queryMap    = new HashMap();
        // Filters on the A end, so the result holds connections that start at this unit.
        filterMap.put("AvctAEnd", unit);
        queryMap.put("AvctClassification",
                     "avctQueryFilter");
        queryMap.put("AvctQueryClassification", 
                     "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
       
        // get the connection list
        connectionList = dsvi.getRepositoryService().getElements(queryMap);

        // if connectionList is null, return an empty list to avoid 
        // NullPointerExceptions during the foreach statement
        if(connectionList == null)
        {
            // The empty list is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
        else
        {
        	 return connectionList;
        }
    }

    /**
     * Get the list of AEnd connections of a unit.
     * @param unitOid Oid of the unit whose AEnd connections must be returned.
     * @return the list of AEnd connections of a unit (an empty list if the
     * repository returns none)
     * @throws DSViewException
     */
    public static List<Map> getAendConnections(Long unitOid) throws DSViewException
    {
        Map unit = new HashMap();
        unit.put("AvctClassification",
                  "avctUnit");
        unit.put("AvctOid", unitOid);

        List<Map> connectionList;

        // build up a filter map and a query map
        Map filterMap   = new HashMap();
        Map queryMap    = new HashMap();
        // Filters on the Z end, so the result holds connections that end at this unit.
        filterMap.put("AvctZEnd", unit);
        queryMap.put("AvctClassification",
                     "avctQueryFilter");
        queryMap.put("AvctQueryClassification", 
                     "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
       
        // get the connection list
        connectionList = dsvi.getRepositoryService().getElements(queryMap);
        
        // if connectionList is null, return an empty list to avoid 
        // NullPointerExceptions during the foreach statement
        if(connectionList == null)
        {
            return Collections.emptyList();
        }
        else
        {
        	return connectionList;
        }
    }
    
    /**
     * Get the Unit Map of a New Host for which Kvm Appliance has been created
     * @param lUnitOid
     * @return the unit map, or an empty map if the lookup fails
     */
    public static Map getCurrentUnitMap(Long lUnitOid)
    {
    	try
    	{
    		Map filterMap   = new HashMap();
    		filterMap.put("AvctOid", lUnitOid);
    		
    		Map queryMap    = new HashMap();
    		queryMap.put("AvctClassification", "avctQueryFilter");
    		queryMap.put("AvctQueryClassification", "avctUnit");
    		queryMap.put("AvctQueryAttributes", filterMap);
    		// May return null when the repository finds no match; only a DSViewException produces
    		// the empty map.
    		return dsvi.getRepositoryService().getElement(queryMap);
    	}
    	catch(DSViewException dse)
    	{
    		Trace.logInfo(TRACE_CONTEXT + "getCurrentUnitMap() ", dse.getMessage());
    		// Immutable, so callers must not put entries into it.
    		return Collections.emptyMap();
    	}    	
    }
    
    
    /*
     * @param chassisUnit
     * @return boolean Returns true if the chassis has KVM appliance is already configured.
     */
	public static boolean hasKvmUpstream(Map chassisUnit)
	{
		try
		{
			List<Map> connectionList = new ArrayList<Map>(0);
			
	    	connectionList = getAendConnections((Long)chassisUnit.get("AvctOid"));
	    	
	    	for(Map entry : connectionList)
	    	{
	    		String connType = (String)entry.get("AvctType");
	    		// A connection without AvctType throws NullPointerException here. The catch below
	    		// turns that into false.
	    		if(connType.equalsIgnoreCase("avctKvm"))
	    		{
	    			return true;
	    		}
	    	}
	    	return false;   	
		}
		catch(Exception ex)
		{
			// Any exception, including a missing AvctOid, is logged and answered with false.
			Trace.logInfo(TRACE_CONTEXT + "hasKvmUpstream() ", ex.getMessage());
		}
		return false;
	}
}
