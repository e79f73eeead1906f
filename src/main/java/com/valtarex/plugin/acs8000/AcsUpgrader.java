package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread of an add-on upgrade: the appliance connections of the old version are
 * closed, so the next exchanges open new ones, and the add-on is active again.
 */
public class AcsUpgrader extends Thread
{
    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface m_dsviewInterface;
    private AcsManagementImpl m_managementIntf;

    public AcsUpgrader(DSViewInterface dsviewInterface, AcsManagementImpl managementIntf)
    {
        setName(getClass().getName());
        m_dsviewInterface = dsviewInterface;
        m_managementIntf = managementIntf;
    }

    public void run()
    {
        // The status starts as active, and only a missing DSViewInterface makes it inactive; a
        // failed shutdown does not change it.
        String finalStatus = "avctNmmActive";
        if (m_dsviewInterface == null) {
            logger.severe("No DSViewInterface provided. The upgraded plug-in is inactive.");
            finalStatus = "avctNmmInactive";
        }
        try {
            // Shutdown runs even without a DSViewInterface, and any exception is only logged, so
            // the status below is still set.
            ApplianceCommunicationFactory.shutdown();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error closing the appliance connections", ex);
        }
        // m_managementIntf must be non-null, or this thread ends with a NullPointerException and
        // no status is set.
        m_managementIntf.setOperationalStatus(finalStatus);
    }
}
