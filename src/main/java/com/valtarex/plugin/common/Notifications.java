package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The add-on's subscriptions to DSView events: for each event type, the unit models whose events
 * it handles, passed on to DSView, which hands the add-on those events.
 */
public class Notifications
{
    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface dsview;

    public Notifications(DSViewInterface dsview)
    {
        this.dsview = dsview;
    }

    public synchronized void registerListeners(String eventType, String[] models) throws DSViewException
    {
        logger.info("listening to " + eventType + " of " + Arrays.toString(models));
        // The array is cloned so later changes to the caller's array do not reach what DSView was
        // given.
        dsview.registerListeners(eventType, models.clone());
    }
}
