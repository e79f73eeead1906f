package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The server cards: hardware, software, server settings, hosted VMs, events, data logging, the UI launcher. */
class ServerDecksTest extends DeckTestBase {

    /**
     * The servers are shared by every test in this class.
     */
    @BeforeAll
    static void servers() throws Exception {
        addServers();
    }

    static Object oid(String name) throws Exception {
        return named(name).get("AvctOid");
    }

    static List categories(String name) throws Exception {
        return (List) named(name).get("AvctCategory");
    }

    @Test
    void hardwareCardsAndTheVSwitchDrillDown() throws Exception {
        DeckSession s = open("serverConfigHardware", "esx-a1");
        s.show();
        assertEquals("esx-a1.lab", value(s, "name"));
        assertEquals("8 CPU X 2.4 GHz", value(s, "processors"));
        assertEquals("Connected", value(s, "state"));
        // The count is given as a string.
        assertEquals("2", value(s, "noOfVMs"));
        assertEquals(2, options(s, "networkList").size());
        s.show("serverConfigNetworking");   // the networking card lists vSwitches in the same list, without the networks
        assertEquals(new HashSet(Arrays.asList("vSwitch0", "vSwitch1")), options(s, "networkList").keySet());
        s.show("serverPropsGeneral");
        // Each card refills networkList with its own rows, so the keys differ from card to card:
        // vSwitch names here, row indices on the hardware card.
        assertEquals(new HashSet(Arrays.asList("0", "1")), options(s, "networkList").keySet());
        s.show("serverConfigStorage");
        // Columns the server gives no value for stay null rather than empty.
        assertEquals(Arrays.asList("ds-2", null, "2 GB", "1 GB", null), options(s, "storageList").get("1"));
        // The target resource list picks the vSwitch the drill-down card shows.
        s.setTargetResourceList(Arrays.asList("vSwitch1"));
        s.show("vSwitchDrillVSwitchPortGroups");
        assertEquals(Arrays.asList("Backup Network", "Backup VLAN 12"),
                Arrays.asList(((List) options(s, "portList").get("0")).get(0), ((List) options(s, "portList").get("1")).get(0)));
        s.setTargetResourceList(Arrays.asList("vSwitch0"));
        s.show("vSwitchDrillVSwitchPortGroups");
        assertEquals(Arrays.asList("0"), new ArrayList(options(s, "portList").keySet()));   // vSwitch1's rows are gone

        // A unit the server does not know gives the not-found error on the configuration cards.
        DeckSession gone = open("serverConfigHardware", "esx-gone");
        gone.show();
        assertEquals(Arrays.asList(": The object was not found on the server."), gone.getErrors());
    }

    @Test
    void softwareCardsAndTheResourcePoolDrillDown() throws Exception {
        DeckSession s = open("serverConfigSoftware", "esx-a1");
        s.show();
        Map licences = options(s, "licenseTypeValues");
        // Only the name and state columns are checked.
        assertEquals(Arrays.asList("vMotion", "Licensed"), ((List) licences.get("0")).subList(0, 2));
        assertEquals(Arrays.asList("High Availability", "Not Used"), ((List) licences.get("1")).subList(0, 2));
        s.show("serverConfigDNS_Routing");
        assertEquals("lab", value(s, "domain"));
        assertEquals("Static", value(s, "method"));
        s.show("serverConfigVMStartShutdown");
        assertEquals("2 Minutes", value(s, "startDelay"));
        // The delays are spelled out with singular units: 61 seconds gives "1 Minute 1 Second",
        // 120 seconds gives "2 Minutes".
        assertEquals("1 Minute 1 Second", value(s, "shutDelay"));
        assertEquals(Arrays.asList("app-a1", "", "2 Minutes", "Suspended", "1 Minute", "1"), options(s, "startupOrderList").get("0"));
        // The second VM has an empty order column, where app-a1 has "1".
        assertEquals("", ((List) options(s, "startupOrderList").get("1")).get(5));
        s.show("serverConfigSysResourceAlloc");
        assertEquals(new HashSet(Arrays.asList("pool-0", "pool-1")), options(s, "poolList").keySet());
        s.setTargetResourceList(Arrays.asList("pool-1"));
        s.show("sysResourcePoolAllocDetails");
        assertEquals("800 MHz", value(s, "cpuLimit"));
        assertEquals("high", value(s, "cpuShared"));
        s.setTargetResourceList(Arrays.asList("pool-0"));
        s.show("sysResourcePoolAllocDetails");
        // A pool with no CPU limit shows "Unlimited".
        assertEquals("Unlimited", value(s, "cpuLimit"));

        s.setTargetResourceList(new ArrayList());   // no pool chosen
        s.show("sysResourcePoolAllocDetails");
        // With no pool chosen, the details card reports only the generic error.
        assertEquals(Arrays.asList(": An error occurred."), s.getErrors());
        DeckSession gone = open("serverConfigSoftware", "esx-gone");
        gone.show();
        assertEquals(Arrays.asList(": The object was not found on the server."), gone.getErrors());
    }

