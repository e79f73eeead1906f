// Stand-in of the management server's (host's) entity store, the RepositoryService: the host is not
// rebuilt; its elements live in memory. See README "Host stand-in".
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.*;

/**
 * Elements (units, connections, property tables, events, servers, user groups, ...) kept as maps
 * under their oid. A connection keeps its ends as unit oids and hands them out as unit maps; a unit
 * is handed out with its connections (AvctZConnections start at it, AvctAConnections end at it).
 * Everything handed out is a copy.
 */
public class MemoryRepository implements RepositoryService {
    private static final String A_END = "AvctAEnd";
    private static final String Z_END = "AvctZEnd";
    private static final String Z_CONNS = "AvctZConnections";
    private static final String A_CONNS = "AvctAConnections";
    private static final String EXT = "AvctExtendedProperties";

    private final Map<Long, Map> elements = new LinkedHashMap<Long, Map>();
    private final Map<Long, String> ipChangeTokens = new HashMap<Long, String>();
    private long nextOid = 1;

    public synchronized void addElement(Map element) throws DSViewException {
        add(element);
    }

    /** Adds the element, and the connections and end units nested in it; returns its oid. */
    public synchronized Long add(Map element) throws DSViewException {
        return add(element, false);
    }

    /** Adds the element as add does, but an end unit of a nested connection joins the stored unit of its name and address. */
    public synchronized Long addJoiningByName(Map element) throws DSViewException {
        return add(element, true);
    }

    private Long add(Map element, boolean mergeByName) throws DSViewException {
        String cls = (String) element.get("AvctClassification");
        if (cls == null) {
            throw new DSViewException("element without AvctClassification");
        }
        Long oid = Long.valueOf(nextOid++);
        Map rec = new HashMap();
        rec.put("AvctClassification", cls);
        rec.put("AvctOid", oid);
        if ("avctUnit".equals(cls)) {
            rec.put("AvctUnitZoneOid", Long.valueOf(NmmAddonContextFactory.getNmmAddonContextFactory()
                    .getNmmAddonContext().getUserActiveZoneOid()));
            Map server = find("avctServer", "AvctAddress", "localhost");   // this host owns the unit
            if (server != null) {
                rec.put("AvctServerOid", server.get("AvctOid"));
            }
        } else if ("avctUserGroupService".equals(cls)) {   // a user group: of the user's zone, keyed by its name
            rec.put("AvctDomain", Long.valueOf(NmmAddonContextFactory.getNmmAddonContextFactory()
                    .getNmmAddonContext().getUserActiveZoneOid()));
            rec.put("AvctAssignedName", "");
        }
        elements.put(oid, rec);
        merge(rec, element, mergeByName);
        return oid;
    }

    /** Writes the fields of the element into the record, as an update does. */
    private void merge(Map rec, Map element, boolean mergeByName) throws DSViewException {
        Long oid = (Long) rec.get("AvctOid");
        for (Object o : element.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object key = e.getKey();
            Object value = e.getValue();
            if ("AvctOid".equals(key) || "AvctClassification".equals(key)) {
                continue;
            } else if (A_END.equals(key) || Z_END.equals(key)) {
                Long end = endOid(value, mergeByName);
                if (end == null) {
                    rec.remove(key);
                } else {
                    rec.put(key, end);
                }
            } else if (Z_CONNS.equals(key) || A_CONNS.equals(key)) {
                for (Object c : (List) value) {
                    Map conn = new HashMap((Map) c);
                    conn.put(Z_CONNS.equals(key) ? A_END : Z_END, oid);
                    if (!conn.containsKey("AvctClassification")) {
                        conn.put("AvctClassification", "avctConnection");
                    }
                    add(conn, mergeByName);
                }
            } else if (EXT.equals(key) && value instanceof Map && rec.get(EXT) instanceof Map) {
                ((Map) rec.get(EXT)).putAll((Map) value);
            } else {
                rec.put(key, copy(key, value));
            }
        }
    }

