package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import com.valtarex.dsview.host.MemoryRepository;
import com.valtarex.dsview.host.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the blade chassis add-on, set up and started by the stand-in host. */
class BladeChassisAddOnTest {
    static StandInHost host;
    static MemoryRepository repo;
    static NmmAddOnInterface addOn;
    static int address = 1;

    @BeforeAll
    static void load() throws Exception {
        host = new StandInHost();
        host.setUser(5, "admin", 1);
        repo = host.getRepositoryService();
        addOn = host.load(BladeChassisAddOn.class.getName());
        addOn.getNmmManagementInterface().start();
    }

    /** The host adds a chassis as its add-unit step does: discovery, then enroll. */
    static Map chassis(String type, String... fields) throws DSViewException {
        Map entity = map("AvctClassification", "avctUnit", "AvctType", type, "AvctName", type + "-" + address,
                "AvctAddress", "127.0.1." + address++);
        entity.putAll(map((Object[]) fields));
        return host.addUnit(addOn, entity);
    }

    static Map map(Object... pairs) {
        Map m = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static Map unit(String name, String type, String category, Long zone) {
        return map("AvctClassification", "avctUnit", "AvctName", name, "AvctType", type, "AvctCategory",
                new ArrayList(Arrays.asList(category)), "AvctUnitZoneOid", zone);
    }

    static Map kvmTo(Object zEnd) {
        return map("AvctType", "avctKvm", "AvctZEnd", zEnd);
    }

    /** A KVM appliance in the user's zone with avctKvm connections to the given units (maps or oids). */
    static Map kvm(String name, Object... zEnds) throws DSViewException {
        Map appliance = unit(name, "DSR", "avctCategoryAppliance", 1L);
        List conns = new ArrayList();
        for (Object z : zEnds) {
            conns.add(kvmTo(z instanceof Map ? z : map("AvctOid", z)));
        }
        appliance.put("AvctZConnections", conns);
        return host.unit(repo.add(appliance));
    }

    static Map byName(String name) throws DSViewException {
        return repo.getElement(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", "avctUnit",
                "AvctQueryAttributes", map("AvctName", name)));
    }

    static Long oid(Map element) {
        return (Long) element.get("AvctOid");
    }

    static Map ext(Map unit) {
        return (Map) unit.get("AvctExtendedProperties");
    }

    static List<Map> zConns(Map unit) throws DSViewException {
        return (List<Map>) host.unit(oid(unit)).get("AvctZConnections");
    }

    static String status(NmmManagementInterface m) throws DSViewException {
        return (String) m.getOperationalStatus().get("AvctNmmOperationalStatus");
    }

    @Test
    void lifeCycleReportsTheStatus() throws Exception {
        BladeChassisAddOn notSetUp = new BladeChassisAddOn();
        DSViewException refused = assertThrows(DSViewException.class, () -> notSetUp.getNmmManagementInterface().start());
        assertEquals("The blade chassis add-on cannot start before the host has set it up.", refused.getMessage());
        assertThrows(DSViewException.class, () -> notSetUp.setup(new HashMap()));

        NmmAddOnInterface a = host.load(BladeChassisAddOn.class.getName());
        NmmManagementInterface m = a.getNmmManagementInterface();
        assertEquals("avctNmmInactive", status(m));
        assertEquals("avctNmmActive", m.start().get("AvctNmmOperationalStatus"));
        assertEquals("avctNmmActive", status(m));
        m.stop();
        assertEquals("avctNmmInactive", status(m));
        m.start();
        m.upgrade(new HashMap());
        assertEquals("avctNmmInactive", status(m));
        assertTrue(m.consolidate(new HashMap()).isEmpty());
        assertNull(a.getFaultManagementInterface());
        assertNull(a.getWebRequestInterface());
    }

    @Test
    void startMarksTheTargetsBehindDellEnclosuresAsCards() throws Exception {
        Map enclosure = unit("encl-start", "avctDellBlade", "avctCategoryTargetDevice", 1L);
        enclosure.put("AvctZConnections", Arrays.asList(
                kvmTo(unit("gen-start-1", "avctGenericTargetDevice", "avctCategoryTargetDevice", 1L)),
                kvmTo(unit("gen-start-2", "avctGenericTargetDevice", "avctCategoryTargetDevice", 1L)),
                kvmTo(unit("srv-start", "avctServerDevice", "avctCategoryTargetDevice", 1L)),
                kvmTo(-1L)));   // a detached port: skipped
        repo.add(enclosure);

        addOn.getNmmManagementInterface().start();

        for (String name : new String[] { "gen-start-1", "gen-start-2" }) {
            assertEquals(Arrays.asList("avctCategoryTargetDevice", "avctCategoryCard"), byName(name).get("AvctCategory"));
        }
        assertEquals(Arrays.asList("avctCategoryTargetDevice"), byName("srv-start").get("AvctCategory"));
        assertFalse(repo.getElements(map("AvctClassification", "avctQueryFilter", "AvctQueryClassification",
                "avctPropertyTable", "AvctQueryAttributes", map("AvctPropertyName", "bladePluginInitialized"))).isEmpty());
    }

