// Part of the appliance stand-in (README "Appliance stand-in"): the appliance is a device and is
// not rebuilt. This is its state, kept in memory, and the answers to the add-on's exchanges.
package com.valtarex.standin.appliance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * An appliance with serial ports; two of them lead to a PDU each (pdu1, a cyclades-like "avctPm10"
 * with locking outlets, on port 7; pdu2, a raritan-like "avctPX25453", on port 8). Files moved on
 * /plugin/fileTransfer are kept under "&lt;file type&gt;/&lt;name&gt;". Users' sessions on the ports
 * are opened with openSession; the events it notifies each go to the destinations set for them.
 */
public class ApplianceState {
    public static final int SERIAL_PORTS = 8;
    static final String CONFIG_HEADER = "# appliance configuration";

    public String model = "ACS8000";
    public String unitType = "avctACS8000";
    public String name = "acs-standin";
    public String appVersion = "3.1.0.5";
    public String bootVersion = "1.0.4";
    public String minPluginRequired = "2.0.0";
    public boolean fips;
    public boolean nameChange;
    public boolean topologyChange;
    public int reboots;
    public final Map<String, String> ipChange = new HashMap<String, String>();
    public final List<Port> ports = new ArrayList<Port>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final List<String> pkcs12Stored = new ArrayList<String>();
    public final List<Map> pduTemplates = new ArrayList<Map>();
    public boolean secureMode;
    public boolean supports2048 = true;
    /** the known_hosts entries: host address to its public-key line */
    public final Map<String, String> knownHosts = new HashMap<String, String>();
    /** where the appliance sends data capture and syslog: dsviewIp, sshPort, syslogPort */
    public final Map<String, String> serverProperties = new HashMap<String, String>();
    public final List<Session> sessions = new ArrayList<Session>();
    public final Map<String, Event> events = new LinkedHashMap<String, Event>();
    private String uploadLock;
    private int nextSession = 1;

    /** An event's destinations, in the order of the events table columns. */
    static final String[] DESTINATIONS = { "trap", "syslog", "dsview", "email", "sms" };
    /** the multi-event edit's fields for them */
    static final List<String> MULTI_FIELDS = Arrays.asList("multisendSnmpTrap", "multisendSyslog", "multisendToDsview",
            "multisendEmail", "multisendSms");

    public static class Port {
        public final int number;
        public String name;
        public boolean defaultName = true;
        public String status = "enabled";
        public String protocol = "ssh";
        /** the authentication type of the port, null for none */
        public String authentication;
        public Pdu pdu;

        Port(int number) {
            this.number = number;
            this.name = "server-" + number;
        }
    }

    public static class Pdu {
        public final String id;
        public final String model;
        public String name;
        public String firmware = "1.0.0";
        public final List<Outlet> outlets = new ArrayList<Outlet>();

        Pdu(String id, String model, int outlets) {
            this.id = id;
            this.model = model;
            this.name = id;
            for (int i = 1; i <= outlets; i++) {
                this.outlets.add(new Outlet(i));
            }
        }
    }

    public static class Outlet {
        public final int number;
        public String name;
        public boolean on = true;
        public boolean locked;

        Outlet(int number) {
            this.number = number;
            this.name = "outlet-" + number;
        }
    }

    /** A user's session on a serial port. */
    public static class Session {
        public final String id;
        public final int port;
        public final String user;
        public final long start;

        Session(String id, int port, String user, long start) {
            this.id = id;
            this.port = port;
            this.user = user;
            this.start = start;
        }
    }

    /** An event the appliance notifies, and whether it goes to each destination. */
    public static class Event {
        public final String id;
        public final String name;
        public final Map<String, Boolean> send = new HashMap<String, Boolean>();

        Event(String id, String name, boolean trap) {
            this.id = id;
            this.name = name;
            send.put("trap", trap);
            send.put("syslog", true);
            send.put("dsview", true);
            send.put("email", false);
            send.put("sms", false);
        }
    }

    public ApplianceState() {
        for (int i = 1; i <= SERIAL_PORTS; i++) {
            ports.add(new Port(i));
        }
        ports.get(6).pdu = new Pdu("pdu1", "avctPm10", 4);
        ports.get(7).pdu = new Pdu("pdu2", "avctPX25453", 4);
        String[][] known = { { "1", "appliance rebooted" }, { "50", "user logged in" }, { "51", "user logged out" },
                { "100", "device powered on" }, { "101", "device powered off" }, { "352", "outlet turned on" },
                { "354", "outlet turned off" } };
        for (String[] e : known) {
            events.put(e[0], new Event(e[0], e[1], "1".equals(e[0])));
        }
    }

