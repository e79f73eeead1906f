/*
 * Builds the XML layout for a virtual machine's general tab. The constructor turns the unit OID
 * into a unit map and resolves its parent and a query object; it throws if no query object can be
 * had, so getLayout can count on one. getLayout fetches the VM summary properties and normalizes,
 * translates and unit-converts them. It then renders a left panel of general Detail rows and a
 * right panel of resource rows plus a network data grid. The Detail vectors built once in
 * initialize are shared state: getLayout mutates them by setting progress-bar values and appending
 * the CPU usage row.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides information related to vm.
 *
 */
public class VmGeneralTab {

    /**
     * Trace context.
     */
    private static final String TRACE_CONTEXT = "VirtualPlugin.VmGeneralTab::";

    /**
     * Stored before initialize runs and reused in getLayout to translate property values and look
     * up panel titles and labels.
     */
    private Locale m_Locale = null;

    /** The layout type. */
    private String m_szLayoutType = "divided";

    /** The number of buttons. */
    private String m_numButtons = "1";

    /**
     * Ordered rows for the left "general" panel; the order of the add calls in initialize is the
     * display order, and each row's key selects the value shown from the property map.
     */
    private Vector m_GeneralDetails = new Vector();
    /**
     * Rows for the right "resources" panel; initialize adds three rows, and getLayout appends the
     * CPU usage row whose form depends on the parent type.
     */
    private Vector m_ResourceDetails = new Vector();
    private Vector m_DiskCols = new Vector();
    /**
     * Single-column definition, the network name, used for the network grid built in getLayout.
     */
    private Vector m_NetworkCols = new Vector();
    /**
     * Resolved in the constructor and never null once construction succeeds, because a null result
     * makes the constructor throw.
     */
    private QueryObject m_QueryObject = null;

    /** parent unit type */
    private String szParentType = "";

    /** parent unit name */
    private String szParentName = "";

    /**
     * Built in initialize from the same locale and passed to convertPropertyMapUnits in getLayout.
     */
    private UnitConverter m_UnitConverter = null;
    /**
     * Public and null until getLayout runs; it then holds the first VIRTUALMACHINE entry, after
     * null values are blanked, labels translated and units converted.
     */
    public PropertyMap propMap = null;

    /**
     * Constructor.
     *
     * @param szUnitOid the unit OID
     * @param locale the locale used for labels and unit conversion
     * @throws VsiException when unable to get QueryObject
     */
    public VmGeneralTab(String szUnitOid, Locale locale) throws VsiException {

        // The locale is kept before anything can fail, so the field is set even when the
        // constructor later throws.
        m_Locale = locale;

        // Fills the Detail and Column vectors; it uses only the locale, so it does not depend on
        // the query lookup below.
        initialize(locale);

        // Sits outside the try block, so a null or non-numeric OID throws NumberFormatException
        // out of the constructor, not a VsiException.
        Map unitMap = VirtualizationUtils.getCurrentUnitMap(
                new Long(szUnitOid).longValue());

        // An empty default, so parentMap is never null if getUnitParentMap throws before assigning
        // it.
        Map parentMap = new HashMap();

        // Any exception in this block is logged and swallowed; failure is detected only by
        // m_QueryObject still being null at the check below.
        try {
            parentMap = VirtualizationUtils.getUnitParentMap(unitMap);

            Trace.logInfo(TRACE_CONTEXT + "VmGeneralTab",
                    "parent map is :" + parentMap);

            // If the parent map lacks "AvctType", szParentType becomes null and the
            // equalsIgnoreCase call throws. That is caught below, leaving the query object null so
            // the constructor throws VsiException.
            szParentType = (String) parentMap.get("AvctType");

            szParentName = (String) parentMap.get("AvctName");

            // For a "virtualHyperV" parent the query is built against the root unit map instead of
            // the direct parent map.
            if (szParentType.equalsIgnoreCase("virtualHyperV")) {

                parentMap = VirtualizationUtils.getRootUnitMap(parentMap);

            }

            // Both the parent (or root) map and the unit's own map go into the query object;
            // szParentType and szParentName are already set by this point.
            m_QueryObject = VirtualizationUtils.getQueryObject(
                    VirtualPlugin.getInstance(), parentMap, unitMap, false);
        } catch (Exception ex) {

            Trace.logError(TRACE_CONTEXT, "Exception is :" + ex.getMessage());

        }

        // The single failure check covers both a swallowed exception and a null returned by
        // getQueryObject.
        if (m_QueryObject == null) {

            Trace.logInfo(TRACE_CONTEXT + "VmGeneralTab",
                    "Could NOT retrieve query object");

            // Carries code 9, the only code this constructor raises.
            VsiException vsiException =
                    new VsiException("Could NOT retrieve query object", 9);

            throw vsiException;

        }

    }

