/*
 * Implements the fault-management side of the plug-in for one appliance type by translating
 * appliance exchanges and SNMP trap data into the key/value maps the caller expects. Status
 * requests for trap records are answered locally from the trap's event id and variable bindings,
 * while other status, session and disconnect requests go through the AvTransFacade singleton to
 * the appliance. Trap configuration first reads the appliance's events table into a per-event
 * destination map, then checks the appliance version to choose between one batched multi-event
 * edit per enable/disable direction and one settings save per event. No state is kept between
 * calls apart from the shared logger, so the public methods can be called in any order.
 */
package com.valtarex.plugin.pmhdx000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.plugin.acs8000.AcsAddOn;
import com.valtarex.plugin.acs8000.Ids;
import com.valtarex.plugin.common.PlugInEventHandler;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.DebugUtils;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.AvTransProcessor;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * This is implementation class for FaultManagement interface.
 */
public class PmhdFaultManagementImpl implements FaultManagementInterface
{
    /**
     * Shared by all instances; every method logs through it.
     */
    private static Logger logger = LoggerUtil.getLogger();

    public PmhdFaultManagementImpl(AcsAddOn addOn)
    {
    }

    /**
     * Returns an array of key/value pairs of status information showing the health for a target
     * connection.
     * 
     * @param connectionMap A map of key/value pairs of the connection information for the target
     *                connection from the DB to be health checked.
     * @return A array of key/value pairs of status information showing the health for the target
     *         connection.
     * @throws DSViewException
     */
    public Map getStatusInformation(Map connectionMap)
            throws DSViewException
    {
        // The classification selects the source of the status: trap records are resolved from
        // their event data without contacting the appliance, and anything else, including a
        // missing classification, is queried live.
        String classification = (String)connectionMap.get ("AvctClassification");
        if ("avctTrap".equals (classification))
        {
            return getStatusFromEvent (connectionMap);
        }
        else
        {
            logger.info ("getStatusInformation " + connectionMap.get ("AvctAddress"));

            // While this flag is false the live exchange branch runs and the file-based branch is
            // never reached.
            boolean readResponseFromAFile = false;
            Map rspMap;
            if (readResponseFromAFile)
            {
                rspMap = getResponseFromFile ("getStatusInformation-rsp.xml");
                Ids.getInstance ().fixConnectionPaths (rspMap);
            }
            else
            {
                AvTransFacade avtf = AvTransFacade.getInstance ();
                // The appliance answer is not returned as is; assembleStatusMap copies it into a
                // fresh map in the shape the caller expects, with null as its third argument.
                Map applianceMap = avtf.exchangeDocument (connectionMap, "dsview.statusInformation", "get", 150000);
                rspMap = new HashMap();
                Ids.getInstance ().assembleStatusMap (applianceMap, rspMap, null);
            }
            return rspMap;
        }
    }

    // development support - get the response from a file - typically used during development and
    // usually disabled for production code
    private Map getResponseFromFile (String fileName)
            throws DSViewException
    {
        // Loads a saved appliance response from disk and runs it through the same "avtrans"
        // response parser used for live get responses, so the result has the same map shape as an
        // exchange.
        AvTransDocumentHelper helper = new AvTransDocumentHelper ();
        AvTransDocument avTransDoc;
        try
        {
            avTransDoc = (AvTransDocument)helper.convert (
                    new File ("f:/work/avtrans/" + fileName));
        }
        catch (ParseException ex)
        {
            // Parse failures of the file are rewrapped so that callers only ever see
            // DSViewException.
            throw new DSViewException ("error reading file " + fileName, ex);
        }
        AvTransProcessor avProcess = AvTransProcessor.getInstance ("avtrans");
        try
        {
            // An empty option map is passed, so parseGetResponse runs with no extra options.
            Map optionMap = new HashMap (1);
            Map rspMap = avProcess.parseGetResponse (avTransDoc, optionMap);
            return rspMap;
        }
        catch (ApplicationException ex)
        {
            // Parser errors are wrapped as well, keeping this method's only checked failure
            // DSViewException.
            throw new DSViewException ("parse error", ex);
        }
    }

