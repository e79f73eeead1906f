/*
 * Builds the resource-pool tab for one virtualization unit as DOM elements. The constructor
 * resolves a query object from the unit id, fetches the resource-pool topic and converts its CPU
 * and memory units. It then builds an info-panels element with one detail block per pool, keyed by
 * pool name, and a datagrid element that references those panels by the same key. Both elements
 * are built once in the constructor and stored in fields. getLayout later wraps them in a fresh
 * "layout" document together with the layout type and panel count.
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

public class ResourcePoolsTab
{
    /**
     * Prefix for trace messages; a method tag is appended to it, giving for example
     * "VirtualPlugin.ResourcePoolsTab::getLayout".
     */
    private final String TRACE_CONTEXT = "VirtualPlugin.ResourcePoolsTab::";

    private Locale m_Locale = null;

    private QueryObject m_QueryObject = null;
    /**
     * Grid column definitions, each pairing a property key with a localized header; filled once by
     * initialize and passed to FlexUtils.createDataGrid.
     */
    private Vector m_ResourcePoolsCols = new Vector();
    /**
     * Detail definitions passed to FlexUtils.createDetails for every pool when the info panels are
     * built.
     */
    private Vector m_ResourcePoolsDetails = new Vector();

    private String m_szLayoutType = "stacked-tabnavigator";
    /**
     * The constructor and getLayout both read this count: when it is 0, no info panels are built,
     * the grid gets no panel ids, and the layout holds only the grid.
     */
    private int m_nNumPanels = 1;                               // Shows one panel

    /**
     * Stays null when the fetched map has no "RESOURCEPOOL" entry or grid creation throws.
     */
    private Element m_DatagridElement = null;
    /**
     * Stays null when there are no pools or createInfoPanelsElement fails.
     */
    private Element m_InfoPanelsElement = null;

    private UnitConverter m_UnitConverter = null;

    /**
     * Constructor
     *
     * @param szUnitOid -   Unit Oid String
     * @throws VsiException
     */
    public ResourcePoolsTab(String szUnitOid, Locale locale) throws VsiException
    {
        // Kept for createInfoPanelsElement, which looks up the panel title after initialize has
        // returned.
        m_Locale = locale;

        // Must run before the data is fetched, because the unit converter and the column and
        // detail lists are used below.
        initialize(locale);

        // szUnitOid must be a decimal long, for example "4711" gives 4711L; a non-numeric or null
        // string throws NumberFormatException, which is not caught here.
        long lUnitOid = (new Long(szUnitOid)).longValue();

        m_QueryObject = VirtualizationUtils.getVSIQueryObject(lUnitOid);

        if(m_QueryObject != null)
        {
            // The query asks only for the resource-pool topic.
            ArrayList propTopic = new ArrayList();
            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_RESOURCE_POOLS);

            PropertyMap propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);

            // When the key is absent, the constructor returns normally with both elements left
            // null.
            if(propMap.containsKey("RESOURCEPOOL"))
            {
                // Each entry is a PropertyMap for one pool; createInfoPanelsElement casts it that
                // way.
                ArrayList rpList = (ArrayList)propMap.get("RESOURCEPOOL");

                // Convert the CPU MHz and Gig UNIT properties
                VirtualizationUtils.convertPropertyMapUnits(rpList, m_UnitConverter);

                // Keys that link grid rows to detail panels; the list stays empty when panels are
                // disabled.
                Vector vPanelIds = new Vector();

                if(m_nNumPanels > 0)
                {
                    // The pool name serves as the id that matches a grid row to its detail panel.
                    String szRPDetailId = VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_NAME.getKey();
                    vPanelIds.add(szRPDetailId);

                    m_InfoPanelsElement = this.createInfoPanelsElement(
                        rpList, szRPDetailId, VirtualizationUtils.getResourceValue("virtual.plugin.resourcedetails.label",m_Locale));
                }

                //Create the datagrid based on the number of panels
                try
                {
                    // If grid creation throws, only the grid is cleared; an info-panels element
                    // built above is kept.
                    String szTitle = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.resourcePools.label",m_Locale);
                    m_DatagridElement = FlexUtils.createDataGrid(rpList, szTitle, "", m_ResourcePoolsCols, vPanelIds);
                }
                catch (Exception e)
                {
                    Trace.logInfo(TRACE_CONTEXT + "ResourcePools", "Exception: " + e.getMessage());
                    m_DatagridElement = null;
                }
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + "ResourcePoolTab", "Could NOT retrieve query object");
            // The unit has no query object, so construction fails with error code 9.
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }
    }

    /**
     * Creates the unit converter and appends four grid columns and six detail rows. It is called
     * once per instance; a second call would append duplicate entries to both vectors.
     */
    private void initialize(Locale locale)
    {
        m_UnitConverter = new UnitConverter(locale);

        m_ResourcePoolsCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_NAME.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.name.label",locale)));
        m_ResourcePoolsCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_PARENT.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.parent.label",locale)));
        m_ResourcePoolsCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.cpuUsage.label",locale)));
        m_ResourcePoolsCols.add(
            new Column(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY.getKey(),
                VirtualizationUtils.getResourceValue("virtual.plugin.memoryUsage.label",locale)));

        // Every detail here passes the same 0 and empty-string arguments and differs only in
        // property key and label.
        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_CPU_USAGE_MHZ.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.cpuMaxUsage.label",locale)));

        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_CPU_USAGE_MHZ.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.cpuMaxReservUsed.label",locale)));

        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_CPU_USAGE_MHZ.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.cpuReservUsedForVM.label",locale)));

        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_MEM_USAGE_BY.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.memoryMaxReservLimit.label",locale)));

        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_MEM_USAGE_BY.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.memoryMaxReservUsed.label",locale)));

        m_ResourcePoolsDetails.add(
            new Detail(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_MEM_USAGE_BY.getKey(),
                0,"",
                VirtualizationUtils.getResourceValue("virtual.plugin.form.resourcePools.list.memoryReservUsedForVM.label",locale)));
    }

    /**
     * Each call creates a new "layout" document carrying the layout type and panel count as
     * attributes. Any exception is logged and null is returned.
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
            // The stored element belongs to another document, so it is adopted before appending.
            // Adoption detaches it from its previous owner, so a second call moves it out of the
            // earlier layout.
            doc.adoptNode(elementDG);
            elementLayout.appendChild(elementDG);

            // Must match the constructor's check, so info panels are added only when they were
            // built.
            if(m_nNumPanels > 0)
            {
                // Add the infopanels details element
                Element elementIP = this.getInfoPanelsElement();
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
    /**
     * Builds an "infopanels" root titled szInfoTitle and appends one details element per pool from
     * FlexUtils.createDetails, keyed by szDetailId. An empty list gives a root with no children,
     * and any exception is logged and yields null.
     */
    private Element createInfoPanelsElement(ArrayList rpList, String szDetailId, String szInfoTitle)
    {
        try
        {
            Document doc = XmlHelper.createDocument("infopanels");

            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);

            String szPanelTitle = VirtualizationUtils.getResourceValue("virtual.plugin.infopanel.info.label", m_Locale);

            // One shared Title is used for every panel, with border "nodisplay".
            Title panelTitle = new Title(szPanelTitle, "nodisplay");

            for(int i=0; i < rpList.size(); i++)
            {
                PropertyMap propMap = (PropertyMap)rpList.get(i);

                Element elementDetails = FlexUtils.createDetails(propMap, panelTitle, szDetailId, m_ResourcePoolsDetails);

                // Pools for which createDetails returns null are skipped.
                if(elementDetails != null)
                {
                    // The details element comes from its own document and must be adopted before
                    // it can be appended here.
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

    /**
     * Null when the pools were absent or grid creation failed.
     */
    public Element getDataGridElement()
    {
        return m_DatagridElement;
    }

    /**
     * Null when panels are disabled, no pools were found, or panel creation failed.
     */
    public Element getInfoPanelsElement()
    {
        return m_InfoPanelsElement;
    }
}
