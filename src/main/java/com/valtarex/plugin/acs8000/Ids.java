/*
 * Builds and rewrites the pipe-separated connection path keys that name ports and outlets below a
 * root, in the form "avctRoot|port,type,id|port,type,id". assembleStatusMap walks nested
 * connection lists depth-first, extends the key one segment per level through
 * assembleConnectionPath, and at each leaf stores session, operational and power status in the
 * caller's map under the full path. convertConnectionPath turns flat ids into one-level paths, and
 * fixConnectionPaths and fixAvctIds apply it in place to a map's keys or to list entries.
 * buildOutletConnectionPath builds a two-level outlet path in which the outlet number is folded as
 * pdu*100+outlet.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.plugin.common.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Ids
{
    /**
     * Created lazily by getInstance; the class has no other fields, so the instance carries no
     * state between calls.
     */
    private static Ids    instance;

    private Ids()
    {

    }

    public static Ids getInstance()
    {
        if (instance == null)
        {
            instance = new Ids();
        }
        return instance;
    }

    /**
     * Depth-first walk: a connection is a leaf when its AvctZEnd is absent or has no nested
     * AvctZConnections. Each leaf's status is stored only if its key is non-null and at least one
     * status field was found. A repeated path overwrites the earlier entry. A rspMap without
     * AvctZConnections adds nothing.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void assembleStatusMap(Map rspMap, Map statusAll, String previousKey)
    {
        List conn = (List) rspMap.get("AvctZConnections");
        if (conn != null)
        {
            // Process all connections...
            Iterator i = conn.iterator();
            while (i.hasNext())
            {
                Map map = (Map) i.next();

                // process the connection...
                String key = assembleConnectionPath(map, previousKey);
                Map zEnd = (Map) map.get("AvctZEnd");
                if (zEnd != null && zEnd.containsKey("AvctZConnections"))
                {
                    // recursive call...
                    assembleStatusMap(zEnd, statusAll, key);
                }
                else
                {
                    // we have reached the end... time to build up some status...
                    Map<String, Object> status = new HashMap<String, Object>();
                    // active session status...
                    if (map.containsKey("avctSessionStatus"))
                    {
                        Map<String, Object> session = new HashMap<String, Object>();
                        // The session status is keyed by the connection's AvctType, so readers see
                        // it per connection type.
                        session.put((String) map.get("AvctType"), map.get("avctSessionStatus"));
                        status.put("avctSessionStatus", session);
                    }
                    // add AvctOperationalStatus
                    if (map.containsKey("AvctOperationalStatus"))
                    {
                        status.put("AvctOperationalStatus", map.get("AvctOperationalStatus"));
                    }
                    // add AvctPowerStatus
                    if (zEnd != null && zEnd.containsKey("AvctPowerStatus"))
                    {
                        status.put("AvctPowerStatus", zEnd.get("AvctPowerStatus"));
                    }
                    // add the status to the list of status's...
                    if (key != null && !status.isEmpty())
                    {
                        Utils.logger.info("key [" + key + "]");
                        statusAll.put(key, status);
                    }
                }
            }
        }
    }

    /**
     * With a PDU number the outlet is folded into one number, e.g. PDU 2, outlet 5 gives 2*100+5 =
     * "205"; without one the outlet number stands alone. outletNumber must be non-null on both
     * paths.
     */
    private String getAEndPortNumber(Integer pduNumber, Integer outletNumber)
    {

        if (null != pduNumber)
        {
            int AEndPortNumber = pduNumber * 100 + outletNumber;
            return Integer.toString(AEndPortNumber);
        }
        return outletNumber.toString();
    }

    /**
     * Appends one "port,type,identifier" segment to previousKey, or to "avctRoot" at the top
     * level. For avctPower, AvctPduNumber must be a numeric String and AvctAEndPort an Integer,
     * else parseInt or the cast throws. Example: previousKey "avctRoot|7,avctSpc,P1", PDU "1",
     * port 12 gives "avctRoot|7,avctSpc,P1|112,avctPower,<identifier>".
     */
    public String assembleConnectionPath(Map conn, String previousKey) throws RuntimeException
    {
        if (previousKey == null)
        {
            previousKey = "avctRoot";
        }
        String key;
        if ("avctPower".equals(conn.get("AvctType")))
        {
            Integer pduNumber = Integer.parseInt((String) conn.get("AvctPduNumber"));
            Integer outletNumber = (Integer) conn.get("AvctAEndPort");
            key = previousKey + "|" + getAEndPortNumber(pduNumber, outletNumber) + "," + conn.get("AvctType") + ","
                    + conn.get("AvctIdentifier");
        }
        else
        {
            // Other types use the port value as it is; a missing value is concatenated as "null".
            key = previousKey + "|" + conn.get("AvctAEndPort") + "," + conn.get("AvctType") + ","
                    + conn.get("AvctIdentifier");
        }
        return key;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void fixConnectionPaths(Map rspMap)
    {
        // Renamed entries are collected in a separate map so rspMap is not changed while it is
        // being iterated. If a key conversion throws, rspMap is still intact, because it is
        // cleared only after the loop. Keys that convert to the same path collapse to the last one
        // iterated.
        Map<String, Object> newMap = new HashMap<String, Object>();
        Iterator<Map.Entry<String, Object>> i = rspMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<String, Object> e = i.next();
            String key = convertConnectionPath(e.getKey());
            newMap.put(key, e.getValue());
        }
        // change the map...
        rspMap.clear();
        rspMap.putAll(newMap);
    }

    /**
     * key must be non-null. "." maps to the root. A dot-free id must start with "tty", e.g.
     * "ttyS12" becomes "avctRoot|12,avctSerial,ttyS12"; any other dot-free id throws
     * IllegalArgumentException.
     */
    public String convertConnectionPath(String key) throws RuntimeException
    {
        if (".".equals(key))
        {
            key = "avctRoot";
        }
        else if (key.indexOf('.') == -1)
        {
            if (!key.startsWith("tty"))
                throw new IllegalArgumentException("support for " + key + " was not implemented");
            // we need to create an id string for serial...
            String port = extractPortNumber(key);
            String connId = key;
            key = "avctRoot" + "|" + port + "," + "avctSerial" + "," + connId;
        }
        // ids that already contain a '.' are returned without change...
        return key;
    }

    /**
     * Only dot-free ids are converted, e.g. ("ttyS3", "3", "avctSerial") gives
     * "avctRoot|3,avctSerial,ttyS3". For "." or dotted ids the "error" result tells fixAvctIds to
     * leave the entry unchanged.
     */
    public String convertConnectionPath(String connId, String port, String type)
    {
        String retval = "error";
        if (".".equals(connId))
        {
            Utils.logger.info("XXXXXXXXXXX  legacy code hit XXXXXXXXXXX");
        }
        else if (connId.indexOf('.') == -1)
        {
            retval = "avctRoot" + "|" + port + "," + type + "," + connId;
        }
        else
        {
            Utils.logger.info("XXXXXXXXXXX  legacy code hit XXXXXXXXXXX");
        }
        Utils.logger.info("returning [" + retval + "]");
        return retval;
    }

    /**
     * pduNumber and outletNumber must be numeric strings. The folded number becomes the outlet
     * segment's port and the original outlet number its identifier. Example: port "4", PDU "2",
     * pduID "P1", outlet "7" gives "avctRoot|4,<type>,P1|207,avctPower,7".
     */
    public String buildOutletConnectionPath(List connectedIPDUS, String portNumber, String pduNumber, String pduID, String outletNumber)
    {
        String key;
        String powerConnType = getPowerConnectionType(connectedIPDUS, pduID);
        String outletID = outletNumber;
        int newOutletNumber = Integer.parseInt(pduNumber) * 100 + Integer.parseInt(outletNumber);
        outletNumber = Integer.toString(newOutletNumber);
        key = "avctRoot" + "|" + portNumber + "," + powerConnType + "," + pduID + "|"
                + outletNumber + "," + "avctPower" + "," + outletID;
        return key;
    }

    /**
     * Falls back to "avctSpc" when no connected PDU has the given identifier; if several match,
     * the last one wins. Every entry needs a non-null AvctIdentifier.
     */
    private String getPowerConnectionType(List connectedIPDUs, String ipduId)
    {
        String powerConnType = "avctSpc";
        for (Iterator it = connectedIPDUs.iterator(); it.hasNext();)
        {
            Map<String, Object> ipduConnectionMap = (Map<String, Object>) it.next();
            String avctId = (String) ipduConnectionMap.get("AvctIdentifier");
            if (avctId.equals(ipduId))
            {
                powerConnType = (String) ipduConnectionMap.get("AvctType");
            }
        }
        return powerConnType;
    }

    /**
     * Returns everything from the first digit on, so "ttyS12" gives "12", but "tty1a" gives "1a".
     * An id without a digit throws.
     */
    private String extractPortNumber(String key)
    {
        int n = 0;
        for (; n < key.length(); n++)
        {
            char c = key.charAt(n);
            if (c >= '0' && c <= '9')
            {
                break;
            }
        }
        String port = key.substring(n);
        if (port.length() == 0)
            throw new IllegalArgumentException("the id must end with at least one digit that is the port number");
        return port;
    }

    /**
     * Rewrites each entry's avctId in place and returns quietly when AvctList is absent.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void fixAvctIds(Map rspMap)
    {
        List list = (List) rspMap.get("AvctList");
        if (list == null)
            return;
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            Map map = (Map) i.next();
            Utils.logger.info("map = [" + map + "]");
            String connId = (String) map.get("avctId");
            // AvctPort must be present and an Integer.
            String port = ((Integer) map.get("AvctPort")).toString();
            String type = (String) map.get("AvctType");
            Utils.logger.info("fixAvctIds: (" + connId + "," + port + "," + type + ")");
            String newId = convertConnectionPath(connId, port, type);
            if (!"error".equals(newId))
            {
                map.put("avctId", newId);
            }
        }
    }
}