    /** An end given as a unit map (added first when it has no oid) or as an oid; -1 or null detaches. */
    private Long endOid(Object end, boolean mergeByName) throws DSViewException {
        if (end instanceof Map) {
            Map unit = (Map) end;
            if (unit.get("AvctOid") != null) {
                return toLong(unit.get("AvctOid"));
            }
            Map same = mergeByName ? find("avctUnit", "AvctName", unit.get("AvctName"), "AvctAddress", unit.get("AvctAddress")) : null;
            return same != null ? (Long) same.get("AvctOid") : add(unit, mergeByName);
        }
        Long oid = toLong(end);
        return oid == null || oid.longValue() < 0 ? null : oid;
    }

    private static Object copy(Object key, Object value) {
        if ("AvctCategory".equals(key) && value instanceof String) {
            return new ArrayList(Arrays.asList(((String) value).split(",")));
        }
        if (value instanceof List) {
            return new ArrayList((List) value);
        }
        if (value instanceof Map && !(value instanceof Properties)) {
            return new HashMap((Map) value);
        }
        return value;
    }

    private static Long toLong(Object o) {
        return o instanceof Number ? Long.valueOf(((Number) o).longValue())
                : o instanceof String ? Long.valueOf((String) o) : null;
    }

    private Map record(Object oid) throws DSViewException {
        Map rec = elements.get(toLong(oid));
        if (rec == null) {
            throw new DSViewException("no element with oid " + oid);
        }
        return rec;
    }

    /** Updates the element of that oid; a user group without one is created (a role mapped to groups). */
    public synchronized void updateElement(Map element) throws DSViewException {
        if (element.get("AvctOid") == null && "avctUserGroupService".equals(element.get("AvctClassification"))) {
            add(element);
            return;
        }
        merge(record(element.get("AvctOid")), element, false);
    }

    public synchronized void updateElements(List elements) throws DSViewException {
        for (Object o : elements) {
            updateElement((Map) o);
        }
    }

    /** Deletes by AvctOid, or {avctDeleteType: avctDeleteByName, avctDeleteList: names} of a classification. */
    public synchronized void deleteElements(Map deleteMap) throws DSViewException {
        if ("avctDeleteByName".equals(deleteMap.get("avctDeleteType"))) {
            Object cls = deleteMap.containsKey("AvctClassification") ? deleteMap.get("AvctClassification") : "avctUnit";
            List names = (List) deleteMap.get("avctDeleteList");
            for (Map rec : new ArrayList<Map>(elements.values())) {
                if (cls.equals(rec.get("AvctClassification")) && names.contains(rec.get("AvctName"))) {
                    delete((Long) rec.get("AvctOid"));
                }
            }
        } else {
            delete((Long) record(deleteMap.get("AvctOid")).get("AvctOid"));
        }
    }

    /** Removes the element and, for a unit, the connections at either end of it. */
    private void delete(Long oid) {
        elements.remove(oid);
        for (Map rec : new ArrayList<Map>(elements.values())) {
            if (oid.equals(rec.get(A_END)) || oid.equals(rec.get(Z_END))) {
                elements.remove(rec.get("AvctOid"));
            }
        }
    }

    public synchronized Map getElement(Map queryMap) throws DSViewException {
        List found = getElements(queryMap);
        return found.isEmpty() ? null : (Map) found.get(0);
    }

