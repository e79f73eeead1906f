package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.bladechassis.common.BladeChassisConstants;
import com.valtarex.plugin.bladechassis.utils.BladesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Discovery and enrollment for blade chassis units; most other config operations return empty
 * results.
 */
public class BladeChassisConfigManagementInterface implements ConfigManagementInterface, DSViewConstantsInterface {

    public final static String CNAME = "BladeChassis";
    public final static String TRACE_CONTEXT = "BladeChassis Plug-in";
    private BladeChassisAddOn m_pluginMain;

    private final static Logger M_LOGGER = Logger.getLogger("dsview.sdk.nmmapi");

    public BladeChassisConfigManagementInterface(BladeChassisAddOn plugInAddOn) {
        m_pluginMain = plugInAddOn;
    }

    /**
     * Do valtarex array discovery.
     * 
     * 
     * @param entityMap The chassis unit to be discovered
     * 
     * @param discoveryInfoMap The discovery parameters specific for this discovery.
     * @return The list of discovered targets.
     */
    @SuppressWarnings("rawtypes")
    public List discovery(Map entityMap, Map discoveryInfoMap) throws DSViewException {
        // unitDiscovery catches every Exception, so a failure while building the unit gives an
        // empty list rather than a thrown exception.
        return unitDiscovery(entityMap, discoveryInfoMap);
    }

    @SuppressWarnings("rawtypes")
    public List unitDiscovery(Map entityMap, Map discoveryInfoMap) throws DSViewException {
        // The result holds at most one unit, the chassis itself. If the unit cannot be built, for
        // example because entityMap is null, the list is empty.
        List m_oTargets = new ArrayList();

        try {
            Map unit = new HashMap();
            String szUnitType = (String)entityMap.get("AvctType");

            unit.put("AvctClassification", "avctUnit");
            unit.put("AvctName", entityMap.get("AvctName"));
            List<String> cat = new ArrayList<String>();
            cat.add("avctCategoryChassis");
            cat.add("avctCategoryController");
            unit.put("AvctCategory", cat); 
            unit.put("AvctAddress", entityMap.get("AvctAddress"));
            unit.put("AvctType", szUnitType);

            // A failure in this inner block drops only the blade connections, and the unit is
            // still returned without AvctZConnections. A null unit type also ends up in this
            // handler.
            try {

            	// For "GenericBladeChassis" the table count is replaced by the BLADES_TOTAL form
            	// value, so that entry must be present and numeric or no blade connections are
            	// added.
            	int nBladeNumber = BladeChassisConstants.getChassisNumberOfBlades(szUnitType);
            	if(szUnitType.equals("GenericBladeChassis"))
            	{
            		nBladeNumber = Integer.parseInt(entityMap.get(BladeChassisConstants.FormPropEnum.BLADES_TOTAL.getId()).toString());
            	}
            	// Dell PowerEdge 1855 and 1955 units get no AvctZConnections entry.
            	if(! (szUnitType.equals("DellPowerEdge1855") || szUnitType.equals("DellPowerEdge1955"))){
                    unit.put("AvctZConnections", BladesHelper.getBladesForChassis(nBladeNumber, entityMap));
            	}
            } catch (Exception ee) {
            	// Pass the exception and move on with discovery
                System.err.println("Unabled to add blade connections for chassis" + entityMap.get("AvctName"));
            }
              
            m_oTargets.add(unit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return m_oTargets;
    }

    @SuppressWarnings("rawtypes")
    public List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @SuppressWarnings("rawtypes")
    public Map getIndicators(Map map) throws DSViewException {
        // Collections.EMPTY_MAP cannot be modified. The stubs below return new mutable HashMaps
        // instead.
        return Collections.EMPTY_MAP;
    }

    @SuppressWarnings("rawtypes")
    public Map enroll(Map entityMap, Map configMap) throws DSViewException {
        Map enrollMap = null;
        LinkedHashMap kvmMap = null;
        String szUnitType = (String)entityMap.get("AvctType");
        if (szUnitType == null) {
            throw new DSViewException(BladesHelper.getResourceValue("general.mesg.missing.unittype"));
        }

        // Only IBM BladeCenter and generic types are enrolled, and both use the IBM BladeCenter
        // KVM sequence; every other type returns null.
        if (szUnitType.startsWith("IBMBladeCenter") || szUnitType.startsWith("GenericBladeChassis")) {
        	// The lookup key is the lowercase "ibmbladecenter". If CHASSIS_TO_KVMSEQUENCE has no
        	// such entry, kvmMap is null and the values() call below throws NullPointerException.
        	kvmMap = (LinkedHashMap) BladeChassisConstants.CHASSIS_TO_KVMSEQUENCE.get("IBMBladeCenter".toLowerCase());
        } else {
            return null;
        }
        
       
        Map<String, String> dataUpdateMap = new HashMap<String, String>();
        // update enrollMap to save the Target List to the DB
        Collection<String> defaultSequence = kvmMap.values();
        dataUpdateMap.put("SwitchTargetSequence", BladeNmmDeckController.fetchUSBvaluesNew(defaultSequence));
        
        enrollMap = new HashMap();
        enrollMap.put("AvctClassification", "avctUnit");
        enrollMap.put("AvctClassification", "avctUnit");
        enrollMap.put("AvctExtendedProperties", dataUpdateMap);

        return enrollMap;
    }

    /**
     * Does nothing, so de-enrollment always succeeds without changing any stored data.
     */
    @SuppressWarnings("rawtypes")
    public void deenroll(Map map) throws DSViewException {
      
    }

    @SuppressWarnings("rawtypes")
    public Map pushNames(Map id, Map namemap) throws DSViewException {
        return new HashMap();
    }

    @SuppressWarnings("rawtypes")
    public Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {
        return new HashMap();
    }

    @SuppressWarnings("rawtypes")
    public Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {
        return new HashMap();
    }

    @SuppressWarnings("rawtypes")
    public void migrate(Map entityMap, Map propertiesMap) throws DSViewException {
    }

    @SuppressWarnings("rawtypes")
    public Map getData(Map controllerMap, Map unitMap, List lDataKeys) throws DSViewException {
        return new HashMap();
    }

    @SuppressWarnings("rawtypes")
    private String getUnmanagedCardList(Map entity) {
        return "";
    }

    @SuppressWarnings("rawtypes")
    public Map getExtendedData(Map controller, Map targetEntity, Map pluginData) throws DSViewException {

        return Collections.EMPTY_MAP;
    }

}
