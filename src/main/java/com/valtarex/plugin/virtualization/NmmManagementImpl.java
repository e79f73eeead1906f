/*
 * Tracks whether the plugin is running and drives its start and stop. start clears the stop flag,
 * opens the plugin log, and launches the managed object worker and the VSI event registration on
 * new threads; stop sets the flag, turns registration off, shuts down all portal systems and stops
 * logging. getOperationalStatus reports inactive only once a stop has been requested and the
 * portal confirms every system is shut down.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.debug.Logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NmmManagementImpl implements com.valtarex.dsview.external.nmmapi.NmmManagementInterface, DSViewConstantsInterface {
  private VirtualPlugin m_Nmm;
  private String m_status = "avctNmmInactive";
  /**
   * Starts true, so before start the plugin reads inactive as soon as the portal reports all
   * systems shut down.
   */
  private boolean m_bStopRequested = true;
  private VsiEventLoggerRegister vsiEventRegister;
  
  public NmmManagementImpl(VirtualPlugin nmm) {
    m_Nmm = nmm;
    vsiEventRegister = new VsiEventLoggerRegister();
  }

  public Map getOperationalStatus() throws com.valtarex.dsview.external.nmmapi.DSViewException {
    
    Map map = new HashMap();
    // After stop, status stays active until the portal finishes shutting down every system.
    if (m_bStopRequested==true&&VsiPortal.areAllSystemsShutdown()){ // if a stop request has been issued and the VSI Portal has shut down all systems,
      m_status = "avctNmmInactive";           // status is inactive
    }else {
      m_status = "avctNmmActive";
    }
    map.put("AvctNmmOperationalStatus", m_status);
    return map;
  }
  
  public Map start() throws com.valtarex.dsview.external.nmmapi.DSViewException {
	  
	m_bStopRequested = false;
    m_status = "avctNmmActive";
    
    Map map = new HashMap();
    map.put("AvctNmmOperationalStatus", m_status);
    Logging logger = new Logging();
    // The log file name comes from the virtual.nmm.name resource with spaces replaced by
    // underscores; a name "Virtual Plugin" gives "Virtual_Plugin.log".
    logger.setLoggingOutFile( VirtualizationUtils.getResourceValue("virtual.nmm.name",
					"virtualizationPlugin" ).replaceAll( " ", "_" ) + ".log");
    logger.start();
	Trace.logInfo("NmmManagementImpl", ":: start() on System Name : " + " Version: "+ m_Nmm.getDSViewInterface().getSystemInfo().getVersion());
	
    new Thread(new ManagedObjectInitWorker(m_Nmm),"ManagedObjectCollection").start();
    // Registration is enabled before its thread starts.
    vsiEventRegister.setRegister(true);
    new Thread(vsiEventRegister).start();
    return map;
  }

  public Map stop() throws com.valtarex.dsview.external.nmmapi.DSViewException {
    m_bStopRequested = true;
    // The same register object is run again on a new thread with its flag cleared, after the
    // portal shutdown call.
    vsiEventRegister.setRegister(false);
    VsiPortal.shutdownAllSystems();
    
    new Thread(vsiEventRegister).start();
    m_status = "avctNmmInactive";
    
    Map map = new HashMap();
    map.put("AvctNmmOperationalStatus",  m_status);
    VirtualizationUtils.clearResourceCache();
    Logging logger = new Logging();
    logger.stop();
    return map;
  }

  public Map upgrade(Map upgradeDataMap) throws com.valtarex.dsview.external.nmmapi.DSViewException {
    // There is nothing to upgrade for this plugin, so it is only marked as stopped.
    m_bStopRequested = true;
    m_status = "avctNmmInactive";
    
    Map map = new HashMap();
    map.put("AvctNmmOperationalStatus", m_status);
    return map;
  }

  public Map consolidate(Map consolidateDataMap) throws com.valtarex.dsview.external.nmmapi.DSViewException {
    // Returns the shared immutable empty map, so callers cannot add to it.
    return Collections.EMPTY_MAP;
  }
}