    /** A user logs in to a serial port (started that many milliseconds ago). */
    public synchronized Session openSession(int port, String user, long ago) throws StandInError {
        port(port);
        Session session = new Session("s" + nextSession++, port, user, System.currentTimeMillis() - ago);
        sessions.add(session);
        return session;
    }

    public Port port(int number) throws StandInError {
        if (number < 1 || number > ports.size()) {
            throw new StandInError("no serial port " + number);
        }
        return ports.get(number - 1);
    }

    public Pdu pdu(String id) throws StandInError {
        for (Port p : ports) {
            if (p.pdu != null && p.pdu.id.equals(id)) {
                return p.pdu;
            }
        }
        throw new StandInError(StandInError.GENERAL, "error.pdu.unknown", "no PDU " + id, String.valueOf(id));
    }

    public Outlet outlet(Pdu pdu, String number) throws StandInError {
        for (Outlet o : pdu.outlets) {
            if (String.valueOf(o.number).equals(number)) {
                return o;
            }
        }
        throw new StandInError("no outlet " + number + " on " + pdu.id);
    }

    // ---- discovery, indicators, versions

    Map discovery() {
        Map unit = new HashMap();
        unit.put("AvctClassification", "avctUnit");
        unit.put("AvctName", name);
        unit.put("AvctType", unitType);
        unit.put("AvctPartNumber", "ACS8016");
        unit.put("AvctSerialNumber", "0520000001");
        unit.put("AvctDescription", "serial console appliance (stand-in)");
        unit.put("AvctMacAddress", "00:e0:86:00:00:01");
        unit.put("AvctExtendedProperties", new HashMap());
        List connections = new ArrayList();
        for (Port p : ports) {
            Map conn = new HashMap();
            conn.put("AvctAEndPort", Integer.valueOf(p.number));
            conn.put("AvctAEndLabel", "ttyS" + p.number);
            conn.put("AvctZEndLabel", p.name);
            conn.put("AvctStatus", "avctOnline");
            Map zEnd = new HashMap();
            zEnd.put("AvctName", p.name);
            zEnd.put("AvctIsDefaultName", p.defaultName ? "yes" : "no");
            if (p.pdu == null) {
                conn.put("AvctType", "avctSerial");
                conn.put("AvctIdentifier", "ttyS" + p.number);
                zEnd.put("AvctClassification", "avctTarget");
                zEnd.put("AvctType", "avctServer");
                zEnd.put("portStatus", p.status);
                zEnd.put("portProtocol", p.protocol);
            } else {
                conn.put("AvctType", "avctSpc");
                conn.put("AvctIdentifier", p.pdu.id);
                zEnd.put("AvctClassification", "avctUnit");
                zEnd.put("AvctName", p.pdu.name);
                zEnd.put("AvctType", p.pdu.model);
                List outlets = new ArrayList();
                for (Outlet o : p.pdu.outlets) {
                    Map oc = new HashMap();
                    oc.put("AvctType", "avctPower");
                    oc.put("AvctAEndPort", Integer.valueOf(o.number));
                    oc.put("AvctPduNumber", "1");
                    oc.put("AvctIdentifier", String.valueOf(o.number));
                    oc.put("AvctStatus", "avctOnline");
                    Map target = new HashMap();
                    target.put("AvctClassification", "avctTarget");
                    target.put("AvctName", o.name);
                    target.put("AvctType", "avctServer");
                    target.put("AvctPowerStatus", o.on ? "avctPowerOn" : "avctPowerOff");
                    oc.put("AvctZEnd", target);
                    outlets.add(oc);
                }
                zEnd.put("AvctZConnections", outlets);
            }
            conn.put("AvctZEnd", zEnd);
            connections.add(conn);
        }
        unit.put("AvctZConnections", connections);
        return unit;
    }

    synchronized Map indicators() {
        Map root = new HashMap();
        root.put("AvctNameChange", String.valueOf(nameChange));
        root.put("avctTopologyChange", String.valueOf(topologyChange));
        nameChange = false;
        topologyChange = false;
        Map answer = new HashMap();
        answer.put("avctRoot", root);
        return answer;
    }

