/*
 * Registers one observer with VsiPortal for event codes 200, 202 and 301 when run, or unregisters
 * it, and turns each event that observer receives into a logged event plus changes to stored
 * units. The outer Runnable owns a single inner VsiEventLogger for its lifetime, so the same
 * observer is passed to both register and unregister calls. setRegister must be called before run
 * to choose which of the two happens. The logger maps each VsiEventType to an event-name string,
 * builds an ordered argument array for that name and passes it to VirtualizationUtils.logEvent.
 * Depending on the event it also refreshes topology through VirtualDiscoverHelper, renames or
 * readdresses a repository unit, deletes units, or asks VsiPortal to remove a system.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This class is used to register with the VSI and get events.
 */
public class VsiEventLoggerRegister implements Runnable
{
    /**
     * The VSI events logger.
     */
    private VsiEventLogger vel;
    
    /**
     * Whether or not we want to register to get VSI events.
     */
    private boolean toRegister = true;
    
    /**
     * The VSI fail prefix.
     */
    private final String VSI_FAIL_PREFIX = "VSI";
    
    /**
     * This constructor creates the VSI logger.
     */
    public VsiEventLoggerRegister()
    {
        // Created once per register object, so the instance handed to registerEventObserver in run
        // is the same one later handed to unregisterEventObserver; a new logger per run would
        // leave earlier registrations in place. Because VsiEventLogger is an inner class, it also
        // holds this outer instance.
        vel = new VsiEventLogger();
    }
    
    /**
     * Whether or not to register to get the VSI events.
     * 
     * @param toRegister Whether or not to register (as opposed to unregister).
     */
    public void setRegister(boolean toRegister)
    {
        Trace.logInfo("VsiEventLoggerRegister:setRegister", "setting toRegister = " + toRegister);
        // run reads the flag once when it starts, so a change here affects only the next call to
        // run.
        this.toRegister = toRegister;
    }
    
    /**
     * This method registers (or unregisters) to get events from the VSI.
     */
    public void run()
    {
        // The field starts as true, so calling run without ever calling setRegister registers.
        if (toRegister)
        {
            Trace.logInfo("VsiEventLoggerRegister:run", "registering with vsi to get events");
            
            // The same three codes appear in both branches. Keep the lists matched so that an
            // unregister run removes every registration made by a register run.
            VsiPortal.registerEventObserver(200, vel);
            VsiPortal.registerEventObserver(202, vel);
            VsiPortal.registerEventObserver(301, vel);
        }
        else
        {
            Trace.logInfo("VsiEventLoggerRegister:run", "unregistering with vsi to get events");
            
            // Uses the same vel instance that was registered, which is what lets the portal match
            // and drop each registration.
            VsiPortal.unregisterEventObserver(200, vel);
            VsiPortal.unregisterEventObserver(202, vel);
            VsiPortal.unregisterEventObserver(301, vel);
        }
    }

    /**
     * The VSI Event Logger.
     */
    public class VsiEventLogger implements Observer
    {
        /**
         * Maps from the VSI to Virtual event.
         */
        private Map vsiToVirtualEventMap = new HashMap();

        /**
         * This constructor creates the VSI to Virtual event list.
         */
        public VsiEventLogger()
        {
            // Each VsiEventType maps to the event-name string that logVsiEvent branches on and
            // passes as the event type to logEvent. A type with no entry gets null from get.
            // EVENT_THREAD_TIMEOUT has no entry, for example, and reaches handleEventThreadEvents
            // with a null name, which that method only uses for ERROR and RECOVERED.
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_CHANGED, "reconfigureEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_HOT_MIGRATING, "hotMigratingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_MIGRATING, "migratingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_MIGRATED, "migratedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_MIGRATE_FAILED, "migrateFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RELOCATING, "relocatingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RELOCATED, "relocatedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RELOCATE_FAILED, "relocateFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_SUSPENDED, "suspendedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_SUSPEND_FAILED, "suspendFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_POWERED_OFF, "poweredOffEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_POWER_OFF_FAILED, "powerOffFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RESETTING, "resettingEvent");
            // The value "resettingFailedEvent" is the spelling tested in the branch lists of
            // logVsiEvent. Renaming a value here requires the same change in every equals test
            // below, or the event drops out of its argument-building branch.
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RESET_FAILED, "resettingFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_POWERED_ON, "poweredOnEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_POWER_ON_FAILED, "powerOnFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_IP_CHANGED, "ipAddrChangedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_NAME_CHANGED, "vmNameChangedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_CREATED, "vmCreatedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_CLONED, "vmCloneEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_DEPLOYED, "vmDeployedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_REMOVED, "vmRemovedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT_FAILED, "rebootFailedEvent");
            vsiToVirtualEventMap
                    .put(VSIConstantsInterface.VsiEventType.HOST_HARD_REBOOT_FAILED, "forcedRebootFailedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_ADDED, "esxCreatedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_CONNECTED, "esxConnectedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_REMOVED, "esxRemovedEvent");
            // These two names are the ones handleEventThreadEvents logs once it finds the unit by
            // address.
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.EVENT_THREAD_ERROR, "connectionLostEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.EVENT_THREAD_RECOVERED,
                    "connectionRecoveredEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT, "hostRebootedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_HARD_REBOOT, "hostForceRebootedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT_STARTED,
                    "hostRebootingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_HARD_REBOOT_STARTED,
                    "hostForceRebootingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_STARTED, "hostStartedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.HOST_SHUTDOWN, "hostShutdownEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_INVALID_STATE, "vmInvalidOperationEvent");
            // The Xen entries have separate names so logVsiEvent can refresh topology for them
            // alongside poweredOnEvent.
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.XEN_MIGRATED, "migratedXenEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.XEN_POWERED_ON, "poweredOnXenEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_OPERATION_IN_PROGRESS,
                    "vmOperationInProgressEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_PAUSED, "pausedEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_SAVING_STATE, "savingStateEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_STOPPING, "stoppingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_PAUSING, "pausingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_RESUMING, "resumingEvent");
            vsiToVirtualEventMap.put(VSIConstantsInterface.VsiEventType.VM_UNKNOWN, "unknownEvent");
        }

