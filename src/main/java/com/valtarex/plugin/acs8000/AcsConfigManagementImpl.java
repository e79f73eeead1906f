/*
 * Connects DSView to one appliance model for discovery, configuration and file transfer. It
 * discovers a unit and turns its serial and power connections into nested connection maps; it can
 * also discover a whole IPv6 range through AIDP on a thread pool. It answers indicator and version
 * queries, pushes connection names, runs the certificate enroll and de-enroll hooks, and moves
 * configuration backups, templates, firmware and PKCS12 files. Requests go through
 * AvTransFacade.exchangeDocument, ParserGateway.actionOnFields or ApplianceSession file transfers,
 * and getResponse can answer from a canned response file instead. configureAllPorts sets the
 * RedoDiscovery flag, and the next getData call clears it and schedules a delayed topology resync.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.plugin.common.AidpException;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.BaseConfigManagement;
import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.NmmServerPropertiesHandler;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.controller.ParserGateway;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.controller.controllers.SerialPowerController;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.CommonUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.DiscoveryHelper;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.PropertiesUtil;
import com.valtarex.plugin.utils.DebugUtils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.AvTransProcessor;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Resource files are set and the instance is registered with StandardController in the
 * constructor, so the constructor must run before any discovery or file operation.
 */
public class AcsConfigManagementImpl extends BaseConfigManagement {

    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Default DSView-side SSH port, used by pushEnrollmentConfiguration when the DSView server map
     * has no AvctSshPort entry.
     */
    private static final String DSVIEW_SSH_PORT = "4122";
    /**
     * Default DSView-side syslog port, used by pushEnrollmentConfiguration when the DSView server
     * map has no AvctSyslogPort entry.
     */
    private static final String DSVIEW_SYSLOG_PORT = "4514";
    private AcsAddOn m_acsNmmAddOn;
    /**
     * Looked up again on every topology resync, in pushConfigurationFile and postEnrollUpdage,
     * just before updateTopology is called.
     */
    private DSViewInterface dsviewInterface = null;
    private RepositoryService repositoryService = null;
    /**
     * Set to true by configureAllPorts when all ports are enabled. The next getData call reads it,
     * clears it and schedules one delayed topology resync.
     */
    private boolean RedoDiscovery = false;
    private static final String TRACE_CONTEXT = "AcsConfigManagementImpl";
    /**
     * Placeholder for fields of a parsed name entry that do not apply to it, such as the outlet of
     * a serial port.
     */
    private static final String DONT_CARE = "x";

    /**
     * Wraps the single-address discovery of one appliance as a Callable, so that discoveryByRange
     * can run many of them in parallel on its thread pool.
     */
    private class DiscoveryCaller implements Callable<Map> {
        private Map map;
        public DiscoveryCaller(Map map) {
            this.map = map;
        }

        @Override
        public Map call() throws DSViewException {
            // Each call gets its own fresh info map, so tasks running in parallel never share info
            // state.
            Map info = new HashMap();
            List subDiscovery = discovery(map,info);
            // A skipped entity comes back as an empty list, and this returns null for it;
            // discoveryByRange drops null results. Only the first unit map is returned, and any
            // extra ones are just logged.
            if(subDiscovery != null && !subDiscovery.isEmpty()) {
                Map ret = (Map)subDiscovery.get(0);
                if(subDiscovery.size() > 1) {
                    logger.warning("returned discovery map contains more then one element");
                }
                return ret;
            }
            return null;
        }
    }

    /**
     * Registers this instance with StandardController and sets the resource locations. All of them
     * are relative to resourcePath; for example, "com/valtarex/plugin/acs8000/res/acs.properties".
     */
    public AcsConfigManagementImpl(AcsAddOn myFirstAddOn) {
        m_acsNmmAddOn = myFirstAddOn;
        String resourcePath = "com/valtarex/plugin/acs8000/res/";
        // Registers this instance and sets three resource locations through static calls. The
        // resource path is a classpath-style prefix joined to each file name.
        StandardController.setBaseConfiguration(this);
        NMMProperties.setResourceFileName(resourcePath+"acs.properties");
        PropertiesUtil.setResourceFileName(resourcePath+"dsviewmetadata.properties");
        CommonUtil.setResourcePath(resourcePath);
    }

    private AvTransProcessor getAvTransProcessor() {
        return AvTransProcessor.getInstance("avtrans");
    }

    /**
     * Gets a List Map which is returned to the NMM framework.
     *
     * @param entityMap containing only the parameters AvctClassification and AvctAdress.
     *        The value of the parameter AvctClassification shall be avctUnit.
     * @return List Map containing the data requested. Cannot return null.
     *
     * Example of resultset data returned by the discovery function
     *     entityList[0]
     *         AvctClassification=avctUnit
     *         AvctType=avctUnitM2X4
     *         AvctAddress=192.168.1.59
     *         AvctName=Unit #1 in subnet 192.168.1.59
     *         AvctDescription=Discovered from NMM plugin
     *         AvctSerialNumber=x
     *         AvctPartNumber=x
     *         AvctMacAddress=x
     *         AvctZConnections[]=avctConnection
     *         AvctZConnections[0]
     *             AvctClassification=avctTarget
     *             AvctName=SlkServer
     *             AvctType=avctServer
     *             AvctIsDefaultName=yes
     *         AvctAEndPort=1
     *         AvctZEndPort=2
     */
    @Override
    public List discovery(Map entityMap, Map info) throws DSViewException {
        logger.info("AcsConfigManagement: discovery called");

        String[] supportedModels = null;
        //Grab supported models from properties
        try {
            // The "models" property is a comma-separated list of model names. A property read
            // failure becomes a DSViewException, so callers see a single exception type.
            supportedModels = NMMProperties.getInstance().getProperty("models").split(",");
        } catch (ApplicationException ex) {
            throw new DSViewException("AIDP request failed", ex);
        }

        //If entity does not support discovery, then skip it
        DiscoveryHelper dh = new DiscoveryHelper();
        // preDiscovery decides whether this entity belongs to a supported model. It receives the
        // same info map that createList later reads the appliance IP from.
        boolean skipDiscovery = dh.preDiscovery(entityMap,supportedModels,info);

        // A skipped entity yields an empty list rather than null, which keeps the javadoc promise
        // that the result is never null.
        if (skipDiscovery){
            return new LinkedList();
        }else{
            return createList(entityMap,info);
        }
    }
    
    private List createList(Map entityMap, Map info) throws DSViewException{

        // Always returns a list with exactly one unit map, built from the discovery response plus
        // the resolved appliance address.
        List list = new ArrayList();
        Map map = new HashMap();
        Map returnedMap = new HashMap();
        // Depending on avtrans.fromAppliance, the response is read from Discovery_resp.xml or
        // fetched live from dsview.discovery with a 60 second timeout.
        returnedMap = getResponse("Discovery_resp.xml",entityMap,"dsview.discovery","get",60000);
        map.put("AvctClassification", returnedMap.get("AvctClassification"));
        // An IP placed in info under com.valtarex.gsp.model.ip takes priority. Only when it is
        // absent is the entity's own AvctAddress used.
        String applianceIp = (String) info.get("com.valtarex.gsp.model.ip");
        if (applianceIp == null){
            applianceIp = (String) entityMap.get("AvctAddress");
        }
        map.put("AvctAddress",applianceIp);
        map.put("AvctName",returnedMap.get("AvctName"));
        map.put("AvctType", returnedMap.get("AvctType"));
        map.put("AvctPartNumber", returnedMap.get("AvctPartNumber"));
        map.put("AvctSerialNumber", returnedMap.get("AvctSerialNumber"));
        map.put("AvctDescription", returnedMap.get("AvctDescription"));
        // The MAC address is copied only when it is a non-empty string, so an empty value leaves
        // the key out of the map instead of storing "".
        if (returnedMap.get("AvctMacAddress") != null && returnedMap.get("AvctMacAddress").toString().length() > 0){
            map.put("AvctMacAddress", returnedMap.get("AvctMacAddress"));
        }
        // Raw connection data is rebuilt into DSView connection maps through
        // getConnectionInformation, which recurses through cascaded devices. Without
        // AvctZConnections the unit has no connection key at all.
        if(returnedMap.get("AvctZConnections") != null){
            map.put("AvctZConnections", getConnectionInformation((List)returnedMap.get("AvctZConnections")));
        }
        // Extended properties are passed through as returned and may be null. The next line adds
        // configurationPort "3502" to the map's in-memory extended properties.
        map.put("AvctExtendedProperties", (Map) returnedMap.get("AvctExtendedProperties"));
        ExtendedPropertiesHelper.getInstance().addPropertyInMemory(map, "configurationPort", "3502");
        list.add(map);
        return list;
    }
    
    /**
     * Returns the Z end's portProtocol only when the map is non-null and its portStatus is exactly
     * "enabled".
     */
    private String getPortsProtocol(Map infoMap){
        // Only report the port protocol when portStatus is 'enabled'.
        if ((null != infoMap)
          &&  (infoMap.containsKey("portStatus"))
          && ("enabled".equals((String) infoMap.get("portStatus"))))
        {
            return (String) infoMap.get("portProtocol");
        }
        // A single space, not null or "", is what a serial connection's connectionProtocol
        // property receives when the port is disabled, has no status, or its map is null.
        return " ";
    }
    
