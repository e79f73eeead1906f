package com.valtarex.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the appliance events (SNMP traps, enterprise .1.3.6.1.4.1.10418.17) that DSView passes
 * to the add-on, and names the variable bindings they carry.
 */
public class PlugInEventHandler
{
    private static PlugInEventHandler instance = new PlugInEventHandler();

    private final Map<String, String> oids = new HashMap<String, String>();

    private PlugInEventHandler()
    {
    }

    public static PlugInEventHandler getInstance()
    {
        return instance;
    }

    /**
     * Until this runs, getOID returns null for every name. Running it again rewrites the same four
     * entries.
     */
    public synchronized void initialize()
    {
        oids.put("pmTrapObjectSerialPortNumber", ".1.3.6.1.4.1.10418.17.2.1");
        oids.put("pmTrapObjectPduNumber", ".1.3.6.1.4.1.10418.17.2.2");
        oids.put("pmTrapObjectPduId", ".1.3.6.1.4.1.10418.17.2.3");
        oids.put("pmTrapObjectSocketNumber", ".1.3.6.1.4.1.10418.17.2.4");
    }

    /**
     * @return the OID under which a trap carries the named object, the key of the trap's
     *         "AvctSnmpVarBindings" map
     */
    public synchronized Object getOID(String name)
    {
        // An unknown name gives null.
        return oids.get(name);
    }
}