    Map versions() {
        Map versions = new HashMap();
        versions.put("AvctVersionApp", appVersion);
        versions.put("AvctVersionBoot", bootVersion);
        Map answer = new HashMap();
        answer.put("AvctVersions", versions);
        return answer;
    }

    // ---- status, sessions, events

    private boolean inSession(int port) {
        for (Session session : sessions) {
            if (session.port == port) {
                return true;
            }
        }
        return false;
    }

    private Map status(Port port) {
        Map status = new HashMap();
        status.put("AvctOperationalStatus", "enabled".equals(port.status) ? "avctResponding" : "avctNotResponding");
        status.put("avctSessionStatus", inSession(port.number) ? "avctActive" : "avctIdle");
        return status;
    }

    private static Map status(Outlet outlet) {
        Map status = new HashMap();
        status.put("AvctOperationalStatus", "avctResponding");
        status.put("AvctPowerStatus", outlet.on ? "avctOn" : "avctOff");
        return status;
    }

    /**
     * The status tree: each serial port with its operational and session status, each PDU with
     * its outlets and their power.
     */
    synchronized Map statusInformation() {
        List connections = new ArrayList();
        for (Port p : ports) {
            Map conn = new HashMap();
            conn.put("AvctAEndPort", Integer.valueOf(p.number));
            if (p.pdu == null) {
                conn.put("AvctType", "avctSerial");
                conn.put("AvctIdentifier", "ttyS" + p.number);
                conn.putAll(status(p));
            } else {
                conn.put("AvctType", "avctSpc");
                conn.put("AvctIdentifier", p.pdu.id);
                List outlets = new ArrayList();
                for (Outlet o : p.pdu.outlets) {
                    Map oc = new HashMap();
                    oc.put("AvctType", "avctPower");
                    oc.put("AvctPduNumber", "1");
                    oc.put("AvctAEndPort", Integer.valueOf(o.number));
                    oc.put("AvctIdentifier", String.valueOf(o.number));
                    Map status = status(o);
                    oc.put("AvctOperationalStatus", status.remove("AvctOperationalStatus"));
                    oc.put("AvctZEnd", status);
                    outlets.add(oc);
                }
                Map pdu = new HashMap();
                pdu.put("AvctZConnections", outlets);
                conn.put("AvctZEnd", pdu);
            }
            connections.add(conn);
        }
        Map answer = new HashMap();
        answer.put("AvctZConnections", connections);
        return answer;
    }

    /**
     * The status of each connection asked for by its path ("avctRoot|3,avctSerial,ttyS3",
     * "avctRoot|7,avctSpc,pdu1|102,avctPower,2"), its session status given per connection type;
     * unknown paths are left out.
     */
    synchronized Map connectionStatus(List rows) {
        Map all = new HashMap();
        for (Port p : ports) {
            if (p.pdu == null) {
                Map status = status(p);
                Map session = new HashMap();
                session.put("avctSerial", status.get("avctSessionStatus"));
                status.put("avctSessionStatus", session);
                all.put("avctRoot|" + p.number + ",avctSerial,ttyS" + p.number, status);
            } else {
                for (Outlet o : p.pdu.outlets) {
                    all.put("avctRoot|" + p.number + ",avctSpc," + p.pdu.id + "|" + (100 + o.number) + ",avctPower," + o.number,
                            status(o));
                }
            }
        }
        Map answer = new HashMap();
        for (Object row : rows == null ? Collections.EMPTY_LIST : rows) {
            if (all.containsKey(row)) {
                answer.put(row, all.get(row));
            }
        }
        return answer;
    }

    /** The sessions, all or those of one port. */
    synchronized Map sessionInformation(String portId) {
        List list = new ArrayList();
        for (Session session : sessions) {
            if (portId == null || portId.equals(String.valueOf(session.port))) {
                Map entry = new HashMap();
                entry.put("AvctId", session.id);
                entry.put("avctId", "ttyS" + session.port);
                entry.put("AvctPort", Integer.valueOf(session.port));
                entry.put("AvctType", "avctSerial");
                Map attributes = new HashMap();
                attributes.put("AvctStartTime", Long.valueOf(session.start));
                attributes.put("AvctUserName", session.user);
                entry.put("AvctAttributes", attributes);
                list.add(entry);
            }
        }
        Map answer = new HashMap();
        answer.put("AvctList", list);
        return answer;
    }