    @Test
    void addChassisWizardChecksTheAddressAndAsksGenericBladeCounts() throws Exception {
        Map existing = chassis("IBMBladeCenter");
        DeckSession ibm = host.openDeck("addBladeChassis", null, null, map("AvctUnitType", "IBMBladeCenterH"));
        ibm.show();
        assertEquals("Settings of the IBM BladeCenter H", ibm.getDeckForm().getPropertyValue("configSettingsLabel"));
        ibm.getDeckForm().setPropertyValue("AvctName", "new-ibm");
        ibm.getDeckForm().setPropertyValue("AvctAddress", (String) existing.get("AvctAddress"));
        ibm.press("next");
        assertEquals(Arrays.asList("AvctAddress: A unit with this address already exists."), ibm.getErrors());
        assertEquals("addChassisProperties", ibm.getCardId());
        ibm.getDeckForm().setPropertyValue("AvctAddress", "127.0.2.1");
        ibm.press("next");
        assertTrue(ibm.isFinished());

        DeckSession generic = host.openDeck("addBladeChassis", null, null, map("AvctUnitType", "GenericBladeChassis"));
        generic.show();
        generic.getDeckForm().setPropertyValue("AvctName", "new-generic");
        generic.getDeckForm().setPropertyValue("AvctAddress", "127.0.2.2");
        generic.press("next");
        assertEquals("addGenericChassisProperties", generic.getCardId());
        assertEquals("Number of blades in the Generic blade chassis", generic.getDeckForm().getPropertyValue("configSettingsLabel"));
        assertEquals(31, generic.getDeckForm().getPropertyOptionsMap("bladesTotal").size());
        assertEquals("10", generic.getDeckForm().getPropertyValue("bladesTotal"));
        generic.press("next");
        assertTrue(generic.isFinished());
    }

    @Test
    void discoveryGivesTheChassisOneConnectionPerBay() throws Exception {
        Map ibm = chassis("IBMBladeCenterT");
        List<Map> bays = zConns(ibm);
        assertEquals(8, bays.size());
        Map bay = bays.get(7);
        assertEquals("BladeKVM", bay.get("AvctType"));
        assertEquals(ibm.get("AvctName") + "-Blade-" + bay.get("AvctAEndPort"), ((Map) bay.get("AvctZEnd")).get("AvctName"));
        assertEquals(Arrays.asList("avctCategoryChassis", "avctCategoryController"), ibm.get("AvctCategory"));

        List<Map> hpBays = zConns(chassis("HPBladeSystemcClass"));
        assertEquals(16, hpBays.size());
        assertEquals("avctKvm", hpBays.get(0).get("AvctType"));
        assertNull(hpBays.get(0).get("AvctZEnd"));
        assertEquals(3, zConns(chassis("GenericBladeChassis", "bladesTotal", "3")).size());
        assertEquals(0, zConns(chassis("DellPowerEdge1855")).size());
        // a generic chassis without its blade count is still added, without bays
        assertEquals(0, zConns(chassis("GenericBladeChassis")).size());
    }

    @Test
    void enrollStoresTheDefaultKeySequence() throws Exception {
        assertEquals("83,83,SwitchTarget,40", ext(chassis("IBMBladeCenterHT")).get("SwitchTargetSequence"));
        assertEquals("83,83,SwitchTarget,40", ext(chassis("GenericBladeChassis", "bladesTotal", "2")).get("SwitchTargetSequence"));
        assertNull(ext(chassis("DellM1000e")));
        DSViewException noType = assertThrows(DSViewException.class,
                () -> addOn.getConfigManagementInterface().enroll(map("AvctName", "untyped"), new HashMap()));
        assertEquals("The unit has no type.", noType.getMessage());
    }

    static List<String> tools(List list) {
        List<String> names = new ArrayList<String>();
        for (Object o : list) {
            names.add(((Map) o).get("avctTool") + " " + ((Map) o).get("avctToolRedirect"));
        }
        return names;
    }

