/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. The facade through
 * which the add-on reaches virtualization servers. No server is contacted: each call is answered
 * from the stand-in's Inventory, credentials and access method are checked against it, and
 * operations change it. Events are raised to the observers registered under one code per server
 * kind (200 Xen, 301 Hyper-V and VMM, 202 the others) for the systems registered with initSystem,
 * activateSystem or connectSystem.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.PrivilegeDescription;
import com.valtarex.vsi.authorization.Role;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.Inventory.Node;
import com.valtarex.vsi.debug.Logging;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import static com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum.*;

public final class VsiPortal {

    /** The blocks each topic gathers; a topic with none is flat: its own block's keys at the top. */
    private static final Map<CollectionTopicsEnum, String[]> TOPICS = new EnumMap<CollectionTopicsEnum, String[]>(CollectionTopicsEnum.class);
    /** The filter key a topic honours when the caller's property map holds it. */
    private static final Map<CollectionTopicsEnum, String> FILTERS = new EnumMap<CollectionTopicsEnum, String>(CollectionTopicsEnum.class);

    static {
        topic(TOPIC_HARDWARE_GENERAL, "HOSTSYSTEM", "NETWORK", "DATASTORE");
        topic(TOPIC_HARDWARE_MEMORY, "HOSTSYSTEM", "NETWORK");
        topic(TOPIC_HARDWARE_PROCESSORS, "HOSTSYSTEM", "HOSTSYSTEM PROCESSORS");
        topic(TOPIC_HARDWARE_STORAGE, "DATASTORE");
        topic(TOPIC_HARDWARE_NETWORKING, "NETWORKING", "PORT GROUPS", "NETWORK ADAPTERS", "VIRTUALMACHINENETWORKING");
        topic(TOPIC_HARDWARE_NETWORK_ADAPTERS, "NETWORK ADAPTERS");
        topic(TOPIC_HARDWARE_VSWITCH_INFO, "PORT GROUPS", "NETWORK ADAPTERS", "VIRTUALMACHINE");
        topic(TOPIC_HARDWARE_STORAGE_ADAPTERS, "STORAGE ADAPTERS");
        topic(TOPIC_HOSTED_VIRTUAL_MACHINES, "VIRTUALMACHINE", "HOSTSYSTEM");
        topic(TOPIC_HYPERV_VIRTUAL_MACHINES, "VIRTUALMACHINE");
        topic(TOPIC_HOSTED_HOSTS, "HOSTSYSTEM");
        topic(TOPIC_DATACENTERS, "DATACENTER");
        topic(TOPIC_CLUSTERS, "CLUSTERCOMPUTERESOURCE");
        topic(TOPIC_RESOURCE_POOLS, "RESOURCEPOOL");
        topic(TOPIC_EVENTS, "EVENTS");
        topic(TOPIC_TASKS, "TASKS");
        topic(TOPIC_ALARMS_TRIGGERED, "ALARMS TRIGGERED");
        topic(TOPIC_ALARMS_DEFINITION, "ALARMS DEFINITION");
        topic(TOPIC_SOFTWARE_LICENSED_FEATURES, "HOSTSYSTEM", "LICENSE FEATURES", "LICENSE ADD ONS");
        topic(TOPIC_SOFTWARE_DNS_ROUTING, "HOSTSYSTEM");
        topic(TOPIC_SOFTWARE_VM_START_STOP, "HOSTSYSTEM", "VMS START STOP");
        topic(TOPIC_SOFTWARE_SECURITY_PROFILE, "SECURITY PROFILE");
        topic(TOPIC_SOFTWARE_RESOURCE_ALLOC, "RESOURCE ALLOC");
        topic(TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL, "RESOURCE ALLOC DRILL");
        topic(TOPIC_SOFTWARE_RESOURCE_TYPE, "RESOURCE TYPE");
        topic(TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL, "RESOURCE TYPE DRILL");
        topic(TOPIC_VIRTUAL_SERVICE_SETTINGS, "VIRTUAL SERVICE SETTINGS");
        topic(TOPIC_SOFTWARE_UPDATE);
        topic(TOPIC_VM_SUMMARY, "VIRTUALMACHINE", "NETWORK");
        topic(TOPIC_VM_DISK, "VM DISKS");
        topic(TOPIC_VM_DATASTORE, "DATASTORE");
        topic(TOPIC_VM_NICS, "VM NICS");
        topic(TOPIC_VM_CONSOLE);
        FILTERS.put(TOPIC_EVENTS, "EVENT_TIME");
        FILTERS.put(TOPIC_TASKS, "TASK_QUEUE_TIME");
        FILTERS.put(TOPIC_HARDWARE_VSWITCH_INFO, "HOST_HW_NET_VSWITCH_NAME");
        FILTERS.put(TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL, "HOST_SW_RES_ALLOC_KEY");
        FILTERS.put(TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL, "HOST_SW_RES_ALLOC_KEY");
    }

