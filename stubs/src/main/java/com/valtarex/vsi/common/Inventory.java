/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code, and no part of its
 * API. The inventory the stand-in serves in place of real servers: servers, hosts, virtual
 * machines, their data per topic block, roles and privileges. It is read from the properties file
 * named by the system property "vsi.inventory" (a file, or a class-path resource), by default the
 * resource vsi-inventory.properties (the file says its format), or from the one a caller names
 * with load. set, add, remove and move stand for changes made on the servers by others: they
 * change the inventory and raise the matching events to the registered observers.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Inventory {

    /** A server, host or virtual machine. */
    static final class Node {
        final String id;
        /** virtualCenter, virtualVmm, virtualXen, virtualEsx, virtualHyperV or virtualMachine. */
        String type;
        Node parent;
        final List<Node> children = new ArrayList<Node>();
        final Map<String, String> attrs = new HashMap<String, String>();
        /** Block name to its data: one PropertyMap, or an ArrayList of them. */
        final Map<String, Object> blocks = new HashMap<String, Object>();
        /** Time of the last topology change (systems only). */
        long changed = System.currentTimeMillis();

        Node(String id) {
            this.id = id;
        }

        String attr(String name, String def) {
            String value = attrs.get(name);
            return value == null ? def : value;
        }

        String name() {
            return attr("name", id);
        }

        /** A Xen pool is reached at its master's address. */
        String address() {
            return isPool() ? master().address() : attr("address", "");
        }

        boolean isVm() {
            return "virtualMachine".equals(type);
        }

        boolean isPool() {
            return parent == null && "virtualXen".equals(type);
        }

        boolean isHost() {
            return !isVm() && !isPool() && !"virtualCenter".equals(type) && !"virtualVmm".equals(type);
        }

        /** The master of a Xen pool: the member marked so, else the first. */
        Node master() {
            for (Node host : children) {
                if (Boolean.parseBoolean(host.attrs.get("master"))) {
                    return host;
                }
            }
            return children.get(0);
        }

        Node root() {
            return parent == null ? this : parent.root();
        }

        boolean isWithin(Node ancestor) {
            return this == ancestor || (parent != null && parent.isWithin(ancestor));
        }

        /** The type code: 101 vCenter, 300 VMM, 100 ESX, 301 Hyper-V, 200 Xen, VMs 106, 201 or 302. */
        int code() {
            switch (type) {
            case "virtualCenter": return 101;
            case "virtualVmm": return 300;
            case "virtualEsx": return 100;
            case "virtualHyperV": return 301;
            case "virtualXen": return 200;
            default:
                String top = root().type;
                return "virtualXen".equals(top) ? 201 : "virtualHyperV".equals(top) || "virtualVmm".equals(top) ? 302 : 106;
            }
        }

        /** A block of this node, else of the nearest ancestor that has it. */
        Object block(String name) {
            for (Node n = this; n != null; n = n.parent) {
                if (n.blocks.containsKey(name)) {
                    return n.blocks.get(name);
                }
            }
            return null;
        }
    }

    private static Map<String, Node> s_nodes;
    private static List<Node> s_servers;
    private static Map<String, String> s_roles;
    private static Map<String, String> s_privileges;

    private Inventory() {
    }

    /** Loads the inventory from a file, or else a class-path resource, of that name. */
    public static void load(String location) throws IOException {
        Properties p = new Properties();
        File file = new File(location);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : Inventory.class.getResourceAsStream("/" + location)) {
            if (in == null) {
                throw new IOException("vsi inventory not found: " + location);
            }
            p.load(in);
        }
        load(p);
    }

    /** Replaces the inventory with the one described by p. */
    private static void load(Properties p) {
        Map<String, Node> nodes = new HashMap<String, Node>();
        Map<String, String> roles = new HashMap<String, String>();
        Map<String, String> privileges = new HashMap<String, String>();
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key).trim();
            if (key.startsWith("role.")) {
                roles.put(key.substring(5), value);
                continue;
            }
            if (key.startsWith("privilege.")) {
                privileges.put(key.substring(10), value);
                continue;
            }
            String[] part = key.split("\\.");
            if (part.length == 1) {
                continue; // "servers"
            }
            Node node = nodes.computeIfAbsent(part[0], Node::new);
            if (part.length == 2) {
                node.attrs.put(part[1], value);
            } else if (part.length == 3) {
                ((PropertyMap) node.blocks.computeIfAbsent(part[1], b -> new PropertyMap())).setProperty(part[2], typed(part[2], value));
            } else if (part.length == 4) {
                @SuppressWarnings("unchecked")
                TreeMap<Integer, PropertyMap> list = (TreeMap<Integer, PropertyMap>) node.blocks.computeIfAbsent(part[1], b -> new TreeMap<Integer, PropertyMap>());
                list.computeIfAbsent(Integer.valueOf(part[2]), i -> new PropertyMap()).setProperty(part[3], typed(part[3], value));
            } else {
                throw new IllegalArgumentException("vsi inventory: bad key " + key);
            }
        }
        for (Node node : nodes.values()) {
            for (Map.Entry<String, Object> block : node.blocks.entrySet()) {
                if (block.getValue() instanceof TreeMap) {
                    block.setValue(new ArrayList<Object>(((TreeMap<?, ?>) block.getValue()).values()));
                }
            }
        }
        List<Node> servers = new ArrayList<Node>();
        for (String id : list(p.getProperty("servers"))) {
            Node server = nodes.computeIfAbsent(id, Node::new);
            server.type = server.attr("type", "virtualEsx");
            link(server, nodes);
            servers.add(server);
        }
        synchronized (Inventory.class) {
            s_nodes = nodes;
            s_servers = servers;
            s_roles = roles;
            s_privileges = privileges;
        }
    }

    private static void link(Node node, Map<String, Node> nodes) {
        for (String id : list(node.attrs.get("children"))) {
            Node child = nodes.computeIfAbsent(id, Node::new);
            child.parent = node;
            child.type = childType(node);
            node.children.add(child);
            link(child, nodes);
        }
    }

    /** A server's or pool's children are its kind of host, a host's are virtual machines. */
    private static String childType(Node parent) {
        return "virtualCenter".equals(parent.type) ? "virtualEsx" : "virtualVmm".equals(parent.type) ? "virtualHyperV"
                : parent.isPool() ? "virtualXen" : "virtualMachine";
    }

    /** Values that look like 2024-05-01T10:00[:00] are dates; three keys have their own types. */
    private static Object typed(String key, String value) {
        if (value.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d)?")) {
            return GregorianCalendar.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()));
        }
        switch (key) {
        case "VM_NIC_CONNECTED": return Boolean.valueOf(value);
        case "VM_NIC_IPADDRESS": return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
        case "HOST_HW_DATASTORE_BLOCK_SIZE_MB": return Integer.valueOf(value);
        default: return value;
        }
    }

    static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static void ensureLoaded() {
        if (s_nodes == null) {
            try {
                load(System.getProperty("vsi.inventory", "vsi-inventory.properties"));
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    static Node node(String id) {
        ensureLoaded();
        return id == null ? null : s_nodes.get(id);
    }

    static List<Node> servers() {
        ensureLoaded();
        return s_servers;
    }

    /** Role name to "<built-in true|false>;<privilege id>,...". */
    static String role(String name) {
        ensureLoaded();
        return s_roles.get(name);
    }

    /** Privilege id to "<group>;<name>;<summary>". */
    static String privilege(String id) {
        ensureLoaded();
        return s_privileges.get(id);
    }

    /**
     * The system that answers at an address: a server, a Xen pool at its master's address, or a
     * managed host reached on its own.
     */
    static Node system(String address) throws VsiException {
        Node node = find(address);
        if (node == null || "false".equals(node.attrs.get("reachable")) || (node.isHost() && !up(node))) {
            throw new VsiException("no server answers at " + address, VsiException.UNREACHABLE);
        }
        if (node.isVm()) {
            throw new VsiException(address + " is a virtual machine", VsiException.WRONG_SERVER_TYPE);
        }
        if (node.parent != null && node.parent.isPool() && node.parent.master() != node) {
            throw new VsiException(address + " is a member of a Xen pool", VsiException.XEN_POOL_MEMBER, node.parent.address());
        }
        return owner(node);
    }

    /** The system a server or host at an address stands for: a pool member's pool, else itself. */
    static Node owner(Node node) {
        return node.parent != null && node.parent.isPool() ? node.parent : node;
    }

    /** The object at an address; a name is resolved when no address matches. */
    static Node find(String address) {
        if (address == null) {
            return null;
        }
        for (Node server : servers()) {
            if (server.address().equals(address)) {
                return server;
            }
        }
        for (Node node : s_nodes.values()) {
            if (node.parent != null && node.address().equals(address)) {
                return node;
            }
        }
        try {
            String ip = InetAddress.getByName(address).getHostAddress();
            return ip.equals(address) ? null : find(ip);
        } catch (IOException e) {
            return null;
        }
    }

    /** A host is up while connected; a virtual machine while its host is. */
    static boolean up(Node node) {
        return node.isVm() ? up(node.parent) : !node.isHost() || "connected".equals(node.attr("state", "connected"));
    }

    /**
     * A change made on the server by others: "name" or "address" of any object (a topology change;
     * for a virtual machine VM_NAME_CHANGED, VM_IP_CHANGED), "power" of a virtual machine
     * (poweredOn, poweredOff, suspended), "state" of a host (connected raises HOST_CONNECTED, any
     * other HOST_SHUTDOWN), "reachable" of a server (false raises EVENT_THREAD_ERROR, true
     * EVENT_THREAD_RECOVERED); other attributes (credentials, ...) change silently.
     */
    public static void set(String id, String attribute, String value) {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        synchronized (Inventory.class) {
            Node node = existing(id);
            if (value.equals(node.attrs.put(attribute, value))) {
                return;
            }
            if (attribute.equals("name") || attribute.equals("address")) {
                node.root().changed = System.currentTimeMillis();
            }
            String address = node.attr("address", "");
            if (node.isVm() && attribute.equals("name")) {
                VsiPortal.event(events, node, VsiEventType.VM_NAME_CHANGED, null).vm(value, id, address);
            } else if (node.isVm() && attribute.equals("address")) {
                VsiPortal.event(events, node, VsiEventType.VM_IP_CHANGED, null).vm(node.name(), id, value);
            } else if (node.isVm() && attribute.equals("power")) {
                VsiPortal.event(events, node, VsiPortal.powerEvent(node, value), null);
            } else if (node.isHost() && attribute.equals("state")) {
                VsiPortal.event(events, node, "connected".equals(value) ? VsiEventType.HOST_CONNECTED : VsiEventType.HOST_SHUTDOWN, null);
            } else if (node.parent == null && attribute.equals("reachable")) {
                boolean reachable = Boolean.parseBoolean(value);
                VsiPortal.event(events, node, reachable ? VsiEventType.EVENT_THREAD_RECOVERED : VsiEventType.EVENT_THREAD_ERROR, null)
                        .reason(reachable ? null : "VSI" + VsiException.UNREACHABLE);
            }
        }
        VsiPortal.fire(events);
    }

    /** A host added to a server or pool (HOST_ADDED), or a virtual machine to a host (VM_CREATED, powered off). */
    public static void add(String parentId, String id, String name, String address) {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        synchronized (Inventory.class) {
            Node parent = existing(parentId);
            if (parent.isVm() || s_nodes.containsKey(id)) {
                throw new IllegalArgumentException("vsi inventory: cannot add " + id + " to " + parentId);
            }
            Node node = new Node(id);
            node.attrs.put("name", name);
            node.attrs.put("address", address);
            node.parent = parent;
            node.type = childType(parent);
            if (node.isVm()) {
                node.attrs.put("power", "poweredOff");
            }
            parent.children.add(node);
            s_nodes.put(id, node);
            node.root().changed = System.currentTimeMillis();
            VsiPortal.event(events, node, node.isVm() ? VsiEventType.VM_CREATED : VsiEventType.HOST_ADDED, null)
                    .owner(parent.name(), parent.root().address());
        }
        VsiPortal.fire(events);
    }

    /** A host (HOST_REMOVED) or virtual machine (VM_REMOVED) removed from its server. */
    public static void remove(String id) {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        synchronized (Inventory.class) {
            Node node = existing(id);
            if (node.parent == null) {
                throw new IllegalArgumentException("vsi inventory: " + id + " is a server");
            }
            VsiPortal.event(events, node, node.isVm() ? VsiEventType.VM_REMOVED : VsiEventType.HOST_REMOVED, null)
                    .owner(node.parent.name(), node.root().address());
            node.root().changed = System.currentTimeMillis();
            node.parent.children.remove(node);
            s_nodes.remove(id);
            for (Node child : node.children) {
                s_nodes.remove(child.id);
            }
        }
        VsiPortal.fire(events);
    }

    /** A virtual machine migrated to another host of its server (VM_MIGRATED, XEN_MIGRATED in a pool). */
    public static void move(String vmId, String hostId) {
        List<VsiEvent> events = new ArrayList<VsiEvent>();
        synchronized (Inventory.class) {
            Node vm = existing(vmId);
            Node to = existing(hostId);
            if (!vm.isVm() || !to.isHost() || to.root() != vm.root()) {
                throw new IllegalArgumentException("vsi inventory: cannot move " + vmId + " to " + hostId);
            }
            Node from = vm.parent;
            from.children.remove(vm);
            to.children.add(vm);
            vm.parent = to;
            vm.root().changed = System.currentTimeMillis();
            VsiPortal.event(events, vm, vm.code() == 201 ? VsiEventType.XEN_MIGRATED : VsiEventType.VM_MIGRATED, null)
                    .hosts(from.name(), to.name());
        }
        VsiPortal.fire(events);
    }

    private static Node existing(String id) {
        Node node = node(id);
        if (node == null) {
            throw new IllegalArgumentException("vsi inventory: no object " + id);
        }
        return node;
    }
}
