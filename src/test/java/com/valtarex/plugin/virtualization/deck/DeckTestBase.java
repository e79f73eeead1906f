package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import com.valtarex.dsview.host.MemoryRepository;
import com.valtarex.dsview.host.StandInHost;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.vsi.common.Inventory;
import org.junit.jupiter.api.BeforeAll;

import java.util.*;

/**
 * The virtualization add-on set up and started by the stand-in host, against the test inventory.
 * addServers stores the units the host holds after adding these servers: vcenter-a (http)
 * managing esx-a1 with the virtual machines app-a1, app-a2 (unmanaged) and app-a3 and a console
 * on a KVM port, and esx-gone, a host the vCenter no longer has; the standalone hosts esx-s and
 * esx-p (https).
 */
abstract class DeckTestBase {
    /**
     * Static and set once in startAddOn, so everything a test adds to repo stays visible to the
     * tests that run after it in the same class.
     */
    static StandInHost host;
    static MemoryRepository repo;

    @BeforeAll
    static void startAddOn() throws Exception {
        host = new StandInHost();
        // The last argument matches the AvctDomain of 1 on the groups that addUserGroups stores.
        host.setUser(5, "admin", 1);
        repo = host.getRepositoryService();
        Inventory.load("com/valtarex/plugin/virtualization/deck/deck-inventory.properties");
        host.load(VirtualPlugin.class.getName()).getNmmManagementInterface().start();
    }

    /** The host's units of the servers added before (see the class comment). */
    static void addServers() throws Exception {
        // The ESX host is built first because it is nested as the Z end of one of the vCenter's
        // connections.
        Map esx = server("virtualEsx", "esx-a1", "127.0.0.73", child("ha"),
                conn("virtualConnection", unit("virtualMachine", "app-a1", "127.0.0.75", vm("va1"), "avctCategorySoftware")),
                conn("virtualConnection", unit("virtualMachine", "app-a2", "127.0.0.76", vm("va2"), "avctCategorySoftware",
                        "avctCategoryUnmanaged")),
                conn("virtualConnection", unit("virtualMachine", "app-a3", "127.0.0.77", vm("va3"), "avctCategorySoftware")),
                conn("avctKvm", unit("avctGenericTargetDevice", "console-a1", "", map(), "avctCategoryTargetDevice")));
        repo.add(server("virtualCenter", "vcenter-a", "127.0.0.72", access("vc", "http", "80", "administrator", "vc-secret"),
                conn("virtualManagedConnection", esx), conn("virtualManagedConnection",
                        unit("virtualEsx", "esx-gone", "127.0.0.79", child("h-gone")))));
        repo.add(unit("virtualEsx", "esx-s", "127.0.0.81", access("es", "https", "443", "root", "es-secret")));
        repo.add(unit("virtualEsx", "esx-p", "127.0.0.85", access("ep", "https", "443", "root", "ep-secret")));
    }

    /** The user groups of the user's zone: the built-in administrators and everyone. */
    static void addUserGroups() throws Exception {
        repo.add(map("AvctClassification", "avctUserGroupService", "AvctName", "Administrators", "AvctAssignedName",
                "usergroups.built-in.dsview.admin", "AvctDomain", 1L));
        repo.add(map("AvctClassification", "avctUserGroupService", "AvctName", "Everyone", "AvctAssignedName", "",
                "AvctDomain", 1L));
    }

    /** The element of that classification and name. */
    static Map element(String classification, String name) throws Exception {
        return repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", classification,
                "AvctQueryAttributes", map("AvctName", name)));
    }

    static Map map(Object... pairs) {
        Map m = new HashMap();
        // Pairs are key, value. An odd count throws ArrayIndexOutOfBoundsException, and a repeated
        // key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** A unit as discovery gives it to the host: ext holds its extended properties. */
    static Map unit(String type, String name, String address, Map ext, String... categories) {
        // The categories are copied into an ArrayList because the list from Arrays.asList cannot
        // grow.
        return map("AvctClassification", "avctUnit", "AvctType", type, "AvctName", name, "AvctAddress", address,
                "AvctCategory", new ArrayList(Arrays.asList(categories)), "AvctExtendedProperties", ext);
    }

    /** A unit with connections to the units given. */
    static Map server(String type, String name, String address, Map ext, Map... conns) {
        // No categories are passed, so a server's AvctCategory is an empty list.
        Map unit = unit(type, name, address, ext);
        unit.put("AvctZConnections", Arrays.asList(conns));
        return unit;
    }

    static Map conn(String type, Map zEnd) {
        return map("AvctType", type, "AvctZEnd", zEnd);
    }

    /** The extended properties of a host reached through the vCenter: its object id and its server. */
    static Map child(String guid) {
        // This is vcenter-a's address, so every host built with child points at that vCenter.
        return map("AvctParentServer", "127.0.0.72", "AvctUnitGuid", guid);
    }

    /** The extended properties of a virtual machine: its object id; its host is at its connection's A end. */
    static Map vm(String guid) {
        return map("AvctUnitGuid", guid);
    }

    /** A server's object id, access method and account, as the add-server wizard stores them. */
    static Map access(String guid, String protocol, String port, String user, String password) {
        return map("AvctUnitGuid", guid, "AvctUnitProtocol", protocol, "AvctPort", port, "AvctUserName", user,
                "AvctPassword", password);
    }

    static Map named(String name) throws Exception {
        return element("avctUnit", name);
    }

    /**
     * The host opens a deck on a unit: a virtual machine is the target with its host (the A end of
     * its connection) as controller entity; any other unit is both.
     */
    static DeckSession open(String deck, String unitName) throws Exception {
        Map unit = named(unitName);
        Map controller = unit;
        if ("virtualMachine".equals(unit.get("AvctType"))) {
            // Only the first A connection counts. A virtual machine stored without
            // AvctAConnections fails here with a NullPointerException rather than falling back to
            // itself.
            controller = named((String) ((Map) ((Map) ((List) unit.get("AvctAConnections")).get(0)).get("AvctAEnd")).get("AvctName"));
        }
        // The deck opens with an empty options map.
        return host.openDeck(deck, controller, unit, new HashMap());
    }

    static Map options(DeckSession s, String field) {
        return s.getDeckForm().getPropertyOptionsMap(field);
    }

    static String value(DeckSession s, String field) {
        return s.getDeckForm().getPropertyValue(field);
    }

    /** Fills the deck form: field, value, field, value, ... */
    static void enter(DeckSession s, String... fields) {
        // An odd number of arguments throws ArrayIndexOutOfBoundsException after the earlier pairs
        // are already set.
        for (int i = 0; i < fields.length; i += 2) {
            s.getDeckForm().setPropertyValue(fields[i], fields[i + 1]);
        }
    }
}
