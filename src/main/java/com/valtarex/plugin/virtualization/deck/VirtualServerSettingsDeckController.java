/*
 * Fills the virtualization deck cards (hosted VMs, datacenters, clusters, ESX hosts and resource
 * pools) with table rows, and marks selected hosted VMs as managed or unmanaged. populateCard
 * picks a collection topic from the card id, fetches a PropertyMap through the inherited
 * getPropertyMap, and passes it to one populate method. Each populate method turns every non-empty
 * entry into a list of display strings and merges the lists into the form's options map, keyed by
 * row index. populateHostedVMs also caches the database VM records in m_ListAllVms. The manage and
 * unmanage actions read that cache through getHostedVmMap, so they rely on the same instance
 * having populated the hosted VM table first.
 */
package com.valtarex.plugin.virtualization.deck;

import static com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue;
import static com.valtarex.plugin.virtualization.common.VirtualizationUtils.isMapEmpty;
import static com.valtarex.plugin.virtualization.common.VirtualizationUtils.isPropertyMapEmpty;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants.CardEnum;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants.FormPropEnum;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VirtualServerSettingsDeckController extends VirtualDeckController
{
    /**
     * Prefix for the Trace context of each log call; the method name is appended to it directly.
     */
    private static final String TRACE_CONTEXT =  "VirtualPlugin.VirtualServerSettingsDeckController";
    
    
    /**
     * Action codes for setHostVmsManagedType, which returns at once for any value other than the
     * first two.
     */
    private static final int HOSTED_VM_MANAGED =  0;
    private static final int HOSTED_VM_UNMANAGED =  1;
    private static final int HOSTED_VM_NOT_AVAILABLE =  2;
    /**
     * Database records of hosted VMs, reloaded on each populateHostedVMs call and null until then;
     * getHostedVmMap searches them by the AvctName entry, and setHostVmsManagedType reads AvctOid
     * and edits AvctCategory.
     */
    private List m_ListAllVms = null;
    
    /**
     * Adds nothing to the superclass initialization.
     */
    public void initialize() {
  
        super.initialize();

    }


    /**
     * Returns false; the manage actions depend on m_ListAllVms, which only an earlier
     * populateHostedVMs call on this instance fills.
     */
    public boolean isStateless() {
        return false;
    }

    /**
     * Chooses the data to load by comparing the card id, ignoring case, against each CardEnum id,
     * and fills the card form, not the deck form, with the result.
     */
    public void populateCard() {    

        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String cardId = cd.getCardId();
        PropertyMap propMap = null;
        // The topic list is shared by every branch, so a branch that matched after another would
        // request its own topic and also all the topics added before it.
        ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
        
        try
        {
        	
            // Both hosted VM card ids share one topic and one populate method.
            if (cardId.equalsIgnoreCase(CardEnum.HOSTED_VMS_IN_ESX.getCardId()) || 
                    cardId.equalsIgnoreCase(CardEnum.HOSTED_VMS.getCardId() ) ) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HOSTED_VIRTUAL_MACHINES);
                propMap = getPropertyMap(propTopic);           
                if (!isPropertyMapEmpty(propMap)) {                
                    populateHostedVMs(fd, propMap);
                }
            }
            
            if (cardId.equalsIgnoreCase(CardEnum.DATACENTERS.getCardId()) ) {
                propTopic.add(CollectionTopicsEnum.TOPIC_DATACENTERS);
                propMap = getPropertyMap(propTopic);           
                if (!isPropertyMapEmpty(propMap)) {
                    populateDatacenters(fd, propMap);
                }
            }
            if (cardId.equalsIgnoreCase(CardEnum.CLUSTERS.getCardId()) ) {
                propTopic.add(CollectionTopicsEnum.TOPIC_CLUSTERS);
                propMap = getPropertyMap(propTopic);
                if (!isPropertyMapEmpty(propMap)) {
                    populateClusters(fd, propMap);
                }
            }
            if (cardId.equalsIgnoreCase(CardEnum.HOSTED_ESXS.getCardId()) ) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HOSTED_HOSTS);
                propMap = getPropertyMap(propTopic);
                if (!isPropertyMapEmpty(propMap)) {
                    populateHostedESXs(fd, propMap);
                }
            }
            if (cardId.equalsIgnoreCase(CardEnum.RESOURCE_POOLS.getCardId()) ) {
                propTopic.add(CollectionTopicsEnum.TOPIC_RESOURCE_POOLS);
                propMap = getPropertyMap(propTopic);
                if (!isPropertyMapEmpty(propMap)) {
                    populateResourcePools(fd, propMap);
                } 
            }
            
            // Clears only the map fetched last, after the form has been filled; each populate
            // method has already cleared its own row maps.
            if (!isPropertyMapEmpty(propMap)) {
                propMap.emptyPropertyMap();
            }

        } catch(Exception ex) {
            // Any exception, including one thrown inside a populate method, is logged with the
            // card id and replaced by the general error page, so nothing propagates to the caller.
            Trace.logError(TRACE_CONTEXT + "populateCard()",  "CardId: " + cardId +
                    " Error Message: " + ex.getMessage() );
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", cardId, ex.getMessage());
        }
    }


    /**
     * Action entry point that marks the selected hosted VM rows as managed.
     */
    public void executeManageOnHostedVMs() {
    
        setHostVmsManagedType(HOSTED_VM_MANAGED); 
    }

    /**
     * Action entry point that marks the selected hosted VM rows as unmanaged.
     */
    public void executeUnManageOnHostedVMs() {
        
        setHostVmsManagedType(HOSTED_VM_UNMANAGED);
    }
    /**
     * Managed or un-managed hosted virtual machines
     * @param type Managed or un-managed 
     */
    private void setHostVmsManagedType(int type) {
        // Rejects codes other than the two action codes, so HOSTED_VM_NOT_AVAILABLE or any other
        // value changes nothing and causes no redirect.
        if( (type != HOSTED_VM_MANAGED) && (type != HOSTED_VM_UNMANAGED)) {
            return;
        }
        
        ControllerData cd = getControllerData();
        
        // Validation must run before the error count is read; when it records errors, no update is
        // made and no redirect happens.
        cd.performDefaultCardValidation();
        String szCardId = cd.getCardId();
      
        // Do nothing if there are any errors
        if (cd.getErrorCount() == 0) {
            FormData deckFd = cd.getDeckForm();
           
            // Row key to column list, built by populateHostedVMs: index 0 is the VM name and index
            // 1 is the managed status text.
            Map<String, List> hostVmTblMap = deckFd.getPropertyOptionsMap(FormPropEnum.PROP_HOSTED_VM_TABLE.getId());            
            // Keys of the rows the user selected in the hosted VM table.
            List manageList = deckFd.getPropertyValues(FormPropEnum.PROP_HOSTED_VM_TABLE.getId());
            
            // get the vm name from the table
            List<Map> elements = new ArrayList<Map>();
            for (int i = 0; i < manageList.size(); i++) {
                String szKey = (String) manageList.get(i);
                String szVmName = (String)hostVmTblMap.get(szKey).get(0);
                String szManagedType = (String)hostVmTblMap.get(szKey).get(1);
               
                // can't switch between manage/un-manage,
                // Un-avaliable machines
                if( szManagedType.equals(getResourceValue("virtual.plugin.hostedVms.available.na"))
                        || ((type == HOSTED_VM_UNMANAGED) && szManagedType.equals(getResourceValue("virtual.plugin.hostedVms.available.no")))
                        || ((type == HOSTED_VM_MANAGED) && szManagedType.equals(getResourceValue("virtual.plugin.hostedVms.available.yes")))) {
                    continue;
                }
                
                // Looks up the cached database record with this VM name; when no record matches,
                // an empty map comes back rather than null.
                HashMap hostedVmMap = getHostedVmMap(szVmName);
                
                if(hostedVmMap!= null) {
                    Long  unitOid = (Long)hostedVmMap.get("AvctOid");
                    // The category list comes from the record held in m_ListAllVms itself, so the
                    // edits below change the cached record as well as the update sent.
                    List unitCategory = (List)hostedVmMap.get("AvctCategory");
                    // update the manage attribute
                    if(type == HOSTED_VM_MANAGED && unitCategory.contains("avctCategoryUnmanaged")) {
                        unitCategory.remove("avctCategoryUnmanaged"); 
                    }
                    
                    if(type == HOSTED_VM_UNMANAGED && !unitCategory.contains("avctCategoryUnmanaged")) {
                        unitCategory.add("avctCategoryUnmanaged"); 
                    }
                    
                    // Each update element names the record by classification and oid and carries
                    // its whole new category list.
                    Map unitMap = new HashMap(3);
                    unitMap.put("AvctClassification", "avctUnit");
                    unitMap.put("AvctOid", unitOid);
                    unitMap.put("AvctCategory", unitCategory);
                    elements.add(unitMap);
                }
            }
            // Update the database elements
            if(elements.size() > 0) {
                try {
                    m_dsview.getRepositoryService().updateElements(elements);
                    
                } catch (DSViewException dse) {
                    // A failed update is logged at info level and turns into the general error
                    // page for this card.
                    Trace.logInfo(TRACE_CONTEXT + "setHostVmsManagedType", "Unable to update database elements \nError Message=" +
                            dse.getMessage());
                    VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", szCardId,
                            dse.getMessage());
                }
            }
            
             
            // The redirect to the current deck runs whenever validation passed, including when no
            // row changed or the update failed.
            cd.redirect(new DeckRedirection(cd.getDeckId()));
            
        }
        
    }
    
    /**
     * @param deckFd : Deck form
     * @param propMap : Property map containing property lists for all the leaf 
     *                  nodes passed in the hierarchy
     */
    private void populateHostedVMs(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateHostedVMs", " Hosted Virtual Machines");

        String szValue = null;

        // Reads only the VIRTUALMACHINE list; without that key the form is left as it was and an
        // error is logged.
        if (propMap.containsKey("VIRTUALMACHINE")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("VIRTUALMACHINE");
            
            // Refreshes the cache that the manage actions search, so their lookups match the rows
            // shown here.
            m_ListAllVms = VirtualizationUtils.getHostedVmsFromDb(); 
            // Set when any VM lacks a database record, which makes the notice text appear below
            // the table.
            boolean bHostedVmNotice = false;
            
            Map vmMap = new HashMap();
            
            // The row key is the entry's index as a string, so skipped empty entries leave gaps;
            // for example, if entry 1 is empty the keys are "0" and "2".
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                
                if (isPropertyMapEmpty(tempMap))
                    continue;
                List vmList = new ArrayList();

                Locale locale = new Locale("en", "US");
               
                String szVmName = (String) tempMap.getProperty(KeyNamesEnum.VM_NAME.getKey());
                // The status text comes from matching the VM name against the database records;
                // the not-available text sets the notice flag.
                String szType = VirtualizationUtils.getHostedVmStatus(szVmName, m_ListAllVms);
                if(szType.equals(VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.na"))) {
                    bHostedVmNotice = true;
                }
                // Column order matters: setHostVmsManagedType reads the name at index 0 and the
                // status at index 1 by position.
                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_NAME.getKey());
                vmList.add(szValue);
                vmList.add(szType);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_GUEST_OS.getKey());
                vmList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());
                vmList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_MEM_USAGE_MB.getKey());
                vmList.add(VirtualizationUtils.convertToMemoryUnit(szValue, 
                        1, true, locale));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_IP_ADDRESS.getKey());
                vmList.add(szValue);
                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_DNS_NAME.getKey());
                vmList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_POWER_STATE.getKey());
                vmList.add(VirtualizationUtils.getVMPowerStatus(szValue));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_STORAGE_CAP_KB.getKey());
                szValue = VirtualizationUtils.convertToMemoryUnit(szValue, 
                        0, true, locale);
                vmList.add(szValue);
                // The entity type decides whether a host name column follows storage: under a
                // "virtualCenter" (any case) a row has ten columns, otherwise nine.
                Map extMap = getControllerData().getControllerEntityMap();
                String sUnitType = (String)extMap.get("AvctType");  
                
                if(sUnitType.equalsIgnoreCase("virtualCenter")) {
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_NAME.getKey());
                    vmList.add(szValue);                  
                } 
                vmMap.put(iCount + "", vmList);
                // Clears the entry's map once its values are copied into the row list.
                tempMap.emptyPropertyMap(); 
           }
            
           if(!isMapEmpty(vmMap)) { 
               // putAll merges into the form's existing options map: matching keys are overwritten
               // and other keys stay.
               deckFd.getPropertyOptionsMap(FormPropEnum.HOSTED_VMS_LIST.getId()).putAll(vmMap);
           }
           // Set the properties
           String szNotice = "";
           // The notice is set to the empty string when every VM has a database record, so an old
           // notice does not remain.
           if(bHostedVmNotice) {
               szNotice = VirtualizationUtils.getResourceValue("virtual.plugin.hostedvms.notice");
           }
           deckFd.setPropertyValue(FormPropEnum.PROP_HOSTED_VM_INFO.getId(), szNotice);
        } else {
            Trace.logError(TRACE_CONTEXT + "populateHostedVMs", "Hosted VMs key not found in property map");
        }
    }
    
    /**
     * Linear search of the cached records by exact AvctName match that returns the first match; it
     * returns a new empty map when the cache is null or nothing matches.
     */
    private HashMap getHostedVmMap(String szVmName) {
        
        HashMap hostedVmMap = new HashMap();
       if(m_ListAllVms != null) { 
            for(int i = 0; i < m_ListAllVms.size(); i++) {
                HashMap vmMap = (HashMap)m_ListAllVms.get(i);
                String szName = (String)vmMap.get("AvctName");
                if(szName.equals(szVmName)) {
                    hostedVmMap = vmMap;
                    break;                    
               }
           }
    
       }
        return hostedVmMap;
    }

    /**
     * @param deckFd : Deck form
     * @param propMap : Property map containing property lists for all the leaf 
     *                  nodes passed in the hierarchy
     */
    private void populateDatacenters(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateDatacenters", "populating datacenters");

        String szValue = null;

        // Each datacenter row holds three raw strings: name, host count and VM count.
        if (propMap.containsKey("DATACENTER")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("DATACENTER");
            Map datacenterMap = new HashMap();
            
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (isPropertyMapEmpty(tempMap)) {
                    continue;
                }
                List datacenterList = new ArrayList();

                szValue = (String) tempMap.getProperty(KeyNamesEnum.DATACENTER_NAME.getKey());
                datacenterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.DATACENTER_NUM_HOST.getKey());
                datacenterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.DATACENTER_NUM_VM.getKey());
                datacenterList.add(szValue);

                // Keys are entry indexes as strings, with gaps where empty entries were skipped.
                datacenterMap.put(iCount + "", datacenterList);
                tempMap.emptyPropertyMap();
            }
            
            if(!isMapEmpty(datacenterMap)) { 
                deckFd.getPropertyOptionsMap(FormPropEnum.DATACENTERS_LIST.getId()).putAll(datacenterMap);
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "populateDatacenters", "Dataceter key not found in property map");
        }
    }
    
    /**
     * @param deckFd : Deck form
     * @param propMap : Property map containing property lists for all the leaf 
     *                  nodes passed in the hierarchy
     */
    private void populateClusters(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateClusters", "populating clusters");
        
        String szValue = null;

        // Each cluster row holds ten columns: name, datacenter, DRS and HA state text, CPU,
        // memory, host count, processors, VM count and migrations.
        if (propMap.containsKey("CLUSTERCOMPUTERESOURCE")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("CLUSTERCOMPUTERESOURCE");
            
            Map clusterMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List clusterList = new ArrayList();

                Locale locale = new Locale("en", "US");

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_NAME.getKey());
                clusterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.DATACENTER_NAME.getKey());
                clusterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_DRS_ENABLED.getKey());
                // The raw DRS and HA values are turned into enabled or disabled text for display.
                clusterList.add(VirtualizationUtils.getEnabledDisabledString(szValue));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_HA_ENABLED.getKey());
                clusterList.add(VirtualizationUtils.getEnabledDisabledString(szValue));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_CPU_RES_MHZ.getKey());
                clusterList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_MEMORY_BY.getKey());
                clusterList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_NUM_HOST.getKey());
                clusterList.add(szValue);
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_PROCESSORS.getKey());
                clusterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_NUM_VM.getKey());
                clusterList.add(szValue);
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.CLUSTER_MIGRATIONS.getKey());
                clusterList.add(szValue);

                clusterMap.put(iCount + "", clusterList);
                tempMap.emptyPropertyMap();
            }
            if(!isMapEmpty(clusterMap)) { 
                deckFd.getPropertyOptionsMap(FormPropEnum.CLUSTERS_LIST.getId()).putAll(clusterMap);
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "populateClusters", 
                    "Clusters key not found in property map");
        }
    }

    /**
     * @param deckFd : Deck form
     * @param propMap : Property map containing property lists for all the leaf 
     *                  nodes passed in the hierarchy
     */
    private void populateHostedESXs(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateHostedESXs", "populating ESX Servers list");
        String szValue = null;

        // Each host row holds twelve columns: name, IP, connection state, CPU usage, memory usage,
        // total memory, CPU count, NIC count, uptime, version, vendor and model.
        if (propMap.containsKey("HOSTSYSTEM")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("HOSTSYSTEM");
           
            Map esxMap = new HashMap();

            // Unit labels are looked up once and shared by the uptime text of all rows.
            String szDays = VirtualizationUtils.getResourceValue("virtual.plugin.days");
            String szMinutes = VirtualizationUtils.getResourceValue("virtual.plugin.minutes");
            String szHours = VirtualizationUtils.getResourceValue("virtual.plugin.hours");
            // In the uptime code below, lDays also holds an hour count in the under-a-day branch.
            long lDays = 0;
            long lMinutes = 0;
            
           for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (isPropertyMapEmpty(tempMap)) {
                    continue;
                }
                Locale locale = new Locale("en", "US");

                List esxList = new ArrayList();

                // The DNS name is shown when present; otherwise the host name takes its place.
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey());
                if(VirtualizationUtils.isStringEmpty(szValue)) {
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_NAME.getKey());                 
                }
                    
                 esxList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey());
                esxList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
                esxList.add(VirtualizationUtils.getESXState(szValue));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey());
                esxList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey());
                esxList.add(VirtualizationUtils.convertToMemoryUnit(szValue, 
                        1, true, locale));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey());
                esxList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey());
                esxList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey());
                esxList.add(szValue);
                
                // Uptime text is derived from the boot time and the current time; a missing boot
                // time gives an empty cell.
                Calendar upTime = (Calendar) tempMap.getProperty(KeyNamesEnum.HOST_HW_BOOT_TIME.getKey());
                
                szValue = "";
                if(upTime == null) {
                    szValue = "";
                } else {
                    lDays = getDaysBetween(upTime);
                    // Two or more whole days show as days, and exactly one day shows as "24"
                    // hours; for example, 1 day 20 hours gives "24 hours" and 3 days 5 hours gives
                    // "3 days".
                    if (lDays > 0) {
                        if(lDays == 1) {
                            szValue = lDays * 24 + " " + szHours;
                        } else {
                            szValue = lDays + " " + szDays;
                        }                           
                    } else {
                        // Under one day, getHoursBetween returns whole hours and getMinutesBetween
                        // returns total minutes, so lMinutes is the remainder; for example, 3h25m
                        // gives 3 and 205 - 180 = 25.
                        lDays = getHoursBetween(upTime);                                             
                        lMinutes = getMinutesBetween(upTime) - lDays * 60;
                        if (lMinutes > 0) {
                            // With more than one hour and leftover minutes, both units are shown,
                            // for example "3 hours 25 minutes".
                            if (lDays > 1) {
                                szValue = lDays + " " + szHours + " " + 
                                lMinutes + " " +szMinutes;
                            } else {
                                // The two longs are added before the string concatenation, so one
                                // hour and 10 minutes shows as "70 minutes" and 40 minutes shows
                                // as "40 minutes".
                                szValue = lMinutes + lDays * 60 + " " 
                                    + szMinutes;
                            }
                        } else {
                            // Whole hours with no leftover minutes show as hours alone, for
                            // example "2 hours" and also "1 hours".
                            if (lDays > 0) {
                                szValue = lDays + " " + szHours;
                            } else {
                                // Reached when both counts are zero, as when the boot time is now
                                // or less than a day ahead, which gives "0 minutes".
                                lMinutes = getMinutesBetween(upTime);
                                szValue = lMinutes + " " + szMinutes;   
                            }   
                        }                        
                    }
                } 
                esxList.add(szValue);
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VERSION.getKey());
                esxList.add(szValue);
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VENDOR.getKey());
                esxList.add(szValue);
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_MODEL.getKey());
                esxList.add(szValue);
                
                esxMap.put(iCount + "", esxList);
                tempMap.emptyPropertyMap();
            }
           if(!isMapEmpty(esxMap)) { 
               deckFd.getPropertyOptionsMap(FormPropEnum.HOSTES_ESXS_LIST.getId()).putAll(esxMap);
           }
        } else {
            Trace.logError(TRACE_CONTEXT + "populateHostedESXs", 
                    "Hosted ESXs key not found in property map");
        }
    }
    
    /**
     * @param deckFd : Deck form
     * @param propMap : Property map containing property lists for all the leaf 
     *                  nodes passed in the hierarchy
     */
    private void populateResourcePools(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateResourcePools", 
                "populating Resource Pools list from VC");

        String szValue = null;

        if (propMap.containsKey("RESOURCEPOOL")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("RESOURCEPOOL");
            Map rpMap = new HashMap();
   
           for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (isPropertyMapEmpty(tempMap)) {
                    continue;
                }
                List rpList = new ArrayList();
                Locale locale = new Locale("en", "US");        

                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_NAME.getKey());
                rpList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_PARENT.getKey());
                rpList.add(szValue);
                
                // The usage percentage is computed from current usage over the maximum, and the
                // maximum itself then fills the next column.
                String szCpuUsage = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ.getKey());
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_MAX_CPU_USAGE_MHZ.getKey());
                rpList.add(VirtualizationUtils.getUsagePercentValue(szCpuUsage, szValue));
                
                rpList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_RES_CPU_USAGE_MHZ.getKey());
                rpList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_VMRES_CPU_USAGE_MHZ.getKey());
                rpList.add(VirtualizationUtils.convertToProcessorUnit(szValue, true));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY.getKey());
                rpList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_MAX_MEM_USAGE_BY.getKey());
                rpList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_RES_MEM_USAGE_BY.getKey());
                rpList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));
                
                szValue = (String) tempMap.getProperty(KeyNamesEnum.RESOURCE_POOL_VMRES_MEM_USAGE_BY.getKey());
                rpList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));
                
                // Each pool row holds ten columns: name, parent, CPU usage percent, CPU max, CPU
                // reservation, VM CPU reservation, then memory usage, max, reservation and VM
                // reservation.
                rpMap.put(iCount + "", rpList);
                tempMap.emptyPropertyMap();
            }
            if(!isMapEmpty(rpMap)) { 
                deckFd.getPropertyOptionsMap(FormPropEnum.RESOURCE_POOLS_LIST.getId()).putAll(rpMap);
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "populateResourcePools", 
                    "Resource pools key not found in property map");
        }
    }
    
    /**
     * Whole days from the given time to now, truncated toward zero; the time zone set on d2 has no
     * effect on getTimeInMillis, which counts from the epoch.
     */
    private long getDaysBetween(Calendar d1){
            
        Calendar d2 = Calendar.getInstance();
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
           
        long days = 0;
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        long d1d2Diff = d2Time - d1Time;  // Difference in miliseconds
        // The millisecond difference already spans year boundaries
        days = (int) ((d1d2Diff) / (1000 * 60 * 60 * 24));
        
        return days;      
    }
    
    /**
     * Despite the name, returns whole days when the gap is one day or more; under one day it
     * returns total minutes, and 0 for a gap of zero or a boot time less than a day ahead.
     */
    private long getMinutesBetween(Calendar d1){
        
        Calendar d2 = Calendar.getInstance();
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
           
        long minutes = 0;
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        long d1d2Diff = d2Time - d1Time;   // Difference in miliseconds
        
        // Starts as a day count; for example, a gap of 2 days 3 hours returns 2, not minutes.
        minutes = d1d2Diff / (1000 * 60 * 60 * 24);
        if(minutes == 0) {
            if(d1d2Diff > 0) {
                // Under one day the hour count is always below 24, so the minutes branch below
                // always runs; for example, 3h25m gives 205.
                minutes = (int) ((d1d2Diff) / (1000 * 60 * 60));
                if(minutes < 60) {
                    minutes = (int) ((d1d2Diff) / (1000 * 60));
                }
            }
        }
       
            
        return minutes;      
    }
    
    /**
     * Returns whole days when the gap is one day or more, whole hours when it is under a day and
     * positive, and 0 otherwise; for example, 3h25m gives 3.
     */
    private long getHoursBetween(Calendar d1){
        
        Calendar d2 = Calendar.getInstance();
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
        long hours = 0;
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        long d1d2Diff = d2Time - d1Time;  // Difference in miliseconds
        hours = d1d2Diff / (1000 * 60 * 60 * 24);
        if(hours == 0) {
            if(d1d2Diff > 0) {
                hours = (int) ((d1d2Diff) / (1000 * 60 * 60));
            }
        }
        
        return hours;      
    }
  
}
