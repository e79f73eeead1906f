// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

public interface DSViewInterface {
    RepositoryService getRepositoryService() throws DSViewException;
    UtilityService getUtilityService() throws DSViewException;
    LicenseManagerService getLicenseManagerService() throws DSViewException;
    CachedCredentialService getCachedCredentialService() throws DSViewException;
    DialupManagerService getDialupManagerService() throws DSViewException;
    SystemInfo getSystemInfo() throws DSViewException;
}
