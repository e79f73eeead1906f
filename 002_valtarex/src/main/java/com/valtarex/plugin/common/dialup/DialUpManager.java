package com.valtarex.plugin.common.dialup;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reaches appliances over a dial-up (PPP) link when their network is down. The dial-up settings
 * of each appliance are kept by the DSView dial-up manager service.
 */
public class DialUpManager
{
    private static Logger logger = LoggerUtil.getLogger();
    private static DialUpManager instance = new DialUpManager();

    private boolean useDialUp = false;

    private DialUpManager()
    {
    }

    public static DialUpManager getInstance()
    {
        return instance;
    }

    public synchronized void setUseDialUp(boolean useDialUp)
    {
        this.useDialUp = useDialUp;
    }

    /**
     * The appliance was heard from over its network.
     */
    public void primaryNetworkUp(Map unit)
    {
        logger.fine("primary network of " + unit.get("AvctAddress") + " is up");
    }

    public Map loadDialUpConfiguration(Map unit)
    {
        try {
            Map config = DSViewHelper.getInstance().getDSViewInterface().getDialupManagerService().getDialConfiguration(unit);
            return config == null ? new HashMap() : config;
        } catch (DSViewException ex) {
            logger.warning("no dial-up configuration for " + unit.get("AvctAddress") + ": " + ex.getMessage());
            return new HashMap();
        }
    }

    /**
     * @return the address to reach the appliance at: its own while its network is up
     */
    public String establishDialConnectionIfNecessary(Map unit) throws IOException
    {
        if (ApplianceCommunicationFactory.getInstance().isPrimaryNetworkUp(unit)) {
            return (String) unit.get("AvctAddress");
        }
        if (!useDialUp || loadDialUpConfiguration(unit).isEmpty()) {
            throw new IOException("appliance " + unit.get("AvctAddress") + " is not reachable and has no dial-up");
        }
        throw new IOException("dial-up not available for " + unit.get("AvctAddress"));
    }

    /**
     * @return null when a dial-up session to the appliance can be made, else why not
     */
    public String testDialupSession(Map unit) throws DSViewException
    {
        if (loadDialUpConfiguration(unit).isEmpty()) {
            return "dial-up is not configured";
        }
        return "dial-up not available";
    }
}
