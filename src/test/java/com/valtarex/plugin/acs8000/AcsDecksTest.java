package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.host.StandInHost;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.standin.appliance.ApplianceSettings;
import com.valtarex.standin.appliance.ApplianceStandIn;
import com.valtarex.standin.modem.ModemStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.Socket;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The appliance add-on's decks as the stand-in host opens them on a unit of the stand-in appliance
 * (127.0.0.41), whose modem is on the stand-in telephone line at 5551234 (modem 127.0.0.42).
 */
class AcsDecksTest extends ApplianceTestBase {
    static final String ADDRESS = "127.0.0.41";
    static final String MODEM = "127.0.0.42";
    static ApplianceSettings settings;
    static ModemStandIn modem;

    @BeforeAll
    static void start() throws Exception {
        // Set before anything starts, so the modem address is already there whenever the dial-up
        // code reads the property.
        System.setProperty(DialUpManager.MODEM, MODEM + ":" + ModemStandIn.PORT);
        startAppliance(ADDRESS);
        // This is the appliance's own settings object. Asserts on it check what reached the
        // appliance, not what the host kept.
        settings = appliance.settings;
        modem = new ModemStandIn(MODEM);
        // Only 5551234 reaches a unit. Dialling any other number, such as 5550000, finds nothing.
        modem.plug("5551234", appliance);
        modem.start();
        startAddOn(new StandInHost());
    }

    @AfterAll
    static void stop() throws Exception {
        modem.stop();
    }

    @Test
    void dialUpSettingsAreKeptByTheHostAndAppliedToTheAppliance() throws Exception {
        DeckSession d = host.openDeck("dialUp", unit, unit, null);
        d.show();
        FormData f = d.getCardForm();
        assertEquals(map("0", "PAP", "1", "CHAP"), f.getPropertyOptionsMap("pppAuth"));
        f.setPropertyValue("modemType", "0");
        f.setPropertyValue("pppPhoneNumber", "5551234");
        f.setPropertyValue("pppUser", "dsview");
        f.setPropertyValue("pppAuth", "1");
        // Save writes to two places: the host's dial configuration, where the auth code is kept as
        // Integer 1, and the appliance's modem settings. The next two asserts check one each.
        d.press("save");
        assertEquals(Collections.emptyList(), d.getErrors());
        assertEquals(Integer.valueOf(1), host.getDialupManagerService().getDialConfiguration(unit).get("AvctUnitModemPPPAuth"));
        assertEquals("dsview", settings.modem.get("AvctUnitModemPPPUsername"));

        d.show("dsviewDialupPassword");
        d.getCardForm().setPropertyValue("pppPassword", "secret");
        // The confirmation differs from the password. The single error is reported on pppPassword.
        d.getCardForm().setPropertyValue("pppPasswordConfirm", "secrte");
        d.press("save");
        assertEquals(Arrays.asList("pppPassword: The passwords do not match."), d.getErrors());
        d.getCardForm().setPropertyValue("pppPassword", "secret");
        d.getCardForm().setPropertyValue("pppPasswordConfirm", "secret");
        d.press("save");
        assertEquals("secret", settings.modem.get("AvctUnitModemPPPPassword"));

        d.show("dsviewDialupAddresses");
        // The generated pair lies in 127.0.10.x and is distinct. The remote one reaches the
        // appliance at once, without a save.
        d.press("generateAddresses");
        String local = d.getCardForm().getPropertyValue("localAddressInfo");
        String remote = d.getCardForm().getPropertyValue("remoteAddressInfo");
        assertTrue(local.startsWith("127.0.10.") && remote.startsWith("127.0.10.") && !local.equals(remote), local + " " + remote);
        assertEquals(remote, settings.modem.get("AvctUnitModemSessionRemoteIp"));
        // the local address set to the remote one passes the controller but the appliance refuses it
        d.getCardForm().setPropertyValue("localAddressInfo", remote);
        // The appliance, not the form, refuses this save, so press throws a RuntimeException and
        // the appliance's message is on its cause. getErrors stays empty in this case.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> d.press("save"));
        assertTrue(refused.getCause().getMessage().contains("must differ"), refused.getCause().getMessage());
        // A save the appliance refused leaves the host's dial configuration on the generated local
        // address.
        assertEquals(local, host.getDialupManagerService().getDialConfiguration(unit).get("AvctUnitModemSessionIp"));

        d.show("dsviewDialup");
        d.press("enable");
        assertEquals("Enabled", d.getCardForm().getPropertyValue("dialUpStatus"));
        assertEquals(Integer.valueOf(1), settings.modem.get("AvctUnitModemMode"));
        d.press("disable");
        assertEquals("Disabled", d.getCardForm().getPropertyValue("dialUpStatus"));
    }

