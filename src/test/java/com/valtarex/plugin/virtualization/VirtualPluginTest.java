package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.host.MemoryRepository;
import com.valtarex.dsview.host.StandInHost;
import com.valtarex.vsi.common.Inventory;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiPortal;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.*;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The service jobs of the virtualization add-on, set up and started once by the stand-in host,
 * against the vsi stand-in with its data file (reloaded before each test, as is the repository).
 */
class VirtualPluginTest {
    static StandInHost host;
    static MemoryRepository repo;
    static NmmAddOnInterface addOn;
    static ConfigManagementInterface config;

    @BeforeAll
    static void load() throws Exception {
        host = new StandInHost();
        host.setUser(5, "admin", 1);
        repo = host.getRepositoryService();
        addOn = host.load(VirtualPlugin.class.getName());
        addOn.getNmmManagementInterface().start();
        config = addOn.getConfigManagementInterface();
    }

    @BeforeEach
    void freshServersAndRepository() throws Exception {
        Inventory.load("vsi-inventory.properties");
        VsiPortal.shutdownAllSystems();
        for (Object o : repo.getElements(map("AvctClassification", "avctQueryFilter"))) {
            Object oid = ((Map) o).get("AvctOid");
            if (!"avctServer".equals(((Map) o).get("AvctClassification"))
                    && !repo.getElements(map("AvctClassification", "avctQueryFilter", "AvctQueryAttributes", map("AvctOid", oid))).isEmpty()) {
                repo.deleteElements(map("AvctOid", oid));
            }
        }
    }