    @Test
    void chassisToolsOfferResyncOnlyWithAnUpstreamKvm() throws Exception {
        ToolInterface t = addOn.getToolInterface();
        Map c = chassis("IBMBladeCenter");
        List<String> tools = tools(t.getToolList(c, c));
        assertEquals(Arrays.asList(
                "managementModule BrowserRedirection{url=http://" + c.get("AvctAddress") + ", parameters={}, browserOptions={resizable=yes}}",
                "mergeIBMChassis DeckRedirection{deckId=mergeIBMBlades}",
                "mergeDELLChassis DeckRedirection{deckId=mergeDELLBlades}",
                "mergeGenericChassis DeckRedirection{deckId=mergeGenericBlades}"), tools);
        kvm("kvm-tools", oid(c));
        assertEquals("resyncKvmConnections DeckRedirection{deckId=resyncKvmConnections}", tools(t.getToolList(c, c)).get(4));
        assertTrue(t.getToolList(c, map("AvctName", "no oid")).isEmpty());
    }

    @Test
    void bladeToolIsAKvmSessionThroughTheControllingAppliance() throws Exception {
        ToolInterface t = addOn.getToolInterface();
        Map c = chassis("IBMBladeCenter");
        Map blade = (Map) zConns(c).get(0).get("AvctZEnd");
        Map k = kvm("kvm-blade", oid(c), unit("srv-blade", "avctServerDevice", "avctCategoryTargetDevice", 1L));
        Long firstConn = oid((Map) ((List) k.get("AvctZConnections")).get(0));
        assertEquals(Arrays.asList("kvmSession AvctKvmRedirection{targetId=" + firstConn + "}"), tools(t.getToolList(k, blade)));
        // the chassis itself is no KVM appliance: no session through it
        assertTrue(t.getToolList(c, blade).isEmpty());
    }

    @Test
    void toolSupportFollowsTheUnitType() throws Exception {
        ToolInterface t = addOn.getToolInterface();
        Map ibm = map("AvctType", "IBMBladeCenterHT");
        Map dell = map("AvctType", "DellM1000e");
        assertTrue(t.isToolSupported("MANAGEMENTMODULE", dell));
        assertTrue(t.isToolSupported("mergeDELLChassis", dell));
        assertFalse(t.isToolSupported("mergeDELLChassis", ibm));
        assertTrue(t.isToolSupported("mergeIBMChassis", ibm));
        assertTrue(t.isToolSupported("mergeGenericChassis", map("AvctType", "FSCBX600")));
        assertTrue(t.isToolSupported("resyncKvmConnections", ibm));
        assertFalse(t.isToolSupported("resyncKvmConnections", map("AvctType", "GenericBladeChassis")));
        assertTrue(t.isToolSupportedByTarget("kvmSession", ibm, map("AvctType", "Blade"), null));
        assertFalse(t.isToolSupportedByTarget("kvmSession", map("AvctType", "Blade"), ibm, null));
        assertTrue(t.performToolSetup(ibm, ibm, new HashMap()).isEmpty());
    }

    /** Runs a merge deck on the chassis: the appliance on chooseDSR, then the target on the second card. */
    static DeckSession merge(String deck, Map chassis, Map kvm, String field, Long target) {
        DeckSession d = host.openDeck(deck, chassis, chassis, null);
        d.show();
        assertEquals(kvm.get("AvctName"), d.getDeckForm().getPropertyOptionsMap("dsrUnits").get(oid(kvm).toString()));
        d.getDeckForm().setPropertyValue("dsrUnits", oid(kvm).toString());
        d.press("next");
        if (target != null) {
            d.getDeckForm().setPropertyValue(field, target.toString());
            d.press("next");
        }
        return d;
    }

