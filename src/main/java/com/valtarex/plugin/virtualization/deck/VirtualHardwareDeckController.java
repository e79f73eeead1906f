/*
 * Fills the hardware cards of a virtualization host deck with data collected from the host.
 * populateCard reads the card id from the controller data and picks the one collection topic that
 * card needs. It fetches a PropertyMap for that topic through the inherited getPropertyMap and
 * hands the result to a private method, which copies values onto the card's FormData. Scalar cards
 * set single form properties from the first HOSTSYSTEM entry, while list cards turn each non-empty
 * entry of a named list into a row of strings placed in a form options map. The three vSwitch
 * drill cards first load the vSwitch name into the inherited m_queryObject, and only then fetch.
 * Entry maps and the fetched map are emptied once copied, and an exception raised while fetching
 * or populating ends in an error page.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants.FormPropEnum;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for populating the deck tabs with values obtained
 * from the host server
 */
public class VirtualHardwareDeckController extends VirtualDeckController {
    /**
     * Prefix for every trace call in this class; each call appends its own method name, as in the
     * prefix followed by populateCard.
     */
    private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualHardwareDeckController::";

/*-------------------------------------------------------------------------*\
 *                    Public Methods
\*-------------------------------------------------------------------------*/
    /**
     * Called when the card needs to be populated
     */
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
        // The controller data supplies both the form to fill and the card id that chooses which
        // branch below runs.
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String cardId = cd.getCardId();
        // Stays null when the card id matches no branch, and then no populate method is called for
        // the card.
        PropertyMap propMap = null;
        // Each branch adds exactly one topic, so every fetch below asks for a single collection
        // topic.
        ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();

        try {
            // Card ids are compared ignoring case, so an id that differs only in letter case still
            // selects its card.
            if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_PROPS_GENERAL.getCardId())) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_GENERAL);
                propMap = getPropertyMap(propTopic);
                // A populate method runs only when the fetch returned data; an empty result leaves
                // the form as it was. The other branches follow the same rule.
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostGeneral(fd, propMap);
                }
            } else if (cardId.
                equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_PROCESSORS.getCardId())) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_PROCESSORS);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostProcessors(fd, propMap);
                }
            } else if (cardId.
                equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_MEMORY.getCardId())) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_MEMORY);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostMemory(fd, propMap);
                }
            } else if (cardId.
                equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_STORAGE.getCardId())) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostStorage(fd, propMap);
                }
            } else if (cardId.
                equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_NETWORKING.getCardId())) {
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_NETWORKING);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostNetworking(fd, propMap);
                }
            } else if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.VSWITCH_DRILL_VSWITCH_PORT_GROUPS.getCardId())) {
                // For this drill, the target resource holds the vSwitch name.
                String value = (String) cd.getTargetResourceList().get(0);

                // The vSwitch name comes from the first target resource only. An empty target list
                // makes get(0) throw, and the catch below turns that into the error page.
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_VSWITCH_INFO);

                // The VS name needs to be set back into the object.
                PropertyMap tempMap = new PropertyMap();
                tempMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), value);
                // The name is set on the inherited query object before getPropertyMap runs, so the
                // vSwitch topic is fetched with this name in place. A fresh map is built on each
                // call.
                m_queryObject.setPropertyMap(tempMap);
                
                // Get hardware info for vSwitch
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    // The port group rows come from the same vSwitch topic as the adapter and
                    // virtual machine drills. Each drill reads a different list key from the
                    // result.
                    populateHostDrillNetworkingPortGroups(fd, propMap);
                }
            } else if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.VSWITCH_DRILL_VSWITCH_ADAPTERS.getCardId())) {
                // For this drill, the target resource holds the vSwitch name.
                String value = (String) cd.getTargetResourceList().get(0);

                // Same setup as the port group drill: first target resource, name set on the query
                // object, then the fetch. Only the populate method differs.
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_VSWITCH_INFO);

                // The VS name needs to be set back into the object.
                PropertyMap tempMap = new PropertyMap();
                tempMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), value);
                m_queryObject.setPropertyMap(tempMap);
                
                // Get hardware info for vSwitch
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostDrillNetworkingAdapters(fd, propMap);
                }
            } else if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.VSWITCH_DRILL_VSWITCH_VIRTUAL_MACHINES.getCardId())) {
                // For this drill, the target resource holds the vSwitch name.
                String value = (String) cd.getTargetResourceList().get(0);

                // Same setup again for the virtual machine drill. The name must be on the query
                // object before the fetch, as in the other two drills.
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_VSWITCH_INFO);

                // The VS name needs to be set back into the object.
                PropertyMap tempMap = new PropertyMap();
                tempMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), value);
                m_queryObject.setPropertyMap(tempMap);
                
                // Get hardware info for vSwitch
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostDrillNetworkingPortGroupVMs(fd, propMap);
                }
            } else if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_STORAGE_ADAPTERS.getCardId())) {
                // The storage adapter card uses its own topic; its rows go into an options map
                // that is not cleared before filling.
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_STORAGE_ADAPTERS);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostStorageAdapters(fd, propMap);
                }
            } else if (cardId
                .equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_NETWORK_ADAPTERS.getCardId())) {
                // The network adapter card fetches its own topic, although its list key matches
                // the one read by the vSwitch adapter drill.
                propTopic.add(CollectionTopicsEnum.TOPIC_HARDWARE_NETWORK_ADAPTERS);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateHostNetworkAdapters(fd, propMap);
                }
            }

            // Once its values are on the form, the collected map is emptied.
            if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                // Each populate method has already emptied the entry maps it read. This call
                // empties the outer fetched map that held those entry lists.
                propMap.emptyPropertyMap();
            }
        } catch (Exception ex) {
            // Any exception raised in the branches, such as a failed cast, a number that will not
            // parse or a get(0) on an empty list, is logged here with the card id and message.
            Trace.logError(TRACE_CONTEXT + "populateCard()", "CardId: " + cardId + " Error Message: " + ex.getMessage());
            // An error page is built from the controller data with a general error label, the card
            // id and the exception message. Form values set before the failure are not undone
            // here.
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", cardId, ex.getMessage());
        }
    }