    /**
     * {AvctClassification: avctQueryFilter, AvctQueryClassification: cls, AvctQueryAttributes: {attr: value}}
     * matches each attribute (a list of values matches any of them, a list-valued field matches when
     * it holds the value, an end matches by unit oid); {AvctClassification: avctSearchFilter,
     * AvctSearchClassification: cls, AvctSearchFields: [attr], AvctSearchString: s} matches when one
     * of the fields equals s, case aside.
     */
    public synchronized List getElements(Map queryMap) throws DSViewException {
        boolean search = "avctSearchFilter".equals(queryMap.get("AvctClassification"));
        Object cls = queryMap.get(search ? "AvctSearchClassification" : "AvctQueryClassification");
        Map attrs = (Map) queryMap.get("AvctQueryAttributes");
        List result = new ArrayList();
        for (Map rec : elements.values()) {
            if (cls != null && !cls.equals(rec.get("AvctClassification"))) {
                continue;
            }
            boolean match = true;
            if (search) {
                match = false;
                String s = (String) queryMap.get("AvctSearchString");
                for (Object field : (List) queryMap.get("AvctSearchFields")) {
                    Object v = rec.get(field);
                    match |= v != null && s != null && s.equalsIgnoreCase(v.toString());
                }
            } else if (attrs != null) {
                for (Object o : attrs.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    if ("AvctQueryReturnType".equals(e.getKey())) {
                        continue;
                    }
                    Object want = e.getValue();
                    if (A_END.equals(e.getKey()) || Z_END.equals(e.getKey())) {
                        want = want instanceof Map ? ((Map) want).get("AvctOid") : want;
                    }
                    match &= matches(rec.get(e.getKey()), want);
                }
            }
            if (match) {
                result.add(view(rec, true));
            }
        }
        return result;
    }

    private static boolean matches(Object actual, Object want) {
        if (want instanceof Collection) {
            for (Object w : (Collection) want) {
                if (matches(actual, w)) {
                    return true;
                }
            }
            return false;
        }
        if (actual instanceof Collection) {
            return ((Collection) actual).contains(want);
        }
        if (actual instanceof Number && want instanceof Number) {
            return ((Number) actual).longValue() == ((Number) want).longValue();
        }
        return actual == null ? want == null : actual.equals(want);
    }

    /** A copy of the record; ends become unit maps, and a unit gets its connections when asked. */
    private Map view(Map rec, boolean withConnections) {
        Map m = new HashMap();
        for (Object o : rec.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            m.put(e.getKey(), copy(e.getKey(), e.getValue()));
        }
        for (String end : new String[] { A_END, Z_END }) {
            Map unit = elements.get(rec.get(end));
            if (unit != null) {
                m.put(end, view(unit, false));
            } else {
                m.remove(end);
            }
        }
        if (withConnections && "avctUnit".equals(rec.get("AvctClassification"))) {
            List zConns = new ArrayList();
            List aConns = new ArrayList();
            for (Map c : elements.values()) {
                if (rec.get("AvctOid").equals(c.get(A_END))) {
                    zConns.add(view(c, false));
                }
                if (rec.get("AvctOid").equals(c.get(Z_END))) {
                    aConns.add(view(c, false));
                }
            }
            m.put(Z_CONNS, zConns);
            m.put(A_CONNS, aConns);
        }
        return m;
    }

