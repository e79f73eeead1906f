package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.host.MemoryRepository;
import com.valtarex.dsview.host.StandInHost;
import com.valtarex.standin.appliance.ApplianceStandIn;
import com.valtarex.standin.appliance.ApplianceState;
import org.junit.jupiter.api.AfterAll;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The stand-in appliance (HTTPS) at a test's own address, and AcsAddOn set up and started by a
 * stand-in host that holds that appliance as the unit its discovery finds.
 */
abstract class ApplianceTestBase {
    static ApplianceStandIn appliance;
    static ApplianceState state;
    static StandInHost host;
    static MemoryRepository repo;
    static NmmAddOnInterface addOn;
    static Map unit;

    static void startAppliance(String address) throws Exception {
        appliance = new ApplianceStandIn(address, true);
        appliance.start();
        state = appliance.getState();
    }

    /** The host loads and starts the add-on, then stores the appliance as discovery finds it. */
    static void startAddOn(StandInHost standInHost) throws Exception {
        host = standInHost;
        repo = host.getRepositoryService();
        addOn = host.load(AcsAddOn.class.getName());
        assertEquals("avctNmmActive", startAndWait(addOn.getNmmManagementInterface()));
        Map found = (Map) config().discovery(map("AvctClassification", "avctUnit", "AvctAddress", appliance.getAddress()),
                new HashMap()).get(0);
        unit = repo.getElement(query("AvctOid", repo.add(found)));
    }

    @AfterAll
    static void stopAddOnAndAppliance() throws Exception {
        addOn.getNmmManagementInterface().stop();
        appliance.stop();
    }

    static String startAndWait(NmmManagementInterface management) throws Exception {
        management.start();
        return waitFor(management, "avctNmmInitializing");
    }

    static String waitFor(NmmManagementInterface management, String passing) throws Exception {
        String status = passing;
        for (int i = 0; i < 100 && passing.equals(status); i++) {
            Thread.sleep(50);
            status = (String) management.getOperationalStatus().get("AvctNmmOperationalStatus");
        }
        return status;
    }

    static Map map(Object... pairs) {
        Map m = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static Map query(String attribute, Object value) {
        return query("avctUnit", attribute, value);
    }

    static Map query(String classification, String attribute, Object value) {
        return map("AvctClassification", "avctQueryFilter", "AvctQueryClassification", classification,
                "AvctQueryAttributes", map(attribute, value));
    }

    static ConfigManagementInterface config() throws DSViewException {
        return addOn.getConfigManagementInterface();
    }
}
