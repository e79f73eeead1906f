/*
 * Builds and caches one ESXKey object for each metric definition string, and fills the shared
 * KEYNAMES, KEYS and TOPICS tables that link each key to a metric name and a collection topic. The
 * static maps each hold one pair: an object-type label such as "HOSTSYSTEM" and the name string
 * from KeyNamesEnum. get() creates a key only when find() returns none, and the private
 * constructor then stores the new key in the inherited mInstances registry. map() calls get() once
 * per definition for each of the three tables, so KEYNAMES, KEYS and TOPICS all end up keyed by
 * the Key objects that get() returns.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Key type for ESX metrics: instances are built through get(), which registers each new one in the
 * BaseKey registry under KEY_TYPE and its definition string.
 */
public class ESXKey extends BaseKey {
   /**
    * Definition of Key type ESX.
    */
   public final static String KEY_TYPE = "ESXKey";

   /**
    * List of the OID_TO_KEY types for the ESX keys.
    */
   // VM CPU Usage (in Mhz)
   public static final HashMap<String,String> VM_CPU_USAGE_MHZ = new HashMap<String,String>(){{ 
    // Each map uses double-brace initialization: an anonymous HashMap subclass whose instance
    // initializer runs put once when the class is loaded, leaving exactly one entry whose key is
    // the object-type label and whose value is the KeyNamesEnum name.
    put("VIRTUALMACHINE", KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey() );
              }};
 
