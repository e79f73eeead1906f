/*
 * Entry object the host loads for this plugin. It creates the handlers at construction, stores the
 * host's DSViewInterface in setup, and hands the handlers out from its getters. A static field
 * keeps the most recently constructed instance for getInstance.
 */
package com.valtarex.plugin.virtualization;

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

/*
 * This class provides the implementations of the nmmAddOns interfaces.
 */
public class VirtualPlugin implements NmmAddOnInterface
{
    private DSViewInterface m_dsview;
    /**
     * Handlers are created during field initialization, before the constructor body runs. Five of
     * the six receive this plugin while it is still being built; ToolImpl only stores that
     * reference.
     */
    private NmmManagementInterface m_NmmMgmt = new NmmManagementImpl(this);
    private ConfigManagementInterface m_ConfigManagement = new ConfigManagementImpl(this);
    private ToolInterface m_Tools = new ToolImpl(this);
    private OperationInterface m_Operations = new OperationImpl(this);
    private FaultManagementInterface m_FaultManagement = new FaultManagementImpl(this);
    private WebRequestInterface m_WebRequest = new VIRTWebRequestImpl();
    
    /**
     * Overwritten by every constructor call, and null until the first one.
     */
    private static VirtualPlugin m_virtualPlugin;

    public VirtualPlugin()
    {
        // Save instance to static variable
        m_virtualPlugin = this;
    }

    public static VirtualPlugin getInstance()
    {
        return m_virtualPlugin;
    }

    // Save dsview interface for calling
    @Override
    @SuppressWarnings("rawtypes")
    public void setup(Map setupMap) throws DSViewException
    {
        // setup must run before getDSViewInterface returns anything but null. A map without
        // dsviewInterface, or with a null value there, throws DSViewException, and a value of
        // another type throws ClassCastException.
        m_dsview = (DSViewInterface)setupMap.get("dsviewInterface");
        if(m_dsview == null)
        {
            throw new DSViewException();
        }
    }

    public DSViewInterface getDSViewInterface()
    {
        return m_dsview;
    }

    @Override
    public FaultManagementInterface getFaultManagementInterface() throws DSViewException
    {
        return m_FaultManagement;
    }

    @Override
    public ConfigManagementInterface getConfigManagementInterface() throws DSViewException
    {
        return m_ConfigManagement;
    }

    @Override
    public DialupManagementInterface getDialupManagementInterface() throws DSViewException
    {
        // Dialup management is not provided; callers receive null rather than an exception.
        return null;
    }

    @Override
    public OperationInterface getOperationInterface() throws DSViewException
    {
        return m_Operations;
    }

    @Override
    public ToolInterface getToolInterface() throws DSViewException
    {
        return m_Tools;
    }

    @Override
    public NmmManagementInterface getNmmManagementInterface() throws DSViewException
    {
        return m_NmmMgmt;
    }

    @Override
    public WebRequestInterface getWebRequestInterface() throws DSViewException
    {
        return m_WebRequest;
    }
}
