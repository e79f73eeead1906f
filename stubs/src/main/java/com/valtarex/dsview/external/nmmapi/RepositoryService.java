// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface RepositoryService {
    void addElement(Map elementMap) throws DSViewException;
    void updateElement(Map elementMap) throws DSViewException;
    void updateElements(List elements) throws DSViewException;
    void deleteElements(Map deleteMap) throws DSViewException;
    Map getElement(Map queryMap) throws DSViewException;
    List getElements(Map queryMap) throws DSViewException;
    void updateTopology(Map elementMap, Map propertiesMap) throws DSViewException;
    Map getApplianceIPChangeInfo(Map elementMap) throws DSViewException;
    void updateApplianceIPchangeToken(Map elementMap) throws DSViewException;
}
