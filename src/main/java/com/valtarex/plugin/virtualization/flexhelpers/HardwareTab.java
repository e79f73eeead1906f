/*
 * Builds the XML layout for a unit's hardware views as a "viewstack" DOM element with sections for
 * processors, memory, storage, networking, storage adapters and network adapters. The constructor
 * looks up a query object from the unit id. It then fills the label and key descriptor vectors,
 * but only for the one section named by the link request type. getLayout calls the six section
 * builders in a fixed order. Each builder does one of three things: appends an empty placeholder
 * when its section is not the requested one; collects that section's topic data, rewrites values
 * in place and appends a grid, detail panels or both; or appends an error element. The numeric
 * object type of the query object (200, 301, 100 or other) picks the columns, the formatting and
 * the layout inside each section.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to create the core layout for detail panel's Hardware tab
 * 
 */
public class HardwareTab
{
	// ************************************************************
	// Constants
	// ************************************************************
	private final String TRACE_CONTEXT = "VirtualPlugin.HardwareTab::";

	// ************************************************************
	// Class Variables
	// ************************************************************
	private Locale m_Locale = null;
	/**
	 * Set once in the constructor and never null afterwards, because a null lookup throws there.
	 * Every section builder branches on its getObjectType().
	 */
	private QueryObject m_QueryObject = null;

	/**
	 * Detail descriptors for the processor info panel. They are filled only when the processors
	 * tab is requested. setProcessors removes the model entry, or the model and manufacturer
	 * entries, depending on the object type.
	 */
	private Vector m_ProcessorDetails = new Vector();
	/**
	 * Manufacturer and model descriptors for the separate system panel. The setProcessors fallback
	 * branch uses them for object types other than 200 and 301.
	 */
	private Vector m_SystemDetails = new Vector();
	private Vector m_MemoryDetails = new Vector();
	/**
	 * Datastore grid columns. The shared column is appended only for object types other than 301.
	 */
	private Vector m_StorageCols = new Vector();
	private Vector m_NetworkCols = new Vector();
	/**
	 * CPU grid columns. The last column's key is the usage key that setProcessors formats for the
	 * same object type.
	 */
	private Vector m_ProcessorCpuCols = new Vector();
	private Vector m_NetworkAdpCols = new Vector();
	private Vector m_StorageAdpCols = new Vector();
	/**
	 * Descriptors for the per-datastore info panels. createInfoPanelsElement updates the free and
	 * used entries with percentages before building each row's panel.
	 */
	private Vector m_StorageDetails = new Vector();
	/**
	 * Descriptors for switch and port-group panels. createNetworkInfoPanelsElement also applies
	 * them to adapter rows, because those rows are merged into the port-group list.
	 */
	private Vector m_networkPortGrpDetails = new Vector();
	/**
	 * Descriptors for the virtual machine panels in the networking section, keyed by the resource
	 * allocation key.
	 */
	private Vector m_networkVmDetails = new Vector();
	/**
	 * Adapter panel descriptors. They are filled only for object type 301, which is the only type
	 * for which setNetworkAdapters builds adapter info panels.
	 */
	private Vector m_networkAdpDetails = new Vector();
	/**
	 * The same Detail instances are added to m_ProcessorDetails and also kept here, so that
	 * setProcessors can later remove them from that vector by reference.
	 */
	private Detail manufacturer = null;
	private Detail model = null;
	/**
	 * Stays null unless the storage tab is requested for an object type other than 301. Removing
	 * null from a Vector that holds no null element changes nothing.
	 */
	private Column storageShared = null;
	private UnitConverter m_UnitConverter = null;

    /**
     * Stays null when m_nNumPanels is 0 or when createInfoPanelsElement catches an exception. It
     * is passed to the layout helpers either way.
     */
    private Element m_StoragePanelsElement = null;
    /**
     * Filled by createNetworkInfoPanelsElement in setNetworking and then passed to
     * getNetworkDataGridWInfoPanelLayout.
     */
    private Element m_networkPanelsElement = null;
  
    /**
     * Panel count for the storage layout. At 0, setStorage builds no info panels and no panel ids.
     */
    private int m_nNumPanels = 1;
    /**
     * Written as the numpanels attribute of the networking layout. At 0, it also stops both the
     * building and the appending of the network info panels.
     */
    private int m_networkPanels = 2;
    /**
     * For object type 301, setNetworkAdapters builds the whole adapter section only while this is
     * above 0. At 0, that section appends nothing.
     */
    private int m_networkAdpPanels = 1;
    /**
     * Layout type shared by every grid-with-panels layout that this class builds.
     */
    private String m_szLayoutType = "stacked-tabnavigator";
	//resource settings
	private String m_szLinkRequestType = VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_PROCESSORS_TAB.getTabValueStr();
	
	
	// ************************************************************
	// Constructors
	// ************************************************************
	public HardwareTab(String szUnitOid, Locale locale, String szLinkRequestType) throws VsiException
	{
		// Order matters here: the request type and the query object must both be set before
		// initialize runs, because initialize reads both of them.
		Trace.logInfo(TRACE_CONTEXT, "Start HardwareTab");
		
		// A null or empty request type keeps the processors default. A request with no tab named
		// therefore builds the processors section.
		if(szLinkRequestType!=null && !szLinkRequestType.equals(""))
			m_szLinkRequestType = szLinkRequestType;
		
		m_Locale = locale;
		// new Long throws NumberFormatException for a non-numeric id. That exception is unchecked
		// and leaves the constructor uncaught.
		m_QueryObject = VirtualizationUtils.getVSIQueryObject(new Long(szUnitOid));
		if (m_QueryObject == null)
		{
			Trace.logInfo(TRACE_CONTEXT + "HardwareTab", "Could NOT retrieve query object");
			// A failed lookup is reported as a VsiException with code 9, so no instance ever
			// exists without a query object.
			VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
			throw vsiException;
		}
		initialize(locale);
		Trace.logInfo(TRACE_CONTEXT, "Finished HardwareTab");
	}
	// ********************************************************************************************

