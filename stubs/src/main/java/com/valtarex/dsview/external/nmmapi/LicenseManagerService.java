// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface LicenseManagerService {
    boolean isLicensed(Map licenseMap, Map connectionMap) throws DSViewException;
    boolean reserve(Map licenseMap, Map connectionMap) throws DSViewException;
    void release(Map licenseMap, Map connectionMap) throws DSViewException;
    Map licenseInfo(Map licenseMap) throws DSViewException;
}