    /**
     * Combines a PDU number and an outlet number into one A-end port value, and returns null when
     * either input is null.
     */
    private Integer getAEndPortNumber(Integer pduNumber,Integer outletNumber)
    {
        if ((null !=pduNumber)&&(null!=outletNumber)){
            // For example, PDU 2 and outlet 7 give 2 * 100 + 7 = 207.
            int AEndPortNumber= (pduNumber.intValue()*100)+(outletNumber.intValue());
            logger.fine("Actual AEndPort="+Integer.toString(AEndPortNumber));
            return new Integer(AEndPortNumber);
        }
        return null;
    }
    
/*
  AvctConnection (1+)
      AvctAEndPort (1)
      AvctType (1)
      AvctZEndPort (1)
      AvctAEndLabel (1)
      AvctZEndLabel (1)
      AvctStatus (1)
      AvctIdentifier (0-1)
      AvctZEnd (1)
      AvctZConnections (0+)
 */
    private List getConnectionInformation(List unitConnList) {

        // Converts each raw connection map into a DSView avctConnection map. It calls
        // getTargetInformation on each Z end, and that method calls back here for cascaded
        // devices, so the two methods walk the whole tree level by level.
        List connList = new ArrayList();

        Iterator iter = unitConnList.iterator();
        while (iter.hasNext()) {

            // Each element must be a HashMap, or the cast throws ClassCastException.
            Map conn = (HashMap)(iter.next());

            Map connMap = new HashMap();

            connMap.put("AvctClassification", "avctConnection");

            // AvctAEndPort must already be an Integer in the response when present. It is only
            // kept aside here, because power connections replace it further down.
            Integer aEndPortNumber = (conn.get("AvctAEndPort") != null) ? (Integer) conn.get("AvctAEndPort") : null;

            String aEndLabel = (conn.get("AvctAEndLabel") != null) ? conn.get("AvctAEndLabel").toString() : null;
            connMap.put("AvctAEndLabel", aEndLabel);
            connMap.put("AvctZEndPort", conn.get("AvctZEndPort"));

            String zEndLabel = (conn.get("AvctZEndLabel") != null) ? conn.get("AvctZEndLabel").toString() : null;
            connMap.put("AvctZEndLabel", zEndLabel);
            
            connMap.put("AvctIdentifier", conn.get("AvctIdentifier"));

            // AvctType must be present, since equals is called on it below. Its value decides
            // between serial handling, power renumbering, or a plain copy of the port.
            String connectionType = (String)conn.get("AvctType");
            connMap.put("AvctType", connectionType);

            if (connectionType.equals("avctSerial"))
            {
                // Serial connections get a connectionProtocol extended property taken from their Z
                // end: the port protocol when that port is enabled, otherwise a single space.
                ExtendedPropertiesHelper.getInstance().addPropertyInMemory(connMap, "connectionProtocol", getPortsProtocol((Map)conn.get("AvctZEnd")));
            }

            if (connectionType.equals("avctPower"))
            {
                // power outlets are numbered as pduNumber * 100 + outlet number
                if (conn.containsKey("AvctPduNumber"))
                {
                    Integer pduNumber = Integer.parseInt((String)conn.get("AvctPduNumber"));
                    // With AvctPduNumber "1" and A-end port 5, the stored AvctAEndPort becomes
                    // 105.
                    Integer newOutletNumber = getAEndPortNumber(pduNumber, aEndPortNumber);
                    connMap.put("AvctAEndPort", newOutletNumber);
                    logger.fine("AENDPort="+aEndPortNumber+" pduNumber="+pduNumber.toString());
                    logger.fine("NewOutletNumber="+newOutletNumber.toString());
                }
                
            } else {
                // Non-power connections keep the A-end port number exactly as the response gave
                // it.
                connMap.put("AvctAEndPort", aEndPortNumber);
            }

            connMap.put("AvctStatus", conn.get("AvctStatus"));

            // AvctZEnd is required, because getTargetInformation reads from the map it is given
            // without a null check.
            connMap.put("AvctZEnd", getTargetInformation((Map)(conn.get("AvctZEnd"))));

            connList.add(connMap);
        }

        return connList;
    }
    
    
    /*
    AvctTarget (0-1)
        AvctClassification (1)
        AvctName (1)
        AvctType (0-1)
        Or
        AvctZConnections (0+) ...sub entities
    */
    private Map getTargetInformation(Map conn) {

        // Returns the Z end of one connection. A leaf is returned as it is; an intermediate device
        // is rebuilt with its own child connections converted.
        HashMap target = new HashMap();

        List cascadeconnList = (List)conn.get("AvctZConnections");

        // At the end of the tree, return the target as it was passed in.
        if (cascadeconnList == null)
        {
            // The leaf map is the very object from the response, not a copy, so the result and the
            // response share it.
            return conn;
        }

        // get ports within this child connections node.
        List resultConnList = getConnectionInformation(cascadeconnList);

        // Only classification, name and power status are carried over for an intermediate node.
        // Any other fields of the raw node are not part of the result.
        target.put("AvctClassification", conn.get("AvctClassification"));
        target.put("AvctName", conn.get("AvctName"));
        target.put("AvctPowerStatus", conn.get("AvctPowerStatus"));

        // convert the AvctIsDefaultName string to a boolean
        Object isDefaultName = conn.get("AvctIsDefaultName");
        // The value must be a String. Exactly "yes" maps to Boolean.TRUE, and any other string,
        // such as "no", maps to FALSE. When the key is absent it stays out of the target.
        if (isDefaultName != null){
            String isDefaultNameString = (String) isDefaultName;
            if("yes".equals(isDefaultNameString)){
                target.put("AvctIsDefaultName", Boolean.TRUE);
            }
            else{
                target.put("AvctIsDefaultName", Boolean.FALSE);
            }
        }

        // AvctType and the child list are set only when at least one child connection came back.
        // An empty AvctZConnections list therefore gives a node with no type and no children.
        if (resultConnList.size() > 0) {
            target.put("AvctType", conn.get("AvctType"));
            target.put("AvctZConnections", resultConnList);
        }

        return target;
    }


    /**
     * Returns the topology change indicators of the given entity.
     * <p>
     * For trap entities an empty map is returned. Otherwise the name change and
     * topology change indicators are returned under the class identifier <i>avctRoot</i>.
     * If the indicators are not reachable, an exception is thrown.
     *
     * @return Map containing the indicators for the given entity. Cannot return null.
     */
    public Map getIndicators(Map entityMap) throws DSViewException {
        // Trap entities never reach the appliance. All other entities need the avctRoot section in
        // the indicator response.
        logger.info("AcsConfigManagementImpl.getIndicators() called");

        Map indicatorsMap = new HashMap();
        String classification = (String)entityMap.get("AvctClassification");
        if("avctTrap".equals(classification))
        {
            // For traps AvctSpecificId must be a non-null Integer, because intValue is called on
            // it for the log line.
            Integer eventid = (Integer)entityMap.get("AvctSpecificId");
            logger.info("AcsConfigManagementImpl.getIndicators() returing unit getIndicators for event  " + eventid.intValue());
            return indicatorsMap;
        }
        // Read from GetIndicators_rsp.xml or fetched live from dsview.getIndicators, depending on
        // avtrans.fromAppliance.
        Map returnedMap = getResponse("GetIndicators_rsp.xml",entityMap,"dsview.getIndicators","get",60000);

        Map indicatorRoot = (Map)returnedMap.get("avctRoot");
        // A response without avctRoot is treated as a failure instead of returning an empty
        // indicator map.
        if(indicatorRoot == null){
            DSViewException exp=new DSViewException("Unable to get indicator of topology changes");
            throw exp;
        }
        Map mapSyncInfo = new HashMap();
        // The two keys are copied with their differing case, AvctNameChange and
        // avctTopologyChange, exactly as they appear in the response.
        mapSyncInfo.put("AvctNameChange", indicatorRoot.get("AvctNameChange"));

        mapSyncInfo.put("avctTopologyChange", indicatorRoot.get("avctTopologyChange"));
        indicatorsMap.put("avctRoot",mapSyncInfo);
        return indicatorsMap;
    }


/**
 * Given a map of "connection path to name" mappings, parse them
 * into a list of type, connection, port, outlet, and name.  The
 * mapping from the parsed entries in the list built here, to the
 * list of mangled keys it came from is put in the mangledToOrig
 * map.
 *
 * @param namesMap map of connection path to name
 * @param mangledToOrig (return) map of parsed data to names map
 * @return a list of comma separated strings that consist of connection
 * type, connection id, port, outlet, name, chain number, pdu name
 */
private List parseNamesMap(Map namesMap, Map mangledToOrig)
{
    // Each key is split into '|'-separated parts, and the part after the first '|' must hold at
    // least a port and a type separated by commas. A key with fewer parts throws
    // ArrayIndexOutOfBoundsException.
    List namesList = new ArrayList(namesMap.size());

    Iterator iter = namesMap.keySet().iterator();
    while (iter.hasNext())
    {
        // These start as DONT_CARE for each entry, so no entry takes another one's values.
        String outlet = DONT_CARE;
        String connectionId = DONT_CARE;
        String chainNumber = DONT_CARE;
        // oldPduName is never reassigned here, so the last field of every entry is DONT_CARE.
        String oldPduName = DONT_CARE;

        String nameEntry = (String) iter.next();
        logger.info("nameEntry = ["+nameEntry+"]");
            
        String newName = (String) namesMap.get(nameEntry);

        // For example, the key "a|3,avctSerial,c1" splits into two parts, and its second part
        // gives port "3", type avctSerial and connection id "c1".
        String[] splitOnOr = nameEntry.split("\\|");
            
        String[] work = splitOnOr[1].split(",");
        String port = work[0];
        String type = work[1];

        // A two-part key is a port on the unit itself. Power and Spc types are normalized to
        // avctSpc and then skipped, so they get no entry and no mangledToOrig mapping.
        if (splitOnOr.length == 2)
        {
            if ("avctPower".equals(type))
            {
                type = "avctSpc";
            }
                
            if ("avctSpc".equals(type))
            {
                // names are not pushed for Spc ports
                continue;
            }

            // For a serial port the connection id is the third comma field of the second part,
            // which must be present.
            if ("avctSerial".equals(type))
            {
                connectionId = work[2];
            }
        }

        // A three-part key names an outlet behind a port. Here avctSpc is renamed to avctPower,
        // the opposite of the two-part case. Keys with four or more parts skip both branches and
        // keep DONT_CARE fields.
        if (splitOnOr.length == 3)
        {
            if ("avctSpc".equals(type))
            {
                type = "avctPower";
            }  
            
            if ("avctPower".equals(type))
            {
                // For example, a third part "207,y,4" gives outlet "4", and its first field "207"
                // has three digits, so the chain number is "2". Values shorter than three
                // characters leave the chain number as DONT_CARE.
                work = splitOnOr[2].split(",");
                outlet = work[2];
                logger.info("outlet="+outlet);
                String chainPlusPort = work[0];
                logger.info("chainPlusPort = "+chainPlusPort);
                if (chainPlusPort.length() >= 3) {
                    // the first character of a 3+ digit value is the chain number
                    chainNumber = chainPlusPort.substring(0,1);
                    logger.info("chainNumber = "+chainNumber);
                }
            }

            // In a three-part serial key, work still holds the second part split on commas,
            // because only the power branch reassigns it. The connection id therefore comes from
            // the second part.
            if ("avctSerial".equals(type))
            {
                connectionId = work[2];
            }
        }

        // Example for a serial entry with connection id c1 on port 3:
        // "avctSerial,c1,3,x,newName,x,x".
        String newEntry = type + "," + connectionId + "," + port + "," + outlet + "," + newName + "," + chainNumber + "," + oldPduName;
        // If two keys parse to the same entry, both copies go into the list, but mangledToOrig
        // keeps only the key that was processed last.
        namesList.add(newEntry);
        mangledToOrig.put(newEntry, nameEntry);
    }

    logger.info("namesList = ["+namesList+"]");
    return namesList;
}



