/*
 * Builds the XML view stack for a unit's resources screen, with a datastore tab and a disk tab.
 * Each tab ends up as a data grid with detail panels, an empty placeholder or an error element.
 * The constructor resolves the unit to a query object through its parent map (or the root map, for
 * a virtualHyperV parent) and fixes which tab is selected. initialize then fills the column and
 * detail descriptor vectors for that tab only. getLayout must run after construction: it calls
 * setDatastore (skipped for object type 302) and then setDisk, which fetch property maps, prepare
 * each row in createInfoPanelsElement, build the grid and wrap the result in a stack appended to
 * the view stack.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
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
 * One instance serves one unit and one selected tab: the constructor fills the descriptor vectors
 * once, and every later getLayout call reads them.
 */
public class ResourcesTab
{
    private final String TRACE_CONTEXT = "VirtualPlugin.ResourceTab::";

    private Locale m_Locale = null;
    private QueryObject m_QueryObject = null;
    /**
     * Detail descriptors for the datastore panels; createInfoPanelsElement passes this vector to
     * updateDetailProgressBarValues before each row's details are built.
     */
    private Vector m_DataStoreDetails = new Vector();
    private Vector m_DiskDetails = new Vector();
    private Vector m_DataStoreCols = new Vector(); // Column objects
    private Vector m_DiskCols = new Vector(); // Column objects
    private UnitConverter m_UnitConverter = null;
    /**
     * Layout type and panel count go unchanged to FlexUtils.getDataGridWInfoPanelLayout; nothing
     * in this class reassigns either, so the m_nNumPanels > 0 branches run on every call.
     */
    private String m_szLayoutType = "stacked-tabnavigator";
    private int m_nNumPanels = 1;
    /**
     * These four elements are set by setDatastore and setDisk; they stay null until getLayout
     * reaches the selected tab, and they keep their old value when building fails.
     */
    private Element m_DatagridElement = null;
    private Element m_DiskGridElement = null;
    private Element m_InfoPanelsElement = null;
    private Element m_DiskPanelsElement = null;
    /**
     * Selected tab as a tab value string; it decides which descriptors initialize builds and which
     * tab setDatastore and setDisk fill rather than leave as a placeholder.
     */
    private String m_szLinkRequestType =
        VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DATASTORE_TAB.getTabValueStr(); // default datastore

    /**
     * A null or empty szLinkRequestType keeps the datastore default. Any other string is kept as
     * given, even one matching neither tab; then no descriptors are built and both tabs come out
     * as placeholders.
     */
    public ResourcesTab(String szUnitOid, Locale locale, String szLinkRequestType)
        throws VsiException
    {
        m_Locale = locale;
        if (szLinkRequestType != null && !szLinkRequestType.equals(""))
        {
            m_szLinkRequestType = szLinkRequestType;
        }

        // The Long parse sits outside the try, so a null or non-numeric szUnitOid ends the
        // constructor with NumberFormatException before any lookup.
        Map unitMap = VirtualizationUtils.getCurrentUnitMap(new Long(szUnitOid).longValue());
        Map parentMap = new HashMap();
        // Any exception from the lookups below is only logged; the null check after the block
        // turns a missing query object into the thrown VsiException.
        try
        {
            parentMap = VirtualizationUtils.getUnitParentMap(unitMap);

            Trace.logInfo(TRACE_CONTEXT + "ResourcesTab", "parent map is :" + parentMap);
            // equalsIgnoreCase returns false when AvctType is missing, so the direct parent is
            // kept. Only a virtualHyperV type, in any letter case, swaps in the root unit map.
            if ("virtualHyperV".equalsIgnoreCase((String) parentMap.get("AvctType")))
                parentMap = VirtualizationUtils.getRootUnitMap(parentMap);


             m_QueryObject = VirtualizationUtils.getQueryObject( VirtualPlugin.getInstance(), parentMap, unitMap, false );
        }
        catch (Exception ex)
        {
            //Eat exception and just log message
            Trace.logError(TRACE_CONTEXT, "Exception is :" + ex.getMessage());
        }

        if (m_QueryObject == null)
        {
            Trace.logInfo(TRACE_CONTEXT + "ResourcesTab", "Could NOT retrieve query object");
            VsiException vsiException =
                new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }

        // Virtual machines only show the disks tab
        if( m_QueryObject.getObjectType() == 302 )
        {
            // This runs before initialize and overrides any requested tab, so for object type 302
            // only disk descriptors are built.
            m_szLinkRequestType = VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DISKS_TAB.getTabValueStr();
        }
        initialize(locale);
    }

