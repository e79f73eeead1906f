// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface ConfigManagementInterface {
    List discovery(Map entityMap, Map discoveryInfoMap) throws DSViewException;
    List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException;
    Map getIndicators(Map entityMap) throws DSViewException;
    Map enroll(Map entityMap, Map configMap) throws DSViewException;
    void deenroll(Map entityMap) throws DSViewException;
    Map pushNames(Map entityMap, Map namesMap) throws DSViewException;
    Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;
    Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;
    void migrate(Map sourceMap, Map targetMap) throws DSViewException;
    Map getData(Map controllerMap, Map targetMap, List dataKeys) throws DSViewException;
    Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap) throws DSViewException;
}