    synchronized Map disconnectSession(String id) throws StandInError {
        for (Iterator<Session> i = sessions.iterator(); i.hasNext();) {
            if (i.next().id.equals(id)) {
                i.remove();
                return new HashMap();
            }
        }
        throw new StandInError("no session " + id);
    }

    Event event(String id) throws StandInError {
        Event event = events.get(id);
        if (event == null) {
            throw new StandInError("no event " + id);
        }
        return event;
    }

    /**
     * The events table: a row per event (id, name, then "tick.yes" or "tick.no" per destination),
     * and a hidden row naming the fields of the multi-event edit.
     */
    synchronized Map events() {
        Map table = new HashMap();
        for (Event e : events.values()) {
            List row = new ArrayList();
            row.add(e.id);
            row.add(e.name);
            for (String destination : DESTINATIONS) {
                row.add(e.send.get(destination) ? "tick.yes" : "tick.no");
            }
            table.put(e.id, row);
        }
        table.put("com.valtarex.hidden", new ArrayList(MULTI_FIELDS));
        Map answer = new HashMap();
        answer.put("eventsTable", table);
        return answer;
    }

    private static List list(Object value) {
        return value instanceof List ? (List) value : value == null ? Collections.EMPTY_LIST : Collections.singletonList(value);
    }

    /**
     * The multi-event edit: state_var names the fields sent and state_val their former values; each
     * field sent with another value sets that destination of every event in multi_event. Nothing
     * changes when a field or event is unknown.
     */
    synchronized Map multiEventEdit(Map payload) throws StandInError {
        List vars = list(payload.get("state_var"));
        List values = list(payload.get("state_val"));
        if (vars.size() != values.size()) {
            throw new StandInError("state_var and state_val differ in length");
        }
        Map<String, Boolean> changes = new HashMap<String, Boolean>();
        for (int i = 0; i < vars.size(); i++) {
            int d = MULTI_FIELDS.indexOf(vars.get(i));
            Object value = payload.get(vars.get(i));
            if (d < 0 || value == null) {
                throw new StandInError("no field " + vars.get(i));
            }
            if (!value.equals(values.get(i))) {
                changes.put(DESTINATIONS[d], Boolean.valueOf("true".equals(value)));
            }
        }
        List<Event> chosen = new ArrayList<Event>();
        for (Object id : list(payload.get("multi_event"))) {
            chosen.add(event((String) id));
        }
        for (Event e : chosen) {
            e.send.putAll(changes);
        }
        return new HashMap();
    }

    /** The settings of one event: all five destinations, "true" or "false". */
    synchronized Map eventSettings(List<String> pathVars, Map payload) throws StandInError {
        Event event = event(pathVars.isEmpty() ? null : pathVars.get(0));
        String[] fields = { "sendSnmpTrap", "sendSyslog", "sendToDsview", "sendEmail", "sendSms" };
        Map<String, Boolean> settings = new HashMap<String, Boolean>();
        for (int d = 0; d < fields.length; d++) {
            Object value = payload.get(fields[d]);
            if (!"true".equals(value) && !"false".equals(value)) {
                throw new StandInError("bad " + fields[d] + " " + value);
            }
            settings.put(DESTINATIONS[d], Boolean.valueOf("true".equals(value)));
        }
        event.send.putAll(settings);
        return new HashMap();
    }

    // ---- enrolment: security mode, ports, known hosts, the server's ports

    synchronized Map securityMode(String action) throws StandInError {
        if ("clearSecureMode".equals(action)) {
            secureMode = false;
        } else if (!"get".equals(action)) {
            throw new StandInError("unknown action " + action);
        }
        Map answer = new HashMap();
        answer.put("modeValue", secureMode ? "secure" : "nonsecure");
        return answer;
    }

    Map certificateKeySize() {
        Map answer = new HashMap();
        answer.put("supports2048", supports2048 ? "yes" : "no");
        return answer;
    }

    /** portStatus "enabled" enables every serial port (with portProfile), "doNothing" leaves them. */
    synchronized Map enableAllPorts(Map payload) throws StandInError {
        Object status = payload.get("portStatus");
        if ("enabled".equals(status)) {
            if (!"cas".equals(payload.get("portProfile"))) {
                throw new StandInError("unknown port profile " + payload.get("portProfile"));
            }
            for (Port p : ports) {
                if (p.pdu == null) {
                    p.status = "enabled";
                }
            }
        } else if (!"doNothing".equals(status)) {
            throw new StandInError("unknown port status " + status);
        }
        return new HashMap();
    }

