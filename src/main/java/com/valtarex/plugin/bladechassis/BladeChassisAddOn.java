package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.WebRequestInterface;

import java.util.Map;

/**
 * Entry point of the blade chassis add-on; it builds one management, config, tool and operation
 * object up front and hands the same instances out on every getter call.
 */
public class BladeChassisAddOn implements NmmAddOnInterface {

    private DSViewInterface m_dsview;


    private BladeChassisManagementInterface m_NmmMgmt = new BladeChassisManagementInterface(this);

    private BladeChassisConfigManagementInterface m_ConfigManagement = new BladeChassisConfigManagementInterface(this);

    private WebRequestInterface m_webRequest;
    private ToolInterface m_Tools = new BladeChassisToolImpl(this);
    private OperationInterface m_Operations = new BladeChassisOperationImpl(this);

    /**
     * We use this to save the DSView services interface of the NMM AddOn.
     * 
     * @param setupMap
     */
    @SuppressWarnings("rawtypes")
    public void setup(Map setupMap) throws DSViewException {
        // The map must carry a "dsviewInterface" entry; without it setup fails, and a later
        // start() would also fail because it checks this value.
        m_dsview = (DSViewInterface)setupMap.get("dsviewInterface");
        if (m_dsview == null) {
        throw new DSViewException();
        }
    }

    /**
     * Get the previously saved DSView interface of the NMM Add-On.
     */
    public DSViewInterface getDSViewInterface() {
        return m_dsview;
    }

    /**
     * Returning null means this add-on offers no fault management service.
     */
    public FaultManagementInterface getFaultManagementInterface() throws DSViewException {
        return null;
    }

    public ConfigManagementInterface getConfigManagementInterface() throws DSViewException {
        return m_ConfigManagement;
    }

    /**
     * Returning null means this add-on offers no dial-up management service.
     */
    public DialupManagementInterface getDialupManagementInterface() throws DSViewException {
        return null;
    }

    public OperationInterface getOperationInterface() throws DSViewException {
        return m_Operations;
    }
    public ToolInterface getToolInterface() throws DSViewException {
        return m_Tools;
    }



    /**
     * Gets the Management Interface for the NMM 
     */
    public NmmManagementInterface getNmmManagementInterface() throws DSViewException {
        return m_NmmMgmt;
    }

    /**
     * currently not implemented
     */
    public WebRequestInterface getWebRequestInterface() throws DSViewException  {
        return null;
    }

}
