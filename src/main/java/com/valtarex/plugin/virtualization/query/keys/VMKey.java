/*
 * Defines the key type for virtual-machine metrics and fills shared lookup tables for it. Through
 * get, each metric definition string becomes a registered VMKey. map then records three things for
 * that key: a one-entry map from an inventory category to a key name taken from
 * VSIConstantsInterface.KeyNamesEnum, that same category string on its own, and a collection
 * topic. The tables KEYNAMES, KEYS and TOPICS, the registry mInstances and the lookup find all
 * come from BaseKey, and map is what puts the VM definitions into those tables.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.HashMap;
import java.util.Map;

public class VMKey extends BaseKey {
	public static final String KEY_TYPE = "VMKey";

	/**
	 * Each of these constants is a one-entry map, built in an instance-initializer block, from a
	 * category name to the key name of the matching KeyNamesEnum constant. The category is the
	 * same string that map() stores in KEYS for the definitions that use the map. For example,
	 * avctVirtualCpuMHZ gets HOST_HW_CPU_MHZ, whose only key is HOSTSYSTEM, and KEYS also gives it
	 * HOSTSYSTEM.
	 */
	public static final HashMap<String, String> VM_CPU_USAGE_MHZ = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());
		}
	};
	public static final HashMap<String, String> HOST_HW_CPU_MHZ = new HashMap<String, String>() {
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
		}
	};

	public static final HashMap<String, String> HOST_HW_NUM_NICS = new HashMap<String, String>() {
		{
			put("NETWORK", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_NICS.getKey());
		}
	};

	public static final HashMap<String, String> HOST_HW_NUM_DATASTORES = new HashMap<String, String>() {
		{
			put("DATASTORE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey());
		}
	};

	/**
	 * Keyed by VIRTUALMACHINE rather than HOSTSYSTEM, which matches the category map() puts in
	 * KEYS for avctVirtualBootTimeSec.
	 */
	public static final HashMap<String, String> HOST_HW_BOOT_TIME = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_BOOT_TIME.getKey());
		}
	};
	public static final HashMap<String, String> VM_MEM_SIZE_MB = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey());
		}
	};
	public static final HashMap<String, String> VM_MEM_OVERHEAD = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_OVERHEAD.getKey());
		}
	};

	/**
	 * The category contains a space, and map() stores exactly this string in KEYS for
	 * avctVirtualDiskSizeMB, so both must be spelled the same.
	 */
	public static final HashMap<String, String> VM_DISK_CAPACITY_BY = new HashMap<String, String>() {
		{
			put("VM DISKS", VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey());
		}
	};

	public static final HashMap<String, String> VM_SUSPEND_TIME = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey());
		}
	};

	public static final HashMap<String, String> VM_MEM_USAGE_MB = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey());
		}
	};

	public static final HashMap<String, String> VM_GUEST_MEM_USAGE_MB = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey());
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

	public static final HashMap<String, String> HOST_HW_NUM_LOG_CPU = new HashMap<String, String>() {
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey());
		}
	};

	public static final HashMap<String, String> VM_NUM_CPU = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey());
		}
	};

	/**
	 * Used as the KEYNAMES value for two definitions, avctVirtualDeviceStatus and
	 * avctVirtualMachineStatus, so both point at this one map object.
	 */
	public static final HashMap<String, String> VM_POWER_STATE = new HashMap<String, String>() {
		{
			put("VIRTUALMACHINE", VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey());
		}
	};

	public static final HashMap<String, String> VM_DISK_FREE_SPACE_BY = new HashMap<String, String>() {
		{
			put("VM DISKS", VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey());
		}
	};

	/**
	 * Private, so instances come only from get. Records the definition, then registers this object
	 * in the per-type map that mInstances holds under KEY_TYPE.
	 */
	private VMKey(String szMetricDefinition) {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE, "Entering Constructor.");

		mDefinition = szMetricDefinition;
		Map<String, Key> types = mInstances.get(KEY_TYPE);
		// No map exists for this type until the first VMKey is constructed; that first call
		// creates it and later ones reuse it.
		if (null == types) {
			types = new HashMap<>();
			mInstances.put(KEY_TYPE, types);
			Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE,
					new StringBuilder().append("Created a new types map: ").append(types).append("and added into mInstances with ").append(KEY_TYPE).append("key")
							.toString());
		}

		// An entry already stored for the same definition is kept, not replaced, so the first
		// registered instance stays in the map.
		if (null == types.get(this.mDefinition)) {
			types.put(this.mDefinition, this);
			Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE, "Added this instance types map.");

		}

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE, "Exiting Constructor.");
	}

	/**
	 * Returns whatever find yields for this definition under KEY_TYPE. Only when that is null does
	 * it build a new VMKey, whose constructor has just registered it.
	 */
	public static Key get(String szMetricDefinition) {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + "get()", "Entering get method");
		Key instance = find(szMetricDefinition, KEY_TYPE);
		if (instance == null) {
			instance = new VMKey(szMetricDefinition);
		}
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".get()", "Exiting get method with: " + instance);
		return instance;
	}

	/**
	 * Separates these keys from VMMKey keys that use the same definition string, such as
	 * avctVirtualDeviceStatus.
	 */
	@Override
	public String getType() {
		return KEY_TYPE;
	}

	/**
	 * Fills the three inherited tables for every VM definition, with the same definitions in the
	 * same order in each block. Each definition goes through get once per table, so all three
	 * tables are keyed by whatever get returns for that string.
	 */
	public static void map() {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Entering map method");

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize KEYNAMES");

		// Values are the constant maps themselves, not copies, so a change to one of those maps
		// shows up in KEYNAMES.
		KEYNAMES.put(VMKey.get("avctVirtualCpuMHZ"), HOST_HW_CPU_MHZ);
		KEYNAMES.put(VMKey.get("avctVirtualNumberNics"), HOST_HW_NUM_NICS);
		KEYNAMES.put(VMKey.get("avctVirtualNumberDataStores"), HOST_HW_NUM_DATASTORES);
		KEYNAMES.put(VMKey.get("avctVirtualCpuUsageMHZ"), VM_CPU_USAGE_MHZ);
		KEYNAMES.put(VMKey.get("avctVirtualBootTimeSec"), HOST_HW_BOOT_TIME);
		KEYNAMES.put(VMKey.get("avctVirtualDeviceStatus"), VM_POWER_STATE);
		KEYNAMES.put(VMKey.get("avctVirtualPhysicalMemoryTotalMB"), VM_MEM_SIZE_MB);
		KEYNAMES.put(VMKey.get("avctVirtualMemoryOverheadMB"), VM_MEM_OVERHEAD);
		KEYNAMES.put(VMKey.get("avctVirtualDiskSizeMB"), VM_DISK_CAPACITY_BY);
		KEYNAMES.put(VMKey.get("avctVirtualMachineSuspendTimeSec"), VM_SUSPEND_TIME);
		KEYNAMES.put(VMKey.get("avctVirtualMachineHostMemoryUsageMB"), VM_MEM_USAGE_MB);
		KEYNAMES.put(VMKey.get("avctVirtualMachineGuestMemoryUsageMB"), VM_GUEST_MEM_USAGE_MB);
		KEYNAMES.put(VMKey.get("avctVirtualDatastoreCapacityMB"), HOST_HW_DATASTORE_CAPACITY_BY);
		KEYNAMES.put(VMKey.get("avctVirtualDatastoreFreeMB"), HOST_HW_DATASTORE_FREE_SPACE_BY);
		KEYNAMES.put(VMKey.get("avctVirtualMachineStatus"), VM_POWER_STATE);
		KEYNAMES.put(VMKey.get("avctVirtualNumberLogicalCPU"), VM_NUM_CPU);
		KEYNAMES.put(VMKey.get("avctVirtualDiskSizeFreeMB"), VM_DISK_FREE_SPACE_BY);

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize KEYS");

		// Each category here must equal the single key of the map the same definition received in
		// KEYNAMES above; change both together.
		KEYS.put(VMKey.get("avctVirtualCpuMHZ"), "HOSTSYSTEM");
		KEYS.put(VMKey.get("avctVirtualNumberNics"), "NETWORK");
		KEYS.put(VMKey.get("avctVirtualNumberDataStores"), "DATASTORE");
		KEYS.put(VMKey.get("avctVirtualCpuUsageMHZ"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualBootTimeSec"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualDeviceStatus"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualPhysicalMemoryTotalMB"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualMemoryOverheadMB"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualDiskSizeMB"), "VM DISKS");
		KEYS.put(VMKey.get("avctVirtualMachineSuspendTimeSec"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualMachineHostMemoryUsageMB"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualMachineGuestMemoryUsageMB"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualDatastoreCapacityMB"), "DATASTORE");
		KEYS.put(VMKey.get("avctVirtualDatastoreFreeMB"), "DATASTORE");
		KEYS.put(VMKey.get("avctVirtualMachineStatus"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualNumberLogicalCPU"), "VIRTUALMACHINE");
		KEYS.put(VMKey.get("avctVirtualDiskSizeFreeMB"), "VM DISKS");

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize TOPICS");

		// Host CPU speed goes to the general hardware topic, disk size and disk free space to the
		// disk topic, and datastore count, capacity and free space to the datastore topic. Every
		// other definition goes to the VM summary topic.
		TOPICS.put(VMKey.get("avctVirtualCpuMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
		TOPICS.put(VMKey.get("avctVirtualNumberNics"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualNumberDataStores"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
		TOPICS.put(VMKey.get("avctVirtualCpuUsageMHZ"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualBootTimeSec"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualDeviceStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualPhysicalMemoryTotalMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualMemoryOverheadMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualDiskSizeMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DISK);
		TOPICS.put(VMKey.get("avctVirtualMachineSuspendTimeSec"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualMachineHostMemoryUsageMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualMachineGuestMemoryUsageMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualDatastoreCapacityMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
		TOPICS.put(VMKey.get("avctVirtualDatastoreFreeMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
		TOPICS.put(VMKey.get("avctVirtualMachineStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualNumberLogicalCPU"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
		TOPICS.put(VMKey.get("avctVirtualDiskSizeFreeMB"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DISK);
	}
}
