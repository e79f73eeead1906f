/*
 * Builds the XML layout for a hosted-VM tab of one unit, given its numeric oid: a data grid
 * listing virtual machines and info panels with details for each VM and each host. The constructor
 * does all the work. It picks collection topics from the query object's type, fetches one property
 * map, localizes power states, replaces null values with empty strings, converts units and tags
 * each VM with its managed status and database oid. It then builds the panels and the grid.
 * initialize must run first because it fills the column and detail vectors used to build them, and
 * getLayout only wraps the stored elements in a new "layout" document.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HostedVmTab {
	private static final String TRACE_CONTEXT = "VirtualPlugin.HostedVmTab::";
	private Locale m_Locale = null;
	private String m_sUnitOid = "";
	private QueryObject m_QueryObject = null;
	/**
	 * Grid column descriptors (key plus localized label), filled by initialize and handed to
	 * FlexUtils.createDataGrid in this order.
	 */
	private Vector m_DatagridCols = new Vector();
	private Vector m_VMDetails = new Vector();
	private Vector m_HostDetails = new Vector();
	private String m_szLayoutType = "stacked-tabnavigator";
	/**
	 * Controls both whether info panels are built and the "numpanels" attribute written by
	 * getLayout.
	 */
	private int m_nNumPanels = 2;
	private Element m_DatagridElement = null;
	private Element m_InfoPanelsElement = null;
	private UnitConverter m_UnitConverter = null;
	
	/**
	 * Set by the constructor; after a successful construction both lists are non-null, and
	 * hostsList is empty when the result has no "HOSTSYSTEM" entry.
	 */
	public ArrayList<PropertyMap> hostsList = null;
	public ArrayList<PropertyMap> hostedVmList = null;

	public HostedVmTab(String szUnitOid, Locale locale) throws VsiException
	{
		Vector vPanelIds;
		
		m_Locale = locale;
		initialize(locale);
		
		// A null or non-numeric oid throws NumberFormatException here, before any query is made.
		long lUnitOid = new Long(szUnitOid).longValue();
		m_sUnitOid = szUnitOid;
		m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);
		if (m_QueryObject != null)
		{
			ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
			int rType = m_QueryObject.getObjectType();
			// Topic choice by object type: 301 with a different reference type gets only the
			// Hyper-V VM topic. Otherwise 101, 300, or 200 with pool collection get hosted hosts,
			// while 100, 200 without pooling, or 301 matching its reference type get the three
			// hardware topics. Every non-Hyper-V case ends with the hosted-VM topic, so an
			// unlisted type queries only that.
			if (rType == 301 && rType != m_QueryObject.getReferenceType()) {
				propTopic.add(CollectionTopicsEnum.TOPIC_HYPERV_VIRTUAL_MACHINES);
			} else {
				if (rType == 101 || (rType == 200 && m_QueryObject.isPoolCollect()) || rType == 300) {
					propTopic.add(CollectionTopicsEnum.TOPIC_HOSTED_HOSTS);
				} else {
					if (rType == 100 || rType == 200 || rType == 301) {
						propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
						propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_PROCESSORS);
						propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
					}
				}
				propTopic.add(CollectionTopicsEnum.TOPIC_HOSTED_VIRTUAL_MACHINES);
			}
			
			PropertyMap propMap = VirtualizationUtils.getPropertyMap(m_QueryObject,propTopic);
			// The VM list is cast and iterated without a null check, so a result lacking it throws
			// out of the constructor; a missing host list reads as empty.
			hostedVmList = (ArrayList) propMap.get("VIRTUALMACHINE");
			//Convert PowerState values to locale-specific values
			Iterator it = hostedVmList.iterator();
			while(it.hasNext()) {
				PropertyMap vmPropMap = (PropertyMap) it.next();
				
				// Only a present, non-null power state is translated; the null cleanup below then
				// blanks any remaining nulls, including a null power state.
				if(vmPropMap.containsKey(KeyNamesEnum.VM_POWER_STATE.getKey()) && vmPropMap.getProperty(KeyNamesEnum.VM_POWER_STATE.getKey()) != null) {
					vmPropMap.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), VirtualizationUtils.getTranslatedResourceValue(vmPropMap.getProperty(KeyNamesEnum.VM_POWER_STATE.getKey()).toString(), m_Locale));
				}
				//Make sure there are no null values
				Iterator i = vmPropMap.getKeys().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					Object value = vmPropMap.getProperty(key);
					if(value == null) {
						value = "";
						vmPropMap.setProperty(key, value );
					}
				}
			}
			// Missing host data becomes an empty list so the cleanup, unit conversion and panel
			// loops simply do nothing.
			hostsList = propMap.containsKey("HOSTSYSTEM") ? (ArrayList) propMap.get("HOSTSYSTEM") : new ArrayList();
			Iterator it1 = hostsList.iterator();
			while(it1.hasNext()) {
				PropertyMap hostPropMap = (PropertyMap) it1.next();
				//Make sure there are no null values
				Iterator i = hostPropMap.getKeys().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					Object value = hostPropMap.getProperty(key);
					if(value == null) {
						value = "";
						hostPropMap.setProperty(key, value );
					}
				}
			}
			// Runs after null cleanup and before the managed-type tagging and panel building, so
			// the grid and panels show converted values.
			VirtualizationUtils.convertPropertyMapUnits(hostedVmList,m_UnitConverter);
			VirtualizationUtils.convertPropertyMapUnits(hostsList,m_UnitConverter);
			// Adds VM_IS_MANAGED, read by the grid's Manage column, and VIRTUALIZATION_UNIT_GUID
			// to each VM map; this must precede grid creation.
			setIdAndManagedType(hostedVmList);
			vPanelIds = new Vector();
			try
			{
				// Create detail info panels
				if (m_nNumPanels > 0)
				{
					String szVmDetailId = KeyNamesEnum.VM_NAME.getKey();
					String szHostDetailId = KeyNamesEnum.HOST_NAME.getKey();
					// The VM-name and host-name keys are passed both to the grid as panel ids and
					// to the panel builder as detail ids, so both sides use the same identifiers.
					vPanelIds.add(szVmDetailId);
					vPanelIds.add(szHostDetailId);
					m_InfoPanelsElement = createInfoPanelsElement(hostedVmList, hostsList, szVmDetailId, szHostDetailId, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.vm.details.label", m_Locale));
				}
				// Create table element
				String szTitle = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.hostedVMs.label", m_Locale);
				m_DatagridElement = FlexUtils.createDataGrid(hostedVmList, szTitle, "", m_DatagridCols,vPanelIds);
			}
			catch (Exception e)
			{
				Trace.logInfo(TRACE_CONTEXT + "HostedVmTab", "Exception: " + e.getMessage());
				m_DatagridElement = null;
			}
		}
		else
		{
			Trace.logInfo(TRACE_CONTEXT + "HostedVmTab", "Could NOT retrieve query object");
			// A missing query object is the only case where construction fails with a
			// VsiException, using code 9.
			VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
			throw vsiException;	
		}
	}
	
	private void initialize(Locale locale)
	{
		// The converter is created with the same locale as the labels so unit conversions in the
		// constructor match the localized text.
		m_UnitConverter = new UnitConverter(locale);
		// Initialize VM info table column labels
		m_DatagridCols.add(new Column(KeyNamesEnum.VM_NAME.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale) ));
		m_DatagridCols.add(new Column(KeyNamesEnum.VM_IS_MANAGED.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.manage.label", locale) ));
		m_DatagridCols.add(new Column(KeyNamesEnum.HOST_NAME.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.hostedOn.label", locale) ));
		m_DatagridCols.add(new Column(KeyNamesEnum.VM_POWER_STATE.getKey(),VirtualizationUtils.getResourceValue("virtual.plugin.state.label", locale) ));
		// Initialize VM info details pane
		m_VMDetails.add(new Detail(KeyNamesEnum.VM_NAME.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale) ));
		m_VMDetails.add(new Detail(KeyNamesEnum.VM_DESCRIPTION.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.vmdescription.label", locale) ));
		m_VMDetails.add(new Detail(KeyNamesEnum.VM_GUEST_OS.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.guestOS.label", locale) ));
        m_VMDetails.add(new Detail(KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.cpu.label", locale) ));
        m_VMDetails.add(new Detail(KeyNamesEnum.VM_DNS_NAME.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.dnsName.label", locale) ));
        m_VMDetails.add(new Detail(KeyNamesEnum.VM_IP_ADDRESS.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.ipAddress.label", locale) ));
		m_VMDetails.add(new Detail(KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.memory.label", locale) ));
        m_VMDetails.add(new Detail(KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.form.hostedVMs.list.storageCapacity.label", locale) ));
		// Initialize host info details pane
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_NAME.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale) ));
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_VENDOR.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale) ));
        m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.processorSpeed.label", locale) ));
        m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.form.serverConfigProcessors.physicalProcessors.label", locale) ));
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_MODEL.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale) ));
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.form.hostedESXs.list.memorySize.label", locale) ));
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.memoryUsage.label", locale) ));
		m_HostDetails.add(new Detail(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(),0,"",VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", locale) ));
	}

	public Element getLayout()
	{
		// Stays null if XML creation throws; callers must handle a null return.
		Element elementLayout = null;
		
		Trace.logInfo(TRACE_CONTEXT + "getLayout", "Getting hosted vm layout");
		
		try
		{
			Document doc = XmlHelper.createDocument("layout");
			elementLayout = doc.getDocumentElement();
			elementLayout.setAttribute("type",m_szLayoutType);
			elementLayout.setAttribute("numpanels",Integer.toString(m_nNumPanels));
			
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Getting datagrid element");
			
			// Info panels are appended only when a grid element exists, so a layout never has
			// panels without a grid.
			Element elementDG = getDataGridElement();
			if (elementDG != null)
			{
				Trace.logInfo(TRACE_CONTEXT + "getLayout", "Appending datagrid element");
				
				// The stored element belongs to a different Document; adopting it first avoids the
				// wrong-document error appendChild raises, and moves it into this layout's
				// document.
				doc.adoptNode(elementDG);
				elementLayout.appendChild(elementDG);
				
				if (m_nNumPanels > 0)
				{
					Trace.logInfo(TRACE_CONTEXT + "getLayout", "Getting infopanels element");
					
					Element elementIP = getInfoPanelsElement();
					if (elementIP != null)
					{
						Trace.logInfo(TRACE_CONTEXT + "getLayout", "Appending info panels element");
						
						doc.adoptNode(elementIP);
						elementLayout.appendChild(elementIP);
					}
				}
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
			elementLayout = null;
		}

		Trace.logFine(TRACE_CONTEXT + "getLayout", "Got hosted vm layout");
		return elementLayout;
	}

	public Element getDataGridElement()
	{
		return m_DatagridElement;
	}
	
	public Element getInfoPanelsElement()
	{
		return m_InfoPanelsElement;
	}
	
	/**
	 * Looks up each VM's status by name in the database VM list and stores it under VM_IS_MANAGED,
	 * one lookup per VM.
	 */
	private void setManagedType(ArrayList<PropertyMap> vmList)
	{  
		List vmDbList = VirtualizationUtils.getHostedVmsFromDb();

		for (int i=0; i < vmList.size(); i++)
		{
			String szVmName = (String) vmList.get(i).getProperty(KeyNamesEnum.VM_NAME.getKey());
			String szType = VirtualizationUtils.getHostedVmStatus(szVmName, vmDbList);
			vmList.get(i).setProperty(KeyNamesEnum.VM_IS_MANAGED.getKey(), szType);
		}
	}
	
	/**
	 * Each VM starts as "na". The first database entry accepted for it sets "yes", or "no" when
	 * its categories include avctCategoryUnmanaged, and records the entry's oid. Any exception
	 * ends the scan: VMs already processed keep their values and the rest get no VM_IS_MANAGED
	 * property.
	 */
	private void setIdAndManagedType(ArrayList<PropertyMap> vmList)
	{ 
		Trace.logInfo(TRACE_CONTEXT,"setIdAndManagedType() Entering. Checking a total of " + vmList.size() + " hosted vms on virtual system.");
		List vmDbList = new ArrayList();
		try
		{
			// Get unit name of the contained unit
			String unitName = m_QueryObject.getUnitName();
	
			Map unitMap = new HashMap(2);
			unitMap.put("AvctClassification", "avctUnit");
			unitMap.put("AvctName", unitName);
	
			// Database VMs are read by this unit's oid; each entry is a HashMap with AvctName,
			// AvctCategory, AvctOid and optional AvctExtendedProperties.
			vmDbList  = VirtualizationUtils.getHostedVirtualMachines(this.m_sUnitOid);

			Trace.logInfo(TRACE_CONTEXT,"setIdAndManagedType() About to compare a total of " + vmDbList.size() + " hosted vms known in system with " + vmList.size() + " hosted vms on virtual system.");
			
			for (int i=0; i < vmList.size(); i++)
			{
				String szVmName = (String) vmList.get(i).getProperty(KeyNamesEnum.VM_NAME.getKey());
				String szType = VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.na",m_Locale);
	
				for (int idb=0; idb < vmDbList.size() ; idb++){
					HashMap vmDbMap = (HashMap) vmDbList.get(idb);
					String szDbVmName = (String) vmDbMap.get("AvctName");
					
					// Matching is by substring first. For VM "web", an entry "app01" is skipped,
					// "web" is accepted at once, and "web-01" is accepted only if it has no
					// extended properties or its AvctUnitGuid equals the VM's UUID.
					if (szDbVmName.indexOf(szVmName) == -1){
						continue;
					} else if (szDbVmName.equals(szVmName)){
						// names match, no need to go through process below
					} else {
						// Names differ; match the stored unit GUID against the VM UUID
						Map extDbProps = (Map) vmDbMap.get("AvctExtendedProperties");
						if (extDbProps != null && !extDbProps.get("AvctUnitGuid").equals(vmList.get(i).getProperty(KeyNamesEnum.VM_UUID.getKey()))){
							continue;
						}
					}
						
					List categoryList = (List) vmDbMap.get("AvctCategory");
					if (categoryList.contains("avctCategoryUnmanaged")){
						szType = VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.no",m_Locale);
					}
					else{
						szType = VirtualizationUtils.getResourceValue("virtual.plugin.hostedVms.available.yes",m_Locale);
					}
	
					// AvctOid must be a Long here; the oid string is what the grid and panels
					// later see as the VM's unit id.
					String szVmOid = ((Long) vmDbMap.get("AvctOid")).toString();
					vmList.get(i).setProperty(KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), szVmOid );
					// Stops at the first accepted entry, so later duplicates with the same name
					// never override it.
					break;
				}
				// Written for every VM reached, so an unmatched VM keeps the localized "na" label.
				vmList.get(i).setProperty(KeyNamesEnum.VM_IS_MANAGED.getKey(), szType);
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "setIdAndManagedType", "Exception getting Virtual Machines: " + e.getMessage());
		}
		Trace.logInfo(TRACE_CONTEXT,"setIdAndManagedType() Exiting. Completed checking a total of " + vmList.size() + " hosted vms on virtual system.");
	}
	
	private Element createInfoPanelsElement(ArrayList<PropertyMap> vmList, ArrayList<PropertyMap> hostList, String szDetailId, String szHDetailId, String szInfoTitle)
	{
		try
		{
			Document doc = XmlHelper.createDocument("infopanels");
			Element elementInfoPanels = doc.getDocumentElement();
			elementInfoPanels.setAttribute("title",szInfoTitle);
			
			String szPanelTitle = VirtualizationUtils.getResourceValue("virtual.unit.virtualmachine.label", m_Locale);
			// One Title object serves both loops; its text is changed only after all VM detail
			// elements have been created.
			Title panelTitle = new Title(szPanelTitle,"nodisplay");
			Element elementDetails;
			
			for (int i=0;i < vmList.size(); i++)
			{
				PropertyMap propMap = vmList.get(i);
				
				// A null result from createDetails is skipped, so the panel count can be lower
				// than the VM count.
				elementDetails = FlexUtils.createDetails(propMap, panelTitle, szDetailId, m_VMDetails);
				if (elementDetails != null)
				{
					doc.adoptNode(elementDetails);
					elementInfoPanels.appendChild(elementDetails);
				}
			}
			
			// Reference type 101 maps to 100 and 300 maps to 301; any other value is used
			// unchanged to pick the host panel title.
			int unitType = 0;
			int referenceType = m_QueryObject.getReferenceType();
			// Map the reference type to the unit type used for the host panel title
			if (referenceType == 101)
			{
				unitType = 100;
			}
			else if (referenceType == 300)
			{
				unitType = 301;
			}
			else
			{
				unitType = referenceType;
			}
			
			String szRkey = VirtualizationUtils.getResourceKeyFromUnitType(unitType);
			szPanelTitle = VirtualizationUtils.getResourceValue(szRkey, m_Locale);
			panelTitle.setTitle(szPanelTitle);
			
			for (int i=0;i < hostList.size(); i++)
			{
				PropertyMap propMap = hostList.get(i);
				
				// Update the host memory limit value to something that is more readable
				if (unitType != 301 && propMap.containsKey(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()) )
				{
					String limit;
					// toString is called without a null check; the constructor's cleanup already
					// replaced null values with empty strings before this method runs.
					limit = propMap.getProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()).toString();
					limit = VirtualizationUtils.convertToMemoryUnit(limit, true, m_Locale);
					propMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), limit);
				}
				
				elementDetails = FlexUtils.createDetails(propMap, panelTitle, szHDetailId, m_HostDetails);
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
			Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());
		}
		
		// Returned only after an exception; the constructor stores it, and getLayout then leaves
		// the info panels out.
		return null;
	}
}
