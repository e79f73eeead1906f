package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import com.valtarex.vsi.common.Inventory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The security cards of a server: role mapping, credentials, access method, certificate. */
class SecurityDecksTest extends DeckTestBase {

    /**
     * Servers and user groups are shared by the whole class, so mappings saved by one test stay in
     * the repository for the next.
     */
    @BeforeAll
    static void servers() throws Exception {
        addServers();
        addUserGroups();
    }

    /**
     * Credentials and the port are kept in the unit's extended properties; the checks below read
     * them from there.
     */
    static Map ext(String unit) throws Exception {
        return (Map) named(unit).get("AvctExtendedProperties");
    }

    @Test
    void authRolesConnectListMapSaveAndDelete() throws Exception {
        DeckSession s = open("authRoles", "esx-a1");   // a host of the vCenter: its own account is asked for
        s.show();
        assertEquals("Enter the credentials of an administrator of 127.0.0.72.", value(s, "authCredentialNote"));
        // Both protocol and port are entered, so the connection goes over plain http to port 80.
        enter(s, "AvctUserName", "root", "AvctPassword", "esx-secret", "AvctUnitProtocol", "http", "AvctPort", "80");
        s.press("connect");
        assertEquals("cardAuthRoles", s.getCardId());
        assertEquals(map("usergroups.virtual.built-in.Admin", "Virtual Administrator", "usergroups.virtual.built-in.ReadOnly",
                "Virtual Read Only", "VmOperator", "VmOperator"), options(s, "virtualRoles"));
        // The preemption level choices are exactly "1" to "4".
        assertEquals(new HashSet(Arrays.asList("1", "2", "3", "4")), options(s, "preemptionLevel").keySet());

        enter(s, "virtualRoles", "VmOperator");
        s.press("privileges");
        assertEquals("cardRolePrivileges", s.getCardId());
        assertEquals(Arrays.asList("Power on", "Virtual machine", "Power on a virtual machine"),
                options(s, "privilegeList").get("VirtualMachine.Interact.PowerOn"));
        s.press("back");
        assertEquals("cardAuthRoles", s.getCardId());

        s.press("map");   // no user group chosen
        assertEquals(Arrays.asList(": The user group could not be created."), s.getErrors());
        // VmOperator is mapped to Everyone at level 2; the ReadOnly mapping below reuses the same
        // group and level.
        s.getDeckForm().setPropertyValues("dsviewGroups", Arrays.asList("Everyone"));
        enter(s, "preemptionLevel", "2");
        s.press("map");
        enter(s, "virtualRoles", "usergroups.virtual.built-in.ReadOnly");
        s.press("map");
        assertEquals(Arrays.asList("VmOperator", "User-defined", "2", "[Everyone]"), options(s, "rolesList").get("VmOperator"));
        // Two mappings are pending, and none of them is saved yet.
        assertEquals(2, options(s, "rolesList").size());
        s.getDeckForm().setPropertyValues("rolesList", Arrays.asList("usergroups.virtual.built-in.ReadOnly"));
        // Deleting a pending mapping only drops its row, so no ReadOnly group is ever saved.
        s.press("delete");
        assertEquals(new HashSet(Arrays.asList("VmOperator")), options(s, "rolesList").keySet());

        s.press("save");
        Map group = element("avctUserGroupService", "VmOperator");
        // The preemption level is stored as the integer 2, although the form took the string "2".
        assertEquals(2, group.get("AvctPreemptLevel"));
        assertEquals(Arrays.asList(element("avctUserGroupService", "Everyone").get("AvctOid")), group.get("AvctUserGroupsRightsMapping"));
        assertNull(element("avctUserGroupService", "Virtual Read Only"));
        assertTrue(options(s, "rolesList").isEmpty());
        assertFalse(options(s, "virtualRoles").containsKey("VmOperator"));   // mapped now
    }

