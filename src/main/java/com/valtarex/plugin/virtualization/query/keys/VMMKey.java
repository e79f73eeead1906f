/*
 * Defines the key type for datacenter and host-system metrics and registers three definitions in
 * the shared BaseKey tables the same way VMKey does. get yields a registered instance per
 * definition. map then stores, for each one, a one-entry category-to-key-name map, that category
 * on its own, and a collection topic.
 */
package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.HashMap;
import java.util.Map;

public class VMMKey extends BaseKey {
	public static final String KEY_TYPE = "VMMKey";

	public static final HashMap<String, String> DATACENTER_NUM_VM = new HashMap<String, String>() {
		{
			put("DATACENTER", VSIConstantsInterface.KeyNamesEnum.DATACENTER_NUM_VM.getKey());
		}
	};
	/**
	 * Despite its name, this map uses the DATACENTER category and the DATACENTER_NUM_HOST key
	 * name, which matches what map() stores in KEYS for avctVirtualEsxHosts.
	 */
	public static final HashMap<String, String> CLUSTER_NUM_HOST = new HashMap<String, String>() {
		{
			put("DATACENTER", VSIConstantsInterface.KeyNamesEnum.DATACENTER_NUM_HOST.getKey());
		}
	};
	public static final HashMap<String, String> HOST_HW_CONN_STATE = new HashMap<String, String>() {
		{
			put("HOSTSYSTEM", VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
		}
	};

	/**
	 * Registers the instance the same way VMKey's constructor does, but in the map kept under this
	 * class's KEY_TYPE; an entry already present for the definition is left in place.
	 */
	private VMMKey(String szMetricDefinition) {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE, "Entering Constructor.");

		mDefinition = szMetricDefinition;
		Map<String, Key> types = mInstances.get(KEY_TYPE);
		if (null == types) {
			types = new HashMap<>();
			mInstances.put(KEY_TYPE, types);
			Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE,
					new StringBuilder().append("Created a new types map: ").append(types).append("and added into mInstances with ").append(KEY_TYPE).append("key")
							.toString());
		}

		if (null == types.get(this.mDefinition)) {
			types.put(this.mDefinition, this);
		}

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE, "Exiting Constructor.");
	}

	/**
	 * Builds a VMMKey only when find returns null for this definition under this class's type.
	 */
	public static Key get(String szMetricDefinition) {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + "get()", "Entering get method");
		Key instance = find(szMetricDefinition, KEY_TYPE);
		if (instance == null) {
			instance = new VMMKey(szMetricDefinition);
		}
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".get()", "Exiting get method with: " + instance);
		return instance;
	}

	@Override
	public String getType() {
		return KEY_TYPE;
	}

	/**
	 * avctVirtualDeviceStatus is also used by VMKey.map. Here it is created through VMMKey.get, so
	 * it carries this class's type and maps to host connection state in the HOSTSYSTEM category
	 * under the hosted-hosts topic.
	 */
	public static void map() {
		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Entering map method");

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize KEYNAMES");

		KEYNAMES.put(VMMKey.get("avctVirtualNumberVms"), DATACENTER_NUM_VM);
		KEYNAMES.put(VMMKey.get("avctVirtualEsxHosts"), CLUSTER_NUM_HOST);
		KEYNAMES.put(VMMKey.get("avctVirtualDeviceStatus"), HOST_HW_CONN_STATE);

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize KEYS");

		// Each category must stay equal to the single key of the map the same definition received
		// in KEYNAMES above.
		KEYS.put(VMMKey.get("avctVirtualNumberVms"), "DATACENTER");
		KEYS.put(VMMKey.get("avctVirtualEsxHosts"), "DATACENTER");
		KEYS.put(VMMKey.get("avctVirtualDeviceStatus"), "HOSTSYSTEM");

		Trace.logInfo("VirtualPlugin.BaseKey::" + KEY_TYPE + ".map()", "Initialize TOPICS");

		TOPICS.put(VMMKey.get("avctVirtualNumberVms"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_DATACENTERS);
		TOPICS.put(VMMKey.get("avctVirtualEsxHosts"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_DATACENTERS);
		TOPICS.put(VMMKey.get("avctVirtualDeviceStatus"), VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HOSTED_HOSTS);
	}
}