    synchronized Map setAllPortsAuthentication(Map payload) throws StandInError {
        if (!"enabled".equals(payload.get("portAuthentication"))) {
            throw new StandInError("unknown port authentication " + payload.get("portAuthentication"));
        }
        for (Port p : ports) {
            if (p.pdu == null) {
                p.authentication = (String) payload.get("portAuthenticationType");
            }
        }
        return new HashMap();
    }

    synchronized Map addToKnownHosts(Map payload) throws StandInError {
        String key = (String) payload.get("dsviewKey");
        if (payload.get("dsviewIp") == null || key == null || !key.startsWith("ssh-")) {
            throw new StandInError("no host address or key");
        }
        knownHosts.put((String) payload.get("dsviewIp"), key);
        return new HashMap();
    }

    synchronized Map removeFromKnownHosts(Map payload) throws StandInError {
        if (knownHosts.remove(payload.get("dsviewIp")) == null) {
            throw new StandInError("host " + payload.get("dsviewIp") + " is not known");
        }
        return new HashMap();
    }

    /** Takes the server's address and ports only from a server in its known hosts. */
    synchronized Map serverProperties(Map payload) throws StandInError {
        if (!knownHosts.containsKey(payload.get("dsviewIp"))) {
            throw new StandInError("the appliance reports to another server");
        }
        serverProperties.clear();
        for (String key : new String[] { "dsviewIp", "sshPort", "syslogPort" }) {
            serverProperties.put(key, (String) payload.get(key));
        }
        return new HashMap();
    }

    // ---- names

    /**
     * Entries "type,connId,port,outlet,name,chain,pdu" rename a serial port (avctSerial) or an
     * outlet of the PDU on the port (avctPower); a connection id other than "x" must be the port's
     * (ttyS&lt;port&gt;, or the PDU's id). "save,&lt;type&gt;" entries store them.
     */
    synchronized Map pushNames(List names) {
        StringBuilder results = new StringBuilder();
        for (Object o : names) {
            String entry = (String) o;
            String[] f = entry.split(",", -1);
            if ("save".equals(f[0])) {
                continue;
            }
            String result = "ok";
            try {
                if (f.length != 7) {
                    throw new StandInError("malformed entry");
                }
                Port port = port(Integer.parseInt(f[2]));
                if (!"x".equals(f[1]) && !f[1].equals(port.pdu == null ? "ttyS" + port.number : port.pdu.id)) {
                    throw new StandInError("connection " + f[1] + " is not on port " + port.number);
                }
                if ("avctSerial".equals(f[0]) && port.pdu == null) {
                    port.name = f[4];
                    port.defaultName = false;
                } else if ("avctPower".equals(f[0]) && port.pdu != null) {
                    outlet(port.pdu, f[3]).name = f[4];
                } else {
                    throw new StandInError("no " + f[0] + " on port " + port.number);
                }
            } catch (StandInError ex) {
                result = "error " + ex.getMessage();
            } catch (NumberFormatException ex) {
                result = "error bad port " + f[2];
            }
            results.append(entry).append('=').append(result).append(';');
        }
        Map answer = new HashMap();
        answer.put("retList", results.toString());
        return answer;
    }

    // ---- power

    Map powerData(String pduId, String outletNum) throws StandInError {
        Pdu pdu = pdu(pduId);
        Map property = new HashMap();
        Map power = new HashMap();
        Map answer = new HashMap();
        if (outletNum == null) {
            property.put("model", pdu.model);
            property.put("firmware", pdu.firmware);
            property.put("outlets", String.valueOf(pdu.outlets.size()));
            int on = 0;
            for (Outlet o : pdu.outlets) {
                on += o.on ? 1 : 0;
            }
            power.put("current", String.format(Locale.ROOT, "%.1f", 0.5 * on));
            power.put("voltage", "230");
            Map environment = new HashMap();
            environment.put("temperature", "24.5");
            environment.put("humidity", "40");
            answer.put("DATA_ENVIRONMENT_INFO", environment);
        } else {
            Outlet o = outlet(pdu, outletNum);
            property.put("name", o.name);
            property.put("locked", String.valueOf(o.locked));
            power.put("state", o.on ? "on" : "off");
            power.put("current", o.on ? "0.5" : "0.0");
        }
        answer.put("DATA_PROPERTY_INFO", property);
        answer.put("DATA_POWER_INFO", power);
        return answer;
    }

