// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface NmmManagementInterface {
    Map getOperationalStatus() throws DSViewException;
    Map start() throws DSViewException;
    Map stop() throws DSViewException;
    Map upgrade(Map upgradeDataMap) throws DSViewException;
    Map consolidate(Map consolidateDataMap) throws DSViewException;
}