    /**
     * Transfer the given connection names to the appliance.
     * The names map contains the names of the connections.
     *
     * Returns a map with the same keys inserted into 'names'.
     * The value of each element is either 'avctSuccess' or 'avctFailed'.
     *
     * @param entityMap Unit entity. Cannot be null.
     * @param namesMap map with connections names. Cannot be null.
     * @return map of connection path to result.
     * @throws DSViewException if something went wrong.
     */
    public Map pushNames(Map entityMap, Map namesMap) throws DSViewException {
        // rspMap stays an empty map when there are no names to push. In that case retList is null,
        // validateNamesMap returns nothing, and every name is later reported as avctSuccess.
        Map retval = new HashMap();
        Map rspMap = new HashMap();
        Map params = new HashMap();
        Map mangledToOrig = new HashMap();

        AvTransFacade facade = AvTransFacade.getInstance();

        logger.info("pushNames entry " + entityMap.get("AvctAddress"));

        String classification = (String)entityMap.get("AvctClassification");
        // AvctClassification must be non-null. Any entity other than a unit returns an empty
        // result without pushing anything or resyncing.
        if (!classification.equals("avctUnit"))
        {
            logger.info("classification ("+classification+") is not UNIT");
            return retval;
        }

        // Only logs the names map, one flattened line per entry, before parsing.
        List l = DebugUtils.flattenMapToList(namesMap);
        for (int i=0;i<l.size();i++)
        {
            String s = (String) l.get(i);
            logger.info("namesMap contains: [" + s + "]");
        }

        // Fills mangledToOrig as a side effect. Spc entries are dropped here, so they are never
        // sent to the appliance.
        List namesList = parseNamesMap(namesMap, mangledToOrig);

        // handle pushing down non-empty list of names...
        if (namesList.size() != 0)
        {
            // The controller builds extra save commands from the parsed entries, and they are
            // appended after the names in the same request.
            SerialPowerController controller = new SerialPowerController();
            List saveList = controller.createPushNameSaveList(namesList);

            if (saveList.size() != 0)
            {
                // save entries have to run after the names, so they go at the end of the list
                namesList.addAll(saveList);
            }

            // The whole list, names followed by save commands, goes out in a single
            // dsview.pushNames exec request with a 60 second timeout.
            params.put("names", namesList);

            rspMap = facade.exchangeDocument(entityMap, "dsview.pushNames", "exec",params,60000);
            
        }

        // resync so the topology shows the names now on the appliance
        Map discoveryMap = StandardController.doDiscovery(entityMap);

        // The resync happens even when nothing was pushed. Its result is only logged here before
        // updateTopology receives it.
        l = DebugUtils.flattenMapToList(discoveryMap);
        for (int i=0;i<l.size();i++)
        {
            String s = (String) l.get(i);
            logger.info("discoveryMap contains: [" + s + "]");
        }

        StandardController.updateTopology(discoveryMap);

        // Results are keyed by the original connection paths, translated back through
        // mangledToOrig.
        retval = validateNamesMap((String)rspMap.get("retList"), mangledToOrig);

        // every entry in namesMap without a reported result is treated as a success
        Iterator iter = namesMap.keySet().iterator();
        // Any key without a reported result is marked avctSuccess. For example, an Spc port name
        // that parseNamesMap skipped is reported as avctSuccess.
        while (iter.hasNext())
        {
            String connPath = (String) iter.next();

            if (retval.get(connPath) == null)
            {
                retval.put(connPath, "avctSuccess");
            }
        }

        l = DebugUtils.flattenMapToList(retval);
        for (int i=0;i<l.size();i++)
        {
            String s = (String) l.get(i);
            logger.info("retval contains: [" + s + "]");
        }

        logger.info("pushNames exit " + entityMap.get("AvctAddress"));

        return retval;
    }



    private Map validateNamesMap(String rspString, Map mangledToOrig)
    {
        // An empty map comes back when rspString is null or when its first line has no '=' part.
        Map pushNameResults = new HashMap();

        if (rspString != null){
            // response lines are separated by ';', each as <parsed entry>=<result>
            String[] rspLines = rspString.split(";");
            for (int i=0;i<rspLines.length;i++)
            {
                // For example, "avctSerial,c1,3,x,web01,x,x=ok" gives that entry as the mangled
                // name and "ok" as the result. Only the first two '='-separated pieces are used.
                String[] rspLine = rspLines[i].split("=");

                // a line without a result ends the parsing
                if (rspLine.length < 2)
                {
                    return pushNameResults;
                }

                String mangledName = rspLine[0];
                // A mangled name that is not in mangledToOrig looks up as null, so its result is
                // stored under a null key.
                String fullName = (String) mangledToOrig.get(mangledName);

                String retVal = rspLine[1];
                // Any result starting with "error" counts as avctFailed, and every other non-empty
                // value counts as avctSuccess.
                if (retVal.startsWith("error") || retVal.isEmpty()){
                    pushNameResults.put(fullName, "avctFailed");
                }else{
                    pushNameResults.put(fullName, "avctSuccess");
                }


            }
        }

        return pushNameResults;
    }

    /**
     * add the dsview ip to the knownHosts file in the unit
     *
     */
    private void addDSViewToKnownHosts(Map applianceMap) throws DSViewException{

        //add dsview ip, dsview pub key and appliance IP to the appliance's knownhosts file
        //this is for secure scp copy, for serial port data capture

            AvTransFacade avtf = AvTransFacade.getInstance();
            // The DSView IP is the local address ApplianceSession reports for this appliance, and
            // the key comes from DSViewHelper. Both are sent together with the appliance's own
            // address.
            ApplianceSession comm = ApplianceSession.getInstance();
            String dsviewIp = comm.getLocalIPAddress(applianceMap);
            String dsviewKey = DSViewHelper.getInstance().generateKnownHostsKey(applianceMap);
            String applianceIp = (String) applianceMap.get("AvctAddress");

            // The three values go to dsview.addToKnownHosts as a save action with a 60 second
            // timeout. The method has no return value, and the exchange's response is not kept.
            Map mapToSend = new HashMap();

            mapToSend.put("dsviewIp", dsviewIp);
            mapToSend.put("dsviewKey", dsviewKey);
            mapToSend.put("applianceIp", applianceIp);

            //entityMap, path, action, payload, timeout
            avtf.exchangeDocument(applianceMap, "dsview.addToKnownHosts", "save", mapToSend,  60000);

    }