    /** on, off, cycle, lock and unlock of one outlet, or of every outlet of the PDU. */
    synchronized Map powerControl(String pduId, String outletNum, String operation) throws StandInError {
        Pdu pdu = pdu(pduId);
        List<Outlet> outlets = outletNum == null ? pdu.outlets : Collections.singletonList(outlet(pdu, outletNum));
        boolean locking = "avctPowerLock".equals(operation) || "avctPowerUnlock".equals(operation);
        if (locking && !"avctPm10".equals(pdu.model)) {
            throw new StandInError(pdu.id + " has no outlet locks");
        }
        for (Outlet o : outlets) {
            if (o.locked && !locking) {
                throw new StandInError(StandInError.GENERAL, "error.outlet.locked", "outlet " + o.number + " is locked",
                        String.valueOf(o.number));
            }
        }
        for (Outlet o : outlets) {
            if ("avctPowerOn".equals(operation) || "avctPowerCycle".equals(operation)) {
                o.on = true;
            } else if ("avctPowerOff".equals(operation)) {
                o.on = false;
            } else if (locking) {
                o.locked = "avctPowerLock".equals(operation);
            } else {
                throw new StandInError("unknown power operation " + operation);
            }
        }
        return new HashMap();
    }

    /**
     * Applies a template to a PDU that supports them (avctPm10): every field but pdu_id is a
     * "cyclades_*" setting; cyclades_custom_nominal must be a voltage of 100 to 240. The answer
     * repeats the settings (with the error when one is wrong); a PDU without templates answers
     * nothing.
     */
    synchronized Map pduTemplate(Map payload) throws StandInError {
        Pdu pdu = pdu((String) payload.get("pdu_id"));
        if (!"avctPm10".equals(pdu.model)) {
            return new HashMap();
        }
        for (Object o : payload.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            if (!"pdu_id".equals(key) && !key.startsWith("cyclades_")) {
                throw new StandInError(StandInError.GENERAL, "error.pdu.template.value", "unknown setting " + key, key,
                        String.valueOf(e.getValue())).answering(new HashMap(payload));
            }
        }
        Object nominal = payload.get("cyclades_custom_nominal");
        if (nominal != null) {
            try {
                int volts = Integer.parseInt(nominal.toString());
                if (volts < 100 || volts > 240) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException ex) {
                throw new StandInError(StandInError.GENERAL, "error.pdu.template.value", "bad nominal voltage",
                        "cyclades_custom_nominal", nominal.toString()).answering(new HashMap(payload));
            }
        }
        pduTemplates.add(new HashMap(payload));
        return new HashMap(payload);
    }

    // ---- operations

    synchronized void reboot() {
        reboots++;
    }

    synchronized Map ipChange(String action, Map payload) throws StandInError {
        if ("synctoken".equals(action)) {
            Object token = payload.get("token");
            if (token == null || token.toString().length() == 0) {
                throw new StandInError("no token to synchronise");
            }
            ipChange.clear();
            ipChange.putAll(payload);
        } else if ("cleartoken".equals(action)) {
            ipChange.clear();
        } else {
            throw new StandInError("unknown action " + action);
        }
        return new HashMap();
    }

    // ---- files: backup and restore, templates, firmware, PKCS12

