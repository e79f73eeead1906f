// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface NmmAddOnInterface {
    void setup(Map setupMap) throws DSViewException;
    NmmManagementInterface getNmmManagementInterface() throws DSViewException;
    FaultManagementInterface getFaultManagementInterface() throws DSViewException;
    ConfigManagementInterface getConfigManagementInterface() throws DSViewException;
    DialupManagementInterface getDialupManagementInterface() throws DSViewException;
    OperationInterface getOperationInterface() throws DSViewException;
    ToolInterface getToolInterface() throws DSViewException;
    WebRequestInterface getWebRequestInterface() throws DSViewException;
}
