package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.query.IQuery;
import com.valtarex.plugin.virtualization.query.QueryException;
import com.valtarex.plugin.virtualization.query.QueryFactory;
import com.valtarex.plugin.virtualization.query.keys.BaseKey;
import com.valtarex.plugin.virtualization.query.keys.Key;
import com.valtarex.plugin.virtualization.query.keys.VMKey;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.common.XenServer;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class is used for unit discovery.
 */
public class ConfigManagementImpl
        implements ConfigManagementInterface, DSViewConstantsInterface {

    // Constants
    private static final String TRACE_CONTEXT = "VirtualPlugin.ConfigManagementImpl::";
    /**
     * These fields carry state from discovery() into enroll() and the worker threads. None of this
     * is synchronized, so overlapping calls on one instance share and overwrite them.
     */
    private VirtualPlugin m_Nmm = null;
    private QueryObject m_queryObject = null;
    private VirtualObject m_virtualObject = null;
    private boolean m_bResync;

    private String m_discoveryAddress = "";

    /**
     * Constructor
     * 
     * @param nmm NMM plugin instance for this object
     */
    public ConfigManagementImpl(VirtualPlugin nmm) {
        // The VM, rename and Xen maps are created once here and then reused by every call on this
        // instance.
        m_Nmm = nmm;
        m_bResync = false;
        m_allDiscoveredVMMap = new HashMap();
        m_esxNameChangeMap = new HashMap();
        m_xenMemNameChangeMap = new HashMap();
    }

    /**
     * Create the nmm object model and insert(add and/or removes) it to the NMM data repository (XML
     * config file or DSVIEW database)
     *
     * @param entityMap is the unit/node object that has to be discovered/scanned
     *
     * @param discoveryInfoMap parameters for discovery (future usage)
     *
     * @return returns Unit and any Connection elements that are associated with that unit.
     *
     *
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#discovery(java.util.Map,
     *      java.util.Map)
     */
    public List discovery(Map entityMap, Map discoveryInfoMap)
            throws DSViewException {

        // local variables
        String szType = null;
        // Optional values start empty, so a missing protocol, port or domain is stored as "" and
        // read as 0 by initializeVsiObject.
        String szProtocol = "";
        String szUserName = "";
        String szPassword = "";
        String szPort = "";
        String szDomain = "";
        String szUseDSView = null;
        String szClassification = null;
        String serverUrl = null;

        // begin the main operation
        Trace
                .logInfo(
                        "VirtualPlugin.ConfigManagementImpl::discovery().resync",
                        "Entering discovery/resync method. EntityMap = "
                                + entityMap);
        // get discovery unit type
        szType = (String) entityMap.get("AvctType");

        Trace.logFine(TRACE_CONTEXT, "discovery unit type is " + szType);

        // The type test is exact and case-sensitive. A null or unknown type returns without
        // touching any field.
        if (szType == null
                || (!szType.equals("virtualEsx")
                        && !szType.equals("virtualCenter")
                        && !szType.equals("virtualXen")
                        && !szType.equals("virtualHyperV")
                        && !szType.equals("virtualVmm"))) {
            Trace
                    .logInfo(
                            "VirtualPlugin.ConfigManagementImpl::discovery().resync",
                            "Exiting discovery/resync method. invalid type returning empty list.");
            // The shared immutable empty list: callers must not add to it.
            return java.util.Collections.EMPTY_LIST;

        }
        // Holds at most one unit, the top system. Hosts and VMs hang below it as connections.
        List unitList = new ArrayList();

        // process unit discovery
        Map discoverPropMap = getDiscoveryPropertyMap(entityMap);
        // get the unit classification
        szClassification = (String) entityMap.get("AvctClassification");

        // Holds host$$vm ids. In configured discovery it comes from the form and must not be null,
        // because the selection map is built from it below.
        List discoveredVms = null;

        // Configured discovery uses the VMs chosen in the form; every other classification is
        // treated as a resync that rebuilds the selection from the licensed VMs already stored for
        // this unit.
        if (szClassification.equalsIgnoreCase("avctConfiguredDiscovery")) {
            // get list of selected VMs passed
            discoveredVms = (List) discoverPropMap.get(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId());

            // With the flag cleared, orphan deletion and the topology update are skipped, and
            // enroll() may start the rename thread.
            m_bResync = false;
        } else {
            Trace.logFine(TRACE_CONTEXT, "resync is being executed");

            // On resync the entity must carry AvctExtendedProperties, since containsKey is called
            // on it directly.
            Map t_extMap = (Map) entityMap.get("AvctExtendedProperties");

            // A unit that has a parent server is resynced through its parent, so resync stops here
            // and returns the empty list.
            if (t_extMap.containsKey("AvctParentServer")) {

                Trace
                        .logInfo(
                                "VirtualPlugin.ConfigManagementImpl::discovery().resync",
                                "Exiting discovery/resync method.Resync does not supported if ESX is managed by VC");
                return unitList;

            }

            // Besides returning the licensed host$$vm ids, this fills m_allDiscoveredVMMap with
            // every stored VM. The host traversal below removes each VM it still finds, so
            // whatever is left afterwards counts as orphaned.
            discoveredVms = getLicensedVirtualMachines(szType, entityMap);

            // An empty selection only logs. Resync still runs, and every VM is then added
            // unmanaged unless the managed setting forces otherwise.
            if (VirtualizationUtils.isListEmpty(discoveredVms)) {
                Trace
                        .logInfo(
                                "VirtualPlugin.ConfigManagementImpl::discovery",
                                "Resync: discovered virtual machine list is empty.");
            }
            // Set only after the early returns, so an aborted resync leaves the flag from the
            // previous call in place.
            m_bResync = true;

        }

        // get the IP address passed
        String szAddress = ((String) entityMap.get("AvctAddress")).trim();
        // Kept for enroll(), which compares it with the address the VSI query object ends up
        // using.
        m_discoveryAddress = szAddress;

        // get the protocol passed
        if (discoverPropMap.get("AvctUnitProtocol") != null) {
            // Protocol, port and domain are optional and stay empty when absent. User name and
            // password below are trimmed without a null check, so both must be present.
            szProtocol = ((String) discoverPropMap.get("AvctUnitProtocol")).trim();
        }
        // get the port passed
        if (discoverPropMap.get("AvctPort") != null) {
            szPort = ((String) discoverPropMap.get("AvctPort")).trim();
        }
        // get the user name passed
        szUserName = ((String) discoverPropMap.get("AvctUserName")).trim();
        // get the password
        szPassword = ((String) discoverPropMap.get("AvctPassword")).trim();
        // get the domain name passed
        if (discoverPropMap.get("AvctDomain") != null) {
            szDomain = ((String) discoverPropMap.get("AvctDomain")).trim();
        }

        Trace.logFine(TRACE_CONTEXT, "discovery szUnitType = " + szType
                + " szAddress = " + szAddress + " szPort = " + szPort
                + " szUserName = " + szUserName);

        // Initialize the vsi library
        initializeVsiObject(szType, szProtocol, szAddress, szPort, szUserName,
                szPassword, szDomain);

        // From here m_virtualObject holds the discovered system. A VSI failure has already ended
        // discovery with a DSViewException, so no unit is built without one.
        szUseDSView = (String) discoverPropMap.get("AvctUseDsview");
        // create the parent unit map
        Map mapOfExt = new HashMap();
        // set the discovery protocol
        mapOfExt.put("AvctUnitProtocol", szProtocol);
        // set the discovery port
        mapOfExt.put("AvctPort", szPort);
        // set the domain
        mapOfExt.put("AvctDomain", szDomain);
        // put the same protocol as VI WEB
        mapOfExt.put("AvctUnitProtocolWI", szProtocol);

        // put the same port as VI WEB
        mapOfExt.put("AvctPortWI", szPort);

        // set the user name
        mapOfExt.put("AvctUserName", szUserName);

        // set the password
        mapOfExt.put("AvctPassword", szPassword);

        // set the unit type
        mapOfExt.put("AvctType", szType);

        // get the server url
        serverUrl = VirtualizationUtils.getVirtualizationURL(szProtocol, szAddress, szPort);
        // set the server url
        mapOfExt.put("serverUrl", serverUrl);

        // The selected VM list is stored on the parent unit so a later resync or enroll can see
        // what was chosen.
        mapOfExt.put(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId(), discoveredVms);

        // Copied as given, so it may be null.
        mapOfExt.put("AvctUseDsview", szUseDSView);

        // The top system is software and a controller. VMs get target-device categories instead.
        List<String> unitCategory = new ArrayList<String>();
        unitCategory.add("avctCategorySoftware");
        unitCategory.add("avctCategoryController");

        // reads the selected vms
        if (szType.equals("virtualEsx")
                || szType.equals("virtualCenter")
                || szType.equals("virtualHyperV")
                || szType.equals("virtualVmm")) {
            // The selection map is keyed by host id, with lists of VM ids. The host loops look VMs
            // up in it by host id, so it must be built before any traversal.
            selectedEsxVMMap = getEsxVirtualMachineMap(discoveredVms);

        }
        // Xen entries are parsed the same way and land in the same field, so the host loops below
        // use one selection map for every type.
        if (szType.equals("virtualXen")) {
            selectedEsxVMMap = getXenVirtualMachineMap(discoveredVms);
        }

        // Every type allowed past the first check rebuilds selectedEsxVMMap above. The log
        // therefore never shows a previous call's selection.
        Trace
                .logFine(TRACE_CONTEXT,
                        "discovery() User selected the following vm: "
                                + selectedEsxVMMap.toString());
        // ESX, Xen and Hyper-V give one host unit with its VMs attached directly. vCenter and VMM
        // give a manager unit with host connections that carry the VMs.
        if (szType.equalsIgnoreCase("virtualEsx")
                || szType.equalsIgnoreCase("virtualXen")
                || szType.equals("virtualHyperV")) {

            // For Xen this is the pool master. For ESX and Hyper-V it is the discovered system
            // itself.
            HostSystem t_hostSystem = getHostSystem(szType);
            // Stays 0 for anything but a Xen master, so a plain host's VM ports start at 0.
            int hostCount = 0;

            // A Xen master reports the pool size. That count offsets the master's own VM ports,
            // leaving the low ports free for the member connections added below.
            if (t_hostSystem.isMaster()) {
                // isMaster is expected true only for a Xen pool master. For any other system this
                // cast throws.
                XenServer t_xenServer = (XenServer) m_virtualObject;
                hostCount = t_xenServer.hosts();
            }
            Map esx = new HashMap();

            List xenSlavesVms = new ArrayList();

            // contruct the unique label for a port connection
            // based on the unit type
            String aEndEsxLabel = getAEndLabel(szType);

            // create the m_szUnit structure
            // unit classification rule
            esx.put("AvctClassification", "avctUnit");

            // unit name from the discovery map
            esx.put("AvctName", t_hostSystem.getName());
            // set the ip
            esx.put("AvctAddress", t_hostSystem.getIP());
            // set unit
            esx.put("AvctType", szType);
            // set the category
            esx.put("AvctCategory", unitCategory);
            // put all the extended properties
            mapOfExt.put("AvctUnitGuid", t_hostSystem.getID());

            // for a non embedded host ESX/XEN get ssh as the default service
            // and HyperV gets TS as the default service
            if (!t_hostSystem.isEmbedded()) {
                // An embedded host gets no default service at all.
                if (szType.equalsIgnoreCase("virtualEsx")
                        || szType.equalsIgnoreCase("virtualXen")) {
                    mapOfExt.put("AvctServicesType", "avctServiceSsh");

                } else if (szType.equalsIgnoreCase("virtualHyperV")) {
                    mapOfExt.put("AvctServicesType", "avctServiceTerminalServices");
                }
            }
            // new extended property
            esx.put("AvctExtendedProperties", mapOfExt);

            // Contruct m_szConnection with multiple Unit structures
            // get the discovered virtual machine list
            Vector allVMsVector = t_hostSystem.getVirtualMachines();
            // Stays an empty list when the host reports no VMs, so a master's member connections
            // still have a list to join.
            List hostVms = new ArrayList();
            if (!VirtualizationUtils.isVectorEmpty(allVMsVector)) {
                // get the selected virtual machine list of the host
                // only non embedded host system has a/more vms

                // establish a connection with the ESX host if the a VM is managed object exist
                esx.put("AvctZConnections", getUnitVirtualMachines(
                        selectedEsxVMMap, t_hostSystem, 1, aEndEsxLabel,
                        hostCount, szType));

                // Read back so the member connections of a Xen pool can be appended to the same
                // list before it is stored again.
                hostVms = (List) esx.get("AvctZConnections");
            }

            // for XEN server after establishing a connection with Master server
            // establish a connection with slave server if it exists
            if (t_hostSystem.isMaster()) {
                // Only a Xen master has members. They are added as further Z connections under the
                // master unit rather than as separate units.
                xenSlavesVms = getUnitESXAndVMs(selectedEsxVMMap,
                        szAddress, serverUrl, szProtocol, szPort,
                        m_bResync, (Long) entityMap.get("AvctUnitZoneOid"), szType);
                // Member connections go after the master's own VM connections in the same list.
                hostVms.addAll(xenSlavesVms);
            }

            // Written again even when unchanged, so the key always holds the combined list, which
            // may be empty.
            esx.put("AvctZConnections", hostVms);

            // add the constructed unit map to the main list
            unitList.add(esx);
            // cleanup the t_hostSystem object. This would help in cleaning up the HostSystem.
            t_hostSystem.cleanup();

        } else if (szType.equals("virtualCenter")
                || szType.equals("virtualVmm")) {

            // vCenter and VMM systems are both handled as VirtualCenter objects.
            VirtualCenter t_virtualCenter = (VirtualCenter) m_virtualObject;

            Map vc = new HashMap();

            vc.put("AvctClassification", "avctUnit");
            vc.put("AvctName", t_virtualCenter.getName());
            vc.put("AvctAddress", t_virtualCenter.getIP());
            vc.put("AvctType", szType);
            vc.put("AvctCategory", unitCategory);

            // put all the extended properties
            mapOfExt.put("AvctUnitGuid", t_virtualCenter.getID());

            vc.put("AvctExtendedProperties", mapOfExt);

            // add the ESX servers and Virtual Machines of each ESX server
            List esxAndVmList = getUnitESXAndVMs(selectedEsxVMMap,
                    t_virtualCenter.getIP(), serverUrl, szProtocol, szPort,
                    m_bResync, (Long) entityMap.get("AvctUnitZoneOid"), szType);
            // Each entry is a host connection whose Z end is the host unit, with that host's VM
            // connections inside it.
            vc.put("AvctZConnections", esxAndVmList);
            // If the server type is VMM then default service will be TS
            if (szType.equalsIgnoreCase("virtualVmm")) {
                // Put after the extended map has already been attached to vc. This still works
                // because vc holds the same map instance.
                mapOfExt.put("AvctServicesType", "avctServiceTerminalServices");
            }

            // finally add the VC+esx lists to the main unitList
            unitList.add(vc);
            // cleanup the Virtual Center object
            t_virtualCenter.cleanup();
        }

        // Cleanup and orphan deletion run after both branches have read the host data. Otherwise
        // m_allDiscoveredVMMap would still hold VMs that are present.
        try {
            // cleanup the virtual object
            m_virtualObject.cleanup();

            // Orphan deletion runs only on resync, because only resync fills m_allDiscoveredVMMap.
            // It runs on a background thread so discovery can return first.
            if (m_bResync && !VirtualizationUtils.isMapEmpty(m_allDiscoveredVMMap)) {
                Trace
                        .logInfo(
                                "VirtualPlugin.ConfigManagementImpl::discover()",
                                "resync is being called from getIndicators or using manual resync. deleting unused/orphaned vm units.");
                // The thread copies the remaining orphan candidates when it is built and waits at
                // least 30 seconds before checking them.
                new DeleteUnusedUnitsThread(30).start();
            }
        } catch (Exception ex) {
            // A cleanup or thread failure is only logged. Discovery still returns the units it
            // built.
            Trace
                    .logInfo(
                            "VirtualPlugin.ConfigManagementImpl::discovery().resync",
                            "resync is being called. error in deleting unused/orphaned vm units.\nError Message:"
                                    + ex.getMessage());
        }

        // update the topology during resync
        if (m_bResync) {

            // Catches and logs its own errors and passes only the first unit, which is the top
            // system.
            updateUnitTopology(unitList);

        }
        Trace.logInfo(
                "VirtualPlugin.ConfigManagementImpl::discovery().resync",
                "Exiting discovery/resync method.");

        return unitList;

    }

    /**
     * Builds host id to VM id lists from host$$vm entries. ["h1$$v1","h1$$v2","h2$$v3"] gives
     * {h1=[v1,v2], h2=[v3]}. An empty list gives an empty map, and a null list throws.
     */
    private Map getEsxVirtualMachineMap(List discoveredList) {
        // local constants
        Map esxVMMap = new HashMap();
        // go through the discovered list
        for (int index = 0; index < discoveredList.size(); index++) {
            // get the host id
            String esxUUID = getESXServerID(discoveredList, index);
            // if the id already doesnt exist in the map then add it
            if (!esxVMMap.containsKey(esxUUID)) {
                // get all the vms associated with the esx server and put to
                // map
                esxVMMap.put(esxUUID, getVMsAssociatedWithEsx(esxUUID,
                        discoveredList));
            }
        }
        return esxVMMap;
    }

    /**
     * Every matching entry must hold a VM id after the host id, or the second nextToken throws
     * NoSuchElementException.
     */
    private List getVMsAssociatedWithEsx(String esxUUID, List discoveredList) {
        // local variables
        List vmList = new ArrayList();
        // go through the discovered list
        for (int index = 0; index < discoveredList.size(); index++) {
            // A prefix match on the host id decides ownership of the entry. The VM id is the
            // second token.
            String tmpEsxVM = (String) discoveredList.get(index);
            // check for the beginning of the string with passed esx
            if (tmpEsxVM.trim().startsWith(esxUUID)) {
                // split on the '$' delimiter characters
                StringTokenizer vmToken = new StringTokenizer(tmpEsxVM, "$$");
                // ignore the esx token
                vmToken.nextToken();
                // the next token is the vm id
                vmList.add(vmToken.nextToken().trim());
            }
        }
        return vmList;
    }

    /**
     * index must lie within selectedVMs.
     */
    private String getESXServerID(List selectedVMs, int index) {
        // local variables
        // esx$$vm
        String esxID = (String) selectedVMs.get(index);
        // split on the '$' delimiter characters
        StringTokenizer esxVm = new StringTokenizer(esxID, "$$");
        // Only the first token, the host id, is returned. An entry without a '$' returns the whole
        // string.
        return esxVm.nextToken().trim();
    }

    /**
     * Same shape as the ESX map: Xen host id to the list of its selected VM ids.
     */
    private Map getXenVirtualMachineMap(List discoveredList) {
        // local constants
        Map xenVMMap = new HashMap();
        // go through the discovered list
        for (int index = 0; index < discoveredList.size(); index++) {
            // get the host id
            String xenUUID = getXENServerID(discoveredList, index);
            // if the id already doesnt exist in the map then add it
            if (!xenVMMap.containsKey(xenUUID)) {
                // get all the vms associated with the xen server and put to
                // map
                xenVMMap.put(xenUUID, getVMsAssociatedWithXen(xenUUID,
                        discoveredList));
            }
        }
        return xenVMMap;
    }

    /**
     * Same parsing as getVMsAssociatedWithEsx, with the same rule that each entry holds a VM id.
     */
    private List getVMsAssociatedWithXen(String xenUUID, List discoveredList) {
        // local variables
        List vmList = new ArrayList();
        // go through the discovered list
        for (int index = 0; index < discoveredList.size(); index++) {
            String tmpXenVM = (String) discoveredList.get(index);
            // check for the beginning of the string with passed xen server id
            if (tmpXenVM.trim().startsWith(xenUUID)) {
                // split on the '$' delimiter characters
                StringTokenizer vmToken = new StringTokenizer(tmpXenVM, "$$");
                // ignore the xen token
                vmToken.nextToken();
                // the next token is the vm id
                vmList.add(vmToken.nextToken().trim());
            }
        }
        return vmList;
    }

    /**
     * gets the ID of the XEN Server.
     */
    private String getXENServerID(List selectedVMs, int index) {
        // local variables
        // xen$$vm
        String xenID = (String) selectedVMs.get(index);
        // split on the '$' delimiter characters
        StringTokenizer xenVm = new StringTokenizer(xenID, "$$");
        return xenVm.nextToken().trim();
    }

    /**
     * True only when the VM id appears, as an exact match, in the host's list. A null or empty map
     * means nothing is selected.
     */
    private boolean isVirtualMachineSelected(String esxUUID, String vmUUID,
            Map esxVmMap) {
        // local variables
        List vmList = null;
        // check if esxVm map is empty
        if (!VirtualizationUtils.isMapEmpty(esxVmMap)) {
            vmList = (List) esxVmMap.get(esxUUID);
            if (!VirtualizationUtils.isListEmpty(vmList)) {
                if (vmList.contains(vmUUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * gets the HostSystem object for esx, hyperv or xen type
     */
    private HostSystem getHostSystem(String szType) {
        // Any other type returns null, which callers must not dereference.
        HostSystem t_hostSystem = null;
        // esx/hyperv is to be discovered separately
        // as they can contain VMs under them
        if (szType.equalsIgnoreCase("virtualEsx")
                || szType.equalsIgnoreCase("virtualHyperV")) {
            t_hostSystem = (HostSystem) m_virtualObject;
        }
        if (szType.equalsIgnoreCase("virtualXen")) {
            // for XEN get the current master as the host system
            XenServer xenServer = (XenServer) m_virtualObject;
            // For Xen the discovered object is the pool, and its current master stands in for the
            // host unit.
            t_hostSystem = xenServer.getMaster();
        }
        return t_hostSystem;
    }

    /**
     * gets the A end port label prefix based on unit type
     */
    private String getAEndLabel(String szType) {
        // contruct the unique label for a port connection
        // based on the unit type
        String aEndLabel = "";
        // An unknown type keeps the empty prefix, so its labels start with "_".
        if (szType.equalsIgnoreCase("virtualEsx")) {
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.esx.aEndPort.prefix.label");
        }
        if (szType.equalsIgnoreCase("virtualXen")) {
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.xen.aEndPort.prefix.label");
        }
        if (szType.equalsIgnoreCase("virtualHyperV")) {
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.hyperv.aEndPort.prefix.label");
        }

        return aEndLabel;
    }

    /**
     * gets all the hosts managed by the VC/VMM/XEN master and all the VMs managed by those hosts
     * 
     * @param esxVmMap selected vms per host
     * @param szParentAddress address of the parent system
     * @param szServerUrl server url
     * @param szWebClientProtocol web client protocol
     * @param szWebClientPort web client port
     * @param bManageResync true during resync
     * @param parentZoneOid zone oid of the parent unit
     * @param szType unit type of the parent
     * 
     * @return the list of host connections with their VMs
     */
    private List getUnitESXAndVMs(
            Map esxVmMap,
            String szParentAddress,
            String szServerUrl,
            String szWebClientProtocol,
            String szWebClientPort,
            boolean bManageResync,
            Long parentZoneOid, String szType) {
        // local variables
        List listOfEsxs = new ArrayList();
        // Filled only for responding hosts that pass the zone check; each entry is a host
        // connection.
        Map connMap = null;
        Vector vHosts = new Vector();

        String aEndLabel = "";
        String zEndLabel = "";
        // Stays 0 for a type that matches no block below, so the loop does not run and the list
        // comes back empty.
        int hostCount = 0;
        // initialize the port number to be used by AEND port.
        // initial value is 1
        int index = 1;

        List<String> unitCategory = new ArrayList<String>();
        unitCategory.add("avctCategorySoftware");
        unitCategory.add("avctCategoryController");

        // The parent type is replaced by its child host type (virtualEsx or virtualHyperV). From
        // here on szType describes the created child units and their connections.
        if (szType.equals("virtualCenter")
                || szType.equals("virtualEsx")) {
            // The checks run one after another on the updated szType. None of the replacement
            // types matches a later check, so at most one block runs.
            VirtualCenter t_virtualCenter = (VirtualCenter) m_virtualObject;
            vHosts = t_virtualCenter.getHosts();
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.vc.aEndPort.prefix.label");
            zEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.esx.aEndPort.prefix.label");
            hostCount = t_virtualCenter.hosts();
            szType = "virtualEsx";

        }
        if (szType.equals("virtualVmm")) {
            VirtualCenter t_virtualCenter = (VirtualCenter) m_virtualObject;
            vHosts = t_virtualCenter.getHosts();
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.vmm.aEndPort.prefix.label");
            zEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.hyperv.aEndPort.prefix.label");
            hostCount = t_virtualCenter.hosts();
            szType = "virtualHyperV";
        }
        // Xen keeps virtualXen, so its members get a Xen connection type and no default service.
        if (szType.equals("virtualXen")) {
            // The Xen pool's hosts are its members, so the loop builds member connections under
            // the master.
            XenServer t_xenServer = (XenServer) m_virtualObject;
            vHosts = t_xenServer.getHosts();
            aEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.xen.aEndPort.prefix.label");
            zEndLabel = VirtualizationUtils.getResourceValue("virtual.unit.xenMember.aEndPort.prefix.label");
            hostCount = t_xenServer.hosts();

        }

        // connection extended map
        Map connExtMap = new HashMap();
        // put the extended map values into connextmap
        connExtMap.put("avctDeleteConnection", "true");

        // hostCount bounds the loop, so vHosts must hold at least that many hosts.
        for (int esxCount = 0; esxCount < hostCount; esxCount++) {

            // Ports are numbered by responding hosts, not by position in vHosts.
            HostSystem t_hostSystem = (HostSystem) vHosts.get(esxCount);

            // Looks up a stored host unit by its IP list, child type and id. Null or empty means
            // the host is not stored yet.
            Map discoveredEsxMap = VirtualDiscoverHelper
                    .getESXUnitMap(
                            t_hostSystem.getIpList(),
                            m_Nmm
                                    .getDSViewInterface(),
                            szType,
                            t_hostSystem.getID());

            // A host already stored in DSView under another zone is skipped during resync and
            // logged as a failed add. It is not moved to the parent's zone.
            if (discoveredEsxMap != null && !discoveredEsxMap.isEmpty()) {
                // Outside resync the zone is not compared, so configured discovery adds the host
                // whatever its stored zone.
                if (bManageResync) {
                    Long esxZoneOid = (Long) discoveredEsxMap
                            .get("AvctUnitZoneOid");
                    Trace.logInfo(
                            TRACE_CONTEXT,
                            "parent zone oid = " + parentZoneOid
                                    + " esx zone oid = "
                                    + esxZoneOid.longValue());
                    // parentZoneOid comes from the entity map and must be set on resync, or
                    // unboxing it throws.
                    if (parentZoneOid.longValue() != esxZoneOid.longValue()) {
                        /* log failed event */
                        VirtualizationUtils
                                .logAddUnitFailEvents(
                                        t_hostSystem.getName(),
                                        t_hostSystem
                                                .getName(),
                                        null,
                                        null,
                                        (String) discoveredEsxMap.get("AvctUnitZoneName"));
                        Trace
                                .logInfo(TRACE_CONTEXT,
                                        "did not add this unit, logged fail event");
                        continue;
                    }
                }
            }

            // check if the connection points to a valid esx
            if (!t_hostSystem.getState().trim().equalsIgnoreCase(
                    "notResponding")) {

                // A notResponding host gets no connection and takes no port number.
                connMap = new HashMap();
                // The A end and Z end share one port number, and each label is its own prefix plus
                // that number.
                connMap.put("AvctClassification", "avctConnection");
                // put the index as A end port
                connMap.put("AvctAEndPort", new Integer(index));

                // Labels are the prefix plus the port. For example, prefix "vc" and the third
                // responding host give "vc_3".
                connMap.put("AvctAEndLabel", aEndLabel + "_" + index);
                // put the index as Z end port
                connMap.put("AvctZEndPort", new Integer(index));

                connMap.put("AvctZEndLabel", zEndLabel + "_" + index);
                // use the ESX id as identifier for a connection
                // dont use vm id here
                connMap.put("AvctIdentifier", t_hostSystem.getID());

                // contruct the connection type
                if (szType.equalsIgnoreCase("virtualXen")) {
                    // szType is already the child type here, so vCenter children get
                    // virtualManagedConnection and VMM children virtualVmmManagedConnection.
                    connMap.put("AvctType", "virtualXenManagedConnection");
                } else if (szType.equalsIgnoreCase("virtualVmm")
                        || szType.equalsIgnoreCase("virtualHyperV")) {
                    connMap.put("AvctType", "virtualVmmManagedConnection");
                } else {
                    connMap.put("AvctType", "virtualManagedConnection");
                }
                connMap.put("AvctConnZendRelationship",
                        "avctManagedBy");

                // put the extended map values into connmap
                connMap.put("AvctExtendedProperties",
                        connExtMap);

                // The child unit uses the same category list object as the other hosts of this
                // call.
                Map esx = new HashMap();

                // create the esx structure
                // unit classification rule
                esx.put("AvctClassification", "avctUnit");
                // unit type is virtual esx
                esx.put("AvctType", szType);
                // unit name from the discovery map
                String esxName = t_hostSystem.getName();
                // An existing unit keeps its stored name in this discovery result. When VSI
                // reports a different name, the unit is queued by IP so enroll() can rename it
                // later.
                if (!VirtualizationUtils.isMapEmpty(discoveredEsxMap)) {
                    // An existing unit keeps its stored name in the returned tree. The VSI name
                    // goes into the rename queue instead.
                    esxName = (String) discoveredEsxMap.get("AvctName");
                    // remember the existing unit so it can be renamed after enrollment
                    Map existingEsxProps = new HashMap();
                    existingEsxProps.put("AvctName", t_hostSystem.getName());
                    existingEsxProps.put("AvctAddress", t_hostSystem.getIP());
                    existingEsxProps.put("VirtualizationUnitMap", discoveredEsxMap);
                    // The comparison ignores case, so a name differing only in case is not queued.
                    // The queue is keyed by IP, so a later host with the same IP replaces an
                    // earlier entry.
                    if (!t_hostSystem.getName().equalsIgnoreCase((String) discoveredEsxMap.get("AvctName"))) {
                        m_esxNameChangeMap.put(t_hostSystem.getIP(), existingEsxProps);
                    }
                }
                // unit name from the discovery map
                esx.put("AvctName", esxName);
                // set the ip
                esx.put("AvctAddress", t_hostSystem.getIP());
                // set the category
                esx.put("AvctCategory", unitCategory);
                // map for extended properties
                Map mapOfExt = new HashMap();
                // esx service url
                mapOfExt.put("serverUrl", szServerUrl);
                // the parent system IP address
                Trace
                        .logFine(TRACE_CONTEXT,
                                "getUnitESXAndVMs() adding parent address ##"
                                        + szParentAddress + "## to child server "
                                        + t_hostSystem.getName() + "::"
                                        + t_hostSystem.getIP());
                // The parent address marks this unit as a child. Resync, enroll, indicators,
                // pushNames and deenroll all branch on AvctParentServer.
                mapOfExt.put("AvctParentServer", szParentAddress);
                // the GUID of the ESX system
                mapOfExt.put("AvctUnitGuid", t_hostSystem.getID());
                // vc discovery protocol
                mapOfExt.put("AvctUnitProtocolWI", szWebClientProtocol);
                // vc discovery port
                mapOfExt.put("AvctPortWI", szWebClientPort);
                // for a non embedded host HyperV gets TS as the default service,
                // ESX gets ssh and XEN gets none
                if (!t_hostSystem.isEmbedded()) {
                    // Xen members get no default service. Non-embedded ESX hosts get ssh and
                    // Hyper-V hosts get terminal services.
                    if (szType.equalsIgnoreCase("virtualHyperV")) {
                        mapOfExt.put("AvctServicesType", "avctServiceTerminalServices");
                    } else if (!szType.equals("virtualXen")) {
                        mapOfExt.put("AvctServicesType", "avctServiceSsh");
                    }
                }
                // put the extended properties into discovery map
                esx.put("AvctExtendedProperties", mapOfExt);
                // put the structure inside connection Map
                connMap.put("AvctZEnd", esx);
                // get all the visible VMs on the esx server
                Vector allVMsVector = t_hostSystem.getVirtualMachines();

                // Child hosts pass 0 as their port offset, so their new VMs number ports from 0
                // with the host label prefix.
                if (!VirtualizationUtils.isVectorEmpty(allVMsVector)) {
                    // get the selected virtual machine list of the host
                    esx
                            .put(
                                    "AvctZConnections",
                                    getUnitVirtualMachines(esxVmMap, t_hostSystem,
                                            index, zEndLabel, 0, szType));
                }

                // Advanced only after a connection is built, so ports start at 1 and have no gaps.
                index++;

                // Added only after its VMs are attached, so each host connection carries its full
                // VM list.
                listOfEsxs.add(connMap);
            }

            // Called for every host, also for skipped ones, before the next host is read.
            t_hostSystem.cleanup();
            t_hostSystem = null;

        }

        return listOfEsxs;
    }

    /**
     * returns the Virtual Machines. it makes sure the unique and non repeating ones goes to the
     * discovered list its uses the list of selected VMs to filter out the VMs that are to be added
     * to the m_szUnit
     * 
     * @param esxVmMap selected vms per host
     * @param hostSystem the host of the vms
     * @param nConnId connection id of the host
     * @param aEndLabel A end label prefix
     * @param hostCount number of hosts used as port offset
     * @param szUnitType unit type of the host
     * @return the list of vm connections
     */
    private List getUnitVirtualMachines(Map esxVmMap,
            HostSystem hostSystem,
            int nConnId,
            String aEndLabel,
            int hostCount,
            String szUnitType) {

        // VM ports come from one of three sources. If the host exists, the host's stored
        // connections decide. Otherwise, if the VM exists, its own connections decide. Otherwise
        // the VM's position plus hostCount is used.
        List listOfVms = new ArrayList();
        boolean bVmLicensed = false;
        // Whether the host unit already exists decides how VM ports are chosen. Existing hosts
        // reuse stored ports so connections are not renumbered.
        boolean bEsxExists = VirtualDiscoverHelper
                .isIpExistsInDSView(
                        hostSystem.getIP().trim(),
                        szUnitType,
                        m_Nmm.getDSViewInterface());
        // Besides returning true, checkIfEsxIpAddressChanged writes the new address into the
        // stored unit found by name.
        if (!bEsxExists) {
            // A host not found by IP may have changed address. When a unit with the same name and
            // type exists, its address is updated and it is treated as existing.
            bEsxExists = checkIfEsxIpAddressChanged(
                    hostSystem.getName().trim(),
                    hostSystem.getIP().trim(),
                    szUnitType);
        }
        boolean bVmExists = false;
        boolean bManaged = false;

        // Managed and unmanaged VMs differ only by the avctCategoryUnmanaged entry.
        List<String> unitCategory = new ArrayList<String>();
        unitCategory.add("avctCategorySoftware");
        unitCategory.add("avctCategoryTargetDevice");

        List<String> unitCategoryUnManaged = new ArrayList<String>();
        unitCategoryUnManaged.add("avctCategorySoftware");
        unitCategoryUnManaged.add("avctCategoryTargetDevice");
        unitCategoryUnManaged.add("avctCategoryUnmanaged");

        // for vms the zend label uses the vm id
        String zEndConnLabel = VirtualizationUtils.getResourceValue("virtual.unit.connection.aEndPort.prefix.label");

        // When this setting is on, every VM is added as managed, whatever was selected.
        if (getUnmanagedState("virtualizationDisableMoveOnResync")) {
            // if Resync flag is set for Unmanaged - then reset unmanaged
            // flag
            Trace.logFine(TRACE_CONTEXT, "Manage Resync flag set.");
            // Applies to every VM of this host, selected or not.
            bManaged = true;
        }

        // get the discovered virtual machine list
        Vector allVMsVector = hostSystem.getVirtualMachines();

        // fetch the connection id map of the host once for all vms
        Map vmConnIdMap = Collections.EMPTY_MAP;

        // True makes the lookup go by the host address rather than by a unit name.
        boolean useIp = true;
        // For a new host vmConnIdMap stays the empty map, so every VM of that host is asked for a
        // primary IP update below.
        if (bEsxExists) {
            // Read once per host, because the stored ports of all its connections are needed for
            // every VM below.
            vmConnIdMap = getVirtualMachineConnectionIdMap(
                    hostSystem.getIP().trim(),
                    useIp,
                    null);
        }
        // connection extended map
        Map connExtMap = new HashMap();
        // put the extended map values into connextmap
        connExtMap.put("avctDeleteConnection", "true");

        // index is the VM's position in VSI's list, so fallback ports follow the order VSI
        // returns.
        for (int index = 0; index < allVMsVector.size(); index++) {
            VirtualMachine t_virtualMachine = (VirtualMachine) allVMsVector
                    .get(index);
            // A VM without an id cannot be matched to a connection and is skipped. It is still
            // cleaned up after the branch.
            if (!VirtualizationUtils.isStringEmpty(t_virtualMachine.getID().trim())) {

                // check against the list of vms selected by the user while
                //create the configuration
                bVmLicensed = isVirtualMachineSelected(hostSystem.getID(), t_virtualMachine
                        .getID(), esxVmMap);
                // the vm is still present, so it is not an orphan
                m_allDiscoveredVMMap.remove(t_virtualMachine.getID());

                // find if virtual machine exists
                bVmExists = VirtualDiscoverHelper
                        .isVirtualMachineInDsview(
                                t_virtualMachine,
                                m_Nmm.getDSViewInterface());
                // Stays empty unless the VM unit is stored. The lookup goes by VM name and keeps
                // only entries with this VM's id as GUID.
                Map vmConnMap = new HashMap();

                if (bVmExists) {
                    vmConnMap = getVirtualMachineConnectionIdMap(
                            t_virtualMachine.getName(),
                            false,
                            t_virtualMachine.getID());
                }

                // connection map
                Map connMap = new HashMap();

                // put the left hand side(source) unit into the connection map
                connMap.put("AvctClassification",
                        "avctConnection");
                // put the index as A end port
                connMap.put("AvctAEndPort",
                        Integer.parseInt(nConnId + "" + index));
                // Set by one of the three branches below. Each branch replaces the port put just
                // above.
                int iExistsId = 0;

                if (bEsxExists) {
                    // if Unit exists get the map which has the connection id's to find the next free
                    // available connection id
                    iExistsId = getVMConnectionAEndPortId(
                            t_virtualMachine,
                            vmConnIdMap,
                            index);
                    // The stored port is reused, and the label shows it one higher. Port 4 gets
                    // label "_5".
                    connMap.put("AvctAEndPort", iExistsId);
                    connMap.put("AvctAEndLabel", aEndLabel + "_"
                            + (iExistsId + 1));

                } else if (bVmExists) {
                    // Used when the VM is stored but its host is new. Its port comes from the VM's
                    // own connections, and the fallback is its position in the list.
                    iExistsId = getVMConnectionAEndPortId(
                            t_virtualMachine,
                            vmConnMap,
                            index);
                    connMap.put("AvctAEndPort", iExistsId);
                    connMap.put("AvctAEndLabel", aEndLabel + "_"
                            + (iExistsId + 1));
                } else {
                    // A new port starts after the host ports. For a Xen master with 3 members, VM
                    // index 0 gets port 3 and label "_4". A non-master host gets label "_1" for
                    // that index.
                    connMap.put("AvctAEndPort", index + hostCount);
                    //XenMembers Offset In Ports
                    if (hostSystem.isMaster()) {
                        connMap.put("AvctAEndLabel", aEndLabel + "_"
                                + (index + hostCount + 1));
                    } else {
                        connMap.put("AvctAEndLabel", aEndLabel + "_"
                                + (index + 1));
                    }
                }

                // use the VM id as identifier for vm connection
                String connId = t_virtualMachine.getID().trim();
                // put the connection id into identifier
                connMap.put("AvctIdentifier", connId);

                // for vm connections the zend will be the unique vm id
                connMap.put("AvctZEndLabel", zEndConnLabel + connId);
                // contruct the VM connection type
                connMap.put("AvctType", "virtualConnection");
                // if this is to be run on the relationship
                connMap.put("AvctConnZendRelationship",
                        "avctRunsOn");

                // put the extended map values into connection map
                connMap.put("AvctExtendedProperties",
                        connExtMap);

                // create a M_szUnit for Virtual Machine
                Map vm = new HashMap();

                // classifier which identifies unit
                vm.put("AvctClassification", "avctUnit");
                // put the VM name
                vm.put("AvctName", t_virtualMachine.getName());
                // put the VM ip address
                vm.put("AvctAddress", t_virtualMachine.getIP());

                // put the VM category
                if (bVmLicensed || bManaged) {
                    // A selected VM and a forced-managed VM get the same categories.
                    vm.put("AvctCategory", unitCategory);
                    Trace.logFine(TRACE_CONTEXT, "Specified that VM "
                            + t_virtualMachine.getName() + " is to be managed.");
                } else {
                    vm.put("AvctCategory", unitCategoryUnManaged);
                }
                // vm unit type
                vm.put("AvctType", "virtualMachine");

                // map for extended properties
                Map mapOfExt = new HashMap();
                // vm guid
                mapOfExt.put("AvctUnitGuid", t_virtualMachine.getID());
                // get the services for the vm depending on the guest id
                Trace.logInfo(TRACE_CONTEXT, "::getUnitVirtualMachines(): "
                    + "Virtual Machine IP " + t_virtualMachine.getIP());

                // Services are set only for the host types 200 and 100, and for type 301 when the
                // VM reports an IP.
                if ((hostSystem.getType() == 301
                    && !t_virtualMachine.getIP().isEmpty()) 
                    || hostSystem.getType() == 200
                    || hostSystem.getType() == 100) {
                    // Windows guests get terminal services and others ssh, both on top of VNC. See
                    // getVMServices.
                    mapOfExt.put("AvctServicesType", getVMServices(t_virtualMachine.getGuestId()));
                }
                
                // The name lookup tells whether the VM already has a stored connection under this
                // host. Without one, the primary IP is updated.
                if (!vmConnIdMap.containsKey(vm.get("AvctName"))) {
                    // ask for the VM primary IP to be updated
                    mapOfExt.put("AvctUpdateVMPrimaryIP", Boolean.TRUE.toString());
                }
                // mark Hyper-V as the parent unit type
                if (hostSystem.getType() == 301) {
                    mapOfExt.put("AvctVmParentUnitType", "virtualHyperV");
                }
                // Always set, so every VM names the host it came from.
                mapOfExt.put("AvctVmParentName", hostSystem.getName());

                // put the extended properties into discovery map
                vm.put("AvctExtendedProperties", mapOfExt);

                // A VM whose host unit is new, or which exists but has no stored connection, is
                // passed to removeOrphansVMs before it is attached.
                if (!bEsxExists
                        || (bVmExists && vmConnMap.isEmpty())) {
                    VirtualizationUtils.removeOrphansVMs(vm);
                }

                // insert the vm map into side into connection
                connMap.put("AvctZEnd", vm);

                // add to the list
                listOfVms.add(connMap);
            } else {
                // No connection is built for this VM, and it is not removed from the orphan
                // candidates.
                Trace.logFine(TRACE_CONTEXT, "UUID for VM -> "
                        + t_virtualMachine.getName() + " is null. Skipping the VM.");
            }
            // Cleaned up even for skipped VMs, because each VM object is used only within this
            // pass.
            t_virtualMachine.cleanup();

        }

        Trace.logFine(TRACE_CONTEXT, "List of VMs " + listOfVms);

        // One connection per VM with a non-empty id, each carrying the VM unit as its Z end.
        return listOfVms;

    }

    /**
     * check if ESX ip address changed by using the ESX name.
     * 
     * @param szEsxName
     *            name of the ESX before ip change - this is the key to searching the new ESX unit
     *            record() - for when it happens
     * @param szIpAddress
     *            the new ip address of the ESX unit if it has changed (to update the unit database
     *            with)
     * @param szUnitType
     *            the unit type of the host
     * @return true if the ESX was found by name and its address was updated, false otherwise
     */
    private boolean checkIfEsxIpAddressChanged(String szEsxName,
            String szIpAddress, String szUnitType) {
        // local variables

        boolean bIpAddressChanged = false;

        // Returns true only after the address write succeeds. Every lookup or write failure is
        // logged and gives false.
        RepositoryService repositorySvc = null;

        try {
            repositorySvc = NmmAddonContextFactory
                    .getNmmAddonContextFactory()
                    .getNmmAddonContext()
                    .getDSView()
                    .getRepositoryService();
        } catch (Throwable t) {
            Trace.logError(
                    TRACE_CONTEXT + ":checkIfEsxIpAddressChanged",
                    "got error getting repository service : " + t);
            // Any failure counts as "not changed", so the caller treats the host as new.
            return false;
        }

        // query for unit of szEsxName
        Map filterMap = new HashMap(1);

        // Lookup by name and type. When several units match, the first one is used.
        filterMap.put("AvctName", szEsxName);
        // The lookup uses the name and type only, so a unit of the same name and type elsewhere
        // can be picked.
        filterMap.put("AvctType", szUnitType);

        Map esxMap = null;

        try {
            List listOfUnits = VirtualizationUtils.getUnitsFromDb(filterMap);
            if (listOfUnits != null && listOfUnits.size() > 0) {
                // should be only one unit
                esxMap = (Map) listOfUnits.get(0);
            } else {
                // did not find an ESX by name, so no change
                return false;
            }
        } catch (Throwable t) {
            Trace.logError(
                    TRACE_CONTEXT + ":checkIfEsxIpAddressChanged",
                    "received error getting ESX from database: " + t);
            return false;
        }

        // AvctOid must be a Long, and the update is keyed by it alone.
        Long unitOid = (Long) esxMap.get("AvctOid");

        Map updateUnitMap = new HashMap(3);
        updateUnitMap.put("AvctClassification", "avctUnit");
        updateUnitMap.put("AvctOid", unitOid);
        updateUnitMap.put("AvctAddress", szIpAddress);

        try {
            // Only the address is written. Name and other fields keep their stored values.
            repositorySvc.updateElement(updateUnitMap);
            bIpAddressChanged = true;
        } catch (Throwable t) {
            Trace
                    .logError(
                            TRACE_CONTEXT + ":checkIfEsxIpAddressChanged",
                            "received error updating ESX with new ip address: " + t);
        }

        return bIpAddressChanged;
    }

    /**
     * gets the extended properties map if it exists, otherwise the entity map itself
     */
    private Map getDiscoveryPropertyMap(Map entityMap) {
        Map unitDiscoveryMap = (Map) entityMap
                .get("AvctExtendedProperties");

        // Callers may pass either a unit with extended properties or a flat map. An empty or
        // missing extended map falls back to the entity map itself.
        if (VirtualizationUtils.isMapEmpty(unitDiscoveryMap)) {
            unitDiscoveryMap = entityMap;
        }

        return unitDiscoveryMap;
    }

    /**
     * Initializes the VSI object
     * 
     * @param objectType
     * @param szProtocol
     * @param szServerAddress
     * @param szPort
     * @param szUserName
     * @param szPassword
     * @param szDomain
     * @throws DSViewException
     */
    private void initializeVsiObject(String objectType, String szProtocol,
            String szServerAddress, String szPort, String szUserName,
            String szPassword, String szDomain)
            throws DSViewException {
        // local variables
        int iObjType = VirtualizationUtils.getIntUnitType(objectType);
        // Port and protocol stay 0 when not given.
        int iPort = 0;
        int iProtocol = 0;
        // convert port to int
        if (!szPort.isEmpty()) {
            // An empty port stays 0. A non-numeric port throws NumberFormatException, which is not
            // converted to DSViewException.
            iPort = Integer.parseInt(szPort);
        }
        // convert protocol type to int
        if (!szProtocol.isEmpty()) {

            // getIntProtocol maps the protocol name to the number VSI expects.
            iProtocol = VirtualizationUtils.getIntProtocol(szProtocol);
        }
        // create query object
        if (objectType.equalsIgnoreCase("virtualHyperV")
                || objectType.equalsIgnoreCase("virtualVmm")) {
            // Hyper-V and VMM connect with address, credentials and domain, without port or
            // protocol. The other types use port and protocol and no domain.
            m_queryObject = new QueryObject(iObjType, szServerAddress, szUserName, szPassword, szDomain);
        } else {
            m_queryObject = new QueryObject(iObjType, iPort,
                    szServerAddress, iProtocol, szUserName, szPassword);
        }

        // place a VSI query to the required using the type and credentials
        // specified
        try {
            // On failure m_virtualObject keeps the previous call's system, while m_queryObject
            // already holds the new query.
            m_virtualObject = VsiPortal.discoverSystem(m_queryObject);
        } catch (VsiException vsiEx) {
            Trace.logError(TRACE_CONTEXT + "::initializeVsiObject()",
                    VirtualizationUtils.getErrorMessage(vsiEx));
            // The VSI error message becomes the DSViewException message unchanged.
            throw new DSViewException(VirtualizationUtils.getErrorMessage(vsiEx));

        }

    }

    /**
     * get services type supported depending on Guest Id for VM
     */
    private String getVMServices(String vmGuestId) {

        // vmGuestId must not be null. Examples: "windows7Guest" gives
        // "avctServiceVnc,avctServiceTerminalServices", "win98Guest" gives "avctServiceVnc", and
        // "rhel5Guest" gives "avctServiceVnc,avctServiceSsh".
        Trace.logInfo(TRACE_CONTEXT, "::getVMServices() START vmGuestId " + vmGuestId);

        // initialize to VNC
        String szServices = "avctServiceVnc";
        // if guest is Windows
        if (vmGuestId.toLowerCase().indexOf("win") != -1) {

            // These legacy Windows guests are compared ignoring case and keep VNC only.
            if (!vmGuestId
                    .equalsIgnoreCase("win31Guest")
                    && !vmGuestId
                            .equalsIgnoreCase("win95Guest")
                    && !vmGuestId
                            .equalsIgnoreCase("win98Guest")
                    && !vmGuestId.equalsIgnoreCase("winMeGuest")
                    && !vmGuestId
                            .equalsIgnoreCase("win2000ProGuest")) {
                szServices += "," + "avctServiceTerminalServices";
            }
        } else {
            // for linux it would be SSH
            szServices += "," + "avctServiceSsh";
        }

        Trace
                .logInfo(
                        TRACE_CONTEXT,
                        "::getVMServices() END returned services "
                                + szServices);

        return szServices;
    }

    /**
     * get virtual machine icon based on Guest Id
     */
    private String getVirtualMachineIcon(String vmGuestId) {
        vmGuestId = vmGuestId.toLowerCase();

        String szServices = "";

        return szServices;
    }

    /**
     * DSView calls this function before storing the unit information in a database. Applies a
     * certificate stored in the property table to the unit, removes it from the table, and
     * activates the virtual system in VSI.
     *
     * @param entityMap This is the unit/node object that is being enrolled. It is the discovered
     *            unit object, but any changes made to it while in this method will be used.
     * 
     * @param configMap named - value pairs specific to ValtarexUnit or Valtarex Node
     * 
     * @return Map of values to be used in place of default values
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#enroll(java.util.Map,
     *      java.util.Map)
     */
    public Map enroll(Map entityMap, Map configMap) throws DSViewException {

        Trace.logInfo(TRACE_CONTEXT, " enroll called ");
        // Stays null unless a certificate is applied. DSView then keeps its default values.
        Map enrollMap = null;

        String szHost = (String) entityMap.get("AvctAddress");
        String szType = (String) entityMap.get("AvctType");

        // Only the five virtual unit types are enrolled. Any other type returns null.
        if (!"virtualCenter".equals(szType)
                && !"virtualEsx".equals(szType)
                && !"virtualXen".equals(szType)
                && !"virtualHyperV".equals(szType)
                && !"virtualVmm".equals(szType)) {
            Trace.logFine(TRACE_CONTEXT,
                    " Exiting enroll called due to invalid type "
                            + (szType == null ? "null" : szType));
            return enrollMap;
        }

        String szProtocol = null;
        // May be null here. The protocol then stays null and no certificate is applied, but the
        // parent check further down still needs the map.
        Map unitExtensionMap = (Map) entityMap.get("AvctExtendedProperties");
        if (null != unitExtensionMap) {
            szProtocol = (String) unitExtensionMap.get("AvctUnitProtocol");
        }
        Trace.logFine(TRACE_CONTEXT, " enroll szProtocol =  " + szProtocol);
        // A certificate is applied only to https units with a stored certificate. It is removed
        // from the property table once used, so it is applied only once.
        if ("https".equalsIgnoreCase(szProtocol)) {
            Map propElementMap = getCertificateElement(szHost);
            if (!VirtualizationUtils.isMapEmpty(propElementMap)) {
                // The stored value must be the raw certificate bytes.
                byte[] abyCert = (byte[]) propElementMap
                        .get("AvctPropertyValue");
                // enroll the generated virtual system certificate
                X509Certificate cert = m_Nmm.getDSViewInterface()
                        .getUtilityService().getAX509Certificate(abyCert);
                // Generate keypair to create a temporary certificate
                KeyPair pair = PKIHelper.getKeyPair();

                // If either is missing nothing is applied and the certificate row stays in the
                // table for a later enroll.
                if (null != cert && null != pair) {
                    Trace.logInfo(TRACE_CONTEXT, "Both cert and pair are not null ");
                    enrollMap = new HashMap();
                    enrollMap.put("AvctClassification", "avctUnit");
                    enrollMap.put("AvctUnitCertificate", cert); // apply certificate to the
                    // enroll unit
                    enrollMap.put("AvctUnitCertificatePrivateKey", pair.getPrivate());

                    Long oid = (Long) propElementMap.get("AvctOid");

                    Map deleteMap = new HashMap();
                    deleteMap.put("AvctClassification",
                            "avctPropertyTable");
                    deleteMap.put("AvctOid", oid);

                    // Locks this instance only around the delete. The rest of enroll runs
                    // unlocked.
                    synchronized (this) {
                        // delete the certificate from the property table
                        m_Nmm.getDSViewInterface().getRepositoryService().deleteElements(deleteMap);
                    }
                }
            }
        }

        try {
            // Renames are queued during a configured discovery of a vCenter. The thread waits, so
            // the units exist in the database when it runs.
            if (!m_bResync && szType.equals("virtualCenter")) {
                if (!VirtualizationUtils.isMapEmpty(m_esxNameChangeMap)) {
                    Trace.logInfo(
                            "VirtualPlugin.ConfigManagementImpl::enroll()",
                            "Calling rename ESX Server thread.");
                    // The thread copies m_esxNameChangeMap when built. Entries leave the shared
                    // map only after each rename succeeds.
                    new RenameDiscoveredEsxThread(15).start();
                    Trace.logInfo(
                            "VirtualPlugin.ConfigManagementImpl::enroll()",
                            "Rename ESX Server thread launched successfully.");
                }
            }

            // Units with a parent server are reached through the parent's VSI system and need no
            // activation of their own. unitExtensionMap must not be null here.
            if (!unitExtensionMap.containsKey("AvctParentServer")) {
                // enroll() depends on the m_queryObject and m_discoveryAddress left by the last
                // discovery() on this instance.
                if (!m_queryObject.getAddress().equals(m_discoveryAddress)) {
                    // The query is pointed back to the discovery address before VSI is asked
                    // whether a system is registered under it.
                    m_queryObject.setAddress(m_discoveryAddress);
                    // A system registered under another address is removed and registered again
                    // under the enrolled address, so there is one VSI system per unit.
                    if (VsiPortal.isSystemAvailable(m_queryObject)) {
                        Trace
                                .logInfo(TRACE_CONTEXT,
                                        "::enroll() removing DNS initialized system and initializing with IP address.");
                        VsiPortal.removeSystem(m_queryObject);
                        // Registered again under the enrolled unit's address, which may differ
                        // from the discovery address.
                        m_queryObject.setAddress(szHost);
                        QueryObject[] qObjs = new QueryObject[1];
                        qObjs[0] = m_queryObject;

                        VsiPortal.initSystem(qObjs);

                        Trace
                                .logInfo(TRACE_CONTEXT,
                                        "::enroll() removed DNS initialized system and initialized with IP address.");
                    } else {
                        // Nothing is registered under the discovery address, so the system is
                        // activated under the enrolled address directly.
                        m_queryObject.setAddress(szHost);
                        Trace
                                .logInfo(
                                        "VirtualPlugin.ConfigManagementImpl::enroll()",
                                        "Activating VSI Portal system.");

                        VsiPortal.activateSystem(m_queryObject);

                        Trace
                                .logInfo(
                                        "VirtualPlugin.ConfigManagementImpl::enroll()",
                                        "Activated VSI Portal system.");
                    }
                } else {

                    Trace
                            .logInfo(
                                    "VirtualPlugin.ConfigManagementImpl::enroll()",
                                    "Activating VSI Portal system.");

                    // The addresses already agree, so the query from discovery is activated as it
                    // is.
                    VsiPortal.activateSystem(m_queryObject);

                    Trace
                            .logInfo(
                                    "VirtualPlugin.ConfigManagementImpl::enroll()",
                                    "Activated VSI Portal system.");
                }
            } else {
                Trace
                        .logFine(
                                "VirtualPlugin.ConfigManagementImpl::enroll()",
                                "ESX server has parent no need to activate VSI Portal system.");
            }

        } catch (VsiException vsiEx) {
            // VSI errors are only logged. enroll still returns its map, so the unit is stored even
            // when activation fails.
            Trace.logError(
                    "VirtualPlugin.ConfigManagementImpl::enroll()",
                    "Could not activate the VSI system.");
            Trace.logError(
                    "VirtualPlugin.ConfigManagementImpl::enroll()",
                    VirtualizationUtils.getErrorMessage(vsiEx));
        }

        Trace.logInfo(
                "VirtualPlugin.ConfigManagementImpl::enroll()",
                "exiting enroll called.");
        return enrollMap;
    }

    /**
     * Returns a Map that represents all changed data in the device via indicators
     *
     * @param entityMap Unit object for a NMM call
     * 
     * @return A map containing the changed data
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#getIndicators(java.util.Map)
     */
    public Map getIndicators(Map entityMap) throws DSViewException {

        Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getIndicators()", "get indicators for unit "
                + entityMap.get("AvctName"));

        // A mutable empty map is returned whenever no indicator applies or the time stamp cannot
        // be read.
        Map indicatorsMap = new HashMap();

        // connections get no indicators
        if (!"avctUnit".equals(entityMap.get("AvctClassification"))) {
            return indicatorsMap;
        }

        // process only for virtual*
        if ("virtualCenter".equals(entityMap.get("AvctType"))
                || "virtualEsx".equals(entityMap.get("AvctType"))
                || "virtualXen".equals(entityMap.get("AvctType"))
                || "virtualHyperV".equals(entityMap.get("AvctType"))
                || "virtualVmm".equals(entityMap.get("AvctType"))) {
            // for vc, xen and vmm process only units that have a parent server
            if ("virtualCenter".equals(entityMap.get("AvctType"))
                    || "virtualXen".equals(entityMap.get("AvctType"))
                    || "virtualVmm".equals(entityMap.get("AvctType"))) {
                // These units must carry AvctExtendedProperties, since containsKey is called on
                // the map directly.
                Map extProps = (Map) entityMap.get("AvctExtendedProperties");
                // vCenter, Xen and VMM units get indicators only when they have a parent server.
                // ESX and Hyper-V units always do.
                if (!extProps.containsKey("AvctParentServer")) {
                    return indicatorsMap;
                }
            }

            try {

                Calendar timeStamp = Calendar.getInstance();
                // The connected system's time stamp is taken as milliseconds since the epoch.
                timeStamp
                        .setTime(new Date(VsiPortal.getConnectedSystemTimeStamp(VirtualizationUtils
                                .getQueryObject(m_Nmm, entityMap, entityMap, false))));

                // prepare the Topology update indicator map
                Map mapSyncInfo = new HashMap();
                // the format is DDMMYYYYHHMMSS
                StringBuilder indicatorFlag = new StringBuilder(String.valueOf(timeStamp
                        .get(Calendar.DATE)));
                // Fields are appended without zero padding. MONTH counts from 0 and HOUR is the
                // 12-hour field, so the string length varies.
                indicatorFlag.append(timeStamp.get(Calendar.MONTH));
                indicatorFlag.append(timeStamp.get(Calendar.YEAR));
                indicatorFlag.append(timeStamp.get(Calendar.HOUR));
                indicatorFlag.append(timeStamp.get(Calendar.MINUTE));
                indicatorFlag.append(timeStamp.get(Calendar.SECOND));
                // Stored under avctRoot as avctTopologyChange.
                mapSyncInfo.put("avctTopologyChange", indicatorFlag.toString());

                // set the topology change flag
                indicatorsMap.put("avctRoot", mapSyncInfo);

            } catch (Exception ex) {

                // Any failure, including a missing query object, is logged and leaves the map
                // empty.
                Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getIndicators()",
                        "Unable to get indicator of topology changes for unit" + entityMap.get("AvctName")
                                + ".Error: " + ex.getMessage());
            }
        }
        Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getIndicators()", "got indicators for unit "
                + entityMap.get("AvctName") + "indicator map is :" + indicatorsMap);

        return indicatorsMap;
    }

    /**
     * renames the virtual machines on the controller and returns a map of name key to result code
     */
    public Map pushNames(Map entityMap, Map namesMap) throws DSViewException {
        final String traceString = TRACE_CONTEXT + "pushNames";
        Map controllerMap = null;
        Trace.logInfo(traceString, "pushNames called.");

        // Collects one result per processed name: avctSuccess, avctNoChange or avctFailed.
        Map pushNameResultsMap = new HashMap();
        // get vm extended map
        Map extMap = (Map) entityMap.get("AvctExtendedProperties");

        // Must be present. For anything but a unit the loop is skipped and the empty result map is
        // returned.
        String szClassification = (String) entityMap.get("AvctClassification");

        if (szClassification.equals("avctUnit")) {
            // check if there is a parent vc
            if (extMap.containsKey("AvctParentServer")) {
                String parentServer = (String) extMap.get("AvctParentServer");
                // The controller is found by the parent address. A child VM is renamed through its
                // manager's VSI system.
                controllerMap = VirtualDiscoverHelper
                        .getResultMap(
                                "avctUnit",
                                "AvctAddress",
                                parentServer,
                                m_Nmm.getDSViewInterface());
            } else {
                // there is no parent, the controller map will be
                // the same as entity map
                controllerMap = entityMap;
            }

            // if the controller map is empty, Could not find the
            // controller itself
            if (VirtualizationUtils.isMapEmpty(controllerMap)) {

                Trace.logInfo(traceString, "Controller Map is empty returning empty map as result.");
                // The shared immutable empty map, returned before any name is processed.
                return Collections.EMPTY_MAP;
            }

            // Each key is a VM connection id and each value is the new name.
            Iterator iter = namesMap.keySet().iterator();

            while (iter.hasNext()) {
                // get the name key which is the virtual machine id
                String nameKey = (String) iter.next();
                // get the vm connection id
                Map vmConnectionMap = VirtualDiscoverHelper.parseVMConnectionIdMap(nameKey);

                // get the vm map which is the vm connected to a connection on
                // the connection Id
                Map vmUnitMap = Collections.EMPTY_MAP;
                // A lookup error is only logged. The map stays empty, and the name is then
                // reported as avctNoChange, which ends the call.
                try {
                    Trace.logFine(traceString, "Searching the connetion id = "
                            + (String) vmConnectionMap.get("AvctIdentifier"));
                    vmUnitMap = VirtualDiscoverHelper.getResultMap(
                            "avctConnection",
                            "AvctIdentifier",
                            (String) vmConnectionMap.get("AvctIdentifier"),
                            m_Nmm.getDSViewInterface());
                } catch (Exception ex) {
                    Trace.logError(TRACE_CONTEXT, ex.getMessage());
                }

                if (VirtualizationUtils.isMapEmpty(vmUnitMap)) {

                    Trace.logFine(traceString, "returning RESULT_CODE_NO_CHANGE because could not find the connection id in DSView.");
                    pushNameResultsMap.put(nameKey, "avctNoChange");
                    // The first name that cannot be resolved ends the whole call. Names not yet
                    // processed get no result entry.
                    return pushNameResultsMap;
                }

                // this map contains the vm properties like guid, name and ip
                Map vmUnitZEndMap = (Map) vmUnitMap.get("AvctZEnd");

                // A connection without a Z end also ends the call, after this one name is
                // recorded.
                if (VirtualizationUtils.isMapEmpty(vmUnitZEndMap)) {
                    Trace
                            .logFine(traceString, "returning RESULT_CODE_NO_CHANGE. ZEnd map not found in the connection map.");
                    pushNameResultsMap.put(nameKey, "avctNoChange");
                    return pushNameResultsMap;
                } 
                // do rename only if this is a virtual connection
                String vmUnitType = (String) vmUnitMap.get("AvctType");

                // Other connection types get no result entry, and the loop moves on to the next
                // name.
                if (vmUnitType.equalsIgnoreCase("virtualConnection")) {

                    // The new VM name
                    String vmChangedName = (String) namesMap.get(nameKey);

                    // Actual VM Name in VC
                    String vmActualName = "";

                    // The query is built from the controller unit and the VM unit.
                    QueryObject qo = VirtualizationUtils.getQueryObject(
                            m_Nmm,
                            controllerMap,
                            vmUnitZEndMap,
                            false);
                    if (qo == null) {
                        pushNameResultsMap.put(nameKey, "avctNoChange");
                        return pushNameResultsMap;
                    }

                    VirtualMachine t_virtualMachine = null;

                    // get the vsi Object
                    try {
                        t_virtualMachine = (VirtualMachine) VsiPortal.getVirtualObject(qo);

                        // Get the current VMName from Virtual Center
                        vmActualName = t_virtualMachine.getName();

                        Trace
                                .logInfo(traceString, "Actual VM Name=" + vmActualName
                                        + "::Changed VM Name:" + vmChangedName);

                        // VSI is called only when the name actually differs, so an unchanged name
                        // reports avctNoChange.
                        if (!vmChangedName.equals(vmActualName)) {

                            // create VSI property map
                            PropertyMap vsiPropMap = new PropertyMap();

                            vsiPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(),
                                    vmChangedName);

                            qo.setPropertyMap(vsiPropMap);

                            Trace
                                    .logFine(
                                            traceString,
                                            "perform VM Name change operation");

                            VsiPortal
                                    .performOperation(
                                            qo,
                                            VSIConstantsInterface.VsiOperationType.OPERATION_RENAME_VM);

                            pushNameResultsMap.put(nameKey, "avctSuccess");
                        } else {
                            Trace
                                    .logFine(traceString, "Actual and Changed Virtual Machine name are same. No Change");

                            pushNameResultsMap.put(nameKey, "avctNoChange");

                        }
                    } catch (VsiException vsiEx) {
                        Trace
                                .logError(
                                        "VirtualPlugin.ConfigManagementImpl::pushNames",
                                        "Push names can not be performed on VMName=" + vmChangedName);

                        // Both VSI and other failures record avctFailed for this name and continue
                        // with the next one.
                        pushNameResultsMap.put(nameKey, "avctFailed");

                    } catch (Exception ex) {
                        Trace
                                .logError(
                                        "VirtualPlugin.ConfigManagementImpl::pushNames",
                                        "Push names can not be performed on VMName=" + vmChangedName);

                        pushNameResultsMap.put(nameKey, "avctFailed");
                    }
                }

            }

        }
        Trace.logInfo(traceString, "Exited pushNames call.");
        // Names after a rejected one are absent from the result, not reported as failed.
        return pushNameResultsMap;

    }

    /**
     * To remove the system (VC/ESX) from VSI's management context
     */
    public void deenroll(Map entityMap) throws DSViewException {
        String unitName = (String) entityMap.get("AvctName");

        Trace.logInfo(TRACE_CONTEXT," in deenroll for unit = "+unitName);
        
        String unitType = (String) entityMap.get("AvctType");
        
        
        // unitType must be non-null. Xen units and any other type are never removed from VSI here.
        if (unitType.equals("virtualCenter")
            || unitType.equals("virtualEsx")
            || unitType.equals("virtualVmm")
            || unitType.equals("virtualHyperV")) {

            // ESX and Hyper-V hosts under a parent stay registered with the parent's VSI system,
            // so they are not removed.
            if (unitType.equals("virtualEsx")
                || unitType.equals("virtualHyperV")) {
                Map unitExtensionMap = (Map) entityMap
                        .get("AvctExtendedProperties");
                String parentAddress = (String) unitExtensionMap
                        .get("AvctParentServer");
                // A blank parent address counts as no parent.
                if (parentAddress != null && parentAddress.trim().length() > 0) {
                    Trace.logFine(TRACE_CONTEXT, " deenroll, ESX has a parent VC do not remove from vsi");
                    return;
                }
            }
            Trace.logFine(TRACE_CONTEXT, " deenroll, asking vsi to remove system = " + unitName);
            QueryObject qo = VirtualizationUtils.getQueryObject(m_Nmm, entityMap, entityMap, false);

            // Removal runs on its own thread, so deenroll returns without waiting for VSI.
            SystemRemoveWorkerThread systemWorker = new SystemRemoveWorkerThread(qo);
            // The thread is named after the unit address. Nothing waits for it or reports its
            // outcome.
            new Thread(systemWorker, "Thread-" + qo.getAddress()).start();
            
            Trace.logInfo(TRACE_CONTEXT, " exiting deenroll, asked vsi thread to remove system = " + unitName);
        }
    }

    /**
     * Returns a map of vm name mapped to its connection details Map of MAps vmnameMap-> vmName,
     * vmUUID, connid
     * 
     * @param esxIpAddress address of the host, or the vm name when useIp is false
     * @return the connection id map
     */

    private Map getVirtualMachineConnectionIdMap(String esxIpAddress,
            boolean useIp,
            String vmUUID) {

        // Result shape: each VM name maps to {AvctName, AvctZEndPort, AvctUnitGuid}, plus
        // "AvctVirtualConnectionIds" mapped to every A-end port found. Ports 0 and 1 to vmA and
        // vmB give {vmA=..., vmB=..., AvctVirtualConnectionIds=[0,1]}.
        List vmConnList = new ArrayList();
        // With useIp the lookup is all connections of the host at that address. Otherwise it is
        // the connections of the unit with that name, and only entries matching vmUUID keep a
        // GUID.
        if (useIp) {
            vmConnList = VirtualDiscoverHelper.getAllConnections(
                    "AvctAddress",
                    esxIpAddress,
                    m_Nmm.getDSViewInterface(),
                    true);

        } else {
            vmConnList = VirtualDiscoverHelper.getAllConnections(
                    "AvctName",
                    esxIpAddress,
                    m_Nmm.getDSViewInterface(),
                    false);
        }

        Map vmConnectionIdMap = new HashMap();

        List portList = new ArrayList();

        for (int index = 0; index < vmConnList.size(); index++) {
            Map connMap = (Map) vmConnList.get(index);
            // Each connection must carry AvctAEndPort. It is read through toString, so an Integer
            // or a numeric String both work.
            int iAEndPort = Integer.parseInt(connMap.get("AvctAEndPort").toString());
            // Every A-end port is collected, even those without a Z end, so new ports never reuse
            // a taken number.
            portList.add(Integer.valueOf(iAEndPort));
            Map connZEndMap = (Map) connMap.get("AvctZEnd");
            if (!VirtualizationUtils.isMapEmpty(connZEndMap)) {
                String vmName = (String) connZEndMap.get("AvctName");

                Map vmMap = new HashMap();
                vmMap.put("AvctName", vmName);
                // The VM's port is stored under AvctZEndPort but holds the A-end port.
                // getVMConnectionAEndPortId reads it back from this key.
                vmMap.put("AvctZEndPort", iAEndPort);

                // get the extended properties
                Map extMap = (Map) connZEndMap.get("AvctExtendedProperties");

                // put the UUID if it exists
                if (null != extMap) {
                    // When vmUUID is given and differs, the entry has no GUID and can never be
                    // matched by id later.
                    if (vmUUID == null || vmUUID.equals(extMap.get("AvctUnitGuid"))) {
                        vmMap.put("AvctUnitGuid", extMap.get("AvctUnitGuid"));
                    }
                } else {
                    // resync with VM names
                    vmMap.put("AvctUnitGuid", vmName);
                }

                // Keys are VM names, so a later connection with the same name replaces an earlier
                // one.
                vmConnectionIdMap.put(vmName, vmMap);
            }
        }

        // attach a list of virtual connection ids
        vmConnectionIdMap.put("AvctVirtualConnectionIds",
                portList);

        // The port list key sits among the VM names, and readers skip it by name.
        return vmConnectionIdMap;

    }

    /**
     * Returns the Port id for a given Virtual Machine
     * 
     * @param t_virtualMachine the virtual machine
     * @param vmConnIdMap the connection id map
     * @param iDefault the port used when no existing one is found
     * @return the port id
     */
    private int getVMConnectionAEndPortId(VirtualMachine t_virtualMachine,
            Map vmConnIdMap,
            int iDefault) {

        // Keeps a stored port for a VM matched by id. Otherwise the default is used, or the
        // highest taken port plus one when the default is taken. Ports [0,1,4] with default 1 give
        // 5, and the next VM with default 1 then gets 6.
        int iPortNo = iDefault;

        // Must be present. Every map from getVirtualMachineConnectionIdMap carries it, but an
        // empty map would not.
        List portList = (List) vmConnIdMap.get("AvctVirtualConnectionIds");

        // see if there is an entry in vmConnIdMap with a Name equals to t_virtualMachine

        if (vmConnIdMap.keySet().toString().indexOf(t_virtualMachine.getName()) != -1) {

            // loop over keys to find the vm by its uuid
            Iterator iter = vmConnIdMap.keySet().iterator();

            // Reaching here needs only a substring hit on the printed key set, so a VM named "web"
            // passes when "web2" is stored. The id comparison below decides the actual match.
            while (iter.hasNext()) {

                String key = (String) iter.next();
                if (!"AvctVirtualConnectionIds".equals(key)) {
                    // An entry without a GUID never matches, because equals against null is false.
                    if (t_virtualMachine.getID().equals(((Map) vmConnIdMap.get(key))
                            .get("AvctUnitGuid"))) {
                        // A VM already connected keeps its stored port.
                        return Integer.parseInt(((Map) vmConnIdMap.get(key))
                                .get("AvctZEndPort").toString());
                    }
                }
            }

            // The list is non-empty here, since it contains the default, so Collections.max cannot
            // fail.
            if (portList.contains(Integer.valueOf(iDefault))) {
                // means the same id is in use
                Integer iMax = (Integer) Collections.max(portList);
                iMax++;
                // The new port is recorded in the shared list, so later VMs of the same host skip
                // it.
                portList.add(Integer.valueOf(iMax));

                vmConnIdMap.put("AvctVirtualConnectionIds", portList);
                // means a new number exists, update the list with the new value
                iPortNo = iMax;

            }

        } else {
            if (portList.contains(Integer.valueOf(iDefault))) {
                // means the same id is in use
                Integer iMax = (Integer) Collections.max(portList);
                iMax++;
                portList.add(Integer.valueOf(iMax));

                vmConnIdMap.put("AvctVirtualConnectionIds", portList);
                // means a new number exists, update the list with the new value
                iPortNo = iMax;

            }
        }

        return iPortNo;

    }

    /**
     * Pulling files is not supported; always returns an empty map.
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#pullFile(java.util.Map,
     *      java.util.Map, java.util.Map)
     */
    public Map pullFile(Map controllerMap, Map targetMap, Map fileMap)
            throws DSViewException {
        return Collections.EMPTY_MAP;
    }

    /**
     * Pushing files is not supported; always returns an empty map.
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#pushFile(java.util.Map,
     *      java.util.Map, java.util.Map)
     */
    public Map pushFile(Map controllerMap, Map targetMap, Map fileMap)
            throws DSViewException {
        return Collections.EMPTY_MAP;
    }

    /**
     * Migration is not supported; does nothing.
     * 
     * @param entityMap reference to Valtarex Unit that is to be migrated
     * @param mapProperties reference to information required for the Valtarex Unit migration
     *            
     */
    public void migrate(Map entityMap, Map mapProperties) throws DSViewException {
    }

    /**
     * This function returns data for the dataKeys passed
     *
     * @param controllerMap the controller unit
     * 
     * @param targetMap the target unit
     * 
     * @param dataKeys This parameter contains a list of data setting that have to be retrieved from
     *            the NMM. Only the power settings key is supported.
     *
     * @return the power settings map, or an empty map
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#getData(java.util.Map,
     *      java.util.Map, java.util.List)
     */
    public Map getData(Map controllerMap, Map targetMap, List dataKeys)
            throws DSViewException {

        // dataKeys must not be null. Keys are read in order, and a failed power lookup lets a
        // later repeat of the key try again.
        Iterator iter = dataKeys.iterator();
        while (iter.hasNext()) {
            String szDataKey = (String) iter.next();
            // Only the power settings key is served. The first match returns, and every other key
            // gives an empty map.
            if ("avctPowerSettingsInfo".equals(szDataKey)) {
                try {
                    Map mapPowerSettingsInfo = getPowerSettingsInfo(controllerMap, targetMap);
                    return mapPowerSettingsInfo;
                } catch (VsiException vse) {
                    // for now just do nothing. The getData structure should handle
                    // for situations in which there are no power settings info that
                    // retrieved.

                    Trace.logInfo("VirtualPlugin.ConfigManagementImpl::ConfigManagementImpl::getData()",
                            "Could NOT retrieve power settings:" + vse);
                }
            }
        }
        // The shared immutable empty map, also returned when the power lookup fails.
        return Collections.EMPTY_MAP;
    }

    /**
     * Retrieve power settings information for module
     * 
     * @param controllerMap
     * 
     * @param targetMap
     * 
     * @return the power settings map
     * @throws VsiException
     */
    private Map getPowerSettingsInfo(Map controllerMap,
            Map targetMap)
            throws VsiException {
        // local variables
        Map parentMap = new HashMap();
        String szParentType = "";
        QueryObject queryObject = null;
        Map powerSettingsMap = new HashMap();

        // The outer catch takes every Exception, including the VsiException thrown below. Every
        // failure therefore ends as an empty map.
        try {
            // retrieve parent
            parentMap = VirtualizationUtils.getUnitParentMap(targetMap);

            Trace.logInfo(TRACE_CONTEXT + "getPowerSettingsInfo()",
                    "parent map is :" + parentMap);
            // Power settings are read from the VM's parent unit, not the VM itself.
            szParentType = (String) parentMap.get("AvctType");

            // check if it is an esx/ESXi server else return.
            if (!szParentType.equalsIgnoreCase("virtualEsx")) {
                Trace.logInfo(
                        TRACE_CONTEXT + "::getPowerSettingsInfo()",
                        "Power settings not supported");
                // Only VMs under an ESX host have power settings. A missing parent type throws and
                // ends in the outer catch.
                return Collections.EMPTY_MAP;
            }

            // retrieve query object
            queryObject = VirtualizationUtils.getQueryObject(
                    VirtualPlugin.getInstance(),
                    parentMap,
                    targetMap,
                    false);

            if (null == queryObject) {
                Trace.logInfo(
                        "VirtualPlugin.ConfigManagementImpl::ConfigManagementImpl::getPowerSettingsInfo()",
                        "Could NOT retrieve query object");
                VsiException vsiException = new VsiException("Could NOT retrieve query object",
                        9);
                throw vsiException;
            }

            ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();

            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_VM_START_STOP);

            PropertyMap propMap = new PropertyMap();

            // get vm map from vsi
            try {
                Trace.logInfo(TRACE_CONTEXT + "getPowerSettingsInfo()", "Collecting software topics");

                propMap = VirtualizationUtils.getPropertyMap(queryObject, propTopic);

            } catch (VsiException vsiEx) {

                Trace.logError(
                        TRACE_CONTEXT,
                        "Exception is :" + vsiEx.getMessage());
                return Collections.EMPTY_MAP;
            }

            // Generate startup/shutdown tab for VMware ESX
            try {
                Trace.logInfo(TRACE_CONTEXT + "getPowerSettingsInfo()", "Building VMware Startup/Shutdown link tab");

                // Without a HOSTSYSTEM entry the method falls through to the empty map at the end.
                if (propMap.containsKey("HOSTSYSTEM")) {

                    ArrayList startStopList = (ArrayList) propMap.getProperty("HOSTSYSTEM");

                    // Only the first host system entry of the start/stop topic is read.
                    PropertyMap vmPropMap = (PropertyMap) startStopList.get(0);

                    String szStartDelay = "", szStopDelay = "";

                    if (vmPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                            .getKey())) {
                        szStartDelay = (String) vmPropMap
                                .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                                        .getKey());
                        // Each delay is stored only when present and keeps the String form VSI
                        // gives.
                        powerSettingsMap.put("avctPowerDelayOnTime",
                                szStartDelay);
                    }
                    if (vmPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                            .getKey())) {
                        szStopDelay = (String) vmPropMap
                                .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                                        .getKey());
                        powerSettingsMap.put("avctPowerDelayOffTime",
                                szStopDelay);
                    }
                    Trace.logInfo(TRACE_CONTEXT + "getPowerSettingsInfo()", "Finished collecting power settings info");

                    // Can be empty when neither delay is present. The caller cannot tell this from
                    // a failure.
                    return powerSettingsMap;
                }

            } catch (Exception e) {
                Trace.logInfo(TRACE_CONTEXT, "Exception building VMware startup/shutdown link tab :" + e.getMessage());
                return Collections.EMPTY_MAP;
            }

        } catch (Exception ex) {

            Trace.logError(
                    TRACE_CONTEXT,
                    "Exception is :" + ex.getMessage());
            return Collections.EMPTY_MAP;
        }

        Trace.logInfo(TRACE_CONTEXT + "getPowerSettingsInfo()", "Returning empty map");
        return Collections.EMPTY_MAP;
    }

    /**
     * Discovery by range is not supported; always returns an empty list.
     * 
     * @see com.valtarex.dsview.external.nmmapi.ConfigManagementInterface#discoveryByRange(java.util.Map,
     *      java.util.Map)
     */
    public List discoveryByRange(Map entityMap, Map discoveryInfoMap)
            throws DSViewException {
        return Collections.EMPTY_LIST;
    }

    /**
     * Class to handle the Delete operation for vm units.
     */
    private class DeleteUnusedUnitsThread
            implements Runnable {

        /**
         * Runs once per instance: it waits, finds orphaned VM units among the copied candidates
         * and deletes them by name.
         */
        private Thread m_localThread = null;
        private String m_threadName = "Delete UnUsed Units[VM]";
        private int m_latency;
        private static final String TRACE_CONTEXT = ConfigManagementImpl.TRACE_CONTEXT
                + "DeleteUnusedUnitsThread::";
        private Map d_allDiscoveredVMMap;

        public DeleteUnusedUnitsThread(int latency) {

            // The delay is at least 30 seconds, so the enroll step of this discovery can finish
            // before orphans are searched.
            if (latency < 30) {
                // Shorter delays are raised to 30 seconds.
                m_latency = 30;
            } else {
                m_latency = latency;
            }
            // copy the map
            copyHashMap();
        }

        /**
         * Copies keys and references only. The VM maps themselves are shared with the outer map.
         */
        private void copyHashMap() {
            d_allDiscoveredVMMap = new HashMap();
            Iterator iter = m_allDiscoveredVMMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                Map vmZEndMap = (Map) m_allDiscoveredVMMap.get(key);
                d_allDiscoveredVMMap.put(key, vmZEndMap);
            }
        }

        public void run() {
            // Thread.sleep is static, so calling it through m_localThread sleeps the worker
            // itself. The delay is in milliseconds, so 30 gives 30000.
            try {
                // Wait for the specified time before executing
                m_localThread.sleep(m_latency * 1000);

                // find the vms that are no longer connected in DSView
                List unitNameList = findListOfVmToDelete();

                // if the name list is empty do nothing
                if (!VirtualizationUtils.isListEmpty(unitNameList)) {
                    Trace
                            .logError(
                                    TRACE_CONTEXT + "run",
                                    "calling deleteUnusedUnits method to delete the list of orphaned vms");
                    deleteUnusedUnits(unitNameList);
                }
                Trace.logInfo(TRACE_CONTEXT + "run",
                        "Execution end. Exiting thread. Key: " + m_threadName);

            } catch (Exception e) {
                Trace.logInfo(TRACE_CONTEXT + "run",
                        "Failed to delete unused units. Key: " + m_threadName + "\nError Message:"
                                + e.getMessage());
            }

        }

        /**
         * A VM is listed only when no connection has its id, a unit with its name exists, and no
         * connection has that unit as Z end. A VM whose connection still exists is kept, and a
         * name mismatch is only logged.
         */
        public synchronized List findListOfVmToDelete() {
            // local initialization
            List unitNameList = new ArrayList();
            try {

                Iterator iter = d_allDiscoveredVMMap.keySet().iterator();

                // Each key checked is also removed from the shared map, kept or not. An exception
                // part way stops the loop and leaves the rest of the keys in both maps.
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Map vmUnitMap = (Map) d_allDiscoveredVMMap.get(key);
                    // The name comes from the Z end stored when the candidates were collected.
                    String vmName = (String) vmUnitMap.get("AvctName");
                    // get the connection
                    Map connMap = VirtualDiscoverHelper.getResultMap(
                            "avctConnection",
                            "AvctIdentifier",
                            key,
                            m_Nmm.getDSViewInterface());

                    // get the unit with the name
                    Map vmMap = VirtualDiscoverHelper.getResultMap(
                            "avctUnit",
                            "AvctName",
                            vmName,
                            m_Nmm.getDSViewInterface());

                    // most cases the connection map would be empty
                    // as the VM is deleted from the Virtual Center
                    if (VirtualizationUtils.isMapEmpty(connMap)) {

                        // continue only if the vm map have value
                        if (!VirtualizationUtils.isMapEmpty(vmMap)) {
                            // if it does line some connection in our unit DB
                            // skip it from delete
                            Map filterMap = new HashMap();
                            // vmMap has to be present as the Z end of a
                            // connection
                            filterMap.put("AvctZEnd", vmMap);

                            // create a map and put the criterion to query the NMM
                            Map queryMap = new HashMap();
                            queryMap.put("AvctClassification",
                                    "avctQueryFilter");
                            queryMap.put("AvctQueryClassification",
                                    "avctConnection");
                            queryMap.put("AvctQueryAttributes", filterMap);

                            Map resultMap = m_Nmm.getDSViewInterface()
                                    .getRepositoryService().getElement(queryMap);

                            // result empty means connection does not exists
                            // in the repository
                            if (VirtualizationUtils.isMapEmpty(resultMap)) {
                                // Names are collected because deleteUnusedUnits deletes by name.
                                unitNameList.add(vmName);
                                Trace
                                        .logInfo(
                                                TRACE_CONTEXT + "findListOfVmToDelete",
                                                "VM added for deletion: " + vmName);
                            }
                        } else {
                            Trace.logError(TRACE_CONTEXT
                                    + "findListOfVmToDelete", "Could not locate VM in DSView: "
                                    + vmName);
                        }

                    } else {

                        // connection exists so check if the vm map
                        // is still tied to the connection
                        Trace.logFine(TRACE_CONTEXT + "findListOfVmToDelete",
                                "Connection map found. checking if vm is attached to it.");
                        Map t_vmMap = (Map) connMap.get("AvctZEnd");
                        if (!VirtualizationUtils.isMapEmpty(t_vmMap)) {
                            String t_vmName = (String) t_vmMap
                                    .get("AvctName");
                            if (!vmName.equalsIgnoreCase(t_vmName)) {
                                Trace.logInfo(TRACE_CONTEXT
                                        + "findListOfVmToDelete",
                                        "VM to delete: " + vmName
                                                + " and Connection map contains VM:" + t_vmName);
                            }
                        }
                    }

                    // remove from the map
                    m_allDiscoveredVMMap.remove(key);
                }
                // clear the local map
                d_allDiscoveredVMMap.clear();

            } catch (Exception ex) {
                // something went wrong, log it and continue
                Trace.logInfo(TRACE_CONTEXT + "findListOfVmToDelete",
                        "Failed to delete unused units. Key: " + m_threadName
                                + "\nError Message:" + ex.getMessage());

            }
            return unitNameList;

        }

        /**
         * A second start on the same instance does nothing. The worker is a minimum-priority
         * daemon, so it does not keep the JVM alive.
         */
        public synchronized void start() {
            // Starts at most one thread per instance.
            if (m_localThread == null) {
                Trace.logInfo(TRACE_CONTEXT + "start",
                        "Starting the Delete Unused units thread. Key="
                                + m_threadName);
                m_localThread = new Thread(this, "DeleteUnUsedUnitsThread:"
                        + m_threadName);
                m_localThread.setPriority(Thread.MIN_PRIORITY);
                m_localThread.setDaemon(true);
                m_localThread.start();
                Trace.logInfo(TRACE_CONTEXT + "start",
                        "Exiting start() the Delete Unused units thread. Key="
                                + m_threadName);
            }

        }

        /**
         * One repository call deletes the whole list by name. A failure is logged, and none of the
         * names are retried.
         */
        private synchronized void deleteUnusedUnits(List deleteVmList) {
            try {
                // create a deletion map
                Map deleteMap = new HashMap();

                // delete identifier for unit table
                deleteMap.put("AvctClassification",
                        "avctUnit");

                // delete by name
                deleteMap
                        .put("avctDeleteType", "avctDeleteByName");

                // delete list
                deleteMap.put("avctDeleteList", deleteVmList);

                synchronized (this) {
                    RepositoryService repositorySvc = m_Nmm.getDSViewInterface()
                            .getRepositoryService();
                    repositorySvc.deleteElements(deleteMap);
                }

            } catch (Exception ex) {
                // something went wrong, log it and continue
                Trace.logError(TRACE_CONTEXT + "deleteUnusedUnits",
                        "Delete failed.\nError Message:" + ex.getMessage());
            }
        }
    }

    /**
     * thread to rename the discovered ESX servers
     */
    private class RenameDiscoveredEsxThread
            implements Runnable {

        /**
         * Runs once per instance: it waits, then renames each queued host unit to its VSI name and
         * removes the host's standalone VSI system.
         */
        private Thread m_localThread = null;
        private String m_threadName = "RenameDiscoveredEsxThread";
        private int m_latency;

        private static final String TRACE_CONTEXT = ConfigManagementImpl.TRACE_CONTEXT
                + "RenameDiscoveredEsxThread::";
        private Map d_esxNameChangeMap;

        public RenameDiscoveredEsxThread(int latency) {

            // The delay is at least 15 seconds, so the units of the enrollment exist before they
            // are renamed.
            if (latency < 15) {
                // Shorter delays are raised to 15 seconds.
                m_latency = 15;
            } else {
                m_latency = latency;
            }
            // copy the map
            copyHashMap();
        }

        /**
         * Copies keys and references only. The rename entries are shared with m_esxNameChangeMap.
         */
        private void copyHashMap() {

            d_esxNameChangeMap = new HashMap();
            Iterator iter = m_esxNameChangeMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                Map renameMap = (Map) m_esxNameChangeMap.get(key);
                d_esxNameChangeMap.put(key, renameMap);
            }

        }

        /**
         * run holds this instance's lock for its whole length, including the sleep.
         */
        public synchronized void run() {
            // Thread.sleep is static and sleeps this worker. 15 gives 15000 milliseconds.
            try {
                // Wait for the specified time before executing
                m_localThread.sleep(m_latency * 1000);

                Trace.logInfo(TRACE_CONTEXT + "run",
                        "calling rename discovered ESX Server...");

                Iterator iter = d_esxNameChangeMap.keySet().iterator();

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Map renameMap = (Map) d_esxNameChangeMap.get(key);

                    Map unitMap = (Map) renameMap
                            .get("VirtualizationUnitMap");

                    // The stored unit's OID, captured when the host was discovered.
                    Long unitOid = (Long) unitMap.get("AvctOid");

                    // The name VSI reported for the host, which replaces the stored one.
                    String unitNewName = (String) renameMap.get("AvctName");

                    String unitAddress = (String) renameMap.get("AvctAddress");

                    Map updateUnitMap = new HashMap(3);
                    updateUnitMap.put("AvctClassification", "avctUnit");
                    updateUnitMap.put("AvctOid", unitOid);
                    // Only the name is updated, by the OID of the existing unit.
                    updateUnitMap.put("AvctName", unitNewName);

                    Trace.logFine(TRACE_CONTEXT + "run", "Changing ESX Name="
                            + (String) unitMap.get("AvctName") + " to " + unitNewName
                            + " for server Address=" + unitAddress);

                    RepositoryService repositorySvc = m_Nmm.getDSViewInterface()
                            .getRepositoryService();
                    // A failed update leaves the loop through the outer catch. That host and the
                    // ones after it stay queued in m_esxNameChangeMap for a later rename thread.
                    repositorySvc.updateElement(updateUnitMap);

                    Trace.logFine(TRACE_CONTEXT + "run", "Changed ESX Name="
                            + (String) unitMap.get("AvctName") + " to " + unitNewName
                            + " for server Address=" + unitAddress);

                    try {
                        // remove the existing system from VSI managed context

                        Trace
                                .logFine(
                                        TRACE_CONTEXT + "run",
                                        "Removing existing standalone Vsi system for "
                                                + unitAddress);

                        // The stored unit map serves as both controller and target for the query.
                        QueryObject qo = VirtualizationUtils.getQueryObject(
                                m_Nmm,
                                unitMap,
                                unitMap,
                                false);

                        // The old standalone VSI system of the renamed host is removed because the
                        // host is now reached through its parent. A failure here is logged, and
                        // the rename is kept.
                        VsiPortal.removeSystem(qo);

                        Trace
                                .logFine(
                                        TRACE_CONTEXT + "run",
                                        "Existing standalone Vsi system for " + unitAddress
                                                + " removed.");

                    } catch (Exception ex) {
                        Trace.logError(TRACE_CONTEXT + "run", "Remove system failed for "
                                + unitAddress);
                    }

                    // remove from the map
                    m_esxNameChangeMap.remove(key);
                }
                Trace.logFine(TRACE_CONTEXT + "run",
                        "Execution end. Exiting thread. Key: " + m_threadName);

            } catch (Exception e) {
                Trace.logInfo(TRACE_CONTEXT + "run",
                        "Failed to rename the existing ESX Servers. units. Key: " + m_threadName
                                + "\nError Message:" + e.getMessage());
            }
            // The copy is cleared whether or not every rename succeeded.
            d_esxNameChangeMap.clear();

            Trace.logInfo(TRACE_CONTEXT + "run",
                    "exiting rename discovered ESX Server...");

        }

        /**
         * A second start on the same instance does nothing. Like the delete thread, the worker is
         * a minimum-priority daemon.
         */
        public synchronized void start() {
            if (m_localThread == null) {
                Trace.logInfo(TRACE_CONTEXT + "start",
                        "Starting the Rename discovered ESX units thread. Key="
                                + m_threadName);
                m_localThread = new Thread(this, "RenameDiscoveredEsxThread:"
                        + m_threadName);
                m_localThread.setPriority(Thread.MIN_PRIORITY);
                m_localThread.setDaemon(true);
                m_localThread.start();
                Trace.logInfo(TRACE_CONTEXT + "start",
                        "Exiting Starting the Rename discovered ESX units thread. Key="
                                + m_threadName);
            }

        }
    }

    /**
     * Unit's certificate, if it has one, stored in the property table
     * 
     * @param szHost address of the unit
     * @return the property element holding the certificate, or an empty map
     */
    private Map getCertificateElement(String szHost)
            throws DSViewException {
        Trace.logInfo(TRACE_CONTEXT, " getCertificateElement...");
        Map filterMap = new HashMap();

        // The certificate row is keyed by the unit address in the "certificate" group. Only the
        // first row is used.
        filterMap.put("AvctPropertyName", szHost);
        filterMap.put("AvctPropertyGroup",
                "certificate");

        Map queryMap = new HashMap();
        queryMap
                .put("AvctClassification",
                        "avctQueryFilter");
        queryMap.put("AvctQueryClassification",
                "avctPropertyTable");
        queryMap.put("AvctQueryAttributes", filterMap);

        // The query returns property rows. Each row holds the certificate bytes under
        // AvctPropertyValue and its OID.
        List returnList = m_Nmm.getDSViewInterface().getRepositoryService()
                .getElements(queryMap);
        if (!VirtualizationUtils.isListEmpty(returnList)) {
            Trace.logFine(TRACE_CONTEXT, "getCertificateElement returnList size = "
                    + returnList.size());
            return (Map) returnList.get(0);
        }
        Trace.logInfo(TRACE_CONTEXT, " Exiting getCertificateElement...");
        // The shared immutable empty map, which enroll reads as no certificate.
        return Collections.EMPTY_MAP;

    }

    /**
     * gets the list of virtual machines which are licensed. All vms found are also recorded for
     * the later cleanup of orphaned vm units.
     * 
     * @param szType unit type
     * @param entityMap the unit
     * @return list of host$$vm ids
     */
    private List getLicensedVirtualMachines(String szType, Map entityMap) {
        // The unit must carry AvctOid. Its connections are read by that OID.
        String serverOid = entityMap.get("AvctOid").toString();

        // local variables
        List vmList = new ArrayList();
        // get the dsview interface
        DSViewInterface t_dsview = m_Nmm.getDSViewInterface();

        // The GUID comes from the extended properties when present, or else from the entity map
        // itself.
        Map entityExtendedMap = getDiscoveryPropertyMap(entityMap);

        String unitUUID = "";

        if (entityExtendedMap.containsKey("AvctUnitGuid")) {
            unitUUID = (String) entityExtendedMap.get("AvctUnitGuid");

        }
        try {

            // getting the list of all vm connections for this parent
            List connList = VirtualDiscoverHelper.getAllConnections("AvctOid", serverOid,
                    t_dsview, true);

            // loop the entire connections
            for (int count = 0; count < connList.size(); count++) {
                // process only if vc/vmm
                if (szType.equalsIgnoreCase("virtualCenter")
                        || szType.equalsIgnoreCase("virtualVmm")) {
                    // get hosts from
                    Map extMap = (Map) ((Map) connList.get(count)).get("AvctZEnd");
                    // For vCenter and VMM, each Z end is a host whose own connections hold the
                    // VMs. unitUUID is switched to that host so entries read host$$vm.
                    String esxOid = ((Long) extMap.get("AvctOid")).toString();
                    // The host GUID replaces the unit's own, so vCenter and VMM entries read
                    // host$$vm and never name the manager.
                    unitUUID = getUUID(extMap);

                    // Each host's own connections are read by its OID, which must be a Long.
                    List esxVMList = VirtualDiscoverHelper.getAllConnections("AvctOid",
                            esxOid, t_dsview, true);

                    for (int eCount = 0; eCount < esxVMList.size(); eCount++) {
                        Map connMap = (Map) esxVMList.get(eCount);
                        if (isVMConnectionType(connMap)) {
                            Map zEndMap = (Map) connMap.get("AvctZEnd");
                            String vmUUID = getUUID(zEndMap);
                            // put it into the discovered map, for deletion of unused/orphaned vm
                            // units later
                            m_allDiscoveredVMMap.put(vmUUID, zEndMap);

                            // Keyed by VM GUID, so a GUID seen twice keeps the last Z end map.
                            if (VirtualDiscoverHelper
                                    .isVirtualMachineLicensed(zEndMap, t_dsview)) {
                                // Only licensed VMs are selected. Every VM found, licensed or not,
                                // goes into the orphan map.
                                vmList.add(unitUUID + "$$" + vmUUID);
                            }
                        }
                    }
                } else if (szType.equalsIgnoreCase("virtualEsx")
                        || szType.equalsIgnoreCase("virtualHyperV")) {
                    // if esx
                    // connection connList

                    Map connMap = (Map) connList.get(count);
                    // For ESX and Hyper-V the unit's own connections are its VMs, with no nesting.
                    if (isVMConnectionType(connMap)) {
                        Map zEndMap = (Map) ((Map) connList.get(count)).get("AvctZEnd");
                        String vmUUID = getUUID(zEndMap);
                        // put it into the discovered map, for deletion of unused/orphaned
                        // VM units later

                        m_allDiscoveredVMMap.put(vmUUID, zEndMap);

                        if (VirtualDiscoverHelper
                                .isVirtualMachineLicensed(zEndMap, t_dsview)) {
                            // ESX and Hyper-V VMs hang directly off this unit, whose GUID was read
                            // from the unit map above.
                            vmList.add(unitUUID + "$$" + vmUUID);
                        }
                    }
                } else if (szType.equalsIgnoreCase("virtualXen")) {
                    // if xen - for the master and for the slaves too
                    // Get the master
                    // connList
                    Map connMap = (Map) connList.get(count);
                    // Each connection of a Xen master is handled both ways. It may be a VM of the
                    // master, and its Z end is also read as a member whose own VM connections are
                    // collected.
                    if (isVMConnectionType(connMap)) {
                        Map zEndMap = (Map) connMap.get("AvctZEnd");
                        String vmUUID = getUUID(zEndMap);

                        // put it into the discovered map, for deletion of unused/orphaned VM units
                        // later

                        m_allDiscoveredVMMap.put(vmUUID, zEndMap);

                        if (VirtualDiscoverHelper
                                .isVirtualMachineLicensed(zEndMap, t_dsview)) {
                            vmList.add(unitUUID + "$$" + vmUUID);
                        }
                    }
                    // get the vms of the slave on the z end of this connection
                    Map extMap = (Map) ((Map) connList.get(count)).get("AvctZEnd");
                    String xenMemOid = ((Long) extMap.get("AvctOid")).toString();
                    // From here unitUUID holds this member's GUID, and it stays set for the
                    // connections that follow.
                    unitUUID = getUUID(extMap);

                    List xenMemVMList = VirtualDiscoverHelper.getAllConnections("AvctOid",
                            xenMemOid, t_dsview, true);

                    for (int eCount = 0; eCount < xenMemVMList.size(); eCount++) {
                        Map connMapMem = (Map) xenMemVMList.get(eCount);
                        if (isVMConnectionType(connMapMem)) {
                            Map zEndMap = (Map) connMapMem.get("AvctZEnd");
                            String vmUUID = getUUID(zEndMap);
                            // put it into the discovered map, for deletion of unused/orphaned
                            // VM units later

                            m_allDiscoveredVMMap.put(vmUUID, zEndMap);

                            if (VirtualDiscoverHelper
                                    .isVirtualMachineLicensed(zEndMap, t_dsview)) {
                                vmList.add(unitUUID + "$$" + vmUUID);
                            }
                        }

                    }

                }
            }

            // Holds host$$vm ids of licensed VMs only, in the order found.
            return vmList;
        } catch (Exception ex) {
            Trace
                    .logError("Virtualization.ConfigManagementImpl::getAllVMList()", "Could not get all the list\n"
                            + ex.getMessage());

            // Any failure returns an empty selection, so the resync then adds every VM as
            // unmanaged.
            return Collections.EMPTY_LIST;
        }

    }

    /**
     * simple get uuid from the unit map
     */
    private String getUUID(Map connectionMap) {

        Map extMap = (Map) connectionMap.get("AvctExtendedProperties");

        // Expects a map with extended properties. A missing extended map throws.
        return (String) extMap.get("AvctUnitGuid");
    }

    /**
     * checks if it is a virtual machine connection
     */
    private boolean isVMConnectionType(Map connectionMap) {
        // local variables
        boolean bVMConn = false;
        // check if it is a connection map
        if (!VirtualizationUtils.isMapEmpty(connectionMap)) {
            // check for VM connection
            // get the connection type
            String connType = (String) connectionMap.get("AvctType");
            // A non-empty map must carry AvctType, or the equals call throws.
            if (connType.equals("virtualConnection")) {

                bVMConn = true;

            }
        }
        return bVMConn;
    }

    // some utility functions which helps to work with esx map
    /**
     * @param vmManagedObjectId vm moref value
     * @return the vm id for the server
     */
    public int getVirtualMachineObjectId(String vmManagedObjectId) {
        // A managed object id like "vm-42" gives 42. The text before the dash is ignored.
        StringTokenizer st = new StringTokenizer(vmManagedObjectId, "-");

        // No dash throws NoSuchElementException, and a non-numeric tail throws
        // NumberFormatException.
        st.nextToken(); // vm
        return Integer.parseInt(st.nextToken().trim()); // number

    }

    // map to store all the discovered vm(its zend) in vc
    private Map m_allDiscoveredVMMap = null;

    // map of ESX units to be renamed, keyed by ip
    private Map m_esxNameChangeMap = null;

    private Map m_xenMemNameChangeMap = null;

    // map to store all the vm selected in the each ESX server
    private Map selectedEsxVMMap = new HashMap();

    // map to store all the vm selected under the xen hosts
    private Map selectedXenVMMap = new HashMap();

    /**
     * Removes one VSI system on its own thread. Only deenroll starts it, once per call.
     */
    class SystemRemoveWorkerThread
            implements Runnable {
        QueryObject _Qo;

        SystemRemoveWorkerThread(QueryObject qo) {
            _Qo = qo;
        }

        public void run() {
            Trace.logInfo(TRACE_CONTEXT, "::SystemRemoveWorkerThread.run() removing "
                    + _Qo.getProtocolType() + "://" + _Qo.getAddress() + " from current VSI managed objects.");
            VsiPortal.removeSystem(_Qo);
            Trace.logInfo(TRACE_CONTEXT, "::SystemRemoveWorkerThread.run() removed "
                    + _Qo.getProtocolType() + "://" + _Qo.getAddress() + " from current VSI managed objects.");
        }
    }
    
    /**
     * Update Unit Topology for resync
     * Remove Connections from old unit(s) to new unit(s).
     * Delete old unit(s) if no other connection exists.
     * Merge units(s) by name if there are any duplicates.
     * @param unitList
     */
    public static void updateUnitTopology(List unitList) {
        final String szTraceContext = TRACE_CONTEXT + "updateUnitTopology()";

        try {
            // Static, so the DSView interface comes from the add-on context rather than m_Nmm.
            DSViewInterface t_dsview = NmmAddonContextFactory.getNmmAddonContextFactory()
                    .getNmmAddonContext().getDSView();

            if (t_dsview == null) {
                Trace.logError(szTraceContext,
                        "DSView  object is null. Could not perform update topology on ");
                return;
            }
            if (!VirtualizationUtils.isListEmpty(unitList)) {
                // Only the first unit is sent. Discovery returns at most one, the top system.
                Map elementMap = (Map) unitList.get(0);

                Map propertiesMap = new HashMap();
                propertiesMap.put("AvctClassification",
                        "avctTopologyUpdateProperties");
                // Resync asks DSView to drop offline connections, delete units left without
                // connections and merge units with the same name. Only the first unit of the list
                // is passed.
                propertiesMap.put(
                        "AvctRemoveOfflineConnections",
                        new Boolean(true));
                propertiesMap.put(
                        "AvctDeleteUnitsNoConnections",
                        new Boolean(true));
                propertiesMap.put("AvctMergeUnitsByName",
                        new Boolean(true));

                t_dsview.getRepositoryService().updateTopology(elementMap,
                        propertiesMap);

                Trace.logInfo(szTraceContext,
                        "Update topology successfully ran on unit address ");
            } else {
                Trace.logError(szTraceContext,
                        "Discovery method returned empty list for ");
            }
        } catch (Exception ex) {
            // Errors are only logged. Resync returns its units whether or not the update ran.
            Trace.logError(szTraceContext,
                    "Error occured while updating the topology.\n" + "Error Message: " + ex.getMessage());
        }

    }

    private boolean getUnmanagedState(String szKey) {
        List resultsList = null;
        boolean bStatus = false;
        try {
            // create a Query map, to read the database

            HashMap queryMap = new HashMap();

            // Reads the "Virtualizationsettings" row of the property table as Java Properties.
            queryMap.put("AvctClassification", "avctQueryFilter");

            queryMap.put("AvctQueryClassification",
                    "avctPropertyTable");

            HashMap queryAttributesMap = new HashMap();

            queryAttributesMap.put("AvctQueryReturnType",
                    "avctJavaProperties");

            queryAttributesMap.put("AvctPropertyName", "Virtualizationsettings");

            queryMap.put("AvctQueryAttributes", queryAttributesMap);

            // query the DSView database
            resultsList = m_Nmm.getDSViewInterface().getRepositoryService().getElements(queryMap);

            // Determine the state of the setting we are looking for
            Map elementMap = (Map) resultsList.get(0);
            Properties properties = (Properties) elementMap
                    .get("AvctPropertyValue");

            for (Enumeration propertyNames = properties.propertyNames(); propertyNames
                    .hasMoreElements();) {
                String key = (String) propertyNames.nextElement();
                // When several keys match ignoring case, the last one enumerated decides.
                // Properties gives no fixed order for that.
                if (key.compareToIgnoreCase(szKey) == 0) {

                    String val = properties.getProperty(key);
                    // The key matches without regard to case, and only the value "on" (in any
                    // case) turns the setting on.
                    if (val.compareToIgnoreCase("on") == 0) {
                        bStatus = true;
                    } else {
                        bStatus = false;
                    }

                }

            }

            // A missing key leaves the setting off.
            return bStatus;

        } catch (DSViewException de) {
            Trace
                    .logError(
                            "VirtualPlugin.ConfigManagementImpl::getUnmanagedState()",
                            "DSView Exception occurred while attempting to read db for UnManaged VM parameters. "
                                    + de.getMessage());

            return false;

        } catch (Exception e) {
            Trace
                    .logError(
                            "VirtualPlugin.ConfigManagementImpl::getUnmanagedState()",
                            "DSView Exception occurred while attempting to read db for UnManaged VM parameters. "
                                    + e.getMessage());

            return false;
        }
    }

