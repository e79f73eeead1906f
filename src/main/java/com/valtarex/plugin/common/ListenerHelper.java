package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.DSViewHelper;

/**
 * Holds the handler the add-on registers for DSView events, and passes DSView the one for changes
 * of the DSView server's properties.
 */
public class ListenerHelper
{
    private static ListenerHelper instance = new ListenerHelper();

    private PlugInEventHandler eventHandler;

    private ListenerHelper()
    {
    }

    public static ListenerHelper getInstance()
    {
        return instance;
    }

    /**
     * The handler is only kept here and is not handed to DSView.
     */
    public synchronized void setNmmEventHandler(PlugInEventHandler handler)
    {
        eventHandler = handler;
    }

    /**
     * The handler is not stored here; it goes directly to DSView's interface. Synchronized so that
     * registrations happen one at a time.
     */
    public synchronized void setNmmServerHandler(NmmServerPropertiesHandler handler) throws DSViewException
    {
        DSViewHelper.getInstance().getDSViewInterface().setNmmServerHandler(handler);
    }
}
