/*
 * Builds the XML layout for a clusters screen of one virtualization unit: a data grid listing the
 * clusters, plus an info panel per cluster holding its details. All data work happens in the
 * constructor, which resolves the unit's query object and chooses columns and detail fields by the
 * object's type. It then fetches the cluster list, keys each row by cluster name, converts units
 * and stores both built elements in fields. getLayout afterwards only wraps those prebuilt
 * elements in a layout root, so it reads state fixed at construction and does no querying. A
 * failure while building the grid, the panels or the layout leaves null in its place rather than
 * throwing.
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
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The purpose of this class is to create the cluster's tab components
 */
public class ClustersTab
{
    private static final String TRACE_CONTEXT = "VirtualPlugin.ClustersTab::";
    private Locale m_Locale = null;
    private QueryObject m_QueryObject = null;
    private Vector m_DatagridCols = new Vector();
    private Vector m_ClusterDetails = new Vector();
    /**
     * Both values are set here and never reassigned, so every layout is a stacked tab navigator
     * with one panel, and the m_nNumPanels > 0 branches run each time.
     */
    private String m_szLayoutType = "stacked-tabnavigator";
    private int m_nNumPanels = 1;
    private UnitConverter m_UnitConverter = null;
    /**
     * Set by the constructor; it stays null if the clusters key is missing or grid creation
     * throws.
     */
    private Element m_DatagridElement = null;
    /**
     * Set only when the clusters key is present; it stays null if the key is missing or panel
     * building throws.
     */
    private Element m_InfoPanelsElement = null;
    
