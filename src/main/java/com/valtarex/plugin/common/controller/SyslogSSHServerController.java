/*
 * Before running the standard controller's execute, this sends the DSView server address from the
 * card form to the appliance so the appliance adds that server to its known hosts. The request
 * also carries a key generated from the appliance's oid and the appliance's own address. A
 * DSViewException from that exchange is only printed, and the standard execution then runs anyway.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Map;

public class SyslogSSHServerController extends StandardController {

    @Override
    public void execute() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map entity = cd.getControllerEntityMap();

        String dsviewIp = fd.getPropertyValue("dsviewServer");
        try {
            addDSViewToKnownHosts(entity, dsviewIp);
        } catch (DSViewException e) {
            e.printStackTrace();
        }
        // This runs whether or not the known-hosts exchange succeeded, because the exception is
        // caught and not rethrown.
        super.execute();
    }

    private void addDSViewToKnownHosts(Map applianceMap, String dsviewIp) throws DSViewException {
        AvTransFacade avtf = AvTransFacade.getInstance();
        ApplianceSession.getInstance();

        // The entity map must hold the oid as a Long under AvctOid, or this cast throws
        // ClassCastException.
        Long oid = (Long) applianceMap.get("AvctOid");
        String dsviewKey = DSViewHelper.getInstance().generateKnownHostsKey(oid);
        String applianceIp = (String) applianceMap.get("AvctAddress");
        Map mapToSend = new HashMap();
        mapToSend.put("dsviewIp", dsviewIp);
        mapToSend.put("dsviewKey", dsviewKey);
        mapToSend.put("applianceIp", applianceIp);
        // The three entries are sent under the document name dsview.onlyAddToKnownHosts with the
        // save action.
        avtf.exchangeDocument(applianceMap,"dsview.onlyAddToKnownHosts", "save", mapToSend, 60000);
    }
}