/*-------------------------------------------------------------------------*\
** Private Methods
\*-------------------------------------------------------------------------*/
    /**
     * This method populates the form data for the hardware general card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostGeneral(FormData deckFd, PropertyMap propMap) {
        // The value strings are reused for every field: each value is read, converted if needed
        // and written before the next read overwrites it.
        String szValue = null;
        String szTemp1 = null;
        ArrayList tempList = null;
        PropertyMap tempMap = null;
        
        // Fill out "General" section
        if(propMap.containsKey("HOSTSYSTEM")) {
            // Only the first HOSTSYSTEM entry is read. An empty list makes get(0) throw, which
            // populateCard catches.
            tempList = (ArrayList)propMap.getProperty("HOSTSYSTEM");
            tempMap = (PropertyMap)tempList.get(0);

            // Extract the property value and set the same to the property list
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey());
            deckFd.setPropertyValue(FormPropEnum.NAME.getId(), szValue);
            
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey());
            deckFd.setPropertyValue(FormPropEnum.IPADDRESS.getId(), szValue);
            
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VERSION.getKey());
            deckFd.setPropertyValue(FormPropEnum.VERSION.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_MODEL.getKey());
            deckFd.setPropertyValue(FormPropEnum.MODEL.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VENDOR.getKey());
            deckFd.setPropertyValue(FormPropEnum.MANUFACTURER.getId(), szValue);

            szTemp1 = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey());
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
            // The processor text joins the core count, the cpu label, an X and the converted
            // speed. For a core count of 8 it reads 8, the label, X and whatever
            // convertToProcessorUnit returns for the speed value.
            szValue = szTemp1 + " " + VirtualizationUtils.getResourceValue("virtual.plugin.cpu.label") +
                      " X " + VirtualizationUtils.convertToProcessorUnit(szValue, true);
            deckFd.setPropertyValue(FormPropEnum.PROCESSORS.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey());
            deckFd.setPropertyValue(FormPropEnum.PROCESSOR_TYPE.getId(), szValue);

            // parseBoolean gives true only for the text true in any letter case. A missing or
            // other value shows the inactive label.
            Boolean bValue = Boolean.parseBoolean((String) tempMap.getProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()));

            if (bValue) {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.active");
            } else {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.inactive");
            }
            deckFd.setPropertyValue(FormPropEnum.HYPERTHREADING.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey());
            deckFd.setPropertyValue(FormPropEnum.NO_OF_NICS.getId(), szValue);
            
            // If host is in maintenance mode, append that to the state
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey());
            // The raw connection state becomes display text through getESXState before any
            // maintenance suffix is added.
            String szMaintMode = (String) tempMap.getProperty(KeyNamesEnum.HOST_IN_MAINTENANCE_MODE.getKey());
            szValue = VirtualizationUtils.getESXState(szValue);
            // The suffix is added only when the maintenance flag parses true. A state shown as
            // Connected then becomes Connected followed by the maintenance label in parentheses.
            if (Boolean.parseBoolean(szMaintMode)) {
                szValue += " (" +
                           VirtualizationUtils.getResourceValue("virtual.plugin.esx.maintenanceMode.label") +            
                           ")";
            }
            deckFd.setPropertyValue(FormPropEnum.STATE.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey());
            deckFd.setPropertyValue(FormPropEnum.NO_OF_VMS.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VMOTION_ENABLED.getKey());
            // The vMotion flag is shown with the yes and no resource labels rather than as raw
            // text; anything other than true shows no.
            if (Boolean.parseBoolean(szValue)) {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.expandable.yes");
            } else {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.expandable.no");
            }
            deckFd.setPropertyValue(FormPropEnum.VMOTION_ENABLED.getId(), szValue);

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey());
            deckFd.setPropertyValue(FormPropEnum.DATASTORES.getId(), szValue);

            // Empty property map
            tempMap.emptyPropertyMap();
        }
        else {
            // A missing HOSTSYSTEM key only logs an error, and the network list section below
            // still runs.
            Trace.logError(TRACE_CONTEXT + "populateHostGeneral", "Host General key not found in property map.");
        }
        
        // Fill out "Network List" section
        if(propMap.containsKey("NETWORK")) {
            tempList = (ArrayList)propMap.getProperty("NETWORK");
            List netList = null;
            Map netMap = new HashMap();

            // Row keys are list indices as text, taken before empty entries are skipped, so
            // skipped entries leave gaps. With entries empty, A and B, the keys are 1 and 2.
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                tempMap = (PropertyMap) tempList.get(iCount);

                if (VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                // Each network row holds a single column, the network name.
                netList = new ArrayList();

                // Extract the property value and set the same to the property list
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey());
                netList.add(szValue);

                netMap.put(Integer.toString(iCount), netList);

                // Each entry map is emptied as soon as its row is built.
                tempMap.emptyPropertyMap();
            }

            // The form's options map is emptied first, so no row of another card is kept.
            deckFd.getPropertyOptionsMap(FormPropEnum.NETWORK_LIST.getId()).clear();
            // When every entry was empty, nothing is added and the list stays cleared.
            if (!VirtualizationUtils.isMapEmpty(netMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.NETWORK_LIST.getId()).putAll(netMap);
            }
        }
        else {
            // A missing NETWORK key only logs an error, and any HOSTSYSTEM values set above remain
            // on the form.
            Trace.logError(TRACE_CONTEXT + "populateHostGeneral", "Host networking key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware processors card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostProcessors(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        // Fill out "Processor" section
        if(propMap.containsKey("HOSTSYSTEM")) {
            ArrayList tempList = (ArrayList)propMap.getProperty("HOSTSYSTEM");
            // Only the first HOSTSYSTEM entry is read, as on the general card; an empty list
            // throws into populateCard's catch.
            PropertyMap tempMap = (PropertyMap)tempList.get(0);

            // Extract the property value and set the same to the property list
            // Processor Model
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey());
            deckFd.setPropertyValue(FormPropEnum.MODEL.getId(), szValue);

            // Processor Speed
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
            // The raw speed goes through convertToProcessorUnit, the same conversion the general
            // card uses inside its processor text.
            szValue = VirtualizationUtils.convertToProcessorUnit(szValue, true);
            deckFd.setPropertyValue(FormPropEnum.PROCESSOR_SPEED.getId(), szValue);

            // Total cores and physical processors
            long lTemp = Long.parseLong((String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()));
            // Both counts must be numeric text. Long.parseLong throws NumberFormatException on a
            // missing or non-numeric value, and that exception reaches populateCard's catch.
            long lTemp1 = Long.parseLong((String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()));

            // Physical Processors
            szValue = lTemp1 + "";
            deckFd.setPropertyValue(FormPropEnum.PHYSICAL_PROCESSORS.getId(), szValue);
            
            // Cores per processor
            szValue = (lTemp / lTemp1) + "";
            // Cores per processor uses integer division: 12 cores over 2 processors gives 6, 6
            // over 4 gives 1 with the remainder dropped, and 0 processors throws
            // ArithmeticException.
            deckFd.setPropertyValue(FormPropEnum.PCS.getId(), szValue);

            Boolean bValue = Boolean.parseBoolean((String) tempMap.getProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey()));

            // If Htt is Active 
            szValue = "(";
            // The parenthetical active state is built first. It uses the notActive label, which is
            // a different resource key from the inactive label on the general card.
            if (bValue) {
                szValue += VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.active");
            } else {
                szValue += VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthread.notActive");
            }
            szValue += ")";
            
            // If Htt is enabled
            bValue = Boolean.parseBoolean((String) tempMap.getProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey()));
            // The enabled or disabled label is prefixed to the parenthetical, giving the enabled
            // label followed by the active label in parentheses when both flags are true.
            if (bValue) {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthreading.enabled") + szValue;
            } else {
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.processor.hyperthreading.disabled") + szValue;
            }
            deckFd.setPropertyValue(FormPropEnum.HYPERTHREADING.getId(), szValue);

            // Logical Processors
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey());
            // Logical processors, system model and manufacturer are copied as raw text without
            // conversion.
            deckFd.setPropertyValue(FormPropEnum.LOGICAL_PROCESSORS.getId(), szValue);

            // Model
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_MODEL.getKey());
            deckFd.setPropertyValue(FormPropEnum.SYS_MODEL.getId(), szValue);

            // Manufacturer
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_VENDOR.getKey());
            deckFd.setPropertyValue(FormPropEnum.SYS_MANUFACTURER.getId(), szValue);

            // Empty property map
            tempMap.emptyPropertyMap();
        }
        else {
            // A missing HOSTSYSTEM key only logs an error, and every processor field keeps its
            // earlier form value.
            Trace.logError(TRACE_CONTEXT + "populateHostProcessors", "Host processors key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware memory card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostMemory(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        if (propMap.containsKey("HOSTSYSTEM")) {
            // Memory values are formatted with a fixed en-US locale, not with the user's locale.
            Locale locale = new Locale("en", "US");

            ArrayList tempList = (ArrayList) propMap.getProperty("HOSTSYSTEM");
            PropertyMap tempMap = (PropertyMap) tempList.get(0);

            // Extract the property value and set the same to the property list
            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey());
            // The total and console memory values use the convertToMemoryUnit overload that takes
            // only the value, a flag and the locale.
            deckFd.setPropertyValue(FormPropEnum.MEMORY_TOTAL.getId(), VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));


            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey());
            // The allocation limit is read from a different key family and uses the overload with
            // the extra argument 1, unlike the other two values.
            deckFd.setPropertyValue(FormPropEnum.VIRTUALMACHINES.getId(), VirtualizationUtils.convertToMemoryUnit(szValue, 1, true, locale));

            szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey());
            deckFd.setPropertyValue(FormPropEnum.SYS_CONSOLE.getId(), VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

            // Empty property map
            tempMap.emptyPropertyMap();
        }
        else {
            // A missing HOSTSYSTEM key only logs an error, leaving the memory fields unchanged.
            Trace.logError(TRACE_CONTEXT + "populateHostMemory", "Host memory key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware storage card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostStorage(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        if(propMap.containsKey("DATASTORE")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("DATASTORE");

            // Rows are keyed by list index as text and hold five columns: name, device, capacity,
            // free space and type.
            Map storageMap = new HashMap();

            for(int iCount=0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if(VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List storageList = new ArrayList();

                // A new en-US locale is created for each row and used by both size columns.
                Locale locale = new Locale("en", "US");

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey());
                storageList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey());
                storageList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey());
                // Capacity and free space are stored as converted display text, not as raw
                // numbers.
                storageList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey());
                storageList.add(VirtualizationUtils.convertToMemoryUnit(szValue, true, locale));

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey());
                storageList.add(szValue);

                storageMap.put(iCount + "", storageList);

                tempMap.emptyPropertyMap();
            }

            // Unlike the network lists, this options map is not cleared first. putAll adds these
            // rows and replaces only rows with the same index key.
            if (!VirtualizationUtils.isMapEmpty(storageMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.STORAGE_LIST.getId()).putAll(storageMap);
            }
        }
        else {
            // A missing DATASTORE key only logs an error, and the storage list is left untouched.
            Trace.logError(TRACE_CONTEXT + "populateHostStorage", "Host storage key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware networking card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostNetworking(FormData deckFd, PropertyMap propMap) {
        String szValue = null;
        String szTemp1 = null;

        if(propMap.containsKey("NETWORKING")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("NETWORKING");

            // Keyed by vSwitch name
            Map networkingMap = new HashMap();

            // Rows are keyed by vSwitch name, not by index, so two entries with the same name
            // leave only the later row.
            for(int iCount=0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if(VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List networkingList = new ArrayList();

                // vSwitch Name
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey());
                // The name is kept in szTemp1 because szValue is overwritten by the later columns
                // before the row is stored under that name.
                szTemp1 = szValue;
                networkingList.add(szValue);

                // Port Group
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_PORT_GROUPS.getKey());
                networkingList.add(szValue);

                // Ports
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_PORTS.getKey());
                networkingList.add(szValue);

                // Associated Physical Adapters
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_PHY_ADAPTERS.getKey());
                // Rows hold four columns: vSwitch name, port groups, ports and associated physical
                // adapters, all as raw text.
                networkingList.add(szValue);

                networkingMap.put(szTemp1, networkingList);

                tempMap.emptyPropertyMap();
            }

            // NETWORK_LIST is the form property the general card uses for its network names too,
            // so it is emptied first.
            deckFd.getPropertyOptionsMap(FormPropEnum.NETWORK_LIST.getId()).clear();
            // These rows go into the same NETWORK_LIST options map that the general card fills
            // with single-column network rows.
            if (!VirtualizationUtils.isMapEmpty(networkingMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.NETWORK_LIST.getId()).putAll(networkingMap);
            }
        }
        else {
            // A missing NETWORKING key only logs an error, and the list is not cleared in that
            // case.
            Trace.logError(TRACE_CONTEXT + "populateHostNetworking", "Host networking key not found in property map.");
        }
    }

    /**
     * This method populates the form data when we drill into the
     * "port group" under "networking" section.
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    @SuppressWarnings("unchecked")
    private void populateHostDrillNetworkingPortGroups(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        // The port group list comes under the PORT GROUPS key of the vSwitch topic fetch made with
        // the drilled vSwitch name.
        if (propMap.containsKey("PORT GROUPS")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("PORT GROUPS");

            Map pgMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if (VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List pgList = new ArrayList();

                // Port Group Name
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey());
                pgList.add(szValue);

                // Port Group VLAN ID
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PORTGROUP_VLAND.getKey());
                pgList.add(szValue);

                // Rows are keyed by list index as text and hold the port group name and its VLAN
                // id.
                pgMap.put(iCount + "", pgList);

                tempMap.emptyPropertyMap();
            }

            // PORT_LIST is cleared before filling, so an empty result shows an empty table rather
            // than rows from an earlier drill.
            deckFd.getPropertyOptionsMap(FormPropEnum.PORT_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(pgMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.PORT_LIST.getId()).putAll(pgMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateHostDrillNetworkingPortGroups", "Port group key not found in property map.");
        }
    }

    /**
     * This method populates the form data when we drill into the
     * "adapter" under "networking" section.
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    @SuppressWarnings("unchecked")
    private void populateHostDrillNetworkingAdapters(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        // The adapter list comes under the NETWORK ADAPTERS key. This drill builds three columns:
        // device, speed and networks.
        if (propMap.containsKey("NETWORK ADAPTERS")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("NETWORK ADAPTERS");

            Map adapterMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if (VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List adapterList = new ArrayList();

                // Physical Network Adapter
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey());
                adapterList.add(szValue);

                // Speed
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey());
                adapterList.add(szValue);

                // Networks
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey());
                adapterList.add(szValue);

                adapterMap.put(iCount + "", adapterList);

                tempMap.emptyPropertyMap();
            }

            // ADAPTER_LIST is cleared first, so only the rows of this fetch remain.
            deckFd.getPropertyOptionsMap(FormPropEnum.ADAPTER_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(adapterMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.ADAPTER_LIST.getId()).putAll(adapterMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateHostDrillNetworkingAdapters", "Network adapters key not found in property map.");
        }
    }

    /**
     * This method populates the form data when we drill into the
     * "virtual machines" under "networking" section.
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    @SuppressWarnings("unchecked")
    private void populateHostDrillNetworkingPortGroupVMs(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        // Each virtual machine row pairs the port group name with the virtual machine name.
        if (propMap.containsKey("VIRTUALMACHINE")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("VIRTUALMACHINE");

            Map vmMap = new HashMap();

            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if (VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List vmList = new ArrayList();

                // Port Group Name
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey());
                vmList.add(szValue);

                // Virtual Machine Name
                szValue = (String) tempMap.getProperty(KeyNamesEnum.VM_NAME.getKey());
                vmList.add(szValue);

                vmMap.put(iCount + "", vmList);

                tempMap.emptyPropertyMap();
            }

            // VIRTUALMACHINE_LIST is cleared first, so an empty result leaves an empty table.
            deckFd.getPropertyOptionsMap(FormPropEnum.VIRTUALMACHINE_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(vmMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.VIRTUALMACHINE_LIST.getId()).putAll(vmMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateHostDrillNetworkingPortGroupVMs", "Network port group vms key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware storage adapters card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostStorageAdapters(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        if(propMap.containsKey("STORAGE ADAPTERS")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("STORAGE ADAPTERS");

            Map storageMap = new HashMap();

            for(int iCount=0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if(VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List storageList = new ArrayList();

                // Storage adapter type
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey());
                storageList.add(szValue);

                // Storage adapter device
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_DEVICE.getKey());
                storageList.add(szValue);

                // Disk type label derived from the storage adapter type
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey());
                // startsWith is case sensitive, so only a type beginning with iSCSI gets the iSCSI
                // label; any other type gets the SCSI label. A missing type throws here, which
                // ends in populateCard's error page.
                if (szValue.startsWith("iSCSI")) {
                    szValue = VirtualizationUtils.getResourceValue("virtual.plugin.diskType.iSCSI");
                }
                else {
                    szValue = VirtualizationUtils.getResourceValue("virtual.plugin.diskType.SCSI");
                }
                storageList.add(szValue);

                // Storage adapter SAN ID
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_SAN_ID.getKey());
                storageList.add(szValue);

                // Rows are keyed by list index as text and hold four columns: type, device, disk
                // type label and SAN id.
                storageMap.put(iCount + "", storageList);

                tempMap.emptyPropertyMap();
            }

            // This options map is not cleared first, so putAll keeps any rows whose index keys
            // this fetch does not produce.
            if (!VirtualizationUtils.isMapEmpty(storageMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.STORAGE_ADAPTER_LIST.getId()).putAll(storageMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateHostStorageAdapters", "Storage adapters key not found in property map.");
        }
    }

    /**
     * This method populates the form data for the hardware network adapters card
     *
     * @param  deckFd -  form data
     * @param  propMap - property map
     */
    private void populateHostNetworkAdapters(FormData deckFd, PropertyMap propMap) {
        String szValue = null;

        if(propMap.containsKey("NETWORK ADAPTERS")) {
            ArrayList tempList = (ArrayList) propMap.getProperty("NETWORK ADAPTERS");

            Map netAdapterMap = new HashMap();

            for(int iCount=0; iCount < tempList.size(); iCount++) {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);

                if(VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    continue;
                }

                List netAdapterList = new ArrayList();

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey());
                netAdapterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey());
                netAdapterList.add(szValue);

                // Fixed value for the "Configured Speed and Duplex" column.
                szValue = VirtualizationUtils.getResourceValue("virtual.plugin.networkAdapters.configured.negotiate");
                // The third column is always the same resource label and is never read from the
                // host data.
                netAdapterList.add(szValue);

                // The vSwitch column links each physical adapter to the switch it serves.
                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_VSWITCH.getKey());
                netAdapterList.add(szValue);

                szValue = (String) tempMap.getProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey());
                netAdapterList.add(szValue);

                // Rows are keyed by list index as text, with gaps where empty entries were
                // skipped.
                netAdapterMap.put(iCount + "", netAdapterList);

                tempMap.emptyPropertyMap();
            }

            // The network adapter options map is not cleared first, so rows under other keys stay
            // in place.
            if (!VirtualizationUtils.isMapEmpty(netAdapterMap)) {
                deckFd.getPropertyOptionsMap(FormPropEnum.NETWORK_ADAPTER_LIST.getId()).putAll(netAdapterMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateHostNetworkAdapters", "Network Adapters key not found in property map.");
        }
    }
}
