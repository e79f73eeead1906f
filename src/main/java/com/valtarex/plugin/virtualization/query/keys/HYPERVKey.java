/*
 * Defines the HYPERV kind of metric key and the tables that describe how each metric definition
 * string is collected. get returns a Key for a definition string, building one through the private
 * constructor when none is found, and that constructor registers it in the per-type map inside the
 * inherited mInstances registry. map then fills three inherited tables with keys from get:
 * KEYNAMES links a key to a one-entry map from directory name to a KeyNamesEnum key name, KEYS
 * links it to a root directory, and TOPICS links it to a collection topic. The one-entry maps are
 * static constants, and the same map object can serve more than one entry.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * HYPERV Key
 * 
 */

public class HYPERVKey extends BaseKey
{
	// Key type
	public static final String KEY_TYPE = "HYPERVKey";

	// Collecting data for VMs

	// Key: VirtualMachineCpuMHZ
	public static final HashMap<String, String> VM_CPU_USAGE_MHZ = new HashMap<String, String>()
	{

		{
			// Each constant below is an anonymous HashMap subclass filled by an instance
			// initializer with exactly one entry, a directory name mapped to the key name that
			// VSIConstantsInterface.KeyNamesEnum supplies for the metric.
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());
		}
	};

	// Hyper-v HOST Hardware Keys
	// Key: HostHardwareCPUMHZ, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_CPU_MHZ = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
		}
	};

	// Key: HostNumberVms, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_NUM_VMS = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_VMS.getKey());
		}
	};

	// Key: HostNumberNics, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_NUM_NICS = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_NICS.getKey());
		}
	};

	// Key: HostNumberCPUCores, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_NUM_CPU_CORES = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey());
		}
	};

	// Key: HostNumberDatastores, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_NUM_DATASTORES = new HashMap<String, String>()
	{

		{
			// The directory here is "DATASTORE", not "HOSTSYSTEM", and map() pairs the key that
			// uses this table with the same "DATASTORE" directory in KEYS.
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey());
		}
	};

	// Key: HostHardwareCPUUsageMHZ, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_CPU_USAGE_MHZ = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE.getKey());
		}
	};

	// Key: HostHardwareMemUsageMB, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_MEM_USAGE_MB = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey());
		}
	};

	// Key: HostHardwareMemFreeMB, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_MEM_FREE_MB = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey());
		}
	};

	// Key: HostHardwareBootTime
	public static final HashMap<String, String> HOST_HW_BOOT_TIME = new HashMap<String, String>()
	{

		{
			put("RESOURCE ALLOC", VSIConstantsInterface.KeyNamesEnum.HOST_HW_BOOT_TIME.getKey());
		}
	};

	// Key: HostHardWareDataStoreBlockSizeMB
	public static final HashMap<String, String> HOST_HW_DATASTORE_BLOCK_SIZE_MB = new HashMap<String, String>()
	{

		{
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey());
		}
	};

	// Key: HostHardwareNetworkAdapter
	public static final HashMap<String, String> HOST_HW_NET_ADAPTERS_DEVICE = new HashMap<String, String>()
	{

		{
			put("NETWORK ADAPTERS", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey());
		}
	};

	// Key: HostHardwareNetAdapterRate, Topic: Hardware Network Adapter
	public static final HashMap<String, String> HOST_HW_NET_ADAPTERS_SPEED = new HashMap<String, String>()
	{

		{
			// "NETWORK ADAPTERS" contains a space, and as a map key it only matches that exact
			// text, which KEYS repeats for the adapter speed definition.
			put("NETWORK ADAPTERS", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey());
		}
	};

	// Key: HostHardwarePhysicalCpu
	public static final HashMap<String, String> HOST_HW_NUM_PHY_CPU = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey());
		}
	};

	// Key: VirtualMachinePowerState
	public static final HashMap<String, String> VM_POWER_STATE = new HashMap<String, String>()
	{
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey());
		}
	};

	// Key: HostHardwareConnectionState, Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_CONN_STATE = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
		}
	};

	// Key: HostPhyMemTotalBy, Topic: Hardware Memory
	public static final HashMap<String, String> HOST_HW_PHY_MEM_TOTAL_BY = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey());
		}
	};

	// Key: PhyMemoryConsoleBy
	public static final HashMap<String, String> HOST_HW_PHY_MEM_CONSOLE_BY = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey());
		}
	};

	// Key: VirtualMachineMemorySizeMB
	public static final HashMap<String, String> VM_MEM_SIZE_MB = new HashMap<String, String>()
	{

		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey());
		}
	};

	// Key: vmOverheadMemory
	public static final HashMap<String, String> VM_MEM_OVERHEAD = new HashMap<String, String>()
	{

		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_OVERHEAD.getKey());
		}
	};

	// Key: VirtualMachineDiskBy
	public static final HashMap<String, String> VM_DISK_CAPACITY_BY = new HashMap<String, String>()
	{

		{
			put("VM DISKS", VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey());
		}
	};

	// Key: VirtualMachineSuspendTime
	public static final HashMap<String, String> VM_SUSPEND_TIME = new HashMap<String, String>()
	{

		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey());
		}
	};

	// Key: VirtualMachineMemUsageMB
	public static final HashMap<String, String> VM_MEM_USAGE_MB = new HashMap<String, String>()
	{

		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey());
		}
	};

	// Key: VirtualMachineGuestMemUsageMB
	public static final HashMap<String, String> VM_GUEST_MEM_USAGE_MB = new HashMap<String, String>()
	{

		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey());
		}
	};

	// Key: DataStoreCapacityBy, Topic: Storage
	public static final HashMap<String, String> HOST_HW_DATASTORE_CAPACITY_BY = new HashMap<String, String>()
	{

		{
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey());
		}
	};

	// Key: HostHardwareDataStoreFreeBy, Topic: Storage

	public static final HashMap<String, String> HOST_HW_DATASTORE_FREE_SPACE_BY = new HashMap<String, String>()
	{

		{
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey());
		}
	};

	// Key: HostingHardwareDataStoreUsedBy
	public static final HashMap<String, String> HOST_HW_DATASTORE_USED_BY = new HashMap<String, String>()
	{

		{
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey());
		}
	};

	// Key: HostHardwareNumberLogicalCPU , Topic: Hardware General
	public static final HashMap<String, String> HOST_HW_NUM_LOG_CPU = new HashMap<String, String>()
	{

		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey());
		}
	};

	/**
	 * Default constructor
	 */
	public HYPERVKey()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param szMetricDefinition
	 */
	private HYPERVKey(String szMetricDefinition)
	{
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey", "Entering Constructor.");
		// mDefinition is set first because the per-type map below is keyed by it.
		mDefinition = szMetricDefinition;
		// mInstances holds one map per key type, so looking up KEY_TYPE keeps HYPERV keys apart
		// from other types that use the same definition string, such as "avctVirtualDeviceStatus",
		// which VCKey also registers.
		Map<String, Key> types = mInstances.get(KEY_TYPE);
		// The per-type map is created on the first HYPERV key and stored back, so later
		// constructors reuse it.
		if (null == types)
		{
			types = new HashMap<String, Key>();
			mInstances.put(KEY_TYPE, types);

			Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey", "Created a new types map: " + types + "and added into mInstances with " + KEY_TYPE + "key");
		}
		// An entry already present for this definition is left in place, so if a second instance
		// is constructed for the same string, the first one stays registered.
		if (null == types.get(mDefinition))
		{
			types.put(mDefinition, this);
			Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey", "Added this instance types map.");
		}

		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey", "Exiting Constructor.");
	}

	/**
	 * Get a Key with the specified definition. Return an existing Key if possible; otherwise, create an instance.
	 * 
	 * @param szMetricDefinition
	 * @return Key
	 */
	public static Key get(String szMetricDefinition)
	{
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey" + "get()", "Entering get method");
		// find looks the definition up under KEY_TYPE, and a new instance is built only when it
		// returns null, with the constructor doing the registration.
		Key instance = find(szMetricDefinition, KEY_TYPE);

		if (instance == null)
		{
			instance = new HYPERVKey(szMetricDefinition);
		}
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey.get()", "Exiting get method with: " + instance);
		return instance;

	}

	/**
	 * Returns the key generic type
	 * 
	 * @return the key type
	 */
	@Override
	public String getType()
	{
		// Returns the constant rather than a stored field, so every HYPERVKey reports the same
		// type, including one made by the public no-argument constructor, which sets no definition
		// and registers nothing.
		return KEY_TYPE;
	}

	/**
	 * Initialize the data set
	 */
	public static void map()
	{
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey.map()", "Entering map method");
		// Map the KEYNAMES
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey.map()", "Initialize KEYNAMES");
		// Each line calls get with a literal string, and the one-entry map's directory equals the
		// directory map() later writes to KEYS for the same string; for example, avctVirtualCpuMHZ
		// gets {HOSTSYSTEM -> HOST_HW_CPU_MHZ key name} here and "HOSTSYSTEM" below.
		KEYNAMES.put(HYPERVKey.get("avctVirtualCpuMHZ"), HOST_HW_CPU_MHZ);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNumberVms"), HOST_HW_NUM_VMS);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNumberNics"), HOST_HW_NUM_NICS);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNumberPhysicalCpu"), HOST_HW_NUM_CPU_CORES);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNumberDataStores"), HOST_HW_NUM_DATASTORES);
		KEYNAMES.put(HYPERVKey.get("avctVirtualCpuUsageMHZ"), HOST_HW_CPU_USAGE_MHZ);
		KEYNAMES.put(HYPERVKey.get("avctVirtualPhysicalMemoryUsageMB"), HOST_HW_MEM_USAGE_MB);
		KEYNAMES.put(HYPERVKey.get("avctVirtualPhysicalMemoryAvailMB"), HOST_HW_MEM_FREE_MB);
		// avctVirtualPhyNetAdapters reuses the HOST_HW_NUM_NICS map, so it and
		// avctVirtualNumberNics resolve to the same key name and directory.
		KEYNAMES.put(HYPERVKey.get("avctVirtualPhyNetAdapters"), HOST_HW_NUM_NICS);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNetAdapterSpeedMBS"), HOST_HW_NET_ADAPTERS_SPEED);
		KEYNAMES.put(HYPERVKey.get("avctVirtualDeviceStatus"), HOST_HW_CONN_STATE);
		KEYNAMES.put(HYPERVKey.get("avctVirtualPhysicalMemoryTotalMB"), HOST_HW_PHY_MEM_TOTAL_BY);
		KEYNAMES.put(HYPERVKey.get("avctVirtualDatastoreCapacityMB"), HOST_HW_DATASTORE_CAPACITY_BY);
		KEYNAMES.put(HYPERVKey.get("avctVirtualDatastoreFreeMB"), HOST_HW_DATASTORE_FREE_SPACE_BY);
		KEYNAMES.put(HYPERVKey.get("avctVirtualNumberLogicalCPU"), HOST_HW_NUM_LOG_CPU);

		// Set Metric definition and associated root directory
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey.map()", "Initialize KEYS");

		// Key, Directory
		KEYS.put(HYPERVKey.get("avctVirtualCpuMHZ"), "HOSTSYSTEM");
		// The directories written here repeat the single key of each KEYNAMES map for the same
		// definition, so editing one without the other leaves the two tables disagreeing.
		KEYS.put(HYPERVKey.get("avctVirtualNumberVms"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualNumberNics"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualNumberPhysicalCpu"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualNumberDataStores"), "DATASTORE");
		KEYS.put(HYPERVKey.get("avctVirtualCpuUsageMHZ"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualPhysicalMemoryUsageMB"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualPhysicalMemoryAvailMB"), "HOSTSYSTEM");
		// avctVirtualPhysicalMemorySystemMB gets entries in KEYS and TOPICS, but this method gives
		// it no KEYNAMES entry.
		KEYS.put(HYPERVKey.get("avctVirtualPhysicalMemorySystemMB"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualPhyNetAdapters"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualNetAdapterSpeedMBS"), "NETWORK ADAPTERS");
		KEYS.put(HYPERVKey.get("avctVirtualDeviceStatus"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualPhysicalMemoryTotalMB"), "HOSTSYSTEM");
		KEYS.put(HYPERVKey.get("avctVirtualDatastoreCapacityMB"), "DATASTORE");
		KEYS.put(HYPERVKey.get("avctVirtualDatastoreFreeMB"), "DATASTORE");
		KEYS.put(HYPERVKey.get("avctVirtualNumberLogicalCPU"), "HOSTSYSTEM");

		// TOPICS
		Trace.logInfo("VirtualPlugin.BaseKey::HYPERVKey.map()", "Initialize TOPICS");

		// TOPICS gives each definition a CollectionTopicsEnum value; most get
		// TOPIC_HARDWARE_GENERAL, while adapter speed, total physical memory and the two datastore
		// sizes get the network adapter, memory and storage topics.
		TOPICS.put(HYPERVKey.get("avctVirtualCpuMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualNumberVms"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualNumberNics"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualNumberPhysicalCpu"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualNumberDataStores"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualCpuUsageMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualPhysicalMemoryUsageMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualPhysicalMemoryAvailMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualPhysicalMemorySystemMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualPhyNetAdapters"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualNetAdapterSpeedMBS"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_NETWORK_ADAPTERS);
		TOPICS.put(HYPERVKey.get("avctVirtualDeviceStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(HYPERVKey.get("avctVirtualPhysicalMemoryTotalMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
		TOPICS.put(HYPERVKey.get("avctVirtualDatastoreCapacityMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
		TOPICS.put(HYPERVKey.get("avctVirtualDatastoreFreeMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
		TOPICS.put(HYPERVKey.get("avctVirtualNumberLogicalCPU"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
	}
}
