/*
 * Defines the VC kind of metric key, whose directories are datacenter, cluster, host and resource
 * pool levels. get returns a Key for a definition string, building one through the private
 * constructor when find returns null, and the constructor registers it in the inherited mInstances
 * registry under KEY_TYPE. map fills the inherited KEYNAMES, KEYS and TOPICS tables for seven
 * definitions, giving each a one-entry directory-to-key-name map, a root directory and a
 * collection topic. These are the same tables HYPERVKey.map writes to, and the keys are kept apart
 * by type.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * VC Key
 * 
 */

public class VCKey extends BaseKey
{
	// Key type
	public static final String KEY_TYPE = "VCKey";

	// First Level: avctVirtualNumberVms
	public static final HashMap<String, String> DATACENTER_NUM_VM = new HashMap<String, String>()
	{
		{
			// Each VC constant is a one-entry map from a directory name to a KeyNamesEnum key
			// name, and the directory matches the one map() stores in KEYS for the definition that
			// uses it.
			put("DATACENTER", VSIConstantsInterface.KeyNamesEnum.DATACENTER_NUM_VM.getKey());
		}
	};

	// First Level: avctVirtualNumberPhysicalCpu
	public static final HashMap<String, String> CLUSTER_PROCESSORS = new HashMap<String, String>()
	{
		{
			put("CLUSTERCOMPUTERESOURCE", VSIConstantsInterface.KeyNamesEnum.CLUSTER_PROCESSORS.getKey());
		}
	};

	// First Level: avctVirtualEsxHosts
	public static final HashMap<String, String> CLUSTER_NUM_HOST = new HashMap<String, String>()
	{
		{
			put("CLUSTERCOMPUTERESOURCE", VSIConstantsInterface.KeyNamesEnum.CLUSTER_NUM_HOST.getKey());
		}
	};

	// First Level: avctVirtualClusterProcessors
	public static final HashMap<String, String> HOST_HW_NUM_PHY_CPU = new HashMap<String, String>()
	{
		{
			// This VC table uses the HOST_HW_NUM_PHY_CPU key name under the CLUSTERCOMPUTERESOURCE
			// directory, whereas HYPERVKey's table of the same name uses HOSTSYSTEM.
			put("CLUSTERCOMPUTERESOURCE", VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey());
		}
	};