    @Test
    void mergingIbmAndGenericChassisRepointsTheKvmConnection() throws Exception {
        Long srvA = repo.add(unit("srv-merge-a", "avctServerDevice", "avctCategoryTargetDevice", 1L));
        Long srvB = repo.add(unit("srv-merge-b", "avctServerDevice", "avctCategoryTargetDevice", 1L));
        Long other = repo.add(unit("srv-merge-zone2", "avctServerDevice", "avctCategoryTargetDevice", 2L));
        Map k = kvm("kvm-merge", srvA, srvB, other);
        Map ibm = chassis("IBMBladeCenter");

        DeckSession d = merge("mergeIBMBlades", ibm, k, "targetUnits", null);
        assertEquals("chooseTargetsIBM", d.getCardId());
        assertEquals(new HashSet(Arrays.asList(srvA.toString(), srvB.toString())),
                d.getDeckForm().getPropertyOptionsMap("targetUnits").keySet());
        d.press("next");   // no target chosen
        assertEquals(Arrays.asList("targetUnits: targetUnits is required"), d.getErrors());
        d.getDeckForm().setPropertyValue("targetUnits", srvA.toString());
        d.press("next");
        assertTrue(d.isFinished());
        List<Map> upstream = (List<Map>) host.unit(oid(ibm)).get("AvctAConnections");
        assertEquals(1, upstream.size());
        assertEquals(oid(k), oid((Map) upstream.get(0).get("AvctAEnd")));
        for (Map bay : zConns(ibm)) {
            assertEquals("kvmSession", ext(host.unit(oid((Map) bay.get("AvctZEnd")))).get("KVMConnectionRedirect"));
        }

        // merged again with the other target, the chassis drops its earlier upstream link
        assertTrue(merge("mergeIBMBlades", ibm, k, "targetUnits", srvB).isFinished());
        upstream = (List<Map>) host.unit(oid(ibm)).get("AvctAConnections");
        assertEquals(1, upstream.size());
        assertTrue(((List) host.unit(srvA).get("AvctAConnections")).isEmpty());

        Map generic = chassis("GenericBladeChassis", "bladesTotal", "2");
        Long srvC = repo.add(unit("srv-merge-c", "avctServerDevice", "avctCategoryTargetDevice", 1L));
        Map k2 = kvm("kvm-merge-2", srvC);
        assertTrue(merge("mergeGenericBlades", generic, k2, "targetUnits", srvC).isFinished());
        assertEquals(oid(k2), oid((Map) ((Map) ((List) host.unit(oid(generic)).get("AvctAConnections")).get(0)).get("AvctAEnd")));
    }

    @Test
    void mergingADellChassisTakesOverTheEnclosure() throws Exception {
        Map enclosure = unit("encl-merge", "avctDellBlade", "avctCategoryTargetDevice", 1L);
        enclosure.put("AvctZConnections", Arrays.asList(
                kvmTo(unit("gen-merge-1", "avctGenericTargetDevice", "avctCategoryTargetDevice", 1L)),
                kvmTo(unit("gen-merge-2", "avctGenericTargetDevice", "avctCategoryTargetDevice", 1L))));
        Long encl = repo.add(enclosure);
        Map k = kvm("kvm-dell", encl);
        Map dell = chassis("DellM1000e");

        DeckSession d = merge("mergeDELLBlades", dell, k, "enclosureUnits", null);
        assertEquals("encl-merge", d.getDeckForm().getPropertyOptionsMap("enclosureUnits").get(encl.toString()));
        d.getDeckForm().setPropertyValue("enclosureUnits", encl.toString());
        d.press("next");
        assertTrue(d.isFinished());

        List<Map> conns = zConns(dell);
        assertEquals(18, conns.size());   // 16 bays and the two generic targets
        assertEquals(Arrays.asList("avctCategoryCard"), byName("gen-merge-2").get("AvctCategory"));
        Map kvmLink = (Map) ((List) host.unit(oid(k)).get("AvctZConnections")).get(0);
        assertEquals(oid(dell), oid((Map) kvmLink.get("AvctZEnd")));
        assertEquals("false", ext(kvmLink).get("avctResync"));

        // an appliance with no enclosure behind it
        DeckSession none = merge("mergeDELLBlades", chassis("DellM1000e"), kvm("kvm-no-encl", dell), "enclosureUnits", null);
        assertEquals("failed", none.getCardId());
        assertEquals(Arrays.asList(": No blade enclosure in your zone is connected to this KVM appliance."), none.getErrors());
    }

    @Test
    void resyncSetsTheKvmRedirectOfEveryBlade() throws Exception {
        Map c = chassis("IBMBladeCenterT");
        kvm("kvm-resync", oid(c));
        DeckSession d = host.openDeck("resyncKvmConnections", c, c, null);
        d.show();
        assertEquals(8, d.getDeckForm().getPropertyOptionsMap("bladesListPrompt").size());
        d.press("next");
        assertTrue(d.isFinished());
        for (Map bay : zConns(c)) {
            assertEquals("kvmSession", ext(host.unit(oid((Map) bay.get("AvctZEnd")))).get("KVMConnectionRedirect"));
        }

        Map alone = chassis("IBMBladeCenterT");
        DeckSession noKvm = host.openDeck("resyncKvmConnections", alone, alone, null);
        noKvm.show();
        noKvm.press("next");
        assertEquals("kvmFailed", noKvm.getCardId());
        assertEquals(Arrays.asList(": No KVM appliance is connected to this chassis."), noKvm.getErrors());
    }

