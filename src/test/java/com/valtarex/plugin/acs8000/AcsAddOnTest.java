package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.host.MemoryRepository;
import com.valtarex.dsview.host.StandInHost;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.standin.appliance.ApplianceState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The core jobs of the appliance add-on: AcsAddOn set up and started by the stand-in host, each job
 * called through its interface against the stand-in appliance (HTTPS at 127.0.0.21:3502).
 */
class AcsAddOnTest extends ApplianceTestBase {
    static final String ADDRESS = "127.0.0.21";
    /**
     * This list is static and never cleared, so only the IP-change test may store a token, or the
     * counts there shift.
     */
    static final List<Map> tokenUpdates = new ArrayList<Map>();

    @BeforeAll
    static void start() throws Exception {
        startAppliance(ADDRESS);
        // the host, whose repository also notes each IP-change token stored
        final MemoryRepository recording = new MemoryRepository() {
            public void updateApplianceIPchangeToken(Map element) throws DSViewException {
                // A snapshot is taken so later changes to the passed map do not alter what was
                // recorded.
                tokenUpdates.add(new HashMap(element));
                super.updateApplianceIPchangeToken(element);
            }
        };
        startAddOn(new StandInHost() {
            public MemoryRepository getRepositoryService() {
                return recording;
            }
        });
        // The unit gets its category the way the host passes it, as pdu() and outletTarget() do
        // for their elements.
        unit.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryAppliance")));
    }

    static OperationInterface operations() throws DSViewException {
        return addOn.getOperationInterface();
    }

    /** A PDU as the host passes it: its repository entry with its category. */
    static Map pdu(String name) throws DSViewException {
        Map pdu = repo.getElement(query("AvctName", name));
        pdu.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryPdu")));
        return pdu;
    }

    /** The target fed by an outlet of the PDU, as the host passes it: with its power connection. */
    static Map outletTarget(String pduName, int outlet) throws DSViewException {
        Object pduOid = repo.getElement(query("AvctName", pduName)).get("AvctOid");
        // These are the power connections whose A end is this PDU. The identifier holds the outlet
        // number as a string.
        for (Object o : repo.getElements(query("avctConnection", "AvctAEnd", pduOid))) {
            Map power = (Map) o;
            if (String.valueOf(outlet).equals(power.get("AvctIdentifier"))) {
                Map target = (Map) power.get("AvctZEnd");
                // The target is handed over carrying only the connection from this outlet.
                target.put("AvctAConnections", new ArrayList(Arrays.asList(power)));
                target.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryTargetDevice")));
                return target;
            }
        }
        // A missing outlet fails the test here rather than later with a null.
        throw new AssertionError("no outlet " + outlet + " of " + pduName);
    }

