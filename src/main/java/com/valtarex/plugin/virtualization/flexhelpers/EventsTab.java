/*
 * Builds a localized events data grid for one unit and wraps it in an XML layout element. The
 * constructor finds a query object, either through the parent map for a virtual machine or
 * directly for other unit types. It can attach a date filter, fetches the events topic, converts
 * units and stores the resulting grid. initialize must run before the grid is built, because it
 * creates the unit converter and fills the column list. getLayout later wraps the stored grid in a
 * "stacked" layout.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventsTab 
{

	private final static String TRACE_CONTEXT = "VirtualPlugin.EventsTab::";

	// get from constructor
	private Locale m_Locale = null;
	private QueryObject m_QueryObject = null;
	/**
	 * Column definitions that initialize fills in a fixed order (description, type, time, task
	 * name, task target, user), which sets the grid's column order.
	 */
	private Vector m_DatagridCols = new Vector();
	/**
	 * Stays null if grid construction throws in the constructor.
	 */
	private Element m_DatagridElement = null;

	// hard-coded values
	private String m_szLayoutType = "stacked";
	/**
	 * Not changed anywhere in this class, so the layout's numpanels attribute is always written as
	 * 0.
	 */
	private int m_nNumPanels = 0;
	private String m_szDateFilter = "";
	private UnitConverter m_UnitConverter = null;

	// Constructs a new EventsTab instance
	public EventsTab(String szUnitOid, Locale locale) throws VsiException 
	{
		// Empty date and time strings mean no date filter is attached.
		this(szUnitOid, locale, "", "" );
	}
	
	public EventsTab(String szUnitOid, Locale locale, String szDate, String szTime) throws VsiException 
	{
		Trace.logInfo(TRACE_CONTEXT + "EventsTab", "Start EventsTab");
		
		// Set our locale
		m_Locale = locale;
		
		//initialize
		initialize(locale);
		
		// szUnitOid must parse as a long, and this parse sits outside the try below, so a bad id
		// fails the constructor with a NumberFormatException.
		Map unitMap = VirtualizationUtils.getCurrentUnitMap(new Long(szUnitOid).longValue());
		Map parentMap = new HashMap();
		// Any exception while resolving the query object is only logged, which leaves
		// m_QueryObject null and makes the constructor throw VsiException further down.
		try{
			if(unitMap.get("AvctType").equals("virtualMachine")){
				parentMap = VirtualizationUtils.getUnitParentMap(unitMap);
				Trace.logInfo(TRACE_CONTEXT + "EventsTab","parent map is :" + parentMap);
				m_QueryObject = VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), parentMap, unitMap, false);
			}
			else
				m_QueryObject = VirtualizationUtils.getVSIQueryObject(new Long(szUnitOid));
		} catch(Exception ex){
			Trace.logError(TRACE_CONTEXT, "Exception is :" + ex.getMessage());
		}
		
		// If we found a query object
		if ( null != m_QueryObject ) 
		{
			ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>(); 
			propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_EVENTS);

			// get the property map for the topics we just built
			PropertyMap propMap = null;
			
			// The filter is built only for a non-empty date, expected as "month:day:year" with an
			// optional "hour:minutes:seconds".
			if ((null != szDate) && (!szDate.equals("")))
			{
				// Build the date filter from "month:day:year" and optional "hour:minutes:seconds"
				Trace.logInfo(TRACE_CONTEXT + "EventsTab", "Date: " + szDate + " Time: " + szTime);
				// If the date does not split into exactly three tokens, the calendar keeps the
				// current time and is still attached as the filter.
				Calendar dateFilter = Calendar.getInstance();
				// Non-lenient, so out-of-range fields such as month 13 are rejected rather than
				// rolled over when the calendar computes its time.
				dateFilter.setLenient(false);
				
				StringTokenizer stDate = new StringTokenizer(szDate, ":");
				if (stDate.countTokens() == 3)
				{
					// A non-numeric token throws NumberFormatException, which is not caught in
					// this constructor.
					int month = Integer.valueOf(stDate.nextToken());
					int day = Integer.valueOf(stDate.nextToken());
					int year = Integer.valueOf(stDate.nextToken());
					
					StringTokenizer stTime = new StringTokenizer(szTime, ":");
					if (stTime.countTokens() == 3)
					{
						int hour = Integer.valueOf(stTime.nextToken());
						int minutes = Integer.valueOf(stTime.nextToken());
						int seconds = Integer.valueOf(stTime.nextToken());
						
						// Calendar months are zero-based, so a month token of 1 becomes index 0.
						dateFilter.set(year, month - 1, day, hour, minutes, seconds);
					}
					else
					{
						// Only year, month and day are set here, so the hour, minute and second
						// keep the current time's values.
						dateFilter.set(year, month - 1, day);
					}
				}
				
				Trace.logInfo(TRACE_CONTEXT + "EventsTab", "DateFilter: " + dateFilter.toString());
				
				// Attach the date filter to the query object
				PropertyMap filterMap = new PropertyMap();
				filterMap.setProperty(VSIConstantsInterface.KeyNamesEnum.EVENT_TIME.getKey(), dateFilter);
				// Replaces the query object's property map with one that holds only the event-time
				// filter.
				m_QueryObject.setPropertyMap(filterMap);
			}
			
			try 
			{
				propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
			} 
			catch (Exception e) 
			{
				Trace.logError(TRACE_CONTEXT + "EventsTab", "Exception: " + e.getMessage());
			}
		
			// Holds the rows read from the "EVENTS" entry of the property map.
			ArrayList<PropertyMap> eventsList = null;
			// propMap stays null if getPropertyMap threw above, and the grid is then empty.
			eventsList = (propMap == null) ? new ArrayList<PropertyMap>() : (ArrayList<PropertyMap>) propMap.get("EVENTS");
			
			// convert the units into something more readable
			VirtualizationUtils.convertPropertyMapUnits(eventsList, m_UnitConverter);
			
			try
			{
				// The localized events label becomes the grid's title.
				String szEvents = VirtualizationUtils.getResourceValue("virtual.plugin.virtualEvents.label", m_Locale);
				m_DatagridElement = FlexUtils.createDataGrid(eventsList, szEvents, "", m_DatagridCols, new ArrayList());
				Trace.logInfo(TRACE_CONTEXT, "datagrid element in eventsTab is :" + m_DatagridElement);
			} 
			catch (Exception e) 
			{
				Trace.logError(TRACE_CONTEXT + "EventsTab", "Exception: " + e.getMessage());
				// The constructor still finishes normally, so callers then get a null grid from
				// getDataGridElement.
				m_DatagridElement = null;
			}
		}
		else
		{
			Trace.logInfo(TRACE_CONTEXT + "EventsTab", "Could NOT retrieve query object");
			// Error code 9 marks a failure to resolve the query object.
			VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
			throw vsiException;
		}
		Trace.logInfo(TRACE_CONTEXT + "EventsTab", "Finished EventsTab");
	}//end eventsTab constructor
	
	private void initialize(Locale locale){
		m_UnitConverter = new UnitConverter(locale);
		
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.EVENT_DESCRIPTION.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.plugin.description.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.EVENT_TYPE.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.plugin.type.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.EVENT_TIME.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.form.dateFilter.dateField.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.TASK_NAME.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.plugin.virtualEvents.task.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.TASK_TARGET.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.plugin.virtualEvents.target.label", locale)));
		m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.EVENT_USER.getKey(), 
				VirtualizationUtils.getResourceValue("virtual.plugin.virtualEvents.user.label", locale)));
	}

	public Element getLayout()
	{
		// Returns null if building the layout throws anywhere.
		Element elementLayout = null;

		try 
		{
			// create the element
			Document doc = XmlHelper.createDocument("layout");

			// Get the root element and set the attributes
			elementLayout = doc.getDocumentElement();
			elementLayout.setAttribute("type", m_szLayoutType);
			elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));

			Trace.logInfo(TRACE_CONTEXT, "before appending elementDG");
			// Get the data grid element and append it to the document
			Element elementDG = null;
			try{ 
				elementDG = getDataGridElement();
				Trace.logInfo(TRACE_CONTEXT, "element DG is :" + elementDG);
			} catch (Exception e){
				Trace.logError(TRACE_CONTEXT, "exception is :" + e.getMessage());
			}
			 
			// The grid belongs to another document, so it must be adopted before appendChild, or
			// the DOM rejects the append with a wrong-document error.
			doc.adoptNode(elementDG);
			elementLayout.appendChild(elementDG);
			Trace.logInfo(TRACE_CONTEXT, "after appending elementDG");
		} 
		catch (Exception e) 
		{
			Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
			elementLayout = null; // Something went wrong so return null
		}

		return elementLayout;
	}

	public Element getDataGridElement()
	{
		// Returns the same element on every call, so each getLayout call adopts and appends that
		// same node.
		return m_DatagridElement;
	}
}
