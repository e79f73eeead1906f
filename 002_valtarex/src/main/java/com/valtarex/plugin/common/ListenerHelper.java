package com.valtarex.plugin.common;

/**
 * Holds the handlers the add-on registers for DSView events and for changes of the DSView
 * server's properties.
 */
public class ListenerHelper
{
    private static ListenerHelper instance = new ListenerHelper();

    private PlugInEventHandler eventHandler;
    private NmmServerPropertiesHandler serverHandler;

    private ListenerHelper()
    {
    }

    public static ListenerHelper getInstance()
    {
        return instance;
    }

    public synchronized void setNmmEventHandler(PlugInEventHandler handler)
    {
        eventHandler = handler;
    }

    public synchronized void setNmmServerHandler(NmmServerPropertiesHandler handler)
    {
        serverHandler = handler;
    }
}