    @Test
    void serverSettingsListTheInventoryAndManageHostedVms() throws Exception {
        DeckSession s = open("serverSettings", "vcenter-a");
        s.show("dataCenters");
        assertEquals(Arrays.asList("South", "0", null), options(s, "dataCentersList").get("1"));
        s.show("clusters");
        assertEquals(2, options(s, "clustersList").size());
        s.show("hostedESXs");
        assertEquals(Arrays.asList("esx-a1.lab", "127.0.0.73", "Connected"), ((List) options(s, "hostedESXsList").get("0")).subList(0, 3));
        assertEquals(Arrays.asList("esx-a2", "127.0.0.74", "Not Responding"), ((List) options(s, "hostedESXsList").get("1")).subList(0, 3));
        s.show("resourcePools");
        assertEquals(Arrays.asList("Resources", null, "25%", "4.8 GHz"), ((List) options(s, "resourcePoolsList").get("0")).subList(0, 4));

        s.show("hostedVMs");
        Map vms = options(s, "hostedVMs");
        assertEquals(Arrays.asList("app-a1", "Yes", "Debian 12 (64-bit)"), ((List) vms.get("0")).subList(0, 3));
        assertEquals(Arrays.asList("app-a2", "No"), ((List) vms.get("1")).subList(0, 2));
        assertEquals(Arrays.asList("app-b1", "N/A"), ((List) vms.get("2")).subList(0, 2));   // not added to the host
        assertEquals("Select the virtual machines to manage.", value(s, "hostedVMsNotice"));
        // Row "1" is the unmanaged app-a2 and row "2" is app-b1, which has no unit. Managing
        // app-b1 creates none, and the deck redirects back to itself.
        s.getDeckForm().setPropertyValues("hostedVMs", Arrays.asList("1", "2"));
        s.press("manage");
        assertFalse(categories("app-a2").contains("avctCategoryUnmanaged"));
        assertNull(named("app-b1"));
        assertEquals("DeckRedirection{deckId=serverSettings}", String.valueOf(s.getRedirection()));
        s.getDeckForm().setPropertyValues("hostedVMs", Arrays.asList("1"));
        // Unmanaging puts the unmanaged category back on the unit.
        s.press("unManage");
        assertTrue(categories("app-a2").contains("avctCategoryUnmanaged"));
    }

    @Test
    void newGeneralListsTheHostAndItsDatastores() throws Exception {
        DeckSession s = open("newGeneral", "esx-a1");
        s.show();
        Map rows = options(s, "newgeneralList");
        // Host properties are keyed by their property names; datastore rows are keyed by their
        // label.
        assertEquals(Arrays.asList("IP Address", "127.0.0.73"), rows.get("HOST_IP_ADDRESS"));
        assertEquals(Arrays.asList("Memory Total", "16 GB"), rows.get("HOST_HW_PHY_MEM_TOTAL_BY"));
        assertEquals(Arrays.asList("Datastore: ds-1", "Capacity: 1 GB; Free: 512 MB"), rows.get("Datastore: ds-1"));
        assertEquals(Arrays.asList("Datastore: ds-2", "Capacity: 2 GB; Free: 1 GB"), rows.get("Datastore: ds-2"));
        assertFalse(rows.containsKey("HOST_HW_CPU_MHZ"));
        assertFalse(rows.containsKey("VM_UUID"));   // a host has none

        DeckSession gone = open("newGeneral", "esx-gone");
        gone.show();
        // Unlike the configuration cards, an unknown unit here gives an empty list and no error.
        assertTrue(options(gone, "newgeneralList").isEmpty());
        assertTrue(gone.getErrors().isEmpty());
    }

