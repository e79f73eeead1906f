/*
 * Reports this add-on's lifecycle status and starts, stops or upgrades it on background threads.
 * start, stop and upgrade each set a status string first, then start a thread: PmhdStarter and
 * PmhdStopper get the add-on, and AcsUpgrader gets this object so it can call
 * setOperationalStatus. getOperationalStatus reads the same field those calls write.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.common.Notifications;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.pmhdx000.PmhdStarter;
import com.valtarex.plugin.pmhdx000.PmhdStopper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface
 */
public class AcsManagementImpl implements NmmManagementInterface {
    // logging
    private static Logger logger = LoggerUtil.getLogger();

    // instance vars
    private AcsAddOn m_acsAddOn;
    /**
     * Status reported until start, stop or upgrade replaces it.
     */
    private String m_status = "avctNmmInactive";

    private Notifications notifications;

    /**
     * Every construction resets the level of the whole "com.valtarex.plugin" logger tree, not just
     * this class's logger.
     */
    public AcsManagementImpl(AcsAddOn acsAddOn) {

        Logger acsLogger = Logger.getLogger("com.valtarex.plugin");
        acsLogger.setLevel(Level.ALL);
        acsLogger.finer("setting Dedham log level of com.valtarex.plugin to ALL");

        Level level = acsLogger.getLevel();

        if(level == null){
            acsLogger.warning("setting log level of com.valtarex.plugin to SEVERE");
            acsLogger.setLevel(Level.SEVERE);
        }
        
        
        m_acsAddOn = acsAddOn;
        // Reads the host interface from the add-on, which works because AcsAddOn.setup stores it
        // before constructing this object.
        notifications = new Notifications(m_acsAddOn.getDSViewInterface());

    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#getOperationalStatus()
     */
    public Map getOperationalStatus() {
        Map map = new HashMap();
        // The only entry: the current status string under "AvctNmmOperationalStatus".
        map.put("AvctNmmOperationalStatus", m_status);

        return map;
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#start()
     */
    public Map start() throws DSViewException {

        // Opens tracing to "ACS8000.log" before the starter thread runs, so work on that thread
        // can be traced.
        Trace.startLogging("ACS8000.log", null);
        logger.entering(logger.getName(), "start");
        setOperationalStatus("avctNmmInitializing");

        // start thread to do actual work
        PmhdStarter starter = new PmhdStarter(m_acsAddOn);
        // Returns without waiting for the thread, so the status stays "avctNmmInitializing" until
        // other code changes it.
        starter.start();

        // Returns at once with an empty map while PmhdStarter does the work on its own thread.
        return new HashMap();
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#stop()
     */
    public Map stop() throws DSViewException {
        logger.entering(logger.getName(), "stop");
        setOperationalStatus("avctNmmShuttingDown");

        // start thread to do actual work
        PmhdStopper stopper = new PmhdStopper(m_acsAddOn);
        stopper.start();

        return new HashMap();
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.NmmManagementInterface#upgrade(java.util.Map)
     */
    public Map upgrade(Map upgradeDataMap) throws DSViewException {
        logger.entering(logger.getName(), "upgrade");
        setOperationalStatus("avctNmmUpgrading");

        // start thread to do actual work
        AcsUpgrader upgrader = new AcsUpgrader(m_acsAddOn.getDSViewInterface(), this);
        upgrader.start();

        // Unlike start and stop, returns the status map, which holds "avctNmmUpgrading" unless the
        // upgrader thread has already changed it.
        return getOperationalStatus();
    }

    public void setOperationalStatus(String status) {
        m_status = status;

    }

    public Notifications getNotifications() {
        return notifications;
    }

    public Map consolidate(Map map) throws DSViewException {
        // Throws an unchecked RuntimeException, not DSViewException.
        throw new RuntimeException("method not implemented");
    }

}
