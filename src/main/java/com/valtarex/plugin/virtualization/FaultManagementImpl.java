/*
 * Answers status requests for virtualization units by asking the VSI portal for a unit's status
 * table and turning its numeric codes into maps of operational, session and power status.
 * getStatusInformation checks its input and hands off to getDeviceStatusMap. That method fetches
 * the status table once and then, by the unit's AvctType, either reports only the root status or
 * passes the same table to the ESX/Hyper-V builder or the Xen builder. Each builder lists the
 * unit's connections from the DSView repository and adds one entry per connection, keyed by port,
 * type and identifier. getDeviceStatusValue decodes the status codes and setStatusMap shapes each
 * entry; the other interface methods throw, return an empty map or do nothing.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold only the plugin reference; each status call builds its own maps, so nothing from
 * one request carries into the next.
 */
public class FaultManagementImpl implements FaultManagementInterface, DSViewConstantsInterface {
    private VirtualPlugin  m_Nmm;
    private static int counter = 0;
    
    /**
     * The plugin reference is kept to build VSI query objects and to reach the DSView repository
     * service for connection lookups.
     */
    public FaultManagementImpl(VirtualPlugin nmm) {
        m_Nmm = nmm;
        Trace.logInfo("Virtual-Plugin.FaultManagementImpl" ,  "Started logging"); 
    }

    /**
     * A null map is rejected with IllegalArgumentException before any portal query; any other map
     * goes straight to getDeviceStatusMap, whose result is returned unchanged.
     */
    public Map getStatusInformation(Map entityMap) throws DSViewException {
        if (entityMap == null) {
            Trace.logInfo("Virtual-Plugin.FaultManagementImpl::", "getStatusInformation() received null entityMap, throwing illegal arg exception");
            throw new IllegalArgumentException("getStatusInformation got a null entityMap");
        }
        return getDeviceStatusMap(entityMap);
    }
    
    Map getDeviceStatusMap(Map unitMap) throws DSViewException {
    	Trace.logInfo("Virtual-Plugin.FaultManagementImpl::getDeviceStatusMap",  "Entering getDeviceStatusMap()");
        // This map is returned only for center and VMM units; other handled types return their
        // builder's own map, and an unlisted AvctType returns this map empty.
        Map statusData = new HashMap();
        PropertyMap statusMap = new PropertyMap();
        // The unit map is passed as both of the first two arguments, so the query targets the unit
        // itself.
        QueryObject requestObj = VirtualizationUtils.getQueryObject(m_Nmm, unitMap, unitMap, false);
        try {
            
            // After the portal call, the query object's property map serves as the status table,
            // keyed by "ROOT DEVICE" and by unit name.
            VsiPortal.getDeviceStatus(requestObj);
            statusMap = requestObj.getPropertyMap();

        } catch (VsiException vsie) {
            // The root device is marked as not responding when the status query fails.
            Trace.logError("Virtual-Plugin.FaultManagementImpl::getDeviceStatusMap", "Failed to retrieve status information for "+
                    unitMap.get("AvctName") + ".Error: " + VirtualizationUtils.getErrorMessage(vsie));
            // On failure statusMap is still the empty map created above, so "ROOT DEVICE" becomes
            // its only key; getDeviceStatusValue parses "1", falls to its default case and yields
            // avctNotResponding, and every connected unit, absent from the table, also reads as
            // avctNotResponding.
            statusMap.setProperty("ROOT DEVICE", "1");
        }

        if ("virtualCenter".equals(unitMap.get("AvctType")) || "virtualVmm".equals(unitMap.get("AvctType"))) {
            // Center and VMM units report only their root status, with no session map and power
            // always avctOn, whatever the root code.
            statusData.put("avctRoot", setStatusMap(getDeviceStatusValue("ROOT DEVICE", statusMap), null, "avctOn"));
             Trace.logInfo("VirtulalizationPlugin.FaultManagementImpl::getDeviceStautsMap",  "Virtual Center type " +unitMap.get("AvctName"));
         }
        else if("virtualEsx".equals(unitMap.get("AvctType")) || "virtualHyperV".equals(unitMap.get("AvctType")))
        {
	        // ESX and Hyper-V share one builder; statusData above is dropped and the builder's own
	        // map is returned.
	        return getESXDeviceStatusMap(unitMap,statusMap);
	            
        }
        else if("virtualXen".equals(unitMap.get("AvctType")))
        {
             // The parent address is only logged; the Xen builder receives the same unit map and
             // status table.
             Map unitExtMap = (Map)unitMap.get("AvctExtendedProperties");
             String parentAddress = (String)unitExtMap.get("AvctParentServer");
             Trace.logInfo("Virtual-Plugin.FaultmanagementImpl","::getDeviceStatusMap() parent address for xen is :" + parentAddress);
             return getXenDeviceStatusMap(unitMap,statusMap);
                    
        }
        Trace.logInfo("Virtual-Plugin.FaultManagementImpl::getDeviceStautsMap",  "Exiting with VC status Data: " + VirtualizationUtils.getMapValuesAsString(statusData));
        return statusData;
    }
    
