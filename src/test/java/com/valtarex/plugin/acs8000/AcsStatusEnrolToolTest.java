package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.host.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Status and traps, sessions, enrolment and tools of the appliance
 * add-on: AcsAddOn set up and started by the stand-in host, each job called through its interface
 * against the stand-in appliance (HTTPS at 127.0.0.22:3502).
 */
class AcsStatusEnrolToolTest extends ApplianceTestBase {
    static final String ADDRESS = "127.0.0.22";
    /** the trap objects (variable bindings) of the appliance's traps */
    static final String PORT = ".1.3.6.1.4.1.10418.17.2.1", PDU_NUMBER = ".1.3.6.1.4.1.10418.17.2.2",
            PDU_ID = ".1.3.6.1.4.1.10418.17.2.3", SOCKET = ".1.3.6.1.4.1.10418.17.2.4";

    @BeforeAll
    static void start() throws Exception {
        startAppliance(ADDRESS);
        state.port(4).protocol = "telnet";
        startAddOn(new StandInHost());
    }

    static FaultManagementInterface fault() throws DSViewException {
        return addOn.getFaultManagementInterface();
    }

    /** The unit's connection at that serial port. */
    static Map connection(int port) {
        // equals on a boxed Integer matches only an Integer AEndPort. A missing one gives false,
        // not a NullPointerException.
        for (Object o : (List) unit.get("AvctZConnections")) {
            if (Integer.valueOf(port).equals(((Map) o).get("AvctAEndPort"))) {
                return (Map) o;
            }
        }
        // A port with no connection fails the test instead of returning null.
        throw new AssertionError("no port " + port);
    }

    /** The target at that serial port, as the host passes it: with its connection. */
    static Map target(int port) {
        // Copied so that adding AvctAConnections leaves the unit's stored end map unchanged.
        Map target = new HashMap((Map) connection(port).get("AvctZEnd"));
        target.put("AvctAConnections", new ArrayList(Arrays.asList(connection(port))));
        return target;
    }

    /** A trap from the appliance, handed to the host's trap receiver; the status the add-on returned. */
    static Map trap(int event, Object... bindings) throws DSViewException {
        // The unit's AvctOid must be a Long. Bindings alternate key and value, as in the outlet
        // array below.
        return host.trap("pmEvent", (Long) unit.get("AvctOid"), event, map(bindings));
    }

    /** A status entry as a trap gives it. */
    static Map status(String operational, Map session, String power) {
        return map("AvctOperationalStatus", operational, "avctSessionStatus", session, "AvctPowerStatus", power);
    }

    static Map trapConfig(String event, String state) {
        // The state value is the prefix plus "Enabled" or "Disabled", e.g.
        // "AvctTrapConfigStateEnabled".
        return new HashMap(map("AvctTrapConfigUniqueId", event, "AvctTrapConfigState", "AvctTrapConfigState" + state));
    }

    static int keySize(Map enrolled) {
        // Bit length of the RSA modulus in the enrolled certificate: 1024 or 2048 here.
        return ((RSAPublicKey) ((X509Certificate) enrolled.get("AvctUnitCertificate")).getPublicKey()).getModulus().bitLength();
    }

    @Test
    void statusOfThePortsPdusAndOutletsIsPolled() throws Exception {
        state.sessions.clear();
        state.openSession(3, "admin", 0);
        state.port(6).status = "disabled";
        state.outlet(state.pdu("pdu2"), "2").on = false;
        Map status = fault().getStatusInformation(unit);
        // Keys are paths. "avctRoot|8,avctSpc,pdu2|102,avctPower,2" is socket 2 of pdu2 on serial
        // port 8, with the outlet under end port 102.
        assertEquals(6 + 4 + 4, status.size());
        assertEquals(map("AvctOperationalStatus", "avctResponding", "avctSessionStatus", map("avctSerial", "avctActive")),
                status.get("avctRoot|3,avctSerial,ttyS3"));
        assertEquals(map("AvctOperationalStatus", "avctNotResponding", "avctSessionStatus", map("avctSerial", "avctIdle")),
                status.get("avctRoot|6,avctSerial,ttyS6"));
        assertEquals(map("AvctOperationalStatus", "avctResponding", "AvctPowerStatus", "avctOff"),
                status.get("avctRoot|8,avctSpc,pdu2|102,avctPower,2"));
        assertEquals("avctOn", ((Map) status.get("avctRoot|7,avctSpc,pdu1|102,avctPower,2")).get("AvctPowerStatus"));

        List rows = Arrays.asList("avctRoot|3,avctSerial,ttyS3", "avctRoot|8,avctSpc,pdu2|102,avctPower,2", "avctRoot|9,avctSerial,ttyS9");
        Map byConnection = fault().getStatusInformation(unit, rows);
        assertEquals(status.get(rows.get(0)), byConnection.get(rows.get(0)));
        assertEquals(status.get(rows.get(1)), byConnection.get(rows.get(1)));
        // A requested row that is no connection of the unit stays as a key with a null value.
        assertTrue(byConnection.containsKey(rows.get(2)));
        assertNull(byConnection.get(rows.get(2)), "no such connection");
    }

