// Stand-in of the management server (the host) that loads the add-ons: it is not rebuilt. This
// plain stand-in offers its services (DSViewInterface) in memory, serves the add-on context to
// every thread, always refuses licences, loads add-ons, runs their decks and their VPN
// certificate upload feature, and hands them web requests, traps and server changes. See README
// "Host stand-in".
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.ClientInfo;
import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.LicenseManagerService;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.NmmServerHandler;
import com.valtarex.dsview.external.nmmapi.SystemInfo;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.dsview.external.nmmapi.controller.DeckSession;
import com.valtarex.dsview.server.model.Unit;
import com.valtarex.dsview.server.model.User;
import com.valtarex.dsview.server.service.nmm.Nmm;
import com.valtarex.dsview.server.service.nmm.VPNCertificateUploadFeatureInterface;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.w3c.dom.Element;

/**
 * Settings (system properties): host.address (this host's address, 127.0.0.1), host.version (what
 * SystemInfo.getVersion answers), host.dialupPool (the PPP address pool, comma separated),
 * host.secureMode (false: the add-unit step enrolls units non-secure; default true).
 * An add-on's descriptor is addon.properties in the package of its root class: "resources" names
 * its resource bundle, the deck.* and card.* entries its decks (see DeckSession). An add-on's
 * DialupManagementInterface is handed each dial-up setting stored.
 */
public class StandInHost implements DSViewInterface {
    private final MemoryRepository repository = new MemoryRepository();
    private final MemoryUtilityService utility = new MemoryUtilityService();
    private final LicenseManagerService licences = new RefusingLicenseManager();
    private final MemoryCredentialCache credentials = new MemoryCredentialCache();
    private final MemoryDialupManager dialup;
    private final Properties decks = new Properties();
    private final ClassLoader loader = StandInHost.class.getClassLoader();
    private final Nmm nmm = new Nmm() { };
    private volatile Context context = new Context(-1, null, 1, Locale.getDefault());
    /** each add-on's subscriptions: event type to the models of the units whose events it takes */
    private final Map<NmmAddOnInterface, Map<String, List<String>>> subscriptions =
            new HashMap<NmmAddOnInterface, Map<String, List<String>>>();
    private volatile NmmServerHandler serverHandler;

    /** Installs the context factory at once, so the add-ons find it before their first call. */
    public StandInHost() throws DSViewException {
        NmmAddonContextFactory.setNmmAddonContextFactory(new NmmAddonContextFactory() {
            public NmmAddonContext getNmmAddonContext() {
                return context;
            }
        });
        List<String> pool = new ArrayList<String>();
        for (int i = 1; i <= 16; i++) {
            pool.add("127.0.10." + i);
        }
        String setting = System.getProperty("host.dialupPool");
        dialup = new MemoryDialupManager(setting == null ? pool : Arrays.asList(setting.split(",")));
        Map server = new HashMap();
        server.put("AvctClassification", "avctServer");
        server.put("AvctName", "stand-in host");
        server.put("AvctAddress", "localhost");
        server.put("AvctIPAddress", System.getProperty("host.address", "127.0.0.1"));
        server.put("AvctType", "avctServer");
        repository.add(server);
    }

    /** The user the host serves next (oid -1: none), with the zone they work in. */
    public void setUser(long userOid, String userName, long activeZoneOid) {
        context = new Context(userOid, userName, activeZoneOid, Locale.getDefault());
    }

