/*
 * Builds the XML view stack behind an alarms screen with one tab for triggered alarms and one for
 * alarm definitions, for a single virtualization unit. The constructor records which tab was
 * requested, prepares the column set for that tab only, and resolves the unit's query object.
 * getLayout then calls setTriggered and setDefinitions in that order on one shared document, and
 * each adds an entry for its own tab. Only the requested tab is queried and rendered as a data
 * grid. The other tab gets an empty placeholder, and a lookup or build failure is rendered as an
 * error element in that tab's slot.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants.ServerSettingsTabsEnum;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The purpose of this class is to create the alarms tab components.
 */
public class AlarmsTab
{

    private static final String TRACE_CONTEXT = "VirtualPlugin.AlarmsTab::";
    private Locale m_Locale = null;
    private QueryObject m_QueryObject = null;
    /**
     * Column sets for the two grids; initialize fills at most one of them, the one matching
     * m_szLinkRequestType, so the other stays empty.
     */
    private Vector m_TriggeredAlarmsCols = new Vector();
    private Vector m_DefinedAlarmsCols = new Vector();
    /**
     * Defaults to the triggered tab; the constructor replaces it only with a non-null, non-empty
     * argument, so null or "" selects triggered alarms.
     */
    private String m_szLinkRequestType = 
        ServerSettingsTabsEnum.ALARMS_TRIGGERED_TAB.getTabValueStr();
    private UnitConverter m_UnitConverter = null;
    
