package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;

import java.util.Collections;
import java.util.Map;

/**
 * Per-unit and per-element checks always answer true, while the general isOperationSupported check
 * always answers false.
 */
public class BladeChassisOperationImpl implements OperationInterface, DSViewConstantsInterface {

    private BladeChassisAddOn m_Nmm;

    public boolean isOperationSupportedByUnitType(String szOperationId, String szUnitType) throws DSViewException {
        return true;
    }

    public boolean isOperationSupportedByUnit(String szOperationId, Map unitMap) throws DSViewException {
        return true;
    }

    public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException {
        return true;
    }

    public BladeChassisOperationImpl(BladeChassisAddOn nmm) {
        m_Nmm = nmm;
    }

    public boolean isOperationSupported(String szOperationID) throws DSViewException {
        return false;
    }

    @SuppressWarnings("rawtypes")
    public void performOperation(Map unit, Map target, String szOperationId) throws DSViewException {

    }

    @SuppressWarnings("rawtypes")
    public Map performOperationWithStatus(Map controller, Map target, Map parameters, String operationId)
            throws DSViewException {
        return Collections.EMPTY_MAP;
    }

}
