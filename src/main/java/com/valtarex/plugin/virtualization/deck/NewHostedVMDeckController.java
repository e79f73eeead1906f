/*
 * Shows the virtual machines hosted on one host as a selectable list and sends the selected
 * entries to VirtualManager to be managed or unmanaged. populateCard builds a HostedVmTab for the
 * host named by the AvctOid entity entry, turns each VM property map into a five-column row keyed
 * by its VIRTUALIZATION_UNIT_GUID, and writes the rows into "newhostedVMList". executeManage and
 * executeUnmanage read the form's current selection in that list rather than the stored fields.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.virtualization.common.VirtualManager;
import com.valtarex.plugin.virtualization.flexhelpers.HostedVmTab;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.VsiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewHostedVMDeckController extends DeckController
{
public static final String TRACE_CONTEXT = "newhostedVMs";
    public static final String FORMID = "newhostedVMs";
    private ArrayList<PropertyMap> hostsList;
    /**
     * Overwritten on each populateCard call with the lists from the newest HostedVmTab.
     */
    private ArrayList<PropertyMap> hostedVmList;
    
    @Override
    public void populateCard() {
        try 
        {
            ControllerData cd = getControllerData();
            cd.getDeckForm();
            cd.getCardId();
            String hostOid = cd.getControllerEntityMap().get("AvctOid") + "";
            
            HostedVmTab vmListTab = new HostedVmTab(hostOid,new Locale.Builder().setLanguage("en").setRegion("US").build());   
            hostsList = vmListTab.hostsList;
            hostedVmList = vmListTab.hostedVmList;
            
            FormData fd = cd.getCardForm();
            // Cleared before the rows are built, so if a VsiException is thrown the list stays
            // empty until the next successful call.
            fd.getPropertyOptionsMap("newhostedVMList").clear();
            
            HashMap newMap = new HashMap();           
                    
             for(int i = 0 ; i< hostedVmList.size(); i++)
             {
                 PropertyMap propMap = hostedVmList.get(i);
                 // Each value is concatenated with "", so a missing property shows as the text
                 // "null" in its column.
                 String status = propMap.get("VM_IS_MANAGED") + "";
                 String hoston = propMap.get("HOST_NAME") + "";
                 String name = propMap.get("VM_NAME") + "";
                 String powerstatus = propMap.get("VM_POWER_STATE") + "";
                 String os = propMap.get("VM_GUEST_OS") + "";
                 String oid = propMap.get("VIRTUALIZATION_UNIT_GUID") + "";                 
                 ArrayList newColumns = new ArrayList();    
                 newColumns.add(name);
                 newColumns.add(status);
                 newColumns.add(hoston);
                 newColumns.add(powerstatus);
                 newColumns.add(os);
                 // Keyed by the VM's GUID, so two entries with the same GUID keep only the later
                 // row. Columns are name, managed flag, host, power state and guest OS, in that
                 // order.
                 newMap.put(oid + "", newColumns);                 
             }
            fd.getPropertyOptionsMap("newhostedVMList").putAll(newMap);
             
        } 
        catch (VsiException ex) {
            Logger.getLogger(NewHostedVMDeckController.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    /**
     * Collects the current selection of the list as Strings and passes it to VirtualManager; an
     * empty selection still sends an empty list. No exception handling is done here.
     */
    public void executeManage()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        ArrayList<String> listOids = new ArrayList();  
        
        Collection selectedItems = fd.getPropertyValues("newhostedVMList");
        Iterator iter = selectedItems.iterator();
        while(iter.hasNext())
        {            
            listOids.add(iter.next().toString());
        }            
              
        new VirtualManager().executeManageOnHostedVMs(listOids);    
    }
    
    /**
     * Follows the same selection path as executeManage but sends the list to the unmanage call.
     */
    public void executeUnmanage()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        ArrayList<String> listOids = new ArrayList();  
        
        Collection selectedItems = fd.getPropertyValues("newhostedVMList");
        Iterator iter = selectedItems.iterator();
        while(iter.hasNext())
        {            
            listOids.add(iter.next().toString());
        }
        new VirtualManager().executeUnManageOnHostedVMs(listOids);                  
    }
}