    private static void topic(CollectionTopicsEnum topic, String... blocks) {
        TOPICS.put(topic, blocks);
    }

    /** An Observable per observer code; one lock over marking and notifying, so no event is dropped. */
    private static final class Observers extends Observable {
        synchronized void fire(VsiEvent event) {
            setChanged();
            notifyObservers(event);
        }
    }

    private static final Map<Integer, Observers> s_observers = new HashMap<Integer, Observers>();
    /** Registered systems: the address they were registered under, and their credentials. */
    private static final Map<String, QueryObject> s_systems = new LinkedHashMap<String, QueryObject>();

    private VsiPortal() {
    }

    // ---- systems -------------------------------------------------------------------------------

    /** Registers the systems; one that cannot be logged in to stays registered and raises EVENT_THREAD_ERROR. */
    public static void initSystem(QueryObject[] managed) throws VsiException {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        synchronized (Inventory.class) {
            for (QueryObject qo : managed) {
                s_systems.put(qo.getAddress(), qo.copy());
                try {
                    login(qo);
                } catch (VsiException e) {
                    Logging.LOG.warning("system " + qo.getAddress() + " not connected: " + e.getMessage());
                    QueryObject about = qo.copy();
                    about.setObjectType(qo.getReferenceType());
                    VsiEvent event = new VsiEvent(VsiEventType.EVENT_THREAD_ERROR, about, qo.getUserName()).reason("VSI" + e.getErrorCode());
                    events.add(event);
                }
            }
        }
        fire(events);
    }

