package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface
 */
public class AcsDialupManagementImpl implements DialupManagementInterface
{
    private AcsAddOn m_acsAddOn;

    public AcsDialupManagementImpl(AcsAddOn acsAddOn)
    {
        m_acsAddOn = acsAddOn;
    }

    /**
     * Sends the settings to the appliance's modem ("dsview.dialup"), so that it answers the
     * server's calls with the same account and session addresses.
     *
     * @throws DSViewException when the appliance refuses them
     */
    public void setDialConfiguration(Map entity, Map config) throws DSViewException
    {
        // The caller's config is copied before it is sent, and the appliance gets up to 60000 ms
        // (60 s) to answer.
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(entity, "dsview.dialup", "save", new HashMap(config), 60000);
        String errors = StandardController.getGlobalErrorMessages(rspMap);
        // Any non-null error text means the appliance refused the save.
        if (errors != null) {
            throw new DSViewException(errors);
        }
    }
}
