// Stand-in of the management server's (host's) DialupManagerService: the host is not rebuilt; the
// appliances' dial-up settings and the host's pool of PPP addresses live in memory. See README
// "Host stand-in".
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;

import java.util.*;

public class MemoryDialupManager implements DialupManagerService {
    private static final String[] SESSION_IPS = { "AvctUnitModemSessionIp", "AvctUnitModemSessionRemoteIp" };

    private final Map<Object, Map> configs = new HashMap<Object, Map>();
    private final Set<String> free = new LinkedHashSet<String>();
    private final Set<String> used = new HashSet<String>();
    private final List<DialupManagementInterface> addOns = new ArrayList<DialupManagementInterface>();

    /** The pool starts with the given addresses. */
    public MemoryDialupManager(Collection<String> pool) {
        free.addAll(pool);
    }

    /** An add-on that takes part in dial-up (its DialupManagementInterface). */
    public synchronized void addAddOn(DialupManagementInterface addOn) {
        addOns.add(addOn);
    }

    /**
     * Has the add-ons apply the appliance's settings, then stores them as given; the session
     * addresses in them count as in use. Nothing is stored when an add-on fails.
     */
    public synchronized void setDialConfiguration(Map entity, Map config) throws DSViewException {
        Map stored = new HashMap(config);
        for (DialupManagementInterface addOn : addOns) {
            addOn.setDialConfiguration(entity, new HashMap(stored));
        }
        for (String key : SESSION_IPS) {
            if (stored.get(key) != null) {
                free.remove(stored.get(key));
                used.add((String) stored.get(key));
            }
        }
        configs.put(oid(entity), stored);
    }

    /** The appliance's settings, empty when none were stored. */
    public synchronized Map getDialConfiguration(Map entity) throws DSViewException {
        Map stored = configs.get(oid(entity));
        return stored == null ? new HashMap() : new HashMap(stored);
    }

    private static Object oid(Map entity) throws DSViewException {
        if (entity == null || entity.get("AvctOid") == null) {
            throw new DSViewException("no appliance oid");
        }
        return entity.get("AvctOid");
    }

    /** Returns an address to the pool. */
    public synchronized void addIpAddress(String ip) throws DSViewException {
        used.remove(ip);
        free.add(ip);
    }

    /** Takes a free address from the pool; null when the pool is empty. */
    public synchronized String getIpAddress() throws DSViewException {
        Iterator<String> it = free.iterator();
        if (!it.hasNext()) {
            return null;
        }
        String ip = it.next();
        it.remove();
        used.add(ip);
        return ip;
    }

    public synchronized boolean isIpAddressAvailable(String ip) throws DSViewException {
        return !used.contains(ip);
    }
}
