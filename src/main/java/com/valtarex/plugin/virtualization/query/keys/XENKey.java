/*
 * Maps a fixed set of metric definition names to XEN-specific keys and registers them in the
 * lookup tables inherited from BaseKey. Each public map pairs a group name with one KeyNamesEnum
 * key name. map() creates or reuses one XENKey per definition through get(), then files it in
 * KEYNAMES with its map, in KEYS with its group and in TOPICS with a collection topic. get()
 * returns an already registered instance or builds a new one, and the private constructor enters
 * each new instance into mInstances under KEY_TYPE and its definition.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * This class gives XEN related details.
 * Its keys are mapped here to the <code>BaseKey</code>.
 */
public class XENKey extends BaseKey {

    /**
     * Names this key type: it is what getType() returns and the outer key of mInstances under
     * which XENKey instances are filed.
     */
    public static final String KEY_TYPE = "XENKey";

    //Mapping xen keys to Avctoids
    public static final HashMap<String, String> HOST_HW_CPU_MHZ = new HashMap<String, String>() {

        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_NUM_VMS = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_VMS.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_NUM_NICS = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_NICS.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_NUM_CPU_CORES = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey());
        }
    };

    /**
     * Unlike the host counters, the datastore count is keyed by the DATASTORE group rather than
     * HOSTSYSTEM.
     */
    public static final HashMap<String, String> HOST_HW_NUM_DATASTORES = new HashMap<String, String>() {
        {
            put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey());
        }
    };

    public static final HashMap<String, String> VM_CPU_USAGE_MHZ = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_MEM_USAGE_MB = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_MEM_FREE_MB = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_MEM_SYSTEM = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_SYSTEM.getKey());
        }
    };

    /**
     * Adapter speed is the only entry keyed by "NETWORK ADAPTERS", the same group map() gives
     * avctVirtualNetAdapterSpeedMBS in KEYS.
     */
    public static final HashMap<String, String> HOST_HW_NET_ADAPTERS_SPEED = new HashMap<String, String>() {
        {
            put("NETWORK ADAPTERS", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_CONN_STATE = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_PHY_MEM_TOTAL_BY = new HashMap<String, String>() {
        {
            put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_DATASTORE_CAPACITY_BY = new HashMap<String, String>() {
        {
            put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey());
        }
    };

    public static final HashMap<String, String> HOST_HW_DATASTORE_FREE_SPACE_BY = new HashMap<String, String>() {
        {
            put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey());
        }
    };


    /**
     * Constructor
     *
     * @param szMetricDefinition metric definition
     */
    private XENKey(String szMetricDefinition) {

        Trace.logInfo("VirtualPlugin.BaseKey::XENKey", "Entering Constructor.");

        // mDefinition must be set before the registration below, because it is the inner key under
        // which this instance is filed.
        mDefinition = szMetricDefinition;
        Map<String, Key> types = mInstances.get(KEY_TYPE);
        // The per-type map is created lazily, so mInstances has no entry for KEY_TYPE until the
        // first XENKey is constructed.
        if (null == types) {
            types = new HashMap<>();
            mInstances.put(KEY_TYPE, types);

            Trace.logInfo("VirtualPlugin.BaseKey::XENKey", "Created a new types map: " + types
                          + "and added into mInstances with " + KEY_TYPE + "key");
        }
        // If a XENKey is already filed for this definition, it is kept and this new one is not
        // registered, so the first instance for a definition stays the registered one.
        if (null == types.get(mDefinition)) {
            types.put(mDefinition, this);

            Trace.logInfo("VirtualPlugin.BaseKey::XENKey", "Added this instance types map.");
        }

        Trace.logInfo("VirtualPlugin.BaseKey::XENKey", "Exiting Constructor.");

    }

    /**
     * <code>BaseKey</code> calls it to get the key
     * whether its new or old.
     *
     * @param szMetricDefinition metric definition
     * @return this key if it exists or a new one
     */
    public static Key get(String szMetricDefinition) {

        Trace.logInfo("VirtualPlugin.BaseKey::XENKeyget()", "Entering get method");

        // find is given KEY_TYPE, the same name the constructor files instances under, and a new
        // XENKey is built only when find returns null.
        Key instance = find(szMetricDefinition, KEY_TYPE);
        if (instance == null) {
            instance = new XENKey(szMetricDefinition);
        }

        Trace.logInfo("VirtualPlugin.BaseKey::XENKey.get()", "Exiting get method with: " + instance);

        return instance;

    }

    /**
     * Get the key type
     *
     * @return the type
     */
    @Override
    public String getType() {
        return KEY_TYPE;
    }

    /**
     * This method is called from the baseKey to
     * map the keys and prepare the list.
     */
    public static void map() {

        Trace.logInfo("VirtualPlugin.BaseKey::XENKey.map()", "Entering map method");

        //Associate xen keys and their enum values to corresponding avctOids
        Trace.logInfo("VirtualPlugin.BaseKey::XENKey.map()", "Initialize KEYNAMES");
        // Each definition is passed to get() three times, once per table; the first call may
        // construct and register the instance, and the two later calls go through find with the
        // same definition and KEY_TYPE. avctVirtualNumberNics and avctVirtualPhyNetAdapters both
        // receive the same HOST_HW_NUM_NICS object.
        KEYNAMES.put(get("avctVirtualCpuMHZ"), HOST_HW_CPU_MHZ);
        KEYNAMES.put(get("avctVirtualNumberVms"), HOST_HW_NUM_VMS);
        KEYNAMES.put(get("avctVirtualNumberNics"), HOST_HW_NUM_NICS);
        KEYNAMES.put(get("avctVirtualNumberPhysicalCpu"), HOST_HW_NUM_CPU_CORES);
        KEYNAMES.put(get("avctVirtualNumberDataStores"), HOST_HW_NUM_DATASTORES);
        KEYNAMES.put(get("avctVirtualCpuUsageMHZ"), VM_CPU_USAGE_MHZ);
        KEYNAMES.put(get("avctVirtualPhysicalMemoryUsageMB"), HOST_HW_MEM_USAGE_MB);
        KEYNAMES.put(get("avctVirtualPhysicalMemoryAvailMB"), HOST_HW_MEM_FREE_MB);
        KEYNAMES.put(get("avctVirtualPhysicalMemorySystemMB"), HOST_HW_MEM_SYSTEM);
        KEYNAMES.put(get("avctVirtualPhyNetAdapters"), HOST_HW_NUM_NICS);
        KEYNAMES.put(get("avctVirtualNetAdapterSpeedMBS"), HOST_HW_NET_ADAPTERS_SPEED);
        KEYNAMES.put(get("avctVirtualDeviceStatus"), HOST_HW_CONN_STATE);
        KEYNAMES.put(get("avctVirtualPhysicalMemoryTotalMB"), HOST_HW_PHY_MEM_TOTAL_BY);
        KEYNAMES.put(get("avctVirtualDatastoreCapacityMB"), HOST_HW_DATASTORE_CAPACITY_BY);
        KEYNAMES.put(get("avctVirtualDatastoreFreeMB"), HOST_HW_DATASTORE_FREE_SPACE_BY);

        // Mapping XEN keys and their corresponding group
        // Keys are associated to these groups
        Trace.logInfo("VirtualPlugin.BaseKey::XENKey.map()", "Initialize KEYS");

        // The group stored here for each definition is the single key of the map that definition
        // received in KEYNAMES, so the two tables agree; for example avctVirtualNumberDataStores
        // gets "DATASTORE", matching HOST_HW_NUM_DATASTORES.
        KEYS.put(get("avctVirtualCpuMHZ"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualNumberVms"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualNumberNics"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualNumberPhysicalCpu"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualNumberDataStores"), "DATASTORE");
        KEYS.put(get("avctVirtualCpuUsageMHZ"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualPhysicalMemoryUsageMB"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualPhysicalMemoryAvailMB"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualPhysicalMemorySystemMB"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualPhyNetAdapters"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualNetAdapterSpeedMBS"), "NETWORK ADAPTERS");
        KEYS.put(get("avctVirtualDeviceStatus"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualPhysicalMemoryTotalMB"), "HOSTSYSTEM");
        KEYS.put(get("avctVirtualDatastoreCapacityMB"), "DATASTORE");
        KEYS.put(get("avctVirtualDatastoreFreeMB"), "DATASTORE");

        // Mapping topics to Keys
        Trace.logInfo("VirtualPlugin.BaseKey::XENKey.map()", "Initialize TOPICS");

        // Most definitions (11 of 15) go to TOPIC_HARDWARE_GENERAL. The exceptions are adapter
        // speed under TOPIC_HARDWARE_VSWITCH_INFO, total physical memory under
        // TOPIC_HARDWARE_MEMORY, and datastore capacity and free space under
        // TOPIC_HARDWARE_STORAGE, while the datastore count stays general.
        TOPICS.put(get("avctVirtualCpuMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualNumberVms"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualNumberNics"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualNumberPhysicalCpu"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualNumberDataStores"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualCpuUsageMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualPhysicalMemoryUsageMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualPhysicalMemoryAvailMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualPhysicalMemorySystemMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualPhyNetAdapters"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualNetAdapterSpeedMBS"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_VSWITCH_INFO);
        TOPICS.put(get("avctVirtualDeviceStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
        TOPICS.put(get("avctVirtualPhysicalMemoryTotalMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
        TOPICS.put(get("avctVirtualDatastoreCapacityMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
        TOPICS.put(get("avctVirtualDatastoreFreeMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);

    }

}