    /** Logs in and registers the system. */
    public static void activateSystem(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            login(qo);
            s_systems.put(qo.getAddress(), qo.copy());
        }
    }

    /** Logs in with the query object's access method and registers the system under it. */
    public static void connectSystem(QueryObject qo) throws VsiException {
        activateSystem(qo);
    }

    public static boolean isSystemAvailable(QueryObject qo) {
        synchronized (Inventory.class) {
            return s_systems.containsKey(qo.getAddress());
        }
    }

    public static void removeSystem(QueryObject qo) {
        synchronized (Inventory.class) {
            s_systems.remove(qo.getAddress());
        }
    }

    public static void shutdownAllSystems() {
        synchronized (Inventory.class) {
            s_systems.clear();
        }
    }

    public static boolean areAllSystemsShutdown() {
        synchronized (Inventory.class) {
            return s_systems.isEmpty();
        }
    }

    /** Checks the credentials once; b asks for a fresh session, which every check here is. */
    public static void confirmSystem(QueryObject qo, boolean b) throws VsiException {
        testLogin(qo);
    }

    public static void testLogin(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            login(qo);
        }
    }

    /** Logs in again with new credentials; a registered system keeps them. */
    public static void reloginSystem(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            login(qo);
            if (s_systems.containsKey(qo.getAddress())) {
                s_systems.put(qo.getAddress(), qo.copy());
            }
        }
    }

    /** The connection of a registered system; with create, an unregistered one is activated first. */
    public static QueryWrapper getQueryWrapper(QueryObject qo, boolean create) throws VsiException {
        synchronized (Inventory.class) {
            if (!s_systems.containsKey(qo.getAddress())) {
                if (!create) {
                    throw new VsiException("system " + qo.getAddress() + " is not connected", VsiException.UNREACHABLE);
                }
                activateSystem(qo);
            }
            return new QueryWrapper(s_systems.get(qo.getAddress()));
        }
    }

    /** The system at the query object's address, once its type, access method and credentials check out. */
    static Node login(QueryObject qo) throws VsiException {
        Node system = Inventory.system(qo.getAddress());
        if (qo.getReferenceType() != 0 && qo.getReferenceType() != system.code()) {
            throw new VsiException(qo.getAddress() + " is not of type " + qo.getReferenceType(), VsiException.WRONG_SERVER_TYPE);
        }
        Node account = system;
        while (account.attrs.get("user") == null && account.parent != null) {
            account = account.parent;
        }
        String protocol = qo.getProtocolType() == 2 ? "http" : "https";
        if ((qo.getPort() != 0 && !account.attr("port", "" + qo.getPort()).equals("" + qo.getPort()))
                || (qo.getProtocolType() != 0 && !account.attr("protocol", protocol).equals(protocol))) {
            throw new VsiException("connection refused at " + qo.getAddress(), VsiException.CONNECTION_REFUSED);
        }
        String domain = qo.getDomainName();
        if (!account.attr("user", "").equals(qo.getUserName()) || !account.attr("password", "").equals(qo.getPassword())
                || (domain != null && !domain.isEmpty() && !account.attr("domain", domain).equalsIgnoreCase(domain))) {
            throw new VsiException("login refused for " + qo.getUserName() + " at " + qo.getAddress(), VsiException.LOGIN_FAILED);
        }
        return system;
    }

    /** The object the query object names inside its system; the system itself without an object id. */
    private static Node target(Node system, QueryObject qo) throws VsiException {
        if (qo.getObjectId() == null || qo.getObjectId().isEmpty()) {
            return system;
        }
        Node node = Inventory.node(qo.getObjectId());
        if (node == null || !node.isWithin(system)) {
            throw new VsiException("no object " + qo.getObjectId() + " on " + qo.getAddress(), VsiException.OBJECT_NOT_FOUND);
        }
        return node;
    }

    // ---- inventory -----------------------------------------------------------------------------

    /** The inventory tree: VirtualCenter (vCenter, VMM), HostSystem (ESX, Hyper-V) or XenServer (pool). */
    public static VirtualObject discoverSystem(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            return snapshot(login(qo));
        }
    }

    public static VirtualObject getVirtualObject(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            return snapshot(target(login(qo), qo));
        }
    }

    /** When the system's topology last changed, in epoch milliseconds. */
    public static long getConnectedSystemTimeStamp(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            return login(qo).changed;
        }
    }

    @SuppressWarnings("unchecked")
    private static VirtualObject snapshot(Node node) {
        if (node.isVm()) {
            return new VirtualMachine(node.id, node.name(), node.address(), node.attr("guest", ""));
        }
        if (node.isHost()) {
            HostSystem host = new HostSystem(node.id, node.name(), node.address(), node.attr("state", "connected"), node.code(),
                    Boolean.parseBoolean(node.attrs.get("embedded")), node.parent != null && node.parent.isPool() && node.parent.master() == node);
            for (Node vm : node.children) {
                host.getVirtualMachines().add(snapshot(vm));
            }
            return host;
        }
        if (node.isPool()) {
            XenServer pool = new XenServer(node.id, node.name(), (HostSystem) snapshot(node.master()));
            for (Node host : node.children) {
                if (host != node.master()) {
                    pool.getHosts().add(snapshot(host));
                }
            }
            return pool;
        }
        VirtualCenter center = new VirtualCenter(node.id, node.name(), node.address());
        for (Node host : node.children) {
            center.getHosts().add(snapshot(host));
        }
        return center;
    }

    /**
     * "ROOT DEVICE" and each virtual machine's name under the object, to a status code: 0
     * responding, 3 off, 4 suspended, 6 active (powered on), 1 not responding.
     */
    public static void getDeviceStatus(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            Node node = target(login(qo), qo);
            PropertyMap status = new PropertyMap();
            status.setProperty("ROOT DEVICE", status(node));
            for (Node vm : vms(node)) {
                if (vm != node) {
                    status.setProperty(vm.name(), status(vm));
                }
            }
            qo.setPropertyMap(status);
        }
    }

    private static int status(Node node) {
        if (!Inventory.up(node)) {
            return 1;
        }
        if (!node.isVm()) {
            return 0;
        }
        switch (node.attr("power", "")) {
        case "poweredOn": return 6;
        case "poweredOff": return 3;
        case "suspended": return 4;
        default: return 1;
        }
    }

    /**
     * The topics' data for the object, in a copy of qo. HOSTSYSTEM and VIRTUALMACHINE list the
     * hosts and virtual machines of the object (of the whole pool, master first, with
     * poolCollect) with their current names, addresses and states; other blocks come from the
     * object or its nearest ancestor that has them. The filters of qo's property map narrow the
     * lists of their topics.
     */
    public static QueryObject collectData(QueryObject qo, ArrayList<CollectionTopicsEnum> topics) throws VsiException {
        synchronized (Inventory.class) {
            Node system = login(qo);
            Node node = target(system, qo);
            Node scope = qo.isPoolCollect() ? system : node;
            QueryObject result = qo.copy();
            PropertyMap data = result.getPropertyMap();
            for (CollectionTopicsEnum topic : topics) {
                String[] blocks = TOPICS.get(topic);
                if (blocks.length == 0) {
                    Object flat = node.block(topic.name());
                    if (flat instanceof PropertyMap) {
                        data.setProperty("VIRTUALIZATION_UNIT_GUID", node.id);
                        data.mergePropertyMaps(copy((PropertyMap) flat));
                        if (topic == TOPIC_VM_CONSOLE) {
                            data.setProperty("VM_CONSOLE_TICKET", UUID.randomUUID().toString());
                        }
                    }
                    continue;
                }
                for (String block : blocks) {
                    Object value = collect(block.equals("HOSTSYSTEM") || block.equals("VIRTUALMACHINE") ? scope : node, block);
                    String filterKey = FILTERS.get(topic);
                    if (value instanceof List && filterKey != null && qo.getPropertyMap() != null && qo.getPropertyMap().containsKey(filterKey)) {
                        filter((List<?>) value, filterKey, qo.getPropertyMap().get(filterKey));
                    }
                    data.setProperty(block, value);
                }
            }
            return result;
        }
    }

    private static Object collect(Node node, String block) {
        ArrayList<PropertyMap> list = new ArrayList<PropertyMap>();
        if (block.equals("HOSTSYSTEM")) {
            for (Node host : hosts(node)) {
                PropertyMap map = copy(host.blocks.get(block));
                map.setProperty("HOST_NAME", host.name());
                map.setProperty("HOST_IP_ADDRESS", host.address());
                map.setProperty("HOST_HW_CONN_STATE", host.attr("state", "connected"));
                map.setProperty("HOST_HW_NUM_VMS", String.valueOf(host.children.size()));
                map.setProperty("VIRTUALIZATION_UNIT_GUID", host.id);
                list.add(map);
            }
        } else if (block.equals("VIRTUALMACHINE")) {
            for (Node vm : vms(node)) {
                PropertyMap map = copy(vm.blocks.get(block));
                map.setProperty("VM_NAME", vm.name());
                map.setProperty("VM_UUID", vm.id);
                map.setProperty("VM_IP_ADDRESS", vm.address());
                map.setProperty("VM_POWER_STATE", vm.attr("power", ""));
                map.setProperty("HOST_NAME", vm.parent.name());
                map.setProperty("VIRTUALIZATION_UNIT_GUID", vm.id);
                list.add(map);
            }
        } else {
            Object data = node.block(block);
            if (data instanceof PropertyMap) {
                PropertyMap map = copy((PropertyMap) data);
                map.setProperty("VIRTUALIZATION_UNIT_GUID", node.id);
                return map;
            }
            if (data != null) {
                for (Object map : (List<?>) data) {
                    list.add(copy((PropertyMap) map));
                }
            }
        }
        for (int i = 0; i < list.size(); i++) {   // each object carries its id, the rows of a virtual machine its VM_UUID
            if (!list.get(i).containsKey("VIRTUALIZATION_UNIT_GUID")) {
                list.get(i).setProperty("VIRTUALIZATION_UNIT_GUID", node.id + "/" + block + "/" + i);
            }
            if (node.isVm() && !list.get(i).containsKey("VM_UUID")) {
                list.get(i).setProperty("VM_UUID", node.id);
            }
        }
        return list;
    }

    /** Keeps the maps that lack the key or match it: the same value, or a date not before the filter's. */
    private static void filter(List<?> list, String key, Object wanted) {
        list.removeIf(o -> {
            Object value = ((PropertyMap) o).get(key);
            if (value == null) {
                return false;
            }
            return wanted instanceof Calendar && value instanceof Calendar ? ((Calendar) value).before(wanted) : !value.toString().equals(wanted.toString());
        });
    }

    /** The hosts of an object: a VM's host, a host itself, a server's hosts (a pool's master first). */
    private static List<Node> hosts(Node node) {
        if (node.isVm()) {
            return Arrays.asList(node.parent);
        }
        if (node.isHost()) {
            return Arrays.asList(node);
        }
        List<Node> hosts = new ArrayList<Node>(node.children);
        if (node.isPool()) {
            hosts.remove(node.master());
            hosts.add(0, node.master());
        }
        return hosts;
    }

    private static List<Node> vms(Node node) {
        if (node.isVm()) {
            return Arrays.asList(node);
        }
        List<Node> vms = new ArrayList<Node>();
        for (Node host : hosts(node)) {
            vms.addAll(host.children);
        }
        return vms;
    }

    private static PropertyMap copy(Object data) {
        PropertyMap map = new PropertyMap();
        if (data instanceof PropertyMap) {
            map.mergePropertyMaps((PropertyMap) data);
        }
        return map;
    }

    /** The roles of the system and the descriptions of their privileges. */
    public static AuthorizationRoles getAuthorizationRoles(QueryObject qo) throws VsiException {
        synchronized (Inventory.class) {
            Node node = login(qo);
            while (node.attrs.get("roles") == null && node.parent != null) {
                node = node.parent;
            }
            AuthorizationRoles roles = new AuthorizationRoles();
            for (String name : Inventory.list(node.attrs.get("roles"))) {
                String[] role = (Inventory.role(name) + ";").split(";", -1);
                ArrayList<String> privileges = new ArrayList<String>(Inventory.list(role[1]));
                roles.getRoles().add(new Role(name, Boolean.parseBoolean(role[0]), privileges));
                for (String id : privileges) {
                    String text = Inventory.privilege(id);
                    String[] part = ((text == null ? ";" + id : text) + ";;").split(";", -1);
                    roles.getPrivilegeMap().put(id, new PrivilegeDescription(part[1], part[0], part[2]));
                }
            }
            return roles;
        }
    }

    // ---- operations and events -----------------------------------------------------------------

    /**
     * Runs a power, reboot or rename operation (the new name under VM_NAME in qo's property map)
     * and raises its events; a refused operation raises the matching *_FAILED event with reason
     * "VSI<code>" and throws.
     */
    public static void performOperation(QueryObject qo, VsiOperationType op) throws VsiException {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        VsiException failure = null;
        synchronized (Inventory.class) {
            Node node = target(login(qo), qo);
            String user = qo.getUserName();
            Logging.LOG.fine(op + " on " + node.name() + " by " + user);
            if (op == VsiOperationType.OPERATION_RENAME_VM) {
                Object name = qo.getPropertyMap() == null ? null : qo.getPropertyMap().get("VM_NAME");
                if (!node.isVm() || name == null || name.toString().trim().isEmpty()) {
                    throw new VsiException("cannot rename " + node.name(), VsiException.NOT_SUPPORTED);
                }
                node.attrs.put("name", name.toString());
                node.root().changed = System.currentTimeMillis();
                event(events, node, VsiEventType.VM_NAME_CHANGED, user).vm(name.toString(), node.id, node.address());
            } else if (op == VsiOperationType.OPERATION_SOFT_REBOOT_HOST || op == VsiOperationType.OPERATION_HARD_REBOOT_HOST) {
                boolean soft = op == VsiOperationType.OPERATION_SOFT_REBOOT_HOST;
                if (!node.isHost()) {
                    throw new VsiException(node.name() + " is not a host", VsiException.NOT_SUPPORTED);
                }
                if (!Inventory.up(node)) {
                    failure = new VsiException(node.name() + " does not respond", VsiException.UNREACHABLE);
                    event(events, node, soft ? VsiEventType.HOST_SOFT_REBOOT_FAILED : VsiEventType.HOST_HARD_REBOOT_FAILED, user)
                            .reason("VSI" + failure.getErrorCode());
                } else {
                    event(events, node, soft ? VsiEventType.HOST_SOFT_REBOOT_STARTED : VsiEventType.HOST_HARD_REBOOT_STARTED, user);
                    event(events, node, soft ? VsiEventType.HOST_SOFT_REBOOT : VsiEventType.HOST_HARD_REBOOT, user);
                }
            } else {
                if (!node.isVm()) {
                    throw new VsiException(node.name() + " is not a virtual machine", VsiException.NOT_SUPPORTED);
                }
                String from;
                String to;
                VsiEventType failed;
                switch (op) {
                case OPERATION_TURN_ON_VM:
                    from = "poweredOff suspended"; to = "poweredOn"; failed = VsiEventType.VM_POWER_ON_FAILED; break;
                case OPERATION_TURN_OFF_VM:
                case OPERATION_FORCE_SHUTDOWN_VM:
                    from = "poweredOn suspended"; to = "poweredOff"; failed = VsiEventType.VM_POWER_OFF_FAILED; break;
                case OPERATION_SUSPEND_VM:
                    from = "poweredOn"; to = "suspended"; failed = VsiEventType.VM_SUSPEND_FAILED; break;
                default: // resets
                    from = "poweredOn"; to = "poweredOn"; failed = VsiEventType.VM_RESET_FAILED; break;
                }
                if (!Inventory.up(node) || !from.contains(node.attr("power", "?"))) {
                    failure = Inventory.up(node) ? new VsiException(node.name() + " is " + node.attr("power", ""), VsiException.INVALID_STATE)
                            : new VsiException(node.parent.name() + " does not respond", VsiException.UNREACHABLE);
                    event(events, node, failed, user).reason("VSI" + failure.getErrorCode()).operation(op.name());
                } else {
                    node.attrs.put("power", to);
                    event(events, node, failed == VsiEventType.VM_RESET_FAILED ? VsiEventType.VM_RESETTING : powerEvent(node, to), user);
                }
            }
        }
        fire(events);
        if (failure != null) {
            throw failure;
        }
    }

    static VsiEventType powerEvent(Node vm, String power) {
        return "poweredOn".equals(power) ? (vm.code() == 201 ? VsiEventType.XEN_POWERED_ON : VsiEventType.VM_POWERED_ON)
                : "suspended".equals(power) ? VsiEventType.VM_SUSPENDED : VsiEventType.VM_POWERED_OFF;
    }

    /**
     * The event of an object; it is recorded in its server's EVENTS and, when a registered system
     * holds the object, queued in out to go to the observers.
     */
    @SuppressWarnings("unchecked")
    static VsiEvent event(List<VsiEvent> out, Node node, VsiEventType type, String user) {
        String address = node.root().address();
        boolean registered = false;
        for (String system : s_systems.keySet()) {
            Node at = Inventory.find(system);
            if (!registered && at != null && !at.isVm() && node.isWithin(Inventory.owner(at))) {
                address = system;
                registered = true;
            }
        }
        QueryObject qo = new QueryObject();
        qo.setAddress(address);
        qo.setReferenceType(node.root().code());
        qo.setObjectType(node.code());
        qo.setObjectId(node.id);
        qo.setUnitName(node.name());
        VsiEvent event = new VsiEvent(type, qo, user);
        if (registered) {
            out.add(event);
        }
        PropertyMap record = new PropertyMap();
        record.setProperty("EVENT_TIME", event.getCreatedTime());
        record.setProperty("EVENT_TYPE", type.name());
        record.setProperty("EVENT_USER", user == null ? "" : user);
        record.setProperty("EVENT_DESCRIPTION", type.name() + " " + node.name());
        record.setProperty("TASK_NAME", "");
        record.setProperty("TASK_TARGET", node.name());
        ((List<PropertyMap>) node.root().blocks.computeIfAbsent("EVENTS", b -> new ArrayList<PropertyMap>())).add(record);
        return event;
    }

    /** Hands the events to the observers of their server kind's code, outside the inventory lock. */
    static void fire(List<VsiEvent> events) {
        for (VsiEvent event : events) {
            int type = event.getQueryObject().getReferenceType();
            int code = type == 200 ? 200 : type == 300 || type == 301 ? 301 : 202;
            Observers observers;
            synchronized (s_observers) {
                observers = s_observers.get(code);
            }
            if (observers != null) {
                observers.fire(event);
            }
        }
    }

    public static void registerEventObserver(int code, Observer observer) {
        synchronized (s_observers) {
            s_observers.computeIfAbsent(code, c -> new Observers()).addObserver(observer);
        }
    }

    /** How many observers are registered under the code. */
    public static int countEventObservers(int code) {
        synchronized (s_observers) {
            Observers observers = s_observers.get(code);
            return observers == null ? 0 : observers.countObservers();
        }
    }

    public static void unregisterEventObserver(int code, Observer observer) {
        synchronized (s_observers) {
            Observers observers = s_observers.get(code);
            if (observers != null) {
                observers.deleteObserver(observer);
            }
        }
    }
}