    /**
     * The constructor creates the QueryObject with unit oid
     * @param szUnitOid = unit oid
     * @param locale = the value of locale
     * @throws VsiException = throw exception
     */
    public ClustersTab(String szUnitOid, Locale locale) throws VsiException
    {
        m_Locale = locale;
        
        // new Long throws NumberFormatException for a null or non-numeric oid, so such input fails
        // before any lookup.
        long lUnitOid = new Long(szUnitOid).longValue();
        m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);
        if (m_QueryObject == null)
        {
            Trace.logInfo(TRACE_CONTEXT+"ClusterTab","Could NOT retrieve query object");
            // A missing query object ends construction with VsiException code 9, so initialize,
            // which reads the object type from m_QueryObject, runs only once that object is known
            // to be non-null.
            VsiException vsiException =
                new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
        else
        {
            initialize(locale);
            
            ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
            propTopic.add(CollectionTopicsEnum.TOPIC_CLUSTERS); 
            
            // A VsiException from this lookup is not caught and propagates out of the constructor.
            PropertyMap propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
            // When the key is absent, neither the grid nor the panels are built, and both element
            // fields stay null.
            if (propMap.containsKey("CLUSTERCOMPUTERESOURCE"))
            {
                ArrayList clusterList = (ArrayList) (propMap.getProperty("CLUSTERCOMPUTERESOURCE"));

                // Copies each cluster's name into the unit GUID key on the raw rows before unit
                // conversion; two clusters with the same name end up with the same key.
                setIds(clusterList);
                
                // convert property units if needed
                VirtualizationUtils.convertPropertyMapUnits(clusterList, m_UnitConverter);

                Vector vPanelIds = new Vector();
                
                if (m_nNumPanels > 0)
                {
                    // The cluster-name key is both the detail id of every info panel and the only
                    // entry of vPanelIds passed to the grid, so the grid and the panels are built
                    // with the same id.
                    String szClusterDetailId = KeyNamesEnum.CLUSTER_NAME.getKey();
                    vPanelIds.add(szClusterDetailId);
                    m_InfoPanelsElement = createInfoPanelsElement(clusterList, szClusterDetailId, VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.cluster.details.label", locale));
                }
                
                try
                {
                    // Columns come from m_DatagridCols as filled by initialize; an exception here
                    // is logged and leaves the grid element null, even if the info panels were
                    // already built.
                    m_DatagridElement = FlexUtils.createDataGrid(clusterList,
                            VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.clusters.label", m_Locale),
                            "",
                            m_DatagridCols,
                            vPanelIds);
                }
                catch (Exception e)
                {
                    Trace.logInfo(TRACE_CONTEXT+"ClustersTab", "Exception: " + e.getMessage());
                    m_DatagridElement = null;
                }
            }
        }
    }
    
    /**
     * The purpose of this method is to set up the columns of a table for the clusters,
     * depending on the object type
     * @param locale = the value of locale
     */
    private void initialize(Locale locale)
    {
        m_UnitConverter = new UnitConverter(locale);

        m_DatagridCols.add(new Column(KeyNamesEnum.CLUSTER_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
        //different per object type
        int nObjectType = m_QueryObject.getObjectType();
        if(nObjectType == 300)
        {
            m_DatagridCols.add(new Column(KeyNamesEnum.CLUSTER_HOST_GROUP.getKey(), VirtualizationUtils.getResourceValue("virtual.form.clusters.list.hostgroup.label", locale)));
        }
        else
        {
            m_DatagridCols.add(new Column(KeyNamesEnum.DATACENTER_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.form.clusters.list.datacenter.label", locale)));
        }
        m_DatagridCols.add(new Column(KeyNamesEnum.CLUSTER_NUM_HOST.getKey(), VirtualizationUtils.getResourceValue("virtual.form.clusters.list.totalHosts.label", locale)));
        //different per object type
        if(nObjectType != 300)
        {
            m_DatagridCols.add(new Column(KeyNamesEnum.CLUSTER_PROCESSORS.getKey(), VirtualizationUtils.getResourceValue("virtual.form.clusters.list.totalProcessors.label", locale)));
        }
        m_DatagridCols.add(new Column(KeyNamesEnum.CLUSTER_NUM_VM.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.virtualMachines.label", locale)));
        
        // Detail fields follow the same split: three for type 300 (reserve, reserve state, nodes)
        // and five otherwise (DRS, HA, CPU reservation, memory, migrations).
        if(nObjectType == 300)
        {
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_RESERVE.getKey(),0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.reserve.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_RESERVE_STATE.getKey(),0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.reserveState.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_NODES.getKey(),0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.nodes.label", locale)));
        }
        else
        {
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_DRS_ENABLED.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.drs.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_HA_ENABLED.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.ha.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_CPU_RES_MHZ.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.cpu.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_MEMORY_BY.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.memory.label", locale)));
            m_ClusterDetails.add(new Detail(KeyNamesEnum.CLUSTER_MIGRATIONS.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.form.clusters.list.migrations.label", locale)));
        }
    }
    
    /**
     * This method returns clusters element (XML Element)
     * @return Clusters Element (XML Element)
     */
    public Element getLayout()
    {
        Element elementLayout = null;
        try
        {
            // The layout is a fresh document, while the grid and panel elements were built in
            // their own documents, so each is adopted into this one before appendChild, as DOM
            // requires for nodes from another document.
            Document doc = XmlHelper.createDocument("layout");
            elementLayout = doc.getDocumentElement();
            
            elementLayout.setAttribute("type", m_szLayoutType);
            elementLayout.setAttribute("numpanels", Integer.toString(m_nNumPanels));
            
            Element elementDG = this.getDataGridElement();
            doc.adoptNode(elementDG);
            elementLayout.appendChild(elementDG);
                    
            if (m_nNumPanels > 0)
            {
                Element elementIP = this.getInfoPanelsElement();
                doc.adoptNode(elementIP);
                elementLayout.appendChild(elementIP);
            }
        }
        catch (Exception e)
        {
            // Any exception while assembling makes the method return null rather than a partly
            // built layout.
            Trace.logInfo(TRACE_CONTEXT+"getLayout", "Exception: " + e.getMessage());
            elementLayout = null;
        }
    
        return elementLayout;
    }

    /**
     * Return the datagrid element
     * @return datagrid element
     */
    public Element getDataGridElement()
    {
        return m_DatagridElement;
    }

    /**
     * Return the infopanels element
     * @return infopanels element
     */
    public Element getInfoPanelsElement()
    {
        return m_InfoPanelsElement;
    }

    /**
     * This method sets datagrid key to cluster names
     * @param clustersList = arraylist containing clusters information
     */
    private void setIds(ArrayList<PropertyMap> clustersList)
    {
        // Set the Datagrid key to Cluster names
        for (int i = 0; i < clustersList.size(); i++)
        {
            String szClusterName = (String) clustersList.get(i).getProperty(KeyNamesEnum.CLUSTER_NAME.getKey());
            // Each map is changed in place, so the caller's list carries the new key into unit
            // conversion and grid creation.
            clustersList.get(i).setProperty(KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), szClusterName);
        }
    }
    
    /**
     * This method creates the infoPanelsElement
     * @param clustersList = array of cluster propertyMap 
     * @param szDetailId = Collection detail id
     * @param szInfoTitle = infoTitle
     * @return result = result is the XML Element
     */
    private Element createInfoPanelsElement(ArrayList<PropertyMap> clustersList, String szDetailId, String szInfoTitle)
    {
        Element result = null;
        
        try
        {
            // The panels get their own document with the given title, and getLayout later adopts
            // this root into the layout document.
            Document doc = XmlHelper.createDocument("infopanels");
            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);

            String szPanelTitle = VirtualizationUtils.getResourceValue("virtual.deck.clusters.title", m_Locale);
            // One Title object is built once and reused for every cluster's details.
            Title panelTitle = new Title(szPanelTitle, "nodisplay");
            
            for (int i = 0; i < clustersList.size(); i++)
            {
                PropertyMap propMap = clustersList.get(i);
                
                Element elementDetails = FlexUtils.createDetails(propMap, panelTitle, szDetailId, m_ClusterDetails);
                
                // Clusters for which createDetails returns null are skipped, so there can be fewer
                // panels than clusters; each kept element is adopted into this document before it
                // is appended.
                if (elementDetails != null)
                {
                    doc.adoptNode(elementDetails);
                    elementInfoPanels.appendChild(elementDetails);
                }
            }

            result = elementInfoPanels;
        }
        catch (Exception e)
        {
            // On failure no partial panel set is returned, and the constructor then stores null as
            // the info panels element.
            Trace.logInfo(TRACE_CONTEXT+"createInfoPanelsElement", "Exception: " + e.getMessage() );
            result = null;
        }
        
        return result;
    }
}