   // host CPU Mhz
   public static final HashMap<String,String> HOST_HW_CPU_MHZ = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_CPU_MHZ.getKey() );
              }};
   
   // Number of VMS available in a given host system
   public static final HashMap<String,String> HOST_HW_NUM_VMS = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_NUM_VMS.getKey() );
              }};
   
   // Number of NICs available in a host system
   public static final HashMap<String,String> HOST_HW_NUM_NICS = new HashMap<String,String>(){{
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_NUM_NICS.getKey() );
              }};
   
   // Number of CPU cores in host systems
   public static final HashMap<String,String> HOST_HW_NUM_CPU_CORES = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey() );
              }};
              
   // Number of data stores in host system
   public static final HashMap<String,String> HOST_HW_NUM_DATASTORES = new HashMap<String,String>(){{ 
    // Unlike most host counts, this pair is keyed by "DATASTORE"; map() puts "DATASTORE" into KEYS
    // for the matching definition, so the two strings agree.
    put("DATASTORE", KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey() );
              }};
              
   // Host CPU Usage mhz
   public static final HashMap<String,String> HOST_HW_CPU_USAGE_MHZ = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey() );
              }};
              
   // Host memory usage mb
   public static final HashMap<String,String> HOST_HW_MEM_USAGE_MB = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey() );
              }};
   
   // Host Free system memory
   public static final HashMap<String,String> HOST_HW_MEM_FREE_MB = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey() );
              }};
              
   // Host System memory in mb
   public static final HashMap<String,String> HOST_HW_MEM_SYSTEM = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_MEM_SYSTEM.getKey() );
              }};
              
   // host boot time
   public static final HashMap<String,String> HOST_HW_BOOT_TIME = new HashMap<String,String>(){{ 
    // Keyed by the label "RESOURCE ALLOC", which no KEYS entry in map() uses.
    put("RESOURCE ALLOC", KeyNamesEnum.HOST_HW_BOOT_TIME.getKey() );
              }};
              
   // block size of host data store in mb
   public static final HashMap<String,String> HOST_HW_DATASTORE_BLOCK_SIZE_MB = new HashMap<String,String>(){{ 
    put("DATASTORE", KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey() );
              }};
              
   // host network adapters device type
   public static final HashMap<String,String> HOST_HW_NET_ADAPTERS_DEVICE = new HashMap<String,String>(){{ 
    // The three network-adapter maps share the "NETWORK ADAPTERS" label, which matches the KEYS
    // value map() gives the adapter-speed definition.
    put("NETWORK ADAPTERS", KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey() );
              }};
              
   // host network speed
   public static final HashMap<String,String> HOST_HW_NET_ADAPTERS_SPEED = new HashMap<String,String>(){{ 
    put("NETWORK ADAPTERS", KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey() );
              }};
              
   // Host network adapters write speed
   public static final HashMap<String,String> HOST_HW_NET_ADAPTERS_WRITE_SPEED = new HashMap<String,String>(){{ 
    put("NETWORK ADAPTERS", KeyNamesEnum.HOST_HW_NET_ADAPTERS_WRITE_SPEED.getKey() );
              }};
              
   // Number of host physical cpus
   public static final HashMap<String,String> HOST_HW_NUM_PHY_CPU = new HashMap<String,String>(){{ 
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey() );
              }};
              
   // VM POWER STATE
   public static final HashMap<String,String> VM_POWER_STATE = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_POWER_STATE.getKey() );
              }};
              
   // HOST HW CONNECTION STATE
   public static final HashMap<String,String> HOST_HW_CONN_STATE = new HashMap<String,String>(){{
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_CONN_STATE.getKey() );
              }};
              
   // HOST HW PHYSICAL MEM TOTAL
   public static final HashMap<String,String> HOST_HW_PHY_MEM_TOTAL_BY = new HashMap<String,String>(){{
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey() );
              }};
              
   // memory size for a virtual machine
   public static final HashMap<String,String> VM_MEM_SIZE_MB = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_MEM_SIZE_MB.getKey() );
              }};
              
   // virtual machine memory overhead
   public static final HashMap<String,String> VM_MEM_OVERHEAD = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_MEM_OVERHEAD.getKey() );
              }};
              
   // virtual machine disk capacity in bytes
   public static final HashMap<String,String> VM_DISK_CAPACITY_BY = new HashMap<String,String>(){{
    // Keyed by "VM DISKS", a label distinct from the "VIRTUALMACHINE" label used by the other VM
    // maps.
    put("VM DISKS", KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey() );
              }};      
              
   // virtual machine suspend time
   public static final HashMap<String,String> VM_SUSPEND_TIME = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_SUSPEND_TIME.getKey() );
              }};
   
   // virtual machine memory usage in mb
   public static final HashMap<String,String> VM_MEM_USAGE_MB = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_MEM_USAGE_MB.getKey() );
              }};   
              
   // virtual machine guest memory usage size in mb
   public static final HashMap<String,String> VM_GUEST_MEM_USAGE_MB = new HashMap<String,String>(){{
    put("VIRTUALMACHINE", KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey() );
              }};        
              
   // data store capacity in bytes
   public static final HashMap<String,String> HOST_HW_DATASTORE_CAPACITY_BY = new HashMap<String,String>(){{
    put("DATASTORE", KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey() );
              }};   
              
   // Host data store free space in bytes
   public static final HashMap<String,String> HOST_HW_DATASTORE_FREE_SPACE_BY = new HashMap<String,String>(){{
    put("DATASTORE", KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey() );
              }};   
              
   // Host logical cpu number
   public static final HashMap<String,String> HOST_HW_NUM_LOG_CPU = new HashMap<String,String>(){{
    put("HOSTSYSTEM", KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey() );
              }};      

   /**
    * Does nothing. Key types should only be instantiated through their "get"
    * methods .
    */
   public ESXKey() {
}

   /**
    * Constructor for a Key class.
    * 
    * @param szMetricDefinition
    *           definition of the ESXKey.
    */
   private ESXKey(final String szMetricDefinition) {
      // Runs only from get(), after find() has returned null for this definition.
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey",
         "Entering Constructor.");
      // The definition is set first because it is the key this instance is stored under in the
      // per-type map below.
      mDefinition = szMetricDefinition;
      // mInstances holds one inner map per key type; this constructor only reads and writes the
      // inner map under KEY_TYPE.
      Map<String, Key> types = mInstances.get(ESXKey.KEY_TYPE);
      // The first ESXKey ever built finds no inner map yet, so it creates an empty one and stores
      // it; every later construction reuses that map.
      if (null == types) {
         types = new HashMap<String, Key>();
         mInstances.put(ESXKey.KEY_TYPE, types);
         Trace.logInfo("VirtualPlugin.BaseKey::ESXKey",
            new StringBuilder().append("Created a new types map: ").append(types).
            append("and added into mInstances with ").append(ESXKey.KEY_TYPE)
            .append("key").toString());
      }
      // Only the first instance for a definition is stored. If a second instance with the same
      // definition is built, the map keeps the earlier one, and the new object is returned to its
      // caller without being registered.
      if (null == types.get(mDefinition)) {
         types.put(mDefinition, this);
         Trace.logInfo("VirtualPlugin.BaseKey::ESXKey",
            "Added this instance types map.");
      }
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey",
         "Exiting Constructor.");
   }

   /**
    * Generic Getter which will be used by BaseKey public static methods.
    * 
    * @param szMetricDefinition
    *           the type of ESXKey.
    * 
    * @return the specific ESXKey based on szMetricDefinition.
    */
   public static Key get(final String szMetricDefinition) {
      // Find-or-create: for example, the first get("avctVirtualCpuMHZ") makes mInstances hold
      // "ESXKey" -> {"avctVirtualCpuMHZ" -> new key}.
      Trace
         .logInfo("VirtualPlugin.BaseKey::ESXKeyget()",
            "Entering get method");
      // The lookup is scoped by KEY_TYPE, so the same definition string can belong to several key
      // types without clashing at this step.
      Key instance = find(szMetricDefinition, KEY_TYPE);
      // A null result means no key is known for this type and definition, so a new one is built,
      // and its constructor registers it.
      if (instance == null) {
         instance = new ESXKey(szMetricDefinition);
      }
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey.get()",
         "Exiting get method with: " + instance);
      // The result is never null: it is either the found key or the newly built one.
      return instance;
   }

   /**
    * Return the type of ESX Key.
    */
   @Override
   public String getType() {
      // Returns the same constant that the constructor and get() use to scope this type in
      // mInstances.
      return KEY_TYPE;
   }

   /**
    * Initialize the KEYS, KEYNAMES, and TOPICS maps used to associate keys to
    * their friendly names and topics.
    */
   public static void map() {
      // Fills the three inherited tables for 16 definitions. Each put calls get(), so the first
      // call for each definition creates and registers its key, and later calls go through find().
      Trace.logInfo(
         "VirtualPlugin.BaseKey::ESXKey.map()",
         "Entering map method");
      /* KEYNAMES */
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey.map()",
         "Initialize KEYNAMES");
      // KEYNAMES maps each key to one of the single-entry maps above. For every definition here,
      // that map's only key equals the label map() puts into KEYS, so keep the two paired when
      // adding an entry.
      KEYNAMES.put(get("avctVirtualCpuMHZ"),
         HOST_HW_CPU_MHZ);
      KEYNAMES.put(get("avctVirtualNumberVms"),
         HOST_HW_NUM_VMS);
      KEYNAMES.put(get("avctVirtualNumberNics"),
         HOST_HW_NUM_NICS);
      // The physical-CPU definition points to the CPU-cores map, not to HOST_HW_NUM_PHY_CPU.
      KEYNAMES.put(get("avctVirtualNumberPhysicalCpu"),
         HOST_HW_NUM_CPU_CORES);
      KEYNAMES.put(get("avctVirtualNumberDataStores"),
         HOST_HW_NUM_DATASTORES);
      KEYNAMES.put(get("avctVirtualCpuUsageMHZ"),
         HOST_HW_CPU_USAGE_MHZ);
      KEYNAMES.put(get("avctVirtualPhysicalMemoryUsageMB"),
         HOST_HW_MEM_USAGE_MB);
      KEYNAMES.put(get("avctVirtualPhysicalMemoryAvailMB"),
         HOST_HW_MEM_FREE_MB);
      KEYNAMES.put(get("avctVirtualPhysicalMemorySystemMB"),
         HOST_HW_MEM_SYSTEM);
      // Both avctVirtualNumberNics and avctVirtualPhyNetAdapters point to the same
      // HOST_HW_NUM_NICS map object.
      KEYNAMES.put(get("avctVirtualPhyNetAdapters"),
         HOST_HW_NUM_NICS);
      KEYNAMES.put(get("avctVirtualNetAdapterSpeedMBS"),
         HOST_HW_NET_ADAPTERS_SPEED);
      // The device-status definition points to the host connection-state map.
      KEYNAMES.put(get("avctVirtualDeviceStatus"),
         HOST_HW_CONN_STATE);
      // The definition name says MB while the map it points to has the _BY suffix, and no
      // conversion happens here.
      KEYNAMES.put(get("avctVirtualPhysicalMemoryTotalMB"),
         HOST_HW_PHY_MEM_TOTAL_BY);
      // The datastore capacity and free-space definitions say MB, while their maps carry the _BY
      // suffix.
      KEYNAMES.put(get("avctVirtualDatastoreCapacityMB"),
         HOST_HW_DATASTORE_CAPACITY_BY);
      KEYNAMES.put(get("avctVirtualDatastoreFreeMB"),
         HOST_HW_DATASTORE_FREE_SPACE_BY);
      KEYNAMES.put(get("avctVirtualNumberLogicalCPU"),
         HOST_HW_NUM_LOG_CPU);

      /* KEYS */
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey.map()",
         "Initialize KEYS");
      // KEYS gives each key its object-type label. Each value written here matches the only key of
      // the map stored in KEYNAMES for the same definition.
      KEYS.put(get("avctVirtualCpuMHZ"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualNumberVms"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualNumberNics"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualNumberPhysicalCpu"), "HOSTSYSTEM");
      // The datastore count is labelled "DATASTORE", not "HOSTSYSTEM", matching
      // HOST_HW_NUM_DATASTORES.
      KEYS.put(get("avctVirtualNumberDataStores"), "DATASTORE");
      KEYS.put(get("avctVirtualCpuUsageMHZ"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualPhysicalMemoryUsageMB"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualPhysicalMemoryAvailMB"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualPhysicalMemorySystemMB"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualPhyNetAdapters"), "HOSTSYSTEM");
      // This is the only definition labelled "NETWORK ADAPTERS". avctVirtualPhyNetAdapters stays
      // "HOSTSYSTEM" because its map is keyed that way.
      KEYS.put(get("avctVirtualNetAdapterSpeedMBS"), "NETWORK ADAPTERS");
      KEYS.put(get("avctVirtualDeviceStatus"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualPhysicalMemoryTotalMB"), "HOSTSYSTEM");
      KEYS.put(get("avctVirtualDatastoreCapacityMB"), "DATASTORE");
      KEYS.put(get("avctVirtualDatastoreFreeMB"), "DATASTORE");
      KEYS.put(get("avctVirtualNumberLogicalCPU"), "HOSTSYSTEM");
      
      /* TOPICS */
      Trace.logInfo("VirtualPlugin.BaseKey::ESXKey.map()",
         "Initialize TOPICS");
      // TOPICS assigns each key a collection topic. Most get TOPIC_HARDWARE_GENERAL, and only four
      // definitions below get a more specific topic.
      TOPICS.put(get("avctVirtualCpuMHZ"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualNumberVms"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualNumberNics"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualNumberPhysicalCpu"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualNumberDataStores"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualCpuUsageMHZ"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualPhysicalMemoryUsageMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualPhysicalMemoryAvailMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualPhysicalMemorySystemMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      TOPICS.put(get("avctVirtualPhyNetAdapters"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      // Adapter speed is the one definition filed under the network-adapters topic.
      TOPICS.put(get("avctVirtualNetAdapterSpeedMBS"),
         CollectionTopicsEnum.TOPIC_HARDWARE_NETWORK_ADAPTERS);
      TOPICS.put(get("avctVirtualDeviceStatus"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
      // Total physical memory goes to the memory topic, while the other memory definitions above
      // stay in the general topic.
      TOPICS.put(get("avctVirtualPhysicalMemoryTotalMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
      // Datastore capacity and free space go to the storage topic, but the datastore count above
      // stays in the general topic.
      TOPICS.put(get("avctVirtualDatastoreCapacityMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
      TOPICS.put(get("avctVirtualDatastoreFreeMB"),
         CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
      // The logical-CPU count is the last entry, and as with the other CPU counts its topic is
      // general.
      TOPICS.put(get("avctVirtualNumberLogicalCPU"),
         CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
   }
}
