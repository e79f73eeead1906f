/*
 * Builds the data logging view for a unit by querying the DSView repository on every getLayout
 * call rather than caching rows. The constructor resolves the unit's attribute map from its OID
 * and throws a VsiException if it is absent, and initialize sets up three columns keyed by the
 * DATALOG_* names. collectDataLoggingInfo finds the connections attached to the unit, drops those
 * that are unmanaged or of an unexpected type, checks each remaining one's data logging license
 * and returns one PropertyMap per row. getLayout turns those rows into a data grid wrapped in a
 * new layout document.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates data logging views for the flash client.
 */
public class DataLoggingTab
{
    private static final String TRACE_CONTEXT = "VirtualPlugin.DataLoggingTab::";
    
    /**
     * These names serve both as column keys in initialize and as property names set on each row in
     * collectDataLoggingInfo, so both places must use the same values for cells to land under the
     * right heading.
     */
    public static String DATALOG_CONNECTION = "datalogConnection";
    public static String DATALOG_STATUS = "datalogStatus";
    public static String DATALOG_TYPE = "datalogType";
    
    private Vector m_DatagridCols = new Vector();   // data grid columns model
    /**
     * The unit's attribute map; its AvctType picks the query end, and the map itself is the value
     * matched against that end of each connection.
     */
    private Map m_unitMap = null;    // unit map
    private Locale m_Locale = null;  // Flash client locale

    private String m_szLayoutType = "stacked";    // component layout type
    private int m_nNumPanels = 0;                  // component # panels

    /**
     * Constructor.
     */
    public DataLoggingTab(String szUnitOid, Locale locale) throws VsiException
    {
        // A non-numeric OID makes the Long parse below throw NumberFormatException out of the
        // constructor.
        Trace.logInfo(TRACE_CONTEXT, "Start DataLogging");
        m_Locale = locale;
        initialize(locale);

        // Get unit map using the unit oid
        long lUnitOid = (new Long(szUnitOid)).longValue();
        // This tab needs no query object; only the unit map is required, and a null map aborts
        // construction.
        m_unitMap = VirtualizationUtils.getCurrentUnitMap(lUnitOid);
        if (m_unitMap == null)
        {
            Trace.logInfo(TRACE_CONTEXT, "Could NOT retrieve query object");
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
        Trace.logInfo(TRACE_CONTEXT, "Finished DataLogging");
    }

    /**
     * Initializes the data logging tab.
     * 
     * @param locale - required to get the translatable data and columns heading information.
     */
    private void initialize(Locale locale)
    {
        // Datagrid columns
        m_DatagridCols.add(
            new Column(DATALOG_CONNECTION, VirtualizationUtils.getResourceValue("virtual.plugin.connection.label", locale)));
       
        // Columns appear in the order added: connection, status, type.
        m_DatagridCols.add(new Column(DATALOG_STATUS, VirtualizationUtils.getResourceValue("virtual.plugin.status.label", locale)));

        m_DatagridCols.add(new Column(DATALOG_TYPE, VirtualizationUtils.getResourceValue("virtual.plugin.type.label", locale)));

    }

    /**
     * Returns the flex client layout element with the data grid element nested in it.
     * The data grid is created by FlexUtils.createDataGrid from the collected data logging information.
     */
    public Element getLayout()
    {
        Trace.logInfo(TRACE_CONTEXT, "Start getLayout");
        Element elementLayout = null;

        try
        {
            Document doc = XmlHelper.createDocument("layout"); // Creates top level element
            elementLayout = doc.getDocumentElement();
            elementLayout.setAttribute("type", m_szLayoutType);
            elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));

            Trace.logInfo(TRACE_CONTEXT, "getLayout: createDataGrid");
            // Rows are collected fresh on each call, so the grid reflects the repository and
            // license state at that moment.
            Element elementDG = FlexUtils.createDataGrid(collectDataLoggingInfo(), 
                                                         VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.label", m_Locale), "", m_DatagridCols, null);
            doc.adoptNode(elementDG);
            elementLayout.appendChild(elementDG);
        }
        catch (Exception e)
        {
            // Any failure, from building the document, collecting rows or creating the grid,
            // returns null.
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
            elementLayout = null;
        }

        Trace.logInfo(TRACE_CONTEXT, "Finished getLayout");
        return elementLayout;
    }

