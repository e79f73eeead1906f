package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Power devices (PDUs) behind an appliance and the targets their outlets feed.
 * <p>
 * A PDU is reached over a connection from a serial port of the appliance; that connection's
 * AvctIdentifier is the PDU's id on the appliance. A target fed by an outlet has an "avctPower"
 * A connection whose AvctIdentifier is the outlet number and whose AvctAEnd is the PDU (read again
 * from the repository when it comes without its connections).
 */
public class PowerDataHelper
{
    /**
     * A PDU's outlets are its Z-end connections. A null or empty list means it has none.
     */
    public static boolean doesPduHavePorts(Map pdu)
    {
        List outlets = (List) pdu.get("AvctZConnections");
        return outlets != null && !outlets.isEmpty();
    }

    private static boolean isPdu(Map entity)
    {
        // Cascade devices are treated as PDUs too.
        List categories = (List) entity.get("AvctCategory");
        return categories != null
            && (categories.contains("avctCategoryPdu") || categories.contains("avctCategoryCascadeDevice"));
    }

    private static Map getPowerConnection(Map target)
    {
        List connections = (List) target.get("AvctAConnections");
        if (connections != null) {
            for (Iterator i = connections.iterator(); i.hasNext();) {
                Map connection = (Map) i.next();
                // Only the first power connection whose A end is a full map counts; any further
                // ones are ignored.
                if ("avctPower".equals(connection.get("AvctType")) && connection.get("AvctAEnd") instanceof Map) {
                    return connection;
                }
            }
        }
        return null;
    }

    private static String getPduId(Map pdu) throws DSViewException
    {
        // Only a missing connection list triggers the repository read; an empty list does not.
        if (pdu.get("AvctAConnections") == null) {
            pdu = DSViewHelper.getInstance().getDatabaseUnitMapByOid(pdu);
        }
        List connections = pdu == null ? null : (List) pdu.get("AvctAConnections");
        if (connections == null || connections.isEmpty()) {
            return null;
        }
        // The first A connection's AvctIdentifier is the PDU id; any others are ignored.
        return (String) ((Map) connections.get(0)).get("AvctIdentifier");
    }

    /**
     * @return "&lt;pdu&gt;" for a PDU, "&lt;pdu&gt;.&lt;outlet&gt;" for a target fed by an outlet,
     *         null otherwise
     */
    public static String getIpduIdentifier(Map controller, Map target) throws DSViewException
    {
        if (isPdu(target)) {
            return getPduId(target);
        }
        Map power = getPowerConnection(target);
        if (power == null) {
            return null;
        }
        String pduId = getPduId((Map) power.get("AvctAEnd"));
        // For example, PDU id "2" and outlet "5" give "2.5".
        return pduId == null ? null : pduId + "." + power.get("AvctIdentifier");
    }

    public static boolean isOperationSupportedByPdu(String operation, String model, Map<String, Set> operationsByModel)
    {
        Set operations = operationsByModel.get(model);
        // A model with no entry supports nothing.
        return operations != null && operations.contains(operation);
    }

    /**
     * An outlet operation is supported when the model of the PDU feeding the target offers it.
     */
    public static boolean isOperationSupportedByTarget(String operation, Map target, Map<String, Set> outletOperationsByModel)
    {
        Map power = getPowerConnection(target);
        if (power == null) {
            return false;
        }
        // The model is the feeding PDU's AvctType.
        String model = (String) ((Map) power.get("AvctAEnd")).get("AvctType");
        return isOperationSupportedByPdu(operation, model, outletOperationsByModel);
    }

    /**
     * Sends a power operation (avctPowerOn, avctPowerOff, avctPowerCycle, avctPowerLock,
     * avctPowerUnlock, avctPowerControl) for a PDU or one outlet to the appliance.
     */
    public static void executeIPDUOperations(Map controller, Map target, String operation) throws DSViewException
    {
        String identifier = getIpduIdentifier(controller, target);
        if (identifier == null) {
            throw new DSViewException(target.get("AvctName") + " is neither a PDU nor fed by an outlet");
        }
        Map payload = new HashMap();
        // The identifier is split at the first dot, so "2.5" sends pduId "2" and outletNum "5".
        // Without a dot the whole PDU is addressed and no outletNum is sent.
        int dot = identifier.indexOf('.');
        payload.put("pduId", dot < 0 ? identifier : identifier.substring(0, dot));
        if (dot >= 0) {
            payload.put("outletNum", identifier.substring(dot + 1));
        }
        payload.put("operation", operation);
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(controller, "dsview.powerControl", "exec", payload, 60000);
        List errors = (List) rspMap.get("com.valtarex.gsp.global.error");
        // Unlike the server-properties push, errors from the appliance make the operation throw.
        if (errors != null && !errors.isEmpty()) {
            throw new DSViewException(operation + " of " + identifier + " failed: " + errors);
        }
    }

    /**
     * Keeps the data groups asked for in infoMap's "AvctDataKeys" (all of them when it names
     * none) and drops those the appliance did not send.
     */
    public static Map translateDataMap(Map dataMap, Map infoMap)
    {
        List wanted = infoMap == null ? null : (List) infoMap.get("AvctDataKeys");
        Map result = new HashMap();
        result.put("AvctClassification", "avctData");
        // Entries with null values are always dropped. AvctClassification is put first, so a data
        // key of the same name overrides it.
        List keys = new ArrayList(dataMap.keySet());
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.get(i);
            if (dataMap.get(key) != null && (wanted == null || wanted.contains(key))) {
                result.put(key, dataMap.get(key));
            }
        }
        return result;
    }
}
