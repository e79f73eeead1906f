/*
 * Fills the form of one software-configuration card in a virtualization deck from collected host
 * data. populateCard reads the card id from the controller data and picks the single collection
 * topic for that card. It fetches a property map through the inherited getPropertyMap and hands
 * that map and the card form to one private populate method. Each populate method looks up a named
 * list of PropertyMap entries and either copies values into single form properties or builds row
 * lists into a form options map, emptying each entry map once it is read. An exception thrown
 * anywhere along that path is caught in populateCard, which logs it and turns the card into an
 * error page.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class controls software virtualization plug-in deck cards population.
 * 
 */
public class VirtualSoftwareDeckController extends VirtualDeckController
{
    /**
     * Prefix for every trace context here; the method name is appended directly with no separator
     * between the two.
     */
    private static final String TRACE_CONTEXT = "VirtualSoftwareDeckController";

    /**
     * Entry point for filling the current card. The form, card id and topic list are read once and
     * shared by whichever branch matches, and at most one branch runs. A card id that matches none
     * leaves the topic list empty and propMap null, so no fetch is made and nothing is written to
     * the form.
     */
    @SuppressWarnings("deprecation")
    public void populateCard()
    {
        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String cardId = cd.getCardId();
        PropertyMap propMap = null;
        // Holds exactly one topic once a branch matches; getPropertyMap receives it as a list.
        ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
        try
        {
            // The first three card ids are compared ignoring case, while the later branches use
            // exact equals. A card id that differs only in case can therefore match only one of
            // the first three.
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_LICENSED_FEATURES.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_LICENSED_FEATURES);
                propMap = getPropertyMap(propTopic);
                // The populate method runs only when the fetched map has content; an empty result
                // leaves the form untouched and raises no error page.
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateHostLicensedFeatures(fd, propMap);
                }

            }
            else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_LICENSED_FEATURES_ADDONS
                    .getCardId()))
            {
                // Uses the same licensed-features topic as the previous card; only the populate
                // method differs, and with it the list read from the map.
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_LICENSED_FEATURES);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateHostLicensedFeaturesAddOns(fd, propMap);
                }

            }
            else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.SERVER_CONFIG_DNS_ROUTING.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_DNS_ROUTING);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateHostDNS_Routing(fd, propMap);
                }

            }
            else if (cardId.equals(VirtualizationConstants.CardEnum.SERVER_CONFIG_VM_STARTUP_SHUTDOWN.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_VM_START_STOP);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateVMStartupShutdown(fd, propMap);
                }

            }
            else if (cardId.equals(VirtualizationConstants.CardEnum.SERVER_CONFIG_SECURITY_PROFILE.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_SECURITY_PROFILE);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateSecurityProfile(fd, propMap);
                }

            }
            else if (cardId.equals(VirtualizationConstants.CardEnum.SERVER_CONFIG_SYS_RESOURCE_ALLOC.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_ALLOC);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateSysResourcePools(fd, propMap);
                }

            }
            else if (cardId.equals(VirtualizationConstants.CardEnum.SERVER_RESOURCE_POOL_ALLOC_DETAILS.getCardId()))
            {
                propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL);
                // The first target resource is taken as the resource pool key. An empty target
                // list throws here, and an element that is not a String fails the cast; both end
                // in the error page below.
                String value = (String) cd.getTargetResourceList().get(0);
                PropertyMap tempMap = new PropertyMap();
                tempMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey(), value);
                // Stores the pool key on the inherited query object before the fetch is made. The
                // key name is the one populateSysResourcePools uses as the row key of the pool
                // list.
                m_queryObject.setPropertyMap(tempMap);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
                {
                    populateSysResourceAllocation(fd, propMap);
                }
            }
            // Clears the fetched map after the form has been filled for any matched card; the
            // populate methods have already copied what they need from it.
            if (!VirtualizationUtils.isPropertyMapEmpty(propMap))
            {
                propMap.emptyPropertyMap();
            }
        }
        catch (Exception ex)
        {
            // Reached by any exception from the branches, such as a failed cast, reading index 0
            // of an empty list, or a number that does not parse in getMinuteString or in the start
            // order check.
            Trace.logError(TRACE_CONTEXT + "populateCard()", "CardId: " + cardId + " Error Message: " + ex.getMessage());
            // Replaces the card content with an error page built from the general error resource
            // key, carrying the card id and the exception message that the trace above also
            // records.
            VirtualDiscoverHelper.createErrorPage(cd,
                                                  null,
                                                  "virtual.plugin.error.general.label",
                                                  cardId,
                                                  ex.getMessage());
        }
    }

    /**
     * Populates Host Licensed Features card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateHostLicensedFeatures(FormData deckFd, PropertyMap propMap)
    {
        // Reads the host entry first and the feature rows only inside that branch, so when the
        // host system key is missing the feature table is not filled either. Each missing key is
        // logged as an error and the method returns normally.
        Trace.logInfo(TRACE_CONTEXT + "populateHostLicensedFeatures",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("HOSTSYSTEM"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("HOSTSYSTEM");
            // Only the first host entry is read; an empty list throws and surfaces as the error
            // page in populateCard.
            PropertyMap tempMap = (PropertyMap) tempList.get(0);

            // server status
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.LIC_SERVER.getId(), szValue);

            // Hostlicence file installed or not
            Boolean bValue = Boolean.parseBoolean((String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey()));
            szValue = bValue ? VirtualizationUtils.getResourceValue("virtual.plugin.hostLicense.installed")
                    : VirtualizationUtils.getResourceValue("virtual.plugin.hostLicense.notPresent");
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.HOST_LIC_FILE.getId(), szValue);

            // server type
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_TYPE.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.SERVER_TYPE.getId(), szValue);

            // The host entry is emptied once its three values are on the form.
            tempMap.emptyPropertyMap();

            // Host License Features map
            if (propMap.containsKey("LICENSE FEATURES"))
            {
                tempList = (ArrayList) propMap.getProperty("LICENSE FEATURES");
                Map licMap = new HashMap();
                // Each non-empty entry becomes one six-column row: name, license state through
                // getLicenseReservationInfoState, feature state through getEnabledDisabledString,
                // then required, available and total as raw strings.
                for (int iCount = 0; iCount < tempList.size(); iCount++)
                {
                    tempMap = (PropertyMap) tempList.get(iCount);
                    if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
                    {
                        List licList = new ArrayList();
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey());
                        licList.add(szValue);
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey());
                        licList.add(VirtualizationUtils.getLicenseReservationInfoState(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey());
                        licList.add(VirtualizationUtils.getEnabledDisabledString(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey());
                        licList.add(szValue);
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey());
                        licList.add(szValue);
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey());
                        licList.add(szValue);
                        // Rows are keyed by their list index as a string, so skipped empty entries
                        // leave gaps; with entries 0 and 2 filled and entry 1 empty, the keys are
                        // "0" and "2". A HashMap keeps no insertion order, so the index key is the
                        // only record of list position.
                        licMap.put(iCount + "", licList);
                        tempMap.emptyPropertyMap();
                    }
                }
                // Writes to the options map only when at least one row was built; putAll adds to
                // whatever the form already holds under that id.
                if (!VirtualizationUtils.isMapEmpty(licMap))
                {
                    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.LICENSE_TYPE_LIST.getId()).putAll(licMap);
                }
            }
            else
            {
                Trace.logError(TRACE_CONTEXT + "populateHostLicensedFeatures",
                               "Host license features key is missing in property map");
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateHostLicensedFeatures",
                           "Host system key is missing in property map");
        }

    }

    /**
     * Populates Host Licensed Features Add ons card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateHostLicensedFeaturesAddOns(FormData deckFd, PropertyMap propMap)
    {
        // Builds the same six-column rows as the feature table of the licensed features card, but
        // from the add-ons list and without needing a host system entry.
        Trace.logInfo(TRACE_CONTEXT + "populateHostLicensedFeaturesAddOns",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("LICENSE ADD ONS"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("LICENSE ADD ONS");
            Map licMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++)
            {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
                {
                    List licList = new ArrayList();
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey());
                    licList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey());
                    licList.add(VirtualizationUtils.getLicenseReservationInfoState(szValue));
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey());
                    licList.add(VirtualizationUtils.getEnabledDisabledString(szValue));
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey());
                    licList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey());
                    licList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey());
                    licList.add(szValue);
                    // Keyed by list index, with gaps wherever an entry was empty.
                    licMap.put(iCount + "", licList);
                    tempMap.emptyPropertyMap();
                }
            }
            if (!VirtualizationUtils.isMapEmpty(licMap))
            {
                // The options map id here is the literal "addOnsValues" rather than a form
                // property constant.
                deckFd.getPropertyOptionsMap("addOnsValues").putAll(licMap);
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateHostLicensedFeaturesAddOns",
                           "License add-ons key is missing in property map");
        }

    }

    /**
     * Populates Host DNS Routing card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateHostDNS_Routing(FormData deckFd, PropertyMap propMap)
    {
        // Copies seven values from the first host system entry into single form fields.
        Trace.logInfo(TRACE_CONTEXT + "populateHostDNS_Routing",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("HOSTSYSTEM"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("HOSTSYSTEM");
            PropertyMap tempMap = (PropertyMap) tempList.get(0);
            // An empty first entry sets no fields and logs nothing, unlike a missing key, which is
            // logged.
            if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
            {
                // Name
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.NAME.getId(), szValue);

                // Domain
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DOMAIN.getId(), szValue);

                // method
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED.getKey());
                // Only a DHCP flag that parses as true shows the dynamic label; false, missing or
                // any other value shows the static label.
                if (Boolean.parseBoolean(szValue))
                {
                    szValue = VirtualizationUtils.getResourceValue("virtual.plugin.routing.dynamic");
                }
                else
                {
                    szValue = VirtualizationUtils.getResourceValue("virtual.plugin.routing.static");
                }
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.METHOD.getId(), szValue);

                // Preffered DNS
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_PRE_SERVER.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.PREFERRED_DNS.getId(), szValue);

                // ALT DNS
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_ALT_SERVER.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.ALTERNATE_DNS.getId(), szValue);

                // service console
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_CONSOLE_GATE.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.SERVICE_CONSOLE.getId(), szValue);

                // VM Kernel
                szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_KERNEL_GATE.getKey());
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_KERNEL.getId(), szValue);

                // Emptied only after all seven fields are written.
                tempMap.emptyPropertyMap();
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateHostDNS_Routing",
                           "DSN routing key is missing in property map");
        }

    }

    /**
     * Populates VM Startup/Shutdown card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateVMStartupShutdown(FormData deckFd, PropertyMap propMap)
    {
        // Fills the host-wide startup and shutdown fields and then the per-VM table. As with
        // licensed features, the VM table is read only when the host system key is present.
        Trace.logInfo(TRACE_CONTEXT + "populateVMStartupShutdown",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("HOSTSYSTEM"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("HOSTSYSTEM");
            PropertyMap tempMap = (PropertyMap) tempList.get(0);

            // vm start/shutdown
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_START_SHUTDOWN.getId(),
                                    VirtualizationUtils.getEnabledDisabledString(szValue));

            // vm start delay
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey());
            // Delays arrive in seconds and are shown through getMinuteString; a missing or
            // non-numeric delay makes parseInt throw, and the whole card becomes the error page.
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_START_DELAY.getId(),
                                    getMinuteString(szValue));

            // vm shutdown delay
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_SHUTDOWN_DELAY.getId(),
                                    getMinuteString(szValue));

            // vm shutdown action
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_ACTION.getKey());
            // The stop action is shown through getVMPowerStatus, the same mapping used for each VM
            // row below.
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_SHUTDOWN_ACTION.getId(),
                                    VirtualizationUtils.getVMPowerStatus(szValue));

            // The host values are already on the form when this entry is emptied and tempMap is
            // reassigned to the VM entries.
            tempMap.emptyPropertyMap();

            if (propMap.containsKey("VMS START STOP"))
            {
                tempList = (ArrayList) propMap.getProperty("VMS START STOP");
                Map vmMap = new HashMap();
                for (int iCount = 0; iCount < tempList.size(); iCount++)
                {
                    tempMap = (PropertyMap) tempList.get(iCount);
                    if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
                    {
                        // Each row has six columns in this order: name, auto-start state, start
                        // delay, stop action, stop delay, start order. The column order differs
                        // from the order in which the host fields above are set.
                        List vmList = new ArrayList();
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey());
                        vmList.add(szValue);
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED.getKey());
                        vmList.add(VirtualizationUtils.getEnabledDisabledString(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey());
                        vmList.add(getMinuteString(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_ACTION.getKey());
                        vmList.add(VirtualizationUtils.getVMPowerStatus(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey());
                        vmList.add(getMinuteString(szValue));
                        szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_ORDER.getKey());
                        // A start order of -1 is shown as an empty cell; "3" stays "3" while "-1"
                        // becomes "". A missing or non-numeric order throws from parseInt.
                        if (Integer.parseInt(szValue) == -1)
                        {
                            szValue = "";
                        }
                        vmList.add(szValue);
                        // Keyed by list index, like the license tables.
                        vmMap.put(iCount + "", vmList);
                        tempMap.emptyPropertyMap();
                    }
                }
                if (!VirtualizationUtils.isMapEmpty(vmMap))
                {
                    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.VM_STARTUP_LIST.getId()).putAll(vmMap);
                }
            }
            else
            {
                Trace.logError(TRACE_CONTEXT + "populateVMStartupShutdown",
                               "VM Startup order key is missing in property map");
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateVMStartupShutdown",
                           "VM Startup key is missing in property map");
        }
    }

    /**
     * Populates Security Profile card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateSecurityProfile(FormData deckFd, PropertyMap propMap)
    {
        // Builds one five-column row for each non-empty entry of the security profile list: label,
        // enabled state, incoming ports, outgoing ports and protocols, keyed by list index.
        Trace.logInfo(TRACE_CONTEXT + "populateSecurityProfile",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("SECURITY PROFILE"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("SECURITY PROFILE");
            Map firewallMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++)
            {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
                {
                    List firewallList = new ArrayList();
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_LABEL.getKey());
                    firewallList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED.getKey());
                    firewallList.add(VirtualizationUtils.getEnabledDisabledString(szValue));
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_IN_PORTS.getKey());
                    firewallList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_OUT_PORTS.getKey());
                    firewallList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_PROTOCOLS.getKey());
                    firewallList.add(szValue);

                    firewallMap.put(iCount + "", firewallList);
                    tempMap.emptyPropertyMap();
                }
            }
            // The firewall table is written only when at least one row exists.
            if (!VirtualizationUtils.isMapEmpty(firewallMap))
            {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.FIREWALL_LIST.getId()).putAll(firewallMap);
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateSecurityProfile",
                           "Security profile key is missing in property map");
        }
    }

    /**
     * Populates System Resources Pools card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateSysResourcePools(FormData deckFd, PropertyMap propMap)
    {
        // Builds a two-column row of name and parent for each non-empty pool entry.
        Trace.logInfo(TRACE_CONTEXT + "populateSysResourcePools",
                      " populateCard called ");
        String szValue = null;
        if (propMap.containsKey("RESOURCE ALLOC"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("RESOURCE ALLOC");
            Map resPoolMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++)
            {
                PropertyMap tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap))
                {
                    List resPoolList = new ArrayList();
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey());
                    resPoolList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey());
                    resPoolList.add(szValue);
                    szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey());
                    // Unlike the other tables, rows are keyed by each pool's own key value rather
                    // than its list index. Two entries with the same key keep only the later row,
                    // because HashMap.put replaces the earlier value.
                    resPoolMap.put(szValue, resPoolList);
                    tempMap.emptyPropertyMap();
                }
            }
            if (!VirtualizationUtils.isMapEmpty(resPoolMap))
            {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.POOL_LIST.getId()).putAll(resPoolMap);
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateSysResourcePools",
                           "Resource pool key is missing in property map");
        }
    }

    /**
     * Populates System Resources Allocation Details card data.
     * 
     * @param deckFd
     * @param propMap
     */
    @SuppressWarnings("unchecked")
    private void populateSysResourceAllocation(FormData deckFd, PropertyMap propMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "populateSysResourceAllocation",
                      " populateCard called ");
        String szValue = null;
        // The three labels are looked up once, before the key check, and shared by the CPU and
        // memory parts.
        String szUnlimitedValue = VirtualizationUtils.getResourceValue("virtual.plugin.usage.unlimited");
        String szExpandableYes = VirtualizationUtils.getResourceValue("virtual.plugin.expandable.yes");
        String szExpandableNo = VirtualizationUtils.getResourceValue("virtual.plugin.expandable.no");

        if (propMap.containsKey("RESOURCE ALLOC DRILL"))
        {
            ArrayList tempList = (ArrayList) propMap.getProperty("RESOURCE ALLOC DRILL");
            // A fixed US English locale is passed to each memory conversion regardless of the JVM
            // default locale.
            Locale locale = new Locale("en", "US");
            // Only the first drill entry is read; an empty list throws into the error page of
            // populateCard.
            PropertyMap tempMap = (PropertyMap) tempList.get(0);

            // CPU Values
            // Reservation
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey());
            // The reservation is always converted; unlike the limit, it has no -1 case.
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.CPU_RESERVATION.getId(),
                                    VirtualizationUtils.convertToProcessorUnit(szValue, true));

            // Limit
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey());
            // A limit of exactly "-1" is replaced by the unlimited label and left unconverted; any
            // other value goes through convertToProcessorUnit. A missing limit throws on equals
            // and ends in the error page.
            szValue = szValue.equals("-1") ? szUnlimitedValue : szValue;
            if (!szValue.equalsIgnoreCase(szUnlimitedValue))
            {
                szValue = VirtualizationUtils.convertToProcessorUnit(szValue, true);
            }
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.CPU_LIMIT.getId(), szValue);

            // setting shares
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_SHARES.getKey());
            // Shares are shown as the raw string, with no conversion.
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.CPU_SHARED.getId(), szValue);

            // setting expandable
            Boolean bValue = Boolean.parseBoolean((String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey()));
            // An expandable flag of "true" in any case gives the yes label; anything else,
            // including a missing value, gives the no label.
            szValue = bValue ? szExpandableYes : szExpandableNo;
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.CPU_EXPANDABLE.getId(), szValue);

            // Memory Values
            // reservation
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.MEMORY_RESERVATION.getId(),
                                    VirtualizationUtils.convertToMemoryUnit(szValue, 1, true, locale));

            // limit
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey());
            // Same -1 rule as the CPU limit, with convertToMemoryUnit in place of the processor
            // conversion.
            szValue = szValue.equals("-1") ? szUnlimitedValue : szValue;
            if (!szValue.equalsIgnoreCase(szUnlimitedValue))
            {
                szValue = VirtualizationUtils.convertToMemoryUnit(szValue, 1, true, locale);
            }
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.MEMORY_LIMIT.getId(), szValue);

            // setting shares
            szValue = (String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_SHARES.getKey());
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.MEMORY_SHARED.getId(), szValue);

            // setting expandable
            bValue = Boolean.parseBoolean((String) tempMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey()));
            szValue = bValue ? szExpandableYes : szExpandableNo;
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.MEMORY_EXPANDABLE.getId(), szValue);
            // Emptied after all eight CPU and memory fields are written.
            tempMap.emptyPropertyMap();
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "populateSysResourceAllocation",
                           "Resource allocation key is missing in property map");
        }
    }

    /**
     * Returns the minutes and seconds time saperated string for second.
     * 
     * @param seconds
     * @return String of minutes/seconds format.
     */
    private String getMinuteString(String seconds)
    {
        // Splits a whole number of seconds into minutes and leftover seconds and joins them with
        // unit labels from resources, using the singular label when a part is exactly one.
        Trace.logInfo(TRACE_CONTEXT + "getMinuteString",
                      " getMinuteString called ");
        // Throws NumberFormatException on null or non-numeric input; callers let it travel up to
        // populateCard.
        int iSeconds = Integer.parseInt(seconds);
        // Integer division, so 125 seconds gives 2 minutes.
        int iMinutes = iSeconds / 60;

        String szValue = "";
        // No minute part is written when the total is under 60, so szValue stays "" in that case.
        if (iMinutes == 1)
        {
            // 1 minute
            szValue = iMinutes + " " + VirtualizationUtils.getResourceValue("virtual.plugin.time.minute");
        }
        else if (iMinutes > 1)
        {
            // many minutes
            szValue = iMinutes + " " + VirtualizationUtils.getResourceValue("virtual.plugin.time.minutes");
        }
        // Leftover seconds: for 125, 125 - 2*60 = 5, giving "2", the minutes label, "5" and the
        // seconds label. For 61 the result is "1", the minute label, "1" and the second label.
        iSeconds = iSeconds - (iMinutes * 60);
        if (iSeconds > 0)
        {
            // There is some seconds
            if (iSeconds == 1)
            {
                // The seconds part always begins with a space, so 45 seconds yields " 45" and the
                // seconds label, with a leading space.
                szValue = szValue + " " + iSeconds + " "
                        + VirtualizationUtils.getResourceValue("virtual.plugin.time.second");
            }
            else
            {
                szValue = szValue + " " + iSeconds + " "
                        + VirtualizationUtils.getResourceValue("virtual.plugin.time.seconds");
            }
        }
        // Zero returns "". A negative value also returns "" because its minutes truncate toward
        // zero and its remainder is not positive. 60 gives "1" and the minute label with no
        // seconds part.
        return szValue;
    }

}
