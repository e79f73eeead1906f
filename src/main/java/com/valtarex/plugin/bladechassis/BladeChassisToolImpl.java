package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.AvctKvmRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.BrowserRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.plugin.bladechassis.utils.BladesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies tool lists and tool support checks for chassis units and their blades.
 */
public class BladeChassisToolImpl implements ToolInterface, DSViewConstantsInterface {
    private BladeChassisAddOn m_Nmm;

    public BladeChassisToolImpl(BladeChassisAddOn nmm) {
        m_Nmm = nmm;
    }

    
    public List getToolList(Map applianceMap, Map targetMap) {
        List toolList = Collections.EMPTY_LIST;

        // Appliance tools for the chassis itself, KVM tools for its blades
        try {
            // Both maps need a Long "AvctOid"; a missing or differently typed id is caught and the
            // empty list is returned.
            String m_ApplianceOid = ((Long)applianceMap.get("AvctOid")).toString();
            String m_TargetOid = ((Long)targetMap.get("AvctOid")).toString();
            // Equal ids mean the request is for the appliance itself, otherwise for one of its
            // targets.
            if (m_ApplianceOid.equals(m_TargetOid)) {                
                toolList = getApplianceTools(applianceMap);
            } else {
                toolList = getTargetTools(applianceMap, targetMap);
            }
        } catch (Exception ex) {

        }
        return toolList;
    }

    private List getApplianceTools(Map applianceMap) {
        ArrayList viewerList = new ArrayList();
        Map browserOption = new HashMap();
        browserOption.put("resizable", "yes");

        String szUrl = BladesHelper.getBladeChassisURL(applianceMap);

        // mgmt module viewer
        Map Module = new HashMap();
        Module.put("AvctClassification", "avctNmmToolData");
        Module.put("avctToolRedirect", new BrowserRedirection(szUrl, Collections.EMPTY_MAP, browserOption));
        Module.put("avctTool", "managementModule");
        viewerList.add(Module);
        
        // upload for merge viewer
        Module = new HashMap();
        Module.put("AvctClassification", "avctNmmToolData");
        // All three merge tools are always listed here; isToolSupported decides which one applies
        // to a given chassis type.
        Module.put("avctToolRedirect", new DeckRedirection("mergeIBMBlades"));
        Module.put("avctTool", "mergeIBMChassis");
        viewerList.add(Module);

        Module = new HashMap();
        Module.put("AvctClassification", "avctNmmToolData");
        Module.put("avctToolRedirect", new DeckRedirection("mergeDELLBlades"));
        Module.put("avctTool", "mergeDELLChassis");
        viewerList.add(Module);
        
        Module = new HashMap();
        Module.put("AvctClassification", "avctNmmToolData");
        Module.put("avctToolRedirect", new DeckRedirection("mergeGenericBlades"));
        Module.put("avctTool", "mergeGenericChassis");
        viewerList.add(Module);

        // The resync tool is only offered when the chassis has a KVM upstream.
        if (BladesHelper.hasKvmUpstream(applianceMap)) {
            Module = new HashMap();
            Module.put("AvctClassification", "avctNmmToolData");
            Module.put("avctToolRedirect", new DeckRedirection("resyncKvmConnections"));
            Module.put("avctTool", "resyncKvmConnections");
            viewerList.add(Module);
        }

        return viewerList;
    }

