// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface ToolInterface {
    List getToolList(Map applianceMap, Map targetMap) throws DSViewException;
    Map performToolSetup(Map controllerMap, Map targetMap, Map parameters) throws DSViewException;
    boolean isToolSupported(String toolName, Map entityMap) throws DSViewException;
    boolean isToolSupportedByTarget(String toolName, Map controllerMap, Map targetMap, Map parameters) throws DSViewException;
}
