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
 * Marks hosted VMs as managed or unmanaged by changing the avctCategoryUnmanaged category on their
 * unit and logs an event for each change.
 */
public class VirtualManager extends VirtualDeckController {

	/**
	 * These codes only pick a branch in setHostVmsManagedType. Any value other than
	 * HOSTED_VM_MANAGED or HOSTED_VM_UNMANAGED makes it return without reading the list.
	 */
	private static final int HOSTED_VM_MANAGED = 0;
	private static final int HOSTED_VM_UNMANAGED = 1;
	private static final int HOSTED_VM_NOT_AVAILABLE = 2;
	/**
	 * The VM list is read once when the object is built, so later repository changes are not seen
	 * by this instance.
	 */
	private List m_ListAllVms = VirtualizationUtils.getHostedVmsFromDb();

	private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualManager";

	/**
	 * m_ListAllVms is filled by its field initializer before this body runs, so the VM list is
	 * read even if getting the DSView context then fails.
	 */
	public VirtualManager() {
		m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory()
				.getNmmAddonContext().getDSView();
	}

	/**
	 * Calls the multi-select update dsView interface with the HostedVM having
	 * their 'managed' flag set after parsing the contents of the multi-select
	 * user interface control.
	 * 
	 * @param manageList
	 *            Specifies the VM managed
	 */
	public void executeManageOnHostedVMs(List manageList) {
		setHostVmsManagedType(HOSTED_VM_MANAGED, manageList);
	}

	/**
	 * Calls the multi-select update dsView interface with the HostedVM having
	 * their 'un-managed' flag set after parsing the contents of the
	 * multi-select user interface control.
	 * 
	 * @param manageList
	 *            Specifies the VM being un-managed
	 */
	public void executeUnManageOnHostedVMs(List manageList) {
		setHostVmsManagedType(HOSTED_VM_UNMANAGED, manageList);

	}