    /**
     * Returns the information of the active sessions on the selected appliance
     * 
     * @param controllerMap A map containing information about the connection
     * @param targetMap A map containing information connection(s) that are accessible on
     *                .the appliance
     * @return A map containing the result
     * @throws DSViewException
     */
    public Map getSessionInformation(Map controllerMap, Map targetMap)
            throws DSViewException
    {
        logger.info ("getSessionInformation " + controllerMap.get ("AvctAddress"));

        // Flattening is only for debug logging; each entry is written at FINE level and the target
        // map itself is not changed.
        List l = DebugUtils.flattenMapToList (targetMap);
        for (int i = 0; i < l.size (); i++)
        {
            String s = (String)l.get (i);
            logger.fine ("targetMap contains: [" + s + "]");
        }

        // development support - read the response data from a file instead of from the
        // appliance
        boolean readResponseFromAFile = false;

        // Both maps must carry a Long under AvctOid; equal ids mean the request is for the
        // controller itself rather than for a target behind it.
        Long oid_controller = (Long)controllerMap.get ("AvctOid");

        // A missing AvctOid in either map leads to a NullPointerException on the equals calls
        // below, since oid_controller is dereferenced.
        Long oid_target = (Long)targetMap.get ("AvctOid");

        Map rspMap;
        if (readResponseFromAFile)
        {
            if (oid_controller.equals (oid_target))
            {
                rspMap = getResponseFromFile ("getSessionInformation-2-rsp.xml");
            }
            else
            {
                // Called here only for its side effect of validating the target's single
                // connection; the result is not used.
                getPortId (targetMap);
                rspMap = getResponseFromFile ("getSessionInformation-1-rsp.xml");
            }
        }
        else
        {
            // The payload stays empty for the controller itself; only a target request adds
            // "portId", so the appliance can tell which port's sessions are wanted.
            Map payload = new HashMap();

            // check if the user wants session information for PM controller itself or one of
            // the targets
            if (!oid_controller.equals (oid_target))
            {
                logger.fine ("setting portId=[" + getPortId (targetMap) + "]");

                // getPortId is evaluated a second time here; it throws IllegalArgumentException if
                // the target does not have exactly one A connection.
                payload.put ("portId", getPortId (targetMap));
            }
            else
            {
                logger.fine ("oid_controller = " + oid_controller);
                logger.fine ("target_controller = " + oid_target);
            }

            AvTransFacade avtf = AvTransFacade.getInstance ();
            rspMap =
                    avtf.exchangeDocument (controllerMap, "dsview.sessionInformation", "get",
                                           payload, 120000);

            // Only the live branch post-processes the response; a file-based response keeps its
            // start times untouched.
            List avctList = (List)rspMap.get ("AvctList");
            if (avctList != null)
            {
                for (int i = 0; i < avctList.size (); i++)
                {
                    // Each list element is a map that wraps the session attributes under
                    // AvctAttributes; elements without that inner map are skipped.
                    Map avctAttributes = (Map)avctList.get (i);
                    avctAttributes = (Map)avctAttributes.get ("AvctAttributes");
                    if (avctAttributes != null)
                    {
                        // Assumes AvctStartTime is a Long; a missing value would fail on unboxing
                        // in the subtraction.
                        Long sessTime = (Long)avctAttributes.get ("AvctStartTime");
                        // The absolute start time is replaced with the elapsed time since that
                        // moment, for example a start of 1000 with a current time of 61000 is
                        // stored as 60000.
                        sessTime = System.currentTimeMillis () - sessTime;
                        avctAttributes.put ("AvctStartTime", sessTime);
                    }
                }
            }
        }
        // this conversion is done so that the data structure fits the plug-in definitions in
        // the DB.
        logger.fine ("it's going to use: SESSION_LIST = AvctList");
        logger.fine ("and ELEM_RE'SHIP_ID = avctId");

        // Runs for both the file and the live branch, after the start-time rewrite, to reshape the
        // session ids before the map is returned.
        Ids.getInstance ().fixAvctIds (rspMap);

        logger.info ("getSessionInformation " + controllerMap.get ("AvctAddress")
                + " returning [" + rspMap + "]");

        return rspMap;
    }

    /**
     * This method disconnects the user session on the connection. This is a required method for
     * Fault management plug-in interface.
     * 
     * @param controllerMap A map containing information about the unit.
     * @param connectionMap A map containing information about the target.
     * @param sessionMap A map containing information connection session
     * @throws DSViewException
     */
    public void disconnectSession(Map controllerMap, Map connectionMap, Map sessionMap)
            throws DSViewException
    {
        // The session id is cast to String; the appliance only receives this one value as AvctId.
        String sessionId = (String)sessionMap.get ("AvctId");
        Map payload = new HashMap();

        payload.put ("AvctId", sessionId);

        logger.info ("disconnectSession " + controllerMap.get ("AvctAddress"));

        // As in getSessionInformation, the flattened copy is used only for FINE logging of what
        // the caller passed.
        List l = DebugUtils.flattenMapToList (sessionMap);
        for (int i = 0; i < l.size (); i++)
        {
            String s = (String)l.get (i);
            logger.fine ("sessionMap contains: [" + s + "]");
        }

        AvTransFacade avtf = AvTransFacade.getInstance ();
        // The exchange result is discarded; failures surface only as a DSViewException thrown by
        // exchangeDocument.
        avtf.exchangeDocument (controllerMap, "dsview.disconnectSession", "exec", payload, 60000);
    }