    @Test
    void eachTrapIsDecodedIntoStatusAndStored() throws Exception {
        Map reboot = trap(1);
        assertEquals(status("avctNotResponding", map("avctSerial", "avctIdle"), "avctOff"), reboot.get("avctRoot"));
        assertEquals(status("avctNotAvailable", map("avctSerial", "avctIdle"), "avctUnknown"), reboot.get("avctRoot|5,avctSerial,ttyS5"));
        // Event 1 covers the root and the six serial targets. The PDUs and their outlets are left
        // out.
        assertEquals(1 + 6, reboot.size(), "the root and each target, not the PDUs");

        assertEquals(status("avctResponding", map("avctSerial", "avctActive"), "avctOn"), trap(50).get("avctRoot"));
        assertEquals(status("avctResponding", map("avctSerial", "avctIdle"), "avctOn"), trap(51).get("avctRoot"));

        // Port 3 and the root both change. An outlet or port trap gives no session status.
        Map on = trap(100, PORT, 3);
        assertEquals(status("avctResponding", null, "avctOn"), on.get("avctRoot|3,avctSerial,ttyS3"));
        assertEquals(status("avctResponding", null, "avctOn"), on.get("avctRoot"));
        assertEquals(status("avctNotResponding", null, "avctOff"), trap(101, PORT, 3).get("avctRoot|3,avctSerial,ttyS3"));

        Object[] outlet = { PORT, 7, PDU_NUMBER, 1, PDU_ID, "pdu1", SOCKET, 2 };
        assertEquals(status("avctResponding", null, "avctOn"), trap(352, outlet).get("avctRoot|7,avctSpc,pdu1|102,avctPower,2"));
        assertEquals(status("avctNotResponding", null, "avctOff"), trap(354, outlet).get("avctRoot|7,avctSpc,pdu1|102,avctPower,2"));
        Map pdu1 = repo.getElement(query("AvctName", "pdu1"));
        Map outlet2 = repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctConnection",
                "AvctQueryAttributes", map("AvctAEnd", pdu1.get("AvctOid"), "AvctAEndPort", 102)));
        // A trap's status is also stored in the repository, on the connection from pdu1 at end
        // port 102.
        assertEquals("avctOff", outlet2.get("AvctPowerStatus"), "stored on the outlet's connection");

        // A trap sent under the PDU's own oid returns null and leaves the stored status as it was.
        assertNull(host.trap("pmEvent", (Long) pdu1.get("AvctOid"), 352, map(outlet)), "a PDU's model: nobody subscribed");
        assertEquals("avctOff", repo.getElement(query("avctConnection", "AvctOid", outlet2.get("AvctOid"))).get("AvctPowerStatus"));

        Map noUnit = map("AvctClassification", "avctTrap", "AvctSpecificId", 1);
        assertThrows(DSViewException.class, () -> fault().getStatusInformation(noUnit));
    }

    @Test
    void serverPropertiesChangesArePushedToTheAppliances() throws Exception {
        state.knownHosts.put("127.0.0.1", "ssh-rsa AAAA");
        host.setServerProperties("127.0.0.1", "4322", "4614");
        assertEquals(map("dsviewIp", "127.0.0.1", "sshPort", "4322", "syslogPort", "4614"), state.serverProperties);
    }

    @Test
    void sessionsAreListedAndDisconnected() throws Exception {
        state.sessions.clear();
        state.openSession(3, "admin", 0);
        state.openSession(4, "operator", 60000);
        List all = (List) fault().getSessionInformation(unit, unit).get("AvctList");
        assertEquals(2, all.size());
        List onPort4 = (List) fault().getSessionInformation(unit, target(4)).get("AvctList");
        assertEquals(1, onPort4.size());
        Map session = (Map) onPort4.get(0);
        assertEquals("avctRoot|4,avctSerial,ttyS4", session.get("avctId"));
        long running = (Long) ((Map) session.get("AvctAttributes")).get("AvctStartTime");
        // The session was opened 60000 ms back, so AvctStartTime is time since start in ms. The
        // upper bound allows a minute of slack.
        assertTrue(running >= 60000 && running < 120000, "time since the session started: " + running);

        fault().disconnectSession(unit, target(4), session);
        assertEquals(1, state.sessions.size());
        assertEquals(3, state.sessions.get(0).port);
        // Disconnecting a session that is already gone neither throws nor touches the remaining
        // one.
        fault().disconnectSession(unit, target(4), session);
        assertEquals(1, state.sessions.size(), "a session already gone");
    }

    @Test
    void trapsAreListedAndConfigured() throws Exception {
        state.appVersion = "3.1.0.5";
        List traps = fault().getConfigurableTraps(unit);
        assertEquals(state.events.size(), traps.size());
        Map login = (Map) traps.stream().filter(t -> "50".equals(((Map) t).get("AvctTrapConfigUniqueId"))).findFirst().get();
        assertEquals("user logged in", login.get("AvctTrapConfigLabel"));
        assertEquals(".1.3.6.1.4.1.10418.17.1", login.get("AvctTrapConfigEnterpriseOid"));

        // The unknown id 999 is skipped without error. Only the trap destination changes; the
        // other destinations stay.
        fault().configureTraps(unit, Arrays.asList(trapConfig("50", "Enabled"), trapConfig("999", "Enabled"),
                trapConfig("51", "Enabled"), trapConfig("1", "Disabled"), trapConfig("100", "Disabled")));
        assertTrue(state.events.get("50").send.get("trap") && state.events.get("51").send.get("trap"));
        assertFalse(state.events.get("1").send.get("trap") || state.events.get("100").send.get("trap"));
        assertTrue(state.events.get("50").send.get("syslog"), "the other destinations stay");

        state.appVersion = "1.9.0.0";
        state.events.get("101").send.put("email", true);
        fault().configureTraps(unit, Arrays.asList(trapConfig("999", "Enabled"), trapConfig("101", "Enabled")));
        // The version is restored before asserting, so later tests see 3.1.0.5.
        state.appVersion = "3.1.0.5";
        assertEquals(map("trap", true, "syslog", true, "dsview", true, "email", true, "sms", false), state.events.get("101").send);

        DSViewException unclassified = assertThrows(DSViewException.class, () -> fault().getConfigurableTraps(new HashMap()));
        // A map with no classification is refused with code 1001.
        assertEquals(1001, unclassified.getErrorCode());
    }

    @Test
    void enrolmentPreparesTheApplianceAndChoosesTheKeySize() throws Exception {
        Map server = repo.getElement(query("avctServer", "AvctType", "avctServer"));
        // The spaces around 4222 are dropped before it is pushed to the appliance.
        repo.updateElement(map("AvctOid", server.get("AvctOid"), "AvctSshPort", " 4222 ", "AvctSyslogPort", "4515"));
        state.port(2).status = "disabled";
        state.secureMode = true;
        // Without 2048-bit support the enrolled key is 1024 bits.
        state.supports2048 = false;
        state.knownHosts.clear();
        // Each enrolment gets a copy, so the shared unit is not changed.
        Map enrolled = config().enroll(new HashMap(unit), map("avctSecureMode", Boolean.FALSE));
        assertEquals(1024, keySize(enrolled));
        assertFalse(state.secureMode, "secure mode cleared for a non-secure enrolment");
        // By default enrolment enables disabled ports and sets dsviewlocal authentication.
        assertEquals("enabled", state.port(2).status);
        assertEquals("dsviewlocal", state.port(5).authentication);
        assertTrue(state.knownHosts.get("127.0.0.1").startsWith("ssh-rsa "));
        assertEquals(map("dsviewIp", "127.0.0.1", "sshPort", "4222", "syslogPort", "4515"), state.serverProperties);

        state.supports2048 = true;
        state.port(2).status = "disabled";
        // With enableAllPorts "off" the disabled port stays disabled; authtype is applied as
        // given.
        Map enrolled2048 = config().enroll(new HashMap(unit), map("avctSecureMode", Boolean.FALSE, "enableAllPorts", "off",
                "authtype", "radius"));
        assertEquals(2048, keySize(enrolled2048));
        assertEquals("disabled", state.port(2).status);
        assertEquals("radius", state.port(5).authentication);

        // secure: what comes before the certificates are set in the appliance on 3871
        state.secureMode = true;
        state.knownHosts.clear();
        state.serverProperties.clear();
        // The secure enrolment is allowed to fail past the certificate step. The asserts after it
        // check only the steps before it.
        try {
            config().enroll(new HashMap(unit), map("avctSecureMode", Boolean.TRUE));
        } catch (Exception certificatesOn3871) {
            // README "Hidden strings": Adsap2Client
        }
        assertTrue(state.secureMode);
        assertNotNull(state.knownHosts.get("127.0.0.1"));
        assertEquals("4222", state.serverProperties.get("sshPort"));

        Map holder = new HashMap(unit);
        holder.putAll(enrolled2048);
        // The second deenroll runs with known hosts already empty.
        config().deenroll(holder);
        assertTrue(state.knownHosts.isEmpty());
        holder.putAll(enrolled);
        config().deenroll(holder);

        // A single address is not a range, so discovery returns nothing.
        assertTrue(config().discoveryByRange(map("AvctClassification", "avctUnit", "AvctAddress", ADDRESS), new HashMap()).isEmpty(),
                "only a range is searched");
    }

    @Test
    void anApplianceAddedThroughTheHostOutsideSecureModeIsEnrolledAndStored() throws Exception {
        state.secureMode = true;
        System.setProperty("host.secureMode", "false");
        try {
            Map added = host.addUnit(addOn, map("AvctClassification", "avctUnit", "AvctAddress", ADDRESS));
            assertNotNull(added.get("AvctUnitCertificate"));
        } finally {
            // Cleared in finally so no later test inherits the override.
            System.clearProperty("host.secureMode");
        }
        // Adding outside secure mode clears the appliance's secure mode, as enroll with
        // avctSecureMode false does.
        assertFalse(state.secureMode);
    }

    @Test
    void toolsOfTheApplianceAndItsPorts() throws Exception {
        ToolInterface tools = addOn.getToolInterface();
        List names = new ArrayList();
        for (Object tool : tools.getToolList(unit, new HashMap(unit))) {
            names.add(((Map) tool).get("avctTool"));
        }
        assertEquals(Arrays.asList("managePowerDevicesTool", "shutdownTool", "factorydefaultTool", "flashUpdateTool",
                "httpsCertsGenerateTool", "configIntegrityMD5Tool", "SSH"), names);
        List serial = tools.getToolList(unit, target(3));
        assertEquals(1, serial.size());
        assertEquals("avctSerial", ((Map) serial.get(0)).get("avctTool"));
        // Port 4 was set to telnet at start, so it gets no viewer tool.
        assertTrue(tools.getToolList(unit, target(4)).isEmpty(), "no viewer for telnet");

        Map controller = new HashMap(unit);
        controller.put("AvctZConnections", new ArrayList(Arrays.asList(connection(3))));
        // With this version the HTML5 viewer is not supported and no certificate is returned.
        state.appVersion = "2.2.0.0";
        Map html5 = tools.performToolSetup(controller, target(3), map("AvctClassification", "avctToolSetup",
                "avctToolSetup", "HTML5SerialViewer", "avctToolSetupUser", "admin"));
        state.appVersion = "3.1.0.5";
        assertEquals("avctNotSupported", html5.get("avctSessionStatus"));
        assertNull(html5.get("avctToolSetupReplyCert"));

        // pre-authorisation: what comes before the session certificate is sent on 3871
        Map preAuth = map("AvctClassification", "avctToolSetup", "avctToolSetup", "avctToolSetupPreAuth", "avctToolSetupUser", "admin");
        assertEquals("avctToolSetupReply", tools.performToolSetup(controller, target(3), preAuth).get("AvctClassification"));
        // performToolSetup writes AvctType into the request map it was given.
        assertEquals("avctSerial", preAuth.get("AvctType"));
        controller.put("AvctZConnections", new ArrayList());
        // With no connections left on the controller the session is unavailable.
        assertEquals("avctUnavailable", tools.performToolSetup(controller, target(3), preAuth).get("avctSessionStatus"), "no port");
    }

}
