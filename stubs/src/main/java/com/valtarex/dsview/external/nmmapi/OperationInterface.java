// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface OperationInterface {
    boolean isOperationSupported(String operationId) throws DSViewException;
    default boolean isOperationSupportedByUnitType(String operationId, String unitType) throws DSViewException { return false; }
    boolean isOperationSupportedByElement(String operationId, Map entityMap) throws DSViewException;
    void performOperation(Map controllerMap, Map targetMap, String operationId) throws DSViewException;
    Map performOperationWithStatus(Map controllerMap, Map targetMap, Map parameters, String operationId) throws DSViewException;
}