    private void initialize(Locale locale)
    {
        // The converter uses the same locale and is applied to every row in
        // createInfoPanelsElement.
        m_UnitConverter = new UnitConverter(locale);
        // Columns feed FlexUtils.createDataGrid, and details feed createInfoPanelsElement. Free
        // and used space get a second argument of 3 where the other details get 0, and these are
        // the keys that later receive progress values.
        if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DATASTORE_TAB.getTabValueStr()))
        {
            // data store columns
            m_DataStoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", locale)));
            m_DataStoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
            m_DataStoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));

            // data store details
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.type.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_SHARED.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.shared.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CONTENT_TYPE.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.contentType.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), 3, "", VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), 3, "", VirtualizationUtils.getResourceValue("virtual.plugin.used.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.filesystem.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_DISKNAME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.diskname.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_PARTITION.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.partitions.label", locale)));
            m_DataStoreDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.blocksize.label", locale)));
        }
        if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DISKS_TAB.getTabValueStr()))
        {
            // Disk descriptors depend on the object type. Type 302 gets controller, name, access
            // and capacity columns with path and block details. Any other type gets location,
            // capacity and free columns with VDI name, description, size and flag details.
            if( m_QueryObject.getObjectType() == 302 )
            {
                // Virtual Guest disk columns
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CONTROLLER.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.controler.label", locale)));
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.name.label", locale)));
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.access.label", locale)));
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));

                // Virtual Guest disk details
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey(),0,"", VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.path.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_DISK_BLOCK_SIZE_BYTES.getKey(),0,"", VirtualizationUtils.getResourceValue("virtual.plugin.blocksize.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NO_BLOCKS.getKey(),0,"", VirtualizationUtils.getResourceValue("virtual.plugin.numberOfBlocks.label", locale)));
            }
            else
            {
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.diskLocation.label", locale)));
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
                m_DiskCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.form.vmGuestDiskInfo.freeSpace.label", locale)));

                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_VDI_NAME.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_VDI_DESC.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.description.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.capacity.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(), 3, "", VirtualizationUtils.getResourceValue("virtual.plugin.free.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_VDI_IS_READ_ONLY.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.readonly.label", locale)));
                m_DiskDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.VM_VDI_IS_SHARABLE.getKey(), 0, "", VirtualizationUtils.getResourceValue("virtual.plugin.shared.label", locale)));
            }
        }
    }

    /**
     * Each call builds a fresh document, refetches the property maps and overwrites the grid and
     * panel fields; the returned root is a viewstack element with one stack child per tab handled.
     */
    public Element getLayout() throws VsiException
    {
        Trace.logInfo("VirtualPlugin.ResourceTab::getViewStack", "Create hardware view stack");
        Document doc = XmlHelper.createDocument("viewstack");
        Element elementViewStack = doc.getDocumentElement();

        // The call order sets the child order: the datastore stack comes first, then the disk
        // stack. For type 302 the disk stack is the only child.
        if( m_QueryObject.getObjectType() != 302 )
          setDatastore(doc, elementViewStack);
        setDisk(doc, elementViewStack);

        return elementViewStack;
    }

    /**
     * Adds one stack to elementViewStack: a placeholder when the datastore tab is not selected, an
     * error element when fetching or building fails, and otherwise the grid layout.
     */
    private void setDatastore(Document doc, Element elementViewStack)
    {
        Trace.logInfo(TRACE_CONTEXT, "Entering setDatastore()");

        // Set object resource property list
        String szDataStore = VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label", m_Locale);
        // The stack id is the numeric tab value, while selection is compared on the string form;
        // both come from the same enum constant.
        String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DATASTORE_TAB.getTabValue());
        if (!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DATASTORE_TAB.getTabValueStr()))
        {
            // An unselected tab still gets a placeholder with its id and label, so the view stack
            // keeps the tab although its data is not fetched.
            Trace.logInfo(TRACE_CONTEXT + "setDataStore", "Datastore link not selected return empty stack element");
            FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szDataStore);
            return;
        }

       	// Get datastore property map and return error if not retrieve
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
        propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
        PropertyMap propMap = new PropertyMap();
        try
        {
            propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
        }
        catch(VsiException vsiEx)
        {
            Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage());
            // This error element carries the VsiException's numeric code, whereas grid failures
            // further down use a resource key.
            Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDataStore, "Error");
            return;
        }

        // The rows are property maps. createInfoPanelsElement sets properties on these same
        // objects, and the grid below is built from the same list afterwards.
        ArrayList dataStoreList = (ArrayList) propMap.getProperty("DATASTORE");

        VirtualizationUtils.convertPropertyMapBooleanValues(dataStoreList, m_Locale, "");

        // Layout details for selected tab
        Title dataStoreTitle = new Title(szDataStore, "nodisplay");
        Vector vPanelIds = new Vector();

        //Create infoPanels element with details selected
        if (m_nNumPanels > 0)
        {
            // VM_UUID is both the detail id given to the panels and the only entry of vPanelIds
            // given to the grid, so grid and panels are keyed on the same field.
            String szVmDetailId = VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey();
            vPanelIds.add(szVmDetailId);
            m_InfoPanelsElement = createInfoPanelsElement(dataStoreList, szVmDetailId, dataStoreTitle, m_DataStoreDetails, VirtualizationUtils.getResourceValue("virtual.plugin.resourcedetails.label", m_Locale));
        }

        //Create datagrid element with columns selected
        try
        {
            // This is built after the info panels, so it reads the row properties that
            // createInfoPanelsElement replaced, such as the block size text.
            m_DatagridElement = FlexUtils.createDataGrid(dataStoreList, szDataStore, "", m_DataStoreCols, vPanelIds);
            Trace.logInfo(TRACE_CONTEXT, "datagrid element in ResourcesTab is :" + m_DatagridElement);

            // m_InfoPanelsElement is null here when createInfoPanelsElement failed; the layout is
            // still built and appended as long as the grid exists.
            Element dataStoreElement =
                FlexUtils.getDataGridWInfoPanelLayout(m_DatagridElement, m_InfoPanelsElement, m_szLayoutType, m_nNumPanels);
            appendDatagridToViewStack(doc, elementViewStack, dataStoreElement, m_DatagridElement, m_InfoPanelsElement, szTabId, szDataStore, "DataGridWDetailsPanel");
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "Exception is :" + e.getMessage());
            // Failures while building the grid or layout become a general error element named by a
            // resource key rather than an error code.
            Element elmError =
                FlexUtils.getErrorElement("virtual.plugin.error.general.label", "", e.getMessage(), m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDataStore, "Error");
            return;
        }
    }

    /**
     * Follows the same flow as setDatastore over the TOPIC_VM_DISK topic, with two differences. A
     * map without "VM DISKS" gives a general error with an empty message. The layout call sits
     * outside the try, so only grid creation failures become an error element here.
     */
    private void setDisk(Document doc, Element elementViewStack)
    {

        // Set object resource property list
        Trace.logInfo(TRACE_CONTEXT, "Entering setDisks()");
        String szDisk =
            VirtualizationUtils.getResourceValue("virtual.plugin.navigation.vmGuestDiskInfo.label", m_Locale);
        String szTabId = Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DISKS_TAB.getTabValue());
        // Object type 302 always reaches past this check, because the constructor forces the disks
        // tab for it.
        if (!m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.VM_RESOURCES_DISKS_TAB.getTabValueStr()))
        {
            Trace.logInfo(TRACE_CONTEXT + "setDataStore", "Datastore link not selected return empty stack element");
            FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szDisk);
            return;
        }

       	// Get disk property map and return error if not retrieve
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
        propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DISK);
        PropertyMap propMap = new PropertyMap();
        try
        {
            propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
        }
        catch(VsiException vsiEx)
        {
            Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage());
            Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", vsiEx.getMessage(), m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDisk, "Error");
            return;
        }

        if (propMap.containsKey("VM DISKS"))
        {
            ArrayList diskList = (ArrayList) propMap.getProperty("VM DISKS");
            // Process (convert) data returned in property map
            VirtualizationUtils.convertPropertyMapBooleanValues(diskList, m_Locale, "");

            // Layout details for selected tab
            Title diskTitle = new Title(szDisk, "nodisplay");
            Vector dPanelIds = new Vector();

            String szDiskDetailId = null;
            // Type 302 rows are keyed on the disk id and other types on VM_UUID, matching the
            // detail descriptors chosen in initialize.
            if( m_QueryObject.getObjectType() == 302 )
                szDiskDetailId = VSIConstantsInterface.KeyNamesEnum.VM_DISK_ID.getKey();
            else
                szDiskDetailId = VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey();

            if (m_nNumPanels > 0)
            {
                dPanelIds.add(szDiskDetailId);
                m_DiskPanelsElement = createInfoPanelsElement(diskList, szDiskDetailId, diskTitle, m_DiskDetails, VirtualizationUtils.getResourceValue("virtual.plugin.resourcedetails.label", m_Locale));
            }

            // Generate datagrid to display all disks
            try
            {
                m_DiskGridElement = FlexUtils.createDataGrid(diskList, szDisk, "", m_DiskCols, dPanelIds);
                Trace.logInfo(TRACE_CONTEXT, "datagrid element in ResourcesTab is :" + m_DatagridElement);
            }

            catch (Exception e)
            {
                Trace.logError("VirtualPlugin.ResourceTab::ResourcesTab", "Exception: " + e.getMessage());
                Element elmError =
                    FlexUtils.getErrorElement("virtual.plugin.error.general.label", "", e.getMessage(), m_Locale);
                FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDisk, "Error");
                return;
            }

            // m_DiskPanelsElement is null when the panel build failed; the stack is still appended
            // because the grid exists.
            Element diskElement =
                FlexUtils.getDataGridWInfoPanelLayout(m_DiskGridElement, m_DiskPanelsElement, m_szLayoutType, m_nNumPanels);
            appendDatagridToViewStack(doc, elementViewStack, diskElement, m_DiskGridElement, m_DiskPanelsElement, szTabId, szDisk, "DataGridWDetailsPanel");
         }
        else
        {
            Element eError = null;
            Trace.logError("VirtualPlugin.ResourceTab::ResourcesTab", "KEY_VM_DISKS not found");
            // No message text is passed, so only the general error label identifies the missing
            // disk list.
            eError = FlexUtils.getErrorElement("virtual.plugin.error.general.label","","",m_Locale);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, eError, szTabId, szDisk, "Error");
        }
    }

    /**
     * Nothing is appended when both the grid and the panels are null. Otherwise the layout element
     * is wrapped by getDIStackElement and moved into doc.
     */
    private void appendDatagridToViewStack(Document doc, Element elementViewStack, Element element, Element dataGridElement, Element infoPanelElement, String szId, String szTitle,
            String szType)
    {
        Trace.logInfo(TRACE_CONTEXT + "appendElementToViewStack", "Appending " + szId + " to view stack");
        if (dataGridElement != null || infoPanelElement != null)
        {
            Element elementStack = getDIStackElement(element, szId, szTitle, szType);
            if (elementStack != null)
            {
                // The stack is the root of its own document, so it must be adopted first;
                // appending a node owned by another document throws a DOM exception.
                doc.adoptNode(elementStack);
                elementViewStack.appendChild(elementStack);
            }
        }
    }

    /**
     * Returns null for a null layout element. Otherwise the stack is the root of a new stack
     * document carrying id, label and type. Only the DataGridWDetailsPanel type takes the element
     * as a child; any other type yields an empty stack.
     */
    private Element getDIStackElement(Element element, String szId, String szLabel, String szType)
    {
        Element elementStack = null;
        if (element != null)
        {
            Document docStack = XmlHelper.createDocument("stack");
            elementStack = docStack.getDocumentElement();
            elementStack.setAttribute("id", szId);
            elementStack.setAttribute("label", szLabel);
            elementStack.setAttribute("type", szType);

            if (szType.equals("DataGridWDetailsPanel"))
            {
                // The layout element is moved out of its own document into docStack before it is
                // appended.
                docStack.adoptNode(element);
                elementStack.appendChild(element);
            }
        }
        return elementStack;
    }

    /**
     * Returns the datastore grid from the last getLayout. It stays null until setDatastore builds
     * a grid, which does not happen for type 302 or when the disk tab is selected.
     */
    public Element getDataGridElement()
    {
        return m_DatagridElement;
    }

    /**
     * Returns the datastore panels from the last getLayout. It stays null under the same
     * conditions as the grid, and also when createInfoPanelsElement failed.
     */
    public Element getInfoPanelsElement()
    {
        return m_InfoPanelsElement;
    }

    /**
     * Builds an infopanels root titled szInfoTitle, with one details element per row for which
     * FlexUtils.createDetails returns one. Each row is first prepared: space percentages, block
     * size text, translated access and unit conversion. Any exception drops the whole element and
     * returns null, including a non-numeric size or a block size that is not an Integer.
     */
    private Element createInfoPanelsElement(ArrayList<PropertyMap> vmList, String szDetailId, Title szTitle, Vector infoDetails, String szInfoTitle)
    {
        try
        {
            Document doc = XmlHelper.createDocument("infopanels");
            Element elementInfoPanels = doc.getDocumentElement();
            elementInfoPanels.setAttribute("title", szInfoTitle);
            Element elementDetails;
            // Rows are processed in list order; a null row throws when containsKey is called on
            // it, which ends the whole method in the catch.
            for (int i = 0; i < vmList.size(); i++)
            {
                PropertyMap propMap = vmList.get(i);
                // Datastore percentages are only computed when all three sizes are present. The
                // sizes are parsed from their string form, so any boxed number type works.
                if( ((propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey())) &&
                                (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey())) &&
                                (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()))) == true)
                {
                    Float freeMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey()).toString());
                    Float totalMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey()).toString());
                    Float usedMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()).toString());

                    // Update detail progress bar value with percentage value
                    Float freePercentage = (freeMem / totalMem) * 100f;
                    // Example: free 250 and capacity 1000 give 25.0, passed as 25 with range 0 to
                    // 100. intValue truncates, so 99.9 becomes 99. With zero capacity the result
                    // is NaN when free is also zero (passed as 0), and otherwise Infinity (passed
                    // as Integer.MAX_VALUE).
                    VirtualizationUtils.updateDetailProgressBarValues(
                                    infoDetails,
                                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(),
                                    VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"),
                                    Integer.parseInt(Math.abs(freePercentage.intValue()) + ""), 0, 100);

                    // Used space is measured against capacity on its own, and each percentage is
                    // truncated. For example, free 255 and used 745 of 1000 give 25 and 74, which
                    // sum to 99.
                    Float usedPercentage = (usedMem / totalMem) * 100f;
                    VirtualizationUtils.updateDetailProgressBarValues(
                                    infoDetails,
                                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(),
                                    VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"),
                                    Integer.parseInt(Math.abs(usedPercentage.intValue()) + ""), 0, 100);
                }
                // Disk rows get only a free-space percentage, with the same arithmetic: free 40 of
                // capacity 160 gives 25.
                if( ((propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey())) &&
                         (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey()))) == true )
                {
                     Float freeMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey()).toString());
                     Float totalMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey()).toString());

                     // Update detail progress bar value with percentage value
                     Float percentage = (freeMem / totalMem) * 100f;
                     VirtualizationUtils.updateDetailProgressBarValues(
                                     infoDetails,
                                     VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(),
                                     VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"),
                                     Integer.parseInt(Math.abs(percentage.intValue()) + ""), 0, 100);
                }
                if( propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey()))
                {
                    // The cast requires an Integer. The property is then replaced by text, such as
                    // 8 followed by the megabyte label, so the grid built afterwards shows the
                    // text as well.
                    int blockSize = ((Integer)propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey())).intValue();
                    String sblocksize = Integer.toString(blockSize) + VirtualizationUtils.getResourceValue("virtual.plugin.Megabyte.label", m_Locale);
                    propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey(), sblocksize);
                }

                // The stored access value is used as the lookup key, and the property is replaced
                // by its translation for m_Locale.
                if ( propMap.containsKey( VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey() ) )
                    propMap.setProperty( VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey(), VirtualizationUtils.getTranslatedResourceValue( propMap.getProperty( VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey() ).toString(), m_Locale ) );

                // This runs after the percentage parsing, so the percentages are computed from the
                // values as fetched, not from whatever the converter produces.
                VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);
                // Called once per row, right after that row's progress updates and conversions,
                // with szDetailId naming the field that identifies the row.
                elementDetails = FlexUtils.createDetails(propMap, szTitle, szDetailId, infoDetails);
                if (elementDetails != null)
                {
                    // Details elements come from another document and must be adopted before they
                    // can be appended to this one.
                    doc.adoptNode(elementDetails);
                    elementInfoPanels.appendChild(elementDetails);
                }
            }
            return elementInfoPanels;
        }
        catch (Exception e)
        {
            // The failure is logged at info level only; callers still build the grid, and
            // appendDatagridToViewStack accepts a null panel element when a grid exists.
            Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage());
            return null;
        }
    }
}
