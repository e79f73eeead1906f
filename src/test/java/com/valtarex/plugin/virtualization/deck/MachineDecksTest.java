package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The cards of a virtual machine: summary, disks, datastores, DLS key, services address. */
class MachineDecksTest extends DeckTestBase {

    /**
     * The servers are added once for the whole class, so every test here sees the same repository
     * and the changes earlier tests made to it.
     */
    @BeforeAll
    static void servers() throws Exception {
        addServers();
    }

    @Test
    void vmCardsAndTheDlsKeyExport(@TempDir Path home) throws Exception {
        // app-a1 is opened by the name the servers were added under; the assertions below rely on
        // the guest data held for that VM.
        DeckSession s = open("virtualMachine", "app-a1");
        s.show();
        assertEquals("Debian 12 (64-bit)", value(s, "guestOS"));
        assertEquals("2 vCPU", value(s, "cpu"));
        assertEquals("4096MB", value(s, "memory"));
        assertEquals("Powered On", value(s, "state"));
        assertEquals("esx-a1", value(s, "host"));
        assertEquals(2, options(s, "networkList").size());
        s.show("vmGuestDiskInfo");
        // The disk list is keyed by row index, so "1" is the second disk, the one on ds-2.
        assertEquals("[ds-2] app-a1/data.vmdk", ((List) options(s, "guestDiskInfoList").get("1")).get(0));
        s.show("dataStore");
        assertEquals(Arrays.asList("ds-1", "1 GB", "512 MB"), options(s, "dataStoreList").get("0"));

        // user.home is a JVM-wide property, so it is saved here and restored in the finally block.
        // Otherwise later tests would write under the temporary directory.
        String userHome = System.getProperty("user.home");
        // The key file is written under user.home, so pointing it at the temporary directory keeps
        // the export out of the real home.
        System.setProperty("user.home", home.toString());
        try {
            s.press("exportDLSKey");
            File key = new File(home.toFile(), "id_rsa_app-a1");
            assertEquals("DLS key exported to the file:  " + key, value(s, "exportResult"));
            assertTrue(new String(Files.readAllBytes(key.toPath())).startsWith("-----BEGIN"));
            assertNotNull(named("app-a1").get("AvctUnitCertificate"));   // the key stays the unit's

            // A second VM on the same host is named "../app-a1", so its key file name would lead
            // out of the home directory; its export has to be refused.
            repo.add(map("AvctClassification", "avctConnection", "AvctType", "virtualConnection", "AvctAEnd", named("esx-a1").get("AvctOid"),
                    "AvctZEnd", unit("virtualMachine", "../app-a1", "127.0.0.75", vm("va1"), "avctCategorySoftware")));
            DeckSession outside = open("virtualMachine", "../app-a1");
            outside.show();
            outside.press("exportDLSKey");
            assertEquals(Arrays.asList(": The DLS key could not be exported."), outside.getErrors());
            // Only the first key file is in the directory: the refused export wrote nothing,
            // inside or outside it.
            assertEquals(1, home.toFile().list().length);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void servicesAddressIsChosenFromTheVmNics() throws Exception {
        DeckSession s = open("servicesAddressConfiguration", "app-a1");
        s.show();
        assertEquals("The services use the IP address 127.0.0.75.", value(s, "addressMessage"));
        Map nics = options(s, "virtualMachineipAddressesList");
        // Row keys hold two digits, so the second NIC, which carries two addresses, gives the rows
        // "10" and "11".
        assertEquals(Arrays.asList("127.0.0.75", "VM Network", "Connected"), nics.get("00"));
        assertEquals(Arrays.asList("127.0.0.77", "Backup Network", "Disconnected"), nics.get("10"));
        assertEquals(Arrays.asList("127.0.0.78", "Backup Network", "Disconnected"), nics.get("11"));
        assertEquals("false", value(s, "AvctUpdateVMPrimaryIP"));

        // Choosing two addresses is refused, because only one primary address can be set; the
        // stored address has to stay as it was.
        s.getDeckForm().setPropertyValues("virtualMachineipAddressesList", Arrays.asList("10", "11"));
        s.press("update");
        assertEquals(Arrays.asList(": The primary IP address could not be set."), s.getErrors());
        assertEquals("127.0.0.75", named("app-a1").get("AvctAddress"));

        s.getDeckForm().setPropertyValues("virtualMachineipAddressesList", Arrays.asList("11"));
        s.getDeckForm().setPropertyValue("AvctUpdateVMPrimaryIP", "true");
        s.press("update");
        assertTrue(s.getErrors().isEmpty());
        assertEquals("127.0.0.78", named("app-a1").get("AvctAddress"));
        assertEquals("true", ((Map) named("app-a1").get("AvctExtendedProperties")).get("AvctUpdateVMPrimaryIP"));
        assertEquals("The services use the IP address 127.0.0.78.", value(s, "addressMessage"));
        Map event = repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctEvent",
                "AvctQueryAttributes", map("AvctEventName", "serviceAddrChangedEvent")));
        // The first three event arguments are the unit name, the old address and the new one, in
        // that order.
        assertEquals(Arrays.asList("app-a1", "127.0.0.75", "127.0.0.78"), Arrays.asList((String[]) event.get("AvctEventArgs")).subList(0, 3));
    }
}
