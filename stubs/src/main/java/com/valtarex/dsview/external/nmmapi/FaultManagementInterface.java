// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface FaultManagementInterface {
    Map getStatusInformation(Map entityMap) throws DSViewException;
    Map getStatusInformation(Map unitMap, List connections) throws DSViewException;
    Map getSessionInformation(Map controllerMap, Map targetMap) throws DSViewException;
    void disconnectSession(Map controllerMap, Map connectionMap, Map sessionMap) throws DSViewException;
    List getConfigurableTraps(Map controllerMap) throws DSViewException;
    void configureTraps(Map controllerMap, List trapConfigList) throws DSViewException;
}
