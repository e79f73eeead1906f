/*
 * Builds the datastore view for a virtual unit. The constructor looks up the unit map from the
 * OID, derives its parent map, obtains a query object for the pair, fetches the TOPIC_VM_DATASTORE
 * set, converts its units and renders it once into a cached data grid; initialize must run first
 * to create the converter and columns. Without a query object construction fails with a
 * VsiException, while later fetch or rendering failures are only logged. getLayout wraps the
 * cached grid in a fresh layout document on each call.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the data store view for a selected virtual unit.
 */

public class DataStoreTab
{    
    private static final String TRACE_CONTEXT = "VirtualPlugin.DataStoreTab::";
    
    private Locale m_Locale = null;  // Flash client locale
    private QueryObject  m_QueryObject = null; // query object
    /**
     * Three columns, datastore name, capacity and free space, keyed by HOST_HW_DATASTORE_* names
     * in initialize.
     */
    private Vector m_DatagridCols = new Vector();   // data grid columns model
    /**
     * Built once by the constructor and read by getLayout; null if grid creation failed.
     */
    private Element m_DatagridElement = null; // data grid element
    
    private String m_szLayoutType = "stacked";    // component layout type
    private int m_nNumPanels = 0;                  // component # panels
    
    private UnitConverter m_UnitConverter = null;
   
    public DataStoreTab(String szUnitOid, Locale locale)
        throws VsiException
    {
        m_Locale = locale;
        initialize(locale);
        
        // A non-numeric OID throws NumberFormatException, which leaves the constructor uncaught.
        long lUnitOid = (new Long(szUnitOid)).longValue();
        Map unitMap = VirtualizationUtils.getCurrentUnitMap(lUnitOid);
        // Starts as an empty map so it is not null if the parent lookup below throws.
        Map parentMap = new HashMap();
        try
        {
            parentMap = VirtualizationUtils.getUnitParentMap(unitMap);
            Trace.logInfo(TRACE_CONTEXT + "DataStoreTab", "parent map is :" +parentMap);
            
            // Any exception from the parent lookup or here is only logged and leaves m_QueryObject
            // null, which the check below turns into a VsiException.
            m_QueryObject = VirtualizationUtils.getQueryObject( VirtualPlugin.getInstance(), parentMap, unitMap, false);
        }catch(Exception ex){
            Trace.logError(TRACE_CONTEXT, "Exception is :" + ex.getMessage()); 
        }
        if(m_QueryObject != null)
        {
            ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
            PropertyMap propMap = null;

            try
            {
                propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
            }
            catch (Exception e)
            {
                Trace.logError("VirtualPlugin.DataStoreTab::DataStoreTab", "Exception: " + e.getMessage());
            }
            
            // Process the DATASTORE set
            ArrayList<PropertyMap> vmDataStore = (propMap == null) ? new ArrayList<PropertyMap>() : (ArrayList) propMap.get("DATASTORE");
            Trace.logInfo(TRACE_CONTEXT + "DataStoreTab", "vmDataStore array list size is : " +vmDataStore.size());
                
            // Values are converted in place before rendering, using the locale-bound converter
            // from initialize.
            VirtualizationUtils.convertPropertyMapUnits(vmDataStore, m_UnitConverter);
            try
            {
                String szDataStore = VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", m_Locale);
                // The datastore label resource is used as the grid title and also as the first
                // column heading.
                m_DatagridElement = FlexUtils.createDataGrid(vmDataStore, szDataStore, "", m_DatagridCols, new ArrayList<PropertyMap>());
                Trace.logInfo(TRACE_CONTEXT, "datagrid element in dataStoreTab is :" +m_DatagridElement);
            }
            catch (Exception e)
            {
                Trace.logError("VirtualPlugin.DataStoreTab::DataStoreTab", "Exception: " + e.getMessage());
                m_DatagridElement = null;
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + "DataStoreTab", "Could NOT retrieve query object");
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
    }
    
    /**
     * Initializes the data store tab.
     * 
     * @param locale - required to get the translatable data and columns heading information.
     */
    private void initialize(Locale locale)
    {
        // Created before the columns and before any data is read, since the constructor's
        // conversion depends on it.
        m_UnitConverter = new UnitConverter(locale);
               
        // Initialize data grid columns
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", locale)));
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
        m_DatagridCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));
    }

    /**
     * Returns the flex client layout element with the data grid element
     * created in the constructor appended to it.
     */
    public Element getLayout()
    {
        // create the basic layout component element 
        Element elementLayout = null;

        try
        {
            // A new document per call; adopting the cached grid into it moves the grid out of any
            // layout returned earlier.
            Document doc = XmlHelper.createDocument("layout"); // Creates top level element
            elementLayout = doc.getDocumentElement();
            elementLayout.setAttribute("type", m_szLayoutType);
            elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));
            
            Trace.logInfo(TRACE_CONTEXT, "before appending elementDG");
            // Add datagrid
            Element elementDG = null;
            // This inner catch only logs, so the adopt and append below still run.
            try
            {
                elementDG = getDataGridElement();
               Trace.logInfo(TRACE_CONTEXT, "element DG is :" +elementDG);
            }catch(Exception e){
                Trace.logError(TRACE_CONTEXT, "exception is :" + e.getMessage());
            }
            doc.adoptNode(elementDG);
            
            elementLayout.appendChild(elementDG);
            Trace.logInfo(TRACE_CONTEXT, "after appending elementDG");
        }
        catch(Exception e)
        {
            // Any failure while building the layout, including adopting or appending the grid,
            // returns null.
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
            elementLayout = null;
        }
        return elementLayout;
    }


    //***********************************************************
    // Returns the data grid element
    //***********************************************************
    public Element getDataGridElement()
    {
        // Returns the element cached by the constructor.
        return m_DatagridElement;
    }
}
