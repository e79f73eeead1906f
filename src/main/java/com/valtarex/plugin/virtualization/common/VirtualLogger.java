package com.valtarex.plugin.virtualization.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.deck.VirtualDeckController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns data logging on or off for hosted VMs by reserving or releasing a data logging license per
 * connection, and exports the device SSH key for a unit.
 */
public class VirtualLogger extends VirtualDeckController
{

	/**
	 * setHostVmsLoggedType accepts only HOSTED_VM_LOGGED and HOSTED_VM_UNLOGGED; any other value
	 * makes it return without changing anything.
	 */
	private static final int HOSTED_VM_LOGGED = 0;
	private static final int HOSTED_VM_UNLOGGED = 1;
	private static final int HOSTED_VM_NOT_AVAILABLE = 2;
	private List m_ListAllVms = null; 
	private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualLogger";
	
	// This is a map of the overall virtual center.
	private Map unitMap = new HashMap();
	
	public VirtualLogger()
	{
        // The hosted VM list is read once, when the object is built, and is not refreshed
        // afterwards.
        m_ListAllVms = VirtualizationUtils.getHostedVmsFromDb();

		// Every repository and license call in this class goes through this handle, so it must be
		// set before any of those methods runs.
		m_dsview =
			NmmAddonContextFactory
				.getNmmAddonContextFactory()
				.getNmmAddonContext()
				.getDSView();
	}

	public void executeLoggedOnHostedVMs(List managedList)
	{

		setHostVmsLoggedType(HOSTED_VM_LOGGED,managedList);

	}
	public void executeUnLoggedOnHostedVMs(List managedList)
	{
		setHostVmsLoggedType(HOSTED_VM_UNLOGGED,managedList);
	}

	
	
	
	/**
	 * Reserves or releases the data logging license for each of the given connections
	 * and logs an event for the change.
	 * 
	 * @param type Indicates whether logging should be enabled or disabled, based upon the values of HOSTED_VM_LOGGED or HOSTED_VM_UNLOGGED
	 * @param managedList Specifies the connection oids to enable or disable logging for
	 */
	private void setHostVmsLoggedType(int type, List managedList)
	{
		Trace.logInfo("VirtualPlugin.VirtualLogger" + "setHostVmsLoggedType", " setHostVmsLoggedType called ");
		// A rejected type returns before getServers is queried or unitMap is replaced.
		if(type != HOSTED_VM_LOGGED && type != HOSTED_VM_UNLOGGED)
			return;

		ArrayList aL = (ArrayList)getServers();

		// Only the first unit returned by getServers is used as the unit for every logged event;
		// an empty result makes get(0) throw IndexOutOfBoundsException before any connection is
		// handled.
		unitMap = (Map)aL.get(0);

		// A null list throws NullPointerException here. An empty list changes no license, but
		// getServers has already run and unitMap has already been replaced.
		for (int i = 0; i < managedList.size(); i++)
		{
			String szVmName = (String) managedList.get(i);
			Map filterMap = new HashMap();
			// Each list entry must be a decimal connection oid string; a non-numeric entry throws
			// NumberFormatException and stops the whole loop, leaving earlier entries already
			// changed.
			filterMap.put("AvctOid", new Long(szVmName));

			
			Map queryMap = new HashMap();
			queryMap.put("AvctClassification", "avctQueryFilter");
			queryMap.put("AvctQueryClassification", "avctConnection");
			queryMap.put("AvctQueryAttributes", filterMap);
			
			
			try {
				
					// The connection map drives both the license check and the event name, so a
					// failed lookup skips the rest of this entry.
					Map connectionMap = m_dsview.getRepositoryService().getElement(queryMap);

					
					Map licenseMap = new HashMap();
					
					licenseMap.put("AvctClassification", "avctLicense");
					licenseMap.put("AvctLicenseType", "avctLicenseTypeDataLogging");
					
					

					
					
					// The license is reserved only when enabling and not yet held, so a duplicate
					// or repeated request does not reserve twice.
					if ((!m_dsview.getLicenseManagerService().isLicensed(licenseMap,connectionMap)) && (type == HOSTED_VM_LOGGED))
					{
						// now reserve
						m_dsview.getLicenseManagerService().reserve(licenseMap, connectionMap);
					}

					// This is checked again after the reserve step, so it reflects the state after
					// any reserve; it releases only when disabling and a license is still held.
					if ((m_dsview.getLicenseManagerService().isLicensed(licenseMap,connectionMap)) && (type == HOSTED_VM_UNLOGGED))
					{
						// now release
						m_dsview.getLicenseManagerService().release(licenseMap, connectionMap);
					}					
					
                    String[] arrayOfArgs = new String[2];
                    // The event's first argument is the connection's AvctZEnd element name; a
                    // connection without AvctZEnd throws NullPointerException, which the
                    // DSViewException handler does not catch.
                    HashMap zend = (HashMap)connectionMap.get("AvctZEnd");
                    arrayOfArgs[0] = (String)zend.get("AvctName");                    
       
                	// The event date uses the server's default locale and the current time, not
                	// the locale of any user.
                	List locales = new ArrayList();
                	locales.add(Locale.getDefault());       
                    String szDate = VirtualizationUtils.getDateTime(Calendar.getInstance(), locales);
                    arrayOfArgs[1] = szDate;

                    // A failure to log the event is only traced, so the license change made above
                    // still stands.
                    try {
                    	// Because of the guard at the top, only HOSTED_VM_UNLOGGED reaches this
                    	// branch, so it is reported as disabled.
                    	if(type != HOSTED_VM_LOGGED)
                    	{
                    	    VirtualizationUtils.logEvent("loggingDisabledEvent", szVmName, unitMap, arrayOfArgs);
                    	}
                    	else
                    	{
                    		VirtualizationUtils.logEvent("loggingEnabledEvent", szVmName, unitMap, arrayOfArgs);
                    	}

                    } catch (Exception e) {
                    	Trace.logError("virtualizationPlugin:logEvent", "got error logging event = " + e);
                    }                    
			
			}
			catch (DSViewException dse)
			{
				// A repository or license failure skips only this connection; the loop goes on
				// with the next oid.
				Trace.logInfo("VirtualPlugin.VirtualLogger" + "setHostVmsLoggedType", "Unable to update database elements \nError Message=" + dse.getMessage());
			}
		}
	}
	
