package com.valtarex.plugin.common.ssl;

/**
 * Holds the one ApplianceCommunication of the add-on, built on first use and dropped on shutdown.
 */
public class ApplianceCommunicationFactory
{
    private static ApplianceCommunication instance;

    /**
     * Synchronized so that threads asking at the same time on first use share one
     * ApplianceCommunication.
     */
    public static synchronized ApplianceCommunicationInterface getInstance()
    {
        if (instance == null) {
            instance = new ApplianceCommunication();
        }
        return instance;
    }

    /**
     * After shutdown the next getInstance builds a fresh instance.
     */
    public static synchronized void shutdown()
    {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }
}