    private void removeDSViewFromKnownHosts(String applianceIp, Map entityMap) throws DSViewException{

        //remove the dsview ip from the appliance's knownhosts file
        String dsviewIp = null;

        // Sends only the DSView local IP as a save on dsview.removeFromKnownHosts. The applianceIp
        // parameter is not part of the request.
        String path = "dsview.removeFromKnownHosts";
        List keyValues = new ArrayList();
        Map values = new HashMap();
        ApplianceSession comm = ApplianceSession.getInstance();
        logger.info("comm = ["+comm+"]");
        dsviewIp = comm.getLocalIPAddress(entityMap);
        logger.info("DSView IP is ["+dsviewIp+"]");

        values.put("dsviewIp",dsviewIp);
        ParserGateway.enableStub(false);
        // The returned error map is only logged, so problems reported here do not stop
        // de-enrollment.
        Map errorMap = ParserGateway.actionOnFields(entityMap,path,keyValues,values,"save", new HashMap());
        logger.info("errorMap = ["+errorMap+"]");
    }

    private void configureAllPorts(Map applianceMap, Map configMap) throws DSViewException
    {
        String authenticationTypeField = null;
        String ipAddress = (String) applianceMap.get("AvctAddress");
        String certSize = "2048";

        String enableAllPortsField = (String) configMap.get("enableAllPorts");
        String enablePortAuthenticationField = (String) configMap.get("portAuthentication");

        logger.info("enableAllPorts field = [" + enableAllPortsField + "]");
        logger.info("enablePortAuthentication field = [" + enablePortAuthenticationField + "]");
        logger.info("authenticationType field = [" + configMap.get("authtype") + "]");

        // Only the exact value "on" turns a setting on. A missing value or anything else means
        // off.
        boolean enableAllPorts = "on".equals(enableAllPortsField);
        boolean enablePortAuthentication = "on".equals(enablePortAuthenticationField);

        // discovery has to be redone when the ports are enabled
        if(enableAllPorts){
            RedoDiscovery = true;
        }

        // The authentication type is read only when port authentication is on, and the second
        // request below also requires it to be non-null.
        if (enablePortAuthentication)
        {
            authenticationTypeField = (String) configMap.get("authtype");
        }
        logger.info("ipAddress = "+ipAddress);
        logger.info("enableAllPorts = "+enableAllPorts);
        logger.info("enablePortAuthenticationField = "+enablePortAuthenticationField);
        logger.info("authenticationTypeField = "+authenticationTypeField);

        String path = "dsview.enableAllPorts";
        List keyValues = new ArrayList();
        Map values = new HashMap();
        Map unitMap = new HashMap();
        Map errorMap = new HashMap();

        // Requests are built on a minimal unit map with OID 0, not on applianceMap itself. Only
        // the address and the chosen certificate size come from the caller.
        unitMap.put("AvctAddress",ipAddress);
        unitMap.put("AvctOid", new Long(0));
        unitMap.put("AvctClassification", "avctUnit");
        
        // send the default certificate size along with the request
        if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress) != null ){
                // When DSViewHelper has a cached map for this address, its avctDefaultCert is
                // copied only if it is exactly "1024" or "2048"; otherwise the key is left out.
                // The key size in applianceMap is then not consulted.
                if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).containsKey("avctDefaultCert") ) {
                    if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("1024") ){
                        unitMap.put("avctDefaultCert","1024");
                    } else if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("2048") ) {
                        unitMap.put("avctDefaultCert","2048");
                    }
                }
        } else {
            // try to get the cert size from the applianceMap if it has one.
            try {
                // AvctCertificateKeySize must be an Integer: 2048 becomes "2048". A missing value
                // fails on the cast and lands in the catch, which picks 1024. A value such as 4096
                // leaves avctDefaultCert unset.
                certSize = (((Integer)applianceMap.get("AvctCertificateKeySize")).intValue()) + "";
                if ( certSize.equals("1024") ) {
                    unitMap.put("avctDefaultCert","1024");
                } else if ( certSize.equals("2048") ) {
                    unitMap.put("avctDefaultCert","2048");
                }
            } catch (Exception e) {
                // fall back to 1024
                unitMap.put("avctDefaultCert","1024");
            }
        }

        // With all ports enabled, every port gets the "cas" profile and is enabled. Otherwise the
        // same request is sent with portStatus "doNothing".
        if (enableAllPorts)
        {
            values.put("portProfile","cas");
            values.put("portStatus","enabled");
        }
        else
        {
            values.put("portStatus","doNothing");
        }

        ParserGateway.enableStub(false);
        try{
            // Any failure is only logged, and the error map is never inspected, so the
            // authentication request below runs either way.
            errorMap = ParserGateway.actionOnFields(unitMap,path,keyValues,values,"save", new HashMap());
            logger.info("errorMap = ["+errorMap+"]");
        } catch (Exception ex) {
            logger.info("catch ..errorMap = ["+errorMap+"]");
        }

        if (enablePortAuthentication && (authenticationTypeField != null))
        {
            String path1 = "dsview.setAllPortsAuthentication";
            List keyValues1 = new ArrayList();
            Map values1 = new HashMap();
            Map unitMap1 = new HashMap();
            Map errorMap1 = new HashMap();

            unitMap1.put("AvctAddress",ipAddress);
            unitMap1.put("AvctOid", new Long(0));
            unitMap1.put("AvctClassification", "avctUnit");
            
            // send the default certificate size along with the request
            if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress) != null ){
                    // The certificate size for the second request is chosen by the same rules as
                    // for the first, into its own unit map.
                    if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).containsKey("avctDefaultCert") ) {
                        if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("1024") ){
                            unitMap1.put("avctDefaultCert","1024");
                        } else if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("2048") ) {
                            unitMap1.put("avctDefaultCert","2048");
                        }
                    }
            } else {
                // try to get the cert size from the applianceMap if it has one.
                try {
                    certSize = (((Integer)applianceMap.get("AvctCertificateKeySize")).intValue()) + "";
                    if ( certSize.equals("1024") ) {
                        unitMap1.put("avctDefaultCert","1024");
                    } else if ( certSize.equals("2048") ) {
                        unitMap1.put("avctDefaultCert","2048");
                    }
                } catch (Exception e) {
                    // fall back to 1024
                    unitMap1.put("avctDefaultCert","1024");
                }
            }


            // Port authentication is enabled with the configured type, for example "dsviewlocal"
            // when preCertEnroll supplied the default.
            values1.put("portAuthentication","enabled");
            values1.put("portAuthenticationType",authenticationTypeField);

            ParserGateway.enableStub(false);
            try{
                errorMap1 = ParserGateway.actionOnFields(unitMap1,path1,keyValues1,values1,"save", new HashMap());
                logger.info("errorMap = ["+errorMap1+"]");
            } catch (Exception ex) {
                logger.info("catch ..errorMap = ["+errorMap1+"]");
            }
        }

    }

    // enables the ports, then registers DSView in the appliance's known hosts
    // and pushes the DSView server configuration
    @Override
    protected Object preCertEnroll(Map entityMap, Map configMap) throws DSViewException {
        
        // unitMap carries only the address, OID 0, classification and certificate size, and both
        // appliance requests at the end of the method use it.
        String ipAddress = (String) entityMap.get("AvctAddress");
        String certSize = "2048";
        Map unitMap = new HashMap();
        unitMap.put("AvctAddress",ipAddress);
        unitMap.put("AvctOid", new Long(0));
        unitMap.put("AvctClassification", "avctUnit");
    
        // Defaults fill only missing keys, and they are written into the caller's configMap.
        // Because enableAllPorts defaults to "on", enrolling usually sets RedoDiscovery.
        if (!configMap.containsKey("enableAllPorts")) {
            configMap.put("enableAllPorts","on");
        }
        if (!configMap.containsKey("portAuthentication")) {
            configMap.put("portAuthentication","on");
        }
        if (!configMap.containsKey("authtype")) {
            configMap.put("authtype","dsviewlocal");
        }
        configureAllPorts(entityMap, configMap);

        // send the default certificate size along with the requests
        if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress) != null ){
                // The certificate size is chosen as in configureAllPorts, first from the cached
                // appliance map and otherwise from AvctCertificateKeySize in entityMap.
                if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).containsKey("avctDefaultCert") ) {
                    if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("1024") ){
                        unitMap.put("avctDefaultCert","1024");
                    } else if ( DSViewHelper.getInstance().getFromApplianceMap(ipAddress).get("avctDefaultCert").equals("2048") ) {
                        unitMap.put("avctDefaultCert","2048");
                    }
                }
        } else {
            // try to get the cert size from the entityMap if it has one.
            try {
                certSize = (((Integer)entityMap.get("AvctCertificateKeySize")).intValue()) + "";
                if ( certSize.equals("1024") ) {
                    unitMap.put("avctDefaultCert","1024");
                } else if ( certSize.equals("2048") ) {
                    unitMap.put("avctDefaultCert","2048");
                }
            } catch (Exception e) {
                // fall back to 1024
                unitMap.put("avctDefaultCert","1024");
            }
        }

		try {
			// Known hosts are registered before the server configuration is pushed. An exception
			// from either step is caught and not rethrown, and if the first step fails the second
			// is not attempted.
			addDSViewToKnownHosts(unitMap);
            pushEnrollmentConfiguration(unitMap);
		} catch (Exception e) {
		}
        return null;
    }

    @Override
    protected Map postCertEnroll(Map entityMap, Map configMap, Object context) throws DSViewException {
        // Nothing is done after enrollment; an empty map is returned.
        Map map = new HashMap();
        return map;
    }


    @Override
    protected Object preCertDeEnroll(Map entityMap) throws DSViewException {
        
        //Remove the entry from the appliance map
        String ipAddress = (String) entityMap.get("AvctAddress");
        // The cached appliance entry is removed first. Later certificate-size choices for this
        // address then fall back to the unit's own key size.
        DSViewHelper.getInstance().deleteFromApplianceMap(ipAddress);
        removeDSViewFromKnownHosts(ipAddress,entityMap);



        return null;
    }

    @Override
    protected void postCertDeEnroll(Map entityMap, Object context) throws DSViewException {
    }


    public Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {

        // The result always carries avctFile classification and the requested category. For a
        // configuration backup it also holds the downloaded stream.
        Map fileData = new HashMap();
        InputStream finputStream = null;
        boolean isConfig = false;
        boolean isUserConfig = false;
        boolean isTemplate = false;

        logger.info("pullFile from " + controllerMap.get("AvctAddress"));

        fileData.put("AvctClassification", "avctFile");

        // At most one of the three category flags can be true, since each compares the same
        // AvctFileCategory value to a different string.
        isConfig = "avctConfig".equals(fileMap.get("AvctFileCategory"));
        isUserConfig = "avctUserConfig".equals(fileMap.get("AvctFileCategory"));
        isTemplate = "avctConfigTemplate".equals(fileMap.get("AvctFileCategory"));

        if (isUserConfig == true) {	//user config is not implemented
            logger.info("user config - not supported");
            throw new DSViewException("user config not supported");
        }

        if (isConfig){

			Map params = new HashMap();
			AvTransFacade facade = AvTransFacade.getInstance();
			// The appliance saves its configuration under a file name such as
			// configFile-<random>.tgz, and the same name is then downloaded and removed.
			String rndName = com.valtarex.plugin.common.utils.Utils.generateRandomFilename(10,10);
			String filename = "configFile-"+rndName+".tgz";
			params.put("localFilename", filename);
			logger.info("specifiying ["+filename+"] as the filename");
			params.put("AvctAddress", controllerMap.get("AvctAddress"));
			// Order matters: save creates the file, the download reads it with a 180 second
			// timeout, and removeconf deletes it. A failed download throws before removeconf is
			// sent.
			facade.exchangeDocument(controllerMap, "dsview.backupRestore_saveconf","exec",params,60000);
			try {
				ApplianceSession comm = ApplianceSession.getInstance();
				finputStream = comm.downloadFile(controllerMap, filename,
						ApplianceCommunicationInterface.FileType.CONFIGURATION_BACKUP,
						180000);
			} catch (IOException e) {
				logger.log(java.util.logging.Level.SEVERE,
						"error loading appliance config file ", e);
				throw new DSViewException(
						" error loading appliance config file", e);
			} catch (TimeoutException toe) {
				logger.log(java.util.logging.Level.SEVERE,
						"Timeout error loading appliance config file ", toe);
				throw new DSViewException(
						" error loading appliance config file", toe);
			}
			facade.exchangeDocument(controllerMap,"dsview.backupRestore_removeconf", "exec", params, 60000);


			// isConfig is always true inside this branch, so AvctFileType is always "AcsConfig"
			// here.
			fileData.put("AvctFileType", isConfig?"AcsConfig":"AcsUserConfig");
        }

        else if (isTemplate == true) {
        	// Templates return the template response directly, with the category added by
        	// getConfigurationTemplate.
        	return getConfigurationTemplate(controllerMap, targetMap, fileMap);
        }

		else {
      		// Any other category falls through and returns a map with a null input stream.
      		logger.info("unknown case - neither config nor user config!");
		}

		fileData.put("AvctFileDataInputstream", finputStream);
        fileData.put("AvctFileCategory", (String)fileMap.get("AvctFileCategory"));
        return fileData;
    }

    public Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {

        logger.info("pushFile to " + controllerMap.get("AvctAddress"));

        Map returnMap = new HashMap();
        // Set when the firmware file type is avctCycladesPM. It selects the PDU paths, the random
        // file name suffix and the package-to-binary conversion.
        Boolean is_cyclades_pm = false;

        List l = DebugUtils.flattenMapToList(targetMap);
        for (int i=0;i<l.size();i++)
        {
            String s = (String) l.get(i);
            logger.info("targetMap contains: [" + s + "]");
        }

        // Template pushes may first move certificates, then check that the appliance answers,
        // before the template is applied.
        if("avctConfigTemplate".equals(fileMap.get("AvctFileCategory"))){
            if ("avctFilePushReasonReplacement".equals(fileMap.get("AvctFilePushReason"))){

                DSViewHelper dsvh = DSViewHelper.getInstance();

                // push the certificate of the replaced unit into the new unit
                Map replacedUnitMap = dsvh.getDatabaseUnitMapByOid(controllerMap);
                // Certificates are moved only when the database still has a unit for this OID and
                // that unit's certificate differs from the global appliance certificate.
                if (replacedUnitMap != null)
                {
                    X509Certificate cert = (X509Certificate) replacedUnitMap.get("AvctUnitCertificate");

                    if (!dsvh.getApplianceGlobalCertificate().equals(cert))
                    {
                        PrivateKey key = (PrivateKey) replacedUnitMap.get("AvctUnitCertificatePrivateKey");

                        // The replaced unit's certificate and OID are attached to controllerMap
                        // before that certificate and key are set in the appliance. The 5 second
                        // pause follows the certificate change.
                        dsvh.addCertificateAndOid(controllerMap, replacedUnitMap);

                        dsvh.setCertificatesInAppliance(controllerMap, cert, key);

                            try{Thread.sleep(5000);}
                            catch (java.lang.InterruptedException iex){
                                logger.log(java.util.logging.Level.FINEST,"error in sleep",iex);}

                    }
                }

		        // Replacement also re-registers DSView in known hosts and pushes the server
		        // configuration, as enrollment does.
		        addDSViewToKnownHosts(controllerMap);
                pushEnrollmentConfiguration(controllerMap);
            }else{
                // load the certificate from the database for an already known unit
                if ( "avctFilePushReasonProvisioning".equals(fileMap.get("AvctFilePushReason")) &&
                     ((Long)controllerMap.get("AvctOid")).longValue() != 0  &&
                     ((X509Certificate)controllerMap.get("AvctUnitCertificate")) == null )
                {
                    DSViewHelper dsvh = DSViewHelper.getInstance();

                    dsvh.addCertificateAndOid(controllerMap, null);
                }
            }
            
            AvTransFacade avtf = AvTransFacade.getInstance();

            // check that the appliance is up and running again before pushing the template
            Map rspMap = avtf.exchangeDocument(controllerMap, "dsview.appliance_firmware_prepareToUpload", "get",60000);
            // The prepare-to-upload check must answer "yes" before the template goes out,
            // otherwise the push fails.
            String response = (String)rspMap.get("response");
            if (!"yes".equals(response)) {
                throw new DSViewException(" Appliance did not respond after setting new certificate.");
            }

            return pushConfigurationTemplate(controllerMap, targetMap, fileMap);
        }else{
            // Configuration and user configuration share one method and differ only by the
            // userOnly flag. PKCS12 files have their own path, and every other category falls
            // through to the firmware code below.
            if ("avctConfig".equals(fileMap.get("AvctFileCategory"))){
                return pushConfigurationFile(controllerMap, targetMap, fileMap,false);
            }else{
                if ("avctUserConfig".equals(fileMap.get("AvctFileCategory"))){
                    return pushConfigurationFile(controllerMap, targetMap, fileMap,true);
                }else{
                   if ("avctPKCS12".equals(fileMap.get("AvctFileCategory"))){
                    return pushPKCS12File(controllerMap, targetMap, fileMap);
                }
            }
        }
        }

        Map params = new HashMap();
        // AvctFileCategory must be non-null here. Only "avctFirmware" (any letter case) passes on
        // to the upload.
        String fCategory = fileMap.get("AvctFileCategory").toString();
        
        if (!"avctFirmware".equalsIgnoreCase(fCategory)) {
            throw new DSViewException("not firmware and not configuration!");
        }


        InputStream is = (InputStream) fileMap.get("AvctFileDataInputstream");

        String prepareToUploadPath;
        String cancelPath;
        String installPath;
        String filename;

        // For PDU firmware, the PDU index comes from the AvctIdentifier of the first A connection
        // in targetMap. A missing list, entry or identifier rejects the upload.
        if ("avctCycladesPM".equals(fileMap.get("AvctFileType"))) {
            // PDU firmware: the PDU index from the targetMap is passed along with the request
            ArrayList Aconnections = (ArrayList) targetMap.get("AvctAConnections");
            if (Aconnections == null){
                throw new DSViewException(" Cannot get list of PDU connections   Upload request failed. ");
            }
            HashMap unitA = (HashMap) Aconnections.get(0);
            if (unitA == null){
                throw new DSViewException(" Cannot access PDU   Upload request failed. ");
            }
            String pduIndex = (String) unitA.get("AvctIdentifier");
            if (pduIndex == null){
                throw new DSViewException(" Cannot get PDU identifier    Upload request failed. ");
            }
            
            logger.fine("got pduIndex = ["+pduIndex+"] from the targetMap");

            params.put("pduIndex",pduIndex);

            prepareToUploadPath = "dsview.pdu_firmware_prepareToUpload";
            cancelPath = "dsview.pdu_firmware_cancel";
            installPath = "dsview.pdu_firmware_install";
            filename = "pduImage-";

            is_cyclades_pm = true;

        }else{
            // regular appliance upgrade image...

            prepareToUploadPath = "dsview.appliance_firmware_prepareToUpload";
            cancelPath = "dsview.appliance_firmware_cancel";
            installPath = "dsview.appliance_firmware_install";
            // Appliance images always use the fixed name "avoImage". Only PDU images get a random
            // suffix, as in pduImage-<random>.
            filename = "avoImage";

        }

        String rndName;
        // only PDU images get a random suffix
        if (is_cyclades_pm){
            rndName = com.valtarex.plugin.common.utils.Utils.generateRandomFilename(10,10);
        } else {
            rndName = "";
        }
        filename = filename+rndName;

        params.put("localFilename", filename);
        logger.fine("specifiying ["+filename+"] as the filename");



		Map entityMap = controllerMap;
		AvTransFacade avtf = AvTransFacade.getInstance();
		// The prepare-to-upload request acts as a lock check. Any answer other than "yes" rejects
		// the upload before any data is sent.
		Map rspMap = avtf.exchangeDocument(entityMap, prepareToUploadPath, "get",60000);
		String response = (String) rspMap.get("response");

		logger.info("response = ["+response+"]");

		if (!"yes".equals(response)) {
			logger.info("couldn't get semaphore to upload file");
			throw new DSViewException(" File locked in appliance.   Upload request denied. ");
		}

		try {
			ApplianceSession comm = ApplianceSession.getInstance();
			// PDU firmware packages are converted to the binary image before upload
            if (is_cyclades_pm){
				is = com.valtarex.plugin.common.firmware.PduFirmware.convertPkgToBin(is);
			}
			logger.fine("calling comm.uploadFile()...");
			// The upload has a 600 second timeout. On an IO error or a timeout, the matching
			// cancel path is sent before the exception is rethrown.
			comm.uploadFile(controllerMap, filename, ApplianceCommunicationInterface.FileType.FIRMWARE, is, 600000);
			logger.fine("... comm.uploadFile() complete");
		} catch (IOException e) {
			logger.log(java.util.logging.Level.SEVERE,
					"IO Error uploading file ", e);
			getResponse(null,controllerMap,cancelPath,"exec",60000);
			throw new DSViewException(" Exception in Firmware Upgrade ", e);
		} catch (TimeoutException toe) {
			logger.log(java.util.logging.Level.SEVERE,
					"Timeout while pushing file ", toe);
			getResponse(null,controllerMap,cancelPath,"exec",60000);
			throw new DSViewException(" Exception in Firmware Upgrade ", toe);
		}

        Map entityMap1 = controllerMap;
        AvTransFacade avtf1 = AvTransFacade.getInstance();

logger.fine("about to exchangeDoc -- install");

        // Installing sends localFilename, and pduIndex for PDU images, with a 500 second timeout.
        Map rspMap1 = avtf1.exchangeDocument(entityMap1, installPath, "exec",params,500000);

logger.fine("exchangeDoc complete -- install");

        String reboot = (String) rspMap1.get("reboot");
        // Only the exact value "yes" sets AvctReboot to true.
        if ("yes".equals(reboot))
        {
            returnMap.put("AvctReboot", new Boolean(true));
        }
		else
        {
            returnMap.put("AvctReboot", new Boolean(false));
        }

        String upgrade_error = (String) rspMap1.get("upgrade_error");
        if (upgrade_error == null)
        {
                logger.info("upgrade_error is null");
        }
        else
        {
                logger.info("upgrade_error = ["+upgrade_error+"]");
        }
        // A non-empty upgrade_error throws even though the reboot flag was already set, so the
        // caller never receives returnMap in that case.
        if ((upgrade_error != null) && (!"".equals(upgrade_error)))
        {
            throw new DSViewException("error upgrading firmware");
        }

        returnMap.put("AvctClassification", "avctFileOperation");
        return returnMap;
    }

    private void uploadAndRestoreConfig(Map controllerMap, Map targetMap, Map fileMap, boolean userOnly) throws DSViewException{

		AvTransFacade avtf = AvTransFacade.getInstance();
        Map params = new HashMap();
        logger.info("restoreConfiguration()");

        // A user-only restore is rejected before anything is uploaded.
        if (userOnly == true) {
            // not implemented...
            logger.info( "user configuration not supported");
			throw new DSViewException("user config not supported");
        }
		InputStream is = (InputStream) fileMap.get("AvctFileDataInputstream");
		String rndName = com.valtarex.plugin.common.utils.Utils.generateRandomFilename(10,10);
		String filename = "configFile-"+rndName+".tgz";
		logger.info("specifiying ["+filename+"] as the filename");
		try {
			ApplianceSession comm = ApplianceSession.getInstance();
			// The backup is uploaded under a random configFile-<random>.tgz name with a 60 second
			// timeout. The same name is then passed to restoreconf and removeconf, in that order.
			comm.uploadFile(controllerMap, filename, ApplianceCommunicationInterface.FileType.CONFIGURATION_BACKUP, is, 60000);
        } catch (IOException e) {
            logger.log(java.util.logging.Level.SEVERE, "IO Error uploading file ", e);
			throw new DSViewException("IO Error uploading file", e);
        } catch (TimeoutException e) {
            logger.log(java.util.logging.Level.SEVERE,"Timeout while uploading file ", e);
			throw new DSViewException("Timeout uploading file ", e);
        }

        params.put("localFilename", filename);
		params.put("AvctAddress", controllerMap.get("AvctAddress"));

        logger.info("about to exchangeDoc");
        avtf.exchangeDocument(controllerMap, "dsview.backupRestore_restoreconf","exec",params,60000);
        logger.info("exchangeDoc complete");
		logger.info("about to exchangeDoc");
        avtf.exchangeDocument(controllerMap, "dsview.backupRestore_removeconf", "exec", params, 60000);
        logger.info("exchangeDoc complete");
		
	
	}


    private Map getConfigurationTemplate(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {

		Map rspMap = new HashMap();
		AvTransFacade avtf = AvTransFacade.getInstance();
		// The template is created on the appliance through dsview.pushPullTemplate create_template
		// with a 300 second timeout.
		rspMap = avtf.exchangeDocument(controllerMap, "dsview.pushPullTemplate", "create_template", 300000);
		rspMap.put("AvctFileCategory", (String)fileMap.get("AvctFileCategory"));
		return rspMap;
	}



    private Map pushConfigurationTemplate(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException {

		Map payload = new HashMap();
        String action = null;
		InputStream templateStream = (InputStream)fileMap.get("AvctFileDataInputstream");
		payload.put("template", templateStream);

		AvTransFacade avtf = AvTransFacade.getInstance();
    	Map returnMap = new HashMap();
        // Provisioning maps to apply_template and replacement maps to apply_replacement_template.
        // A null or any other reason sends nothing and returns only the classification.
        String dsviewPushReason = (String)fileMap.get("AvctFilePushReason");
        if (dsviewPushReason != null){
            if (dsviewPushReason.equals("avctFilePushReasonProvisioning")) {
                action = "apply_template";
            } else if(dsviewPushReason.equals("avctFilePushReasonReplacement")){
                action = "apply_replacement_template";
            }
        }
        if (action != null){
            // Applying the template has a 900 second timeout, and the payload carries the template
            // stream.
            returnMap = avtf.exchangeDocument(controllerMap, "dsview.pushPullTemplate", action , payload, 900000);
        }
		returnMap.put("AvctClassification", "avctFileOperation");
        return returnMap;
	}


    private Map pushConfigurationFile(Map controllerMap, Map targetMap, Map fileMap, boolean userOnly) throws DSViewException {

        uploadAndRestoreConfig(controllerMap, targetMap, fileMap,userOnly);

        Map returnMap = new HashMap();
        // A configuration restore always reports that no reboot is needed.
        boolean rebootRequired = false;
        returnMap.put("AvctClassification","avctFileOperation");
        returnMap.put("AvctReboot", new Boolean(rebootRequired));

        // resync the topology after the restore, deleting stale entries and merging units by name
        Map propertiesMap = new HashMap();
		propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
		propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean (true));
        propertiesMap.put("AvctRemoveOfflineConnections", new Boolean (true));
        propertiesMap.put("AvctMergeUnitsByName", new Boolean (true));
        
        List discoveryData = new ArrayList();
        Map entityMap = new HashMap();
        Map info = new HashMap();
        // discovery must return at least one map for targetMap, because get(0) is called on the
        // result. A skipped entity's empty list would throw here.
        discoveryData = discovery(targetMap,info);
        entityMap = (Map) discoveryData.get(0);
        
        dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
        repositoryService = dsviewInterface.getRepositoryService();
        // The resync deletes units without connections, removes offline connections and merges
        // units by name.
        repositoryService.updateTopology(entityMap, propertiesMap);

        return returnMap;

    }

    private void postEnrollUpdage(Map controllerMap, Map targetMap) throws DSViewException{
        // Runs the same rediscovery and topology update as pushConfigurationFile. getData calls it
        // from a timer task once RedoDiscovery has been set.
        logger.fine("AcsConfigManagement: postEnrollUpdage() called");

        Map propertiesMap = new HashMap();
        propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
        propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean (true));
        propertiesMap.put("AvctRemoveOfflineConnections", new Boolean (true));
        propertiesMap.put("AvctMergeUnitsByName", new Boolean (true));

        List discoveryData = new ArrayList();
        Map entityMap = new HashMap();
        Map info = new HashMap();
        discoveryData = discovery(targetMap,info);
        entityMap = (Map) discoveryData.get(0);

        dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
        repositoryService = dsviewInterface.getRepositoryService();
        repositoryService.updateTopology(entityMap, propertiesMap);
    }


    private Map pushPKCS12File(Map controllerMap, Map targetMap, Map topFileMap) throws DSViewException {
		AvTransFacade avtf = AvTransFacade.getInstance();

        Map returnMap = new HashMap();
        Map params = new HashMap();


        Map rspMap = avtf.exchangeDocument(controllerMap,"dsview.addUnit","get",60000);
		String appVersion = (String)rspMap.get("applianceVersion");
		if(null != appVersion){
			if((com.valtarex.plugin.common.utils.Utils.compareVersion(appVersion, "1.0.0.0")) < 0){
				String errorMsgs = appVersion;
				returnMap.put("AvctReboot", new Boolean(false));
				returnMap.put("AvctStatus","avctFailure");
				returnMap.put("avctFailureMessage",errorMsgs);
				return returnMap;
			}
		}

        // avctPKCS12FileList must be present. An empty list returns an empty map without a
        // classification.
        List pkcs12FileList = (List)topFileMap.get("avctPKCS12FileList");
        int numfile = pkcs12FileList.size();
        String prepareToUploadPath;
        String installPath;
        boolean upload_err = false;


        if(pkcs12FileList.isEmpty()){
            logger.warning("Not PKCS12File in the list");
            return returnMap;
        } else {
            logger.warning("Total "+ numfile +" files in the list");
        }
        prepareToUploadPath = "dsview.pkcs12file_prepareToUpload";
        installPath = "dsview.pkcs12file_toSave";


        // Each file goes through the lock check, the upload and then the save. The params map is
        // shared, and its localFilename is overwritten on every pass.
        for(int i =0; i < numfile; i++){
            Map fileMap = (Map) pkcs12FileList.get(i);

            InputStream is = (InputStream) fileMap.get("AvctFileDataInputstream");
            String filename = (String) fileMap.get("AvctFileName");

            params.put("localFilename", filename);
            logger.warning("Load PKCS12 file: specifiying [" + filename + "] as the filename");

            Map entityMap = controllerMap;

            Map rspMap1 = avtf.exchangeDocument(entityMap, prepareToUploadPath, "get",60000);
            String response = (String) rspMap1.get("response");

            logger.warning("Load PKCS12 file: response = ["+response+"]");

            // A lock failure throws at once, so files later in the list are not uploaded.
            if (!"yes".equals(response)) {
                logger.warning("Load PKCS12 file: couldn't get semaphore to upload file");
                throw new DSViewException ("Load PKCS12 file: File locked in appliance.   Upload request denied. ");
            }

            try {
                ApplianceSession comm = ApplianceSession.getInstance();
                comm.uploadFile(controllerMap, filename, ApplianceCommunicationInterface.FileType.PKCS12_CERT, is, 600000);

                logger.warning("Load PKCS12 file "+filename+": ... comm.uploadFile() complete");
            } catch (IOException e) {
                logger.log(java.util.logging.Level.SEVERE, "Load PKCS12 file: IO Error uploading file ", e);
                throw new DSViewException(" Exception in Load PKCS12 file ", e);
            } catch (TimeoutException toe) {
                logger.log(java.util.logging.Level.SEVERE, "Load PKCS12 file: Timeout while pushing file ", toe);
                throw new DSViewException(" Exception in Load PKCS12 file ", toe);
            }
            Map entityMap1 = controllerMap;
            Map rspMap2 = avtf.exchangeDocument(entityMap1, installPath, "exec",params,500000);
            logger.warning("Load PKCS12 file "+filename+": exchangeDoc complete -- save");
            String upload_error = (String) rspMap2.get("upload_error");

            logger.warning("Result from Load PKCS12 file: upload_error = ["+upload_error+"]");

        // A null upload_error counts as success. Any other text except "PKCS12 File Store OK."
        // marks a failure, but the loop goes on, and a single exception is thrown after the last
        // file.
        if((upload_error != null) && (!"PKCS12 File Store OK.".equals(upload_error))){
            upload_err = true;
            }

        } //for loop

        if (upload_err){
            throw new DSViewException   (" error Loading PKCS12 file ");
        }
        returnMap.put("AvctReboot", new Boolean(false));

        returnMap.put("AvctClassification", "avctFileOperation");
        return returnMap;

    }


    /**
     * Configure the unit IP stack with the provided configuration settings.
     * 
     * Address configuration is not needed for this appliance, so the request is ignored.
     * 
     * @param entityMap functional configuration parameters
     * @throws DSViewException
     */
    public void configureAddress(Map entityMap) throws DSViewException {
    }


    /**
     * Migration needs no work here; the call returns without sending anything.
     */
    public void migrate(Map sourceMap, Map targetMap) throws DSViewException {
    }

    public Map getData(Map controllerMap, Map targetMap, List lDataKeys) throws DSViewException {
        logger.info("getData " + controllerMap.get("AvctAddress"));
        // The result always carries the avctData classification. AvctVersions is the only key
        // filled; other requested keys are ignored.
        Map dataMap = new HashMap();
        Iterator iter = null;
        dataMap.put("AvctClassification","avctData");
        iter = lDataKeys.iterator();

        while (iter.hasNext()){
            String szDataKey = (String) iter.next();
            if("AvctVersions".equals(szDataKey)){
                // Read from GetData_rsp.xml or fetched live from dsview.getData. A response
                // without AvctVersions throws instead of returning partial data.
                Map returnedMap = getResponse("GetData_rsp.xml",controllerMap,"dsview.getData","get",60000);
                Map dataVersions = (Map)returnedMap.get("AvctVersions");
                if(dataVersions == null){
                    DSViewException exp=new DSViewException("Unable to get firmware and boot code versions");
                    throw exp;
                }
                Map versionMap = new HashMap();
                versionMap.put("AvctVersionApp",dataVersions.get("AvctVersionApp"));
                versionMap.put("AvctVersionBoot",dataVersions.get("AvctVersionBoot"));
                dataMap.put(szDataKey,versionMap);
            }
        }

        //check if discovery for this appliance needed to be redone
        // This will properly update the changes for enable ports with
        // the proper classification
        if(RedoDiscovery){
            logger.info("Redo discovery as enable all ports are true");
            // The flag is cleared before scheduling, so one port enable leads to one resync.
            RedoDiscovery = false;
            // postEnrollUpdage runs 10 seconds later on the timer's thread, using this call's
            // maps. Its failures are only logged there, and cancel stops this one task.
            new Timer().schedule(new TimerTask(){
                @Override
                public void run() {
                    logger.info("timer task called, total thread: " + Thread.activeCount());
                    try {
                      postEnrollUpdage(controllerMap,targetMap);
                    } catch (DSViewException e) {
                      logger.log(java.util.logging.Level.SEVERE,"Fail to start resync",e);
                    }
                    cancel();
                }
            },10000);
			// getData itself then blocks for 5 seconds before returning.
			try{Thread.sleep(5000);}
			catch (java.lang.InterruptedException iex){
				logger.log(java.util.logging.Level.FINEST,"error in sleep",iex);}

        }        
        return dataMap;
    }

        public Map getExtendedData(Map controllerMap, Map targetMap, Map infoMap) throws DSViewException {
            Map payLoad = new HashMap();
            Map outMap = new HashMap();
            Map retMap = new HashMap();
            AvTransFacade facade = null;

            logger.info("getExtendedData " + controllerMap.get("AvctAddress") + " target " + targetMap.get("AvctName") + " infoMap=" + infoMap);
            // A null identifier means there is no power data to fetch, and an empty map is
            // returned.
            String ipduIdentifier = PowerDataHelper.getIpduIdentifier(controllerMap, targetMap);

            if(ipduIdentifier != null) {
                String avrelPath = null;
                // An identifier like "3.12" names outlet 12 of PDU 3 and uses the outlet path.
                // Without a dot, the whole PDU's power data is requested.
                int i = ipduIdentifier.indexOf(".");

                if(i >= 0) {
                    // identifier names an individual outlet of the ipdu
                    String outletNum = ipduIdentifier.substring(i+1);
                    ipduIdentifier = ipduIdentifier.substring(0,i);

                    payLoad.put("outletNum", outletNum);
                    avrelPath = "dsview.getOutletPowerData";
                }
                else {
                    avrelPath = "dsview.getPowerData";
                }

                payLoad.put("pduId", ipduIdentifier);

                facade = AvTransFacade.getInstance();
                // The power data request has a 120 second timeout.
                outMap = facade.exchangeDocument(controllerMap, avrelPath, "get", payLoad , 120000);

                // translate the returned data to the data and environment constants of the schema
                retMap.put("AvctDataPropertyInfo", (Map)outMap.get("DATA_PROPERTY_INFO"));
                retMap.put("AvctEnvironmentInfo", (Map)outMap.get("DATA_ENVIRONMENT_INFO"));
                retMap.put("AvctPowerInfo", (Map)outMap.get("DATA_POWER_INFO"));

                // The three raw sections are renamed to schema keys first, then translated against
                // the requested infoMap.
                retMap = PowerDataHelper.translateDataMap(retMap,infoMap);
            }
            
            logger.info("getExtendedData returning " + controllerMap.get("AvctAddress") + " target " + targetMap.get("AvctName") + " retMap=" + retMap);

            return(retMap);

        }

        private Map getResponseFromFile(String fileName) throws DSViewException{
            AvTransFacade facade = AvTransFacade.getInstance();
            return facade.getResponseFromFile(fileName);
        }

        // the property is read from commonutil.properties
        private boolean getAvtransFromAppliance() {
            try {
                // Only the exact text "true" (after trim) makes requests go to the appliance. An
                // IOException becomes a RuntimeException. Any other failure, such as a missing
                // property, logs and returns true.
                return CommonUtil.getInstance("commonutil").getProperty("avtrans.fromAppliance").trim().equals("true");
            }
            catch(IOException ioe) {
                throw new RuntimeException("Could not load property file",ioe);
            }
            //If unable to get the avtrans property set it to true to force exchangeDoc
            catch(Exception e) {
                logger.log(java.util.logging.Level.SEVERE,"Fail to get the avtrans.fromAppliance",e);
                return true;
            }
        }
        
        /**
         * In file mode a response file name is required. In appliance mode the entity map, path
         * and action are required, and the payload holds only AvctAddress.
         */
        private Map getResponse(String fromFile,Map entityMap, String path, String action, int timeout) throws DSViewException {
            Map returnedMap = new HashMap();
            if(!getAvtransFromAppliance()) {
                if(fromFile == null) {
                   throw new IllegalArgumentException("Avtrans file name must be provided");
                }
                returnedMap = getResponseFromFile(fromFile);
            }
            else {
                if(path == null || action == null || entityMap == null) {
                    throw new IllegalArgumentException("EntityMap,action and path must be provided");
                }
                AvTransFacade facade = AvTransFacade.getInstance();
                Map payload = new HashMap();
                payload.put("AvctAddress",entityMap.get("AvctAddress"));
                returnedMap = facade.exchangeDocument(entityMap, path, action, payload, timeout);
            }

            return returnedMap;
        }
        
  
       private void pushEnrollmentConfiguration(Map unitMap){
          
 
          DSViewHelper dh = DSViewHelper.getInstance();
          
		  try {
		  if (logger.isLoggable(java.util.logging.Level.INFO)){logger.info("pushEnrollmentConfiguration.enroll() called");}
          // Nothing is pushed when no local IP is known for this appliance.
          String dsiewServerIp = ApplianceSession.getInstance().getLocalIPAddress(unitMap);
          if (dsiewServerIp != null)
          {
                dh.getDSViewServerMap();
                DSViewHelper dsviewHelper = DSViewHelper.getInstance();
                Map dsviewServer = dsviewHelper.getDSViewServerMap();
                // dsview side ssh port is for serial port data capture,
                // the syslog port for the dsview syslog receiver

                String dsviewSshDPort   = (String)dsviewServer.get("AvctSshPort");
                String dsviewSyslogPort = (String)dsviewServer.get("AvctSyslogPort");
                // Port values from the server map are trimmed, and a missing value falls back to
                // 4122 for SSH or 4514 for syslog.
                dsviewSshDPort = (dsviewSshDPort == null)?DSVIEW_SSH_PORT : dsviewSshDPort.trim();                        
                dsviewSyslogPort = (dsviewSyslogPort == null)?DSVIEW_SYSLOG_PORT: dsviewSyslogPort.trim();

                NmmServerPropertiesHandler nmmServerPropHelper = new NmmServerPropertiesHandler();
                // Hands the unit, the DSView IP and both ports to NmmServerPropertiesHandler.
                nmmServerPropHelper.pushServerPropertiesIfServerMatches(unitMap, dsiewServerIp, dsviewSshDPort, dsviewSyslogPort);
                
          }
		  } catch (DSViewException e) {
                            // Only DSViewException is caught and logged. Other exceptions pass up
                            // to the caller.
                            logger.log(java.util.logging.Level.SEVERE,"Fail to get DSVIew ssh/syslog Server Ports ",e);
          }
        }


    public List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException
    {
        // Only an avctRangeDiscovery entity triggers the AIDP scan. Any other classification gets
        // an empty list.
        List discoverList = new LinkedList();

        if ("avctRangeDiscovery".equals(entityMap.get("AvctClassification"))){
            String bits = (String)entityMap.get("AvctDiscoverIpv6Bits");
            String subnet   = (String)entityMap.get("AvctDiscoverIpv6Network");
            String scope = (String)entityMap.get("AvctDiscoverIpv6Level");

            //Grab supported models from properties
            String[] models = null;
            try {
                // models.codes is read as pairs, and only the even-indexed entries are kept. For
                // example, "A,x,B,y" gives the codes A and B, and an even count n keeps exactly
                // n/2 codes.
                String[] modelProp = NMMProperties.getInstance().getProperty("models.codes").split(",");

                //keep every second entry of the codes list
                int n = modelProp.length;
                models = new String[n>>1];
                int j = 0;
                for(int i = 0; i < n; i+=2) {
                    models[j++] = modelProp[i];
                }
            } catch (ApplicationException ex) {
                throw new DSViewException("AIDP request failed", ex);
            }

            List<AidpDiscoverInfo> list;
            try {
                // AvctDiscoverIpv6Bits must parse as an integer. The multicast address is derived
                // from the requested scope.
                list = AidpHelper.discoverConfiguredIPv6(AidpHelper.getAIDPMulticastAddress(scope), subnet, 
                        Integer.parseInt(bits), models);
            } catch (AidpException ex) {
                throw new DSViewException("AIDP request failed", ex);
            }

            List<Callable<Map>> appliancesList = new LinkedList();        
            // Each responding appliance becomes a unit map with OID 0, and each map is discovered
            // separately in its own DiscoveryCaller.
            for (AidpDiscoverInfo di : list){
                Map map = new HashMap();
                map.put("AvctClassification", "avctUnit");
                map.put("AvctAddress", di.getIpAddress().toString());
                map.put("AvctOid", 0L);
                Callable<Map> cm = new DiscoveryCaller(map);
                appliancesList.add(cm);
            }

            /* Use the DiscoverSearchPage.MAX_DISCOVER_THREADS. If this system property is
             * not set, we'll use a default value of 4
             */
            DSViewException lastException = null;
            // The pool has 4 threads unless the system property gives another value, which must
            // parse as an integer.
            int numberOfThreads = 4;
            String maxThreads = System.getProperty("DiscoverSearchPage.MAX_DISCOVER_THREADS");
            if (maxThreads!=null) {
               numberOfThreads = Integer.parseInt(maxThreads);
            }
            // Pool threads are daemon threads sharing one name, so they do not keep the JVM alive.
            ExecutorService es = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
               @Override
               public Thread newThread(Runnable runnable) {
                  Thread t = new Thread(runnable);
                  t.setName("ACS 8000 plug-in discovery thread");
                  t.setDaemon(true);
                  return t;
               }
            });
            try {
                // invokeAll waits up to 900 seconds in total. Tasks unfinished by then are
                // cancelled, and their futures throw CancellationException, which is logged and
                // skipped.
                List<Future<Map>> listResult = es.invokeAll(appliancesList, 900000, TimeUnit.MILLISECONDS);
                for (Future<Map> f : listResult) {
                    Map map;
                    try {
                        map = f.get();
                    } catch (ExecutionException ex) {
                        // Only DSViewException causes are remembered, and a later one replaces an
                        // earlier one. Other failures are only logged.
                        if(ex.getCause() instanceof DSViewException) {
                            lastException = (DSViewException) ex.getCause();
                        }
                        logger.log(java.util.logging.Level.SEVERE, "error in discoveryByRange", ex);
                        continue;
                    } catch (CancellationException ex) {
                        logger.log(java.util.logging.Level.SEVERE, "discovery timed out in discoveryByRange", ex);
                        continue;
                    } catch (InterruptedException ex) {
                        logger.log(java.util.logging.Level.SEVERE,"discoveryByRange interrupted",ex);
                        throw new DSViewException("discoveryByRange interrupted",ex);
                    }
                
                    // Null results come from entities that discovery skipped, and they are not
                    // added to the list.
                    if(map != null) {
                        discoverList.add(map);
                    }
                }
            } catch (InterruptedException ex) {
                logger.log(java.util.logging.Level.SEVERE,"discoveryByRange interrupted",ex);
                throw new DSViewException("discoveryByRange interrupted",ex);
            }
            finally {
                // The pool is shut down on every path, including the interrupted ones.
                es.shutdown();
            }
            //If no devices were discovered, pass along the last caught exception
            if(discoverList.isEmpty() && lastException != null) {
                throw lastException;
            }
        }

        return discoverList;
    }
}