    /**
     * Initialize class fields.
     */
    private void initialize(Locale locale) {

        // Created here so getLayout can convert units with the caller's locale.
        m_UnitConverter = new UnitConverter(locale);

        // Each general row is built from a property key, a display mode of 0, an empty string and
        // a localized label.
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.vmname.label", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_DESCRIPTION.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.vmdescription.label", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.guestOS.label", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.form.vmSummary.guestStatus.label",
                                locale)));

         m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(),
                        0, "" , VirtualizationUtils.getResourceValue(
                                "virtual.plugin.cpu", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.plugin.processorType.label", locale)));
        
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                               	"virtual.plugin.memoryTotal.label", locale)));
        
        // Built with mode 3; it is the general row that later receives progress-bar values from
        // the memory percentage computed in getLayout.
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),
                        3, "", VirtualizationUtils.getResourceValue(
                               	"virtual.plugin.memoryUsage.label", locale)));
        
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_OVERHEAD.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                               	"virtual.plugin.memoryOverhead.label", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.virtualDiskSize.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_TOOLS.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.vmWareTool.label",
                                locale)));							

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_TOOLS_VERSION.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.vmWareToolsVersion.label",
                                locale)));
        
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                               	"virtual.plugin.ipAddress.label", locale)));
        
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_DNS_NAME.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue("virtual.plugin.dnsName.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(),
                        0, "",
                        VirtualizationUtils.getResourceValue("virtual.plugin.state.label",
                                locale)));
        
        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.plugin.host.label", locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_NUM_ACTIVE_MKS.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.activeMKSConn.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.bootTime.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.suspendTime.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_ACTIVE_TASKS.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.activeTasks.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_NOTES.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.notes.label",
                                locale)));

        m_GeneralDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.general.heartbeat.label",
                                locale)));

        // The first two resource rows use the same label resource but read different property
        // keys.
        m_ResourceDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                               	"virtual.form.vmSummary.resources.hostMemoryUsage.label",
                                locale)));
        
        m_ResourceDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.resources.hostMemoryUsage.label",
                                locale)));
        
        m_ResourceDetails.add(
                new Detail(
                        VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey(),
                        0, "", VirtualizationUtils.getResourceValue(
                                "virtual.form.vmSummary.resources.guestMemoryUsage.label",
                                locale)));

        // Only this column is defined, so the network grid shows just the network name of each
        // row.
        m_NetworkCols.add(
                new Column(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(),
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.network.label", locale)));

    }

    /**
     * Get data, convert to xml, return root element of xml.
     *
     * @return root XML Element
     * @throws VsiException - when unable to get PropertyMap
     */
    public Element getLayout() throws VsiException {

        Trace.logInfo(
                TRACE_CONTEXT + "getLayout",
                "Create VmGeneral tab layout");
        
        // The root "layout" document; the left and right panels are built in their own documents
        // and adopted into this one at the end.
        Document doc = XmlHelper.createDocument("layout");
        Element elementLayout = doc.getDocumentElement();

        // Add layout type
        elementLayout.setAttribute("type", m_szLayoutType);

        // Only the VM summary topic is requested, so every value used below must come from that
        // one property map.
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum>
                propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
        propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);

        PropertyMap tPropMap = new PropertyMap();

        // Logged and rethrown, so the caller sees the same VsiException.
        try {
            tPropMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
        } catch (VsiException e) {
            Trace.logError(
                    TRACE_CONTEXT + "getLayout",
                    "Exception is :" + e.getMessage());
            throw e;
        }

        // Expects "VIRTUALMACHINE" to hold a non-empty ArrayList; if it is missing or empty, an
        // unchecked exception escapes, and only the first entry is used.
        ArrayList tempList =
                (ArrayList) tPropMap.getProperty("VIRTUALMACHINE");
        propMap = (PropertyMap) tempList.get(0);

        // Replaces the raw power state with its translated text in place, so the rendered row
        // shows the localized value.
        if (propMap.containsKey(
                VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey())) {
            propMap.setProperty(
                    VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(),
                    VirtualizationUtils.getTranslatedResourceValue(
                            propMap.getProperty(
                                    VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey()).toString(),
                            m_Locale));
        }
        
        if (propMap.containsKey(
                VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey())) {
            
            propMap.setProperty(
                    VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey(),
                    VirtualizationUtils.getTranslatedResourceValue(
                            propMap.getProperty(
                                    VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey()).toString(),
                            m_Locale));            
        }

        // The guest state is translated only when the parent is "virtualHyperV"; for other parents
        // the raw value is shown.
        if (propMap.containsKey(
        		VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey())) {
        
            if (szParentType.equalsIgnoreCase("virtualHyperV")) {
            	
                propMap.setProperty(
                		VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey(),
                        VirtualizationUtils.getTranslatedResourceValue(
                                propMap.getProperty(
                                		VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey()).toString(),
                                m_Locale));  
            }

        }
        
        // If the entity contains the percent used field
        // then use that data to populate m_GeneralDetails vector
        // otherwise get the percentage value by calculations
        if (propMap.containsKey(
                VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey())
                && propMap.containsKey(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey())
                && propMap.containsKey(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_PERCENT_USED_BY.getKey())) {

            Float.parseFloat(
                    propMap.get(
                            VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey()).toString());

            Float.parseFloat(
                    propMap.get(
                            VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey()).toString());

            // The reported percentage must parse as a whole number, e.g. "42" becomes a progress
            // value of 42 within the 0 to 100 range.
            Long vmMemUsedPercentage = Long.parseLong(
                    propMap.get(
                            VSIConstantsInterface.KeyNamesEnum.VM_MEM_PERCENT_USED_BY.getKey()).toString());

            VirtualizationUtils.updateDetailProgressBarValues(
                    m_GeneralDetails,
                    VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),
                    VirtualizationUtils.getResourceValue(
                            "virtual.plugin.percentage.label", "%"),
                    Integer.parseInt(
                            Math.round(vmMemUsedPercentage) + ""), 0, 100);
        }

        // Exact complement of the branch above, so at most one of the two updates the memory usage
        // bar. For example, used 512 of total 2048 gives 0.25 times 100, which is 25.0 and rounds
        // to 25.
        if (propMap.containsKey(
                VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey())
                && propMap.containsKey(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey())
                && !propMap.containsKey(
                        VSIConstantsInterface.KeyNamesEnum.VM_MEM_PERCENT_USED_BY.getKey())) {

            Float totalMemoryMb = Float.parseFloat(
                    propMap.get(
                            VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey()).toString());

            Float usedMemoryMb = Float.parseFloat(
                    propMap.get(
                            VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey()).toString());

            // Float division, so a zero total yields infinity or NaN and not an
            // ArithmeticException; Math.round of a NaN float is 0.
            Float percentage = (usedMemoryMb / totalMemoryMb) * 100;

            VirtualizationUtils.updateDetailProgressBarValues(
                    m_GeneralDetails,
                    VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),
                    VirtualizationUtils.getResourceValue(
                            "virtual.plugin.percentage.label", "%"),
                    Integer.parseInt(Math.round(percentage) + ""), 0, 100);
        }
        
        String key;
        Object value;

        // Changing values of existing keys during iteration leaves the key set unchanged, so the
        // iterator stays valid.
        Iterator i = propMap.getKeys().iterator();

        while (i.hasNext()) {
            key = (String) i.next();

            value = propMap.getProperty(key);

            // Null values become empty strings, so the String casts and toString calls below and
            // the rendering never see null.
            if (value == null) {
                value = "";
                propMap.setProperty(key, value);
            }
        }
        
        // Non-Hyper-V parents get the "virtual.plugin.cpu.vCPU" suffix, e.g. "2" becomes "2 " plus
        // that text. The cast assumes the CPU count is stored as a String.
        if(propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey())
                && !szParentType.equalsIgnoreCase("virtualHyperV"))
                {
        	String numCpu = (String)propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.
        										VM_NUM_CPU.getKey());
        	
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(), 
        					numCpu + " " + VirtualizationUtils.getResourceValue(
        							"virtual.plugin.cpu.vCPU"));
        }
        
        // Hyper-V parents get a different suffix resource; the two conditions are mutually
        // exclusive, so the suffix is appended once.
        if(propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey())
                && szParentType.equalsIgnoreCase("virtualHyperV"))
        {
        	String numCpu = (String)propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.
        										VM_NUM_CPU.getKey());
        	
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(), 
        					numCpu + " " + VirtualizationUtils.getResourceValue(
        							"virtual.plugin.cpu.hyperv.vcpu"));
        }

        // For Xen and Hyper-V the CPU usage row is added in mode 3 and its raw value is read as a
        // percentage. For example, "37.6" rounds to a bar value of 38.
        if (szParentType.equalsIgnoreCase("virtualXen")
                || szParentType.equalsIgnoreCase("virtualHyperV")) {
        
        	m_ResourceDetails.add(
        			new Detail(
        					VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),
        					3, "", VirtualizationUtils.getResourceValue(
        							"virtual.plugin.cpuUsage.label", m_Locale)));
        	
            // Without the key the row keeps its default values and no progress value is set.
            if (propMap.containsKey(
                    VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey())) {

                // populate the Detail with the CPU Usage percentage from the PropertyMap
                Float cpuUsagePercentage = Float.parseFloat(
                        propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey()).toString());

                VirtualizationUtils.updateDetailProgressBarValues(
                        m_ResourceDetails,
                        VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.percentage.label","%" ),
                        Integer.parseInt(
                                Math.round(cpuUsagePercentage) + ""), 0, 100);
            }
        } else {
           
        	// Every other parent type gets a plain mode-0 CPU usage row, with no progress bar.
        	m_ResourceDetails.add(
        			new Detail(
        					VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),
        					0, "", VirtualizationUtils.getResourceValue(
        							"virtual.plugin.cpuUsage.label", m_Locale)));
        }

        // Must run after the percentage parsing above, because converted values may carry unit
        // text, as the frequency suffix stripping below shows; parsing them afterwards would fail.
        VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

        if (szParentType.equalsIgnoreCase("virtualXen")
                || szParentType.equalsIgnoreCase("virtualHyperV")) {

            if (propMap.containsKey(
                    VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey())) {

                String cpuUsage = (String) propMap.getProperty(
                        VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());

                // strip the frequency unit appended by the unit conversion
                if (cpuUsage.contains("MHz") || cpuUsage.contains("GHz") || cpuUsage.contains("THz")) {
                    cpuUsage = cpuUsage.substring(0, cpuUsage.length()-3);
                }

                // At this point the CPU count already carries the vCPU suffix appended above.
                String numCpu = (String) propMap.getProperty(
                        VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey());

                // The usage value and the space-prefixed CPU text are the two values substituted
                // into the "virtual.plugin.percentageOf.label" pattern.
                String[] valuesToReplace =  new String[] {cpuUsage, " " + numCpu};

                propMap.setProperty(
                    VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),
                    VirtualizationUtils.getFormattedMessage(
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.percentageOf.label", m_Locale),
                        valuesToReplace)
                    );
            }
        }
        // Create a leftpanel
        Document docLP = XmlHelper.createDocument("leftpanel");
        // The left panel is built in its own document and adopted into the layout document at the
        // end.
        Element elementLP = docLP.getDocumentElement();

        // Get general information title
        String szGeneralTitle = VirtualizationUtils.getResourceValue(
                "virtual.navnode.management.serverConfig.general.label", m_Locale);

        // Both panel titles are built with the same "disabled" argument.
        Title genTitle = new Title(
                szGeneralTitle, "disabled");

        // Get general information
        Element elementGeneral = getDetailsPanel(
                propMap, VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(),
                m_GeneralDetails, genTitle);


        // If getDetailsPanel returned null, this step receives a null element.
        appendElement(docLP, elementLP, elementGeneral);

        // Create a rightpanel
        Document docRP = XmlHelper.createDocument("rightpanel");
        // Resource details and the network grid both go into this right panel.
        Element elementRP = docRP.getDocumentElement();

        // Get resource information title
        String szResourceTitle = VirtualizationUtils.getResourceValue(
                "virtual.plugin.resources.label", m_Locale);

        Title resourceTitle = new Title(
                szResourceTitle, "disabled");

        // Get resource information
        Element elementResource = getDetailsPanel(
                propMap, VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(),
                m_ResourceDetails, resourceTitle);

        appendElement(docRP, elementRP, elementResource);

      	// Any failure while building the network grid is logged and skipped, so the right panel is
      	// still returned, just without the grid.
      	try
      	{
      		// Get network information title
        	String szNetwork = VirtualizationUtils.getResourceValue(
        		"virtual.navnode.management.serverconfig.hardware.networking.label", m_Locale);
        
      		// Get network information
      		Element elementNet = null;
      		
      		// Identity comparison with the empty literal; when it matches, an empty row list is
      		// rendered so the grid still appears with its header.
      		if(tPropMap.getProperty("NETWORK") == "")
      		{
      			ArrayList netList = new ArrayList();
      			elementNet = FlexUtils.createDataGrid(netList, szNetwork, "", m_NetworkCols, new Vector());
      		}
      		else
      		{
      			// Otherwise the property is cast to a list of network rows; a wrong type throws
      			// and is handled by the catch below.
      			ArrayList netList = (ArrayList)tPropMap.getProperty("NETWORK");
      			elementNet = FlexUtils.createDataGrid(netList, szNetwork, "", m_NetworkCols, new Vector());
      		}
        
      		// Appended after the resource panel, so it renders below it in the right panel.
      		appendElement(docRP, elementRP, elementNet);
      	}
      	catch(Exception e)
      	{
      		Trace.logInfo(TRACE_CONTEXT + "getLayout","Exception: " + e.getMessage());
      		
      		// continue without the network grid
      	}
        
        // Adopt the information panel elements
        appendElement(doc, elementLayout, elementLP);
        // Left panel first, then right, which is the child order the "divided" layout type
        // receives.
        appendElement(doc, elementLayout, elementRP);

        // The returned element is the root of doc, which now owns both adopted panels.
        return elementLayout;
    }

    /**
     * Adopt element as a child of panel.
     *
     * @param doc the document element
     * @param elementPanel the parent panel
     * @param element the element being appended
     */
    private void appendElement(Document doc, Element elementPanel, Element element) {

        // adoptNode moves the element from the document that created it into doc; appending a node
        // owned by another document would throw a DOM wrong-document error.
        doc.adoptNode(element);
        elementPanel.appendChild(element);
    }
    
    /**
     * Returns null when propMap is null or when createDetails throws IOException, which is only
     * logged; callers get no other signal of failure.
     */
    public Element getDetailsPanel(PropertyMap propMap, String szId, Vector details, Title title){

        Trace.logInfo(TRACE_CONTEXT + "getInfoPanel",
                "Create a general related info panel");

        Element element = null;

        try {

            // A null map skips rendering and leaves element null rather than throwing.
            if (propMap != null) {

                element = FlexUtils.createDetails(
                        propMap, title, szId, details);
            }

        } catch (IOException ioe) {

            Trace.logInfo(TRACE_CONTEXT + "getInfoPanel",
                    "Exception: " + ioe.getMessage());
        }

        return element;
    }

}