    @Test
    void credentialsAndAccessMethodUpdates() throws Exception {
        Inventory.set("ep", "password", "ep-new");   // changed on the server
        DeckSession s = open("updateCredential", "esx-p");
        s.show();
        assertEquals("root", value(s, "AvctUserName"));
        // The stored password is never shown back on the card.
        assertNull(value(s, "AvctPassword"));
        enter(s, "AvctPassword", "ep-new", "AvctPasswordConfirm", "ep-nwe");
        s.press("save");
        // The mismatch is reported on the AvctPassword field.
        assertEquals(Arrays.asList("AvctPassword: The passwords do not match."), s.getErrors());
        enter(s, "AvctPassword", "ep-old", "AvctPasswordConfirm", "ep-old");
        s.press("save");
        // A refused password leaves the stored one unchanged, so nothing is saved until the server
        // accepts it.
        assertEquals(Arrays.asList(": The server refused the user name or password."), s.getErrors());
        assertEquals("ep-secret", ext("esx-p").get("AvctPassword"));
        enter(s, "AvctPassword", "ep-new", "AvctPasswordConfirm", "ep-new");
        s.press("save");
        assertTrue(s.getErrors().isEmpty());
        assertEquals("ep-new", ext("esx-p").get("AvctPassword"));
        // The confirmation is only checked; it is never stored with the password.
        assertFalse(ext("esx-p").containsKey("AvctPasswordConfirm"));

        Inventory.set("ep", "port", "8443");   // the server moved to another port
        DeckSession a = open("updateAccessMethods", "esx-p");
        a.show();
        // The card shows the stored port, not the one the server now uses.
        assertEquals("443", value(a, "AvctPort"));
        enter(a, "AvctPort", "9443");
        a.press("save");
        // A port the server does not answer on is refused, and the stored port stays 443.
        assertEquals(Arrays.asList(": The access method could not be updated."), a.getErrors());
        assertEquals("443", ext("esx-p").get("AvctPort"));
        enter(a, "AvctPort", "8443");
        a.press("save");
        assertTrue(a.getErrors().isEmpty());
        assertEquals("8443", ext("esx-p").get("AvctPort"));
        s = open("updateCredential", "esx-p");
        s.show();
        // AvctUseDsview makes the access method use the user's own password instead of the stored
        // one.
        enter(s, "AvctPassword", "ep-new", "AvctPasswordConfirm", "ep-new", "AvctUseDsview", "true");
        s.press("save");
        a.press("save");   // the user's own password is to be used, and the host has none cached
        assertEquals(Arrays.asList(": The access method could not be updated."), a.getErrors());

        DeckSession child = open("updateCredential", "esx-a1");   // credentials of a vCenter's host belong to the vCenter
        child.show();
        // A host of a vCenter gets a card that only points to the vCenter, so it has no form of
        // its own.
        assertEquals("updateSecurityVC_ESX", child.getCardId());
        assertEquals("This host is managed through 127.0.0.72 (vCenter Server); update the credentials of Update Credential there.",
                value(child, "updateCredentialNote"));
    }

    @Test
    void credentialsOfAHyperVServerWhichHoldsNoPort() throws Exception {
        // The Hyper-V server is stored with an empty protocol and port, and the credential check
        // must still work without them.
        Map ext = access("hv", "", "", "Administrator", "hv-secret");
        ext.put("AvctDomain", "LAB");
        repo.add(unit("virtualHyperV", "hyperv-a", "127.0.0.95", ext));
        Inventory.set("hv", "password", "hv-new");   // changed on the server
        DeckSession s = open("updateCredential", "hyperv-a");
        s.show();
        enter(s, "AvctPassword", "hv-old", "AvctPasswordConfirm", "hv-old");
        s.press("save");
        assertEquals(Arrays.asList(": The server refused the user name or password."), s.getErrors());
        enter(s, "AvctPassword", "hv-new", "AvctPasswordConfirm", "hv-new");
        s.press("save");
        assertTrue(s.getErrors().isEmpty());
        assertEquals("hv-new", ext("hyperv-a").get("AvctPassword"));
    }

    @Test
    void serverCertificateViewAndUpdate() throws Exception {
        KeyPair keys = host.getUtilityService().generateKeyPair();
        X509Certificate stored = host.getUtilityService().generateSignedCertificate("127.0.0.81", keys, null);
        repo.updateElement(map("AvctOid", named("esx-s").get("AvctOid"), "AvctUnitCertificate", stored,
                "AvctUnitCertificatePrivateKey", keys.getPrivate()));
        // The card shows the certificate as Base64 of its DER encoding.
        String text = host.getUtilityService().encodeAsBase64(stored.getEncoded());

        // the server's certificate is not read, even where TLS answers: the SSLContext name is empty
        // (SSLHelper.java:170), so only the stored certificate is shown
        DeckSession s = open("serverCertificates", "esx-s");
        s.show();
        assertEquals("AvctViewServerDownCertificate", s.getCardId());
        assertEquals(text, value(s, "AvctVirtualDownRecordCert"));
        DeckSession http = open("serverCertificates", "vcenter-a");
        http.show();
        // A server reached over http gets its own card, with no certificate to show.
        assertEquals("AvctNotHttpsRequest", http.getCardId());

        // updating from this card reads the certificate the server presents, which fails the same way
        s.press("update");
        assertEquals(Arrays.asList(": The certificate is not a valid X.509 certificate."), s.getErrors());
        // The failed update leaves the stored certificate in place.
        assertEquals(stored, named("esx-s").get("AvctUnitCertificate"));
    }
}
