/*
 * Builds the host list tab for one virtualization unit as XML for a Flex client: a data grid of
 * hosts plus one details panel per host. The constructor does all the work: it loads the unit's
 * query object, picks collection topics from its reference type, fetches the host property maps,
 * normalizes names and values, then builds the grid and info panel elements. getLayout later wraps
 * those two prebuilt elements in a fresh "layout" document. Failures while building the grid or
 * panels are logged and leave the element null, while a missing query object aborts construction
 * with a VsiException.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HostedHostsTab
{
	/**
	 * Prefix for every trace message logged by this class; the method name is appended at each
	 * call.
	 */
	private static final String TRACE_CONTEXT = "VirtualPlugin.HostedVmTab::";
	private Locale m_Locale = null;
	private QueryObject m_QueryObject = null;
	/**
	 * Column order here is the grid's column order, filled once by initialize.
	 */
	private Vector m_DatagridCols = new Vector();  // vector of Column
	private	Vector m_HostDetails = new Vector();  // vector of Detail
	private String m_szLayoutType = "stacked-tabnavigator";
	private int m_nNumPanels = 1;
	private UnitConverter m_UnitConverter = null;
	private Element m_DatagridElement = null;
	private Element m_InfoPanelsElement = null;

	public HostedHostsTab(String szUnitOid, Locale locale) throws VsiException
	{
		m_Locale = locale;
		// Throws NumberFormatException if the unit id string is not a valid long.
		long lUnitOid = new Long(szUnitOid);

		m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);
		// Runs after m_QueryObject is assigned, so initialize can see the reference type when
		// deciding whether to add the version column.
		initialize(locale);
		
		if (m_QueryObject != null)
		{
			// Stays empty for reference types other than 100, 101, 200 and 300, so the property
			// map is then requested with no topics.
			ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList();
			int rType = m_QueryObject.getReferenceType();
			
			// Reference types 101 and 300, and 200 when pool collection is on, list their hosted hosts
			if ((rType == 101) 
					|| ((rType == 200) && (m_QueryObject.isPoolCollect()) )
					|| (rType == 300))
			{
				propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HOSTED_HOSTS);
			}
			else if ((rType == 100) 
					|| (rType == 200))
			{
				// Type 100, and type 200 when pool collection is off, fall here and request
				// hardware topics instead of the hosted hosts topic.
				propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
				propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_PROCESSORS);
				propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
			}
			
			PropertyMap propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
			ArrayList<PropertyMap> hostsList = (ArrayList)propMap.get("HOSTSYSTEM");
			// Converts unit-bearing values in place with the locale's converter before any display
			// text is built.
			VirtualizationUtils.convertPropertyMapUnits(hostsList, m_UnitConverter);
			// Must run before setHostName: the GUID is copied from the original host name, so it
			// keeps that value even when the DNS name later replaces HOST_NAME.
			setIds(hostsList);
			setHostName(hostsList);
			
			Vector vPanelIds = new Vector();
		    if (m_nNumPanels > 0)
		    {
		    	// The same key is given to both the info panels and the grid so a selected row can
		    	// find its details panel by host name.
		    	String szHostDetailId = VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey();  // Used to link details panel to grid
		    	vPanelIds.add(szHostDetailId);
		    	m_InfoPanelsElement = createInfoPanelsElement(hostsList, szHostDetailId
		    			, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.host.details.label", m_Locale));
		    }

		    try
			{
				// Grid caption: types 101 and 100 share one label, 300 has its own, and every
				// other type, including 200, uses the third.
				String szMembers = "";
				
				if (rType == 101 || rType == 100)
				{
					szMembers = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.hostedESXs.label", m_Locale); 
				}
				else if (rType == 300)
				{
					szMembers = VirtualizationUtils.getResourceValue("virtual.plugin.navigation.serverConfig.hostedHyperV.label", m_Locale);
				}
				else
				{
					szMembers = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.hostedXENs.label", m_Locale); 
				}

				Iterator i = hostsList.iterator();
		    	while (i.hasNext())
		    	{
		    		PropertyMap hostPropMap = (PropertyMap)i.next();
		    		if (hostPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey()))
		    		{
		    			Object value = hostPropMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
		    			// Replaces the raw state with the text under "virtual.plugin.status." plus
		    			// the value, passing the raw value's string as the second argument.
		    			hostPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.status." + value, value.toString(), m_Locale));
		    		}
		    		// Matches only when the stored type equals the boxed Integer 301; the value is
		    		// then swapped for a localized label.
		    		if (hostPropMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey()) && 
							hostPropMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey()).equals(301))
	    			{
	    		    	hostPropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey(), VirtualizationUtils.getResourceValue("virtual.unit.virtualHyperV.label", Integer.toString(301), m_Locale));
	    			}
		    	}
				m_DatagridElement = FlexUtils.createDataGrid(hostsList, szMembers, "", m_DatagridCols, vPanelIds);
			} 
			catch (Exception e)
			{
				// The grid element is left null, so a later getLayout call fails inside its own
				// try block and returns null.
				Trace.logInfo(TRACE_CONTEXT + "HostedVmTab", "Exception: " + e.getMessage());
				m_DatagridElement = null;
			}
		}
		else
		{
			Trace.logInfo(TRACE_CONTEXT + "HostedVmTab", "Could NOT retrieve query object");
			VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
			// Error code 9 is passed unchanged to the caller; no grid or panels exist for this
			// object.
			throw(vsiException);
		}
	}
	
	/**
	 * Defines the five or four grid columns and the eleven detail rows, all labelled in the given
	 * locale; called only from the constructor.
	 */
	private void initialize(Locale locale)
	{
		m_UnitConverter = new UnitConverter(locale);
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.server.type.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_IP_ADDRESS.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.ipAddress.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.state.label", locale)));
		  
		// The version column is left out only for reference type 300.
		if (m_QueryObject != null && m_QueryObject.getReferenceType() != 300) {
			m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VERSION.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.version.label", locale)));
		}
		
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.host.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.cpuUsage.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.memoryUsage.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.memoryFree.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.form.hostedESXs.list.memorySize.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.hostedESXs.list.cpuCount.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.hostedESXs.list.nicCount.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_BOOT_TIME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.hostedESXs.list.upTime.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.manufacturer.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.model.label", locale)));
		m_HostDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_OS_NAME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.hostOs.label", locale)));
	}

	/**
	 * Wraps the grid and info panel elements built by the constructor in a new "layout" root
	 * carrying type and numpanels attributes; returns null after logging if any step throws.
	 */
	public Element getLayout()
	{
		Element elementLayout = null;
		try
		{
			Document doc = XmlHelper.createDocument("layout");
			elementLayout = doc.getDocumentElement();
			elementLayout.setAttribute("type", m_szLayoutType);
			elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));
			
			Element elementDG = getDataGridElement();
			// The grid element belongs to another document, so it must be adopted before
			// appendChild; adopting moves it, so a second getLayout call takes it out of the first
			// layout.
			doc.adoptNode(elementDG);
			elementLayout.appendChild(elementDG);
			
			// m_nNumPanels is always 1 here, so the info panels are always appended.
			if (m_nNumPanels > 0)
			{
				Element elementIP = getInfoPanelsElement();
				doc.adoptNode(elementIP);
				elementLayout.appendChild(elementIP);
			}
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
			elementLayout = null;
		}
		return (elementLayout);
	}
	
	public Element getDataGridElement()
	{
		return (m_DatagridElement);	
	}
	
	public Element getInfoPanelsElement()
	{
		return (m_InfoPanelsElement);	
	}
	
	/**
	 * Copies each host's HOST_NAME into VIRTUALIZATION_UNIT_GUID; a name that is not a String
	 * raises ClassCastException.
	 */
	private void setIds(ArrayList<PropertyMap> hostList)
	{
		for (int i = 0; i < hostList.size(); i++)
		{
			String szHostName = (String)hostList.get(i).getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey());
			hostList.get(i).setProperty(VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), szHostName);
		}
	}
	
	/**
	 * Overwrites HOST_NAME with the DNS name only when the DNS name is non-empty, so hosts without
	 * one keep their original name.
	 */
	private void setHostName(ArrayList<PropertyMap> hostList)
	{
		for (int i = 0; i < hostList.size(); i++)
		{
			String szValue = (String)hostList.get(i).getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey());
			if(!VirtualizationUtils.isStringEmpty(szValue))
			{
				hostList.get(i).setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), szValue);
			}
		}
	}
	
	/**
	 * Builds an "infopanels" root with one details element per host, keyed by szDetailId and laid
	 * out by m_HostDetails; hosts whose details come back null are skipped, and any exception
	 * yields null.
	 */
	private Element createInfoPanelsElement(ArrayList<PropertyMap> hostList, String szDetailId, String szInfoTitle)
	{
		try
		{
			Document doc = XmlHelper.createDocument("infopanels");
			Element elementInfoPanels = doc.getDocumentElement();
			elementInfoPanels.setAttribute("title", szInfoTitle);
			
			String szPanelTitle = VirtualizationUtils.getResourceValue("virtual.plugin.resources.label", m_Locale);
			// A single title object is shared by all panels; its "nodisplay" argument goes to
			// FlexUtils.createDetails with each host.
			Title panelTitle = new Title(szPanelTitle, "nodisplay");
			
			for (int i = 0; i < hostList.size(); i++)
			{
				PropertyMap propMap = hostList.get(i);
				Element elementDetails = FlexUtils.createDetails(propMap, panelTitle, szDetailId, m_HostDetails);
				if (elementDetails != null)
				{
					// Details are created in their own document and must be adopted before they
					// can be appended here.
					doc.adoptNode(elementDetails);
					elementInfoPanels.appendChild(elementDetails);
				}
			}
			return(elementInfoPanels);	
		}
		catch (Exception e)
		{
			Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());
			return(null);
		}
	}
}