    /** Creates the add-on named, reads its descriptor and sets it up with this host. */
    public NmmAddOnInterface load(String className) throws Exception {
        Class<?> root = Class.forName(className, true, loader);
        InputStream in = root.getResourceAsStream("addon.properties");
        if (in != null) {
            Properties descriptor = new Properties();
            try {
                descriptor.load(in);
            } finally {
                in.close();
            }
            if (descriptor.getProperty("resources") != null) {
                utility.addBundle(descriptor.getProperty("resources"), loader);
            }
            decks.putAll(descriptor);
        }
        final NmmAddOnInterface addOn = (NmmAddOnInterface) root.getDeclaredConstructor().newInstance();
        Map setup = new HashMap();
        // the add-on's own view of this host: what it subscribes to through it is its own
        setup.put("dsviewInterface", Proxy.newProxyInstance(loader, new Class[] { DSViewInterface.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("registerListeners")) {
                    subscribe(addOn, (String) args[0], (String[]) args[1]);
                    return null;
                }
                try {
                    return m.invoke(StandInHost.this, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
        }));
        addOn.setup(setup);
        DialupManagementInterface dialupPart = addOn.getDialupManagementInterface();
        if (dialupPart != null) {
            dialup.addAddOn(dialupPart);
        }
        return addOn;
    }

    /** Opens a deck of a loaded add-on on a unit (the controller entity) and its target. */
    public DeckSession openDeck(String deckId, Map controllerEntity, Map targetEntity, Map auxData) {
        return new DeckSession(decks, loader, deckId, controllerEntity, targetEntity, auxData);
    }

    /**
     * The host's add-unit step: the add-on discovers the entity, the host stores the units found
     * (a unit found that it already holds by name and address is joined, not doubled), then enrolls the first
     * one and stores what enrollment returns on it. Returns that unit.
     */
    public Map addUnit(NmmAddOnInterface addOn, Map entity) throws DSViewException {
        ConfigManagementInterface config = addOn.getConfigManagementInterface();
        List found = config.discovery(entity, new HashMap());
        if (found == null || found.isEmpty()) {
            throw new DSViewException("discovery found nothing at " + entity.get("AvctAddress"));
        }
        Long oid = null;
        for (Object unit : found) {
            Long added = repository.addJoiningByName((Map) unit);
            oid = oid == null ? added : oid;
        }
        Map enrollConfig = new HashMap();
        enrollConfig.put("avctSecureMode", Boolean.valueOf(!"false".equals(System.getProperty("host.secureMode"))));
        Map enrolled = config.enroll(unit(oid), enrollConfig);
        if (enrolled != null) {
            Map update = new HashMap(enrolled);
            update.put("AvctOid", oid);
            repository.updateElement(update);
        }
        return unit(oid);
    }

    /**
     * The host's VPN certificate upload: it makes the feature class the interface element names
     * ("class"), sets it up with the element, and hands it the file when it supports the unit.
     * Returns the feature's answer, or null when the unit is not supported.
     */
    public Map uploadVpnCertificate(Element interfaceElement, Unit unit, User user, InputStream file) throws Exception {
        VPNCertificateUploadFeatureInterface feature = (VPNCertificateUploadFeatureInterface) Class
                .forName(interfaceElement.getAttribute("class"), true, loader).getDeclaredConstructor().newInstance();
        feature.init(nmm, interfaceElement);
        return feature.isUploadSupported(unit) ? feature.upload(unit, user, file) : null;
    }

    /**
     * The host's web request dispatch: hands the add-on a servlet request with these parameters
     * and body (an XML attachment, or null) and the user's locale, and returns what the add-on
     * wrote to the response.
     */
    public String webRequest(NmmAddOnInterface addOn, final Map<String, String> parameters, final String body)
            throws DSViewException {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                written.write(b);
            }
        };
        Object request = Proxy.newProxyInstance(loader, new Class[] { HttpServletRequest.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                switch (m.getName()) {
                case "getLocale": return context.locale;
                case "getReader": return new BufferedReader(new StringReader(body == null ? "" : body));
                case "getParameterNames": return Collections.enumeration(parameters.keySet());
                case "getParameter": return parameters.get(args[0]);
                default: throw new UnsupportedOperationException("stand-in request: " + m.getName());
                }
            }
        });
        Object response = Proxy.newProxyInstance(loader, new Class[] { HttpServletResponse.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getOutputStream")) {
                    return out;
                }
                throw new UnsupportedOperationException("stand-in response: " + m.getName());
            }
        });
        Map requestMap = new HashMap();
        requestMap.put("AvctWebRequestServletRequest", request);
        requestMap.put("AvctWebRequestServletResponse", response);
        addOn.getWebRequestInterface().webRequest(requestMap);
        return new String(written.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The host's trap receiver: a trap of that event type and specific id from the stored unit of
     * that oid, with its variable bindings (trap object OID to value), goes as an avctTrap map to
     * the add-on subscribed to that event type for the unit's model, and the status the add-on
     * returns is stored. Returns that status, or null when no add-on is subscribed or no unit has that oid.
     */
    public Map trap(String eventType, Long unitOid, int specificId, Map varBindings) throws DSViewException {
        Map unit = unit(unitOid);
        NmmAddOnInterface addOn = unit == null ? null : subscriber(eventType, model(unit));
        if (addOn == null) {
            return null;
        }
        unit.remove("AvctZConnections");   // a trap names its unit, not the unit's connections
        unit.remove("AvctAConnections");
        Map trap = new HashMap();
        trap.put("AvctClassification", "avctTrap");
        trap.put("AvctSpecificId", Integer.valueOf(specificId));
        trap.put("AvctUnit", unit);
        trap.put("AvctSnmpVarBindings", varBindings);
        Map status = addOn.getFaultManagementInterface().getStatusInformation(trap);
        storeStatus(unitOid, status);
        return status;
    }

    /**
     * Stores each entry of a unit's status map on what its key names: "avctRoot" the unit, each
     * "|port,type,id" step after it the connection at that A-end port of the unit reached so far.
     */
    private void storeStatus(Long unitOid, Map status) throws DSViewException {
        for (Object o : status.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String[] steps = ((String) e.getKey()).split("\\|");
            Map element = unit(unitOid);
            for (int i = 1; i < steps.length && element != null; i++) {
                Object from = i == 1 ? unitOid : ((Map) element.get("AvctZEnd")).get("AvctOid");
                element = repository.getElement(query("avctConnection", "AvctAEnd", from,
                        "AvctAEndPort", Integer.valueOf(steps[i].split(",")[0])));
            }
            if (element != null && e.getValue() != null) {
                Map update = new HashMap((Map) e.getValue());
                update.put("AvctOid", element.get("AvctOid"));
                repository.updateElement(update);
            }
        }
    }

    /**
     * Changes this server's address and SSH (data capture) and syslog ports, and hands them to the
     * server handler for each unit of a model an add-on subscribed to (a unit that fails is logged).
     */
    public void setServerProperties(String address, String sshPort, String syslogPort) throws DSViewException {
        Map server = repository.getElement(query("avctServer", "AvctAddress", "localhost"));
        Map update = new HashMap();
        update.put("AvctOid", server.get("AvctOid"));
        update.put("AvctIPAddress", address);
        update.put("AvctSshPort", sshPort);
        update.put("AvctSyslogPort", syslogPort);
        repository.updateElement(update);
        NmmServerHandler handler = serverHandler;
        for (Object unit : handler == null ? Collections.EMPTY_LIST : repository.getElements(query("avctUnit"))) {
            try {
                if (subscriber(null, model((Map) unit)) != null) {
                    handler.pushServerPropertiesIfServerMatches((Map) unit, address, sshPort, syslogPort);
                }
            } catch (Exception e) {   // each unit on its own: one that fails keeps none of the others from theirs
                System.err.println("server properties not pushed to " + ((Map) unit).get("AvctName") + ": " + e);
            }
        }
    }

    private synchronized void subscribe(NmmAddOnInterface addOn, String eventType, String[] models) {
        if (!subscriptions.containsKey(addOn)) {
            subscriptions.put(addOn, new HashMap<String, List<String>>());
        }
        subscriptions.get(addOn).put(eventType, new ArrayList<String>(Arrays.asList(models)));
    }

    /** The add-on subscribed to events of that type (of any type: null) from units of that model, or null. */
    private synchronized NmmAddOnInterface subscriber(String eventType, String model) {
        for (Map.Entry<NmmAddOnInterface, Map<String, List<String>>> s : subscriptions.entrySet()) {
            for (Map.Entry<String, List<String>> t : s.getValue().entrySet()) {
                if ((eventType == null || eventType.equals(t.getKey())) && t.getValue().contains(model)) {
                    return s.getKey();
                }
            }
        }
        return null;
    }

    /** A unit's model: its type without the "avct" prefix (avctACS8000: ACS8000). */
    private static String model(Map unit) {
        String type = (String) unit.get("AvctType");
        return type != null && type.startsWith("avct") ? type.substring(4) : type;
    }

    /** The stored unit of that oid, or null. */
    public Map unit(Long oid) throws DSViewException {
        return repository.getElement(query("avctUnit", "AvctOid", oid));
    }

    /** A query of that classification for elements with these attributes (name, value, ...). */
    private static Map query(String classification, Object... attributes) {
        Map filter = new HashMap();
        for (int i = 0; i < attributes.length; i += 2) {
            filter.put(attributes[i], attributes[i + 1]);
        }
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", classification);
        query.put("AvctQueryAttributes", filter);
        return query;
    }

    public MemoryRepository getRepositoryService() { return repository; }

    public UtilityService getUtilityService() { return utility; }

    public LicenseManagerService getLicenseManagerService() { return licences; }

    public MemoryCredentialCache getCachedCredentialService() { return credentials; }

    public DialupManagerService getDialupManagerService() { return dialup; }

    /** An add-on subscribes through the interface it was given at setup, which names it; this one names none. */
    public void registerListeners(String eventType, String[] models) throws DSViewException {
        throw new DSViewException("an add-on subscribes through the DSViewInterface it was given at setup");
    }

    public void setNmmServerHandler(NmmServerHandler handler) { serverHandler = handler; }

    public SystemInfo getSystemInfo() {
        return new SystemInfo() {
            public String getVersion() {
                return System.getProperty("host.version", "stand-in host");
            }
        };
    }

    /** The licence server stand-in: it grants no licence, ever. */
    static class RefusingLicenseManager implements LicenseManagerService {
        public boolean isLicensed(Map licenseMap, Map connectionMap) { return false; }

        public boolean reserve(Map licenseMap, Map connectionMap) { return false; }

        public void release(Map licenseMap, Map connectionMap) { }

        public Map licenseInfo(Map licenseMap) {
            Map info = new HashMap();
            info.put("AvctLicenseCount", Integer.valueOf(0));
            info.put("AvctLicenseReservedCount", Integer.valueOf(0));
            return info;
        }
    }

    /** What the add-ons learn of the user, in requests and in their own threads alike. */
    class Context implements NmmAddonContext, ClientInfo {
        private final long userOid;
        private final String userName;
        private final long zoneOid;
        private final Locale locale;

        Context(long userOid, String userName, long zoneOid, Locale locale) {
            this.userOid = userOid;
            this.userName = userName;
            this.zoneOid = zoneOid;
            this.locale = locale;
        }

        public DSViewInterface getDSView() { return StandInHost.this; }

        public long getUserOid() { return userOid; }

        public long getUserActiveZoneOid() { return zoneOid; }

        public String getUsername() { return userName; }

        public ClientInfo getClientInfo() { return this; }

        public List getLocales() { return new ArrayList(Collections.singletonList(locale)); }
    }
}