    static ApplianceState.Outlet outlet(String pdu, int n) throws Exception {
        return state.outlet(state.pdu(pdu), String.valueOf(n));
    }

    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map file(String category, String text) {
        return map("AvctFileCategory", category, "AvctFileDataInputstream",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void lifeCycleStartsStopsAndUpgradesThroughItsThreads() throws Exception {
        NmmManagementInterface management = addOn.getNmmManagementInterface();
        // Upgrade must end back in active and stop in inactive. The restart must reach active
        // again, because all tests share this add-on.
        assertEquals("avctNmmActive", management.getOperationalStatus().get("AvctNmmOperationalStatus"));
        management.upgrade(new HashMap());
        assertEquals("avctNmmActive", waitFor(management, "avctNmmUpgrading"));
        management.stop();
        assertEquals("avctNmmInactive", waitFor(management, "avctNmmShuttingDown"));
        assertEquals("avctNmmActive", startAndWait(management));
        assertNotNull(config().getData(unit, unit, Arrays.asList("AvctVersions")).get("AvctVersions"));

        // A setup map without the host interface is refused with this exact message.
        DSViewException noHost = assertThrows(DSViewException.class, () -> new AcsAddOn().setup(new HashMap()));
        assertEquals("no DSView interface provided", noHost.getMessage());
    }

    @Test
    void discoveryFindsThePortsPdusAndOutlets() throws Exception {
        // Discovery works from the address alone and returns one unit.
        Map found = (Map) config().discovery(map("AvctClassification", "avctUnit", "AvctAddress", ADDRESS), new HashMap()).get(0);
        assertEquals("acs-standin", found.get("AvctName"));
        assertEquals("3502", ((Map) found.get("AvctExtendedProperties")).get("configurationPort"));
        List ports = (List) found.get("AvctZConnections");
        // The appliance has eight ports, and port 7 (index 6) feeds a PDU.
        assertEquals(8, ports.size());
        Map port1 = (Map) ports.get(0);
        assertEquals("ssh", ((Map) port1.get("AvctExtendedProperties")).get("connectionProtocol"));
        assertEquals("yes", ((Map) port1.get("AvctZEnd")).get("AvctIsDefaultName"));
        Map pdu = (Map) ((Map) ports.get(6)).get("AvctZEnd");
        assertEquals("avctPm10", pdu.get("AvctType"));
        List outlets = (List) pdu.get("AvctZConnections");
        // Outlet n sits on A-end port 100 + n: outlet 1 is 101 and outlet 4 is 104, matching
        // "pdu1|101,avctPower,1" below.
        assertEquals(Arrays.asList(101, 102, 103, 104), Arrays.asList(((Map) outlets.get(0)).get("AvctAEndPort"),
                ((Map) outlets.get(1)).get("AvctAEndPort"), ((Map) outlets.get(2)).get("AvctAEndPort"),
                ((Map) outlets.get(3)).get("AvctAEndPort")));

        // An address with no appliance behind it throws rather than returning an empty list.
        assertThrows(DSViewException.class,
                () -> config().discovery(map("AvctClassification", "avctUnit", "AvctAddress", "127.0.0.29"), new HashMap()));
    }

    @Test
    void indicatorsAndVersionsComeFromTheAppliance() throws Exception {
        state.nameChange = true;
        Map root = (Map) config().getIndicators(unit).get("avctRoot");
        assertEquals("true", root.get("AvctNameChange"));
        assertEquals("false", root.get("avctTopologyChange"));
        // An extra key asked for alongside the versions does not stop them from being returned.
        Map versions = (Map) config().getData(unit, unit, Arrays.asList("AvctVersions", "AvctOther")).get("AvctVersions");
        assertEquals(state.appVersion, versions.get("AvctVersionApp"));
        assertEquals("1.0.4", versions.get("AvctVersionBoot"));

        // A trap element gives no indicators.
        assertTrue(config().getIndicators(map("AvctClassification", "avctTrap", "AvctSpecificId", 1)).isEmpty());
    }

    @Test
    void pushNamesRenamesPortsAndOutletsEachOnItsOwn() throws Exception {
        // Names are applied one by one in this order. The unknown ttyS9 port fails alone without
        // stopping the others. The PDU entry reports success even though the PDU keeps the name
        // pdu1.
        Map names = new LinkedHashMap();
        names.put("avctRoot|3,avctSerial,ttyS3", "web-3");
        names.put("avctRoot|7,avctSpc,pdu1|101,avctPower,1", "lamp");
        names.put("avctRoot|7,avctSpc,pdu1", "rack-pdu");
        names.put("avctRoot|5,avctSerial,ttyS9", "nowhere");
        Map results = config().pushNames(unit, names);
        assertEquals("avctSuccess", results.get("avctRoot|3,avctSerial,ttyS3"));
        assertEquals("avctSuccess", results.get("avctRoot|7,avctSpc,pdu1|101,avctPower,1"));
        assertEquals("avctSuccess", results.get("avctRoot|7,avctSpc,pdu1"));
        assertEquals("avctFailed", results.get("avctRoot|5,avctSerial,ttyS9"));
        assertEquals("web-3", state.port(3).name);
        assertEquals("lamp", outlet("pdu1", 1).name);
        assertEquals("pdu1", state.pdu("pdu1").name);
        // A rename leads to a resync, so the repository then holds a target named web-3.
        assertNotNull(repo.getElement(query("avctTarget", "AvctName", "web-3")), "topology resynchronised");
    }

    @Test
    void extendedDataOfPdusAndOutlets() throws Exception {
        // With no keys asked for, all groups come back, among them property and environment info.
        Map pduData = config().getExtendedData(unit, pdu("pdu1"), new HashMap());
        assertEquals("avctPm10", ((Map) pduData.get("AvctDataPropertyInfo")).get("model"));
        assertEquals("24.5", ((Map) pduData.get("AvctEnvironmentInfo")).get("temperature"));
        outlet("pdu2", 2).on = false;
        // Asking for one group returns only that group.
        Map outletData = config().getExtendedData(unit, outletTarget("pdu2", 2), map("AvctDataKeys", Arrays.asList("AvctPowerInfo")));
        assertEquals("off", ((Map) outletData.get("AvctPowerInfo")).get("state"));
        assertNull(outletData.get("AvctDataPropertyInfo"));

        // The unit itself is no PDU, so it has no extended data.
        assertTrue(config().getExtendedData(unit, unit, new HashMap()).isEmpty(), "the appliance is no PDU");
    }

    @Test
    void rebootAndFipsReachTheAppliance() throws Exception {
        int reboots = state.reboots;
        operations().performOperation(unit, unit, "avctReboot");
        assertEquals(reboots + 1, state.reboots);
        operations().performOperation(unit, unit, "avctEnableFIPS140");
        // FIPS works straight after the reboot, so the add-on must open a new session on its own.
        assertTrue(state.fips, "a new session after the reboot");
        operations().performOperation(unit, unit, "avctDisableFIPS140");
        assertFalse(state.fips);

        // An unknown operation name is reported as unsupported, not thrown.
        assertFalse(operations().isOperationSupported("avctNoSuchOperation"));
    }

    @Test
    void powerOfPdusAndOutlets() throws Exception {
        Map target = outletTarget("pdu1", 3);
        assertTrue(operations().isOperationSupportedByElement("avctPowerOff", target));
        operations().performOperation(unit, target, "avctPowerOff");
        assertFalse(outlet("pdu1", 3).on);
        operations().performOperation(unit, target, "avctPowerLock");
        // A locked outlet refuses power-on until it is unlocked. A cycle then leaves it on.
        assertThrows(DSViewException.class, () -> operations().performOperation(unit, target, "avctPowerOn"));
        operations().performOperation(unit, target, "avctPowerUnlock");
        operations().performOperation(unit, target, "avctPowerCycle");
        assertTrue(outlet("pdu1", 3).on);
        // Power on a PDU reaches every outlet, of which the first and fourth are checked. Power is
        // switched back on for tests that follow.
        operations().performOperation(unit, pdu("pdu1"), "avctPowerOff");
        assertFalse(outlet("pdu1", 1).on || outlet("pdu1", 4).on);
        operations().performOperation(unit, pdu("pdu1"), "avctPowerOn");

        Map raritanOutlet = outletTarget("pdu2", 1);
        // Outlets of pdu2 do not offer locking.
        assertFalse(operations().isOperationSupportedByElement("avctPowerLock", raritanOutlet));
        Map noOutlets = pdu("pdu2");
        // A PDU without its outlet list supports no power operation.
        noOutlets.remove("AvctZConnections");
        assertFalse(operations().isOperationSupportedByElement("avctPowerOn", noOutlets));
    }

    @Test
    void ipChangeTokenIsSyncedAndClearedAndOnlyStoredWhenSynced() throws Exception {
        operations().performOperation(unit, unit, "syncIPChangeTokenOperation");
        // The token kept in the repository is the one the appliance holds, together with the unit
        // OID as a string.
        String token = (String) repo.getApplianceIPChangeInfo(map("avctUnitOid", unit.get("AvctOid"))).get("avctUnitIPChangeToken");
        assertEquals(token, state.ipChange.get("token"));
        assertEquals(String.valueOf(unit.get("AvctOid")), state.ipChange.get("oid"));
        assertEquals(1, tokenUpdates.size());
        operations().performOperation(unit, unit, "clearIPChangeTokenOperation");
        assertTrue(state.ipChange.isEmpty());

        // With an unreachable copy of the unit, the sync does not throw but stores no token.
        Map gone = new HashMap(unit);
        gone.put("AvctAddress", "127.0.0.29");
        operations().performOperation(gone, gone, "syncIPChangeTokenOperation");
        assertEquals(1, tokenUpdates.size(), "no token stored when the appliance did not answer");
    }

    @Test
    void keySizeChangeIsRefusedOutsideSecureModeAndForTheSameSize() throws Exception {
        // The current key is 1024 bits, so asking for 1024 is refused as equal. 2048 is refused
        // too, outside secure mode.
        Map same = map("avctOperationData", map("avctUnitCertificateNewKeySize", 1024, "avctSecureMode", Boolean.TRUE));
        DSViewException equal = assertThrows(DSViewException.class,
                () -> operations().performOperationWithStatus(unit, unit, same, "avctCertificateKeySizeChange"));
        assertEquals("Key size are equal, no need to do anything", equal.getMessage());
        Map nonSecure = map("avctOperationData", map("avctUnitCertificateNewKeySize", 2048, "avctSecureMode", Boolean.FALSE));
        assertThrows(DSViewException.class,
                () -> operations().performOperationWithStatus(unit, unit, nonSecure, "avctCertificateKeySizeChange"));
    }

    @Test
    void pduTemplateIsAppliedAndItsErrorsReported() throws Exception {
        // The custom nominal voltage 230 is sent. The "N/A" display value is left out, and pdu_id
        // is added.
        Map settings = map("cyclades_nominal_voltage", "cyclades_custom", "cyclades_custom_nominal", "230",
                "cyclades_pdu_display", "N/A");
        Map result = operations().performOperationWithStatus(unit, pdu("pdu1"), map("avctOperationData", settings),
                "pduApplyTemplateOperation");
        assertEquals("avctSuccess", result.get("AvctStatus"));
        Map applied = state.pduTemplates.get(state.pduTemplates.size() - 1);
        assertEquals("pdu1", applied.get("pdu_id"));
        assertFalse(applied.containsKey("cyclades_pdu_display"));

        // A value the PDU refuses is reported in the status, with this exact message and its
        // trailing newline, and is not thrown.
        Map tooHigh = map("cyclades_nominal_voltage", "cyclades_custom", "cyclades_custom_nominal", "300");
        result = operations().performOperationWithStatus(unit, pdu("pdu1"), map("avctOperationData", tooHigh),
                "pduApplyTemplateOperation");
        assertEquals("avctFailure", result.get("AvctStatus"));
        assertEquals("The value 300 of cyclades_custom_nominal is not accepted by the PDU.\n", result.get("avctFailureMessage"));
        // An unknown setting on pdu2 fails the same way.
        result = operations().performOperationWithStatus(unit, pdu("pdu2"), map("avctOperationData", map("cyclades_x", "1")),
                "pduApplyTemplateOperation");
        assertEquals("avctFailure", result.get("AvctStatus"));
    }

    @Test
    void configurationIsBackedUpAndRestored() throws Exception {
        state.port(2).name = "db-2";
        // Pulling the configuration returns its text and leaves no backup file under "1/" on the
        // appliance.
        Map backup = config().pullFile(unit, unit, map("AvctFileCategory", "avctConfig"));
        String saved = read((InputStream) backup.get("AvctFileDataInputstream"));
        assertTrue(saved.contains("port.2.name=db-2"));
        assertFalse(state.files.keySet().stream().anyMatch(f -> f.startsWith("1/")), "backup removed from the appliance");

        operations().performOperation(unit, unit, "avctReboot");
        Map restored = config().pushFile(unit, unit, file("avctConfig", saved.replace("db-2", "db-two")));
        // A restored configuration asks for no reboot; firmware does.
        assertEquals(Boolean.FALSE, restored.get("AvctReboot"));
        assertEquals("db-two", state.port(2).name);
        assertNotNull(repo.getElement(query("avctTarget", "AvctName", "db-two")), "topology resynchronised");

        // The user-configuration category cannot be pushed.
        assertThrows(DSViewException.class, () -> config().pushFile(unit, unit, file("avctUserConfig", saved)));
    }

    @Test
    void firmwareOfTheApplianceAndOfAPdu() throws Exception {
        Map installed = config().pushFile(unit, unit, map("AvctFileCategory", "avctFirmware",
                "AvctFileDataInputstream", new ByteArrayInputStream("firmware 3.2.0.1\nimage".getBytes())));
        assertEquals(Boolean.TRUE, installed.get("AvctReboot"));
        assertEquals("3.2.0.1", state.appVersion);
        assertThrows(DSViewException.class, () -> config().pushFile(unit, unit, map("AvctFileCategory", "avctFirmware",
                "AvctFileDataInputstream", new ByteArrayInputStream("garbage".getBytes()))));

        // PDU firmware comes as a zip package holding the image.
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(pkg);
        zip.putNextEntry(new ZipEntry("pm10.bin"));
        zip.write("firmware 2.0.0\n".getBytes());
        zip.close();
        Map pduFirmware = map("AvctFileCategory", "avctFirmware", "AvctFileType", "avctCycladesPM",
                "AvctFileDataInputstream", new ByteArrayInputStream(pkg.toByteArray()));
        config().pushFile(unit, pdu("pdu1"), pduFirmware);
        assertEquals("2.0.0", state.pdu("pdu1").firmware);

        // A package that is not a zip is refused, and the last request sent cancels the PDU
        // firmware update.
        pduFirmware.put("AvctFileDataInputstream", new ByteArrayInputStream("not a package".getBytes()));
        assertThrows(DSViewException.class, () -> config().pushFile(unit, pdu("pdu1"), pduFirmware));
        assertEquals("dsview.pdu_firmware_cancel exec", appliance.getRequests().get(appliance.getRequests().size() - 1));
    }

    @Test
    void templateIsCreatedAndApplied() throws Exception {
        Map created = config().pullFile(unit, unit, map("AvctFileCategory", "avctConfigTemplate"));
        String template = read((InputStream) created.get("AvctFileDataInputstream"));
        assertTrue(template.contains("port.4.name=" + state.port(4).name));

        Map provisioning = file("avctConfigTemplate", template.replace("port.4.name=" + state.port(4).name, "port.4.name=mail-4"));
        // The provisioning reason makes the push apply the template and return a file-operation
        // result.
        provisioning.put("AvctFilePushReason", "avctFilePushReasonProvisioning");
        Map applied = config().pushFile(unit, unit, provisioning);
        assertEquals("avctFileOperation", applied.get("AvctClassification"));
        assertEquals("mail-4", state.port(4).name);

        // An unknown setting is reported under an error key in the result, not thrown. Nothing is
        // applied, so port 4 keeps its name.
        Map wrong = file("avctConfigTemplate", template + "port.4.speed=fast\n");
        wrong.put("AvctFilePushReason", "avctFilePushReasonProvisioning");
        assertNotNull(config().pushFile(unit, unit, wrong).get("com.valtarex.gsp.global.error"));
        assertEquals("mail-4", state.port(4).name);
    }

    @Test
    void pkcs12FilesAreUploadedOneByOne() throws Exception {
        KeyPair keys = host.getUtilityService().generateKeyPair();
        X509Certificate cert = host.getUtilityService().generateSignedCertificate("vpn", keys, null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("vpn", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "pw".toCharArray());
        List files = new ArrayList();
        // The same store goes up under two names, each file sent on its own.
        for (String name : new String[] { "vpn1.p12", "vpn2.p12" }) {
            files.add(map("AvctFileName", name, "AvctFileDataInputstream", new ByteArrayInputStream(p12.toByteArray())));
        }
        Map result = config().pushFile(unit, unit, map("AvctFileCategory", "avctPKCS12", "avctPKCS12FileList", files));
        assertEquals("avctFileOperation", result.get("AvctClassification"));
        assertTrue(state.pkcs12Stored.containsAll(Arrays.asList("vpn1.p12", "vpn2.p12")));

        // The first file is no PKCS#12 store. The push throws, yet the file after it is still
        // sent.
        files.set(0, map("AvctFileName", "notes.txt", "AvctFileDataInputstream", new ByteArrayInputStream("text".getBytes())));
        files.set(1, map("AvctFileName", "vpn3.p12", "AvctFileDataInputstream", new ByteArrayInputStream(p12.toByteArray())));
        assertThrows(DSViewException.class,
                () -> config().pushFile(unit, unit, map("AvctFileCategory", "avctPKCS12", "avctPKCS12FileList", files)));
        assertTrue(state.pkcs12Stored.contains("vpn3.p12"), "the files after a refused one are still sent");
    }

    @Test
    void theUnitsOwnCertificateIsPresentedToTheAppliance() throws Exception {
        // The first call is made with the shared client certificate.
        config().getData(unit, unit, Arrays.asList("AvctVersions"));
        X509Certificate shared = appliance.getClientCertificate();
        KeyPair keys = host.getUtilityService().generateKeyPair();
        X509Certificate own = host.getUtilityService().generateSignedCertificate(ADDRESS, keys, null);
        Map enrolled = new HashMap(unit);
        enrolled.put("AvctUnitCertificate", own);
        enrolled.put("AvctUnitCertificatePrivateKey", keys.getPrivate());
        // Shutting down first means the next call sets up a new connection, which presents the
        // unit's own certificate.
        ApplianceCommunicationFactory.shutdown();
        config().getData(enrolled, enrolled, Arrays.asList("AvctVersions"));
        assertEquals(own, appliance.getClientCertificate());
        assertNotEquals(own, shared);
    }
}