    static DeckSession keys(Map chassis) {
        DeckSession d = host.openDeck("bladeKVMswitches", chassis, chassis, null);
        d.show();
        return d;
    }

    static Collection configured(DeckSession d) {
        return new ArrayList(d.getCardForm().getPropertyOptionsMap("configuredList").values());
    }

    @Test
    void keySequenceIsEditedAndSavedAsUsbCodes() throws Exception {
        Map ibm = chassis("IBMBladeCenter");
        DeckSession d = keys(ibm);
        assertEquals(28, d.getCardForm().getPropertyOptionsMap("keyList").size());
        assertEquals(Arrays.asList("1. <NumLock>", "2. <NumLock>", "3. [Switch]", "4. <Enter>"), configured(d));
        d.getCardForm().setPropertyValue("keyList", "17");
        d.press("addKey");
        d.getCardForm().setPropertyValues("configuredList", Arrays.asList("1"));
        d.press("removeKey");
        d.getCardForm().setPropertyValues("configuredList", new ArrayList());
        d.press("removeKey");   // nothing selected: nothing removed
        assertEquals(Arrays.asList("1. <NumLock>", "2. [Switch]", "3. <Enter>", "4. <F1>"), configured(d));
        d.press("save");
        assertEquals("83,SwitchTarget,40,58", ext(host.unit(oid(ibm))).get("SwitchTargetSequence"));
        d.press("clearAll");
        d.press("save");
        assertEquals("", ext(host.unit(oid(ibm))).get("SwitchTargetSequence"));

        // a chassis stored without enrollment shows the default sequence, which saves unchanged
        Map plain = host.unit(repo.add(map("AvctClassification", "avctUnit", "AvctName", "plain-ibm", "AvctType", "IBMBladeCenterH")));
        keys(plain).press("save");
        assertEquals("83,83,SwitchTarget,40", ext(host.unit(oid(plain))).get("SwitchTargetSequence"));

        // a type without a default sequence starts empty
        Map hp = chassis("HPBladeSystem");
        DeckSession h = keys(hp);
        assertTrue(configured(h).isEmpty());
        h.getCardForm().setPropertyValue("keyList", "2");
        h.press("addKey");
        h.press("save");
        assertEquals("83", ext(host.unit(oid(hp))).get("SwitchTargetSequence"));
    }

    @Test
    void managedBladesAreChosenAndTheOthersMarkedUnmanaged() throws Exception {
        Map dell = chassis("DellM1000e");
        List<Map> bays = zConns(dell);
        String first = oid((Map) bays.get(0).get("AvctZEnd")).toString();
        String second = oid((Map) bays.get(1).get("AvctZEnd")).toString();
        DeckSession d = host.openDeck("discoveryBlades", dell, dell, null);
        d.show();
        Set offered = d.getCardForm().getPropertyOptionsMap("discoveredBladeCards").keySet();
        assertEquals(16, offered.size());
        assertEquals(offered, new HashSet(d.getCardForm().getPropertyValues("discoveredBladeCards")));
        d.getCardForm().setPropertyValues("discoveredBladeCards", Arrays.asList(first, second));
        d.press("save");
        assertEquals(first + "," + second, ext(host.unit(oid(dell))).get("enabledBladeCards"));
        assertEquals(Arrays.asList("avctCategoryCard", "avctCategoryTargetDevice"), host.unit(Long.valueOf(second)).get("AvctCategory"));
        assertTrue(((List) host.unit(oid((Map) bays.get(2).get("AvctZEnd"))).get("AvctCategory")).contains("avctCategoryUnmanaged"));

        // an empty selection is kept: no blade is managed, and the card shows none selected
        d.getCardForm().setPropertyValues("discoveredBladeCards", new ArrayList());
        d.press("save");
        assertEquals("", ext(host.unit(oid(dell))).get("enabledBladeCards"));
        assertTrue(((List) host.unit(Long.valueOf(first)).get("AvctCategory")).contains("avctCategoryUnmanaged"));
        DeckSession again = host.openDeck("discoveryBlades", host.unit(oid(dell)), dell, null);
        again.show();
        assertTrue(again.getCardForm().getPropertyValues("discoveredBladeCards").isEmpty());
    }

}