        /**
         * This method will log the VSI event.
         * 
         * @param observable
         *                The observable.
         * @param vsiEvent
         *                The VSI event.
         */
        public void update(Observable observable, Object vsiEvent)
        {
            // The Observable passes its notifyObservers argument here unchanged. Any argument that
            // is not a VsiEvent throws ClassCastException before anything is logged.
            VsiEvent ve = (VsiEvent) vsiEvent;

            Trace.logInfo("VsiEventLogger:update", "update called for VsiEventLogger, got event = " + ve.toString());

            // All event handling runs on the thread that delivered the notification.
            logVsiEvent(ve);
        }

        /**
         * This method will log the VSI event.
         * 
         * @param vsiEvent
         *                The VSI event.
         */
        public void logVsiEvent(VsiEvent vsiEvent)
        {
            Trace.logInfo("VsiEventLogger:logVsiEvent", "logging vsi event");
            
            // eventType is null for any type missing from the map. Only the event-thread check
            // below tests vsiType directly; the later branches call equals on eventType.
            VSIConstantsInterface.VsiEventType vsiType = vsiEvent.getEventType();
            String eventType = (String) vsiToVirtualEventMap.get(vsiType);
            Calendar dateTime = vsiEvent.getCreatedTime();
            
            // The default locale is the only entry in this list, so the date string is formatted
            // for the server's locale.
            List locales = new ArrayList();
            locales.add(Locale.getDefault());
            
            String szDate = VirtualizationUtils.getDateTime(dateTime, locales);
            
            // Event-thread types are tested on the enum before any test on the mapped name,
            // because EVENT_THREAD_TIMEOUT has no mapped name.
            if (vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_TIMEOUT)
                    || vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_ERROR)
                    || vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_RECOVERED))
            {
                Trace.logInfo("VsiEventLogger:logVsiEvent", "got event thread event = " + vsiType);
                
                handleEventThreadEvents(vsiEvent, vsiType, eventType, szDate);
            }
            else if (eventType.equals("ipAddrChangedEvent"))
            {
                // IP and name changes update the stored unit itself rather than building the
                // generic argument list below.
                handleIpAddressChange(vsiEvent, eventType);
            }
            else if (eventType.equals("vmNameChangedEvent"))
            {
                handleVmNameChange(vsiEvent, eventType);
            }
            else
            {
                Trace.logInfo("VsiEventLogger:logVsiEvent", "getting further details for event type :" + eventType);
                
                String user = vsiEvent.getUserName();
                QueryObject qo = vsiEvent.getQueryObject();
                String unitName = qo.getUnitName();
                // unitMap identifies the unit by classification and name only. It serves as the
                // logEvent target, as the filter for getVirtualMachines and as the source of the
                // name to delete.
                Map unitMap = new HashMap(2);
                
                unitMap.put("AvctClassification", "avctUnit");
                unitMap.put("AvctName", unitName);
                
                // Read for every event but used only for the failure names below, where
                // getFailReason converts it into a message.
                String failReason = vsiEvent.getReason();
                
                Trace.logInfo("VsiEventLogger:logVsiEvent", "event type = " + eventType + " user = " + user
                        + " unit name = " + unitName + " date = " + szDate + " fail reason = " + failReason);

                // The argument order depends on the event name and must match what logEvent
                // expects for it. Examples: poweredOffEvent gives [unit, date]; vmCreatedEvent
                // gives [unit, owner, date]; powerOnFailedEvent gives [unit, date, reason];
                // migrateFailedEvent gives [unit, from, to, date, reason].
                List<String> listOfArgs = new ArrayList<String>();
                
                listOfArgs.add(unitName);

                // vmOperationInProgressEvent is in neither later group, so its list ends here as
                // [unit, operation message, date].
                if (eventType.equals("vmOperationInProgressEvent"))
                {
                    // Despite the parameter name, the operation string is what gets turned into a
                    // message. For example, an operation value "x" with no matching resource
                    // becomes the unknown text followed by " (x)".
                    listOfArgs.add(getOperationFailReason(vsiEvent.getOperation()));
                    listOfArgs.add(szDate);
                }
                
                // For every name in this list, the date comes after any owner or operation
                // argument and before any fail reason. Migration and relocation names are handled
                // by the separate block further down and are not listed here.
                if (eventType.equals("reconfigureEvent") || eventType.equals("resettingEvent")
                        || eventType.equals("poweredOnEvent") || eventType.equals("poweredOffEvent")
                        || eventType.equals("suspendedEvent") || eventType.equals("resettingFailedEvent")
                        || eventType.equals("powerOnFailedEvent") || eventType.equals("powerOffFailedEvent")
                        || eventType.equals("suspendFailedEvent") || eventType.equals("vmCreatedEvent")
                        || eventType.equals("vmRemovedEvent") || eventType.equals("vmCloneEvent")
                        || eventType.equals("vmDeployedEvent") || eventType.equals("rebootFailedEvent")
                        || eventType.equals("forcedRebootFailedEvent") || eventType.equals("esxCreatedEvent")
                        || eventType.equals("esxConnectedEvent") || eventType.equals("esxRemovedEvent")
                        || eventType.equals("hostStartedEvent") || eventType.equals("hostShutdownEvent")
                        || eventType.equals("hostRebootedEvent") || eventType.equals("hostForceRebootedEvent")
                        || eventType.equals("hostRebootingEvent") || eventType.equals("hostForceRebootingEvent")
                        || eventType.equals("vmInvalidOperationEvent") || eventType.equals("migratedXenEvent")
                        || eventType.equals("pausedEvent") || eventType.equals("savingStateEvent")
                        || eventType.equals("stoppingEvent") || eventType.equals("pausingEvent")
                        || eventType.equals("resumingEvent") || eventType.equals("unknownEvent")
                        || eventType.equals("poweredOnXenEvent"))
                {
                    // Create, clone, deploy and remove events add the owner name as the second
                    // argument, ahead of the date.
                    if (eventType.equals("vmCreatedEvent") || eventType.equals("vmCloneEvent")
                            || eventType.equals("vmDeployedEvent") ||  eventType.equals("vmRemovedEvent"))
                    {
                        String ownerName = vsiEvent.getOwnerName();
                        
                        Trace.logInfo("VsiEventLogger:logVsiEvent", "owner name = " + ownerName);
                        
                        listOfArgs.add(ownerName);
                    }

                    // vmInvalidOperationEvent puts the operation string second, giving [unit,
                    // operation, date].
                    if (eventType.equals("vmInvalidOperationEvent"))
                    {
                        String operation = vsiEvent.getOperation();
                        
                        listOfArgs.add(operation);
                    }
                    
                    // This date is added after the optional owner or operation argument and before
                    // the optional fail reason. Moving this line would shift the positions
                    // logEvent receives.
                    listOfArgs.add(szDate);

                    if (eventType.equals("migratedXenEvent")
                            || eventType.equals("poweredOnXenEvent")
                            || eventType.equals("poweredOnEvent"))
                    {
                        // Topology is refreshed from the event's query-object address when a VM
                        // powers on or a Xen VM migrates or powers on.
                        VirtualDiscoverHelper.updateTopology(vsiEvent.getQueryObject().getAddress());
                    }    

                    // Only these failure names append a reason, and it always comes last.
                    if (eventType.equals("resettingFailedEvent") || eventType.equals("powerOnFailedEvent")
                            || eventType.equals("powerOffFailedEvent") || eventType.equals("suspendFailedEvent")
                            || eventType.equals("rebootFailedEvent") || eventType.equals("forcedRebootFailedEvent"))
                    {
                        listOfArgs.add(getFailReason(failReason));
                    }
                    
                    if (eventType.equals("esxCreatedEvent") || eventType.equals("esxConnectedEvent")
                            || eventType.equals("vmCreatedEvent") || eventType.equals("vmDeployedEvent")
                            || eventType.equals("vmCloneEvent"))
                    {
                        Trace.logInfo("VsiEventLogger:logVsiEvent",
                                "esx created or connected or vm created event, parent address = "
                                + vsiEvent.getQueryObject().getAddress());
                        
                        // New or connected hosts and newly created, deployed or cloned VMs also
                        // trigger a topology refresh from the query-object address.
                        VirtualDiscoverHelper.updateTopology(vsiEvent.getQueryObject().getAddress());
                    }
                    
                    // The login reset is attempted only for host start or reboot events whose
                    // query object reports object type 301.
                    if ((eventType.equals("hostStartedEvent") || eventType.equals("hostRebootedEvent") || eventType
                            .equals("hostForceRebootedEvent"))
                            && 301 == vsiEvent.getQueryObject().getObjectType())
                    {
                        try
                        {
                            // If getting the wrapper or resetting the login throws a VsiException,
                            // it is swallowed, so the event is still logged below.
                            QueryWrapper qw = VsiPortal.getQueryWrapper(vsiEvent.getQueryObject(), true);
                            qw.getServiceManager().loginReset(qw);
                        }
                        catch (VsiException e)
                        {
                            // ignore error
                        }
                    }
                }
                
                // Migration and relocation events give [unit, from host, to host, date]. Failures
                // append a reason; completed moves refresh topology instead.
                if (eventType.equals("hotMigratingEvent") || eventType.equals("migratingEvent")
                        || eventType.equals("migratedEvent") || eventType.equals("migrateFailedEvent")
                        || eventType.equals("relocatingEvent") || eventType.equals("relocatedEvent")
                        || eventType.equals("relocateFailedEvent"))
                {
                    String fromHost = vsiEvent.getFromHostName();
                    String toHost = vsiEvent.getToHostName();

                    Trace.logInfo("VsiEventLogger:logVsiEvent", "migrating or relocating event, from host = " + fromHost
                            + " to host = " + toHost);
                    
                    listOfArgs.add(fromHost);
                    listOfArgs.add(toHost);
                    listOfArgs.add(szDate);

                    if (eventType.equals("migrateFailedEvent") || eventType.equals("relocateFailedEvent"))
                    {
                        listOfArgs.add(getFailReason(failReason));
                    }
                    else if (eventType.equals("migratedEvent") || eventType.equals("relocatedEvent"))
                    {
                        VirtualDiscoverHelper.updateTopology(vsiEvent.getQueryObject().getAddress());
                    }
                }

                // Copies the list into the String[] that logEvent takes. An event name that
                // matched none of the branches still logs with just [unit].
                String[] arrayOfArgs = new String[listOfArgs.size()];
                
                for (int i = 0; i < listOfArgs.size(); i++)
                {
                    arrayOfArgs[i] = listOfArgs.get(i);
                }
                
                try
                {
                    // The event is logged before the deletion below, so a removal is recorded
                    // against the unit name before the unit is deleted.
                    VirtualizationUtils.logEvent(eventType, user, unitMap, arrayOfArgs);

                    // Only VM and host removal events delete repository units. Every other event
                    // stops after logging.
                    if (eventType.equals("vmRemovedEvent") || eventType.equals("esxRemovedEvent"))
                    {
                        // remove the db entry right now
                        List listOfUnitNames = new ArrayList();

                        // The delete list always starts with the removed unit's own name.
                        listOfUnitNames.add(((String) unitMap.get("AvctName")));

                        if (eventType.equals("esxRemovedEvent"))
                        {
                            // also remove all virtual machines of the esx
                            List listOfVms = VirtualizationUtils.getVirtualMachines(unitMap);
                            
                            // For a host removal, the names of the VMs returned for the host's
                            // unitMap are added after the host's name. They are looked up before
                            // anything is deleted.
                            Iterator iter = listOfVms.iterator();
                            
                            while (iter.hasNext())
                            {
                                Map vm = (Map) iter.next();

                                listOfUnitNames.add(((String) vm.get("AvctName")));
                            }
                        }

                        Trace.logInfo("VsiEventLogger:logVsiEvent", "esx or vm remove event, sending dsview "
                                + listOfUnitNames.size() + " number of units to delete");
                        
                        // The delete request lists the units by name under AvctClassification
                        // avctUnit.
                        Map deleteMap = new HashMap();

                        deleteMap.put("AvctClassification", "avctUnit");
                        deleteMap.put("avctDeleteType", "avctDeleteByName");
                        deleteMap.put("avctDeleteList", listOfUnitNames);
                        
                        // for an esx, only delete if the parent server stored in extended properties matches the owner address
                        if (eventType.equals("esxRemovedEvent"))
                        {
                            // The parent-server check runs only for host removals. If no unit, no
                            // extended properties or no AvctParentServer is stored, the check is
                            // skipped and deletion proceeds.
                            Map dbUnitMap = null;
                            Map filter2Map = new HashMap();
                            
                            filter2Map.put("AvctName", unitMap.get("AvctName"));
                            
                            dbUnitMap = getUnitFromDb(filter2Map);

                            if (dbUnitMap != null && dbUnitMap.get("AvctExtendedProperties") != null)
                            {
                                Map extProps = (Map) dbUnitMap.get("AvctExtendedProperties");
                                
                                if (extProps.get("AvctParentServer") != null)
                                {
                                    // Example: stored AvctParentServer "a" and event owner address
                                    // "b". The method returns here, so neither the host nor its
                                    // VMs are deleted, although the event has already been logged.
                                    if (!extProps.get("AvctParentServer").toString().equals(vsiEvent.getOwnerAddress()))
                                    {
                                        // parent server differs, don't delete
                                        return;
                                    }
                                }
                            }
                        }
                        
                        // Locks on this logger instance, so deletions triggered by concurrent
                        // notifications to the same logger run one at a time.
                        synchronized (this)
                        {
                            RepositoryService repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory()
                                    .getNmmAddonContext().getDSView().getRepositoryService();
                            
                            repositorySvc.deleteElements(deleteMap);
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any failure from logEvent onward, including lookup and deletion, is only
                    // traced. Failures in the steps before this try still propagate to the
                    // notifier.
                    Trace.logError("VsiEventLogger:logVsiEvent", "got exception: " + e);
                }
            }
        }

        /**
         * This method will handle event thread error, timeout or recovered events.
         * 
         * @param vsiEvent
         *                The VSI event.
         * @param vsiType
         *                The VSI event type.
         * @param eventType
         *                The Virtual event type.
         * @param szDate
         *                The date/time.
         */
        private void handleEventThreadEvents(VsiEvent vsiEvent, VSIConstantsInterface.VsiEventType vsiType,
                String eventType, String szDate)
        {
            // The unit is identified by the query object's address, both for the recovery topology
            // refresh and for the database lookup below.
            QueryObject qo = vsiEvent.getQueryObject();
            String ipAddress = qo.getAddress();

            if (vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_RECOVERED))
            {
                // update the topology
                
                Trace.logInfo("VsiEventLogger:handleEventThreadEvents", "event thread recovered event, address = "
                        + ipAddress);
                
                // On recovery the topology is refreshed. Timeout and error events go to
                // handleVsiError instead, which may tell VsiPortal to remove the system.
                VirtualDiscoverHelper.updateTopology(vsiEvent.getQueryObject().getAddress());
            }
            else
            {
                // handle failed event, check if unit was removed
                handleVsiError(vsiEvent);
            }
            
            // TIMEOUT is excluded here, so it never logs an event; ERROR and RECOVERED log only if
            // a unit with this address is found.
            if (vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_ERROR)
                    || vsiType.equals(VSIConstantsInterface.VsiEventType.EVENT_THREAD_RECOVERED))
            {
                // only log the event if the unit still exist in dsview
                
                Map unitMap = null;
                Trace.logInfo("VsiEventLogger:handleEventThreadEvents",
                        "ip address of unit to see if still in dsview = " + ipAddress);

                Map filterMap = new HashMap();

                filterMap.put("AvctAddress", ipAddress);

                try
                {
                    // Takes the first unit whose AvctAddress matches. A lookup error is traced and
                    // nothing is logged.
                    unitMap = getUnitFromDb(filterMap);

                    if (unitMap != null)
                    {
                        String unitName = (String) unitMap.get("AvctName");

                        // Arguments are [unit name, date], and the user passed to logEvent is null
                        // because these events have no user.
                        String[] arrayOfArgs = {unitName, szDate};
                        
                        VirtualizationUtils.logEvent(eventType, null, unitMap, arrayOfArgs);
                    }
                }
                catch (Throwable t)
                {
                    Trace.logError("VsiEventLogger:handleEventThreadEvents",
                            "got error getting unit from database by ip address: " + t);
                }
            }
        }

        /**
         * Generates the reason string based on the VSI error code
         * 
         * @param failReason
         *                The fail reason from the VSI.
         * @return The fail reason for the Virtual event.
         */
        private String getFailReason(String failReason)
        {
            // There are three cases. Null gives the generic unknown message. Text starting with
            // "VSI" has the prefix stripped and is looked up as a resource key. Any other text is
            // returned unchanged.
            if (failReason != null)
            {
                if ( failReason.startsWith(VSI_FAIL_PREFIX ))
                {
                    // Example: "VSI42" gives error code "42" and key "virtual.vsi.error.42". If
                    // that key has no value, the unknown message passed as the default is
                    // returned.
                    String errorCode = failReason.substring(VSI_FAIL_PREFIX.length());
                    
                    Trace.logInfo("VsiEventLogger:getFailReason", "error code from vsi = " + errorCode );
                    
                    String unknownMessage = VirtualizationUtils.getResourceValue("virtual.vsi.error.unknown");
                    
                    String errorMessage = VirtualizationUtils.getResourceValue("virtual.vsi.error." + errorCode, unknownMessage);
                    
                    return errorMessage;
                }
                else
                {
                    return failReason;
                }
            }
            else
            {
                return VirtualizationUtils.getResourceValue("virtual.vsi.error.unknown");
            }
        }
        
        /**
         * Generates the reason string based on the VSI error code for vmOperationInProgressEvent event
         * 
         * @param failReason
         *                The fail reason from the VSI.
         * @return The fail reason for the Virtual event.
         */
        private String getOperationFailReason(String failReason)
        {
            Trace.logInfo("VsiEventLogger:getOperationFailReason", "operation error code from vsi = " + failReason );

            // A null code returns the plain unknown message. Otherwise the key is
            // "virtual.vsi.operation.error." plus the code, falling back to the unknown message
            // with the code in parentheses.
            if (failReason != null)
            {
                String unknownMessage = VirtualizationUtils.getResourceValue("virtual.vsi.operation.error.unknown") +
                					" (" +failReason+")";
                
                String errorMessage = VirtualizationUtils.getResourceValue("virtual.vsi.operation.error." + failReason, unknownMessage);
                
                return errorMessage;
            }
            else
            {
                return VirtualizationUtils.getResourceValue("virtual.vsi.operation.error.unknown");
            }
    }

        /**
         * This method will tell vsi to remove the system if
         * the unit has been removed from dsview.
         * 
         * @param vsiEvent
         *                The VSI event.
         */
        private void handleVsiError(VsiEvent vsiEvent)
        {
            QueryObject qo = vsiEvent.getQueryObject();
            Map unitMap = null;

            // The query object's address is the only key used to decide whether the unit still
            // exists.
            String ipAddress = qo.getAddress();

            Trace.logInfo("VsiEventLogger:handleVsiError",
                    "ip address of unit to see if still in dsview = " + ipAddress);

            Map filterMap = new HashMap();

            filterMap.put("AvctAddress", ipAddress);

            try
            {
                // A lookup that throws is only traced and leaves unitMap null.
                unitMap = getUnitFromDb(filterMap);

            }
            catch (Throwable t)
            {
                Trace.logError("VsiEventLogger:handleVsiError",
                        "got error getting unit from database by ip address: " + t);
            }

            // A null unitMap covers both "no unit with this address" and a failed lookup, so
            // either case leads to removeSystem.
            if (unitMap == null)
            {
                // unit is not in dsview, inform vsi to remove it
                Trace.logInfo("VsiEventLogger:handleVsiError", "no unit in dsview, inform vsi to remove it");
                
                VsiPortal.removeSystem(qo);
            }
        }
        
        /**
         * This method will handle a virtual machine name change event.
         * 
         * @param vsiEvent
         *                The VSI event.
         * @param eventType
         *                The Virtual event type.
         */
        private void handleVmNameChange(VsiEvent vsiEvent, String eventType)
        {
            // The VM is found by the event's unit owner id, which is compared with each stored
            // AvctUnitGuid, not by name, because the name is what may have changed.
            String newVmName = vsiEvent.getVmName();
            String uuid = vsiEvent.getUnitOwnerId();
            String ipAddress = vsiEvent.getIpAddress();
            
            Calendar dateTime = vsiEvent.getCreatedTime();
            
            List locales = new ArrayList();
            
            locales.add(Locale.getDefault());
            
            // The date is formatted for the default locale, the same way logVsiEvent does it.
            String date = VirtualizationUtils.getDateTime(dateTime, locales);
            
            String user = vsiEvent.getUserName();
            
            Trace.logInfo("VsiEventLogger:handleVmNameChange", "update db if the name changed, name from vsi = "
                    + newVmName + " uuid = " + uuid + " ip address = " + ipAddress);

            Map unitMap = null;
            
            try
            {
                // If the lookup fails, the method returns before any update or logging.
                unitMap = findVmInDsview(uuid);
            }
            catch (Throwable t)
            {
                Trace.logError("VsiEventLogger:handleVmNameChange", "got error getting unit from database by uuid: ", t);
                return;
            }
            
            if (unitMap != null)
            {
                Trace.logInfo("VsiEventLogger:handleVmNameChange", "unit found in database");
                
                String oldName = (String) unitMap.get("AvctName");
                
                Trace.logInfo("VsiEventLogger:handleVmNameChange", "name from dsview = " + oldName);
                
                // An unchanged name does nothing: no repository update and no event.
                if (!oldName.equals(newVmName))
                {
                    // The update targets the stored record by AvctOid, so it still finds the unit
                    // after its name differs from the event's.
                    Long unitOid = (Long) unitMap.get("AvctOid"); 
                    Map updateUnitMap = new HashMap(3);
                    
                    updateUnitMap.put("AvctClassification", "avctUnit");
                    updateUnitMap.put("AvctOid", unitOid);
                    updateUnitMap.put("AvctName", newVmName);
                    
                    // update the unit name
                    try
                    {
                        RepositoryService repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory()
                                .getNmmAddonContext().getDSView().getRepositoryService();
                        
                        // If the update fails, the method returns, so no rename event is logged
                        // for a record that was not renamed.
                        repositorySvc.updateElement(updateUnitMap);
                    }
                    catch (Throwable t)
                    {
                        Trace.logError("VsiEventLogger:handleVmNameChange",
                                "got error updating unit with new name: " + t);
                        return;
                    }
                    
                    // log event
                    try
                    {
                        // The event is logged against the new name because the record now carries
                        // it. The arguments are [old name, new name, date].
                        Map uMap = new HashMap(2);
                        
                        uMap.put("AvctClassification", "avctUnit");
                        uMap.put("AvctName", newVmName);
                        
                        String[] arrayOfArgs = {oldName, newVmName, date};
                        
                        VirtualizationUtils.logEvent(eventType, user, uMap, arrayOfArgs);
                    }
                    catch (Throwable t)
                    {
                        Trace.logError("VsiEventLogger:handleVmNameChange",
                                "got exception logging name change event: " + t);
                    }
                }
            }
            else
            {
                Trace.logError("VsiEventLogger:handleVmNameChange", "could not find unit in database");
            }
        }
        
        /**
         * Finds the vm in dsview with the specified uuid.
         * 
         * @param uuid
         *                The uuid to find.
         * @return vmMap The Virtual Machine map.
         */
        private Map findVmInDsview(String uuid) throws Throwable
        {
            List listOfUnits = null;
            Map vmMap = null;
            Map filterMap = new HashMap(1);
            
            // Loads every unit of type virtualMachine and scans them in memory; a uuid is only
            // compared against units whose extended properties hold an AvctUnitGuid.
            filterMap.put("AvctType", "virtualMachine");
            
            listOfUnits = VirtualizationUtils.getUnitsFromDb(filterMap);
            
            Trace.logInfo("VsiEventLogger:findVmInDsview", "number of units found with uuid = " + uuid + " number of units = "
                    + listOfUnits.size());
            
            if (listOfUnits != null && listOfUnits.size() > 0)
            {
                for (int i = 0; i < listOfUnits.size(); i++)
                {
                    Map unitMap = (Map) listOfUnits.get(i);
                    
                    if (unitMap != null)
                    {
                        Map extMap = (Map) unitMap.get("AvctExtendedProperties");
                        
                        if (extMap != null)
                        {
                            String unitUuid = (String) extMap.get("AvctUnitGuid");

                            Trace.logInfo("VsiEventLogger:findVmInDsview", "checking this unit uuid " + unitUuid);
                            
                            if (unitUuid != null)
                            {
                                // The first unit with an equal uuid wins and the scan stops. If
                                // none matches, the method returns null.
                                if (unitUuid.equals(uuid))
                                {
                                    vmMap = unitMap;
                                    
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            
            return vmMap;
        }
        
        /**
         * This method is used to log all of the failed change events in the database.
         * 
         * @param event
         *                The event.
         * @param unitName
         *                The unit name.
         * @param arrayOfArgs
         *                The arguments for this change event.
         */
        private void logFailedChangeEvent(String event, String unitName, String[] arrayOfArgs)
        {
            // Logs the event against a unit identified by name, with a null user. Any logging
            // failure is only traced.
            Map unitMap = new HashMap(2);
            
            unitMap.put("AvctClassification", "avctUnit");
            unitMap.put("AvctName", unitName);
            
            try
            {
                VirtualizationUtils.logEvent(event, null, unitMap, arrayOfArgs);
            }
            catch (Throwable t)
            {
                Trace.logError("VsiEventLogger:logFailedChangeEvent", "trying to log ip change failed event : " + t);
            }
        }
        
        /**
         * This method will handle an IP address change event.
         * 
         * @param vsiEvent
         *                The VSI event.
         * @param eventType
         *                The Virtual event type.
         */
        private void handleIpAddressChange(VsiEvent vsiEvent, String eventType)
        {
            // The new address comes from the event, and the unit name comes from getVmName; the
            // stored record is found by that name.
            String ipAddress = vsiEvent.getIpAddress();

            Trace.logInfo("VsiEventLogger:handleIpAddressChange", "update db if ip changed, ip from vsi = " + ipAddress);

            Calendar dateTime = vsiEvent.getCreatedTime();
            
            List locales = new ArrayList();
            
            locales.add(Locale.getDefault());
            
            String date = VirtualizationUtils.getDateTime(dateTime, locales);
            
            String user = vsiEvent.getUserName();
            
            String unitName = vsiEvent.getVmName();
            
            RepositoryService repositorySvc = null;
            
            try
            {
                // The repository service is fetched before any lookup. If fetching it fails, the
                // method returns without checking or logging anything.
                repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView()
                        .getRepositoryService();
            }
            catch (Throwable t)
            {
                Trace.logError("VsiEventLogger:handleIpAddressChange", "got error getting repository service : " + t);
                return;
            }
            
            Map filterMap = new HashMap(1);
            
            filterMap.put("AvctName", unitName);
            
            Map vmOrEsxMap = null;

            try
            {
                // A lookup error returns immediately. Only a lookup that finds nothing falls
                // through to the address-based search at the end.
                vmOrEsxMap = getUnitFromDb(filterMap);

            }
            catch (Throwable t)
            {
                Trace.logError("VsiEventLogger:handleIpAddressChange", "got error getting unit from database: " + t);
                return;
            }
            
            if (vmOrEsxMap != null)
            {
                String ipAddrInDsview = (String) vmOrEsxMap.get("AvctAddress");
                
                Trace.logInfo("VsiEventLogger:handleIpAddressChange", "ip address from dsview = " + ipAddrInDsview);
                
                if (ipAddress != null && !ipAddrInDsview.trim().equalsIgnoreCase(ipAddress.trim()))
                {
                    Long unitOid = (Long) vmOrEsxMap.get("AvctOid"); 
                    Map updateUnitMap = new HashMap(3);
                    
                    updateUnitMap.put("AvctClassification", "avctUnit");
                    updateUnitMap.put("AvctOid", unitOid);
                    updateUnitMap.put("AvctAddress", ipAddress);
                    
                    // update the unit address
                    try
                    {
                        Map extMap = (Map) vmOrEsxMap.get("AvctExtendedProperties");
                        
                        // if vm and configuration has option not to change address, then don't change in dsview
                        if (extMap != null && extMap.containsKey("AvctUpdateVMPrimaryIP"))
                        {
                            if (Boolean.parseBoolean(extMap.get("AvctUpdateVMPrimaryIP").toString()))
                            {
                                repositorySvc.updateElement(updateUnitMap);
                            }
                            else if (ipAddrInDsview.trim().equals(""))
                            {
                                // if there is no address in dsview,
                                // then add it in regardless of AvctUpdateVMPrimaryIP
                                repositorySvc.updateElement(updateUnitMap);
                            }
                        }
                        else
                        {
                            repositorySvc.updateElement(updateUnitMap);
                        }
                    }
                    catch (Throwable t)
                    {
                        Trace.logError("VsiEventLogger:handleIpAddressChange",
                                "got error updating unit with new ip address: " + t);
                        // If the repository update throws, the method stops here. When the flag
                        // merely skips the update, the event below is still logged.
                        return;
                    }
                    
                    // log event
                    try
                    {
                        Map unitMap = new HashMap(2);
                        
                        unitMap.put("AvctClassification", "avctUnit");
                        unitMap.put("AvctName", unitName);
                        
                        // An empty stored address is replaced by a resource text, so the log shows
                        // that there was no previous address.
                        if (ipAddrInDsview.equals(""))
                        {
                            ipAddrInDsview = VirtualizationUtils.getResourceValue("virtual.event.ipAddrChangedEvent.no.address");
                        }
                        
                        // The argument order is [unit name, old address, new address, date].
                        String [] arrayOfArgs = {unitName, ipAddrInDsview, ipAddress, date};
                        
                        VirtualizationUtils.logEvent(eventType, user, unitMap, arrayOfArgs);
                    }
                    catch (Throwable t)
                    {
                        Trace.logError("VsiEventLogger:handleIpAddressChange",
                                "got exception logging ip change event: " + t);
                    }
                }
            }
            else
            {
                // try getting by ip address
                Trace.logError("VsiEventLogger:handleIpAddressChange",
                        "error, no virtual machine found in database querying by unit name");

                Map filter2Map = new HashMap(1);

                // The second lookup uses the event's address. Its result only decides whether a
                // second error is traced.
                filter2Map.put("AvctAddress", ipAddress);

                Map unitMap = null;

                try
                {
                    unitMap = getUnitFromDb(filter2Map);

                }
                catch (Throwable t)
                {
                    Trace.logError("VsiEventLogger:handleIpAddressChange",
                            "got error getting unit from database by ip address: " + t);
                }

                if (unitMap == null)
                {
                    Trace.logError("VsiEventLogger:handleIpAddressChange",
                            "error, no virtual machine found in database querying by unit name or ip address");
                }
            }
        }

        /**
         * This method will return the unit from the database.
         * 
         * @param filterMap
         *                The filter to filter the units on.
         * @return unitMap The unit map.
         */
        private Map getUnitFromDb(Map filterMap) throws Throwable
        {
            // Any exception from the query propagates to the caller; every caller in this class
            // catches Throwable itself.
            List listOfUnits = VirtualizationUtils.getUnitsFromDb(filterMap);
            Map unitMap = null;

            if (listOfUnits != null && listOfUnits.size() > 0)
            {
                // use the first matching unit
                unitMap = (Map) listOfUnits.get(0);
            }
            else
            {
                Trace.logError("VsiEventLogger:getUnitFromDb", "no unit found");
            }

            return unitMap;
        }
    }
}