    synchronized String configuration() {
        StringBuilder text = new StringBuilder(CONFIG_HEADER).append('\n');
        text.append("fips=").append(fips).append('\n');
        for (Port p : ports) {
            text.append("port.").append(p.number).append(".name=").append(p.name).append('\n');
            text.append("port.").append(p.number).append(".status=").append(p.status).append('\n');
            if (p.pdu != null) {
                for (Outlet o : p.pdu.outlets) {
                    text.append("outlet.").append(p.pdu.id).append('.').append(o.number).append(".name=").append(o.name).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Applies a configuration; nothing changes when any line of it is wrong. */
    synchronized void applyConfiguration(String text) throws StandInError {
        if (!text.startsWith(CONFIG_HEADER)) {
            throw new StandInError("not an appliance configuration");
        }
        Properties settings = new Properties();
        try {
            settings.load(new StringReader(text));
        } catch (IOException ex) {
            throw new StandInError("unreadable configuration");
        }
        List<Runnable> changes = new ArrayList<Runnable>();
        for (String key : settings.stringPropertyNames()) {
            final String value = settings.getProperty(key);
            final String[] k = key.split("\\.");
            try {
                if (k.length == 1 && "fips".equals(k[0])) {
                    changes.add(() -> fips = Boolean.parseBoolean(value));
                } else if (k.length == 3 && "port".equals(k[0])) {
                    final Port p = port(Integer.parseInt(k[1]));
                    if ("name".equals(k[2])) {
                        changes.add(() -> { p.defaultName = p.name.equals(value) && p.defaultName; p.name = value; });
                    } else if ("status".equals(k[2])) {
                        changes.add(() -> p.status = value);
                    } else {
                        throw new StandInError("unknown setting " + key);
                    }
                } else if (k.length == 4 && "outlet".equals(k[0]) && "name".equals(k[3])) {
                    final Outlet o = outlet(pdu(k[1]), k[2]);
                    changes.add(() -> o.name = value);
                } else {
                    throw new StandInError("unknown setting " + key);
                }
            } catch (NumberFormatException ex) {
                throw new StandInError("unknown setting " + key);
            }
        }
        for (Runnable change : changes) {
            change.run();
        }
    }

    synchronized byte[] file(int type, String name) throws StandInError {
        byte[] data = files.get(type + "/" + name);
        if (data == null) {
            throw new StandInError("no file " + name);
        }
        return data;
    }

    synchronized Map backup(String action, Map payload) throws StandInError {
        String name = (String) payload.get("localFilename");
        if ("dsview.backupRestore_saveconf".equals(action)) {
            files.put("1/" + name, configuration().getBytes(StandardCharsets.UTF_8));
        } else if ("dsview.backupRestore_restoreconf".equals(action)) {
            applyConfiguration(new String(file(1, name), StandardCharsets.UTF_8));
        } else {
            files.remove("1/" + name);
        }
        return new HashMap();
    }

    /** prepareToUpload: "yes" takes the upload lock, "no" while another holds it. */
    synchronized Map prepareToUpload(String what) {
        Map answer = new HashMap();
        answer.put("response", uploadLock == null ? "yes" : "no");
        if (uploadLock == null) {
            uploadLock = what;
        }
        return answer;
    }

    synchronized void releaseUpload() {
        uploadLock = null;
    }

    /** Installs the uploaded image: a text whose first line is "firmware &lt;version&gt;". */
    synchronized Map installFirmware(Map payload, boolean forPdu) throws StandInError {
        Map answer = new HashMap();
        releaseUpload();
        String name = (String) payload.get("localFilename");
        String[] image = new String(file(0, name), StandardCharsets.UTF_8).split("\n", 2);
        files.remove("0/" + name);
        if (!image[0].startsWith("firmware ")) {
            answer.put("upgrade_error", "not a firmware image");
            return answer;
        }
        String version = image[0].substring("firmware ".length()).trim();
        if (forPdu) {
            pdu((String) payload.get("pduIndex")).firmware = version;
            answer.put("reboot", "no");
        } else {
            appVersion = version;
            answer.put("reboot", "yes");
        }
        return answer;
    }

    synchronized Map template(String action, Map payload) throws StandInError {
        Map answer = new HashMap();
        if ("create_template".equals(action)) {
            answer.put("AvctFileDataInputstream", new ByteArrayInputStream(configuration().getBytes(StandardCharsets.UTF_8)));
            return answer;
        }
        releaseUpload();
        InputStream template = (InputStream) payload.get("template");
        if (template == null) {
            throw new StandInError("no template");
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            template.transferTo(text);
            applyConfiguration(text.toString("UTF-8"));
        } catch (IOException ex) {
            throw new StandInError("unreadable template");
        }
        return answer;
    }

    /** Stores an uploaded PKCS12 file (a DER SEQUENCE). */
    synchronized Map savePkcs12(Map payload) throws StandInError {
        releaseUpload();
        String name = (String) payload.get("localFilename");
        byte[] data = file(2, name);
        Map answer = new HashMap();
        if (data.length < 2 || data[0] != 0x30) {
            answer.put("upload_error", "Invalid PKCS12 file " + name);
        } else {
            pkcs12Stored.add(name);
            answer.put("upload_error", "PKCS12 File Store OK.");
        }
        return answer;
    }
}