    @Test
    void newHostedVmsManageAndUnmanage() throws Exception {
        DeckSession s = open("newHostedVMs", "vcenter-a");
        s.show();
        Map rows = options(s, "newhostedVMList");
        // Rows of added VMs are keyed by the string form of their AvctOid.
        String app1 = oid("app-a1").toString();
        String app2 = oid("app-a2").toString();
        assertEquals(Arrays.asList("app-a1", "Yes", "esx-a1"), ((List) rows.get(app1)).subList(0, 3));
        assertEquals(Arrays.asList("app-a2", "No", "esx-a1"), ((List) rows.get(app2)).subList(0, 3));
        // The three rows are app-a1, app-a2 and app-b1.
        assertEquals(3, rows.size());

        // app-b1 is not added (its row is keyed by the server's id), app-a1 is managed already
        s.getDeckForm().setPropertyValues("newhostedVMList", Arrays.asList("vb1", app2, app1));
        s.press("manage");
        assertFalse(categories("app-a2").contains("avctCategoryUnmanaged"));
        List events = repo.getElements(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctEvent",
                "AvctQueryAttributes", map("AvctEventName", "managedEvent")));
        // Only app-a2 raises a managedEvent: app-a1 is managed already and vb1 has no unit.
        assertEquals(1, events.size());
        assertEquals("app-a2", ((String[]) ((Map) events.get(0)).get("AvctEventArgs"))[0]);
        s.getDeckForm().setPropertyValues("newhostedVMList", Arrays.asList(app2));
        s.press("unmanage");
        assertTrue(categories("app-a2").contains("avctCategoryUnmanaged"));
    }

    @Test
    void tasksEventsAndAlarmsWithTheDateFilter() throws Exception {
        DeckSession s = open("tasksEventsAlarms", "vcenter-a");
        s.show();
        Map events = options(s, "virtualEventsList");
        assertEquals(Arrays.asList("app-a2 powered off", "Info"), ((List) events.get("0")).subList(0, 2));
        assertEquals(Arrays.asList("esx-a2 not responding", "Warning"), ((List) events.get("1")).subList(0, 2));
        s.show("tasks");
        assertEquals(Arrays.asList("PowerOnVM_Task", "app-a1", "success"), ((List) options(s, "tasksList").get("1")).subList(0, 3));
        s.show("triggeredAlarms");
        assertEquals(Arrays.asList("esx-a2", "red", "Host connection"), ((List) options(s, "triggeredList").get("0")).subList(0, 3));
        s.show("definitionsAlarms");
        assertEquals(2, options(s, "definitionsList").size());

        s.show("virtualEvents");
        s.press("dateFilterEvents");
        assertEquals("dateFilter", s.getCardId());
        assertNotNull(value(s, "dateField"));
        // February 30 is refused rather than rolled into March, and the filter card stays open.
        s.getDeckForm().setPropertyValue("dateField", "2/30/2024");
        s.press("applyFilterEvents");
        assertTrue(s.getErrors().contains(": The date is not valid."));
        assertEquals("dateFilter", s.getCardId());
        // With the filter set to midnight of 1 January 2024, only events from then on remain.
        s.getDeckForm().setPropertyValue("dateField", "1/1/2024");
        s.getDeckForm().setPropertyValue("timeField", "0:00");
        s.press("applyFilterEvents");
        assertEquals("virtualEvents", s.getCardId());
        assertEquals("esx-a2 not responding", ((List) options(s, "virtualEventsList").get("0")).get(0));   // the 2023 event is left out
        assertEquals(1, options(s, "virtualEventsList").size());
        s.press("dateFilterEvents");
        s.press("cancelFilterEvents");
        assertEquals("virtualEvents", s.getCardId());
        assertTrue(s.getErrors().isEmpty());

        s.show("tasks");
        s.press("dateFilterTasks");
        s.getDeckForm().setPropertyValue("dateField", "12/5/2024");
        s.press("applyFilterTasks");
        assertEquals("tasks", s.getCardId());
        assertTrue(options(s, "tasksList").isEmpty());   // both tasks are older
        s.press("dateFilterTasks");   // a day of last year later in the year than today
        // The year is worked out from today, so the date stays in the past whatever day the test
        // runs; only the return to the tasks card is checked.
        s.getDeckForm().setPropertyValue("dateField", "12/31/" + (Calendar.getInstance().get(Calendar.YEAR) - 1));
        s.press("applyFilterTasks");
        assertEquals("tasks", s.getCardId());
    }

    @Test
    void dataLoggingIsRefusedWithoutALicence() throws Exception {
        DeckSession s = open("dataLogging", "esx-a1");
        s.show();
        Map ports = options(s, "dataLogPorts");
        assertEquals(2, ports.size());   // not the unmanaged app-a2, nor the console's KVM port
        for (Object row : ports.values()) {
            assertEquals(Arrays.asList("Disabled", "Virtual Connection"), ((List) row).subList(1, 3));
        }
        assertEquals(new HashSet(Arrays.asList("app-a1", "app-a3")),
                new HashSet(Arrays.asList(((List) ports.values().toArray()[0]).get(0), ((List) ports.values().toArray()[1]).get(0))));

        // Every port is selected; with no licence, enabling is refused and every row stays
        // Disabled.
        s.getDeckForm().setPropertyValues("dataLogPorts", new ArrayList(ports.keySet()));
        s.press("enable");
        assertEquals(Arrays.asList(": No data logging licence is available."), s.getErrors());
        assertEquals(Arrays.asList("Disabled", "Virtual Connection"), ((List) options(s, "dataLogPorts").values().iterator().next()).subList(1, 3));
        // Disabling needs no licence, so it raises no error.
        s.press("disable");
        assertTrue(s.getErrors().isEmpty());
    }

    @Test
    void flexUnitPassesTheTabsOfEachUnitType() throws Exception {
        // A Hyper-V server with one VM is added so the loop also covers a VM on Hyper-V.
        repo.add(server("virtualHyperV", "hyperv-a", "127.0.0.95", access("hv", "https", "443", "Administrator", "hv-secret"),
                conn("virtualConnection", unit("virtualMachine", "happ-1", "", vm("h1"), "avctCategorySoftware"))));
        // These labels are added when the flashvars passed in lack them.
        String labels = "&commErr=The information could not be retrieved from the server.&closelabel=Close&progressLabel=Please wait...";
        // Each unit type gets its own Tabs value. The Hyper-V VM lacks tab 4, which the VM on the
        // ESX host has.
        String[][] expected = { { "esx-a1", "Tabs=0,1,2,3,11,4" }, { "app-a1", "Tabs=13,12,11,4" }, { "happ-1", "Tabs=13,12,11" } };
        for (String[] unit : expected) {
            DeckSession s = open("flexUnit", unit[0]);
            s.getDeckForm().setPropertyValue("flashvars", "userLocale=en");
            s.show();
            assertEquals("userLocale=en&" + unit[1] + labels, value(s, "flashvars"), unit[0]);
        }
        DeckSession s = open("flexUnit", "esx-s");   // labels passed in already are kept
        s.getDeckForm().setPropertyValue("flashvars", "userLocale=de&commErr=Fehler&closelabel=Schliessen");
        s.show();
        assertEquals("userLocale=de&commErr=Fehler&closelabel=Schliessen&Tabs=0,1,2,3,11,4&progressLabel=Please wait...", value(s, "flashvars"));
        s.show();   // shown again, the card passes its own Tabs once
        // The second show drops the earlier Tabs and appends it again at the end, so it appears
        // once; progressLabel keeps its place from the first show.
        assertEquals("userLocale=de&commErr=Fehler&closelabel=Schliessen&progressLabel=Please wait...&Tabs=0,1,2,3,11,4", value(s, "flashvars"));
    }
}
