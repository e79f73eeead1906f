package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The add-on's subscriptions to DSView events: for each event type, the unit models whose events
 * it handles.
 */
public class Notifications
{
    private static Logger logger = LoggerUtil.getLogger();

    private DSViewInterface dsview;
    private final Map<String, String[]> listeners = new HashMap<String, String[]>();

    public Notifications(DSViewInterface dsview)
    {
        this.dsview = dsview;
    }

    public synchronized void registerListeners(String eventType, String[] models)
    {
        logger.info("listening to " + eventType + " of " + Arrays.toString(models));
        listeners.put(eventType, models.clone());
    }
}