    static Map map(Object... pairs) {
        Map m = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** The entity the add-unit wizard hands on for a server of the data file, with the VMs chosen. */
    static Map entity(String type, String address, String user, String password, String... vms) {
        boolean windows = type.equals("virtualHyperV") || type.equals("virtualVmm");
        return map("AvctClassification", "avctConfiguredDiscovery", "AvctType", type, "AvctAddress", address, "AvctName", address,
                "AvctUserName", user, "AvctPassword", password, "AvctDomain", windows ? "LAB" : "", "AvctPort", windows ? "" : "443",
                "AvctUnitProtocol", windows ? "" : "https", "discoveredVirtualMachines", new ArrayList(Arrays.asList(vms)));
    }

    static Map vCenter(String... vms) {
        return entity("virtualCenter", "127.0.0.21", "administrator", "vc-secret", vms);
    }

    static Map esx9(String... vms) {
        return entity("virtualEsx", "127.0.0.25", "root", "esx-secret", vms);
    }

    static Map xenPool(String... vms) {
        return entity("virtualXen", "127.0.0.41", "root", "xen-secret", vms);
    }

    /** The host's add-unit step (discovery, store, enroll); returns the stored server unit. */
    static Map add(Map entity) throws DSViewException {
        return host.addUnit(addOn, entity);
    }

    static Map unit(String name) throws DSViewException {
        return repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctUnit",
                "AvctQueryAttributes", map("AvctName", name)));
    }

    static Map ext(Map unit) {
        return (Map) unit.get("AvctExtendedProperties");
    }

    static List<Map> zConns(Map unit) {
        return (List<Map>) unit.get("AvctZConnections");
    }

    /** The names of the units at the Z ends of the unit's connections, in order. */
    static List<String> zNames(Map unit) {
        List<String> names = new ArrayList<String>();
        for (Map c : zConns(unit)) {
            names.add((String) ((Map) c.get("AvctZEnd")).get("AvctName"));
        }
        return names;
    }

    static Map zEnd(Map unit, String name) {
        for (Map c : zConns(unit)) {
            if (name.equals(((Map) c.get("AvctZEnd")).get("AvctName"))) {
                return (Map) c.get("AvctZEnd");
            }
        }
        return null;
    }

    static boolean managed(Map unit) {
        return !((List) unit.get("AvctCategory")).contains("avctCategoryUnmanaged");
    }

    /**
     * The names of the events logged so far, in order, each once where it follows itself: the
     * add-ons other test classes started in this JVM listen to the backend too.
     */
    static List<String> events() throws DSViewException {
        List<String> names = new ArrayList<String>();
        for (Object e : repo.getElements(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctEvent"))) {
            String name = (String) ((Map) e).get("AvctEventName");
            if (names.isEmpty() || !names.get(names.size() - 1).equals(name)) {
                names.add(name);
            }
        }
        return names;
    }

    static Map event(String name) throws DSViewException {
        return repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctEvent",
                "AvctQueryAttributes", map("AvctEventName", name)));
    }

    static void await(BooleanSupplier condition, long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static QueryObject system(String address) {
        QueryObject qo = new QueryObject();
        qo.setAddress(address);
        return qo;
    }

    static String status(NmmManagementInterface m) throws DSViewException {
        return (String) m.getOperationalStatus().get("AvctNmmOperationalStatus");
    }

    // ---- the jobs ----------------------------------------------------------------------------

    @Test
    void startRegistersTheKnownTopLevelServersAndSubscribesToTheirEvents() throws Exception {
        NmmManagementInterface m = addOn.getNmmManagementInterface();
        add(vCenter());
        add(esx9());
        // the add-ons of other test classes in this JVM are subscribed too
        int subscribed = VsiPortal.countEventObservers(202);
        m.stop();
        assertEquals("avctNmmInactive", status(m));
        assertFalse(VsiPortal.isSystemAvailable(system("127.0.0.21")));
        await(() -> VsiPortal.countEventObservers(202) == subscribed - 1, 10);

        assertEquals("avctNmmActive", m.start().get("AvctNmmOperationalStatus"));
        // registration and subscription run on threads of their own
        await(() -> VsiPortal.isSystemAvailable(system("127.0.0.21")) && VsiPortal.isSystemAvailable(system("127.0.0.25"))
                && VsiPortal.countEventObservers(202) == subscribed, 10);
        // an ESX host of the vCenter is reached through it, not registered on its own
        assertFalse(VsiPortal.isSystemAvailable(system("127.0.0.22")));
        Inventory.set("vm-902", "power", "poweredOn");
        await(() -> wasLogged("poweredOnEvent"), 10);
        assertEquals("test-01", ((Map) event("poweredOnEvent").get("AvctEventUnit")).get("AvctName"));
    }

    static boolean wasLogged(String name) {
        try {
            return events().contains(name);
        } catch (DSViewException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void upgradeLeavesTheAddOnInactiveAndConsolidateHasNothingToDo() throws Exception {
        NmmManagementInterface m = addOn.getNmmManagementInterface();
        assertEquals("avctNmmActive", status(m));
        assertEquals("avctNmmInactive", m.upgrade(new HashMap()).get("AvctNmmOperationalStatus"));
        assertTrue(m.consolidate(new HashMap()).isEmpty());
        m.start();
    }

    @Test
    void discoveryGivesEachKindOfServerItsHostsAndVirtualMachines() throws Exception {
        Map vc = (Map) config.discovery(vCenter("esx-1$$vm-101"), new HashMap()).get(0);
        assertEquals("vcenter-lab", vc.get("AvctName"));
        assertEquals(Arrays.asList("esx-01.lab", "esx-02.lab"), zNames(vc));
        Map esx1 = zEnd(vc, "esx-01.lab");
        assertEquals("127.0.0.21", ext(esx1).get("AvctParentServer"));
        assertEquals(Arrays.asList("web-01", "db-01"), zNames(esx1));
        assertTrue(managed(zEnd(esx1, "web-01")));
        assertFalse(managed(zEnd(esx1, "db-01")));
        assertEquals("avctServiceVnc,avctServiceTerminalServices", ext(zEnd(esx1, "web-01")).get("AvctServicesType"));
        assertEquals("avctServiceVnc,avctServiceSsh", ext(zEnd(esx1, "db-01")).get("AvctServicesType"));
        // an embedded host gets no default service
        assertNull(ext(zEnd(vc, "esx-02.lab")).get("AvctServicesType"));

        Map esx = (Map) config.discovery(esx9(), new HashMap()).get(0);
        assertEquals(Arrays.asList("mail-01", "test-01"), zNames(esx));
        assertEquals("avctServiceSsh", ext(esx).get("AvctServicesType"));

        Map xen = (Map) config.discovery(xenPool(), new HashMap()).get(0);
        assertEquals("xen-01.lab", xen.get("AvctName"));
        assertEquals(Arrays.asList("xweb-01", "xen-02.lab"), zNames(xen));
        assertEquals(Arrays.asList("xdb-01"), zNames(zEnd(xen, "xen-02.lab")));

        Map hv = (Map) config.discovery(entity("virtualHyperV", "127.0.0.51", "Administrator", "hv-secret"), new HashMap()).get(0);
        assertEquals(Arrays.asList("app-01", "app-02"), zNames(hv));
        assertEquals("avctServiceTerminalServices", ext(hv).get("AvctServicesType"));

        // the VMM server's second Hyper-V host does not respond: it is left out
        Map vmm = (Map) config.discovery(entity("virtualVmm", "127.0.0.61", "Administrator", "vmm-secret"), new HashMap()).get(0);
        assertEquals(Arrays.asList("hyperv-11"), zNames(vmm));
        assertEquals(Arrays.asList("file-01"), zNames(zEnd(vmm, "hyperv-11")));

        DSViewException refused = assertThrows(DSViewException.class,
                () -> config.discovery(entity("virtualEsx", "127.0.0.25", "root", "wrong"), new HashMap()));
        assertEquals("The server refused the user name or password.", refused.getMessage());
        assertTrue(config.discovery(map("AvctType", "virtualDesktop"), new HashMap()).isEmpty());
    }

    @Test
    void resyncKeepsOnlyLicensedVirtualMachinesManagedAndDropsTheOnesGoneFromTheServer() throws Exception {
        Map esx = add(esx9("esx-9$$vm-901", "esx-9$$vm-902"));
        assertTrue(managed(unit("mail-01")) && managed(unit("test-01")));
        // the server drops test-01 and gets a new VM while the add-on does not listen
        VsiPortal.shutdownAllSystems();
        Inventory.remove("vm-902");
        Inventory.add("esx-9", "vm-903", "web-09", "127.0.0.38");

        esx.put("AvctClassification", "avctUnit");
        List found = config.discovery(esx, new HashMap());
        assertEquals(Arrays.asList("mail-01", "web-09"), zNames((Map) found.get(0)));
        // the licence service refuses the add-on licence for every VM, so none stays managed
        assertFalse(managed(unit("mail-01")));
        assertFalse(managed(unit("web-09")));
        assertNull(unit("test-01"));
        assertEquals(Arrays.asList("mail-01", "web-09"), zNames(unit("esx-09.lab")));

        // a host reached through its vCenter is resynced through the vCenter
        add(vCenter());
        Map child = unit("esx-01.lab");
        child.put("AvctClassification", "avctUnit");
        assertTrue(config.discovery(child, new HashMap()).isEmpty());
    }

    @Test
    void enrollActivatesTheServerAndRenamesTheHostsTheVCenterNamesAnew() throws Exception {
        // an ESX host added on its own earlier, since renamed on its vCenter
        add(entity("virtualEsx", "127.0.0.22", "administrator", "vc-secret"));
        assertTrue(VsiPortal.isSystemAvailable(system("127.0.0.22")));
        Inventory.set("esx-1", "name", "esx-01.lab.example");

        Map vc = add(vCenter());
        assertTrue(VsiPortal.isSystemAvailable(system("127.0.0.21")));
        // the host keeps its unit, under its old name until the rename 15 s after enrollment
        assertEquals("esx-01.lab", zNames(vc).get(0));
        assertEquals(1, repo.getElements(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctUnit",
                "AvctQueryAttributes", map("AvctAddress", "127.0.0.22"))).size());
        await(() -> unitNamed("esx-01.lab.example"), 25);
        // from then on it is reached through the vCenter only
        assertFalse(VsiPortal.isSystemAvailable(system("127.0.0.22")));

        assertNull(config.enroll(map("AvctType", "virtualDesktop", "AvctAddress", "127.0.0.99"), new HashMap()));
    }

    static boolean unitNamed(String name) {
        try {
            return unit(name) != null;
        } catch (DSViewException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void deenrollDropsATopLevelServerFromTheBackend() throws Exception {
        Map vc = add(vCenter());
        Map esx = add(esx9());
        // a host of the vCenter stays with it
        config.deenroll(unit("esx-01.lab"));
        config.deenroll(esx);
        await(() -> !VsiPortal.isSystemAvailable(system("127.0.0.25")), 10);
        assertTrue(VsiPortal.isSystemAvailable(system("127.0.0.21")));
        config.deenroll(vc);
        await(() -> !VsiPortal.isSystemAvailable(system("127.0.0.21")), 10);
    }

    @Test
    void indicatorsFlagATopologyChangeOnTheServer() throws Exception {
        Map esx = add(esx9());
        Map before = config.getIndicators(esx);
        assertNotNull(((Map) before.get("avctRoot")).get("avctTopologyChange"));
        Thread.sleep(1100);
        assertEquals(before, config.getIndicators(esx));
        Inventory.add("esx-9", "vm-903", "web-09", "127.0.0.38");
        assertNotEquals(before, config.getIndicators(esx));
        // a vCenter of its own is watched through its events, not by indicators
        assertTrue(config.getIndicators(add(vCenter())).isEmpty());
    }

    @Test
    void pushNamesRenamesTheVirtualMachinesOnTheServer() throws Exception {
        Map esx = add(esx9());
        Map names = map("avctRoot|0,virtualConnection,vm-901", "mail-02", "avctRoot|1,virtualConnection,vm-902", "test-01");
        assertEquals(map("avctRoot|0,virtualConnection,vm-901", "avctSuccess", "avctRoot|1,virtualConnection,vm-902", "avctNoChange"),
                config.pushNames(esx, names));
        assertEquals("mail-02", VsiPortal.getVirtualObject(objectOf(esx, "vm-901")).getName());
        // a connection the host does not know ends the call
        assertEquals(map("avctRoot|7,virtualConnection,vm-999", "avctNoChange"),
                config.pushNames(esx, map("avctRoot|7,virtualConnection,vm-999", "ghost")));
    }

    /** The backend's name for an object of the server unit. */
    static QueryObject objectOf(Map server, String objectId) throws DSViewException {
        QueryObject qo = com.valtarex.plugin.virtualization.common.VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), server, server, false);
        qo.setObjectId(objectId);
        return qo;
    }

    @Test
    void powerSettingsComeFromTheVirtualMachinesEsxHost() throws Exception {
        add(esx9());
        Map mail = unit("mail-01");
        assertEquals(map("avctPowerDelayOnTime", "120", "avctPowerDelayOffTime", "60"),
                config.getData(mail, mail, Arrays.asList("avctPowerSettingsInfo")));
        assertTrue(config.getData(mail, mail, Arrays.asList("avctOutletSettings")).isEmpty());
        add(entity("virtualHyperV", "127.0.0.51", "Administrator", "hv-secret"));
        Map app = unit("app-01");
        assertTrue(config.getData(app, app, Arrays.asList("avctPowerSettingsInfo")).isEmpty());
    }

    @Test
    void extendedDataGivesTheMetricsOfTheDefinitionsTopic() throws Exception {
        Map esx = add(esx9());
        Map data = config.getExtendedData(esx, esx, map("avctVirtualInfo", Arrays.asList("avctVirtualCpuMHZ")));
        assertEquals("avctData", data.get("AvctClassification"));
        Map values = (Map) data.get("avctVirtualInfo");
        assertEquals("2600", values.get("avctVirtualCpuMHZ"));
        assertEquals("2", values.get("avctVirtualNumberVms"));
        // a metric of several objects comes once per object as "definition.n", the first also plain
        values = (Map) config.getExtendedData(esx, esx, map("avctVirtualInfo", Arrays.asList("avctVirtualDatastoreCapacityMB.1"))).get("avctVirtualInfo");
        assertEquals("2199023255552", values.get("avctVirtualDatastoreCapacityMB.1"));
        assertEquals(values.get("avctVirtualDatastoreCapacityMB.0"), values.get("avctVirtualDatastoreCapacityMB"));
        assertEquals("549755813888", values.get("avctVirtualDatastoreCapacityMB"));
        Map mail = unit("mail-01");
        values = (Map) config.getExtendedData(esx, mail, map("avctVirtualInfo", Arrays.asList("avctVirtualPhysicalMemoryTotalMB"))).get("avctVirtualInfo");
        assertEquals("2048", values.get("avctVirtualPhysicalMemoryTotalMB"));
        assertThrows(DSViewException.class, () -> config.getExtendedData(esx, map("AvctType", "virtualDesktop"),
                map("avctVirtualInfo", Arrays.asList("avctVirtualCpuMHZ"))));
    }

    static Map statusOf(Map status, String connection) {
        return (Map) status.get(connection);
    }

    @Test
    void statusOfTheServerAndOfEachVirtualMachineConnection() throws Exception {
        FaultManagementInterface fault = addOn.getFaultManagementInterface();
        Map esx = add(esx9("esx-9$$vm-901"));
        Map status = fault.getStatusInformation(esx);
        assertEquals("avctResponding", statusOf(status, "avctRoot").get("AvctOperationalStatus"));
        Map mail = statusOf(status, "avctRoot|0,virtualConnection,vm-901");
        assertEquals(map("virtualConnection", "avctActive"), mail.get("avctSessionStatus"));
        assertEquals("avctOn", mail.get("AvctPowerStatus"));
        Map test = statusOf(status, "avctRoot|1,virtualConnection,vm-902");
        assertEquals("avctResponding", test.get("AvctOperationalStatus"));
        assertEquals("avctOff", test.get("AvctPowerStatus"));

        // a powered-on VM that is not managed is only idle
        VsiPortal.shutdownAllSystems();
        Inventory.set("vm-902", "power", "poweredOn");
        test = statusOf(fault.getStatusInformation(esx), "avctRoot|1,virtualConnection,vm-902");
        assertEquals(map("virtualConnection", "avctIdle"), test.get("avctSessionStatus"));

        Inventory.set("esx-9", "state", "notResponding");
        status = fault.getStatusInformation(esx);
        assertEquals("avctNotResponding", statusOf(status, "avctRoot").get("AvctOperationalStatus"));
        assertEquals("avctNotResponding", statusOf(status, "avctRoot|0,virtualConnection,vm-901").get("AvctOperationalStatus"));

        // a Xen pool master asks for each of its VMs on its own
        Map xen = add(xenPool());
        status = fault.getStatusInformation(xen);
        assertEquals("avctOn", statusOf(status, "avctRoot|1,virtualConnection,vm-x11").get("AvctPowerStatus"));
        // a vCenter reports itself only
        assertEquals(Collections.singleton("avctRoot"), fault.getStatusInformation(add(vCenter())).keySet());
        assertThrows(IllegalArgumentException.class, () -> fault.getStatusInformation(null));
    }

    @Test
    void powerAndRebootOperationsRunOnTheServerWithTheirEvents() throws Exception {
        OperationInterface ops = addOn.getOperationInterface();
        Map esx = add(esx9());
        Map mail = unit("mail-01");
        assertTrue(ops.isOperationSupportedByElement("powerOffOperation", mail));
        assertFalse(ops.isOperationSupportedByElement("avctReboot", mail));
        // forced shutdown is offered for Hyper-V and Xen guests only
        assertFalse(ops.isOperationSupportedByElement("forcedVmShutdownOperation", mail));
        assertTrue(ops.isOperationSupportedByElement("esxRebootOperation", esx));

        ops.performOperation(esx, mail, "powerOffOperation");
        assertEquals(Arrays.asList("powerOffStartEvent", "poweredOffEvent"), events());
        assertEquals("avctOff", statusOf(addOn.getFaultManagementInterface().getStatusInformation(esx),
                "avctRoot|0,virtualConnection,vm-901").get("AvctPowerStatus"));
        DSViewException refused = assertThrows(DSViewException.class, () -> ops.performOperation(esx, mail, "suspendOperation"));
        assertEquals("The virtual machine is not in a state that allows the operation.", refused.getMessage());
        assertEquals(Arrays.asList("suspendStartEvent", "suspendFailedEvent", "suspendRequestFailedEvent"), events().subList(2, 5));
        assertEquals("The virtual machine is not in a state that allows the operation.",
                ((String[]) event("suspendRequestFailedEvent").get("AvctEventArgs"))[1]);

        ops.performOperation(esx, esx, "esxRebootOperation");
        assertEquals(Arrays.asList("rebootStartEvent", "hostRebootingEvent", "hostRebootedEvent"), events().subList(5, 8));
        assertThrows(DSViewException.class, () -> ops.performOperation(esx, mail, "forcedVmShutdownOperation"));

        // a Hyper-V guest can be shut down by force
        Map hv = add(entity("virtualHyperV", "127.0.0.51", "Administrator", "hv-secret"));
        Map app = unit("app-01");
        ops.performOperation(hv, app, "forcedVmShutdownOperation");
        assertEquals("avctOff", statusOf(addOn.getFaultManagementInterface().getStatusInformation(hv),
                "avctRoot|0,virtualConnection,vm-h1").get("AvctPowerStatus"));
    }

    @Test
    void toolsOpenTheWebClientAndTheConsoleViewersAndSetUpTheirSessions() throws Exception {
        ToolInterface tools = addOn.getToolInterface();
        Map vc = add(vCenter());
        List<Map> list = tools.getToolList(vc, vc);
        assertEquals("viClient", list.get(0).get("avctTool"));
        assertTrue(list.get(0).get("avctToolRedirect").toString().contains("127.0.0.21"), list.toString());
        Map esx1 = unit("esx-01.lab");
        Map web = unit("web-01");
        list = tools.getToolList(esx1, web);
        assertEquals(Arrays.asList("vmwareViewer", "html5VmwareViewer"), Arrays.asList(list.get(0).get("avctTool"), list.get(1).get("avctTool")));
        // the console of a VM of a host the vCenter manages opens with the vCenter's account
        assertNotNull(tools.performToolSetup(esx1, web, map("avctToolSetupVmConsole", "true")).get("avctTicket"));
        assertTrue(tools.isToolSupported("viClient", vc));
        assertTrue(tools.isToolSupportedByTarget("avctSshTool", vc, esx1, new HashMap()));

        Map esx = add(esx9());
        Map console = tools.performToolSetup(esx, unit("mail-01"), map("avctToolSetupVmConsole", "true"));
        assertEquals("avctToolSetupReply", console.get("AvctClassification"), console.toString());
        assertEquals("127.0.0.25", console.get("avctHostAddress"));
        assertEquals("902", console.get("avctAuthPort"));
        assertNotNull(console.get("avctTicket"));
        // the session runs with the server's account, not the user's: the add-on says so
        assertEquals("admin", event("vmImpersonationEvent").get("AvctEventUser"));

        Map hv = add(entity("virtualHyperV", "127.0.0.51", "Administrator", "hv-secret"));
        console = tools.performToolSetup(hv, unit("app-01"), map("avctToolSetupVmConsole", "true"));
        assertEquals("2179", console.get("avctHostRemoteConnectPort"));
        assertEquals("LAB", console.get("avctHostDomain"));
        assertEquals("hyperv-01", console.get("avctHostAddress"));

        Map ssh = tools.performToolSetup(esx, esx, map("subToolType", "avctSshTool"));
        assertEquals("avctSsh", ssh.get("AvctType"));
        // a VM the server keeps no console data for gets no session
        assertTrue(tools.performToolSetup(esx, unit("test-01"), map("avctToolSetupVmConsole", "true")).isEmpty());
    }

    /** The layout the add-on gives for a tab (and link) of a unit, as the UI asks for it. */
    static String tab(Map unit, int tab, Integer link) throws DSViewException {
        Map<String, String> parameters = map("requestType", "" + tab, "oid", unit.get("AvctOid").toString());
        if (link != null) {
            parameters.put("linkRequestType", "" + link);
        }
        return host.webRequest(addOn, parameters, null);
    }

    static String action(String type, Object... oids) throws DSViewException {
        StringBuilder list = new StringBuilder();
        for (Object oid : oids) {
            list.append(list.length() == 0 ? "" : ",").append(oid);
        }
        return host.webRequest(addOn, map("requestType", "actionRequest"),
                "<root><requestType>" + type + "</requestType><sourceOids>" + list + "</sourceOids></root>");
    }

    static Long connectionTo(String vm) throws DSViewException {
        return (Long) ((Map) ((List) unit(vm).get("AvctAConnections")).get(0)).get("AvctOid");
    }

    @Test
    void webRequestsLayOutTheTabsAndRunTheirActions(@TempDir java.nio.file.Path home) throws Exception {
        add(vCenter("esx-1$$vm-101"));
        add(xenPool());
        add(entity("virtualVmm", "127.0.0.61", "Administrator", "vmm-secret"));
        String names = host.webRequest(addOn, map("requestType", "getTabResources"), null);
        assertTrue(names.contains("<tab><idx>3</idx><label>Hosted Virtual Machines</label></tab>"), names);
        assertTrue(names.contains("<tab><idx>402</idx><label>Definitions</label></tab>"), names);

        String[][] tabs = { { "vcenter-lab", "7", "Lab" }, { "vcenter-lab", "8", "lab-cluster" }, { "vcenter-lab", "9", "esx-02.lab" },
                { "vcenter-lab", "10", "Resources" }, { "vcenter-lab", "4", "web-01 on esx-01.lab is powered on" },
                { "vcenter-lab", "5", "PowerOnVM_Task" }, { "esx-01.lab", "0", "LX-2200" }, { "xen-01.lab", "15", "xen-02.lab" },
                { "web-01", "13", "Windows Server 2019 (64-bit)" }, { "hyperv-11", "3", "file-01" } };
        for (String[] t : tabs) {
            String layout = tab(unit(t[0]), Integer.parseInt(t[1]), null);
            assertFalse(layout.contains("<error>"), layout);
            assertTrue(layout.contains(t[2]), t[0] + " tab " + t[1] + ": " + layout);
        }
        String st = tab(unit("esx-01.lab"), 1, 103); assertTrue(st.contains("datastore1"), st);
        assertTrue(tab(unit("vcenter-lab"), 6, 401).contains("Host memory usage"));
        String vms = tab(unit("esx-01.lab"), 3, null);
        assertTrue(vms.contains("<VM_NAME>web-01</VM_NAME><VM_IS_MANAGED>Yes</VM_IS_MANAGED><HOST_NAME>esx-01.lab</HOST_NAME><VM_POWER_STATE>Powered On</VM_POWER_STATE>"), vms);
        assertTrue(vms.contains("<VM_NAME>db-01</VM_NAME><VM_IS_MANAGED>No</VM_IS_MANAGED>"), vms);

        Long web = (Long) unit("web-01").get("AvctOid");
        Long db = (Long) unit("db-01").get("AvctOid");
        assertTrue(action("manageRequest", db).contains("<responseType>manageRequest</responseType>"));
        assertTrue(action("unmanageRequest", web).contains("<responseType>unmanageRequest</responseType>"));
        assertTrue(managed(unit("db-01")));
        assertFalse(managed(unit("web-01")));
        assertEquals(Arrays.asList("managedEvent", "unmanagedEvent"), events());

        // data logging needs a licence per connection, which the licence service refuses
        action("enableLoggingRequest", connectionTo("db-01"));
        assertEquals("loggingEnabledEvent", events().get(2));
        // logged against the vCenter the connection belongs to
        assertEquals("vcenter-lab", ((Map) event("loggingEnabledEvent").get("AvctEventUnit")).get("AvctName"));
        String logging = tab(unit("esx-01.lab"), 11, null);
        assertTrue(logging.contains("<datalogConnection>db-01</datalogConnection><datalogStatus>Disabled</datalogStatus>"), logging);

        String home0 = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            String alert = action("exportDlsKeyRequest", db);
            assertTrue(alert.contains(home.resolve("id_rsa_db-01").toString()), alert);
            assertTrue(new String(java.nio.file.Files.readAllBytes(home.resolve("id_rsa_db-01"))).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        } finally {
            System.setProperty("user.home", home0);
        }
        assertTrue(action("rebootRequest", db).contains("<error>"));
    }

    static String[] args(String event) throws DSViewException {
        return (String[]) event(event).get("AvctEventArgs");
    }

    @Test
    void serverEventsAreLoggedAndKeepTheRepositoryInStep() throws Exception {
        Map esx = add(esx9());
        Inventory.set("vm-901", "name", "mail-02");
        assertNull(unit("mail-01"));
        assertEquals("127.0.0.35", unit("mail-02").get("AvctAddress"));
        assertEquals(Arrays.asList("mail-01", "mail-02"), Arrays.asList(args("vmNameChangedEvent")).subList(0, 2));
        assertEquals("mail-02", ((Map) event("vmNameChangedEvent").get("AvctEventUnit")).get("AvctName"));

        Inventory.set("vm-902", "address", "127.0.0.39");
        assertEquals("127.0.0.39", unit("test-01").get("AvctAddress"));
        assertEquals(Arrays.asList("test-01", "(no address)", "127.0.0.39"), Arrays.asList(args("ipAddrChangedEvent")).subList(0, 3));

        Inventory.add("esx-9", "vm-903", "web-09", "127.0.0.38");
        assertEquals(Arrays.asList("mail-02", "test-01", "web-09"), zNames(unit("esx-09.lab")));
        assertEquals(Arrays.asList("web-09", "esx-09.lab"), Arrays.asList(args("vmCreatedEvent")).subList(0, 2));
        Inventory.remove("vm-903");
        assertNull(unit("web-09"));
        assertEquals("vmRemovedEvent", events().get(events().size() - 1));

        // the server is lost and found again while its unit stands
        Inventory.set("esx-9", "reachable", "false");
        Inventory.set("esx-9", "reachable", "true");
        assertEquals(Arrays.asList("connectionLostEvent", "connectionRecoveredEvent"), events().subList(events().size() - 2, events().size()));
        assertTrue(VsiPortal.isSystemAvailable(system("127.0.0.25")));
        // once the unit is gone, losing the server drops it from the backend
        repo.deleteElements(map("AvctOid", esx.get("AvctOid")));
        Inventory.set("esx-9", "reachable", "false");
        assertFalse(VsiPortal.isSystemAvailable(system("127.0.0.25")));

        // a VM migrated between the hosts of a vCenter moves with its unit
        add(vCenter());
        Object dbOid = unit("db-01").get("AvctOid");
        Inventory.move("vm-102", "esx-2");
        assertEquals(Arrays.asList("db-01", "esx-01.lab", "esx-02.lab"), Arrays.asList(args("migratedEvent")).subList(0, 3));
        assertEquals(Arrays.asList("web-01"), zNames(unit("esx-01.lab")));
        assertEquals(Arrays.asList("build-01", "db-01"), zNames(unit("esx-02.lab")));
        assertEquals(dbOid, unit("db-01").get("AvctOid"));
    }

    // ---- the rules the jobs rest on -----------------------------------------------------------

    @Test
    void aXenPoolWhoseMasterIsDownReportsItsVirtualMachinesNotRespondingWithNoUserLoggedIn() throws Exception {
        Map xen = add(xenPool());
        Inventory.set("xh-1", "state", "notResponding");
        host.setUser(-1, null, 1);   // the host's background poll
        try {
            Map status = addOn.getFaultManagementInterface().getStatusInformation(xen);
            assertEquals("avctNotResponding", statusOf(status, "avctRoot").get("AvctOperationalStatus"));
            assertEquals("avctNotResponding", statusOf(status, "avctRoot|1,virtualConnection,vm-x11").get("AvctOperationalStatus"));
        } finally {
            host.setUser(5, "admin", 1);
        }
    }

    @Test
    void aVirtualMachineNewToAKnownHostTakesTheNextFreePort() throws Exception {
        Map esx = add(esx9());
        // a VM kept on the host without the server's id for it, as one added by hand
        repo.add(map("AvctClassification", "avctConnection", "AvctType", "virtualConnection", "AvctAEnd", esx.get("AvctOid"),
                "AvctAEndPort", Integer.valueOf(5), "AvctZEnd", map("AvctClassification", "avctUnit", "AvctName", "legacy-01",
                        "AvctType", "virtualMachine", "AvctExtendedProperties", map("AvctServicesType", "avctServiceVnc"))));
        Long mailOid = (Long) unit("mail-01").get("AvctOid");
        VsiPortal.shutdownAllSystems();
        Inventory.remove("vm-901");
        Inventory.remove("vm-902");
        Inventory.add("esx-9", "vm-903", "web-09", "127.0.0.38");

        esx.put("AvctClassification", "avctUnit");
        Map found = (Map) config.discovery(esx, new HashMap()).get(0);
        assertEquals(Integer.valueOf(6), zConns(found).get(0).get("AvctAEndPort"));
        assertNull(unit("mail-01"));
        assertNotEquals(mailOid, unit("web-09").get("AvctOid"));
    }

    @Test
    void deleteAndResyncAreOfferedForTheTopLevelServersOfThisHostOnly() throws Exception {
        OperationInterface ops = addOn.getOperationInterface();
        Map vc = add(vCenter());
        Map esx = add(esx9());
        for (Map server : new Map[] { vc, esx }) {
            assertTrue(ops.isOperationSupportedByElement("avctDelete", server));
            assertTrue(ops.isOperationSupportedByElement("avctResync", server));
        }
        assertFalse(ops.isOperationSupportedByElement("avctResync", unit("esx-01.lab")));
        // a server another host owns
        esx.put("AvctServerOid", Long.valueOf(99));
        assertFalse(ops.isOperationSupportedByElement("avctDelete", esx));
    }
}