	/**
	 * Collects units of type virtualCenter, virtualVmm, virtualEsx, virtualXen and virtualHyperV, in
	 * that order.
	 * On a repository error it returns whatever was gathered before the failure, which may be
	 * empty.
	 */
	public List getServers()
    {
		// Starting with an empty list means a failure in the first query returns an empty result
		// rather than null.
		List results = new ArrayList();
        Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()", 
        			  "Starting collection of known managed references.");

        Map filterMap = new HashMap();
        filterMap.put("AvctType", "virtualCenter");
        

        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);

		try 
		{
			// The first query replaces the starting list, and the later queries append to the list
			// it returned.
			results = m_dsview.getRepositoryService().getElements(queryMap);
			filterMap.put("AvctType", "virtualVmm");
			results.addAll(m_dsview.getRepositoryService().getElements(queryMap));

			// This count covers both virtualCenter and virtualVmm units, even though the trace
			// calls them all Virtual Centers.
			int vcCount = results.size();
			Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()", 
						  "DB reported " + vcCount + " Virtual Centers");
			
			// The same filterMap is reused; the query map holds it by reference, so changing the
			// type here changes what the next getElements call asks for.
			filterMap.put("AvctType", "virtualEsx");
			results.addAll(m_dsview.getRepositoryService().getElements(queryMap));  
			
			Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()", 
						  "DB reported " + (results.size()-vcCount) + " ESX Servers");
			
            // vcCount is reset to the running total so each trace reports only the units added by
            // the following query, for example 3 after 5 gives a total of 8 and a delta of 3.
            vcCount = results.size();
            // get all the xen servers
            filterMap.put("AvctType", "virtualXen");
            results.addAll(m_dsview.getRepositoryService().getElements(queryMap));
            Trace.logInfo("ManagedObjectInitWorker::run()", 
                          " DB reported " + (results.size() - vcCount) + " Xen Servers");

            vcCount = results.size();
            
            // get all the HyperV servers
            filterMap.put("AvctType", "virtualHyperV");
            results.addAll(m_dsview.getRepositoryService().getElements(queryMap));
            Trace.logInfo("ManagedObjectInitWorker::run()",
                          " DB reported " + (results.size() - vcCount) + " HyperV Servers");
		}
		catch (DSViewException dve) 
		{
			Trace.logError("Virtualization.ManagedObjectInitWorker::run()", 
						   "Failed to retrieved managed objects from DSView." + 
						   "Error: " + dve.getMessage());
		}
		Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()", 
		  "Ended collection of known managed references.");
		
		return results;
    }	
	
	/**
	 * Calls into the virtualizationUtilities to write out the ssh key
	 * file for the specified unit.
	 * 
	 * The return string will be null if no file was written.
	 * 
	 * @param szUnitOid oid of the unit
	 * @param userLocale locale of the user
	 * @return the name of the written file, or null
	 */
	public String executeExportDLSKey(String szUnitOid, java.util.Locale userLocale)
	{
		Trace.logInfo("VirtualPlugin.VirtualLogger" + "exportDLSKey", "Export dls key for unit.");
		
		// get the current unit map.
		Map unitVmMap = VirtualizationUtils.getCurrentUnitMap(new Long(szUnitOid).longValue());
		
		Map parentMap = new HashMap();
		// The parent map is only traced, so a failure to build it is logged and the export still
		// goes ahead.
		try {
			
			// populate this Map object with all parents
			parentMap = VirtualizationUtils.getUnitParentMap(unitVmMap);
			
			Trace.logInfo("VirtualPlugin.VirtualLogger" + "VmGeneralTab", "parent map is :" + parentMap);
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "Exception is :" + ex.getMessage());

		}
		
		// we get back the filename of the written key file.
		String filename = VirtualizationUtils.writeDeviceSSHKey(unitVmMap, m_dsview);
		
		// An empty filename means no key file was written; a null return from writeDeviceSSHKey
		// would throw here.
		if (filename.length() < 1)
		{
			Trace.logInfo(TRACE_CONTEXT, "no file found");
			return null; 
			
		}
            
		// The name comes from the unitMap field, which is set only by setHostVmsLoggedType, so it
		// stays empty unless that ran earlier on this instance.
		Trace.logInfo("VirtualPlugin.VirtualLogger" + "exportDLSKey", "Exported dls key for unit " + (unitMap.get("AvctName") != null ? unitMap.get("AvctName").toString() : ""));
		// Callers get the written file's name, and only a non-empty name is returned.
		return filename;
	}    	
}
