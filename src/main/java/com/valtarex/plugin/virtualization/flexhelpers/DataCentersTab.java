/*
 * Builds the data center view for a unit: the constructor resolves the unit's query object from
 * its OID, fetches the TOPIC_DATACENTERS property map, converts units on the DATACENTER rows and
 * renders them once into a data grid element cached in m_DatagridElement. getLayout then wraps
 * that cached grid in a fresh "layout" document on each call. initialize must run before any data
 * is read, because it creates the unit converter and the columns that the conversion and grid
 * creation use. A missing query object aborts construction with a VsiException, while failures
 * fetching or rendering the data are only logged and leave the grid null.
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
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataCentersTab
{
    private static final String TRACE_CONTEXT = "VirtualPlugin.DataCenterTab::";
    
    /**
     * Kept so the grid title can be looked up for the client locale after initialize has returned.
     */
    private Locale m_Locale = null;  // Flash client locale
    private QueryObject  m_QueryObject = null; // query object
    /**
     * Column models in display order; each Column pairs a PropertyMap key with its localized
     * heading and is handed to createDataGrid. Filled once in initialize.
     */
    private Vector m_DatagridCols = new Vector();   // data grid columns model
    /**
     * Built once in the constructor and reused by getLayout; stays null when the DATACENTER data
     * is missing or grid creation fails.
     */
    private Element m_DatagridElement = null; // data grid element
    
    /**
     * Written verbatim as the type attribute of the layout root.
     */
    private String m_szLayoutType = "stacked";    // component layout type
    /**
     * Written as the numpanels attribute of the layout root; never changed from 0 here.
     */
    private int m_nNumPanels = 0;                  // component # panels
    
    private UnitConverter m_UnitConverter = null;
    
    public DataCentersTab(String szUnitOid, Locale locale)
        throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT, "Start DataCentersTab");
        Trace.logFine(TRACE_CONTEXT, "Locale: " + locale.toString());

        m_Locale = locale;
            
        // Must precede the data fetch: it creates m_UnitConverter and the columns that
        // convertPropertyMapUnits and createDataGrid below rely on.
        initialize(locale);

        // A non-numeric OID string throws NumberFormatException here, which is not caught and
        // leaves the constructor.
        long lUnitOid = (new Long(szUnitOid)).longValue();
        
        // Get query object using unit OID
        m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);
        if(m_QueryObject != null)
        {
            // Retrieve property map for DATACENTER topic
            Trace.logInfo(TRACE_CONTEXT, "Topic: TOPIC_DATACENTERS");
            ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_DATACENTERS);
            PropertyMap propMap = null;
            try
            {
                // A failure is only logged; propMap stays null and the constructor finishes with
                // no grid.
                propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
            }
            catch (Exception e) {
                Trace.logError("VirtualPlugin.DataCenterTab::DataStoreTab", "Exception: " + e.getMessage());
            }
            
            // Process the DATACENTER set if the PropertyMap contains it
            if(propMap != null && propMap.containsKey("DATACENTER"))
            {
                Trace.logInfo(TRACE_CONTEXT + "DataCentersTab", "PropertyMap contains key: KEY_DATACENTER");
                // The DATACENTER entry holds one PropertyMap per data center, and each becomes one
                // grid row.
                ArrayList<PropertyMap> vmDataStore = (ArrayList) propMap.get("DATACENTER");
                
                // Converts the row values in place with the locale-bound converter before they are
                // rendered.
                VirtualizationUtils.convertPropertyMapUnits(vmDataStore, m_UnitConverter);
                try
                {
                    String szDataCenter = VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", m_Locale);
                    // The grid is built once here, so later getLayout calls show the data as
                    // fetched at construction time.
                    m_DatagridElement = FlexUtils.createDataGrid(vmDataStore, szDataCenter, "", m_DatagridCols, new ArrayList<PropertyMap>());
                }catch(Exception e){
                    Trace.logError(TRACE_CONTEXT + "DatacenterTab", "Exception creating data grid: " + e.getMessage());
                    m_DatagridElement = null;
                }
                
            }else {
                Trace.logInfo(TRACE_CONTEXT + "DatacenterTab", "PropertyMap did NOT contain key: KEY_DATACENTER");
            }
            Trace.logInfo(TRACE_CONTEXT, "Finished DataCentersTab");
        }else {
            Trace.logInfo(TRACE_CONTEXT + "DataCenterTab", "Could NOT retrieve query object");
            // Only a missing query object is fatal; the caller gets an exception instead of an
            // empty view.
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
    }

    
    //***********************************************************
    // Initialize 
    //***********************************************************
    private void initialize(Locale locale)
    {
        Trace.logInfo(TRACE_CONTEXT, "Start initialize");
        // Created with the client locale and used by the constructor's convertPropertyMapUnits
        // call.
        m_UnitConverter = new UnitConverter(locale);
        
        // Initialize data grid columns
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.DATACENTER_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.DATACENTER_NUM_HOST.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.host.label", locale)));
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.DATACENTER_NUM_VM.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", locale)));
        Trace.logInfo(TRACE_CONTEXT, "Finished initialize");
    }
    
    //***********************************************************
    // Create the layout component element 
    //***********************************************************
    public Element getLayout()
    {
        Trace.logInfo(TRACE_CONTEXT, "Start getLayout");

        // create the basic layout component element 
        Element elementLayout = null;

        try
        {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Creating layout element");
            // A new document on every call, so each returned layout has its own root element.
            Document doc = XmlHelper.createDocument("layout"); // Creates top level element
            elementLayout = doc.getDocumentElement();
            elementLayout.setAttribute("type", m_szLayoutType);
            elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));
            Trace.logFine(TRACE_CONTEXT + "getLayout", "type: " + m_szLayoutType + " #OfPanels: " + m_nNumPanels);
            
            // Add datagrid
            Element elementDG = null;
            // Errors getting the grid are logged and the layout is still returned, only without a
            // grid child.
            try{
                Trace.logInfo(TRACE_CONTEXT + "getLayout", "Get datagrid element");
                elementDG = getDataGridElement();
                Trace.logFine(TRACE_CONTEXT + "getLayout", "Appending datagrid element: " + elementDG);
            }catch(Exception e){
                Trace.logError(TRACE_CONTEXT + "getLayout", "Exception creating/appending datagrid.  Error :" + e.getMessage());
            }
            if(elementDG != null)
            {
                // The grid was created in another document, so it must be adopted before
                // appendChild accepts it; adoptNode also detaches it from any earlier layout, so
                // the cached element sits only in the most recently returned layout.
                doc.adoptNode(elementDG);
                elementLayout.appendChild(elementDG);
            }
        }
        catch(Exception e)
        {
            // Any failure building the layout root yields null instead of a partial element.
            Trace.logError(TRACE_CONTEXT + "getLayout", "Exception creating layout: " + e.getMessage());
            elementLayout = null;
        }
        
        Trace.logInfo(TRACE_CONTEXT, "Finished getLayout");
        return elementLayout;
    }

    //***********************************************************
    // Returns the data grid element
    //***********************************************************
    public Element getDataGridElement()
    {
        // Returns the element cached by the constructor, or null if no grid was built.
        return m_DatagridElement;
    }

}
