/*
 * Backs the services address card of a virtual machine. populateCard reads the machine's NIC data
 * and its configured address, then fills a list of unique IP addresses and a status message.
 * executeUpdate writes the chosen address back to the unit. The two calls pass data through the
 * form: populateIPAddresses stores a comma-separated "key=ip" string under AVAILABLE_IP_ADDRESSES
 * and list options under the same keys, and executeUpdate turns the selected key back into an
 * address with getSelectedIP. After a successful update, a service address change event is logged
 * with the old and new addresses.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Deck controller for selecting the services (primary) IP address of a virtual machine.
 */
public class ServicesAddressConfigurationDeckController extends VirtualDeckController
{
    private static final String TRACE_CONTEXT = "ServicesAddressConfigurationDeckController";
    
    /**
     * Form property that holds the "key=ip," string written by populateIPAddresses and parsed by
     * getSelectedIP during executeUpdate, so both sides must use the same key format.
     */
    private String AVAILABLE_IP_ADDRESSES = "ipAddressAvailable";
    
    /**
     * Method to determine if it is stateless.
     * @return false
     */
    public boolean isStateless()
    {
        return false;
    }
    
    /**
     * Collects the virtual machine's NIC addresses and populates the card with them.
     **/
    public void populateCard() 
    {
        Trace.logInfo( "ServicesAddressConfigurationDeckControllerpopulateCard", " populateCard called ");
        
        ControllerData cd = getControllerData(); 
        FormData fd = cd.getCardForm();
        cd.getControlId();
        // The card id gates all the work: only the services address card is populated, and any
        // other card id leaves the form untouched.
        String cardId = cd.getCardId();
    
        PropertyMap propMap = null;
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();

        try 
        {
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVICES_ADDRESS_CONFIGURATION.getCardId())) 
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_NICS);
                // getPropertyMap may return null when errors are already recorded or when
                // collection fails, in which case it has already created an error page.
                propMap = getPropertyMap(propTopic);
                
                String[] valuesToReplace = new String[1];           
                // The configured address comes from a fresh repository read by the target's
                // AvctOid. If that read fails, the empty map gives "", which selects an invalid-IP
                // message below.
                valuesToReplace[0] = getCurrentConfiguredIPAddress(getCurrentUnitMap(cd.getTargetEntityMap().get("AvctOid")));    
    
                if (VirtualizationUtils.isPropertyMapEmpty(propMap) == false)
                {                               
                    // At least one NIC address was collected, so the message is the validIP text
                    // formatted with the configured address; for example, a configured A gives
                    // that text with A filled in.
                    if (populateIPAddresses(fd, propMap) > 0) 
                    {        
                        fd.setPropertyValue("addressMessage", VirtualizationUtils.getFormattedMessage(VirtualizationUtils.getResourceValue("virtual.form.servicesSettingsSection.validIP.label"), valuesToReplace));
                    }
                    else 
                    {
                        // NIC data exists but carries no addresses. A blank configured address
                        // gives the invalid-IP text; otherwise the power-off variant is used,
                        // formatted with the configured address.
                        if (valuesToReplace[0].trim().length() == 0)
                        {
                            fd.setPropertyValue("addressMessage", VirtualizationUtils.getResourceValue("virtual.form.servicesSettingsSection.invalidIP.label"));            	    	   
                        }
                        else
                        {
                            fd.setPropertyValue("addressMessage", VirtualizationUtils.getFormattedMessage(VirtualizationUtils.getResourceValue("virtual.form.servicesSettingsSection.validIP_PowerOff.label"), valuesToReplace));            	    	             
                        }
                    }                                        
                }        
                else
                {
                    // There is no NIC data at all, and a status message is set only while no error
                    // has been recorded on the controller.
                    if (getControllerData().getErrorCount() == 0)
                    {
                        if (valuesToReplace[0].trim().length() != 0) 
                        {           
                            fd.setPropertyValue("addressMessage", VirtualizationUtils.getFormattedMessage(VirtualizationUtils.getResourceValue("virtual.form.servicesSettingsSection.validIP_PowerOff.label"), valuesToReplace));
                        }        
                        else
                            fd.setPropertyValue("addressMessage", VirtualizationUtils.getResourceValue("virtual.form.servicesSettingsSection.invalidIP.label"));
                    }
                }         
                
                if (VirtualizationUtils.isPropertyMapEmpty(propMap) == false)
                {
                    // Empties the collected data once the form is filled, guarded by the same
                    // emptiness test used above.
                    propMap.emptyPropertyMap();
                }
    
                // Restores the update-primary-IP checkbox from the target's stored extended
                // properties, defaulting to "false". executeUpdate stores the submitted value back
                // under the same key.
                fd.setPropertyValue("AvctUpdateVMPrimaryIP", getUpdatePrimaryVM_IpAddress(cd.getTargetEntityMap().get("AvctExtendedProperties")));
            }    
    
        }
        // Un-specified Exception
        catch (Exception ex) 
        {
            // Any exception while building the card is traced and turned into a general error page
            // that carries the exception message.
            Trace.logError("ServicesAddressConfigurationDeckControllerpopulateCard()", "CardId: " + cardId + " Error Message: " + ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", cardId, ex.getMessage());
        }
    
    }

    /**
     * It will populate the IP address options of the deck
     * @param deckFd
     * @param propMap
     * @return int - No. of collected IP entries.            
     * 
     */
    private int populateIPAddresses(FormData deckFd, PropertyMap propMap)
    {
        Trace.logInfo("ServicesAddressConfigurationDeckControllerpopulateEvents", " populateEvents called ");
     
        String szValue = null;
        Boolean nicConnected = null;
        // count stays 0 when the "VM NICS" key is missing or when no NIC has addresses, and
        // populateCard treats 0 as no valid address.
        int count = 0;

        StringBuffer s_IPList = new StringBuffer();
        
        // Construct deck properties.
        if (propMap.containsKey("VM NICS"))
        {
            // Each list element is a per-NIC PropertyMap. Its IP addresses are a String array, and
            // its network name and connected flag are separate properties.
            ArrayList tempList = (ArrayList)propMap.getProperty("VM NICS");
            Map eventsMap = new HashMap();
            
            for (int iCount=0; iCount < tempList.size(); iCount++)
            {                        
                PropertyMap tempMap = ((PropertyMap)tempList.get(iCount));                         
                if (VirtualizationUtils.isPropertyMapEmpty(tempMap) == false)
                {
                    if (tempMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_NIC_IPADDRESS.getKey()))
                    {
                        String[] addresses = (String [])tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_IPADDRESS.getKey());                     
                        if ( addresses != null) 
                        {                              
                            for(int entry=0; entry< addresses.length; entry++)
                            {                      
                                // Each address becomes a three-item row in this order: address,
                                // network name, and localized connected or disconnected text.
                                List eventsList = new ArrayList();
                                eventsList.add(addresses[entry]); 
                                
                                szValue = (String)tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_NETWORK.getKey());
                                eventsList.add(szValue);
                                
                                nicConnected = (Boolean)tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_CONNECTED.getKey());
                                eventsList.add(nicConnected.booleanValue() ? VirtualizationUtils.getResourceValue("virtual.plugin.status.connected"): VirtualizationUtils.getResourceValue("virtual.plugin.status.disconnected"));
                               
                                // The key joins the NIC index and the address index, so NIC 1's
                                // address at entry 2 gets key "12". The same key names the list
                                // option and the entry in the "key=ip" string.
                                eventsMap.put(iCount + "" + entry, eventsList);
                                s_IPList.append(iCount + "" + entry + "=" + eventsList.get(0 )+ ",");
                            }
                        }
                    }
                    // Each NIC map is emptied after its addresses are copied, so the collected
                    // data is not available after this call.
                    tempMap.emptyPropertyMap();
                }
            }

            if (VirtualizationUtils.isMapEmpty(eventsMap) == false)
            {
                // count is taken before duplicates are removed, so two NICs reporting the same
                // address count twice. populateCard only compares it with zero.
                count = eventsMap.size();
                
                HashMap eventFinalMap = new HashMap();
                HashMap eventNetworkMap = new HashMap();
                
                StringBuffer s_UpdatedIPList = new StringBuffer();
                count = eventsMap.size();
               
                /** 
                 *  Each NIC may have several IP addresses; keep only one entry per unique address.
                 */
                
                Iterator i = eventsMap.keySet().iterator();
               
                // Deduplicates by address: eventFinalMap is keyed by IP, so only the first key
                // seen for an address is kept, and which key that is follows HashMap iteration
                // order, not NIC order. For example, "00"->A, "10"->A and "11"->B leave A once and
                // B once, giving a string such as "00=A,11=B,".
                while (i.hasNext()) 
                {
                    String key = (String)i.next();
                    List eventList = (ArrayList)eventsMap.get(key);          
                    
                    if (eventFinalMap.get(eventList.get(0)) == null)
                    {
                        eventFinalMap.put(eventList.get(0), eventList);
                        eventNetworkMap.put(key, eventList);
                        
                        s_UpdatedIPList.append(key + "=" + eventList.get(0) + ",");                                                       
                    }                    
                }
               
                // Stored for executeUpdate, which receives only the selected option key and uses
                // this string to recover the address.
                deckFd.setPropertyValue(AVAILABLE_IP_ADDRESSES, s_UpdatedIPList.toString());               
                // The list options map each key to its three-item row. putAll adds these to
                // whatever options the form already holds.
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.VM_IP_ADDRESS_LIST.getId()).putAll(eventNetworkMap);               
            }
        }
        else
        {
            Trace.logError("ServicesAddressConfigurationDeckControllerpopulateIPAddresses", "IPs key not found in property map.");
        }
        
        return count;
    }

    /**
     * This method will get called when the change is made to the deck. Apply to trigger the
     * execute to set the changes made to the database unit.
     */
    public void executeUpdate()
    {
        Trace.logInfo(TRACE_CONTEXT, "executeUpdate called.");
        
        ControllerData cd = getControllerData();
        
        cd.getFormId();
        Map unitMap = cd.getTargetEntityMap();
        // The unit's oid from the target map identifies which repository element the update
        // targets.
        Long lUnitOid = (Long)unitMap.get("AvctOid");
        FormData fd = cd.getCardForm();
        // The checkbox value is read before the try and is later stored in the extended properties
        // as submitted, whatever its type.
        Object updatePrimaryIPckBox = fd.getPropertyValue("AvctUpdateVMPrimaryIP");
       
        // errorMsg selects the resource key for the error page. Only the two selection checks set
        // it, so later failures produce an error page with an empty key.
        String errorMsg = "";
        try
        {
            Map updatedUnitMap = new HashMap();

            // Only the classification, the oid and the changed attributes are sent, so
            // updateElement receives a partial unit map.
            updatedUnitMap.put("AvctClassification", "avctUnit");
            updatedUnitMap.put("AvctOid", lUnitOid);
            List listValues = fd.getPropertyValues(VirtualizationConstants.FormPropEnum.VM_IP_ADDRESS_LIST.getId());

            // Exactly one selected option is required. Selecting several or none throws, and the
            // catch then shows the matching message.
            if (listValues.size() > 1)
            {
                errorMsg = "virtual.error.servicesSettingsSection.setPrimaryIP.error";
                throw new Exception("Multiple IP addresses selection not allowed.");
            }
            if (listValues.size() == 0)
            {
                errorMsg = "virtual.error.servicesSettingsSection.onePrimaryIP.error";
                throw new Exception("At least one IP address must be selected.");
            }
            String selectedIP = null;
            // The selected value is an option key such as "12", looked up in the stored "key=ip"
            // string. A key that is not found gives null, and then no AvctAddress is sent.
            selectedIP = (listValues.size() > 0)?getSelectedIP(fd.getPropertyValue(AVAILABLE_IP_ADDRESSES), listValues.get(0).toString()):null;
            if (selectedIP != null)
            {
                updatedUnitMap.put("AvctAddress", selectedIP);
            }
            
            // Transferring this data in the AvctExtendedProperties, since there are no appropriate attributes to set this value into.
            
            Map extendedProps = (Map) unitMap.get("AvctExtendedProperties");
            if (extendedProps == null) 
            {
                // A unit without extended properties gets a new map so the checkbox value still
                // has a place to go. An existing map is modified in place.
                extendedProps = new HashMap();
            }
            
            extendedProps.put("AvctUpdateVMPrimaryIP", updatePrimaryIPckBox);
            updatedUnitMap.put("AvctExtendedProperties", extendedProps);
            // Persists the address and the checkbox together. If this throws, no event is logged
            // and the error page is shown.
            m_dsview.getRepositoryService().updateElement(updatedUnitMap);
            // Event logging has its own try: once the update has succeeded, any failure here is
            // only traced, and the method returns without an error page.
            try
            {
                Calendar dateTime = Calendar.getInstance();
                List locales = new ArrayList();
                locales.add(Locale.getDefault());                
                String date = VirtualizationUtils.getDateTime(dateTime, locales);
                String unitName = (String)unitMap.get("AvctName");
                // Read from the target map as it was before the update, so it holds the old
                // address; a blank value is replaced by a localized no-address text.
                String ipAddrInDsview = (String)unitMap.get("AvctAddress");
                String userName = VirtualizationUtils.getUsername(unitMap);
                
                Map ipUnitMap = new HashMap(2);
                ipUnitMap.put("AvctClassification", "avctUnit");
                ipUnitMap.put("AvctName", unitName);

                /**
                 * Get device map from db,
                 * currently userMap will not contain address.  Must get from after update.
                 *                 
                 */
                Map vmMap = null;
                Map filterMap = new HashMap(1);                
                filterMap.put("AvctName", unitName);
                
                // If the lookup fails, the method ends quietly with only a trace entry, because
                // the update is already stored.
                try
                {
                    vmMap = getUnitFromDb(filterMap);
                }
                catch(Throwable t)
                {
                    Trace.logError("VsiEventLogger:handleIpAddressChange", "got error getting unit from database: " + t);
                    return;
                }
                
                if (ipAddrInDsview == null || ipAddrInDsview.equals(""))
                {
                    ipAddrInDsview = VirtualizationUtils.getResourceValue("virtual.event.serviceAddrChangedEvent.no.address");
                }
                
                String ipAfterUpdate = "";
                if (vmMap != null)
                {
                    // When no unit matches the name, the new address stays "" in the event.
                    ipAfterUpdate = (String)vmMap.get("AvctAddress");
                }
               
                /**
                 * Create arguments for event
                 */
                String[] arrayOfArgs = new String[4];                
                arrayOfArgs[0] = unitName;
                arrayOfArgs[1] = ipAddrInDsview;
                arrayOfArgs[2] = ipAfterUpdate;
                arrayOfArgs[3] = date;
                // Event arguments in order: unit name, old address, new address, formatted current
                // date.
                VirtualizationUtils.logEvent("serviceAddrChangedEvent", userName, vmMap, arrayOfArgs);
            }
           
            catch(Throwable t)
            {
                Trace.logError("VsiEventLogger:handleIpAddressChange", "got exception logging ip change event: " + t);
                return;
            }
        }
        catch (Exception ds)
        {
            Trace.logInfo(TRACE_CONTEXT, "update unit extension property failed.");
            VirtualDiscoverHelper.createErrorPage(cd,null,errorMsg, cd.getCardId(),"");
        }
    }
    
    /**
     * 
     * @param extendedProps 
     * @return the stored update-primary-IP flag as a string, or "false" if not set.
     */
    private String getUpdatePrimaryVM_IpAddress(Object extendedProps)
    {  
        // A non-Map value (including null) or a missing flag yields "false". Otherwise the stored
        // object's toString is returned, so Boolean.TRUE gives "true".
        if (extendedProps instanceof Map) 
        {
            Object updatePrimaryIP = ((Map) extendedProps).get("AvctUpdateVMPrimaryIP");
            if (updatePrimaryIP != null) 
            {
                return updatePrimaryIP.toString();
            }
        }
        
        return "false";
    }
    
    private  String getSelectedIP(String availableIPs, String selectedEntry)
    {
        // Returns the text after the first "=" in the entry that starts with the key plus "=". For
        // example, "00=A,11=B," with key "11" gives B, and an unknown key gives null. Including
        // "=" in the prefix keeps key "1" from matching "11=B".
        String selectedIP = null;

        // Entries are "key=ip" pairs separated by commas.
        String[] rawData = availableIPs.split(",");
        for (int counter=0; counter < rawData.length; counter++){
            if (rawData[counter].startsWith(selectedEntry + "="))
            {
                int delimeter = rawData[counter].indexOf("=");
                if (delimeter > -1)
                {
                    selectedIP = rawData[counter].substring(delimeter + 1);
                    break;
                }
            }
        }
        
        return selectedIP;           
    }

    private String getCurrentConfiguredIPAddress(Map unitMap) 
    {
        // Returns "" when the unit map has no AvctAddress, which includes the empty map from a
        // failed lookup, so callers can test the result with trim().length().
        Object ip = unitMap.get("AvctAddress");
        if (ip != null) 
        {
            return ip.toString();
        }

        return "";
    }


    /**
     * Gets the unit which corresponds with the given unitOId from the repository.
     *
     * @param lUnitOid - unitOid.
     * @return Unit map.
     */
    private Map getCurrentUnitMap(Object lUnitOid) 
    {
        try
        {
            Map filterMap = new HashMap();
            filterMap.put("AvctOid", lUnitOid);

            // Builds a query filter element: classification avctQueryFilter, queried
            // classification avctUnit, and the oid as the only attribute.
            Map queryMap = new HashMap();
            queryMap.put("AvctClassification", "avctQueryFilter");
            queryMap.put("AvctQueryClassification", "avctUnit");
            queryMap.put("AvctQueryAttributes", filterMap);

            return m_dsview.getRepositoryService().getElement(queryMap);
        }
        catch(DSViewException dse)
        {
            Trace.logInfo("ServicesAddressConfigurationDeckControllergetCurrentUnitMap", "getCurrentUnitMap DSView Exception caught.");
        }
        // A DSViewException is only traced, and the empty map returned instead makes the
        // configured address read as "".
        return Collections.EMPTY_MAP;
    }

    /**
     * Gets the first unit matching the given filter from the database.
     *
     * @param filterMap - unit attributes to filter by.
     * @return Unit map, or null if none found.
     */
    private Map getUnitFromDb(Map filterMap) throws Throwable
    {       
        // When several units share the name, only the first match is used. An empty or null result
        // gives null, and executeUpdate then logs an empty new address.
        List listOfUnits = VirtualizationUtils.getUnitsFromDb(filterMap);
        Map unitMap = null;
        if( (listOfUnits != null) && 
            (listOfUnits.size() > 0) )
        { 
            unitMap = (Map)listOfUnits.get(0);
        }   
        else   
        {
            Trace.logError("VsiEventLogger:getUnitFromDb", "no unit found");
        }
        return unitMap;
    }
}