	// Key: HostHardwareConnectionState, Topic:Hosted Hosts
	public static final HashMap<String, String> HOST_HW_CONN_STATE = new HashMap<String, String>()
	{
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
		}
	};

	// First Level: avctVirtualResourcePoolCpuUsage
	public static final HashMap<String, String> RESOURCE_POOL_CPU_USAGE_MHZ = new HashMap<String, String>()
	{

		{
			put("RESOURCEPOOL", VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ.getKey());
		}
	};

	// First Level: avctVirtualResourcePoolMemoryUsage
	public static final HashMap<String, String> RESOURCE_POOL_MEM_USAGE_BY = new HashMap<String, String>()
	{

		{
			put("RESOURCEPOOL", VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY.getKey());
		}
	};

	/**
	 * Constructor
	 * 
	 * @param szMetricDefinition
	 */
	private VCKey(String szMetricDefinition)
	{
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey", "Entering Constructor.");
		mDefinition = szMetricDefinition;
		// Registration goes under "VCKey", so a VCKey and a HYPERVKey built for the same string,
		// such as "avctVirtualNumberVms", are two separate instances in separate per-type maps.
		Map<String, Key> types = mInstances.get(KEY_TYPE);
		if (null == types)
		{
			types = new HashMap<String, Key>();
			mInstances.put(KEY_TYPE, types);

			Trace.logInfo("VirtualPlugin.BaseKey::VCKey", "Created a new types map: " + types + "and added into mInstances with " + KEY_TYPE + "key");
		}
		// An existing entry for this definition is kept, so the first instance registered for a
		// string stays registered.
		if (null == types.get(mDefinition))
		{
			types.put(mDefinition, this);
		}

		Trace.logInfo("VirtualPlugin.BaseKey::VCKey", "Exiting Constructor.");
	}

	/**
	 * Get a Key with the specified definition. Return an existing Key if possible; otherwise, create an instance.
	 * 
	 * @param szMetricDefinition
	 * @return Key
	 */
	public static Key get(String szMetricDefinition)
	{
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey" + "get()", "Entering get method");
		// A new VCKey is constructed only when find returns null for this definition under the VC
		// type.
		Key instance = find(szMetricDefinition, KEY_TYPE);

		if (instance == null)
		{
			instance = new VCKey(szMetricDefinition);
		}
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey.get()", "Exiting get method with: " + instance);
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
		// Every VCKey reports the constant "VCKey" regardless of its definition.
		return KEY_TYPE;
	}

	/**
	 * Initialize the data set
	 */
	public static void map()
	{
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey.map()", "Entering map method");
		// Map the KEYNAMES
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey.map()", "Initialize KEYNAMES");
		// Field names and definition strings cross over here: avctVirtualNumberPhysicalCpu maps to
		// CLUSTER_PROCESSORS while avctVirtualClusterProcessors maps to HOST_HW_NUM_PHY_CPU, and
		// both use the CLUSTERCOMPUTERESOURCE directory.
		KEYNAMES.put(VCKey.get("avctVirtualNumberVms"), DATACENTER_NUM_VM);
		KEYNAMES.put(VCKey.get("avctVirtualNumberPhysicalCpu"), CLUSTER_PROCESSORS);
		KEYNAMES.put(VCKey.get("avctVirtualEsxHosts"), CLUSTER_NUM_HOST);
		KEYNAMES.put(VCKey.get("avctVirtualClusterProcessors"), HOST_HW_NUM_PHY_CPU);
		KEYNAMES.put(VCKey.get("avctVirtualDeviceStatus"), HOST_HW_CONN_STATE);
		KEYNAMES.put(VCKey.get("avctVirtualResourcePoolCpuUsage"), RESOURCE_POOL_CPU_USAGE_MHZ);
		KEYNAMES.put(VCKey.get("avctVirtualResourcePoolMemoryUsage"), RESOURCE_POOL_MEM_USAGE_BY);

		// Set Metric definition and associated root directory
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey.map()", "Initialize KEYS");

		// Key, Directory
		KEYS.put(VCKey.get("avctVirtualNumberVms"), "DATACENTER");
		// Each directory repeats the single key of the KEYNAMES map for the same definition; for
		// example, avctVirtualEsxHosts uses CLUSTER_NUM_HOST keyed by CLUSTERCOMPUTERESOURCE and
		// is stored with CLUSTERCOMPUTERESOURCE here.
		KEYS.put(VCKey.get("avctVirtualNumberPhysicalCpu"), "CLUSTERCOMPUTERESOURCE");
		KEYS.put(VCKey.get("avctVirtualEsxHosts"), "CLUSTERCOMPUTERESOURCE");
		KEYS.put(VCKey.get("avctVirtualClusterProcessors"), "CLUSTERCOMPUTERESOURCE");
		KEYS.put(VCKey.get("avctVirtualDeviceStatus"), "HOSTSYSTEM");
		KEYS.put(VCKey.get("avctVirtualResourcePoolCpuUsage"), "RESOURCEPOOL");
		KEYS.put(VCKey.get("avctVirtualResourcePoolMemoryUsage"), "RESOURCEPOOL");

		// TOPICS
		Trace.logInfo("VirtualPlugin.BaseKey::VCKey.map()", "Initialize TOPICS");

		// The VC topics follow the object level rather than a hardware area: datacenters,
		// clusters, hosted hosts and resource pools.
		TOPICS.put(VCKey.get("avctVirtualNumberVms"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_DATACENTERS);
		TOPICS.put(VCKey.get("avctVirtualNumberPhysicalCpu"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_CLUSTERS);
		TOPICS.put(VCKey.get("avctVirtualEsxHosts"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_CLUSTERS);
		TOPICS.put(VCKey.get("avctVirtualClusterProcessors"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_CLUSTERS);
		TOPICS.put(VCKey.get("avctVirtualDeviceStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HOSTED_HOSTS);
		TOPICS.put(VCKey.get("avctVirtualResourcePoolCpuUsage"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_RESOURCE_POOLS);
		TOPICS.put(VCKey.get("avctVirtualResourcePoolMemoryUsage"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_RESOURCE_POOLS);
	}
}