    /**
     * Queries avctConnection elements whose A-end or Z-end equals this unit's map, then maps each
     * qualifying connection to a row holding the Z-end name, license status, type label and
     * connection OID. Returns an empty list when the repository call fails.
     */
    private ArrayList<PropertyMap> collectDataLoggingInfo()
    {
        Trace.logInfo(TRACE_CONTEXT + "collectDataLoggingInfo", "Collecting data logging information from database");
        ArrayList<PropertyMap> retVal = new ArrayList<PropertyMap>();
        
        List connectionList = null;
        
        String unitTypeKey = "AvctType";
        
        Object unitType = m_unitMap.get(unitTypeKey);

        Map filterMap = new HashMap();
        
        // Example: a unit with AvctType "virtualXen" is matched as AvctAEnd; any other type,
        // including a missing one, is matched as AvctZEnd.
        if("virtualEsx".equals(unitType) || 
           "virtualXen".equals(unitType) || 
           "virtualHyperV".equals(unitType))
        {
            // A virtual device will be configured as the A-end of the relationship
            filterMap.put("AvctAEnd", m_unitMap);
        }
        else
        {
            // A real device will be configured as the Z-end of the relationship
            filterMap.put("AvctZEnd", m_unitMap);            
        }      
        
        // Query envelope: classification avctQueryFilter, target classification avctConnection,
        // and filterMap as the attribute match.
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
        
        // Describes the data logging license; the same map is checked against every connection in
        // the loop.
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", "avctLicenseTypeDataLogging");
        
        DSViewInterface dsview = null;
        
        Trace.logInfo(TRACE_CONTEXT + "collectDataLoggingInfo", "Start retrieving connection list from database");
        try
        {
            // dsview is kept for the per-connection license checks below.
            dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
            connectionList = dsview.getRepositoryService().getElements(queryMap);
        }
        catch (DSViewException ioe)
        {
            Trace.logError(TRACE_CONTEXT + "collectDataLoggingInfo", "Could not retrieve the connections list from DSView");
            // On failure the caller gets an empty row list, not an exception.
            return retVal;
        }

        Trace.logInfo(TRACE_CONTEXT + "collectDataLoggingInfo", "Connection List " + connectionList.size());
        Iterator connIter = connectionList.listIterator();
        
        while (connIter.hasNext())
        {
            Map connectionMap = (Map) connIter.next();
        	
            if (connectionMap != null)
            {
                PropertyMap propMap = new PropertyMap();
                
                Object zEndMap = connectionMap.get("AvctZEnd");
                
                // Keeps a connection only if its Z-end exists and that end's AvctCategory list is
                // absent or lacks "avctCategoryUnmanaged"; e.g. a category of
                // ["avctCategoryUnmanaged"] drops it, a null category keeps it. The shown name
                // always comes from the Z-end, whichever end the unit matched.
                if (zEndMap != null && (((Map)zEndMap).get("AvctCategory") == null || !((ArrayList)((Map)zEndMap).get("AvctCategory")).contains("avctCategoryUnmanaged")))
                {    
                    propMap.setProperty(DATALOG_CONNECTION, ((Map)zEndMap).get("AvctName"));
                
                    String szStatus = "";
                    try
                    {
                        // Licensed connections get the localized Enabled text and others Disabled,
                        // with "Enabled" or "Disabled" passed as the default text.
                        if (dsview.getLicenseManagerService().isLicensed(licenseMap, connectionMap))
                        {
                            szStatus = VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.enabled.label", "Enabled", m_Locale);
                        }
                        else
                        {
                            szStatus = VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.disabled.label", "Disabled", m_Locale);    
                        }
                    }
                    catch (DSViewException dsvX)
                    {
                        // A failed license query marks that connection Disabled instead of
                        // aborting the whole list.
                        Trace.logError(TRACE_CONTEXT + "collectDataLoggingInfo", "License state query failed. Exception: " + dsvX.toString());
                        szStatus = VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.disabled.label", "Disabled");  
                    }
                
                    propMap.setProperty(DATALOG_STATUS, szStatus);
                    String szLabel = getConnectionTypeLabel(connectionMap.get("AvctType"));
                    // The half-filled row is discarded, so only recognised connection types are
                    // listed.
                    if (szLabel == null)  // Not an expected connection type
                    {
                        continue;
                    }
                    
                    propMap.setProperty(DATALOG_TYPE, szLabel);
    
                    // AvctOid is cast to Long, so any other type there throws ClassCastException;
                    // the OID is stored under VIRTUALIZATION_UNIT_GUID so each row identifies its
                    // connection.
                    String szConnectionOid = ((Long)connectionMap.get("AvctOid")).toString();
                    
                    propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), szConnectionOid);
                    
                    retVal.add(propMap);
                }
            }
        }

        return retVal;
    }
    
    /**
     * Both "virtualConnection" and "virtualXenManagedConnection" map to the same localized label;
     * any other value, including null, is logged and returns null so the caller skips the row.
     */
    private String getConnectionTypeLabel(Object type)
    {
        if (type != null && 
           ("virtualConnection".equals(type) || "virtualXenManagedConnection".equals(type)))
        {
            return VirtualizationUtils.getResourceValue("virtual.unit.virtualConnection.label", m_Locale);
        }    
        
        Trace.logError(TRACE_CONTEXT + "getConnectionTypeLabel", "Unknown connection type:" + type);
        return null;
    }
    
}