    private Map getESXDeviceStatusMap(Map unitMap, PropertyMap statusMap) throws DSViewException {
        Map statusData = new HashMap();
        Trace.logInfo("Virtual-Plugin.FaultManagementImpl::", "getESXDeviceStatus() entering ESX name " + unitMap.get("AvctName"));
        // Computed once from the root code; later it decides whether a connection whose own status
        // is avctNotResponding is replaced by a bare not-responding entry.
        boolean esxNotResponding = "avctNotResponding".equals(getDeviceStatusValue("ROOT DEVICE", statusMap));
        statusData.put("avctRoot", setStatusMap(getDeviceStatusValue("ROOT DEVICE", statusMap), null, "avctOn"));
        List connectionList = null;
        Trace.logFine("Virtual-Plugin.FaultManagementImpl::", "getESXDeviceStautsMap() Getting connections for " + unitMap.get("AvctName"));
        // The filter selects connection elements whose A end is this unit, so each result
        // describes one link to a connected unit held in its AvctZEnd.
        Map filterMap = new HashMap();
        filterMap.put("AvctAEnd", unitMap);
         Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
         try
        {
            // A DSViewException here skips the whole loop, leaving only the avctRoot entry in the
            // result.
            connectionList = m_Nmm.getDSViewInterface().getRepositoryService().getElements(queryMap);
            Trace.logFine("Virtual-Plugin.FaultManagementImpl", "::getESXDeviceStatusMap() Found a total of "+ connectionList.size() + "connections for " + unitMap.get("AvctName"));
            StringBuffer connRelation = new StringBuffer();
             for(int index = 0;index < connectionList.size(); index++)
            {
             Map connMap = (Map)connectionList.get(index);
                    Trace.logFine("Virtual-Plugin::FaultManagementImpl::", "getESXDeviceStatusMap() connMap received "+ VirtualizationUtils.getMapValuesAsString(connMap));
                    // Key format is avctRoot|port,type,identifier; for example port 2, type T and
                    // identifier 9 give "avctRoot|2,T,9". Each connection with a connected unit
                    // adds or replaces the entry under its key.
                    connRelation.append("avctRoot").append("|");
                    connRelation.append(connMap.get("AvctAEndPort")).append(",");
                    //connMap contains port number, type - name and identifier. These three combination form the key to connMap 
                    connRelation.append(connMap.get("AvctType")).append(",");
                    connRelation.append(connMap.get("AvctIdentifier"));
                    
                    Map connEntryStatus = new HashMap(); 
                    Object connectedUnit = connMap.get("AvctZEnd");
                    Trace.logFine("Virtual-Plugin..FaultManagementImpl::", "getESXDeviceStatusMap() zend is "+ VirtualizationUtils.getMapValuesAsString(connectedUnit));
                    if (connectedUnit == null)
                    {
                        Trace.logError("Virtual-Plugin.FaultManagementImpl::", "getESXDeviceStatusMap() No connected Unit found for index " + index + " in connection map "+
                                VirtualizationUtils.getMapValuesAsString(connMap) + " for Device " + unitMap.get("AvctName") +". Skipping entry");
                        // The buffer is cleared on both branches, otherwise the next connection's
                        // key would start with this one's text; a skipped connection adds no
                        // entry.
                        connRelation.setLength(0);
                    }
                    else
                    {
                        // The connected unit is looked up by its AvctName in the status table; a
                        // name the portal did not report yields avctNotResponding.
                        String connStatus = getDeviceStatusValue(((Map)connectedUnit).get("AvctName").toString(), statusMap);
                        //None of the session is connected. 
                        if("avctOff".equals(connStatus))
                        {   
                            // An off unit gets a null session status, which below also sets power
                            // to avctOff.
                            connStatus = null;
                        }
                        else if("avctActive".equalsIgnoreCase(connStatus))
                        {   
                        	// An active unit whose AvctCategory list's text contains
                        	// avctCategoryUnmanaged is reported as idle instead; a category value
                        	// that is not an ArrayList leaves it active.
                        	Object unitCategories = ((Map)connectedUnit).get("AvctCategory");
                            if(unitCategories != null && unitCategories instanceof ArrayList && unitCategories.toString().indexOf("avctCategoryUnmanaged") != -1)
                            {
                            	connStatus = "avctIdle";
                            }
                        }
                        // The session map holds a single entry, keyed by the connection's
                        // AvctType.
                        connEntryStatus.put(connMap.get("AvctType"), connStatus);
                        // Operational status is always avctResponding here; for example code 3
                        // gives avctOff, so the session value is null and power avctOff, while
                        // code 6 on a managed unit gives session avctActive and power avctOn.
                        statusData.put(connRelation.toString(), setStatusMap("avctResponding", connEntryStatus, connStatus == null? "avctOff" : "avctOn"));
                        Trace.logFine("Virtual-Plugin.FaultManagementImpl", "::getESXDeviceStatusMap() esxNotResponding value is :" + esxNotResponding);
                        // Only when both the root and the connected unit are not responding is the
                        // entry replaced by one with null session and power; a not-responding unit
                        // under a responding root keeps its avctResponding entry with power
                        // avctOn.
                        if(esxNotResponding && "avctNotResponding".equals(connStatus)){
                            statusData.put(connRelation.toString(), setStatusMap("avctNotResponding", null, null));//Set status to not responding.
                        }
                        connRelation.setLength(0);
                    }
                
            }
        }catch(DSViewException ioe)
        {
            // The failure is only logged; the method still returns statusData with its avctRoot
            // entry.
            Trace.logError("Virtual-Plugin.FaultManagementImpl", "::getESXDeviceStatusMap() Could not retrieve the connections list for ESX unit "+
                    unitMap.get("AvctName") + " from DSView");
        }
         Trace.logFine("Virtual-Plugin..FaultManagementImpl","::getESXDeviceStatusMap() returning status data "+ VirtualizationUtils.getMapValuesAsString(statusData));
         Trace.logInfo("Virtual-Plugin.FaultManagementImpl","::getESXDeviceStatusMap() exiting method for unit " + unitMap.get("AvctName"));
         
         return statusData;
        }
    
    
	/**
	 * Builds the same connection-keyed entries as the ESX builder, but only for connected units of
	 * type virtualMachine, and first fetches each such VM's own status from the portal.
	 */
	private Map getXenDeviceStatusMap(Map unitMap, PropertyMap statusMap) throws DSViewException {
		
		Map statusData = new HashMap();
        Trace.logInfo("Virtual-Plugin.FaultManagementImpl", "::getXenDeviceStatusMap() entering with Xen "+unitMap.get("AvctName"));
        // The host's reachability decides the not-responding override below.
        boolean esxNotResponding = "avctNotResponding".equals(getDeviceStatusValue("ROOT DEVICE", statusMap));
        statusData.put("avctRoot", setStatusMap(getDeviceStatusValue("ROOT DEVICE", statusMap), null, "avctOn"));
        List connectionList = null;
        Trace.logFine("Virtual-Plugin.FaultManagementImpl", "::getXenDeviceStautsMap() Getting connections for " + unitMap.get("AvctName"));
        Map filterMap = new HashMap();
        // connMap and connStatus live outside the loop, but each is reassigned for every
        // connection before it is read.
        Map connMap = new HashMap();
        String connStatus = "";
        filterMap.put("AvctAEnd", unitMap);
         Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
        
        try
        {
            connectionList = m_Nmm.getDSViewInterface().getRepositoryService().getElements(queryMap);
            Trace.logFine("Virtual-Plugin.FaultManagementImpl", "::getXenDeviceStautsMap() Found a total of "+ connectionList.size() + "connections for " + unitMap.get("AvctName"));
            StringBuffer connRelation = new StringBuffer();
             for(int index = 0;index < connectionList.size(); index++)
            {
                 connMap = (Map)connectionList.get(index);
                 Trace.logFine("Virtual-Plugin::FaultManagementImpl", "::getXenDeviceStatusMap() connMap received "+ VirtualizationUtils.getMapValuesAsString(connMap));
                 Object connectedUnit = connMap.get("AvctZEnd");
                 Trace.logFine("Virtual-Plugin..FaultManagementImpl", "::getXenDeviceStatusMap() zend is "+ VirtualizationUtils.getMapValuesAsString(connectedUnit));
                 // Same avctRoot|port,type,identifier key as in the ESX builder.
                 connRelation.append("avctRoot").append("|");
                 connRelation.append(connMap.get("AvctAEndPort")).append(",");
                 //connMap contains port number, type - name and identifier. These three combination form the key to connMap 
                 connRelation.append(connMap.get("AvctType")).append(",");
                 connRelation.append(connMap.get("AvctIdentifier"));
                 Map connEntryStatus = new HashMap(); 
                 int status = 0;
                 if (connectedUnit == null)
                 {
                     Trace.logError("Virtual-Plugin..FaultManagementImpl", "::getXenDeviceStatusMap() No connected Unit found for index " + index + " in connection map "+
                             VirtualizationUtils.getMapValuesAsString(connMap) + " for Device " + unitMap.get("AvctName") +". Skipping entry");
                     connRelation.setLength(0);
                 }
                 else
                 {
                	 // Only virtualMachine units produce an entry; a virtualXen unit is logged
                	 // without recursing, and any other type is skipped without a log line.
                	 if ("virtualMachine".equals(((Map)connectedUnit).get("AvctType").toString()))
                     {
                		 // The query is built from the Xen host's map, then pointed at the VM by
                		 // its AvctUnitGuid as object id, object type 201 and the VM's name.
                		 QueryObject vmQo = VirtualizationUtils.getQueryObject(m_Nmm, unitMap, unitMap, false);
                		 Map targetExtMap       = (Map)((Map)connectedUnit).get("AvctExtendedProperties"); 
                		 String objectId		= (String) targetExtMap.get("AvctUnitGuid");
                         String unitName     	= (String)((Map)connectedUnit).get("AvctName");
                         
                         vmQo.setObjectId(objectId);
                         vmQo.setObjectType(201);
                         vmQo.setUnitName(unitName);
                         
                         try {
                        	 VsiPortal.getDeviceStatus(vmQo);
                        	 // The VM's code is read from "ROOT DEVICE" in the VM query's own
                        	 // result, not from the host's table.
                        	 status = Integer.parseInt((vmQo.getPropertyMap().getProperty("ROOT DEVICE")).toString()); 
                        	 Trace.logFine("Virtual-Plugin.faultManagementImpl","::getXenDeviceStatusMap() vm status is :" + status);
                        	 // Writing the code under the VM's name into the shared status table
                        	 // is what lets getDeviceStatusValue find it below.
                        	 statusMap.setProperty(unitName, status);
                         }catch(Exception e) {
                        	 Trace.logError("Virtual-Plugin.FaultManagementImpl","::getXenDeviceStatusMap() exception is :" + e);
                         }
                                    
                        connStatus = getDeviceStatusValue(((Map)connectedUnit).get("AvctName").toString(), statusMap);
                         //None of the session is connected.
                        if("avctOff".equals(connStatus))
                        {   
                            // Xen has no unmanaged-to-idle rule, so an avctActive VM stays active.
                            connStatus = null;
                        }
                        connEntryStatus.put(connMap.get("AvctType"), connStatus);
                        statusData.put(connRelation.toString(), setStatusMap("avctResponding", connEntryStatus, connStatus == null? "avctOff" : "avctOn"));
                         // Same override as the ESX builder: both the root and the VM must be not
                         // responding.
                         if(esxNotResponding && "avctNotResponding".equals(connStatus)){
                             statusData.put(connRelation.toString(), setStatusMap("avctNotResponding", null, null));//Set status to not responding.
                         }
                    }else if("virtualXen".equals(((Map)connectedUnit).get("AvctType").toString())) {
                    	Trace.logInfo("Virtual-Plugin.FaultManagementImpl", "::getXenDeviceStautsMap() No more recursion");
                    }
                // Cleared for every non-null unit, including those that add no entry, so keys
                // never run together.
                connRelation.setLength(0);
                 }
                
            }
        }catch(DSViewException ioe)
        {
            Trace.logError("Virtual-Plugin.FaultManagementImpl", "::getXenDeviceStatusMap() Could not retrieve the connections list for Xen unit "+
                    unitMap.get("AvctName") + " from DSView");
        }
         Trace.logInfo("Virtual-Plugin.FaultManagementImpl","::getXenDeviceStatusMap() returning status data "+ VirtualizationUtils.getMapValuesAsString(statusData));
         Trace.logInfo("Virtual-Plugin.FaultManagementImpl","::getXenDeviceStatusMap() exiting method for Xen " + unitMap.get("AvctName"));
         return statusData;
	
	}

