/*
 * Shared setup for the virtualization deck controllers. initialize gets the DSView handle, checks
 * that the target is a valid, licensed virtual machine, and builds the query object only when the
 * controller's error count is still zero. Subclasses then call getPropertyMap, which collects the
 * requested topics through VsiPortal using that query object, so initialize must run first.
 * Failures at either stage are traced and turned into error pages rather than thrown.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base deck controller for virtualization cards.
 */
public class VirtualDeckController extends DeckController
{
    /**
     * Set in initialize; subclasses use it for repository reads and updates.
     */
    protected DSViewInterface m_dsview = null;
    private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualDeckController::";
    
    /**
     * Built in initialize only when the error count is zero, and getPropertyMap uses it only under
     * the same check.
     */
    protected QueryObject m_queryObject;
    
    public void initialize()
    {    
        try
        {
            m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
            Map controllerMap = getControllerData().getControllerEntityMap();
            Map targetMap = getControllerData().getTargetEntityMap();
              
            // Runs before the query object is built, so a target that fails the checks while
            // raising errors leaves m_queryObject unset.
            checkTargetDeviceValid(targetMap);
            if (getControllerData().getErrorCount() == 0)
            {
                m_queryObject = VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), controllerMap, targetMap, false);
            }         
        }
        catch(Exception ex) 
        {
            Trace.logError(TRACE_CONTEXT + "initialize", ex.getMessage());
            String exMessage = ex.getMessage(); 
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "", getControllerData().getCardId(), exMessage);
        }        
    }
    
    /**
     * Helper method to collect data.
     * 
     * @param propList
     * @return collected property map, or null on error
     */
    protected PropertyMap getPropertyMap(ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propList)
    {
        PropertyMap propMap = null;
        try
        {           
            if(getControllerData().getErrorCount() == 0)
            {
                // Only the collected PropertyMap is kept. If errors are already recorded on the
                // controller, collection is skipped and null is returned.
                propMap = VsiPortal.collectData(m_queryObject, propList).getPropertyMap();
            }           
        }
        catch (VsiException vsiEx)
        {
            Trace.logError(TRACE_CONTEXT + "getPropertyMap", vsiEx.getMessage() + "\n" + vsiEx.getErrorCode());
            String exMessage = VirtualizationUtils.getErrorMessage(vsiEx);
            // VSI errors map to a resource key built from their error code; for example, code 5
            // gives "virtual.vsi.error.5".
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.vsi.error." + vsiEx.getErrorCode(), getControllerData().getCardId(), exMessage);
        }
        catch(Exception ex)
        {
            Trace.logError(TRACE_CONTEXT + "getPropertyMap", ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "", getControllerData().getCardId(), ex.getMessage());
        }
        return propMap;
    }
    
    // Creates an error page if the target is not a valid, licensed virtual machine.
    private void checkTargetDeviceValid(Map targetMap) throws Exception 
    {
        // Only the virtualMachine and avctGenericTargetDevice types are checked, compared
        // case-insensitively; any other type passes without an error page.
        String targetType = (String)targetMap.get("AvctType");
        if (targetType.equalsIgnoreCase("virtualMachine") || 
            targetType.equalsIgnoreCase("avctGenericTargetDevice")) 
        {            
            List categoryList = (List)targetMap.get("AvctCategory");
            if (VirtualizationUtils.isListEmpty(categoryList))
            {
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.error.invalidVirtualMachine.label", getControllerData().getCardId(), "");
            }  
            else
            {
                // The missing software category and the unmanaged category are checked
                // independently, so one target can receive both error pages.
                if (!(categoryList.contains("avctCategorySoftware")))
                {
                    VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.error.invalidVirtualMachine.label", getControllerData().getCardId(), "");
                }   
                if (categoryList.contains("avctCategoryUnmanaged"))
                {
                    VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.error.virtualMachine.notLicensed.label", getControllerData().getCardId(), "");  
                }
            }
        }
    }    
}
