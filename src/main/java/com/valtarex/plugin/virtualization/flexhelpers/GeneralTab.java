/*
 * Builds the XML layout for a host's general tab: a left panel of general host details, and a
 * right panel of resource details followed by datastore and network grids. The constructor
 * resolves the query object for a unit oid and fills the detail and column vectors with localized
 * labels. getLayout then collects the host's property maps, derives percentages and display
 * strings by object type, and passes the host map with those vectors to FlexUtils to render each
 * panel. Each panel is built in its own document and adopted into the layout document through
 * appendElement. getLayout writes progress values into m_ResourceDetails and sets the public
 * propMap field and, when datastores are present, storageList; both stay null until it has run.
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

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instance is bound to one query object for its lifetime. The detail and column vectors are
 * filled once in the constructor and reused by every getLayout call, which may write new progress
 * values into m_ResourceDetails each time.
 */
public class GeneralTab
{
    /** The tracing context for this virtualization plugin */
    private static final String TRACE_CONTEXT = "VirtualPlugin.GeneralTab::";

    /** Locale used for finding text given a name key */
    private Locale m_Locale = null;

    /**
     * Default layout type
     */
    private String m_szLayoutType = "divided";

    /** General details vector */
    private Vector m_GeneralDetails = new Vector();

    /** Resource details vector */
    private Vector m_ResourceDetails = new Vector();

    /** Datastore table columns */
    private Vector m_DatastoreCols = new Vector();

    /** Network table columns */
    private Vector m_NetworkCols = new Vector();

    /**
     * The Query Object associated with the selected virtualization type
     */
    private QueryObject m_QueryObject = null;

    /**
     * Unit converter used to convert property values for display
     */
    private UnitConverter m_UnitConverter = null;

    /**
     * The property map
     */
    public PropertyMap propMap = null;

    /**
     * Holds the unit-converted datastore list from the last getLayout call that found a DATASTORE
     * entry. It is assigned before the grid is built, so it is set even if grid creation then
     * fails, and it stays null when no datastore data was collected.
     */
    public ArrayList<PropertyMap> storageList = null;

    /**
     * The general tab constructor.
     * 
     * @param szUnitOid
     *            the unit oid of the selected virtualization instance
     * @param locale
     *            an instance identifying the country-specific text
     * @exception VsiException
     *                if the query object can not be retrieved
     */
    public GeneralTab(String szUnitOid, Locale locale) throws VsiException
    {
        // The start trace is logged before any work, while the finish trace at the end is reached
        // only when a query object was found.
        Trace.logInfo(TRACE_CONTEXT, "Start GeneralTab");

        // Kept for the label lookups in getLayout and formatCPUUsageMessage; initialize receives
        // the locale directly instead.
        m_Locale = locale;

        // initialize the detail lists and table columns
        initialize(locale);

        // new Long parses the oid as a decimal long, so a null or non-numeric oid throws
        // NumberFormatException here, before the null check below.
        m_QueryObject = VirtualizationUtils.getVSIQueryObject(new Long(szUnitOid));

        // if can not retrieve the query object, throw VsiException
        if (m_QueryObject == null)
        {
            Trace.logInfo(TRACE_CONTEXT + "GeneralTab", "Could NOT retrieve query object");
            // Throwing here means no instance is returned without a query object, so getLayout
            // never runs against a null m_QueryObject.
            VsiException vsiException = new VsiException("Could NOT retrieve query object", 9);
            throw vsiException;
        }

        Trace.logInfo(TRACE_CONTEXT, "Finished GeneralTab");

    }