	/**
	 * Always throws DSViewException with code 1005, as do configureTraps and getConfigurableTraps;
	 * only the single-argument overload returns status.
	 */
	public Map getStatusInformation(Map entityMap, List connList) throws DSViewException {
        throw new DSViewException(1005);
    }

    public void configureTraps(Map controllerMap, List trapConfigList)throws DSViewException {
       throw new DSViewException(1005);
    }

    public List getConfigurableTraps(Map controllerMap) throws DSViewException {
        throw new DSViewException(1005);
    }

    /**
     * Always returns a new empty map; disconnectSession below does nothing.
     */
    public Map getSessionInformation(Map controllerMap, Map targetMap) throws DSViewException {
        return new HashMap();
    }
    
    public void disconnectSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException {
        
    }
    /*
     * Maps the numeric status stored for a unit in the status map to an operational status value.
     */
        private String getDeviceStatusValue(String deviceName, PropertyMap statusResults) {
            // Codes 0, 2, 3, 4 and 6 map to responding, idle, off, suspended and active; a missing
            // key or any other code gives avctNotResponding.
            Trace.logInfo("Virtual-Plugin.FaultManagementImpl","::getDeviceStatusValue() Entering method");
            if (!statusResults.containsKey(deviceName)) {
                Trace.logError("Virtual-Plugin.FaultManagementImpl","::getDeviceStatusValue() Failed to find key " + deviceName + " in status Map "+
                        statusResults.toString());
                return "avctNotResponding";
            }
            // The value goes through toString, so both the String "1" set on a failed query and
            // the int stored for Xen VMs parse; for example an entry of 4 returns avctSuspended. A
            // non-numeric value throws NumberFormatException.
            int status = Integer.parseInt(statusResults.getProperty(deviceName).toString());
            Trace.logInfo("Virtual-Plugin.FaultManagementImpl","::getDeviceStatusValue() status value is :" + status +" for unit name :" + deviceName);
            switch (status) {
            case 0:
                return "avctResponding";
            case 3:
                return "avctOff";
            case 6:
            	return "avctActive";
            case 2:
            	return "avctIdle";
            case 4:
                return "avctSuspended";
            default:
                //any other status is treated as not responding
                return "avctNotResponding";
                
            }
        }
        
        /**
         * Every status entry uses these three keys with exactly this casing; null arguments are
         * stored as given.
         */
        private Map setStatusMap(String szOperationalStatus, Map mapSessionStatusByType, String szPowerStatus) {
            Map map = new HashMap();
            map.put("AvctOperationalStatus",szOperationalStatus);
            map.put("avctSessionStatus", mapSessionStatusByType);
            map.put("AvctPowerStatus", szPowerStatus);
            return map;
        }

}