// implementation of getExtendedData to collect virtual data on demand 
	public Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap) throws DSViewException {
            Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getExtendedData", "getExtendedData start...");
		Map returnMap = null;
		Map defValueMap = null;
		QueryFactory queryFactory = QueryFactory.getInstance();

		// infoMap must hold a non-empty avctVirtualInfo list. Only its first definition is
		// requested.
		List list = (List) infoMap.get("avctVirtualInfo");
		String szDefinition = (String) list.get(0);
		String definition = szDefinition;
		// A definition may carry an index after a dot. "avctVirtualDiskSizeMB.2" is read as
		// "avctVirtualDiskSizeMB" at index 2, and no dot means index 0.
		int dotPos = definition.indexOf(".");
		int index = 0;
		if (dotPos > -1) {
			// A non-numeric suffix throws NumberFormatException, which is not a QueryException and
			// leaves the method unwrapped.
			index = Integer.parseInt(definition.substring(dotPos + 1, definition.length()));
			definition = definition.substring(0, dotPos);
		}
		String szUnitType = (String) targetMap.get("AvctType");
		try {
			// The query is built for the definition without its index.
			IQuery query = queryFactory.createQuery(controllerMap, targetMap, definition);
                        Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getExtendedData", "Find the metric value for metric definition: " + szDefinition);
			Map<String, Object> propertyMap = query.find();
			String szValue = null;
			if (!propertyMap.isEmpty()) {
                            Trace.logInfo(
                                    "VirtualPlugin.ConfigManagementImpl::getExtendedData",
                                    "Property map with virtualization data found");
				defValueMap = new HashMap();
				Key definitionKey = queryFactory.getDefinitionKey(szUnitType, definition);
				szValue = getDefinitionValue(definitionKey, propertyMap, index);
                                
                                Trace.logInfo(
                                        "VirtualPlugin.ConfigManagementImpl::getExtendedData", szValue);
				// The requested value is stored under the name exactly as asked, e.g.
				// "avctVirtualDiskSizeMB.2".
				defValueMap.put(szDefinition, szValue);

                                try {
					// Every key the unit type supports is then filled from the same property map.
					// One request thus returns every metric available, and the requested entry may
					// be written again with the same value.
					Collection<Key> keys = BaseKey.getSupportedKeys(szUnitType);
					Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getExtendedData", "Retrieved keys from BaseKey collection");
                                        
                                        Iterator<Key> iter = keys.iterator();
					
					while (iter.hasNext()) {
						Key objKey = iter.next();
						// A key whose list is absent from the property map adds nothing.
						ArrayList tempList = (ArrayList) propertyMap.get(BaseKey.KEYS.get(objKey));
						if (tempList != null) {
							// Indexed metrics are stored once per element as "def.n", and element
							// 0 also under the plain name. Two datastores give "def", "def.0" and
							// "def.1".
							if (isIndexExistsInKey(objKey.getDefinition())) {

								for (int count = 0; count < tempList.size(); count++) {
									szValue = getDefinitionValue(objKey, propertyMap, count);
									if (szValue != null) {
                                                                                Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getExtendedData", "Indexed property found");
										if (count == 0) {
											defValueMap.put(objKey.getDefinition(), szValue);
										}
										defValueMap.put(objKey.getDefinition() + "." + count, szValue);
									}
								}

							} else {
								szValue = getDefinitionValue(objKey, propertyMap, 0);
								if (szValue != null) {
                                                                        Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getExtendedData", "Non indexed property found");
                                                                        defValueMap.put(objKey.getDefinition(), szValue);
                                                                }
                                                        }
                                                }
					}
				}
                                catch (Exception ex) {
                                        Trace.logError("VirtualPlugin.ConfigManagementImpl::getExtendedData",
                                                "Error retrieving value for " + szDefinition + " Error Message:" + ex.getMessage());
                                }
                        }
                        else{
                            Trace.logError("VirtualPlugin.ConfigManagementImpl::getExtendedData",
                            "No data found, empty property map for " + szDefinition);                          
                        }
                        
			// null is returned when nothing was found, not an empty map.
			if (defValueMap != null && !defValueMap.isEmpty()) {
				returnMap = new HashMap();
				returnMap.put("AvctClassification", "avctData");
				returnMap.put("avctVirtualInfo", defValueMap);
			} else {
                                Trace.logError("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                                "Could not find key for " + szDefinition);
			}
		} catch (QueryException ex) {
			Logger.getLogger(ConfigManagementImpl.class.getName()).log(Level.SEVERE, null, ex);
			// Query failures leave as DSViewException wrapping the QueryException.
			throw new DSViewException(ex);
		}
		// null, not an empty map, when no value was found.
		return returnMap;
	}

	/**
	 * Returns "" when the key name, key or entry is unknown, or when the element is empty. A
	 * present element without the entry gives null.
	 */
	private String getDefinitionValue(Key objKey, Map<String, Object> propertyMap, int index) {
		String tSzDefinition = objKey.getDefinition();

		// Maps each VSI key to the entry name inside its property elements.
		Map<String, String> keyNames = BaseKey.KEYNAMES.get(objKey);
		PropertyMap tempMap = null;
		String szValue = "";

		// A missing key name, key or entry gives "", not null, so callers store an empty value.
		if (keyNames == null) {
                    Trace.logError("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                    "Could not find key name for " + objKey.getDefinition());
			return szValue;
		}

		String key = BaseKey.KEYS.get(objKey);
		if (key == null) {
                    Trace.logError("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                    "Could not find key for " + objKey.getDefinition());
			return szValue;
		}

		String entry = keyNames.get(key);
		if (entry == null) {
                    Trace.logError("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                    "Could not find entry for " + objKey.getDefinition());
			return szValue;
		}

		ArrayList tempList = (ArrayList) propertyMap.get(key);
		if (tempList != null) {
			// For the NIC and datastore counts the value is the size of the list, not one element
			// of it.
			if ((tSzDefinition.equals(VMKey.get("avctVirtualNumberNics").getDefinition())
					|| tSzDefinition.equals(VMKey.get("avctVirtualNumberDataStores").getDefinition()))) {
                            Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                            "Returning size of array list for metric " + tSzDefinition);
				// Counts ignore index. A list of three NICs gives "3".
				szValue = String.valueOf(tempList.size());
			} else {
				// index must be within the list, or get throws.
				tempMap = (PropertyMap) tempList.get(index);

				// An empty element leaves the value "".
				if (!tempMap.isEmpty()) {
					if (tSzDefinition.equals(VMKey.get("avctVirtualMachineSuspendTimeSec").getDefinition())) {

						// Suspend time is returned as epoch milliseconds of the stored calendar.
						GregorianCalendar cal = (GregorianCalendar) tempMap.getProperty(entry);
						if (cal != null) {
							long time = cal.getTimeInMillis();
							szValue = String.valueOf(time);
						}
					} else {
						// The entry must hold a String, or the cast throws.
						szValue = (String) tempMap.getProperty(entry);                                                
					}
                                }
			}
                        Trace.logInfo("VirtualPlugin.ConfigManagementImpl::getDefinitionValue", szValue);
		} else{
                    Trace.logError("VirtualPlugin.ConfigManagementImpl::getDefinitionValue",
                    "Property map is empty or does not have list for " + objKey.getDefinition());	
                }

		return szValue;
	}

	/**
	 * check if the definition is an indexed metric
	 * 
	 * @param definition name
	 * @return true if the definition requires an index
	 */
        
        
        private boolean isIndexExistsInKey(String definitionName) {
            // Only these eight definitions are indexed. All others are read at index 0 and stored
            // once.
            boolean bReturn = false;
            Trace.logInfo("VirtualPlugin.ConfigManagementImpl::isIndexExistsInKey", "Metric definition name: " + definitionName);
            if ("avctVirtualDatastoreCapacityMB".equals(definitionName)
                    || "avctVirtualDatastoreFreeMB".equals(definitionName)
                    || "avctVirtualDiskSizeMB".equals(definitionName)
                    || "avctVirtualDiskSizeFreeMB".equals(definitionName)
                    || "avctVirtualResourcePoolCpuUsage".equals(definitionName)
                    || "avctVirtualResourcePoolMemoryUsage".equals(definitionName)
                    || "avctVirtualClusterCPUResource".equals(definitionName)
                    || "avctVirtualClusterMemory".equals(definitionName)) {
                bReturn = true;
            }
            Trace.logInfo("VirtualPlugin.ConfigManagementImpl::isIndexExistsInKey", "return value '" + bReturn + "' for " + definitionName);
            return bReturn;
	}

}
