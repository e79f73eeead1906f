package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.plugin.bladechassis.utils.BladesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the add-on state with a stop flag; operational status is derived from that flag, not from
 * the cached string.
 */
public class BladeChassisManagementInterface implements NmmManagementInterface, DSViewConstantsInterface {
    private BladeChassisAddOn m_addOnIface;
    private String m_status = "avctNmmInactive";
    /**
     * Starts true so the add-on reports inactive until start() succeeds.
     */
    private boolean m_bStopRequested = true;


    
    public BladeChassisManagementInterface(BladeChassisAddOn addOnIface) {
        m_addOnIface = addOnIface;

    }

    public Map getOperationalStatus() throws DSViewException 
    {
        Map map = new HashMap();
        if (m_bStopRequested) {
            m_status = "avctNmmInactive";
        } else {
            m_status = "avctNmmActive";
        }
        map.put("AvctNmmOperationalStatus", m_status);
        return map;
    }

    public Map start() throws DSViewException {
        // start() refuses to run before setup() has stored the DSView interface.
        if (m_addOnIface.getDSViewInterface() == null) 
        {
        	throw new DSViewException(BladesHelper.getResourceValue("general.mesg.start.nmm.failed"));
        }
        m_bStopRequested = false;
        m_status = "avctNmmActive";
        Map map = new HashMap();
        map.put("AvctNmmOperationalStatus", m_status);
        // Target categories are initialised on each successful start.
        BladesHelper.initTargetCategories();
        return map;
    }

    public Map stop() throws DSViewException {
        m_bStopRequested = true;
        m_status = "avctNmmInactive";
        Map map = new HashMap();
        map.put("AvctNmmOperationalStatus", m_status);
        return map;
    }

    /**
     * An upgrade leaves the add-on in the same stopped state as stop().
     */
    public Map upgrade(Map upgradeDataMap) throws DSViewException {
        m_bStopRequested = true;
        m_status = "avctNmmInactive";
        Map map = new HashMap();
        map.put("AvctNmmOperationalStatus", m_status);
        return map;
    }

    public Map consolidate(Map consolidateDataMap) throws DSViewException {       
        return new HashMap();
    }

}
