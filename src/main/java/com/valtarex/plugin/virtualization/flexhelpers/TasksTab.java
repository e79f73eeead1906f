/*
 * Builds the tasks tab for one virtualization unit as DOM elements. It works like the
 * resource-pool tab, but can first restrict the task query by queue time. Before the query, the
 * constructor can parse a "month:day:year" date and an optional "hour:minutes:seconds" time into a
 * Calendar, which it sets on the query object as a property map. Fetched tasks get their units
 * converted, and each task is given a synthetic position-based id under the unit-GUID key. That id
 * links each datagrid row to its detail panel, and getLayout later combines both stored elements
 * into a fresh "layout" document.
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
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TasksTab
{
    /**
     * Trace prefix; a method tag such as "TasksTab" or "getLayout" is appended to it.
     */
    private static final String TRACE_CONTEXT = "VirtualPlugin.TasksTab::";

    private Locale m_Locale = null;

    private QueryObject m_QueryObject = null;
    /**
     * Column definitions for the task grid: name, target, queue time and status.
     */
    private Vector m_DatagridCols = new Vector();
    /**
     * Detail definitions shown in each task's info panel.
     */
    private Vector m_TaskDetails = new Vector();

    private String m_szLayoutType = "stacked-tabnavigator";
    /**
     * When this is 0, the constructor skips the info panels and getLayout omits them.
     */
    private int m_nNumPanels = 1;   //Shows one panel

    private UnitConverter m_UnitConverter = null;

    /**
     * Stays null when the fetched map has no "TASKS" entry or grid creation throws.
     */
    private Element m_DatagridElement = null;
    private Element m_InfoPanelsElement = null;

    /**
     * Constructor
     *
     * @param szUnitOid -   Unit Oid String
     * @throws VsiException
     */
    public TasksTab(String szUnitOid, Locale locale) throws VsiException
    {
        // Empty date and time make the main constructor skip the date filter.
        this(szUnitOid, locale, "", "");
    }

    /**
     * szDate is "month:day:year" and szTime is "hour:minutes:seconds". A null or empty szDate
     * means no filter; szTime is used only when szDate is set.
     */
    public TasksTab(String szUnitOid, Locale locale, String szDate, String szTime) throws VsiException
    {
        m_Locale = locale;

        initialize(locale);

        long lUnitOid = (new Long(szUnitOid)).longValue();

        // A null result leads to the VsiException with code 9 in the else branch.
        m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);

        if(m_QueryObject != null)
        {
            ArrayList propTopic = new ArrayList();
            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_TASKS);

            if(szDate != null && !szDate.equals(""))
            {
                Trace.logInfo(TRACE_CONTEXT + "TasksTab", "Date: " + szDate + " Time: " + szTime);

                // Starts from the current time, so if szDate does not split into exactly three
                // tokens, the filter is simply now.
                Calendar dateFilter = Calendar.getInstance();
                // With leniency off, an out-of-range field, for example day 32, is rejected when
                // the calendar next computes its time instead of rolling into the next month.
                dateFilter.setLenient(false);

                // Date is given as month:day:year, time as hour:minutes:seconds
                StringTokenizer stDate = new StringTokenizer(szDate, ":");
                if(stDate.countTokens() == 3)
                {
                    // Tokens must be integers; a non-numeric token throws NumberFormatException
                    // out of the constructor.
                    int month = (new Integer(stDate.nextToken())).intValue();
                    int day = (new Integer(stDate.nextToken())).intValue();
                    int year = (new Integer(stDate.nextToken())).intValue();


                    StringTokenizer stTime = new StringTokenizer(szTime, ":");
                    if(stTime.countTokens() == 3)
                    {
                        int hour = (new Integer(stTime.nextToken())).intValue();
                        int minutes = (new Integer(stTime.nextToken())).intValue();
                        int seconds = (new Integer(stTime.nextToken())).intValue();

                        // Calendar months are zero-based, so a month token of 3 becomes index 2
                        // (March). Milliseconds keep their value from the current time.
                        dateFilter.set(year, month - 1, day, hour, minutes, seconds);
                    }
                    else
                    {
                       // If the time lacks exactly three parts, only the date is set, and hour,
                       // minute, second and millisecond keep the current time's values.
                       dateFilter.set(year, month - 1, day);
                    }
                }

                //Add the filter for the tasks based on the date
                Trace.logInfo(TRACE_CONTEXT + "TasksTab", "DateFilter: " + dateFilter.toString());
                // The Calendar goes under the queue-time key and is set on the query object before
                // getPropertyMap runs below.
                PropertyMap filterMap = new PropertyMap();
                filterMap.setProperty(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey(), dateFilter);

                m_QueryObject.setPropertyMap(filterMap);
            }

            PropertyMap propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);

            if(propMap.containsKey("TASKS"))
            {
                ArrayList tasksList = (ArrayList)propMap.get("TASKS");

                // Units are converted before ids are set and elements are built, so the grid and
                // panels show converted values.
                VirtualizationUtils.convertPropertyMapUnits(tasksList, m_UnitConverter);

                // Must run before the panels and grid are built, since both use the GUID key as
                // their row id.
                setIds(tasksList);

                Vector vPanelIds = new Vector();

                if(m_nNumPanels > 0)
                {
                    // This key holds the synthetic "id0", "id1", … values that setIds has just
                    // written.
                    String szTaskDetailId = VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey();
                    vPanelIds.add(szTaskDetailId);

                    m_InfoPanelsElement = this.createInfoPanelsElement(
                        tasksList, szTaskDetailId, VirtualizationUtils.getResourceValue("virtual.plugin.alarms.tasks.details.label",m_Locale));
                }

                //Create the datagrid based on the number of panels
                try
                {
                    String szTitle = VirtualizationUtils.getResourceValue("virtual.plugin.tasks.label",m_Locale);
                    // If this throws, only the grid is cleared; the info panels built above
                    // remain.
                    m_DatagridElement = FlexUtils.createDataGrid(tasksList, szTitle, "", m_DatagridCols, vPanelIds);
                }
                catch (Exception e)
                {
                    Trace.logInfo(TRACE_CONTEXT + "TasksTab", "Exception: " + e.getMessage());
                    m_DatagridElement = null;
                }
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + "TasksTab", "Could NOT retrieve query object");
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
    }

    /**
     * Creates the converter, four grid columns and four detail rows; the queue-time key appears
     * both as a column and as a detail. It is called once per instance, and repeating it would
     * duplicate entries.
     */
    private void initialize(Locale locale)
    {
        m_UnitConverter = new UnitConverter(locale);

        m_DatagridCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.TASK_NAME.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.name.label",locale)));

        m_DatagridCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.TASK_TARGET.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.alarms.tasks.target.label",locale)));

        m_DatagridCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey(),
                VirtualizationUtils.getResourceValue("virtual.form.dateFilter.dateField.label",locale)));

        m_DatagridCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.TASK_STATUS.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.status.label",locale)));

        m_TaskDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.TASK_INITIATOR.getKey(), 0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.alarms.tasks.initiatedBy.label",locale)));

        m_TaskDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey(), 0,"",
                VirtualizationUtils.getResourceValue("virtual.form.dateFilter.dateField.label",locale)));

        m_TaskDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.TASK_START_TIME.getKey(), 0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.alarms.tasks.startTime.label",locale)));

        m_TaskDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.TASK_END_TIME.getKey(), 0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.alarms.tasks.completeTime.label",locale)));
    }


    /**
     * Each call creates a new "layout" document with type and panel-count attributes, adopts and
     * appends the stored grid and, when panels are enabled, the info panels. Any exception is
     * logged and yields null.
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

            // Add the datagrid element
            Element elementDG = this.getDataGridElement();
            // Adoption moves the element from its own document into this one, detaching it from
            // any earlier layout.
            doc.adoptNode(elementDG);
            elementLayout.appendChild(elementDG);

            if(m_nNumPanels > 0)
            {
                // Add the infopanels details element
                Element elementIP = this.getInfoPanelsElement();
                // Added only when panels are enabled, matching the constructor's condition.
                doc.adoptNode(elementIP);
                elementLayout.appendChild(elementIP);
            }
        }
        catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());

            elementLayout = null;
        }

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
     * Overwrites the unit-GUID property of each task with "id" plus its list position, for example
     * "id0", "id1", "id2" for three tasks. Any value already under that key is replaced, and an
     * empty list is left unchanged.
     */
    private void setIds(ArrayList tasksList)
    {
        for(int i=0; i < tasksList.size(); i++)
        {
            String szId = "id" + i;
            ((PropertyMap)tasksList.get(i)).setProperty(VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), szId);
        }
    }

    /**
     * Builds an "infopanels" root titled szInfoTitle with one details element per task, keyed by
     * szDetailId and sharing one Title with border "nodisplay". Tasks whose details are null are
     * skipped, and any exception is logged and returns null.
     */
    private Element createInfoPanelsElement(ArrayList tasksList, String szDetailId, String szInfoTitle)
    {
        try
        {
            Document doc = XmlHelper.createDocument("infopanels");

            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);

            String szPanelTitle = VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.info.label", m_Locale);

            Title panelTitle = new Title(szPanelTitle, "nodisplay");

            for(int i=0; i < tasksList.size(); i++)
            {
                PropertyMap propMap = (PropertyMap)tasksList.get(i);

                Element elementDetails = FlexUtils.createDetails(propMap, panelTitle, szDetailId, m_TaskDetails);

                if(elementDetails != null)
                {
                    // The details element is created in its own document, so it is adopted here
                    // before appending.
                    doc.adoptNode(elementDetails);
                    elementInfoPanels.appendChild(elementDetails);
                }
            }

            return elementInfoPanels;
        }
        catch(Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());

            return null;
        }
    }

}