    @Test
    void dialUpTestDialsTheApplianceThroughTheModem() throws Exception {
        // Values are Integer or String as the dial configuration holds them. Prefix "9" and number
        // give "9 5550000" in the failure notice. The session remote address is the end that
        // hungUp watches.
        Map config = map("AvctUnitModemMode", 1, "AvctUnitModemType", 0, "AvctUnitModemNumber1", "5551234",
                "AvctServerDialupPrefix", "9", "AvctUnitModemPPPUsername", "dsview", "AvctUnitModemPPPPassword", "pw",
                "AvctUnitModemPPPAuth", 0, "AvctUnitModemSessionIp", "127.0.10.11", "AvctUnitModemSessionRemoteIp", "127.0.10.12");
        host.getDialupManagerService().setDialConfiguration(unit, config);
        DeckSession t = host.openDeck("testDialUpConnection", unit, unit, null);
        t.press("next");
        assertEquals("testDialUpConnectionSuccess", t.getCardId());
        // After a successful test the link is dropped, so the remote end stops accepting
        // connections.
        assertTrue(hungUp("127.0.10.12"));

        // The same map is changed and set again. Only the number differs from the successful run.
        config.put("AvctUnitModemNumber1", "5550000");
        host.getDialupManagerService().setDialConfiguration(unit, config);
        t = host.openDeck("testDialUpConnection", unit, unit, null);
        t.press("next");
        assertEquals("testDialUpConnectionError", t.getCardId());
        assertEquals("The dial-up connection to acs-standin (9 5550000) failed.", t.getCardForm().getPropertyValue("failNotice"));
    }

    /** Whether the link's end at that address closes (within a second). */
    static boolean hungUp(String remote) throws InterruptedException {
        // Twenty tries 50 ms apart make the one-second limit. A connect that succeeds means the
        // end is still up. The first connect that fails ends the wait at once, because the sleep
        // runs only after a success.
        for (int i = 0; i < 20; i++) {
            try {
                new Socket(remote, ApplianceStandIn.AVTRANS_PORT).close();
                Thread.sleep(50);
            } catch (IOException ex) {
                return true;
            }
        }
        // The end still accepted a connection on every try.
        return false;
    }

    @Test
    void syslogSshServerPageAddsTheServerToKnownHostsThenSaves() throws Exception {
        DeckSession s = host.openDeck("syslogSSHServer", unit, unit, null);
        s.show();
        FormData f = s.getCardForm();
        assertEquals("4122", f.getPropertyValue("sshPort"));
        s.press("save");
        assertEquals(Arrays.asList("dsviewServer: dsviewServer is required"), s.getErrors());
        // The refused save adds no known-hosts entry under an empty server name.
        assertFalse(appliance.getState().knownHosts.containsKey(""));
        f.setPropertyValue("dsviewServer", "127.0.0.1");
        f.setPropertyValue("sshPort", "4222");
        // 70000 is out of range. It gives two errors, one on syslogPort and one with no field
        // name, and the appliance keeps syslog port 4514.
        f.setPropertyValue("syslogPort", "70000");
        s.press("save");
        assertEquals(Arrays.asList("syslogPort: Enter a port number from 1 to 65535.", ": Enter a port number from 1 to 65535."),
                s.getErrors());
        assertEquals("4514", settings.server.get("syslogPort"));
        f.setPropertyValue("syslogPort", "5514");
        s.press("save");
        assertTrue(s.isFinished(), s.getErrors().toString());
        assertEquals(map("dsviewServer", "127.0.0.1", "sshPort", "4222", "syslogPort", "5514"), settings.server);
        assertTrue(appliance.getState().knownHosts.get("127.0.0.1").startsWith("ssh-rsa "));
    }

