/*
 * Fills the virtual machine cards of a deck form from collected property maps, and exports a
 * device key file. populateCard reads the card id, picks one collection topic, and fetches a
 * property map for it. It then passes the map to one of three private populators, which write
 * display strings and option-list rows into the card's FormData. Each populator empties the nested
 * maps it reads, and populateCard then empties the top map, so collected data is consumed once.
 * executeExportDLSKey writes the key through VirtualizationUtils and reports either an error page
 * or the resulting file name on the deck form.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * getControllerData, getPropertyMap and the m_dsview field are not declared here, so they come
 * from VirtualDeckController; every method below depends on that superclass state.
 */
public class VirtualVMDeckController extends VirtualDeckController
{
    /**
     * Each trace call appends the method name straight onto this prefix with no separator.
     */
    private static final String TRACE_CONTEXT = "VirtualPlugin."
            + "VirtualServerSettingsDeckController";

    public VirtualVMDeckController()
    {

    }

    /**
     * Populates the virtual machine card selected by the card id
     */
    public void populateCard()
    {
        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String cardId = cd.getCardId();
        PropertyMap propMap = null;
        // A fresh one-element topic list is built per call, so topics never carry over from an
        // earlier card request.
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();

        try {

            // Card ids are matched case-insensitively. An id matching none of the three cards
            // leaves propMap null and the form untouched. A null card id throws inside the try and
            // so ends in the error page below.
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VM_SUMMARY.getCardId())) {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_SUMMARY);
                propMap = getPropertyMap(propTopic);
                // The populator is only called when the fetched map has content; otherwise the
                // card stays blank with no error.
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateVMSummary(fd, propMap);
                }
            } else if (cardId
                    .equalsIgnoreCase(VirtualizationConstants.CardEnum.VM_GUEST_DISK_INFO
                            .getCardId())) {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DISK);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateVMGuestDiskInfo(fd, propMap);
                }
            } else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VM_DATASTORE
                    .getCardId())) {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_DATASTORE);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateVMDatastore(fd, propMap);
                }
            }

            // This clears the top-level map after the populator has already emptied each nested
            // entry it used. It runs only when something was fetched.
            if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                propMap.emptyPropertyMap();
            }

        } catch (Exception ex) {
            // Any exception from fetching or populating lands here, including cast or index errors
            // from the populators. It is logged with the card id and turned into a generic error
            // page carrying the exception message.
            Trace.logError(TRACE_CONTEXT + "populateCard()",
                    "CardId: " + cardId + " Error Message: " + ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(cd, null,
                    "virtual.plugin.error.general.label", cardId, ex.getMessage());
        }
    }

    /**
     * Populates the form with values available in the property map
     *
     * @param deckFd
     * FormData
     * @param propMap
     * PropertyMap
     *
     */
    private void populateVMSummary(FormData deckFd, PropertyMap propMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "populateHostedVMs", " Hosted Virtual Machines");
        String szValue = null;
        PropertyMap tempMap = null;
        ArrayList tempList = null;

        // VIRTUALMACHINE maps to a list of property maps, and only its first element is read. An
        // empty list makes get(0) throw, which populateCard turns into the error page.
        if (propMap.containsKey("VIRTUALMACHINE")) {
            tempList = (ArrayList) propMap
                    .getProperty("VIRTUALMACHINE");

            // VM summary
            Locale locale = new Locale("en", "US");
            tempMap = (PropertyMap) tempList.get(0);
            // Every value here is cast to String, except the two Calendar times. A value of
            // another type throws ClassCastException, which populateCard catches.
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS
                    .getKey());
            deckFd.setPropertyValue("guestOS",
                    szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey());
            deckFd.setPropertyValue("guestOSStatus",
                    VirtualizationUtils.getVMOSStatus(szValue));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey());
            // The vCPU label is appended with a space whatever the value is, unlike the memory and
            // usage fields, which skip the unit for an empty value.
            deckFd.setPropertyValue("cpu", szValue + " "
                    + VirtualizationUtils.getResourceValue("virtual.plugin.cpu.vCPU"));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey());
            // The unit comes from a resource and is added with no space, so a value of 4096
            // becomes 4096 followed directly by the MB resource text. An empty value stays empty.
            szValue = szValue
                    + (VirtualizationUtils.isStringEmpty(szValue) ? "" : VirtualizationUtils
                            .getResourceValue("virtual.plugin.memory.unit.mb"));
            deckFd.setPropertyValue("memory", szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey());
            // The capacity is stored in kilobytes and formatted by the helper using the en-US
            // locale above.
            deckFd.setPropertyValue(
                    "virtualDiskSize",
                    VirtualizationUtils.convertToMemoryUnit(szValue, 0, true, locale));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_TOOLS.getKey());
            deckFd.setPropertyValue("vmWareTool",
                    VirtualizationUtils.getVMwareToolStatus(szValue));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_TOOLS_VERSION.getKey());
            deckFd.setPropertyValue(
                    "vmWareToolsVersion", szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey());
            deckFd.setPropertyValue("ipAddress",
                    szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_DNS_NAME.getKey());
            deckFd.setPropertyValue("dnsName", szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey());
            deckFd.setPropertyValue("state",
                    VirtualizationUtils.getVMPowerStatus(szValue));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey());
            deckFd.setPropertyValue("host", szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_ACTIVE_MKS.getKey());
            deckFd.setPropertyValue("activeMKSConn",
                    szValue);

            // The times are stored as Calendar objects, not strings. They are formatted with the
            // locales reported by the add-on context's client info.
            Calendar dateTime = (Calendar) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey());
            deckFd.setPropertyValue(
                    "bootTime",
                    VirtualizationUtils.getDateTime(dateTime,
                            NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext()
                            .getClientInfo().getLocales()));

            dateTime = (Calendar) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey());
            deckFd.setPropertyValue(
                    "suspendTime",
                    VirtualizationUtils.getDateTime(dateTime,
                            NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext()
                            .getClientInfo().getLocales()));

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_ACTIVE_TASKS.getKey());
            deckFd.setPropertyValue("activeTasks",
                    szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey());
            // The unit is a literal here, not a resource. For example, 2400 becomes "2400 MHz",
            // and an empty value gets no suffix.
            szValue = szValue + (VirtualizationUtils.isStringEmpty(szValue) ? "" : " MHz");
            deckFd.setPropertyValue("cpuUsage",
                    szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey());
            // The same pattern applies with a literal " MB", so 512 becomes "512 MB".
            szValue = szValue + (VirtualizationUtils.isStringEmpty(szValue) ? "" : " MB");
            deckFd.setPropertyValue("hostMemoryUsage",
                    szValue);

            szValue = (String) tempMap
                    .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey());
            szValue = szValue + (VirtualizationUtils.isStringEmpty(szValue) ? "" : " MB");
            deckFd.setPropertyValue("guestMemoryUsage",
                    szValue);

            // This empties the single VM entry once all of its fields have been copied to the
            // form.
            tempMap.emptyPropertyMap();

        } else {
            // A missing VM entry is only logged. The network section below still runs on the same
            // map.
            Trace.logInfo(
                    TRACE_CONTEXT + "populateVMSummary",
                    "Virtual Machine summary information is missing in the property map.");
        }

        // Network connectivity

        if (propMap.containsKey("NETWORK")) {
            // NETWORK holds one property map per network connected to the VM.
            tempList = (ArrayList) propMap
                    .getProperty("NETWORK");

            // Rows are keyed by list position as a string, and each value is a one-element list
            // holding the network name. Skipped entries leave gaps; for example, entries 0 and 2
            // filled with 1 empty give keys "0" and "2".
            Map networkMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {

                tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {

                    List networkList = new ArrayList();

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NETWORK_NAME
                                    .getKey());
                    networkList.add(szValue);
                    networkMap.put(iCount + "", networkList);

                    tempMap.emptyPropertyMap();

                } else {
                    Trace.logInfo(
                            TRACE_CONTEXT + "populateVMSummary",
                            "VM Summary -> Network list information is missing at position "
                                    + iCount);
                }
            }

            // Rows are merged into the NETWORK_LIST options only when at least one was built.
            // putAll adds to any options already there and replaces rows with the same position
            // key.
            if (!VirtualizationUtils.isMapEmpty(networkMap)) {
                deckFd.getPropertyOptionsMap(
                        VirtualizationConstants.FormPropEnum.NETWORK_LIST.getId()).putAll(
                                networkMap);
            }
        } else {
            Trace.logInfo(TRACE_CONTEXT + "populateVMSummary",
                    "Virtual Machine summary network information is missing in the property map.");
        }
    }

    /**
     * Populates data store information for VM
     *
     * @param deckFd
     * FormData
     * @param propMap
     * PropertyMap
     */
    private void populateVMDatastore(FormData deckFd,
            PropertyMap propMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "populateVMDatastore", "Virtual Machine datastore");
        String szValue = null;

        // Unlike the other two populators, a missing DATASTORE key has no else branch, so it
        // leaves the card empty without a log entry.
        if (propMap.containsKey("DATASTORE")) {
            ArrayList tempList = (ArrayList) propMap
                    .getProperty("DATASTORE");

            // Each row is keyed by position and holds three values in order: the name, then the
            // capacity and free space converted from bytes for display.
            Map datastoreMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {

                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    List datastoreList = new ArrayList();

                    // A new en-US locale is created for every row; both size conversions in the
                    // row use it.
                    Locale locale = new Locale("en", "US");

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_NAME
                                    .getKey());
                    datastoreList.add(szValue);

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY
                                    .getKey());
                    datastoreList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true,
                            locale));

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY
                                    .getKey());
                    datastoreList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true,
                            locale));

                    // The string position key keeps each row aligned with its index in the source
                    // list, even when earlier entries were skipped.
                    datastoreMap.put(iCount + "", datastoreList);

                    // The entry is emptied only after its three values are copied, so a failed
                    // conversion leaves it intact as the exception propagates.
                    tempMap.emptyPropertyMap();

                } else {
                    Trace.logInfo(TRACE_CONTEXT + "populateVMDatastore",
                            "Datastore information is missing at position" + iCount);
                }
            }

            // Rows go into the DATASTORE_LIST options only when at least one datastore had data.
            // Existing rows with the same position key are replaced.
            if (!VirtualizationUtils.isMapEmpty(datastoreMap)) {
                deckFd.getPropertyOptionsMap(
                        VirtualizationConstants.FormPropEnum.DATASTORE_LIST.getId()).putAll(
                                datastoreMap);
            }

        }

    }

    /**
     * Populates guest disk information for VM
     *
     * @param deckFd
     * FormData
     * @param propMap
     * PropertyMap
     */
    private void populateVMGuestDiskInfo(FormData deckFd,
            PropertyMap propMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "populateVMGuestDiskInfo",
                "Virtual Machine Guest Disk Details");
        String szValue = null;

        // The key contains a space, so it must match exactly as written for any disk row to be
        // built.
        if (propMap.containsKey("VM DISKS")) {
            ArrayList tempList = (ArrayList) propMap
                    .getProperty("VM DISKS");

            Map diskMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {

                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    // Each row holds the guest disk path, its capacity and its free space in that
                    // order, with both sizes converted from bytes using the en-US locale.
                    List diskList = new ArrayList();

                    Locale locale = new Locale("en", "US");

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey());
                    diskList.add(szValue);

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY
                                    .getKey());
                    diskList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                    szValue = (String) tempMap
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY
                                    .getKey());
                    diskList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                    diskMap.put(iCount + "", diskList);

                    tempMap.emptyPropertyMap();

                } else {
                    Trace.logInfo(TRACE_CONTEXT + "populateVMGuestDiskInfo",
                            "VM Guest Disk information is missing at position" + iCount);
                }
            }

            if (!VirtualizationUtils.isMapEmpty(diskMap)) {
                // This option map is addressed by a literal id rather than a FormPropEnum entry,
                // unlike the network and datastore lists.
                deckFd.getPropertyOptionsMap(
                        "guestDiskInfoList").putAll(
                                diskMap);
            }

        } else {
            Trace.logInfo(TRACE_CONTEXT + "populateVMGuestDiskInfo",
                    "No VM Guest Disk information available.");
        }
    }

    /**
     * executeExportDLSKey method to export dls key
     */
    public void executeExportDLSKey()
    {

        Trace.logInfo(TRACE_CONTEXT + "exportDLSKey", "Export dls key for unit.");

        ControllerData cd = getControllerData();
        // The target entity map describes the unit whose key is exported. Its AvctName entry is
        // read again for the final log line.
        Map unitMap = cd.getTargetEntityMap();

        // The result is written to the deck form, not the card form that populateCard fills.
        FormData fd = cd.getDeckForm();
        // An empty returned name signals failure. There is no try here, so a null return or an
        // exception from the helper propagates to the caller instead of producing an error page.
        String filename = VirtualizationUtils.writeDeviceSSHKey(unitMap, m_dsview);

        if (filename.length() < 1) {
            VirtualDiscoverHelper.createErrorPage(cd, null,
                    "virtual.plugin.datalogging.exportDls.error", cd.getCardId(),
                    "Failed to export DLS data.");
        } else {
            // The notice text comes from a resource, with a default if it is missing. A space and
            // the file name are appended to it.
            fd.setPropertyValue(
                    "exportResult",
                    VirtualizationUtils.getResourceValue(
                            "virtual.plugin.datalogging.exportDls.notice",
                            "DLS data exported to file: ")
                            + " " + filename);
        }

        // This runs after both success and failure. It logs the unit's AvctName, or an empty
        // string when that entry is absent.
        Trace.logInfo(TRACE_CONTEXT + "exportDLSKey", "Exported dls key for unit "
                + (unitMap.get("AvctName") != null ? unitMap
                        .get(
                                "AvctName").toString() : ""));
    }

}