    /**
     * Get tools for the blades attached to the controlling KVM
     * 
     * @param controllingUnitMap
     * @param targetMap
     */
    private List getTargetTools(Map controllingUnitMap, Map targetMap) {
    	ArrayList viewerList = new ArrayList();
        try {
        	Map unitExtensionMap = (Map) targetMap.get("AvctExtendedProperties");
            String kvmConnection = (String) unitExtensionMap.get("KVMConnectionRedirect");
            
            boolean controllingUnitIsKvm = BladesHelper.isKvmAppliance(controllingUnitMap);
            
            
            // Blades only get a KVM session tool when their controlling unit is a KVM appliance.
            if(!controllingUnitIsKvm){
				return viewerList;
			}
	            
	        // An empty redirect value defaults to "kvmSession"; a null value yields no tool.
	        if (kvmConnection != null && kvmConnection.length()==0 && controllingUnitIsKvm){
	                kvmConnection = "kvmSession";
	            }
	
	                List connectedUnit = (List)controllingUnitMap.get("AvctZConnections");
	                if (connectedUnit != null && kvmConnection!= null && kvmConnection.length()>0) {
	                	Map viewerInfo = new HashMap();
	                    // Only the first connection of the controlling unit is used as the KVM
	                    // target id.
	                    Map ZConnMap = (Map)connectedUnit.get(0);
	                    long lKVMConnection = ((Long)ZConnMap.get("AvctOid")).longValue();
	                    viewerInfo.put("AvctClassification", "avctNmmToolData");	                    
	                    
	                    AvctKvmRedirection avctKvm = new AvctKvmRedirection();
	                    avctKvm.setTargetid(String.valueOf(lKVMConnection));
	                    
	                    viewerInfo.put("avctToolRedirect", avctKvm);	                    	                    
	                    viewerInfo.put("avctTool", "kvmSession");
	                    viewerList.add(viewerInfo);
	                }
	            }catch (Exception ex) {
	                // Ignore and continue
	            }        
        return viewerList;
    }


    @SuppressWarnings("rawtypes")
    public Map performToolSetup(Map controller, Map target, Map parameters){ 	
        System.out.println("performToolSetup called");
        return Collections.EMPTY_MAP;
    }

    public boolean isToolSupported(String szToolType, Map entityMap) throws DSViewException {
        // Tool types match ignoring case, but unit types must match exactly; a null unit type
        // throws.
        boolean bReturn = false;
        String szUnitType = (String)entityMap.get("AvctType");
        if (szToolType.equalsIgnoreCase("managementModule") && (szUnitType.equals("DellPowerEdge1855")
                || szUnitType.equals("DellPowerEdge1955") || szUnitType.equals("DellM1000e")
                || szUnitType.equals("HPBladeSystem") || szUnitType.equals("HPBladeSystemcClass")
                || szUnitType.equals("HPBladeSystempClass") || szUnitType.equals("FSCBX600")
                || szUnitType.equals("IBMBladeCenter") || szUnitType.equals("IBMBladeCenterH")
                || szUnitType.equals("IBMBladeCenterT") || szUnitType.equals("IBMBladeCenterHT")
                || szUnitType.equals("GenericBladeChassis"))) {
            bReturn = true;
        } else if ((szToolType.equalsIgnoreCase("mergeDELLChassis") && ((szUnitType.equals("DellPowerEdge1855")
        	                || szUnitType.equals("DellPowerEdge1955") || szUnitType.equals("DellM1000e"))))) {
            bReturn = true;
        } else if ((szToolType.equalsIgnoreCase("mergeIBMChassis") && (szUnitType.equals("IBMBladeCenter")
                || szUnitType.equals("IBMBladeCenterH") || szUnitType.equals("IBMBladeCenterT")
                || szUnitType.equals("IBMBladeCenterHT")))) {
	            bReturn = true;
        } else if ((szToolType.equalsIgnoreCase("mergeGenericChassis") && (szUnitType.equals("GenericBladeChassis") || szUnitType.equals("FSCBX600")))) {
            bReturn = true;
        } else if (szToolType.equalsIgnoreCase("kvmSession") && szUnitType.equals("Blade")) {
            // kvm attach tool is supported if it's targetType is blade
            bReturn = true;
        } else if (szToolType.equalsIgnoreCase("resyncKvmConnections") && (szUnitType.equals("IBMBladeCenter") || szUnitType.equals("IBMBladeCenterH") || szUnitType.equals("IBMBladeCenterT") || szUnitType.equals("IBMBladeCenterHT"))) {
            bReturn = true;
        }
        return bReturn;
    }

    @SuppressWarnings("rawtypes")
	public boolean isToolSupportedByTarget(String szToolType, Map controller, Map target, Map parameters) throws DSViewException
    {
        // Only the target map is consulted; the controller and parameters do not affect the
        // answer.
        return isToolSupported(szToolType, target);
    }
}