    /**
     * The constructor creates the QueryObject with unit oid
     * @param szUnitOid = unit oid
     * @param locale = the value of locale
     * @param szLinkRequestType = the string value of link request type
     * @throws VsiException = throw exception
     */
    public AlarmsTab(String szUnitOid, Locale locale, String szLinkRequestType) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT, "Start AlarmsTab");
        // This assignment must come before initialize, which reads the field to decide which
        // column set to build.
        if ((szLinkRequestType != null) && !szLinkRequestType.equals(""))
            m_szLinkRequestType = szLinkRequestType;
        
        m_Locale = locale;
        initialize(locale);
        // new Long throws NumberFormatException for a null or non-numeric oid, so such input fails
        // here before the query object is looked up.
        m_QueryObject = VirtualizationUtils.getVSIQueryObject(new Long(szUnitOid));
        if (m_QueryObject == null)
        {
            Trace.logInfo(TRACE_CONTEXT,"AlarmsTab:Could NOT retrieve query object");
            // A missing query object ends construction with a VsiException carrying code 9, so no
            // AlarmsTab exists without one.
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
      
        Trace.logInfo(TRACE_CONTEXT, "Finish AlarmsTab");
    }
    
    /**
     * This method is used to set up the columns of a table for the alarms (Triggered, Definitions)
     * @param locale = the value of locale
     */
    private void initialize(Locale locale)
    {
        // The converter is built from the same locale as the column headers and is later passed to
        // convertPropertyMapUnits for the selected list.
        m_UnitConverter = new UnitConverter(locale);
        
        // Alarms Triggered Columns/Props 
        if (m_szLinkRequestType.equals(ServerSettingsTabsEnum.ALARMS_TRIGGERED_TAB.getTabValueStr()))
        {
            // Four columns in display order (object, status, name, triggered time); each pairs a
            // property key with a localized header.
            m_TriggeredAlarmsCols.add(new Column(KeyNamesEnum.ALARM_TRIGGERED_OBJECT.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.alarms.triggeredAlarms.object.label", locale)));
            m_TriggeredAlarmsCols.add(new Column(KeyNamesEnum.ALARM_STATUS.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.status.label", locale)));
            m_TriggeredAlarmsCols.add(new Column(KeyNamesEnum.ALARM_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
            m_TriggeredAlarmsCols.add(new Column(KeyNamesEnum.ALARM_TRIGGERED_TIME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.alarms.triggeredAlarms.triggered.label", locale)));
         }
        
        // Alarms Definitions Columns/Props
        if (m_szLinkRequestType.equals(ServerSettingsTabsEnum.ALARMS_DEFINITIONS_TAB.getTabValueStr()))
        {
            // Three columns in order: name, defined-in, description. If the request type matches
            // neither tab, both column sets stay empty.
            m_DefinedAlarmsCols.add(new Column(KeyNamesEnum.ALARM_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
            m_DefinedAlarmsCols.add(new Column(KeyNamesEnum.ALARM_DEFINED_IN.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.alarms.definitionsAlarms.definedIn.label", locale)));
            m_DefinedAlarmsCols.add(new Column(KeyNamesEnum.ALARM_DESCRIPTION.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.description.label", locale)));
        }
    }
    
    /**
     * Get the software view stack 
     * @return Element = XML element of node
     * @throws VsiException = exception
     */
    public Element getLayout() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT+"getLayout", "Start getLayout. Create software view stack");
        
        // One document owns both tab entries, and setTriggered and setDefinitions add into its
        // root, so the call order below decides which entry is added first.
        Document doc = XmlHelper.createDocument("viewstack");
        Element elementViewStack = doc.getDocumentElement();
               
        setTriggered(doc, elementViewStack);
        setDefinitions(doc, elementViewStack);
        
        return elementViewStack;
    }
    
    /**
     * Add triggered alarms form to stack element
     * @param doc = Document
     * @param elementViewStack = XML element
     */
    private void setTriggered(Document doc, Element elementViewStack)
    {
        Trace.logInfo(TRACE_CONTEXT, "Entering setTriggered()");
        String szTriggered = VirtualizationUtils.getResourceValue("virtual.plugin.alarms.triggered.label",
                                                                  m_Locale);
        // The numeric tab value becomes the id of this tab's view stack entry, while the string
        // form is what m_szLinkRequestType is compared against.
        String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.ALARMS_TRIGGERED_TAB.getTabValue());
        // When another tab was requested, a placeholder entry is still added for this tab and no
        // data is queried.
        if (!m_szLinkRequestType.equals(ServerSettingsTabsEnum.ALARMS_TRIGGERED_TAB.getTabValueStr()))
        {
            Trace.logInfo(TRACE_CONTEXT+"setTriggered", "Triggered link not selected return empty stack element");
            FlexUtils.appendEmptyElementToViewStack(doc,
                                                    elementViewStack,
                                                    szTabId,
                                                    szTriggered);
            return;
        }

        // Only the triggered-alarms topic is requested, and the list is then looked for under the
        // "ALARMS TRIGGERED" key checked below.
        ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
        propTopic.add(CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED);

        PropertyMap propMap = new PropertyMap();
        try
        {
            propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
        }
        catch (VsiException vsiEx)
        {
            Trace.logError(TRACE_CONTEXT+"setTriggered", "Exception is :" + vsiEx.getMessage());
            // A query failure is shown in this tab's slot, with the exception's numeric error code
            // as the error id and its message as text, and the method stops there.
            Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()),
                                                         "",
                                                         vsiEx.getMessage(), 
                                                         m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szTriggered, "Error");
            return;
        }
        // If the query succeeded but the key is absent, the else branch shows a general error with
        // empty text instead of an empty grid.
        if (propMap.containsKey("ALARMS TRIGGERED") )
        {
            Trace.logInfo(TRACE_CONTEXT+"getLayout", "Processing alarms triggered");
            Element elementTriggered = null;
            try
            {   
                // The cast assumes the property is an ArrayList; a ClassCastException here, like
                // any failure in unit conversion or grid creation, falls into the catch below.
                ArrayList triggeredList = (ArrayList) (propMap.getProperty("ALARMS TRIGGERED"));
                
                // convert property units if needed
                VirtualizationUtils.convertPropertyMapUnits(triggeredList, m_UnitConverter);

                // Builds the grid from the converted rows with the triggered column set; the empty
                // Vector passes no panel ids, and the entry is added with the
                // DataGridWDetailsPanel kind.
                elementTriggered = FlexUtils.createDataGrid(triggeredList, szTriggered, "", m_TriggeredAlarmsCols, new Vector());
                FlexUtils.appendElementToViewStack(doc,
                                                   elementViewStack,
                                                   elementTriggered,
                                                   szTabId,
                                                   szTriggered,
                                                   "DataGridWDetailsPanel");
            }
            catch (Exception e) 
            {
                // Unlike the VsiException path, this uses the general error label as the id and
                // the exception message as text.
                Trace.logInfo(TRACE_CONTEXT+"getLayout", "Exception processing triggered alarms: " + e.getMessage());
                Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
                        "", e.getMessage(), m_Locale);
                FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szTriggered, "Error");
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT+"setTriggered", "KEY_ALARMS_TRIGGED not found");
            Element eError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", "", "", m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, eError, szTabId, szTriggered, "Error");
        } 
    }
       
    /**
     * Add definitions alarms form to stack element
     * @param doc = Document
     * @param elementViewStack = XML element
     */
    private void setDefinitions(Document doc, Element elementViewStack)
    {
        Trace.logInfo(TRACE_CONTEXT, "Entering setDefinitions()");
        String szDefinitions = VirtualizationUtils.getResourceValue("virtual.plugin.alarms.definitions.label",
                                                                    m_Locale);
        String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.ALARMS_DEFINITIONS_TAB.getTabValue());
        // Mirrors setTriggered with the definitions tab value, topic and key; a definitions tab
        // that was not requested gets only the placeholder entry.
        if (!m_szLinkRequestType.equals(ServerSettingsTabsEnum.ALARMS_DEFINITIONS_TAB.getTabValueStr()))
        {
            Trace.logInfo(TRACE_CONTEXT+"setDefinitions", "Definitions link not selected return empty stack element");
            FlexUtils.appendEmptyElementToViewStack(doc,
                                                    elementViewStack,
                                                    szTabId,
                                                    szDefinitions);
            return;
        }

        ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
        propTopic.add(CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION);

        PropertyMap propMap = new PropertyMap();
        try
        {
            propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
        }
        catch (VsiException vsiEx)
        {
            Trace.logError(TRACE_CONTEXT+"setDefinitions", "Exception is :" + vsiEx.getMessage());
            Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()),
                                                         "",
                                                         vsiEx.getMessage(), 
                                                         m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDefinitions, "Error");
            return;
        }
        
        // The definitions list is read from the "ALARMS DEFINITION" key; if that key is absent, a
        // general error with empty text takes the tab's slot.
        if (propMap.containsKey("ALARMS DEFINITION") )
        {
            Trace.logInfo(TRACE_CONTEXT+"getLayout", "Processing alarms definitions");
            Element elementDefinitions = null;
            try
            {
                ArrayList definitionsList = (ArrayList) (propMap.getProperty("ALARMS DEFINITION"));
                
                // convert property units if needed
                VirtualizationUtils.convertPropertyMapUnits(definitionsList, m_UnitConverter);

                // Uses the three-column definitions set, and, as for triggered alarms, passes no
                // panel ids.
                elementDefinitions = FlexUtils.createDataGrid(definitionsList, szDefinitions, "", m_DefinedAlarmsCols, new Vector());
                FlexUtils.appendElementToViewStack(doc,
                                                   elementViewStack,
                                                   elementDefinitions,
                                                   szTabId,
                                                   szDefinitions,
                                                   "DataGridWDetailsPanel");
            }
            catch (Exception e) 
            {
                // Any exception from the cast, unit conversion, grid creation or adding the entry
                // ends here and is shown as a general error in the definitions slot.
                Trace.logInfo(TRACE_CONTEXT+"getDefinitions", "Exception processing alarms definitins: " + e.getMessage());
                Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label",
                        "", e.getMessage(), m_Locale);
                FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDefinitions, "Error");
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT+"setDefinitions", "KEY_ALARMS_DEFINITIONS not found");
            Element eError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", "", "", m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, eError, szTabId, szDefinitions, "Error");
        }
    }
}