    @Test
    void httpsCertificateWizardMakesACertificateThenAppliesOrCancelsIt() throws Exception {
        DeckSession h = host.openDeck("httpsCertsGenerateTool", unit, unit, null);
        h.show();
        FormData f = h.getCardForm();
        f.setPropertyValue("operation", "download");
        h.press("next");
        // Downloading without the further fields gives four errors.
        assertEquals(4, h.getErrors().size(), h.getErrors().toString());
        f.setPropertyValue("operation", "generate");
        f.setPropertyValue("country", "USA");
        h.press("next");
        assertEquals(Arrays.asList(": Enter the two-letter country code."), h.getErrors());
        // Lower-case input is accepted and shown upper-case, as "C=US".
        f.setPropertyValue("country", "us");
        f.setPropertyValue("commonName", "acs.example");
        h.press("next");
        assertEquals("httpsCertsInfo", h.getCardId());
        assertEquals("C=US, CN=acs.example", h.getCardForm().getPropertyValue("httpsCertsInfo"));
        h.press("next");
        assertTrue(h.isFinished());
        assertEquals("C=US, CN=acs.example", settings.httpsCertificate);

        h = host.openDeck("httpsCertsGenerateTool", unit, unit, null);
        h.getCardForm().setPropertyValue("operation", "generate");
        h.getCardForm().setPropertyValue("country", "DE");
        h.press("next");
        assertEquals("C=DE", h.getCardForm().getPropertyValue("httpsCertsInfo"));
        // Cancel after generating drops the pending certificate and keeps the one applied earlier.
        h.press("cancel");
        assertTrue(h.isFinished());
        assertNull(settings.pendingCertificate);
        assertEquals("C=US, CN=acs.example", settings.httpsCertificate);
    }

    @Test
    void addUnitWizardChecksTheAddressAndSetsThePortConfiguration() throws Exception {
        Map aux = map("AvctUnitType", "avctACS8000");
        DeckSession e = host.openDeck("avctAddUnitEnrollExtension", null, null, aux);
        e.show();
        FormData ports = e.getCardForm();
        assertEquals("dsviewlocal", ports.getPropertyValue("authtype"));
        assertEquals(26, ports.getPropertyOptionsMap("authtype").size());
        assertEquals("DSView Local", ports.getPropertyOptionsMap("authtype").get("dsviewlocal"));
        // With authtype empty, next does not finish the deck; it is on portConfiguration.
        ports.setPropertyValue("authtype", "");
        e.press("next");
        assertEquals("portConfiguration", e.getCardId());
        ports.setPropertyValue("authtype", "ldap");
        e.press("next");
        assertTrue(e.isFinished());
        assertEquals("on", e.getDeckForm().getPropertyValue("enableAllPorts"));

        DeckSession a = host.openDeck("avctAddUnitDiscoverExtension", null, null, aux);
        a.show();
        assertEquals("on", a.getCardForm().getPropertyValue("addressMode"));
        a.press("next");
        assertEquals(Arrays.asList("AvctAddress: AvctAddress is required"), a.getErrors());
        // No appliance answers at this address.
        a.getCardForm().setPropertyValue("AvctAddress", "127.0.0.49");
        a.press("next");
        assertEquals("dsviewError", a.getCardId());
        // a new appliance goes on to pre-discovery, which the hidden OS name stops (README)
        a = host.openDeck("avctAddUnitDiscoverExtension", null, null, aux);
        a.show();
        a.getCardForm().setPropertyValue("AvctAddress", ADDRESS);
        a.press("next");
        assertEquals("duplicateAddress", a.getCardId());

        a = host.openDeck("avctAddUnitDiscoverExtension", null, null, aux);
        a.getCardForm().setPropertyValue("addressMode", "aidp");
        a.press("next");
        FormData aidp = a.getCardForm();
        assertEquals("configureAppliance", a.getCardId());
        assertEquals(Arrays.asList("ipv4", "dynamic4", "local"), Arrays.asList(aidp.getPropertyValue("protocol"),
                aidp.getPropertyValue("mode4"), aidp.getPropertyValue("scope")));
        assertEquals("Site-local", aidp.getPropertyOptionsMap("scope").get("site"));
        aidp.setPropertyValue("mode4", "static4");
        aidp.setPropertyValue("AvctAddress", ADDRESS);
        // A three-octet mask is refused.
        aidp.setPropertyValue("AvctSubnetMask", "255.255.0");
        a.press("next");
        assertEquals(Arrays.asList("AvctSubnetMask: Enter a valid subnet mask."), a.getErrors());
        aidp.setPropertyValue("AvctSubnetMask", "255.255.255.0");
        a.press("next");
        // A static address already held by the enrolled unit ends on addressAlreadyInUse.
        assertEquals("addressAlreadyInUse", a.getCardId());

        // with no unit type the AIDP search asks for any model; no appliance answers (README)
        a = host.openDeck("avctAddUnitDiscoverExtension", null, null, new HashMap());
        a.getCardForm().setPropertyValue("addressMode", "aidp");
        a.press("next");
        a.getCardForm().setPropertyValue("AvctAddress", "127.0.0.48");
        a.getCardForm().setPropertyValue("AvctSubnetMask", "255.255.255.0");
        a.press("next");
        assertEquals("noApplianceFound", a.getCardId());
    }
}