	// ************************************************************
	// Private Methods
	// ************************************************************
	/**
	 * Initializes member variables used for creating Hardware tab
	 */
	private void initialize(Locale locale)
	{
		// Only the block whose tab value equals m_szLinkRequestType runs, so every other
		// descriptor vector stays empty. The section builders return early for unrequested tabs,
		// so they never read those empty vectors.
		Trace.logInfo(TRACE_CONTEXT + "initialize", "Entering initialize: LinkRequestType: "+m_szLinkRequestType);

		// The converter uses the constructor's locale. The section builders pass it to
		// VirtualizationUtils.convertPropertyMapUnits.
		m_UnitConverter = new UnitConverter(locale);

		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_PROCESSORS_TAB.getTabValueStr()))
		{
			// For processors
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale)));
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.processorSpeed.label",
							locale)));
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.physicalProcessors.label",
							locale)));
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.pcs.label", locale)));
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.hyperthreading.label", locale)));
			m_ProcessorDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.logicalProcessors.label",
							locale)));
			// Separate instances from the system-panel entries below, so removing these from the
			// processor vector leaves the system panel whole.
			manufacturer = new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MANUFACTURER.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.manufacturer.label", locale));
			model = new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale));
			m_ProcessorDetails.add(manufacturer);
			m_ProcessorDetails.add(model);

			// The system panel gets its own manufacturer and model descriptors, because the
			// processor vector may lose its copies.
			m_SystemDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MANUFACTURER.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.manufacturer.label", locale)));
			m_SystemDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale)));

			// setProcessors fills HOST_HW_CPU_NO for each CPU row with a running number, so the
			// first column always has a value.
			m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_NO.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.cpu.label", locale)));
			m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.processorType.label", locale)));
			m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.manufacturer.label", locale)));
			m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(),
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.processorSpeed.label",
							locale)));
			// The usage column key depends on the object type: HOST_HW_CPU_USAGE for 301 and
			// HOST_HW_CPU_USAGE_MHZ otherwise. setProcessors formats the matching key for types
			// 301 and 200.
			if (m_QueryObject.getObjectType() == 301)
			{
				m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.cpuUsage.label", locale)));
			}
			else
			{
				m_ProcessorCpuCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.cpuUsage.label", locale)));
			}
		}
		
		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_MEMORY_TAB.getTabValueStr()))
		{
			// For memory
			if (m_QueryObject.getObjectType() == 301)
			{
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), 0,
						"", VirtualizationUtils.getResourceValue("virtual.plugin.total.label", locale)));
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.memoryFree.label", locale)));
				// This limit key reaches the panel as a formatted string, because
				// getConvertedMemoryMap first divides it by 1024 and adds a gigabyte label.
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", locale)));
			}
			else
			{
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), 0,
						"", VirtualizationUtils.getResourceValue("virtual.plugin.total.label", locale)));
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_SYSTEM.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.system.label", locale)));
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", locale)));
				m_MemoryDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.form.serverConfigMemory.sysConsole.label", locale)));
			}
		}
		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_TAB.getTabValueStr()))
		{
			// For storage of host and cluster
			m_StorageCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(),
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigStorage.list.identification.label",
							locale)));
			m_StorageCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
			m_StorageCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
			m_StorageCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));
			m_StorageCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.type.label", locale)));
			// Only object types other than 301 get the shared column. For type 200, setStorage
			// converts that boolean to a localized value.
			if (m_QueryObject.getObjectType() != 301)
			{
				storageShared = new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_SHARED.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.shared.label", locale));
				m_StorageCols.add(storageShared);
			}

			// Descriptors for the datastore info panel. Capacity, free and used carry byte values
			// until createInfoPanelsElement turns them into memory-unit strings.
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigStorage.list.identification.label",
							locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_SERVER.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.server.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_LOCATION.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.location.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
			// Free and used take 3 as the second argument, where every other entry takes 0. They
			// are also the two keys that createInfoPanelsElement updates with percentage values.
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), 3,
					"", VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), 3, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.used.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.filesystem.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_DISKNAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.diskname.label", locale)));
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_PARTITION.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.partitions.label", locale)));
			// The block size is turned into a string with a megabyte label inside
			// createInfoPanelsElement, not here.
			m_StorageDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey(), 0,
					"", VirtualizationUtils.getResourceValue("virtual.plugin.blocksize.label", locale)));
		}

		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_TAB.getTabValueStr()))
		{
			// For network of host and cluster
			if (m_QueryObject.getObjectType() == 301)
			{
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.rate.label", locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.state.label", locale)));
			}
			else
			{
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.virtualSwitch.label",
								locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_PORT_GROUPS.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.totalPortGroups.label",
								locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_VSWITCH_PORTS.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.totalPortGroups.label",
								locale)));
				m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_PHY_ADAPTERS.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.totalPhysicalAdapters.label",
								locale)));
			}
			// Port-group panel descriptors. In createNetworkInfoPanelsElement, rows that share a
			// switch name contribute all their detail children to one merged panel.
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.virtualSwitch.label", locale)));
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.portGroup.label", locale)));
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PORTGROUP_VLAND.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.vSwitchDrillVSwitchPortGroups.vLanIdPG.label", locale)));
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.speed.label", locale)));
			m_networkPortGrpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.plugin.networks.label", locale)));
			
			// Virtual machine panel descriptors, applied to the VIRTUALMACHINENETWORKING rows.
			m_networkVmDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.unit.virtualmachine.label", locale)));
			m_networkVmDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey(), 0, "",
					VirtualizationUtils.getResourceValue("virtual.form.serverConfigNetworking.list.portGroup.label", locale)));
		}

		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_ADAPTERS_TAB.getTabValueStr()))
		{
			// For network adapters of host
			if (m_QueryObject.getObjectType() == 301)
			{
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.rate.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.state.label", locale)));
				m_networkAdpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
				m_networkAdpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_MACADDRESS.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.macAddress.label", locale)));
				m_networkAdpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV4.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.ipv4.label", locale)));
				m_networkAdpDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV6.getKey(), 0, "",
						VirtualizationUtils.getResourceValue("virtual.plugin.ipv6.label", locale)));
			}
			else
			{
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.speed.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_CONFIGURED.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.networkAdapters.list.configured.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_VSWITCH.getKey(),
						VirtualizationUtils.getResourceValue("virtual.form.networkAdapters.list.vSwitch.label", locale)));
				m_NetworkAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey(),
						VirtualizationUtils.getResourceValue("virtual.plugin.networks.label", locale)));
			}
		}

		if(m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_ADAPTERS_TAB.getTabValueStr()))
		{
			// For storage adapters of host
			m_StorageAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), VirtualizationUtils
					.getResourceValue("virtual.plugin.name.label", locale)));
			m_StorageAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_DEVICE.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.device.label", locale)));
			m_StorageAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey(),
					VirtualizationUtils.getResourceValue("virtual.plugin.type.label", locale)));
			m_StorageAdpCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_SAN_ID.getKey(),
					VirtualizationUtils.getResourceValue("virtual.form.storageAdapters.list.sanIdentifier.label", locale)));
		}
	}

	/**
	 * This method creates Flex layout used to display Hardware tab
	 * 
	 * @return Flex XML layout for Hardware tab
	 */
	public Element getLayout() throws VsiException
	{
		// Each builder catches its own collection and building failures and appends an error
		// element instead. A failure in one section therefore does not stop the sections after it.
		Trace.logInfo(TRACE_CONTEXT + "getLayout", "Entering getLayout");

		// Create the document for the layout, checking for errors is done in
		// the called functions
		Document doc = XmlHelper.createDocument("viewstack");

		// The creates an embedded document
		Element elementViewStack = doc.getDocumentElement();

		// The call order fixes the order of children in the viewstack. Networking and network
		// adapters append nothing for object types other than 100 and 301, and storage adapters
		// appends nothing for types other than 100, so the child count varies by type.
		setProcessors(doc, elementViewStack);

		setMemory(doc, elementViewStack);

		setStorage(doc, elementViewStack);

		setNetworking(doc, elementViewStack);

		setStorageAdapters(doc, elementViewStack);

		setNetworkAdapters(doc, elementViewStack);

		return elementViewStack;
	}

	/**
	 * For type 200, builds a processor info panel and a CPU grid with usage scaled to percent. For
	 * type 301, drops the model detail, localizes hyperthreading and builds the panel and grid.
	 * For other types, remaps vendor and model, builds a combined hyperthreading text and builds
	 * processor and system panels. On success, everything is wrapped as one stack element with id
	 * "idProcessor".
	 */
	private void setProcessors(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setProcessors");

		String szProcessor = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverconfig.hardware.processors.label",
				m_Locale);
		// The numeric tab id labels only the placeholder and error elements. The success path uses
		// "idProcessor" instead.
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_PROCESSORS_TAB.getTabValue());

		//If processor link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_PROCESSORS_TAB.getTabValueStr()))
		{
			
			Trace.logInfo(TRACE_CONTEXT + "setProcessors", "Processor link not selected return empty stack element");
			//Return empty viewstack
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szProcessor);
			return;
		}
		
		// Collect the data for processors
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_PROCESSORS);
		// These empty maps are only defaults. If the fetch throws, the method returns before it
		// reads them.
		PropertyMap propMap = new PropertyMap();
		PropertyMap mPropMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_PROCESSORS");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
			// The panels read mPropMap, which is the first HOSTSYSTEM entry after conversion, or
			// an empty map when that key is missing. The CPU rows are read from the raw propMap.
			mPropMap = this.getConvertedMemoryMap(propMap);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "VSI Exception is :" + vsiEx.getMessage());
			// The exception's numeric error code becomes the error element's code string.
			Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szProcessor, "Error");
			return;
		}

		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building processor link tab");
			Title processorTitle = new Title(szProcessor, "disabled");
			Title systemTitle = new Title(VirtualizationUtils.getResourceValue("virtual.plugin.system.label", m_Locale),
					"disabled");

			ArrayList contentList = new ArrayList();
			String cpuLabel = VirtualizationUtils.getResourceValue("virtual.plugin.cpu.label", m_Locale);
			if (m_QueryObject.getObjectType() == 200)
			{
				// If "HOSTSYSTEM PROCESSORS" is absent, cpuList is null and the iterator call
				// throws. The catch at the end of this try turns that into a general error
				// element.
				ArrayList cpuList = (ArrayList) propMap.getProperty("HOSTSYSTEM PROCESSORS");
				String szCpuTitle = VirtualizationUtils.getResourceValue("virtual.form.clusters.list.cpu.label", m_Locale);
				contentList.add(getHardwareInfoPanel(mPropMap, m_ProcessorDetails, processorTitle));
				int count = 1;
				Iterator i = cpuList.iterator();
				while (i.hasNext())
				{
					PropertyMap cpuPropMap = (PropertyMap) i.next();
					// The post-increment numbers the rows from 1 with the localized CPU label: the
					// first row reads "<cpu label> 1", the second "<cpu label> 2".
					cpuPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_NO.getKey(), cpuLabel + " " + count++);
					// Units are converted before the usage value is parsed. The parse then reads
					// whatever value the conversion leaves under that key.
					VirtualizationUtils.convertPropertyMapUnits(cpuPropMap, m_UnitConverter);
                    if(cpuPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey())){
						// The usage is read from the CPU row itself, so each row shows its own
						// figure. The value is scaled by 100 and rounded, so 0.374 becomes "37 %".
						Float cpuUsage = Float.parseFloat(cpuPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString());
						cpuUsage = cpuUsage*100;
                    	cpuPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), Math.round(cpuUsage)+" "+VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", m_Locale));
                    }
				}
				// The empty id vector gives this CPU grid no linked info panels.
				contentList.add(FlexUtils.createDataGrid(cpuList, szCpuTitle, "", m_ProcessorCpuCols, new Vector()));
			}
			else if (m_QueryObject.getObjectType() == 301)
			{
                ArrayList cpuList = (ArrayList) propMap.getProperty("HOSTSYSTEM PROCESSORS");
                String szCpuTitle = VirtualizationUtils.getResourceValue("virtual.form.clusters.list.cpu.label", m_Locale);
                // Type 301 keeps the manufacturer entry but drops the model from the processor
                // panel. The removal stays in effect for this instance.
                m_ProcessorDetails.remove(model);
                int count = 1;
                Iterator i = cpuList.iterator();
                while (i.hasNext())
                {
                    PropertyMap cpuPropMap = (PropertyMap) i.next();
                    cpuPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_NO.getKey(), cpuLabel + " " + count++);
                    VirtualizationUtils.convertPropertyMapUnits(cpuPropMap, m_UnitConverter);
                    if(cpuPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE.getKey())){
                        // Here the row's own usage is appended with a percent label as is,
                        // without scaling, unlike the branch for type 200.
                        String cpuUsage = cpuPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE.getKey()).toString();
                        cpuPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), cpuUsage+" "+VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", m_Locale));
                    }
                }
                // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
                // value, including "1" or "yes", gets the inactive label.
                if(mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey()))
                {
                	boolean bValue = Boolean.parseBoolean(mPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey()).toString());
                	if(bValue)
                	{
                		mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.active", m_Locale));
                	}
                	else
                	{
                		mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.inactive", m_Locale));               		
                	}
                }
                // The panel is built after the hyperthreading rewrite, so it shows the localized
                // text and not the raw boolean.
                contentList.add(getHardwareInfoPanel(mPropMap, m_ProcessorDetails, processorTitle));
                contentList.add(FlexUtils.createDataGrid(cpuList, szCpuTitle, "", m_ProcessorCpuCols, new Vector()));
            }
			else
			{
				// Check whether the property contains both the vendor name and model name
				if (mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey())
						&& mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()))
				{
					mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MANUFACTURER.getKey(), mPropMap
							.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey()));
					mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey(), mPropMap
							.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()));				
				}
				// Replace the number of cores with the number of pcs
				if(mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()) && mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()))
				{
					// The cores value is replaced by the physical CPU count. The cores detail
					// carries the "pcs" label from initialize.
					mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), mPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()));
				}
				// Manufacturer and model are taken out of the processor panel because the system
				// panel built below shows them.
				m_ProcessorDetails.remove(manufacturer);
				m_ProcessorDetails.remove(model);
				m_StorageCols.remove(storageShared);
				
				// This runs only when both flags are present. The result has the form "<enabled or
				// disabled text>(<active or not-active text>)": the active part is built first,
				// then the enabled text is prepended. A non-String value makes the cast throw, and
				// the catch below reports it.
				if(mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey()) && mPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()))
				{
	            	Boolean bValue = Boolean.parseBoolean((String)mPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()));
	            	String szValue = "(";
	            	if(bValue)
	            	{
	            		szValue += VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.active");
	            	}
	            	else
	            	{
	            		szValue += VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.notActive");
	            	}
	            	szValue += ")";
		        	// bValue is reused. It now holds the enabled flag and no longer the active
		        	// flag.
		        	bValue = Boolean.parseBoolean((String)mPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey()));
	            	if(bValue)
	            	{
	            		szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthreading.enabled")+szValue;
	            	}
	            	else
	            	{
	            		szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthreading.disabled")+szValue;
	            	}	            	
	            	mPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), szValue);
				}

				// The processor panel and the system panel are both built from the same rewritten
				// mPropMap, using different descriptor vectors.
				Element elementProcessor = getHardwareInfoPanel(mPropMap, m_ProcessorDetails, processorTitle);
				contentList.add(elementProcessor);
				contentList.add(getHardwareInfoPanel(mPropMap, m_SystemDetails, systemTitle));
			}

			// Unlike the other sections, the content list is appended as a single stack element
			// that holds several panels.
			FlexUtils.appendSingleStackElementToViewStack(doc, elementViewStack, contentList, "idProcessor", szProcessor);
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setProcessor", "Exception adding Processor: " + e.getMessage());
			Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
					"", e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szProcessor, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setProcessors");
	}

	/**
	 * Builds one memory info panel. The values come from getConvertedMemoryMap, which also derives
	 * system memory and formats the virtual machine limit.
	 */
	private void setMemory(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setMemory");

		String szMemory = VirtualizationUtils.getResourceValue("virtual.plugin.memory.label", m_Locale);
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_MEMORY_TAB.getTabValue());

		//If memory link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_MEMORY_TAB.getTabValueStr()))
		{
			Trace.logInfo(TRACE_CONTEXT + "setMemory", "Memory link not selected return empty stack element");
			//Return empty viewstack
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szMemory);
			return;
		}
				
		// Collect the data for memory
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
		PropertyMap propMap = new PropertyMap();
		PropertyMap mPropMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_MEMORY");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
			// The conversion runs inside the try, but this try catches only VsiException.
			// getConvertedMemoryMap can also throw unchecked exceptions, and those leave this
			// method.
			mPropMap = this.getConvertedMemoryMap(propMap);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "VSI Exception is :" + vsiEx.getMessage());
			Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szMemory, "Error");
			return;
		}
				
		// Build the tab using the returned data
		Title memoryTitle = new Title(VirtualizationUtils.getResourceValue("virtual.form.serverConfigMemory.physical.section",
				szMemory, m_Locale), "disabled");
		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building memory link tab");
			Element elementMemory = getHardwareInfoPanel(mPropMap, m_MemoryDetails, memoryTitle);
			// Unlike the grid sections, the memory panel is appended with the "InfoPanel" element
			// type.
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elementMemory,szTabId, szMemory, "InfoPanel");
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setMemory", "Exception adding memory: " + e.getMessage());
			Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
					"", e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szMemory, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setMemory");
	}

	/**
	 * For type 200, builds a plain datastore grid with a localized shared flag and converted
	 * units. For type 301, localizes each datastore type and links grid rows to info panels by
	 * device. For other types, localizes the shared flag and links rows to panels by VM_UUID.
	 */
	private void setStorage(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setStorageAdapters");

		String szStorage = VirtualizationUtils.getResourceValue(
				"virtual.navnode.management.serverConfig.hardware.storage.label", m_Locale);
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_TAB.getTabValue());

		//If storage link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_TAB.getTabValueStr()))
		{
			Trace.logInfo(TRACE_CONTEXT + "setStorage", "Storage link not selected return empty stack element");
			//Return empty viewstack
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szStorage);
			return;
		}

		// Collect the data for storage
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
		PropertyMap propMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_STORAGE");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "VSI Exception is :" + vsiEx.getMessage());
			Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szStorage, "Error");
			return;
		}

		Element elementStorage = null;

        // The "nodisplay" title is shared by every datastore info panel.
        Title dataStoreTitle = new Title(szStorage, "nodisplay");
        // Holds the key that links grid rows to info panels. It stays empty for type 200, which
        // builds no panels.
        Vector vPanelIds = new Vector();
       
		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building storage link tab");

			// A missing "DATASTORE" entry leaves storageList null. The first use then throws, and
			// the catch reports a general error.
			ArrayList storageList = (ArrayList) propMap.getProperty("DATASTORE");
			
			if (m_QueryObject.getObjectType() == 200)
			{
				VirtualizationUtils.convertPropertyMapBooleanValues(storageList, m_Locale,
						VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_SHARED.getKey());
				// Only type 200 converts units on the list. The other branches rely on
				// createInfoPanelsElement to format capacity, free and used as memory units.
				VirtualizationUtils.convertPropertyMapUnits(storageList, m_UnitConverter);
				
				elementStorage = FlexUtils.createDataGrid(storageList, szStorage, "", m_StorageCols, new Vector());
				FlexUtils.appendElementToViewStack(doc, elementViewStack, elementStorage,szTabId, szStorage, "DataGridWDetailsPanel");
			} 
			else if(m_QueryObject.getObjectType() == 301)
			{
				Iterator in = storageList.iterator();
				while(in.hasNext())
				{
					PropertyMap spropMap = (PropertyMap) in.next();
					// The raw type string serves as the lookup key for its translated label. Rows
					// without a type are left unchanged.
					if(spropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey()))
					{						
						spropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), 
								VirtualizationUtils.getTranslatedResourceValue((spropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey()).toString()),m_Locale));
					}					
				}
				
				// m_nNumPanels is initialized to 1 and no shown code changes it, so the panels are
				// built. At 0, the ids stay empty and the panels element stays null.
				if (m_nNumPanels > 0){
					String szDetailId = VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey();
					vPanelIds.add(szDetailId);
					
					 // createInfoPanelsElement rewrites the capacity, free, used and block size
					 // values in the shared row maps. It runs before createDataGrid, so the grid
					 // built next shows the same formatted strings as the panels.
					 m_StoragePanelsElement = createInfoPanelsElement(storageList, szDetailId, dataStoreTitle, 
							 															m_StorageDetails, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.storage.details.label", m_Locale));
				}
				
				// The id vector tells the grid which row key links each row to its info panel,
				// here the datastore device.
				elementStorage = FlexUtils.createDataGrid(storageList, szStorage, "", m_StorageCols,vPanelIds);
				
				// Wraps the grid and the panels in a layout that uses the shared layout type and
				// the panel count.
				Element dataStoreElement = FlexUtils.getDataGridWInfoPanelLayout(elementStorage, m_StoragePanelsElement, m_szLayoutType, m_nNumPanels);
				FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, dataStoreElement, elementStorage, m_StoragePanelsElement, szTabId, szStorage, "DataGridWDetailsPanel");
			}
			else
			{
				VirtualizationUtils.convertPropertyMapBooleanValues(storageList, m_Locale,
						VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_SHARED.getKey());
				
				if (m_nNumPanels > 0){
					// For these object types, rows link to panels by VM_UUID and not by device.
					String szVmDetailId = VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey();
					vPanelIds.add(szVmDetailId);
					
	                m_StoragePanelsElement = createInfoPanelsElement(storageList, szVmDetailId, dataStoreTitle, 
	                														m_StorageDetails, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.storage.details.label", m_Locale));
				}
				
				elementStorage = FlexUtils.createDataGrid(storageList, szStorage, "", m_StorageCols, vPanelIds);
				
				Element dataStoreElement = FlexUtils.getDataGridWInfoPanelLayout(elementStorage, m_StoragePanelsElement, m_szLayoutType, m_nNumPanels);
				FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, dataStoreElement, elementStorage, m_StoragePanelsElement, szTabId, szStorage, "DataGridWDetailsPanel");
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setStorage", "Exception: " + e.getMessage());
			Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
					"", e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szStorage, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setStorage");
	}

	/**
	 * Builds the networking section only for object types 100 and 301. Type 301 gets a plain
	 * adapter grid with rate and state text. Type 100 gets a switch grid with linked port-group
	 * and virtual machine panels.
	 */
	private void setNetworking(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setNetworkAdapters");

		String szNetwork = VirtualizationUtils.getResourceValue("virtual.deck.serverConfigNetworking.title", m_Locale);
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_TAB.getTabValue());

		Element elementNetwork = null;
		// Other object types return before the placeholder check, so the viewstack gets no
		// networking child at all.
		if ((m_QueryObject.getObjectType() != 100)
				&& (m_QueryObject.getObjectType() != 301))
		{
			Trace.logInfo(TRACE_CONTEXT, "Finished setNetworkAdapters. Not ESX Server");
			return;
		}
		
		//If network link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_TAB.getTabValueStr()))
		{
			Trace.logInfo(TRACE_CONTEXT + "setNetwork", "Network link not selected return empty stack element");
			//Return empty viewstack
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szNetwork);
			return;
		}			

		// Collect the data for networking
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_NETWORKING);
		// Types other than 301 also collect the adapter topic, because their port-group panels
		// merge adapter rows in with the port groups.
		if (m_QueryObject.getObjectType() != 301){
			propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_NETWORK_ADAPTERS);
		}
		PropertyMap propMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_NETWORKING");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage());
			Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szNetwork, "Error");
			return;
		}

		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building network link tab");
			// Without the "NETWORKING" key, a general error element with an empty message is
			// appended in place of the grid.
			if (propMap.containsKey("NETWORKING"))
			{
				if (m_QueryObject.getObjectType() == 301){
					ArrayList networkList = (ArrayList) propMap.getProperty("NETWORKING");
					Iterator in = networkList.iterator();
					while(in.hasNext())
					{
						PropertyMap npropMap = (PropertyMap) in.next();
						if(npropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey()))						
						{
							// The raw rate is divided by 1,000,000 and rounded. For example,
							// 1000000000 becomes "1000 Mbps " with a trailing space.
							float rate = Float.parseFloat(npropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey()).toString());
							rate = rate/1000000;
							npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), Math.round(rate)+" Mbps ");
						}
						if(npropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey()))						
						{
							// Only states 2 and 0 get the connected and disconnected labels. Any
							// other number stays as the raw value, and a missing state gets the
							// N/A label.
							int state = Integer.parseInt(npropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey()).toString());
							if(state==2){
								npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.status.connected", m_Locale));
							}
							else if(state==0){
								npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.status.disconnected", m_Locale));
							}
						}
						else{
							npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.na", m_Locale));
						}
						
						// A missing adapter name gets the N/A label, so the name column is never
						// blank.
						if(!npropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey())){
							npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.na", m_Locale));
						}
					}					
					elementNetwork = FlexUtils.createDataGrid(networkList, szNetwork, "", m_NetworkCols, new Vector());
					FlexUtils.appendElementToViewStack(doc, elementViewStack, elementNetwork,szTabId, szNetwork, "DataGridWDetailsPanel");
				}
				else{
					
					// Any of these four lists that is missing is null, and the first use then
					// throws. The catch below turns that into a general error element.
					ArrayList networkList = (ArrayList) propMap.getProperty("NETWORKING");
					ArrayList portGrpList = (ArrayList) propMap.getProperty("PORT GROUPS");
					ArrayList vmList = (ArrayList) propMap.getProperty("VIRTUALMACHINENETWORKING");
					ArrayList adapterList = (ArrayList) propMap.getProperty("NETWORK ADAPTERS");					
					
					// Units are converted only on the switch list. The port-group, virtual machine
					// and adapter lists go to the panel builder unconverted.
					VirtualizationUtils.convertPropertyMapUnits(networkList, m_UnitConverter);
					
					// Adapter rows are appended after the port-group rows. In
					// createNetworkInfoPanelsElement they merge into the same panel as any port
					// group that has the same switch name.
					portGrpList.addAll(adapterList);
					
					Vector nPanelIds = new Vector();
					if (m_networkPanels > 0){
						String szSwitchId = VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey();
						// Virtual machine panels are keyed by the resource allocation key. Grid
						// rows then carry both ids, so one switch row can link to both kinds of
						// panel.
						String szVmId = VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey();
						nPanelIds.add(szSwitchId);
						nPanelIds.add(szVmId);
						
						 // The result may be null if panel building throws. It is passed to the
						 // layout and append calls anyway.
						 m_networkPanelsElement = createNetworkInfoPanelsElement(portGrpList, vmList, szSwitchId, szVmId, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.network.details.label", m_Locale));
					}
					
					elementNetwork = FlexUtils.createDataGrid(networkList, szNetwork, "", m_NetworkCols, nPanelIds);

					// A local layout builder is used here in place of the FlexUtils one, so
					// numpanels comes from m_networkPanels (2), matching the two panel ids.
					Element networkDGElement = this.getNetworkDataGridWInfoPanelLayout(elementNetwork,m_networkPanelsElement);
					FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, networkDGElement, elementNetwork, m_networkPanelsElement, szTabId, szNetwork, "DataGridWDetailsPanel");
				}
			}
			else
			{
				Trace.logInfo(TRACE_CONTEXT + "getNetwork", "KEY_NETWORKING not available");
				Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", "", "", m_Locale);
				FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szNetwork, "Error");
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setNetworking", "Exception add network: " + e.getMessage());
			Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
					"", e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szNetwork, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setNetwork");
	}

	/**
	 * Builds a storage adapter grid only for object type 100. The name column repeats the raw
	 * adapter type, and the type column is reduced to a localized iSCSI or SCSI label.
	 */
	private void setStorageAdapters(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setStorageAdapters");

		String szStorageAdapter = VirtualizationUtils.getResourceValue("virtual.deck.serverConfigStorageAdapters.title",
				m_Locale);
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_ADAPTERS_TAB.getTabValue());

		Element elementStorageAdapter;
		// Other object types return before the placeholder check, so the viewstack gets no storage
		// adapter child for them.
		if ((m_QueryObject.getObjectType() != 100))
		{
			Trace.logInfo(TRACE_CONTEXT, "Finished setNetworkAdapters. Not ESX Server");
			return;
		}
		
		//If storage adapter link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_STORAGE_ADAPTERS_TAB.getTabValueStr()))
		{
			Trace.logInfo(TRACE_CONTEXT + "setStorageAdapters", "Storage adapter link not selected return empty stack element");
			//Return empty viewstack
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szStorageAdapter);
			return;
		}			

		// Collect the data for storage adapters
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE_ADAPTERS);
		PropertyMap propMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_STORAGE_ADAPTERS");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage());
			Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szStorageAdapter, "Error");
			return;
		}

		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building storage adapter link tab");
			ArrayList storageAdpterList = (ArrayList) propMap.getProperty("STORAGE ADAPTERS");
			VirtualizationUtils.convertPropertyMapUnits(storageAdpterList, m_UnitConverter);
			Iterator is = storageAdpterList.iterator();
			while(is.hasNext())
			{
				PropertyMap spropMap = (PropertyMap) is.next();
				// The name column is copied from the raw type before the type is rewritten below,
				// so it keeps the original adapter type text.
				spropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), spropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey()));
				String type = (String)spropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey());
				// startsWith is case-sensitive. Every type that does not begin with "iSCSI" gets
				// the SCSI label. A null type throws, and the catch below reports it.
				if(type.startsWith("iSCSI")){
					type = VirtualizationUtils.getResourceValue("virtual.plugin.diskType.iSCSI", m_Locale);
				}
				else{
					type = VirtualizationUtils.getResourceValue("virtual.plugin.diskType.SCSI", m_Locale);
				}
				spropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey(), type);				
			}
			// The empty id vector gives this grid no info panels.
			elementStorageAdapter = FlexUtils.createDataGrid(storageAdpterList, szStorageAdapter, "", m_StorageAdpCols,
					new Vector());
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elementStorageAdapter,szTabId, szStorageAdapter, "DataGridWDetailsPanel");
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setStorageAdapter", "Exception: " + e.getMessage());
			Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
					"", e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError,szTabId, szStorageAdapter, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setNetwork");
	}

	/**
	 * Builds the network adapter section for object types 100 and 301. Type 301 rewrites rate and
	 * state and links each grid row to an info panel keyed by device. Other types set every row's
	 * configured column to the negotiate label and build a plain grid.
	 */
	private void setNetworkAdapters(Document doc, Element elementViewStack)
	{
		Trace.logInfo(TRACE_CONTEXT, "Entering setNetworkAdapters");

		String szNetworkAdapter = VirtualizationUtils.getResourceValue("virtual.deck.serverConfigNetworkAdapters.title",
				m_Locale);
		String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_ADAPTERS_TAB.getTabValue());

		Element elementNetworkAdapter = null;
		Vector vPanelIds = new Vector();
		
		// Other object types return before the placeholder check, so the viewstack gets no network
		// adapter child for them.
		if ((m_QueryObject.getObjectType() != 100)
				&& (m_QueryObject.getObjectType() != 301))
		{
			Trace.logInfo(TRACE_CONTEXT, "Finished setNetworkAdapters. Not ESX Server");
			return;
		}
		
		//If network adapter link is not selected return empty stack element
		if(!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_NETWORK_ADAPTERS_TAB.getTabValueStr()))
		{
			Trace.logInfo(TRACE_CONTEXT + "setNetworkAdapter", "Network adapter link not selected return empty stack element");
			FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szNetworkAdapter);
			return;
		}			
		// Collect the data for network adapters
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum> ();
		propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_NETWORK_ADAPTERS);
		PropertyMap propMap = new PropertyMap();
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Collecting TOPIC_HARDWARE_NETWORK_ADAPTERS");
			propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
		}
		catch (VsiException vsiEx)
		{
			Trace.logError(TRACE_CONTEXT, "VSI Exception is :" + vsiEx.getMessage());
			Element eError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, eError,szTabId, szNetworkAdapter, "Error");
			return;
		}

		try
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building network adapter link tab");
			ArrayList networkAdpterList = (ArrayList) propMap.getProperty("NETWORK ADAPTERS");
			VirtualizationUtils.convertPropertyMapUnits(networkAdpterList, m_UnitConverter);
			Iterator in = networkAdpterList.iterator();
			while(in.hasNext())
			{
				PropertyMap npropMap = (PropertyMap) in.next();
				if(m_QueryObject.getObjectType() == 301){
					if(npropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey()))						
					{
						// As in the networking section, the rate is divided by 1,000,000 and
						// rounded, but here it is stored as a number with no unit suffix. For
						// example, 100000000 becomes 100.
						float rate = Float.parseFloat(npropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey()).toString());
						rate = rate/1000000;
						npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), Math.round(rate));
					}
					if(npropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey()))						
					{
						// Only states 2 and 0 are relabelled, and a missing state is left absent.
						// Unlike the networking section, no N/A fallback is written.
						int state = Integer.parseInt(npropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey()).toString());
						if(state==2){
							npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.status.connected", m_Locale));
						}
						else if(state==0){
							npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.status.disconnected", m_Locale));
						}
					}					
				}
				else{	
					// Every row for these types gets the same localized configured value. The raw
					// data is not read for it.
					npropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_CONFIGURED.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.networkAdapters.configured.negotiate", m_Locale));
				}
			}
			if(m_QueryObject.getObjectType() == 301)
			{
				// For type 301, the grid, the panels and the append all sit inside this check.
				// With m_networkAdpPanels at 0, the section would add no child to the viewstack.
				if (m_networkAdpPanels > 0){
					String szDeviceId = VSIConstantsInterface.KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey();
					vPanelIds.add(szDeviceId);
					// The device key links grid rows to the panels that
					// createNetworkAdpInfoPanelsElement builds from the same list.
					elementNetworkAdapter = FlexUtils.createDataGrid(networkAdpterList, szNetworkAdapter, "", m_NetworkAdpCols, vPanelIds);
					Element ipElement= createNetworkAdpInfoPanelsElement(networkAdpterList, szDeviceId, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.networkadapter.details.label", m_Locale));
					// The panel element may be null if panel building throws. The layout and
					// append calls receive it as is.
					Element netAdpElement = FlexUtils.getDataGridWInfoPanelLayout(elementNetworkAdapter, ipElement, m_szLayoutType, m_networkAdpPanels);
					FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, netAdpElement, elementNetworkAdapter, ipElement, szTabId, szNetworkAdapter, "DataGridWDetailsPanel");
				}
			}
			else{
				elementNetworkAdapter = FlexUtils.createDataGrid(networkAdpterList, szNetworkAdapter, "", m_NetworkAdpCols, new Vector());
				FlexUtils.appendElementToViewStack(doc, elementViewStack, elementNetworkAdapter,szTabId, szNetworkAdapter, "DataGridWDetailsPanel");
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
			Element eError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", "",
					e.getMessage(), m_Locale);
			FlexUtils.appendElementToViewStack(doc, elementViewStack, eError,szTabId, szNetworkAdapter, "Error");
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished setNetworkAdapter");
	}

	/**
	 * This method uses the property map to create the hardware detail pane
	 * 
	 * @param propMap
	 *            data for the detail panel
	 * @return element representing a hardware info panel
	 */
	public Element getHardwareInfoPanel(PropertyMap propMap, Vector details, Title title)
	{
		Trace.logInfo(TRACE_CONTEXT + "getHardwareInfoPanel", "Create a hardware related info panel");

		Element element = null;

		try
		{
			if (propMap != null)
			{
				// The unit GUID key identifies the panel. The descriptor vector decides which keys
				// appear and under which labels.
				element = FlexUtils.createDetails(propMap, title, VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), details);
			}
		}
		catch (IOException ioe)
		{
			Trace.logInfo(TRACE_CONTEXT + "getHardwareInfoPanel", "Exception: " + ioe.getMessage());
		}

		return element;
	}
	
    /**
     * Creates one details element per row and puts them under a new "infopanels" root that has a
     * title attribute. The row maps are rewritten in place with formatted values. The same
     * infoDetails descriptors are updated with each row's percentages right before that row's
     * createDetails call. Any exception makes the method return null.
     */
    private Element createInfoPanelsElement(ArrayList<PropertyMap> vmList, String szDetailId, Title szTitle, Vector infoDetails, String szInfoTitle)
    {
        try
        {
            Document doc = XmlHelper.createDocument("infopanels"); 
            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);
            
			for(int i=0;i< vmList.size();i++)
			{ 
				PropertyMap propMap = vmList.get(i);
					
				// Percentages and unit conversion apply only when free, capacity and used are all
				// present. A row missing any of them keeps its raw values.
				if(propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey()) &&
						propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey()) && 
						propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()))
				{
					Float freeMem = Float.parseFloat((propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey()).toString()));
					Float totalMem = Float.parseFloat((propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey()).toString()));
					Float usedMem = Float.parseFloat((propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()).toString()));
					// Example: free 25 and capacity 100 give 25.0, and intValue gives 25, the
					// value in the 0 to 100 range passed below. If capacity is 0, float division
					// gives NaN or Infinity, and intValue turns these into 0 and
					// Integer.MAX_VALUE.
					Float freePercentage = (freeMem/totalMem)*100;
					VirtualizationUtils.updateDetailProgressBarValues(infoDetails, VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"), Integer.parseInt((Math.abs(freePercentage.intValue()))+""), 0, 100);
					Float usedPercentage = (usedMem/totalMem)*100;
					VirtualizationUtils.updateDetailProgressBarValues(infoDetails, VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"), Integer.parseInt((Math.abs(usedPercentage.intValue()))+""), 0, 100);
					// Conversion runs after the percentages, because the percentages need the raw
					// numbers. The three byte values are then replaced with memory-unit strings,
					// which setStorage's later grid also shows.
					propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), VirtualizationUtils.convertToMemoryUnit(totalMem.toString(), true, m_Locale));
					propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), VirtualizationUtils.convertToMemoryUnit(freeMem.toString(), true, m_Locale));
					propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), VirtualizationUtils.convertToMemoryUnit(usedMem.toString(), true, m_Locale));
				}			

				// Rows with VM disk values get only a free-space percentage, computed the same
				// way. No unit conversion is applied to them.
				if(propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey()) &&
						propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey()))
				{						
					Float freeMem = Float.parseFloat((propMap.get(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey()).toString()));
					Float totalMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey()).toString());
					Float percentage = freeMem/totalMem * 100;
					VirtualizationUtils.updateDetailProgressBarValues(infoDetails, VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"), Integer.parseInt((Math.abs(percentage.intValue()))+""), 0, 100);
				}
				if(propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey()))
				{
					// The cast assumes an Integer is stored. Any other type throws
					// ClassCastException, and the whole method then returns null. Example: 1
					// becomes "1" followed by the megabyte label.
					int blockSize = (Integer)propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey());
					String sblocksize = Integer.toString(blockSize)+VirtualizationUtils.getResourceValue("virtual.plugin.Megabyte.label", m_Locale);
					propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey(),sblocksize);
				}
					
				// szDetailId names the row key whose value identifies this panel. The grid uses
				// that same key to link rows to panels.
				Element elementDetails = FlexUtils.createDetails(propMap, szTitle, szDetailId, infoDetails);
				if (elementDetails != null)
				{
					// adoptNode moves the element into the infopanels document, which appendChild
					// needs because DOM nodes can only be appended within their owner document.
					doc.adoptNode(elementDetails);
					elementInfoPanels.appendChild(elementDetails);
				}
		   }
			return elementInfoPanels;
		}        
        catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());
            return null;
        }
    }

    
    /**
     * Builds a "layout" element with the shared layout type and numpanels from m_networkPanels. It
     * holds the grid and, while the panel count is above 0, the info panels. Both nodes are moved
     * into the new document. Any failure returns null.
     */
    public Element getNetworkDataGridWInfoPanelLayout(Element dataGridElement, Element infoPanelElement)
    {
        Element elementLayout = null;
        try
        {
            Document doc = XmlHelper.createDocument("layout");
            elementLayout = doc.getDocumentElement();
            elementLayout.setAttribute("type", m_szLayoutType);
            elementLayout.setAttribute("numpanels", Integer.toString(m_networkPanels));
            Trace.logInfo(TRACE_CONTEXT, "before appending elementDG");
            // adoptNode moves the grid out of its own document, so the caller's element now
            // belongs to this layout.
            doc.adoptNode(dataGridElement);
            elementLayout.appendChild(dataGridElement);
            if(m_networkPanels>0)
            {
                 doc.adoptNode(infoPanelElement);
                 elementLayout.appendChild(infoPanelElement);
            }
            Trace.logInfo(TRACE_CONTEXT, "after appending elementDG");
            // The layout is serialized only for the trace log. An IOException here is printed and
            // the layout is still returned.
            StringWriter stringElement = new StringWriter();
            try
            {
                XmlHelper.writeElement(elementLayout, stringElement);
                Trace.logInfo(TRACE_CONTEXT,"ResourceTab Returning XML Document "+stringElement.toString());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
            elementLayout = null;
        }
    
        return elementLayout;
    }
	
	/**
	 * Returns the first "HOSTSYSTEM" entry itself, so changes made here also appear in the
	 * caller's raw map. Returns a new empty map when that key is absent. It derives system memory,
	 * formats the virtual machine limit in gigabytes and then converts the remaining units.
	 */
	private PropertyMap getConvertedMemoryMap(PropertyMap propMap)
	{
		PropertyMap retVal = new PropertyMap();
		//Convert the memory
		if (propMap.containsKey("HOSTSYSTEM")){
			ArrayList tempList = (ArrayList) propMap.getProperty("HOSTSYSTEM");
			// An empty HOSTSYSTEM list makes get(0) throw IndexOutOfBoundsException. The callers'
			// try blocks catch only VsiException.
			retVal = (PropertyMap)tempList.get(0);
			// "#.##" shows at most two decimals with no trailing zeros. A DecimalFormat built from
			// a pattern alone uses the default format locale, not m_Locale.
			DecimalFormat format = new DecimalFormat("#.##");
			if(retVal.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) && 
					retVal.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()) &&
					retVal.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey()))
			{
				Float total = Float.parseFloat(retVal.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString());
				Float vmMem = Float.parseFloat(retVal.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()).toString());
				Float sysConsole = Float.parseFloat(retVal.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey()).toString());
				// Total and console are divided by 1024³ and the limit by 1024. Example: total
				// 17179869184, limit 4096 and console 1073741824 give 16 − 4 − 1 = 11, stored as
				// "11 <gigabyte label>".
				total = total/1024/1024/1024;
				vmMem = vmMem/1024;
				sysConsole = sysConsole/1024/1024/1024;
				Float systemMem = 0.0f;
				systemMem = total - vmMem - sysConsole;	
				retVal.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_SYSTEM.getKey(), format.format(systemMem)+" "+VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", m_Locale));	
			}
			// The limit is rewritten whenever present, even if the block above did not run.
			// Example: 2048 becomes "2 <gigabyte label>", while 0 becomes "0" with no unit label.
			if(retVal.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()))
			{
				Float limit = Float.parseFloat(retVal.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()).toString());
				limit = limit/1024;
				if(limit.floatValue() == 0.0f){
					retVal.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),format.format(limit));
				}
				else{
					retVal.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),format.format(limit)+" "+VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", m_Locale));
				}
			}
			
			// The remaining keys are converted last, after the system and limit values have been
			// formatted as strings.
			VirtualizationUtils.convertPropertyMapUnits(retVal, m_UnitConverter);
		}
				
		return retVal;
	}
	
    /**
     * Builds switch panels from portGrpList, keyed by szDetailId, and then virtual machine panels
     * from vmList, keyed by szHDetailId. Rows that share a key value are merged into the panel of
     * the first such row. Panel order follows HashMap key iteration, which is not row order. All
     * switch panels come before all virtual machine panels. Any exception returns null.
     */
    private Element createNetworkInfoPanelsElement(ArrayList<PropertyMap> portGrpList, ArrayList<PropertyMap> vmList,String szDetailId, String szHDetailId, String szInfoTitle)
    {
        try
        {
            Document doc = XmlHelper.createDocument("infopanels"); 
            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);
            
            Title portTitle = new Title(VirtualizationUtils.getResourceValue("virtual.navnode.management.networking.vSwitchDrillVSwitchPortGroups.vSwitchPortGroupsAdps.label", m_Locale), "nodisplay");
            Title vmTitle = new Title(VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", m_Locale), "nodisplay");
            
            HashMap hm = new HashMap();
            HashMap portHm = new HashMap();
            
            Iterator ip = portGrpList.iterator();
            while(ip.hasNext())
            {
            	PropertyMap propMap = (PropertyMap)ip.next();
            	// Built for every row. When the key is already present, this element is replaced
            	// by the stored one and not used.
            	Element elementDetails = FlexUtils.createDetails(propMap, portTitle, szDetailId, m_networkPortGrpDetails);
            	// Example: two rows with switch "vs0" produce one panel. The second row's detail
            	// children are appended to the first row's panel.
            	if(portHm.get(propMap.getProperty(szDetailId))==null)
            	{
            		portHm.put(propMap.getProperty(szDetailId), elementDetails);	
            	}
            	else{
            		// Merge the details of entries sharing the same id into the first panel
            		elementDetails = (Element) portHm.get(propMap.getProperty(szDetailId));
                	// The second entry keeps its id, which its details need.
                	Element elementDetailsPm = FlexUtils.createDetails(propMap,  portTitle, szDetailId, m_networkPortGrpDetails);
                	List elementDetailList = XmlHelper.getChildElements(elementDetailsPm, "detail");
                	// A temporary document serves as the common owner. Both the stored panel and
                	// the new detail children are adopted into it so that appendChild works
                	// between them.
                	Document docDetail = XmlHelper.createDocument("details");
        			docDetail.adoptNode(elementDetails);
                	
        			Iterator id = elementDetailList.iterator();
        			while (id.hasNext())
        			{
        				Element elementDetail = (Element) id.next();
        				docDetail.adoptNode(elementDetail);
        				elementDetails.appendChild(elementDetail);
        			}
            	}   
            }
            Iterator im = portHm.keySet().iterator();
    		while (im.hasNext())
    		{
    			// The cast assumes String keys. A non-String id value throws ClassCastException,
    			// which ends the method with null.
    			String key = (String) im.next();
    			Element elementDet = (Element)portHm.get(key);
    			// Each merged panel is moved from its temporary or original document into the
    			// infopanels document before it is appended.
    			doc.adoptNode(elementDet);
    			elementInfoPanels.appendChild(elementDet);
    		}
            
            Iterator i = vmList.iterator();
			while (i.hasNext())
			{
				PropertyMap propMap = (PropertyMap) i.next();
				
				Element elementDetails = FlexUtils.createDetails(propMap, vmTitle, szHDetailId, m_networkVmDetails);
					
                // Virtual machine rows are merged by the same rule as port groups.
                if(hm.get(propMap.getProperty(szHDetailId))==null)
                {
               	    hm.put(propMap.getProperty(szHDetailId),elementDetails);	
                }
                else{
            	    elementDetails = (Element)hm.get(propMap.getProperty(szHDetailId));
            	    Element elementDetailsPm = FlexUtils.createDetails(propMap, vmTitle, szHDetailId, m_networkVmDetails);
            	    List elementDetailList = XmlHelper.getChildElements(elementDetailsPm, "detail");
            	    Document docDetail = XmlHelper.createDocument("details");
                	docDetail.adoptNode(elementDetails);
                    		
                	Iterator id = elementDetailList.iterator();
                	while (id.hasNext())
                    {
                        Element elementDetail = (Element) id.next();
                        docDetail.adoptNode(elementDetail);
                        elementDetails.appendChild(elementDetail);
                     }
                   
                 }
			 }
			// Virtual machine panels are appended after all switch panels, again in HashMap key
			// order.
			Iterator im1 = hm.keySet().iterator();
	        while(im1.hasNext())
	         {
		        String key = (String)im1.next();
        		Element elementDet = (Element)hm.get(key);
        		doc.adoptNode(elementDet);
        		elementInfoPanels.appendChild(elementDet);
	         }
			
	        return elementInfoPanels;
        } 
       catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());
            return null;
        }
    }

	/**
	 * Creates one panel per adapter row, keyed by szDetailId, with no merging of rows. Each row's
	 * units are converted in place before its panel is built. Any exception returns null.
	 */
	private Element createNetworkAdpInfoPanelsElement(ArrayList<PropertyMap> netAdpList, String szDetailId, String szInfoTitle)
	{
		Trace.logInfo(TRACE_CONTEXT+"createNetworkAdpInfoPanelsElement", "Entering createNetworkAdpInfoPanelsElement ");
		try
		{
			Document doc = XmlHelper.createDocument("infopanels");
			Element elementInfoPanels = doc.getDocumentElement();
	        elementInfoPanels.setAttribute("title", szInfoTitle);
	        Title resTitle = new Title(VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.info.label", m_Locale), "nodisplay");
	        for(int i=0;i< netAdpList.size();i++)
	        {
	        	PropertyMap propMap = netAdpList.get(i);
	        	VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);
	        	// Panels use the adapter descriptors that initialize fills only for object type
	        	// 301, which is the only type for which setNetworkAdapters calls this method.
	        	Element elementDetails = FlexUtils.createDetails(propMap, resTitle, szDetailId, m_networkAdpDetails);
		     	if (elementDetails != null)
		     	{
		     		doc.adoptNode(elementDetails);
		     		elementInfoPanels.appendChild(elementDetails);
		     		 
		     	}
		    }
	        return elementInfoPanels;
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "createNetworkAdapInfoPanelsElement", "Exception: " + e.getMessage());
			return null;
		}
	}

}
