/*
 * Decides whether a virtualization operation (host reboot, VM power change, suspend, delete or
 * resync) applies to a unit described by an attribute map, and carries out the supported ones
 * through VsiPortal. performOperation first checks support with checkOperationForUnit and then
 * gets a QueryObject, retrying without DSView credentials if the first attempt fails. It then maps
 * the operation id to a VsiOperationType and passes it to handleOperation, which logs a start
 * event and, on error, a failure event around the portal call. Unit attributes are read from maps
 * under keys such as AvctType, AvctName, AvctExtendedProperties and AvctServerOid. The only
 * instance state is the plugin reference, which supplies query objects and the DSView interface.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.Collections;
import java.util.Map;

public class OperationImpl implements OperationInterface, DSViewConstantsInterface
{
    /**
     * Plugin that owns this handler; passed to VirtualizationUtils when building query objects and
     * used to reach the DSView interface when logging events.
     */
    private VirtualPlugin m_Nmm;

    public OperationImpl(VirtualPlugin nmm)
    {
        m_Nmm = nmm;
    }

    /**
     * Support depends on the unit type and, for virtual machines, on the parent host's type, so
     * the answer needs the unit map.
     */
    public boolean isOperationSupportedByElement(String szOperationId, Map unitMap) throws DSViewException
    {
        return checkOperationForUnit(unitMap, szOperationId); 
    }

    /**
     * Without a unit map no answer can be given, so every operation id is reported unsupported
     * here; callers must use isOperationSupportedByElement.
     */
    public boolean isOperationSupported(String szOperationId) throws DSViewException
    {
        Trace.logInfo("virtualizationPlugin:isOperationSupported", "operation id = " + szOperationId);
        return false;
    }

    public void performOperation(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException
    {
        // The controller map decides whether the request runs under the operating DSView user's
        // credentials; getOperationQueryObject may fall back to the stored ones.
        boolean useDsviewCredentials = VirtualizationUtils.useDsviewCredentials(controllerMap); 

        String unitType = (String)targetMap.get("AvctType");
        Trace.logInfo("virtualizationPlugin:performOperation", "operation id = " + szOperationId + " unit = " + controllerMap.get("AvctName") + " target = " + targetMap.get("AvctName") + " use dsview credentials = " + useDsviewCredentials);
        // Support is checked before any query object is built, so an unsupported request fails
        // without contacting the virtualization server.
        boolean isSupported = checkOperationForUnit(targetMap, szOperationId);
        
        if (!isSupported)
        {
            // cannot do this, throw error 
            throw new DSViewException("The operation = " + szOperationId + " is not supported for unit type = " + targetMap.get("AvctType"));
        }
        // now get the query object for the operation and execute the operation
        QueryObject qo = getOperationQueryObject(m_Nmm, controllerMap, targetMap, useDsviewCredentials);
        // Host reboots come first; both ids were already restricted by checkOperationForUnit to
        // ESX, VMM, unparented Hyper-V, or Xen for esxRebootOperation only.
        if (szOperationId.equals("esxRebootOperation") || szOperationId.equals("forcedRebootOperation"))
        {
            if (szOperationId.equals("esxRebootOperation"))
            {              
                handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_SOFT_REBOOT_HOST, "rebootStartEvent", "rebootRequestFailedEvent");
            }
            else
            {
                // must be forcedreboot
                handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_HARD_REBOOT_HOST, "forcedRebootStartEvent", "forcedRebootRequestFailedEvent");
            }
        }
        else if (szOperationId.equals("resetOperation") || 
                ("virtualMachine".equals(unitType) && szOperationId.equals("avctPowerCycle")))
        {
            // The generic avct power ids map to VM operations only when the target itself is a
            // virtualMachine; for example avctPowerCycle on a virtualMachine becomes
            // OPERATION_RESET_VM.
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_RESET_VM, "resetStartEvent", "resetRequestFailedEvent");
        }
        else if (szOperationId.equals("powerOnOperation") || 
                ("virtualMachine".equals(unitType) && szOperationId.equals("avctPowerOn")))
        {
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_TURN_ON_VM, "powerOnStartEvent", "powerOnRequestFailedEvent");
        }
        else if (szOperationId.equals("powerOffOperation") ||
                ("virtualMachine".equals(unitType) && szOperationId.equals("avctPowerOff")))
        {
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_TURN_OFF_VM, "powerOffStartEvent", "powerOffRequestFailedEvent");
        }
        else if (szOperationId.equals("suspendOperation"))
        {
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_SUSPEND_VM, "suspendStartEvent", "suspendRequestFailedEvent");
        }
        else if (szOperationId.equals("forcedVmShutdownOperation"))
        {
            // A forced shutdown reuses the power-off start and failure events, so event logs do
            // not distinguish it from a normal power-off.
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_FORCE_SHUTDOWN_VM, "powerOffStartEvent", "powerOffRequestFailedEvent");
        }
        else if (szOperationId.equals("forcedVmResetOperation"))
        {
            // A forced reset likewise shares the reset events.
            handleOperation(targetMap, qo, VSIConstantsInterface.VsiOperationType.OPERATION_FORCE_RESET_VM, "resetStartEvent", "resetRequestFailedEvent");
        }
    }

    /**
     * If the first call fails and DSView credentials were requested, it is retried once without
     * them. A failure on the retry propagates to the caller. When credentials were not requested,
     * the exception propagates to the caller.
     */
    private QueryObject getOperationQueryObject(VirtualPlugin nmm, Map controllerMap, Map targetMap, boolean useDsviewCredentials) throws DSViewException
    {
        QueryObject qo = null;
        try
        {
            qo = VirtualizationUtils.getQueryObject(nmm, controllerMap, targetMap, useDsviewCredentials);
        }
        catch (DSViewException de) 
        {
            Trace.logInfo("virtualizationPlugin:getOperationQueryObject", "got dsviewexception: " + de);
            if (useDsviewCredentials)
            {
                // try doing it again with no credentials
                qo = VirtualizationUtils.getQueryObject(nmm, controllerMap, targetMap, false);
                // log the event that we are having credential trouble
                String dsviewUser = (String)targetMap.get("AvctUnitOperationUser");
                // qo.getUserName() names the account actually used after the fallback, so the
                // event records both the requesting user and the substitute account.
                String[] arrayOfArgs = new String[] { dsviewUser, (String)targetMap.get("AvctName"), qo.getUserName() };
                try 
                {
                    // Event logging failures are only traced, so the fallback query object is
                    // still returned.
                    VirtualizationUtils.logEvent("vmOperationImpersonationEvent", dsviewUser, targetMap, arrayOfArgs);
                }
                catch (Exception e)
                {
                    Trace.logError("virtualizationPlugin:getOperationQueryObject", "got exception trying to log impersonation event: " + e);
                }
            }
            else
            {
                // Without a credential request there is nothing to fall back to, so the original
                // exception is rethrown unchanged.
                throw de;
            }
        }
        
        return qo;
    }

    private boolean checkOperationForUnit(Map targetMap, String szOperationId)
    {
        // AvctType must be present: every path past the avctReboot check calls equals on it.
        String unitType = (String)targetMap.get("AvctType");
        Trace.logInfo("virtualizationPlugin:checkOperationForUnit", "unit type = " + unitType + " operation = " + szOperationId);
        // avctReboot is refused for every unit type; hosts use esxRebootOperation or
        // forcedRebootOperation instead.
        if (szOperationId.equals("avctReboot"))
        {
            return false;
        }
        
        if ((szOperationId.equals("forcedRebootOperation") || szOperationId.equals("esxRebootOperation")) &&  
                (unitType.equals("virtualEsx") || unitType.equals("virtualVmm")))
        {
            return true;
        }
        else if ((szOperationId.equals("forcedRebootOperation") || szOperationId.equals("esxRebootOperation")) &&  
                unitType.equals("virtualHyperV"))
        {
            // If its a guest Hyper-V server then we can't do a reboot of it.
            Map unitExtMap = (Map) targetMap.get("AvctExtendedProperties");
            // A Hyper-V host with a non-empty AvctParentServer is a guest and cannot be rebooted;
            // a null or empty value counts as no parent, so "" still allows the reboot.
            String szParentAddress = (String)unitExtMap.get("AvctParentServer");
            if (szParentAddress != null && !szParentAddress.isEmpty())
            {
                return false;
            }
            return true;
        }
       
        else if (szOperationId.equals("esxRebootOperation") &&  
                unitType.equals("virtualXen"))
        {
            // Xen hosts accept only the soft reboot; forcedRebootOperation on virtualXen falls
            // into the else branch and ends at return false.
            return true;
        }
        else
        {
            // for VM get its parent and check for the operation
            if (unitType.equals("virtualMachine"))
            {
                Map parentMap = null;
                String parentType = "";
                try {
                    parentMap = VirtualizationUtils.getUnitParentMap(targetMap);
                    parentType = (String)parentMap.get("AvctType");
                }catch (Exception ex) {
                    // If the parent lookup throws, parentType stays "" and the VM falls through to
                    // the generic list below.
                    Trace.logError("virtualizationPlugin:checkOperationForUnit", "Exception is :"+ex.getMessage());
                }
                // Hyper-V and Xen parents allow the same ten ids, including forcedVmResetOperation
                // and forcedVmShutdownOperation. Any other parent type, or a null or empty one,
                // uses the eight-id list without the two forced operations.
                if (parentType != null && parentType.equals("virtualHyperV")) {
                    if (szOperationId.equals("powerOnOperation") || 
                            szOperationId.equals("powerOffOperation") || 
                            szOperationId.equals("suspendOperation") || 
                            szOperationId.equals("forcedVmResetOperation") || 
                            szOperationId.equals("forcedVmShutdownOperation") || 
                            szOperationId.equals("resetOperation") || 
                            szOperationId.equals("avctDelete") ||
                            szOperationId.equals("avctPowerOn") ||
                            szOperationId.equals("avctPowerOff") ||
                            szOperationId.equals("avctPowerCycle"))
                    {
                        return true;
                    }
                } else if (parentType != null && parentType.equals("virtualXen")) {
                    if (szOperationId.equals("powerOnOperation") || 
                            szOperationId.equals("powerOffOperation") || 
                            szOperationId.equals("suspendOperation") || 
                            szOperationId.equals("forcedVmResetOperation") || 
                            szOperationId.equals("avctDelete") ||
                            szOperationId.equals("resetOperation") || 
                            szOperationId.equals("forcedVmShutdownOperation") ||
                            szOperationId.equals("avctPowerOn") ||
                            szOperationId.equals("avctPowerOff") ||
                            szOperationId.equals("avctPowerCycle"))
                    {
                        return true;
                    }
                }
                else if (szOperationId.equals("powerOnOperation") || 
                    szOperationId.equals("powerOffOperation") || 
                    szOperationId.equals("suspendOperation") || 
                    szOperationId.equals("avctDelete") ||
                    szOperationId.equals("resetOperation") || 
                    szOperationId.equals("avctPowerOn") ||
                    szOperationId.equals("avctPowerOff") ||
                    szOperationId.equals("avctPowerCycle"))
                {
                    // A VM whose id matches none of these lists reaches the delete and resync
                    // checks below, which never match virtualMachine, and so ends at false.
                    return true;
                }
            }
            // only hosts on this server that have no parent server can be deleted or resynced
            if ((szOperationId.equals("avctDelete") || szOperationId.equals("avctResync")) &&
                    (unitType.equals("virtualEsx") || unitType.equals("virtualXen") ||
                            unitType.equals("virtualHyperV")))
            {
                Map unitExtensionMap = (Map) targetMap.get("AvctExtendedProperties");
                String parentAddress = (String)unitExtensionMap.get("AvctParentServer");
                // Unlike the Hyper-V reboot check, only a null parent address passes here, and the
                // unit's AvctServerOid must equal this DSView server's oid.
                if (parentAddress == null &&
                        ((Long)targetMap.get("AvctServerOid")).longValue() == 
                            VirtualizationUtils.getCurrentDSViewOid().longValue())
                {
                    // local server and not managed by a virtual center, so can delete or resync
                    return true;
                }
                // otherwise do not return true - cannot delete or resync an ESX that is managed
            }
            // Centers and VMM units have no parent check; for example avctResync on a
            // virtualCenter whose AvctServerOid equals the current oid returns true.
            if ((szOperationId.equals("avctDelete") || szOperationId.equals("avctResync")) &&
                    ((unitType.equals("virtualCenter")) || (unitType.equals("virtualVmm"))) &&
                    ((Long)targetMap.get("AvctServerOid")).longValue() == 
                        VirtualizationUtils.getCurrentDSViewOid().longValue())
            {
                // local virtual center  - it can be a resync or delete
                return true;
            }
            // Any unit type or operation not matched above is unsupported.
            return false;
        }
        
    }
    
    /**
     * The start event is logged before the portal call, so it is recorded even when the operation
     * then fails.
     */
    private void handleOperation(Map targetMap, QueryObject queryObject, VSIConstantsInterface.VsiOperationType operation, String startEvent, String failEvent) throws DSViewException
    {
        Trace.logInfo("virtualizationPlugin:handleOperation", "operation = " + operation);
        //Lets log the start event for the operation in this case
        logOperationEvent(targetMap, startEvent, null);
        try
        {
            VsiPortal.performOperation(queryObject, operation);
        }
        catch (VsiException ve)
        {
            Trace.logError("virtualizationPlugin:handleOperation", "got error performing operation, error = " + ve);
            // The same message goes into the failure event and the thrown DSViewException; the
            // VsiException itself is not attached as its cause.
            String szFailReason = getOperationErrorMessage(ve);
            logOperationEvent(targetMap, failEvent, szFailReason);
            throw new DSViewException(szFailReason);
        }
    }

    private String getOperationErrorMessage(VsiException vsiException)
    {
        // Turns the portal exception into the user-facing failure text through the shared utility.
        return VirtualizationUtils.getErrorMessage(vsiException);
    }

    private void logOperationEvent(Map unitMap, String operation, String failReason)
    {
        String[] arrayOfArgs;
        try
        {
            // If fetching the repository service throws, the catch below skips the event and only
            // traces the error.
            m_Nmm.getDSViewInterface().getRepositoryService();
            // Start events carry only the unit name, while failure events carry the name followed
            // by the reason, matching the two-argument failure messages.
            if (failReason == null)
            {
                arrayOfArgs = new String[1];
                arrayOfArgs[0] = (String)unitMap.get("AvctName");
            }
            else
            {
                arrayOfArgs = new String[2];
                arrayOfArgs[0] = (String)unitMap.get("AvctName");
                arrayOfArgs[1] = failReason;
            }
            // The event is attributed to the DSView user who requested the operation on the unit.
            String eventUser = (String)unitMap.get("AvctUnitOperationUser");
            VirtualizationUtils.logEvent(operation, eventUser, unitMap, arrayOfArgs);
        }
        catch (Exception e)
        {
            // Logging failures are traced and never propagated, so an operation is not reported as
            // failed just because its event could not be written.
            Trace.logError("virtualizationPlugin:logOperationEvent", "got error logging operation event = " + e);
        }
    }
    
    /**
     * Returns the shared immutable empty map for every input without reading the arguments or
     * performing any operation.
     */
    public Map performOperationWithStatus(Map controllerMap, Map targetMap, Map infoMap, String szOperationId) throws DSViewException
    {
        return Collections.EMPTY_MAP;
    }
}