    // used by getSessionInformation
    /*
     * Locates the port number for the target: the target must have exactly one A connection,
     * whose "AvctAEndPort" is returned as a string.
     */
    private String getPortId(Map connectionMap)
    {
        // A target with zero or several A connections is rejected, because the port number would
        // be ambiguous or absent.
        List list = (List)connectionMap.get ("AvctAConnections");

        if (list.size () != 1)
        {
            throw new IllegalArgumentException ("expecting only one connection for this target "
                    + connectionMap.get ("AvctName"));
        }
        Map map = (Map)list.get (0);

        // Read and logged for diagnostics only; the returned value comes from AvctAEndPort.
        String connection_id = (String)map.get ("AvctIdentifier");
        logger.fine ("AvctIdentifier=" + connection_id);

        Integer port = (Integer)map.get ("AvctAEndPort");
        logger.fine ("AvctAEndPort=" + port.toString ());

        // The Integer port is turned into its decimal text, so a port of 5 becomes "5" in the
        // payload.
        return port.toString ();
    }

    /**
     * Builds a status map from one trap record, keyed by "avctRoot" for the unit and by
     * relationship ids for targets and outlets. The branch is picked by the Integer under
     * AvctSpecificId; the root entry is always present in the result, either set by events 1, 50
     * and 51 or added as responding and powered on at the end.
     */
    private Map getStatusFromEvent(Map connectionMap)
            throws DSViewException
    {
        Map statusData = new HashMap();
        // Get the trap info and find what event ID we got it.

        Integer eventid = (Integer)connectionMap.get ("AvctSpecificId");
        // The unit map is required by every branch, so its absence is reported before any status
        // is built.
        Map unitMap = (Map)connectionMap.get ("AvctUnit");
        if (unitMap == null)
            throw new DSViewException ("Unable to get data from the unit ");

        // Called once per trap, before any status is built, with the unit map from the trap
        // record.
        DialUpManager.getInstance ().primaryNetworkUp (unitMap);

        logger.info ("getStatusInformation returning unit status for event  " + eventid.intValue ());

        // Serial port numbers from the traps are appended to this prefix, so port 3 becomes
        // "ttyS3" before convertConnectionPath turns it into a relationship id.
        String connectionIDprefix = "ttyS";

        // Events 1, 50 and 51 fill in the root status themselves, event 1 together with the status
        // of every target. All other events get a default responding, powered-on root entry at the
        // end.
        boolean unitStatusUpdated = false;
        // Only events 100, 101, 352 and 354 read the bindings; they look values up by the OID that
        // PlugInEventHandler maps each symbolic trap object name to.
        Map varBindings = (Map)connectionMap.get ("AvctSnmpVarBindings");

        if (eventid.intValue () == 1)
        {
            logger.fine ("getStatusInformation processing event 1 - PM is rebooting");

            Map mapSessionStatusByType = new HashMap();
            // The session status is a small map from session type to state; here the serial
            // session is marked idle.
            mapSessionStatusByType.put ("avctSerial",
                                        "avctIdle");
            statusData.put ("avctRoot",
                            getStatusMap ("avctNotResponding",
                                          mapSessionStatusByType, "avctOff"));
            // Event 1 also resets every connected target, so stale target states are not left in
            // place after this status update.
            prepareStatusForTargets (statusData, connectionMap);
            unitStatusUpdated = true;
        }
        else if (eventid.intValue () == 50) // login event
        {
            logger.fine ("getStatusInformation processing event 50 - User logged into PM");

            Map mapSessionStatusByType = new HashMap();
            mapSessionStatusByType.put ("avctSerial",
                                        "avctActive");
            statusData.put ("avctRoot",
                            getStatusMap ("avctResponding",
                                          mapSessionStatusByType, "avctOn"));
            // Login and logout set the root entry with its session state; the final block keeps it.
            unitStatusUpdated = true;
        }
        else if (eventid.intValue () == 51) // logout
        {
            logger.fine ("getStatusInformation processing event 51 - User logged out from PM");

            Map mapSessionStatusByType = new HashMap();
            mapSessionStatusByType.put ("avctSerial",
                                        "avctIdle");
            statusData.put ("avctRoot",
                            getStatusMap ("avctResponding",
                                          mapSessionStatusByType, "avctOn"));
            unitStatusUpdated = true;
        }
        else if (eventid.intValue () == 100)
        {
            logger.fine ("getStatusInformation processing event 100 - Power on detected on serial port");
            // The port number binding must be present; its text is appended to the prefix above to
            // form the target key.
            String portNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSerialPortNumber")).toString ();
            String key =
                    Ids.getInstance ().convertConnectionPath (connectionIDprefix + portNumber);

            // Port events carry no session state, so the session status slot is null and only the
            // port's entry plus the default root entry are returned.
            statusData.put (key, getStatusMap ("avctResponding", null,
                                               "avctOn"));

        }
        else if (eventid.intValue () == 101)
        {
            logger.fine ("getStatusInformation processing event 101 - Power off detected on serial port");
            String portNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSerialPortNumber")).toString ();
            String key =
                    Ids.getInstance ().convertConnectionPath (connectionIDprefix + portNumber);

            // Mirror of event 100 with the port reported not responding and powered off.
            statusData.put (key, getStatusMap ("avctNotResponding", null,
                                               "avctOff"));

        }
        else if (eventid.intValue () == 300)
        {
            // no connection status change for this event
        }
        else if (eventid.intValue () == 352)
        {
            // Outlet events need four bindings: serial port, PDU number, PDU id and socket number,
            // each read as text.
            logger.fine ("getStatusInformation processing event 352 - Outlet turned on");
            String portNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSerialPortNumber")).toString ();
            String pduNumber =
                    varBindings.get (PlugInEventHandler.getInstance ().getOID ("pmTrapObjectPduNumber")).toString ();
            String ipduID =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID ("pmTrapObjectPduId")).toString ();
            String socketNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSocketNumber")).toString ();

            // Serial port "0" is rewritten to "1", while serial port "1" shifts the PDU number up
            // by one, so port "1" with PDU "2" is looked up as PDU "3"; other port values pass
            // through unchanged.
            if ("0".equals (portNumber))
                portNumber = "1";
            else if ("1".equals (portNumber))
            {
                // Integer.parseInt throws NumberFormatException if the PDU number text is not a
                // plain integer.
                pduNumber = Integer.toString (Integer.parseInt (pduNumber) + 1);
            }

            // The list of PDU appliances attached to the adjusted port is what
            // buildOutletConnectionPath searches to find the outlet's relationship id.
            List<Map> connectedIPDUS =
                    DSViewHelper.getInstance ().getConnectedIpduAppliances (portNumber, unitMap);

            String outletRelationShip;
            try
            {
                outletRelationShip =
                        buildConnectionPathBySocket (connectedIPDUS, portNumber, pduNumber,
                                                     ipduID, socketNumber);
            }
            catch (ApplicationException e)
            {
                // The lookup failure is rewrapped with the unit address so the caller can see
                // which unit the trap came from.
                throw new DSViewException ("Event 352 - Unable to get status for unit "
                        + unitMap.get ("AvctAddress"), e);
            }

            statusData.put (outletRelationShip, getStatusMap ("avctResponding",
                                                              null, "avctOn"));

        }
        else if (eventid.intValue () == 354)
        {
            logger.fine ("getStatusInformation processing event 354 - Outlet turned off");
            // Same binding reads, port and PDU adjustment and outlet lookup as event 352; only the
            // resulting status differs.
            String portNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSerialPortNumber")).toString ();
            String pduNumber =
                    varBindings.get (PlugInEventHandler.getInstance ().getOID ("pmTrapObjectPduNumber")).toString ();
            String ipduID =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID ("pmTrapObjectPduId")).toString ();
            String socketNumber =
                    varBindings.get (
                                     PlugInEventHandler.getInstance ().getOID (
                                                                               "pmTrapObjectSocketNumber")).toString ();