    /**
     * Initialize the fields for this tab.
     * 
     * @param locale -
     *            an instance identifying the country-specific text
     */
    private void initialize(Locale locale)
    {
        // initialize unit converter
        m_UnitConverter = new UnitConverter(locale);

        // initialize the General details details
        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.name.label",
                        locale)));

        // Each Detail pairs a property-map key with a localized label, and getDetailsPanel later
        // hands these vectors to FlexUtils.createDetails together with propMap, which holds the
        // values under the same keys. General rows pass 0 as the second argument, while the CPU
        // and memory usage resource rows pass 3.
        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.server.type.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_IP_ADDRESS.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.ipAddress.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.domain.label",
                        locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VERSION.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.version.label", locale)));

        // The HOST_HW_MODEL key carries the manufacturer label and HOST_HW_VENDOR the model label;
        // for object type 100, getLayout rotates the values under these keys before display.
        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.manufacturer.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.model.label",
                        locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.processors.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.processorType.label", locale)));

        // Hyperthreading and vMotion values arrive as boolean text and are replaced in getLayout
        // with localized active/inactive and yes/no strings before the panel is rendered.
        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.hyperthreading.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_NICS.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.nics.label",
                        locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.state.label",
                        locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_VMS.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.plugin.virtualMachines.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey(),
                0, "", VirtualizationUtils.getResourceValue(
                        "virtual.form.serverProps.general.vmotionEnabled.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_ISCSI_IQN.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.general.iqn.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_API_VERSION.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.Api.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_OS_NAME.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.hostOs.label", locale)));

        m_GeneralDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMM_AGENT.getKey(),
                0, "", VirtualizationUtils.getResourceValue("virtual.plugin.vmm.label", locale)));

        // initialize the resource details
        m_ResourceDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                3, "", VirtualizationUtils
                        .getResourceValue("virtual.plugin.cpuUsage.label", locale)));

        // The CPU usage, memory usage and free memory rows are the ones whose progress values
        // getLayout updates through updateDetailProgressBarValues; the total memory row passes 0
        // and gets no progress update.
        m_ResourceDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(),
                3, "", VirtualizationUtils
                        .getResourceValue("virtual.plugin.memoryUsage.label", locale)));

        m_ResourceDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(),
                3, "", VirtualizationUtils.getResourceValue("virtual.plugin.memoryFree.label", locale)));

        m_ResourceDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(),
                0, "", VirtualizationUtils
                        .getResourceValue("virtual.plugin.memoryTotal.label", locale)));

        // initialize the datastore columns
        m_DatastoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.datastore.label",
                locale)));
        // Each Column pairs a datastore map key with its localized header, and getLayout passes
        // this vector to FlexUtils.createDataGrid together with the DATASTORE list.
        m_DatastoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), VirtualizationUtils.getResourceValue(
                "virtual.plugin.capacity.label", locale)));
        m_DatastoreCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), VirtualizationUtils.getResourceValue(
                "virtual.plugin.free.label", locale)));

        // initialize the network columns
        m_NetworkCols.add(new Column(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), VirtualizationUtils.getResourceValue("virtual.plugin.network.label",
                locale)));
    }

    /**
     * This method will retrieve the data, and creates the layout for the General Tab
     * 
     * @return the layout xml element
     * @throws VsiException
     *             if the data collection fails
     */
    public Element getLayout() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getLayout", "Create General tab layout");
        // Panels built later in other documents are adopted into this one, so the returned element
        // keeps this document as its owner.
        Document doc = XmlHelper.createDocument("layout");
        Element elementLayout = doc.getDocumentElement();
        // m_szLayoutType is never reassigned, so this attribute is always divided.
        elementLayout.setAttribute("type", m_szLayoutType);

        // create the left panel from the query objects
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
        // Temporary property map for storing the collected properties
        PropertyMap tPropMap = new PropertyMap();
        try
        {
            // Retrieve the property maps
            propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
            // tPropMap is the source of the HOSTSYSTEM, DATASTORE and NETWORK lists read later in
            // this method; a VsiException from either fetch is traced and rethrown by the catch
            // below.
            tPropMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
            // Merge in the memory data, keeping the network list collected with the general data
            if ((m_QueryObject.getObjectType() == 100) || (m_QueryObject.getObjectType() == 101))
            {
                // The topic list is cleared so the second fetch asks for the memory topic alone
                // rather than repeating the general one.
                propTopic.clear();
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
                @SuppressWarnings("unchecked")
                ArrayList<PropertyMap> netList = (ArrayList<PropertyMap>) tPropMap.getProperty("NETWORK");
                tPropMap.mergePropertyMaps(VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic));
                tPropMap.setProperty("NETWORK", netList);
            }
        }
        catch (VsiException e)
        {
            Trace.logError(TRACE_CONTEXT, "Exception trying to collect data. Error :" + e.getMessage());
            // Rethrowing makes a collection failure fatal to the whole layout, unlike the
            // datastore and network grids below, whose errors are only traced.
            throw e;
        }


        // Collect the Host System Data
        @SuppressWarnings("unchecked")
        ArrayList<PropertyMap> tempList = (ArrayList<PropertyMap>) tPropMap
                .getProperty("HOSTSYSTEM");
        // Only the first host system map is used for both details panels; an empty HOSTSYSTEM list
        // throws IndexOutOfBoundsException here.
        propMap = tempList.get(0);

        // Calculate memory percentage values for hosts
        if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey())
                && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey())
                && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()))
        {

            // This block runs for any object type once free, used and total values are all
            // present. The type-100 fallback further down fills in free memory only when it is
            // absent, so at most one of the two sets the memory progress bars.
            Float freeMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString());
            Float totalMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString());
            Float usedMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey()).toString());
            // Free share of the total as a float percentage; for example, free 512 over total 2048
            // gives 25.0, and the used share below is computed the same way.
            Float percentage = (freeMem / totalMem) * 100;

            // The value passed is the truncated integer of the percentage with its sign dropped,
            // so 37.9 becomes 37 and -4.2 becomes 4; the same trailing 0 and 100 are passed at
            // every progress call in this method.
            VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), VirtualizationUtils
                            .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                            .parseInt(Math.abs(percentage.intValue()) + ""), 0, 100);

            percentage = (usedMem / totalMem) * 100;

            VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), VirtualizationUtils
                            .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                            .parseInt(Math.abs(percentage.intValue()) + ""), 0, 100);

        }

        /** set hyper thread status string Active or Inactive */
        if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()))
        {
            // Boolean.parseBoolean is true only for the text "true" in any letter case, so values
            // such as "1" or "yes" display as inactive. The boolean text is then overwritten in
            // propMap with the localized label.
            Boolean bactive = Boolean.parseBoolean(propMap.getProperty(
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()).toString());
            if (bactive)
            {
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.active",
                                m_Locale));
            }
            else
            {
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(),
                        VirtualizationUtils.getResourceValue(
                                "virtual.plugin.processor.hyperthread.inactive", m_Locale));
            }
        }

        if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey()))
        {
            // Same conversion for vMotion: "true" in any case shows the localized yes, and
            // anything else shows the localized no.
            Boolean benabled = Boolean.parseBoolean(propMap.getProperty(
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey()).toString());
            if (benabled)
            {
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.yes", m_Locale));
            }
            else
            {
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.no", m_Locale));
            }
        }

        // The type-100 branch has its own name, CPU and memory derivations. It and the 200 and 301
        // branches below are the only places the host map goes through convertPropertyMapUnits, so
        // other object types are rendered with their collected values unconverted.
        if (m_QueryObject.getObjectType() == 100)
        {
            // Swap vendor and model
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey()) && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey()))
            {
            // HOST_HW_MANUFACTURER serves as a temporary in a three-step rotation: with vendor A
            // and model B, it ends with vendor B, model A and manufacturer A. Since the general
            // rows show VENDOR under the model label and MODEL under the manufacturer label, the
            // model label then shows B and the manufacturer label A.
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MANUFACTURER.getKey(), propMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey()));
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VENDOR.getKey(), propMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey()));
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(), propMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MANUFACTURER.getKey()));
            }
            // Display Name
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey()))
            {
                // When HOST_NAME is present it replaces the DNS name, which is the key shown under
                // the general name label.
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey(), propMap
                        .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey()));
            }
            // CPU Usage percentage
            Float cpuPercentage = new Float(0.0);
            // cpuPercentage stays 0 unless cores, CPU MHz and used MHz are all present. In that
            // case the progress bar is left untouched, but the 0 still reaches the usage message
            // below.
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()) && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()) && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()))
            {
            int numCpu = Integer.parseInt(propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString());
            Float cputotal = Float.parseFloat(propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString());
            Float cpuusage = Float.parseFloat(propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString());

            // Used MHz over the total across all cores; for example, 3000 used on 4 cores of 2500
            // gives 300000 / 10000 = 30.0.
            cpuPercentage = (cpuusage * 100) / (numCpu * cputotal);

            VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                    VirtualizationUtils.getResourceValue("virtual.plugin.percentage.label", "%"),
                    Integer.parseInt(Math.abs(cpuPercentage.intValue()) + ""), 0, 100);
            }

            //calculate memory usage values
            Float usedMemGB = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey()).toString());
            // This fallback runs only when free memory was not collected. HOST_HW_MEM_USAGE_MB,
            // read just above without a containsKey check, stands in for used memory and replaces
            // the console value.
            if(!propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey())
                    && propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()))
            {

                Float totalMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString());

                // Reads the same usage value as usedMemGB; this copy is scaled to bytes here,
                // while usedMemGB is later divided by 1024 for the gigabyte text.
                Float usedMem = Float.parseFloat(propMap.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey()).toString());
                // The megabyte usage is multiplied by 1024 twice to match the byte-based total.
                // For example, 2048 becomes 2,147,483,648.
                usedMem = usedMem * 1024 * 1024;
                // With a total of 8,589,934,592 and usage 2048 scaled to 2,147,483,648, free is
                // 6,442,450,944, giving 75 for the free bar and 25 for the used bar.
                Float freeMem = totalMem - usedMem;
                // Both derived values are written back as Float.toString text, which uses
                // scientific notation for magnitudes of ten million or more, before
                // convertPropertyMapUnits formats the map.
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), freeMem.toString());
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), usedMem.toString());
                Float percentage = (freeMem / totalMem) * 100;

                VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), VirtualizationUtils
                                .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                                .parseInt(Math.abs(percentage.intValue()) + ""), 0, 100);

                percentage = (usedMem / totalMem) * 100;

                VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), VirtualizationUtils
                                .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                                .parseInt(Math.abs(percentage.intValue()) + ""), 0, 100);

            }

            // Properly format all property map values
            VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

            // Format CPU display message based on percentage, and the number of CPU cores
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                    formatCPUUsageMessage(cpuPercentage.intValue(), Integer.parseInt(propMap.getProperty(
                            VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString())));

            //Format memory usage values
            usedMemGB = usedMemGB/1024;
            // Runs after convertPropertyMapUnits, so this text replaces whatever the conversion
            // produced for the console memory row. "#.##" keeps at most two decimals and drops
            // trailing zeros, so a usage of 1536 shows 1.5 and 1000 shows 0.98.
            DecimalFormat format = new DecimalFormat("#.##");
            // The usage message set just above parses the cores value after unit conversion, so
            // that value must still read as a plain integer at that point.
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), format.format(usedMemGB)+ " " + VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", m_Locale));

        }

        // Calculate CPU Usage percentage from a usage fraction
        if (m_QueryObject.getObjectType() == 200)
        {
            // Here the collected usage is treated as a fraction and scaled by 100, so 0.42 becomes
            // 42.0; when the key is missing, the bar is still updated with 0.
            Float cpuUsage = new Float(0.0);
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()))
            {
                cpuUsage = Float.parseFloat(propMap.getProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString()) * 100;
            }

            // Unlike type 100, this branch and the 301 branch update the bar unconditionally and
            // count physical CPUs, not cores, in the usage message.
            VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), VirtualizationUtils
                            .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                            .parseInt(Math.abs(cpuUsage.intValue()) + ""), 0, 100);

            // Properly format all property map values
            VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

            // Format CPU display message based on percentage, and the number of physical CPUs
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                    formatCPUUsageMessage(cpuUsage.intValue(), Integer.parseInt(propMap.getProperty(
                            VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()).toString())));

        }

        // CPU Usage is already reported as a percentage
        if (m_QueryObject.getObjectType() == 301)
        {
            // The value is used as it is, so 42.7 shows as 42 both on the bar and in the message.
            Float cpuUsage = new Float(0.0);
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()))
            {
                cpuUsage = Float.parseFloat(propMap.getProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString());
            }

            VirtualizationUtils.updateDetailProgressBarValues(m_ResourceDetails,
                    VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), VirtualizationUtils
                            .getResourceValue("virtual.plugin.percentage.label", "%"), Integer
                            .parseInt(Math.abs(cpuUsage.intValue()) + ""), 0, 100);

            // Properly format all property map values
            VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

            // Format CPU display message based on percentage, and the number of physical CPUs
            propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                    formatCPUUsageMessage(cpuUsage.intValue(), Integer.parseInt(propMap.getProperty(
                            VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()).toString())));

        }



        // Create a new left panel
        Document docLP = XmlHelper.createDocument("leftpanel");
        // Each panel is built as the root of its own document and later adopted into the layout
        // document by appendElement.
        Element elementLP = docLP.getDocumentElement();

        Title titleGen = new Title(VirtualizationUtils.getResourceValue(
                "virtual.navnode.management.serverConfig.general.label", m_Locale),
                "disabled");
        // HOST_HW_UUID is passed as the id key for both details panels. A null result, when
        // propMap is null or rendering fails, is skipped by appendElement, so the panel is simply
        // left out.
        Element elementGeneral = getDetailsPanel(propMap, VSIConstantsInterface.KeyNamesEnum.HOST_HW_UUID.getKey(),
                m_GeneralDetails, titleGen);
        appendElement(docLP, elementLP, elementGeneral);

        // create the right panel from the query object
        // First create a right panel and append it to the layout element
        Document docRP = XmlHelper.createDocument("rightpanel");
        Element elementRP = docRP.getDocumentElement();

        Title titleRes = new Title(VirtualizationUtils.getResourceValue(
                "virtual.plugin.resources.label", m_Locale), "disabled");
        // The resource panel is rendered only after all progress updates above, so those updates
        // are in place before m_ResourceDetails is read.
        Element elementResource = getDetailsPanel(propMap, VSIConstantsInterface.KeyNamesEnum.HOST_HW_UUID.getKey(),
                m_ResourceDetails, titleRes);
        appendElement(docRP, elementRP, elementResource);

        // The datastore and network grids each catch any Exception on their own, so a failure in
        // one is traced and leaves the other grid and the rest of the layout intact.
        try
        {
            Trace.logInfo(TRACE_CONTEXT, "Processing datastore");

            String szDatastore = VirtualizationUtils.getResourceValue(
                    "virtual.navnode.management.serverConfig.hardware.storage.label", m_Locale);
            if (tPropMap.containsKey("DATASTORE"))
            {
                // The raw cast expects DATASTORE to hold PropertyMap entries; the list is
                // unit-converted before it is stored in storageList and rendered.
                ArrayList dsList = (ArrayList<PropertyMap>) tPropMap.getProperty("DATASTORE");
                VirtualizationUtils.convertPropertyMapUnits(dsList, m_UnitConverter);

                storageList = dsList;
                Element elementDS = FlexUtils.createDataGrid(dsList, szDatastore, "", m_DatastoreCols,
                        new Vector());
                appendElement(docRP, elementRP, elementDS);
            }
        }
        catch (Exception e)
        {
            // Only an info-level trace records the failure, so a missing datastore grid leaves no
            // error-level entry.
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
        }

        try
        {
            Trace.logInfo(TRACE_CONTEXT, "Processing network");

            String szNetwork = VirtualizationUtils.getResourceValue(
                    "virtual.deck.serverConfigNetworking.title", m_Locale);
            if (tPropMap.containsKey("NETWORK"))
            {
                // For object types 100 and 101, this is the list restored after the memory merge.
                ArrayList<PropertyMap> netList = (ArrayList<PropertyMap>) tPropMap.getProperty("NETWORK");
                VirtualizationUtils.convertPropertyMapUnits(netList, m_UnitConverter);
                Element elementNet = FlexUtils.createDataGrid(netList, szNetwork, "", m_NetworkCols,
                        new Vector());
                appendElement(docRP, elementRP, elementNet);
            }
        }
        catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Exception: " + e.getMessage());
        }

        // The left panel is appended before the right, which fixes their order in the layout;
        // appendElement adopts each root out of its own document.
        appendElement(doc, elementLayout, elementLP);
        appendElement(doc, elementLayout, elementRP);

        return (elementLayout);

    }

    /**
     * This method will append element if the element is not null, otherwise will skip it
     * 
     * @param doc
     *            the document that adopts the element
     * @param elementPanel
     *            the panel element to append to
     * @param element
     *            the element to append
     */
    private void appendElement(Document doc, Element elementPanel, Element element)
    {
        // Without adoptNode, appendChild throws a DOMException with WRONG_DOCUMENT_ERR when the
        // element belongs to another document, as the panel roots built in getLayout do. Adoption
        // also detaches the node from its former parent.
        if (element != null)
        {
            // allows cross-document element references
            doc.adoptNode(element);

            // add the element inside the panel
            elementPanel.appendChild(element);
        }
    }

    /**
     * This method populates the details panel with the property map, id name, details vector and the details panel title.
     *
     * @param propMap -
     *            the property map retrieved from VSI
     * @param szId -
     *            the id key for the details panel
     * @param details -
     *            the details vector
     * @param title -
     *            the title information (title text, bordered or not)
     * @return element - the element to be placed in the layout
     */
    public Element getDetailsPanel(PropertyMap propMap, String szId, Vector details, Title title)
    {
        // Returns null rather than throwing when propMap is null or FlexUtils.createDetails raises
        // an IOException, and the caller then skips the panel.
        Trace.logInfo(TRACE_CONTEXT + "getInfoPanel", "Create a general related info panel");
        Element element = null;

        try
        {
            if (propMap != null)
            {
                element = FlexUtils.createDetails(propMap, title, szId, details);
            }
        }
        catch (IOException ioe)
        {
            Trace.logInfo(TRACE_CONTEXT + "getInfoPanel", "Exception: " + ioe.getMessage());
        }

        return (element);
    }

    /**
     * Format CPU percentage and total cpu to include the name of the "processors" word
     *
     * @param percentage
     *            the usage percentage
     * @param totalCPUs
     *            the total number of processors
     * @return
     *            the formatted string
     */
    private String formatCPUUsageMessage(int percentage, int totalCPUs)
    {
        // For percentage 30 and four CPUs, the values become "30" and "4" followed by a space and
        // the localized processors label. getFormattedMessage receives them as the first and
        // second replacement values for the localized percentageOf template.
        String[] valuesToReplace = new String[2];
        valuesToReplace[0] = percentage + "";
        valuesToReplace[1] = totalCPUs + " " + VirtualizationUtils.getResourceValue("virtual.plugin.processors.label",
                                                                                m_Locale);
        return VirtualizationUtils.getFormattedMessage(VirtualizationUtils.getResourceValue(
                                                            "virtual.plugin.percentageOf.label",
                                                            m_Locale), valuesToReplace);
    }
}
