package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmServerHandler;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Tells appliances where the DSView server receives their data: its address, its SSH port (serial
 * data capture) and its syslog port: at enrolment, and as DSView's server handler when they change.
 */
public class NmmServerPropertiesHandler implements NmmServerHandler
{
    private static Logger logger = LoggerUtil.getLogger();
    private static NmmServerPropertiesHandler instance = new NmmServerPropertiesHandler();

    public NmmServerPropertiesHandler()
    {
    }

    public static NmmServerPropertiesHandler getInstance()
    {
        return instance;
    }

    /**
     * Pushes the server's address and ports to the unit, unless the unit answers that it reports
     * to another server.
     */
    public void pushServerPropertiesIfServerMatches(Map unit, String dsviewIp, String sshPort, String syslogPort)
        throws DSViewException
    {
        Map payload = new HashMap();
        payload.put("dsviewIp", dsviewIp);
        payload.put("sshPort", sshPort);
        payload.put("syslogPort", syslogPort);
        // The values are sent as given; whether to take them is up to the appliance.
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(unit, "dsview.serverProperties", "save", payload, 60000);
        // A refusal from the appliance arrives as the global error list. It is only logged, not
        // thrown, so the caller carries on.
        List errors = (List) rspMap.get("com.valtarex.gsp.global.error");
        if (errors != null && !errors.isEmpty()) {
            logger.info(unit.get("AvctAddress") + " kept its server properties: " + errors);
        }
    }
}