            if ("0".equals (portNumber))
                portNumber = "1";
            else if ("1".equals (portNumber))
            {
                pduNumber = Integer.toString (Integer.parseInt (pduNumber) + 1);
            }

            List<Map> connectedIPDUS =
                    DSViewHelper.getInstance ().getConnectedIpduAppliances (portNumber, unitMap);

            String outletRelationShip;
            try
            {
                outletRelationShip =
                        buildConnectionPathBySocket (connectedIPDUS, portNumber, pduNumber,
                                                     ipduID, socketNumber);
            }
            catch (ApplicationException e)
            {
                throw new DSViewException ("Event 354 - Unable to get status for unit "
                        + unitMap.get ("AvctAddress"), e);
            }

            // An outlet turned off is reported not responding and powered off under the outlet's
            // relationship id.
            statusData.put (outletRelationShip, getStatusMap ("avctNotResponding",
                                                              null, "avctOff"));

        }

        // update the unit status only if it was not set earlier (events 1, 50, 51)
        if (!unitStatusUpdated)
        {
            // Events that did not set the root, including 300, 100, 101, 352, 354 and any unlisted
            // id, get a responding, powered-on root entry with no session status.
            statusData.put ("avctRoot", getStatusMap ("avctResponding",
                                                                    null, "avctOn"));
        }

        return (statusData);
    }

    /**
     * Builds one status entry with three fixed keys; the session status map may be null, and the
     * entry holds the passed map itself, not a copy.
     */
    private Map getStatusMap(String szOperationalStatus, Map mapSessionStatusByType,
        String szPowerStatus)
    {
        Map map = new HashMap();
        map.put ("AvctOperationalStatus", szOperationalStatus);
        map.put ("avctSessionStatus", mapSessionStatusByType);
        map.put ("AvctPowerStatus", szPowerStatus);
        return (map);
    }

    public Map getStatusInformation(Map unit, List connections)
            throws DSViewException
    {
        // The connection list is sent as the "connectionStatusRow" entry of the request.
        Map docSend = new HashMap();
        Map docReceive = new HashMap();
        docSend.put ("connectionStatusRow", connections);

        AvTransFacade avtf = AvTransFacade.getInstance ();
        // The empty map assigned above is replaced by the exchange result here.
        docReceive =
                avtf.exchangeDocument (unit, "dsview.connectionStatusInformation", "exec", docSend,
                                       60000);

        Map connectionStatus = new HashMap();

        // The result holds exactly one entry per distinct connection in the list; connections
        // missing from the response map to null, and duplicate connections collapse into one key.
        Iterator it = connections.iterator ();

        while (it.hasNext ())
        {
            Object connection = it.next ();
            connectionStatus.put (connection, docReceive.get (connection));
        }

        logger.info ("getStatusInformation for connections returning "
                + unit.get ("AvctAddress") + " " + connectionStatus);
        return connectionStatus;
    }

    /**
     * Builds the relationship ID of an outlet for the event 352/354
     */
    private String buildConnectionPathBySocket(List connectedIPDUS, String portNumber,
        String pduNumber, String pduID, String socket)
            throws ApplicationException, DSViewException
    {

        // The relationship id comes entirely from buildOutletConnectionPath; its
        // ApplicationException is passed on for the event branches to rewrap.
        String outletRelationShip = null;
        outletRelationShip =
                Ids.getInstance ().buildOutletConnectionPath (connectedIPDUS, portNumber, pduNumber,
                                                              pduID, socket);
        return outletRelationShip;

    }

    private void prepareStatusForTargets(Map statusData, Map connectionMap)
            throws DSViewException
    {
        // Reads the unit's Z connections from the trap record and only asks DSViewHelper for the
        // connected targets when that list is absent.
        Map entityMap = (Map)connectionMap.get ("AvctUnit");
        List connList = (List)entityMap.get ("AvctZConnections");
        if (connList == null)
            connList = DSViewHelper.getInstance ().getConnectedTargets (entityMap);

        // Every target gets the same values: not available, unknown power and an idle serial
        // session.
        String connOperationalStatus = "avctNotAvailable";
        String connPowerStatus = "avctUnknown";
        // One session-status map instance is placed in every target entry, so changing it later
        // changes all of them at once.
        Map mapSessionStatusByType = new HashMap();
        mapSessionStatusByType.put ("avctSerial",
                                    "avctIdle");

        for (int i = 0; i < connList.size (); i++)
        {
            Map connMap = (Map)connList.get (i);
            String connId = (String)connMap.get ("AvctIdentifier");

            // Each target's AvctIdentifier is converted to the relationship id used as its key,
            // next to "avctRoot" in the same status map.
            String relationShipId = Ids.getInstance ().convertConnectionPath (connId);
            logger.fine ("**>status info from EVENT 1=>" + relationShipId + " - " + connPowerStatus +
                    " - " + connOperationalStatus + " - " +
                    mapSessionStatusByType.values ().toString ());
            statusData.put (relationShipId,
                            getStatusMap (connOperationalStatus, mapSessionStatusByType,
                                          connPowerStatus));
        }
    }

    /**
	 * This method returns a list of traps that can be configured.
	 * @param controllerMap Key/value pairs containing information about
	 * the appliance
	 * @return A list of hashmaps of key/value pairs
	 * @throws DSViewException
	 */
	public List getConfigurableTraps(Map controllerMap)
            throws DSViewException
    {
        // Returns one trap-configuration map per event row reported by the appliance, built from a
        // fresh events table read.
        logger.fine ("dsrPluginFaultManagmentInterface:getConfigurableTraps called");
		
		// Make sure we got the Classification
		String szClassification = (String)controllerMap.get ("AvctClassification");
		// A missing classification fails immediately with code 1001, before any appliance
		// exchange.
		if (szClassification == null)
			throw new DSViewException (1001);

		

		HashMap trapConfig;
        ArrayList ar = new ArrayList();

        try
        {


            AvTransFacade avtf = AvTransFacade.getInstance ();

            Map rspMap = avtf.exchangeDocument (controllerMap, "events", "get", 60000);
            // The events table maps a row id to a list whose first element is the event id and
            // whose second is the event name.
            HashMap eventsTable = (HashMap) rspMap.get ("eventsTable");


            Set<String> set = eventsTable.keySet ();
            Iterator<String> itr = set.iterator ();
            while (itr.hasNext ())
            {
                String row_id = itr.next ();
                if (row_id != null)
                {
                    // The hidden form row is not an event, so it is left out of the list; the
                    // match ignores case.
                    if (row_id.compareToIgnoreCase ("com.valtarex.hidden") != 0)
                    {
                        ArrayList eventRow = (ArrayList) eventsTable.get (row_id);

                        String event_id = (String) eventRow.get (0);
                        String event_name = (String) eventRow.get (1);			

                        trapConfig = new HashMap();
                        trapConfig.put ("AvctClassification","avctTrapConfiguration");
                        // Every trap uses the same enterprise OID; only the trap id, unique id and
                        // label vary per row.
                        trapConfig.put ("AvctTrapConfigEnterpriseOid", ".1.3.6.1.4.1.10418.17.1");
                        trapConfig.put ("AvctTrapConfigTrapId", event_id);
                        // The event id serves as both trap id and unique id, which is how
                        // configureTraps later finds the row again.
                        trapConfig.put ("AvctTrapConfigUniqueId", event_id);
                        trapConfig.put ("AvctTrapConfigLabel", event_name);
                        ar.add (trapConfig);
                    }
                }
            }
            // Normal completion returns the full list; DSViewException from the exchange is logged
            // and rethrown.
            return ar;	
        }
        catch (DSViewException e)
        {
            e.printStackTrace ();
            throw e;
        }
        catch (Exception e)
        {
            // Other exceptions, such as a cast failure on an unexpected row, are printed and the
            // list built so far is returned instead of an error.
            e.printStackTrace ();
        }

        return ar;
    }

	/**
	 * This method configures which traps need to be emitted by the
	 * appliance.
	 * @param controllerMap Key/value pairs containing information about
	 * the appliance
	 * @param trapConfigList A list of hashmaps of key/value pairs containing 
	 * information about the state change desired for a trap
	 * @throws DSViewException
	 */
	public void configureTraps( Map controllerMap,
								List trapConfigList)
								throws DSViewException
	{
		

        try
        {

            // The current destinations of every event are read first, so each requested state can
            // be compared with what the appliance already has.
            HashMap eventsConfTable = getEventsConfiguration (controllerMap);   

            AvTransFacade avtf = AvTransFacade.getInstance ();
            // The version check costs an extra exchange and decides between a batched edit and one
            // save per event.
            boolean isMultieditSupport = isApplSupportMultiedit (controllerMap);
            if (isMultieditSupport)
            {

                List enableTrapList = new ArrayList();
                List disableTrapList = new ArrayList();

                // loop through traps that's sent to enable and disable and sort them based on
                // enable and disable
                for (int i = 0; i < trapConfigList.size (); i++)
                {  				
                    // Each entry is cast to HashMap and identified by AvctTrapConfigUniqueId, the
                    // event id given out by getConfigurableTraps.
                    HashMap trapConfig = (HashMap) trapConfigList.get (i);

                    String event_id = (String) trapConfig.get ("AvctTrapConfigUniqueId");
                    String trap_config_original_state = (String) eventsConfTable.get (event_id+".trap");
                    String trap_config_state = (String) trapConfig.get ("AvctTrapConfigState");

                    // only traps in the appliance's events table whose requested state differs from the current one are changed
                    if (trap_config_state != null && trap_config_original_state != null &&
                        (trap_config_state.compareTo ("AvctTrapConfigStateEnabled") != 0 || 
                         trap_config_original_state.compareToIgnoreCase ("tick.yes") != 0) &&
                        (trap_config_state.compareTo ("AvctTrapConfigStateDisabled") != 0 || 
                         trap_config_original_state.compareToIgnoreCase ("tick.no") != 0))
                    {

                        if (trap_config_state.compareTo ("AvctTrapConfigStateEnabled") == 0)
                            enableTrapList.add (event_id);
                        else disableTrapList.add (event_id);                    
                    }			
                }

                Map paths = new HashMap();
                // Both batches post to the same multi-event edit path.
                paths.put ("path", "units.event_notification.events.multievent_edit");

                // enable traps on the appliance
                if (enableTrapList.size () > 0)
                {
                    // At most two saves are made, one enabling and one disabling the collected
                    // events; an empty list sends nothing.
                    Map payload = generatePayload (true, enableTrapList);
                    avtf.exchangeDocument (controllerMap, paths, "save", payload, 60000, new HashMap());
                }

                // disable traps on the appliance
                if (disableTrapList.size () > 0)
                {
                    Map payload = generatePayload (false, disableTrapList);
                    avtf.exchangeDocument (controllerMap, paths, "save", payload, 60000, new HashMap());
                }

            }        
            else
            {
                //loop through the entire trapConfigList one at a time and update one trap at a time			
                for (int i = 0; i < trapConfigList.size (); i++)
                {  				
                    // Older appliances are updated one event at a time under the events.settings
                    // path, with the event id as path variable.
                    HashMap trapConfig = (HashMap) trapConfigList.get (i);

                    String event_id = (String) trapConfig.get ("AvctTrapConfigUniqueId");
                    String trap_config_original_state = (String) eventsConfTable.get (event_id+".trap");
                    String trap_config_state = (String) trapConfig.get ("AvctTrapConfigState");

                    // only traps in the appliance's events table whose requested state differs from the current one are changed
                    if (trap_config_state != null && trap_config_original_state != null &&
                        (trap_config_state.compareTo ("AvctTrapConfigStateEnabled") != 0 || 
                         trap_config_original_state.compareToIgnoreCase ("tick.yes") != 0) &&
                        (trap_config_state.compareTo ("AvctTrapConfigStateDisabled") != 0 || 
                         trap_config_original_state.compareToIgnoreCase ("tick.no") != 0))
                    {
                        // The other four destinations are read back so the save can restate them
                        // along with the changed trap setting.
                        String syslog_config_original_state = (String) eventsConfTable.get (event_id+".syslog");
                        String dsview_config_original_state = (String) eventsConfTable.get (event_id+".dsview");
                        String email_config_original_state = (String) eventsConfTable.get (event_id+".email");
                        String sms_config_original_state = (String) eventsConfTable.get (event_id+".sms");		      

                        Map paths = new HashMap();
                        List keyValues = new ArrayList();
                        keyValues.add (event_id);
                        paths.put ("pathvar", keyValues);
                        paths.put ("path", "events.settings");
                        Map payload = new HashMap();

                        // Only the trap flag follows the request; the other flags keep the
                        // appliance's current state, "tick.no" mapping to "false" and any other
                        // value to "true".
                        payload.put ("sendSnmpTrap", (trap_config_state.compareToIgnoreCase ("AvctTrapConfigStateEnabled")==0)?"true":"false");
                        payload.put ("sendSyslog",   (syslog_config_original_state.compareToIgnoreCase ("tick.no")==0)?"false":"true");
                        payload.put ("sendToDsview", (dsview_config_original_state.compareToIgnoreCase ("tick.no")==0)?"false":"true");
                        payload.put ("sendEmail",    (email_config_original_state.compareToIgnoreCase ("tick.no")==0)?"false":"true");
                        payload.put ("sendSms",      (sms_config_original_state.compareToIgnoreCase ("tick.no")==0)?"false":"true");

                        // One save per changed event; a failure midway leaves earlier events
                        // already saved.
                        avtf.exchangeDocument (controllerMap, paths, "save", payload, 60000, new HashMap());

                    }		
                }             
            }
        }
        catch (DSViewException e)
        {
            // DSViewException is rethrown as is, while any other exception is wrapped with a fixed
            // message, so callers only see DSViewException.
            e.printStackTrace ();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            throw new DSViewException ("Unable to configure traps", e);
        }
    }

	/**
	 * Flattens the events table into keys of the form event id plus a destination suffix: row
	 * index 2 is the trap column, 3 syslog, 4 dsview, 5 email and 6 SMS.
	 */
	private HashMap getEventsConfiguration(Map controllerMap)
                                            throws DSViewException
	{
		HashMap eventsConfTable = new HashMap ();
		AvTransFacade avtf = AvTransFacade.getInstance ();
		Map rspMap = avtf.exchangeDocument (controllerMap, "events", "get", 60000);
		HashMap eventsTable = (HashMap) rspMap.get ("eventsTable");

		Set<String> set = eventsTable.keySet ();
		Iterator<String> itr = set.iterator ();

		while (itr.hasNext ())
		{
			String row_id = itr.next ();
			if (row_id != null)
			{
				// The "com.valtarex.hidden" row carries form metadata rather than an event, so it
				// is skipped; the comparison ignores case.
				if (row_id.compareToIgnoreCase ("com.valtarex.hidden") != 0)
				{
					ArrayList eventRow = (ArrayList) eventsTable.get (row_id);
					String event_id = (String) eventRow.get (0);
					// Each row needs at least seven elements; a shorter row throws
					// IndexOutOfBoundsException from the list.
					String destination_trap = (String) eventRow.get (2);
					String destination_syslog = (String) eventRow.get (3);
					String destination_dsview = (String) eventRow.get (4);
					String destination_email = (String) eventRow.get (5);
					String destination_sms = (String) eventRow.get (6);

					eventsConfTable.put (event_id+".syslog", destination_syslog);
					// For example a row whose id is "12" with "tick.yes" at index 2 yields the
					// entry "12.trap" -> "tick.yes".
					eventsConfTable.put (event_id+".trap", destination_trap);
					eventsConfTable.put (event_id+".sms", destination_sms);
					eventsConfTable.put (event_id+".email", destination_email);
					eventsConfTable.put (event_id+".dsview", destination_dsview);
				}
			}

		}

		return eventsConfTable;
	}

	/**
	 * Builds the multi-event edit payload: hidden parameters "state_var" (the setting names),
	 * "state_val" (their values) and "multi_event" (the event ids to change).
	 */
    private Map generatePayload(boolean enableTrapSetting, List eventsList)
    {
        // With an empty events list the returned map is empty; both callers only call this with at
        // least one event.
        Map payload = new HashMap();
        List hiddenList = new ArrayList();

        Element parameter = new Element ("parameter");   
        parameter.setAttribute ("structure", "hidden");

        Element value;

        // The five setting names are added in a fixed order that the state_val values below must
        // follow position by position.
        Element param_state_var = new Element ("parameter");
        param_state_var.setAttribute ("structure", "hidden");
        param_state_var.setAttribute ("id", "state_var");

        value = new Element ("value");
        value.addContent ("multisendSyslog");
        param_state_var.addContent (value);

        value = new Element ("value");
        value.addContent ("multisendSnmpTrap");
        param_state_var.addContent (value);

        value = new Element ("value");
        value.addContent ("multisendSms");
        param_state_var.addContent (value);

        value = new Element ("value");
        value.addContent ("multisendEmail");
        param_state_var.addContent (value);

        value = new Element ("value");
        value.addContent ("multisendToDsview");
        param_state_var.addContent (value);

        Element param_state_val = new Element ("parameter");
        param_state_val.setAttribute ("structure", "hidden");
        param_state_val.setAttribute ("id", "state_val");

        // Values match the names above by position: syslog false, SNMP trap false when enabling
        // and true when disabling, then SMS, email and dsview false.
        value = new Element ("value");
        value.addContent ("false");
        param_state_val.addContent (value);

        value = new Element ("value");
        if (enableTrapSetting)
        {
            value.addContent ("false");
        }
        else
        {
            value.addContent ("true");
        }
        param_state_val.addContent (value);

        value = new Element ("value");
        value.addContent ("false");
        param_state_val.addContent (value);

        value = new Element ("value");
        value.addContent ("false");
        param_state_val.addContent (value);

        value = new Element ("value");
        value.addContent ("false");
        param_state_val.addContent (value);


        Element param_multievents = new Element ("parameter");
        param_multievents.setAttribute ("structure", "hidden");
        param_multievents.setAttribute ("id", "multi_event");

        // The multi_event parameter gets one value element per event id, in list order.
        if (eventsList.size () > 0)
        {
            for (int i = 0 ; i < eventsList.size () ; i ++)
            {
                value = new Element ("value");
                value.addContent ((String) eventsList.get (i));
                param_multievents.addContent (value);
            }

            // The three hidden parameters are attached in the order names, values, events.
            hiddenList.add (param_state_var);
            hiddenList.add (param_state_val);
            hiddenList.add (param_multievents);

            // The hidden parameters go under the same "com.valtarex.hidden" key that is skipped
            // when the events table is read.
            payload.put ("com.valtarex.hidden", hiddenList);
            if (enableTrapSetting)
            {
                // Alongside the hidden parameters the plain form fields are also set: the SNMP
                // trap field follows the requested direction and the other four are "false".
                payload.put ("multisendSnmpTrap", "true");
            }
            else payload.put ("multisendSnmpTrap", "false");
            payload.put ("multisendSyslog", "false");
            payload.put ("multisendToDsview", "false");
            payload.put ("multisendEmail", "false");
            payload.put ("multisendSms", "false");
        }
        return payload;
    }

	private boolean isApplSupportMultiedit(Map controllerMap)
                                            throws DSViewException
	{

		boolean isMultieditSupport = true;
		AvTransFacade avtf = AvTransFacade.getInstance ();
		Map rspMap = avtf.exchangeDocument (controllerMap, "dsview.addUnit", "get", 60000);
		String appVersion = (String) rspMap.get ("applianceVersion");

		// When the response carries no version, multi-event editing is assumed to be supported.
		if (appVersion != null)
		{
			// Relies on compareVersion returning a negative number when the first version is lower
			// than the second.
			if (Utils.compareVersion (appVersion, "2.0.0.0") < 0)
			{
				isMultieditSupport = false;
			}				
		}

		return isMultieditSupport;

	}
}
