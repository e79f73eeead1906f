/*
 * Fills the "newgeneralList" options of a card with label/value rows describing one host, the one
 * named by the AvctOid entry of the controller entity map. populateCard clears the list and builds
 * a GeneralTab for that host in a fixed en-US locale. It turns the tab's general property map into
 * rows labelled through getResource, adds one row per datastore from the tab's storage list, and
 * writes all rows into the list with a single putAll at the end. getResource is the only
 * translation step, mapping a property key to a label string from
 * VirtualizationUtils.getResourceValue.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.virtualization.flexhelpers.GeneralTab;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.VsiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewGeneralDeckController extends DeckController 
{
    public static final String TRACE_CONTEXT = "newGeneral";
    public static final String FORMID = "newGeneral";
    
        /**
         * Rebuilds the list from scratch on every call. The clear runs before any host data is
         * fetched and putAll runs last, so a VsiException anywhere in between leaves the list
         * empty rather than half-filled. The exception is only logged, so the card still renders.
         */
        @Override
    public void populateCard() {
        try 
        {
            ControllerData cd = getControllerData();
            cd.getDeckForm();
            cd.getCardId();
            FormData fd = cd.getCardForm();
            // Clearing first keeps rows from an earlier call from lingering next to the new ones.
            fd.getPropertyOptionsMap("newgeneralList").clear();
            
            // Concatenating with "" turns the entity value into a String; a missing AvctOid
            // becomes the text "null" rather than a null reference.
            String hostOid = cd.getControllerEntityMap().get("AvctOid") + "";
            // The locale is fixed to en-US whatever the user's own locale is.
            GeneralTab genTab = new GeneralTab(hostOid,new Locale.Builder().setLanguage("en")
                            .setRegion("US").build());
                    
            //get propertyMapGeneral
            genTab.getLayout();           
            // Read only after getLayout() has been called; the return value of getLayout() itself
            // is not used.
            PropertyMap vmgpropMap = genTab.propMap;           
            //get labels        
            Set<String> keySet = vmgpropMap.getKeys();
            // Maps a row key to a two-element list of [label, value]; the same shape is used for
            // datastore rows below.
            HashMap newMap = new HashMap();
            for (Iterator<String> it = keySet.iterator();it.hasNext();)
            {
                ArrayList newColumns = new ArrayList();
                String key = it.next();
                // Matching is by substring, so a key is skipped if it contains any of these
                // fragments anywhere, not only if it equals one.
                if (!key.contains("HOST_HW_HYPERTHREAD_ENABLED") && !key.contains("HOST_HW_MANUFACTURER") && !key.contains("HOST_HW_CPU_MHZ") && !key.contains("HOST_HW_MEM_USAGE_MB") && !key.contains("HOST_HW_NUM_LOG_CPU") && !key.contains("HOST_HW_NUM_PHY_CPU")
                        && !key.contains("HOST_NAME") && !key.contains("HOST_HW_STATUS") && !key.contains("HOST_SW_RES_ALLOC_MEM_LIMIT_MB") && !key.contains("HOST_NETWORK_VNIC") && !key.contains("HOST_NETWORK_CONSOLE_VNIC"))
                {                
                    // Only an empty label falls back to the raw key. For example, "HOST_HW_TYPE"
                    // gets the server type label, while a key with no case in getResource, such as
                    // "HOST_FOO", gets "" and so is shown as "HOST_FOO".
                    if(("").equalsIgnoreCase(getResource(key)))
                    {
                        newColumns.add(key);
                    }
                    else
                    {
                        newColumns.add(getResource(key));
                    }

                    // The value is added as stored in the property map, not converted to a String.
                    newColumns.add(vmgpropMap.get(key));
                    // Keyed by the raw property key, so each general property yields exactly one
                    // row.
                    newMap.put(key, newColumns);
                } 
            }
            
            //get datastore property map            
             for(int i = 0 ; i< genTab.storageList.size(); i++)
             {
                 // Each entry of storageList describes one datastore and becomes one row.
                 PropertyMap propMap = genTab.storageList.get(i);                                      
                 String name = getResource("HOST_HW_DATASTORE_NAME") + ": " + propMap.get("HOST_HW_DATASTORE_NAME");
                 // For a datastore ds1 with capacity 500 and free space 120, name is L1 + ": ds1"
                 // and info is L2 + ": 500; " + L3 + ": 120", where L1 to L3 are the datastore,
                 // capacity and free labels.
                 String info = getResource("HOST_HW_DATASTORE_CAPACITY_BY") + ": " + propMap.get ("HOST_HW_DATASTORE_CAPACITY_BY") + "; "  + getResource("HOST_HW_DATASTORE_FREE_SPACE_BY") + ": " + propMap.get("HOST_HW_DATASTORE_FREE_SPACE_BY");
                 
                 ArrayList newColumns = new ArrayList(); 
                 newColumns.add(name);
                 newColumns.add(info);
                 // Keyed by the display name, so two datastores with the same name leave only the
                 // later row, and a name equal to a general property key replaces that property's
                 // row.
                 newMap.put(name,newColumns);
             }                       
             
            // The only write to the list after the clear, so the card sees either all rows or
            // none.
            fd.getPropertyOptionsMap("newgeneralList").putAll(newMap);
             
        } 
        catch (VsiException ex) {
            // Logged with no message and not rethrown; the list keeps the empty state left by the
            // clear.
            Logger.getLogger(NewGeneralDeckController.class.getName()).log(Level.SEVERE, null, ex);
        }     
    }
    
    /**
     * Returns the display label for a property key by exact, case-sensitive match on the key, or
     * "" for any key without a case. The caller treats "" as "no label" and shows the key instead.
     */
    private String getResource(String resourcekey)
    {                 
        switch(resourcekey)
        {
            case "HOST_SW_DNS_NAME":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.name.label");            
            case "HOST_HW_TYPE":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.server.type.label");
            case "HOST_IP_ADDRESS":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.ipAddress.label");
            case "HOST_SW_DNS_ROUTE_DOMAIN":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.domain.label");
            case "HOST_HW_VERSION":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.version.label");
            case "HOST_HW_MODEL":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.manufacturer.label");
            case "HOST_HW_VENDOR":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.model.label");
            case "HOST_HW_NUM_CPU_CORES":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.processors.label");     
            case "HOST_HW_CPU_MODEL":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.processorType.label");   
            case "HOST_HW_HYPERTHREAD_ACTIVE":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.hyperthreading.label");   
            case "HOST_HW_NUM_NICS":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.nics.label");   
            case "HOST_HW_CONN_STATE":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.state.label");   
            case "HOST_HW_NUM_VMS":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label");   
            case "HOST_HW_VMOTION_ENABLED":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.form.serverProps.general.vmotionEnabled.label");   
            case "HOST_ISCSI_IQN":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.general.iqn.label");   
            case "HOST_API_VERSION":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.Api.label");   
            case "HOST_OS_NAME":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.hostOs.label");   
            case "HOST_HW_VMM_AGENT":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.vmm.label");        
            case "HOST_HW_CPU_USAGE_MHZ":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.cpuUsage.label");             
            case "HOST_HW_PHY_MEM_CONSOLE_BY":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.memoryUsage.label");       
            case "HOST_HW_MEM_FREE_MB":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.memoryFree.label");             
            case "HOST_HW_PHY_MEM_TOTAL_BY":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.memoryTotal.label");                        
            case "HOST_HW_DATASTORE_NAME":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label");             
            case "HOST_HW_DATASTORE_CAPACITY_BY":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label");              
            case "HOST_HW_DATASTORE_FREE_SPACE_BY":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.free.label");                            
            case "HOST_HW_NETWORK_NAME":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.network.label");          
            case "HOST_HW_BOOT_TIME":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.form.vmSummary.general.bootTime.label");  
            case "HOST_HW_CPU_MHZ":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.cpu");
            case "HOST_HW_NUM_DATASTORES":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.form.serverPropsGeneral.general.dataStores.label"); 
            case "HOST_IN_MAINTENANCE_MODE":
                return com.valtarex.plugin.virtualization.common.VirtualizationUtils.getResourceValue("virtual.plugin.esx.maintenanceMode.label");
            default:
                return "";
        }
    }
}
