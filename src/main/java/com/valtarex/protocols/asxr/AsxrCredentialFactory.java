package com.valtarex.protocols.asxr;

/**
 * Supplies the credentials {@link AsxrHelper} uses to connect to a device's ASXR services. The
 * application sets its factory with {@link AsxrHelper#setCredentialFactory(AsxrCredentialFactory)}.
 */
public interface AsxrCredentialFactory
{
    /**
     * Gets the credentials for a device.
     * @param deviceId the object passed to {@link AsxrHelper}.
     * @return the credentials, or null if there are none for this device.
     */
    AsxrCredentials getCredentials(Object deviceId);

    /**
     * Gets the credentials to use for a device that has none of its own.
     * @param deviceId the device, as a string.
     * @return the default credentials.
     */
    AsxrCredentials getDefaultCredentials(String deviceId);
}
