// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

public interface DSViewInterface {
    RepositoryService getRepositoryService() throws DSViewException;
    UtilityService getUtilityService() throws DSViewException;
    LicenseManagerService getLicenseManagerService() throws DSViewException;
    CachedCredentialService getCachedCredentialService() throws DSViewException;
    DialupManagerService getDialupManagerService() throws DSViewException;
    SystemInfo getSystemInfo() throws DSViewException;
    /** Subscribes the add-on given this interface at setup to events of that type from units of these models. */
    void registerListeners(String eventType, String[] models) throws DSViewException;
    /** The handler the host hands a change of its server's address or SSH/syslog port, unit by unit. */
    void setNmmServerHandler(NmmServerHandler handler) throws DSViewException;
}
