package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The add-server wizard, one deck per server type, as the host runs it for the type chosen. */
class VirtualWizardControllerTest extends DeckTestBase {

    @BeforeAll
    static void known() throws Exception {
        addUserGroups();
        repo.add(unit("virtualCenter", "vcenter-old", "127.0.0.61", map()));
    }

    /**
     * The deck id is "add" plus the type with its first letter raised: "virtualCenter" gives
     * "addVirtualCenter". An empty type throws from charAt(0).
     */
    static DeckSession wizard(String type) {
        String deck = "add" + Character.toUpperCase(type.charAt(0)) + type.substring(1);
        return host.openDeck(deck, null, null, map("AvctUnitType", type));
    }

    @Test
    void addsAVCenterWithTheVmsOfItsRespondingHostsAndMapsItsRoles() throws Exception {
        DeckSession s = wizard("virtualCenter");
        s.show();
        assertEquals("Enter the address of the vCenter server.", value(s, "esxVCNotice"));
        assertEquals("https", value(s, "AvctUnitProtocol"));
        enter(s, "AvctAddress", "127.0.0.61");
        s.press("next");
        // The duplicate is reported on AvctAddress, and the wizard stays on the address card.
        assertEquals(Arrays.asList("AvctAddress: A unit with the address 127.0.0.61 already exists."), s.getErrors());
        assertEquals("ipAddress", s.getCardId());

        // Over http no certificate is read before the credentials.
        enter(s, "AvctAddress", "127.0.0.72", "AvctUnitProtocol", "http", "AvctPort", "80");
        s.press("next");
        assertEquals("Enter the credentials of the vCenter server.", value(s, "esxVCCredentials"));
        enter(s, "AvctUserName", "administrator", "AvctPassword", "guess");
        s.press("next");
        assertEquals(Arrays.asList(": The server refused the user name or password."), s.getErrors());
        assertEquals("credentials", s.getCardId());
        s.press("back");
        assertEquals("ipAddress", s.getCardId());
        // Going back and forward again keeps the user name; only the password is entered again.
        s.press("next");
        enter(s, "AvctPassword", "vc-secret");
        s.press("next");
        assertEquals("virtualMachines", s.getCardId());
        // Option keys join two ids with "$$". Only VMs of the responding hosts are listed.
        assertEquals(map("ha$$va1", "app-a1", "ha$$va2", "app-a2"), options(s, "discoveredVirtualMachines"));
        assertEquals("Some ESX hosts do not respond; their virtual machines are not listed.", value(s, "vmInfo"));

        s.getDeckForm().setPropertyValues("discoveredVirtualMachines", Arrays.asList("ha$$va1"));
        s.press("next");
        assertEquals("virtualRoles", s.getCardId());
        assertEquals("Some roles are already mapped to user groups.", value(s, "roleNotice"));
        Map roles = options(s, "addRolesList");
        // Each role row gives the name, kind, preemption level and the user groups it maps to.
        assertEquals(Arrays.asList("Virtual Administrator", "Built-in", "3", "[Administrators]"), roles.get("usergroups.virtual.built-in.Admin"));
        assertEquals(Arrays.asList("Virtual Read Only", "Built-in", "1", "[Everyone]"), roles.get("usergroups.virtual.built-in.ReadOnly"));
        assertEquals(2, roles.size());

        // Only the Admin role is chosen, so no group is created for ReadOnly.
        s.getDeckForm().setPropertyValues("addRolesList", Arrays.asList("usergroups.virtual.built-in.Admin"));
        s.press("next");
        assertEquals("exit", s.getCardId());
        Map group = element("avctUserGroupService", "Virtual Administrator");
        assertEquals(3, group.get("AvctPreemptLevel"));
        assertEquals(Arrays.asList(element("avctUserGroupService", "Administrators").get("AvctOid")), group.get("AvctUserGroupsRightsMapping"));
        assertNull(element("avctUserGroupService", "Virtual Read Only"));
        s.press("next");
        assertTrue(s.isFinished());
        // After the wizard finishes, the chosen VM keys stay in the form.
        assertEquals(Arrays.asList("ha$$va1"), s.getDeckForm().getPropertyValues("discoveredVirtualMachines"));
    }

    @Test
    void xenHyperVVmmAndEsxTakeTheirOwnWays() {
        DeckSession xen = wizard("virtualXen");
        xen.show();
        assertEquals("Enter the address of the Xen server.", value(xen, "esxVCNotice"));
        enter(xen, "AvctAddress", "127.0.0.92", "AvctUnitProtocol", "http", "AvctPort", "80");
        xen.press("next");
        enter(xen, "AvctUserName", "root", "AvctPassword", "xen-secret");
        xen.press("next");
        // A pool member is refused after the credentials, and the wizard goes back to the Xen
        // address card.
        assertEquals(Arrays.asList(": The address is a member of a Xen pool; add the pool master instead."), xen.getErrors());
        assertEquals("xenIpAddress", xen.getCardId());
        enter(xen, "AvctAddress", "127.0.0.91");
        xen.press("next");
        xen.press("next");
        assertEquals(map("xm$$x1", "xapp-1", "xs$$x2", "xapp-2"), options(xen, "discoveredVirtualMachines"));
        // selectAll picks every discovered VM without listing them.
        enter(xen, "selectAll", "true");
        xen.press("next");
        assertTrue(xen.isFinished());   // no roles to map on a Xen pool
        assertEquals(new HashSet(Arrays.asList("xm$$x1", "xs$$x2")), new HashSet(xen.getDeckForm().getPropertyValues("discoveredVirtualMachines")));

        DeckSession hyperV = wizard("virtualHyperV");
        hyperV.show();
        enter(hyperV, "AvctAddress", "127.0.0.95");
        hyperV.press("next");
        assertEquals("hyperVCredentials", hyperV.getCardId());
        enter(hyperV, "AvctUserName", "Administrator", "AvctPassword", "hv-secret", "AvctDomain", "LAB");
        hyperV.press("next");
        assertEquals(map("hv$$h1", "happ-1", "hv$$h2", "happ-2"), options(hyperV, "discoveredVirtualMachines"));
        // Going back from the VM list leads to the Hyper-V credentials card.
        hyperV.press("back");
        assertEquals("hyperVCredentials", hyperV.getCardId());

        // VMM is reached through PowerShell, which only a Windows host has
        DeckSession vmm = wizard("virtualVmm");
        vmm.show();
        assertEquals("vmmDiscoveryFailed", vmm.getCardId());

        // over https the wizard first reads the server's certificate, which fails even where TLS
        // answers: the SSLContext name is empty (SSLHelper.java:170)
        DeckSession esx = wizard("virtualEsx");
        esx.show();
        // No protocol is entered, so the default https applies and the certificate is read first.
        enter(esx, "AvctAddress", "127.0.0.81");
        esx.press("next");
        enter(esx, "AvctUserName", "root", "AvctPassword", "es-secret");
        esx.press("next");
        assertEquals(Arrays.asList(": The certificate does not match the address of the server."), esx.getErrors());
        // After the certificate is refused, the wizard returns to the address card.
        assertEquals("ipAddress", esx.getCardId());
    }
}