    /** The first element of that classification holding each attribute (name, value, ...); a null value matches nothing. */
    private Map find(String cls, Object... attributes) {
        for (Map rec : elements.values()) {
            boolean match = cls.equals(rec.get("AvctClassification"));
            for (int i = 0; i < attributes.length; i += 2) {
                match &= attributes[i + 1] != null && attributes[i + 1].equals(rec.get(attributes[i]));
            }
            if (match) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Brings a discovered unit into the store: found by oid, or else by address and type, it is
     * updated and each of its discovered connections updates the stored connection of the same
     * A-end port (or is added); the stored end unit of such a connection is brought in the same
     * way from the discovered one. AvctRemoveOfflineConnections drops the stored connections the
     * discovery no longer reports, AvctDeleteUnitsNoConnections then deletes the units those left
     * without any connection once the whole topology is in, and AvctMergeUnitsByName joins a new
     * end unit to a stored unit of the same name and address.
     */
    public synchronized void updateTopology(Map elementMap, Map propertiesMap) throws DSViewException {
        Set<Long> ends = new HashSet<Long>();
        updateTopology(elementMap, propertiesMap, ends);
        if (Boolean.TRUE.equals(propertiesMap.get("AvctDeleteUnitsNoConnections"))) {
            for (Long end : ends) {
                boolean linked = false;
                for (Map c : elements.values()) {
                    linked |= end.equals(c.get(A_END)) || end.equals(c.get(Z_END));
                }
                if (!linked) {
                    elements.remove(end);
                }
            }
        }
    }

    /** Brings the unit in; the Z ends of the connections it drops go into ends. */
    private void updateTopology(Map elementMap, Map propertiesMap, Set<Long> ends) throws DSViewException {
        boolean merge = Boolean.TRUE.equals(propertiesMap.get("AvctMergeUnitsByName"));
        Map rec = elementMap.get("AvctOid") != null ? record(elementMap.get("AvctOid")) : null;
        for (Map r : elements.values()) {
            if (rec == null && "avctUnit".equals(r.get("AvctClassification"))
                    && elementMap.get("AvctAddress") != null && elementMap.get("AvctAddress").equals(r.get("AvctAddress"))
                    && elementMap.get("AvctType") != null && elementMap.get("AvctType").equals(r.get("AvctType"))) {
                rec = r;
            }
        }
        if (rec == null) {
            add(elementMap, merge);
            return;
        }
        Long oid = (Long) rec.get("AvctOid");
        Map fields = new HashMap(elementMap);
        List discovered = (List) fields.remove(Z_CONNS);
        merge(rec, fields, merge);
        Set<Long> kept = new HashSet<Long>();
        for (Object o : discovered == null ? Collections.EMPTY_LIST : discovered) {
            Map conn = new HashMap((Map) o);
            conn.put(A_END, oid);
            Map old = null;
            for (Map c : elements.values()) {
                if (oid.equals(c.get(A_END)) && conn.get("AvctAEndPort") != null
                        && matches(c.get("AvctAEndPort"), conn.get("AvctAEndPort"))) {
                    old = c;
                }
            }
            if (old == null) {
                if (!conn.containsKey("AvctClassification")) {
                    conn.put("AvctClassification", "avctConnection");
                }
                kept.add(add(conn, merge));
                continue;
            }
            Object zEnd = conn.get(Z_END);
            if (zEnd instanceof Map && ((Map) zEnd).get("AvctOid") == null && elements.containsKey(old.get(Z_END))) {
                Map unit = new HashMap((Map) zEnd);
                unit.put("AvctOid", old.get(Z_END));
                updateTopology(unit, propertiesMap, ends);
                conn.remove(Z_END);
            }
            merge(old, conn, merge);
            kept.add((Long) old.get("AvctOid"));
        }
        if (Boolean.TRUE.equals(propertiesMap.get("AvctRemoveOfflineConnections"))) {
            for (Map c : new ArrayList<Map>(elements.values())) {
                if (oid.equals(c.get(A_END)) && !kept.contains(c.get("AvctOid"))) {
                    elements.remove(c.get("AvctOid"));
                    if (c.get(Z_END) != null) {
                        ends.add((Long) c.get(Z_END));
                    }
                }
            }
        }
    }

    /** The IP-change token of an appliance ({avctUnitOid}), made when it has none yet. */
    public synchronized Map getApplianceIPChangeInfo(Map elementMap) throws DSViewException {
        Long oid = toLong(elementMap.get("avctUnitOid"));
        record(oid);
        String token = ipChangeTokens.get(oid);
        if (token == null) {
            token = UUID.randomUUID().toString();
            ipChangeTokens.put(oid, token);
        }
        Map server = find("avctServer", "AvctAddress", "localhost");
        Map info = new HashMap();
        info.put("avctUnitIPChangeToken", token);
        info.put("avctUnitOid", oid);
        info.put("avctIPChangeServerType", server == null ? null : server.get("AvctType"));
        info.put("avctIPChangeServerIPList", server == null ? null : server.get("AvctIPAddress"));
        return info;
    }

    public synchronized void updateApplianceIPchangeToken(Map elementMap) throws DSViewException {
        Long oid = toLong(elementMap.get("avctUnitOid"));
        record(oid);
        ipChangeTokens.put(oid, (String) elementMap.get("avctUnitIPChangeToken"));
    }
}