	/**
	 * Calls the multi-select update dsView interface with the HostedVM having
	 * their 'managed' flag set or reset after parsing the contents of the
	 * multi-select user interface control.
	 * 
	 * @param type
	 *            Indicates whether the VM's should be managed or unmanaged,
	 *            based upon the values of HOSTED_VM_MANAGED or
	 *            HOSTED_VM_UNMANAGED
	 * @param manageList
	 *            Specifies the VM unmanaged in case HOSTED_VM_UNMANAGED is
	 *            used, or managed, in case HOSTED_VM_MANAGED is used
	 */
	private void setHostVmsManagedType(int type, List manageList) {		
		Trace.logInfo("VirtualPlugin.VirtualManager"
				+ "setHostVmsManagedType", " setHostVmsManagedType called ");
		if (type != HOSTED_VM_MANAGED && type != HOSTED_VM_UNMANAGED)
			return;

		// One list serves the whole call. A failed update removes only the current unit, so units
		// updated earlier stay in it and are sent again with the next update.
		List elements = new ArrayList();

		// Each entry must be a String holding a decimal oid, because getHostedVmMap passes it to
		// Long.parseLong. A null list throws before anything is sent, and an empty list changes
		// nothing.
		for (int i = 0; i < manageList.size(); i++) {

			String szVmOID = (String) manageList.get(i);

			// The status is compared against localized resource text, so the three checks below
			// only skip a VM when getHostedVmStatusfromOID returns exactly one of those resource
			// values.
			String szManagedType = VirtualizationUtils
					.getHostedVmStatusfromOID(szVmOID, m_ListAllVms);

			// VMs whose status is n/a are skipped, and so are VMs already in the requested state,
			// which keeps duplicate requests from making updates or events.
			if (szManagedType
					.equals(VirtualizationUtils
							.getResourceValue("virtual.plugin.hostedVms.available.na")))
				continue;

			if (type == HOSTED_VM_UNMANAGED
					&& szManagedType
							.equals(VirtualizationUtils
									.getResourceValue("virtual.plugin.hostedVms.available.no"))) {
				continue;
			}

			if (type == HOSTED_VM_MANAGED
					&& szManagedType
							.equals(VirtualizationUtils
									.getResourceValue("virtual.plugin.hostedVms.available.yes"))) {
				continue;
			}

			HashMap hostedVmMap = getHostedVmMap(szVmOID);

			// getHostedVmMap returns an empty map rather than null when no VM matches, so this
			// test always passes and unitCategory is then null for an unknown oid.
			if (hostedVmMap != null) {
				Long unitOid = (Long) hostedVmMap.get("AvctOid");
				List unitCategory = (List) hostedVmMap.get("AvctCategory");

				if (type == HOSTED_VM_MANAGED
						&& unitCategory.contains("avctCategoryUnmanaged")) {
					unitCategory.remove("avctCategoryUnmanaged");
					Map unitMap = new HashMap(3);
					unitMap.put("AvctClassification", "avctUnit");
					unitMap.put("AvctOid", unitOid);

					unitMap.put("AvctCategory", unitCategory);
					elements.add(unitMap);

					String VmName = (String) hostedVmMap
							.get("AvctName");

					String[] arrayOfArgs = new String[2];

					arrayOfArgs[0] = VmName;

					List locales = new ArrayList();
					locales.add(Locale.getDefault());
					// The event timestamp is taken when each unit is handled and formatted for the
					// default locale.
					String szDate = VirtualizationUtils.getDateTime(Calendar
							.getInstance(), locales);
					arrayOfArgs[1] = szDate;

					// For managing, the update is sent before the event is logged; the category is
					// put back temporarily so the managedEvent sees the unit's prior unmanaged
					// state, then removed again. Because unitCategory is the same list held in the
					// cached VM map, the cache ends up matching what was sent. If the update fails the
					// category is restored, the unit is dropped from elements and no event is logged.
					if (!UpdateVMs(elements)) {
						unitCategory.add("avctCategoryUnmanaged");
						elements.remove(unitMap);
						continue;
					}

					unitCategory.add("avctCategoryUnmanaged");
					unitMap
							.put("AvctCategory",
									unitCategory);
					// A logging failure is only traced. The repository update has already
					// succeeded at this point, and the loop goes on.
					try {
						VirtualizationUtils.logEvent("managedEvent",
						  VmName, unitMap, arrayOfArgs);
					} catch (Exception e) {
						Trace.logError("virtualizationPlugin:logEvent",
								"got error logging event = " + e);
					}
					
					unitCategory.remove("avctCategoryUnmanaged");
					unitMap
							.put("AvctCategory",
									unitCategory);

				}
				
				if (type == HOSTED_VM_UNMANAGED
						&& !unitCategory.contains("avctCategoryUnmanaged")) {
					unitCategory.add("avctCategoryUnmanaged");
					Map unitMap = new HashMap(3);
					unitMap.put("AvctClassification", "avctUnit");
					unitMap.put("AvctOid", unitOid);

					unitMap.put("AvctCategory", unitCategory);
					// elements accumulates across iterations, so each UpdateVMs call resends every
					// unit changed earlier in this loop along with the current one.
					elements.add(unitMap);

					String VmName = (String) hostedVmMap
							.get("AvctName");

					String[] arrayOfArgs = new String[2];

					arrayOfArgs[0] = VmName;

					List locales = new ArrayList();
					locales.add(Locale.getDefault());
					String szDate = VirtualizationUtils.getDateTime(Calendar
							.getInstance(), locales);
					arrayOfArgs[1] = szDate;

					// For unmanaging, the update is sent before the event is logged; if it fails the
					// category is restored, the unit is dropped from elements and no event is logged.
					// A logging failure is only traced.
					if (!UpdateVMs(elements)) {
						unitCategory.remove("avctCategoryUnmanaged");
						elements.remove(unitMap);
						continue;
					}
					try {
						VirtualizationUtils.logEvent("unmanagedEvent", VmName,
								unitMap, arrayOfArgs);
					} catch (Exception e) {
						Trace.logError("virtualizationPlugin:logEvent",
								"got error logging event = " + e);
					}
				}				

			}

		}

	}

	/**
	 * Returns the matching entry of m_ListAllVms itself, not a copy, so callers that change it
	 * change the cached map. The first entry whose AvctOid matches wins. When nothing matches, or
	 * the list is null, the result is a new empty map.
	 */
	private HashMap getHostedVmMap(String szVmOID) {
		HashMap hostedVmMap = new HashMap();
		if (m_ListAllVms != null) {

			for (int i = 0; i < m_ListAllVms.size(); i++) {
				HashMap vmMap = (HashMap) m_ListAllVms.get(i);
				Long szOID = (Long) vmMap.get("AvctOid");

				// Long.parseLong throws NumberFormatException on a non-numeric oid; an entry
				// without AvctOid throws NullPointerException.
				if (szOID.equals(Long.parseLong(szVmOID))) {
					hostedVmMap = vmMap;
					return hostedVmMap;
				}
			}

			return hostedVmMap;
		}
		return hostedVmMap;
	}

	/**
	 * Returns true when elements is empty or the repository accepts it, and false only on
	 * DSViewException. Other exceptions propagate to the caller.
	 */
	private boolean UpdateVMs(List elements) {

		// An empty list sends nothing. A repository failure is traced and reported as false.
		if (elements.size() > 0) {
			try {				
				// send the update request to the repository
				m_dsview.getRepositoryService().updateElements(elements);
			} catch (DSViewException dse) {
				Trace.logInfo("VirtualPlugin.VirtualManager"
						+ "setHostVmsManagedType",
						"Unable to update database elements \nError Message="
								+ dse.getMessage());
				return false;
			}
		}
		return true;
	}

}
