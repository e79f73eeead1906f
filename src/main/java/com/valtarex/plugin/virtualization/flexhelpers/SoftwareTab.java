/*
 * Builds the XML view stack for a unit's software settings tabs. The constructor resolves the
 * unit's query object and the requested tab, and initialize fills the Detail rows and Column
 * definitions for that tab alone. getLayout then calls one setter per tab in a fixed order. Each
 * setter skips object types it does not handle, appends an empty placeholder for an unselected
 * tab, or, for the selected tab, collects data topics, rewrites raw values into display strings
 * and appends info panels, data grids or an error element. The two resource setters build a
 * separate infopanels document with createInfoPanelsElement or createHyperVInfoPanelsElement, and
 * keep it and the panel count in instance fields until the combined layout is appended. Collected
 * property maps are changed in place, so each value is converted once before the panels read it.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/******************************************************************************
 * @brief Provides the layouts and data definitions for a Unit's Management tab
 * 
 * This class creates a Software Specific Layout based on an detailed object identifier. It then
 * collects the properties for each Card.
 * 
 *****************************************************************************/
public class SoftwareTab {
   /**
    * Prefix for every trace line from this class; most calls append the method name so log lines
    * from different setters can be told apart.
    */
   private static final String TRACE_CONTEXT = "VirtualPlugin.SoftwareTab::"; //$NON-NLS-1$

   // Constants //
   private static final int RESOURCE_TAB_PANELS_ESX = 2;
   /**
    * These two counts are copied into m_nNumPanels by the resource setters, which pass that number
    * to FlexUtils.getDataGridWInfoPanelLayout. Type 100 uses 2 because createInfoPanelsElement
    * builds a CPU group and a memory group. Type 301 uses 1 because createHyperVInfoPanelsElement
    * builds a single group.
    */
   private static final int RESOURCE_TAB_PANELS_HYPERV = 1;

   /**
    * Set by the constructor and read by every setter to resolve titles and error text. initialize
    * receives the same locale as an argument instead of reading this field.
    */
   private Locale m_Locale = null; // Used in data collection
   /**
    * Non-null once the constructor returns, because a null lookup throws. Every method reads the
    * object type from it, and every setter passes it to VirtualizationUtils.getPropertyMap,
    * without a further null check.
    */
   private QueryObject m_QueryObject = null; // Data collector object
   /**
    * Eleven Detail rows for the single info panel on the type 200 branch of setLicensed. Empty
    * unless the licensed tab is requested.
    */
   private Vector m_LicenseDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Three license-source rows for the first panel on the type 100 branch of setLicensed. That
    * branch pairs this panel with a grid built from m_LicenseCols.
    */
   private Vector m_LicenseFeaturesDetails = new Vector(); // Vector list used to format the Details
                                                           // Panel
   private Vector m_DNSDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Second DNS panel: the DHCP flag, which setDNSRouting rewrites to a dynamic or static label,
    * and the preferred and alternate servers.
    */
   private Vector m_DNSServerDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Third DNS panel with the two gateway rows. It is built from the same host map as the two
    * panels above.
    */
   private Vector m_DNSGatewayDetails = new Vector(); // Vector list used to format the Details
                                                      // Panel
   private Vector m_StartStopCols = new Vector(); // Vector list used to format the Details Panel
   /**
    * Host-level start/stop rows. setVMStartStop turns their raw flag and second counts into
    * display text before the panel reads them.
    */
   private Vector m_StartStopDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Firewall grid columns used only by setSecurityProfile.
    */
   private Vector m_SecurityCols = new Vector(); // Vector list used to format the Details Panel
   /**
    * Grid columns shared by setSystemResource and setSystemResourceType. Their content depends on
    * the object type: type 100 labels the PARENT column as parent, and type 301 labels it as a
    * pool id.
    */
   private Vector m_ResourceCols = new Vector(); // Vector list used to format the Details Panel
   /**
    * Five rows for the updates panel. They are read from the top level of the collected map, not
    * from a nested list.
    */
   private Vector m_UpDatesDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Grid columns shared by the type 100 licensed grid and the add-ons grid. initialize fills them
    * when either of those tabs is requested.
    */
   private Vector m_LicenseCols = new Vector(); // Vector list used to format the Details Panel
   /**
    * For type 100 these are the four CPU rows used by the CPU pass of createInfoPanelsElement. For
    * type 301 they are all nine rows used by createHyperVInfoPanelsElement.
    */
   private Vector m_ResourceDetails = new Vector(); // Vector list used to format the Details Panel
   /**
    * Memory rows used only by the second pass of createInfoPanelsElement for type 100. The Vector
    * stays empty for every other type.
    */
   private Vector m_ResourceMemDetails = new Vector(); // Vector list used to format the Details
                                                       // Panel
   private Vector m_VirtualServiceDetails = new Vector(); // Vector list used to format the Details
                                                          // Panel
   private Vector m_VirtualDateDetails = new Vector(); // Vector list used to format the Details
                                                       // Panel
   private Vector m_VirtualMacDetails = new Vector(); // Vector list used to format the Details
                                                      // Panel
   private Vector m_VirtualPathDetails = new Vector(); // Vector list used to format the Details
                                                       // Panel

   private String m_szLayoutType = "stacked-tabnavigator"; //$NON-NLS-1$
   /**
    * Default request type. The constructor replaces it with a non-empty argument, or with the
    * resource type tab for type 301. Both initialize and every setter compare against this string,
    * so it must be final before initialize runs.
    */
   private String m_szLinkRequestType = VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_LICENSED_TAB
      .getTabValueStr();
   /**
    * Written by setSystemResource or setSystemResourceType just before the grid layout is built.
    * It stays 0 until one of them reaches its data branch.
    */
   private int m_nNumPanels = 0;
   /**
    * Root of the separate infopanels document from the panel builders. It is null until set, and
    * null again if the builder caught an exception, and it is passed on as is.
    */
   private Element m_InfoPanelsElement = null;
   /**
    * Created after initialize. Every call to VirtualizationUtils.convertPropertyMapUnits in the
    * setters and panel builders receives this converter.
    */
   private UnitConverter m_UnitConverter = null;

   /**
    * Constructs a SoftwareTab object
    * 
    * @param szUnitOid - Unit Object ID
    * @param locale - Locale used for the resource strings
    * @param szLinkRequestType - Requests type are license, features, roles and add On
    * @throws VsiException
    */
   public SoftwareTab(String szUnitOid, Locale locale, String szLinkRequestType)
         throws VsiException {
      // new Long on the query line throws NumberFormatException for a null or non-decimal unit id,
      // before any lookup is tried, so that failure does not arrive as a VsiException.
      Trace.logInfo(TRACE_CONTEXT, "Started SoftwareTab"); //$NON-NLS-1$

      // Get Query Object
      m_QueryObject = VirtualizationUtils.getVSIQueryObject(new Long(szUnitOid));
      // A null query object ends construction with a VsiException carrying code 9. The rest of the
      // class dereferences m_QueryObject without checking, so this guard is what lets them assume
      // it exists.
      if (m_QueryObject == null) {
         Trace.logInfo(TRACE_CONTEXT + "SoftwareTab", "Could NOT retrieve query object"); //$NON-NLS-1$ //$NON-NLS-2$
         // The same text goes to the trace and to the exception, so the caller sees the message
         // that was logged.
         VsiException vsiException = new VsiException("Could NOT retrieve query object", //$NON-NLS-1$
               9);
         throw vsiException;
      }

      // An explicit non-empty request type always wins. Only a null or empty argument lets the
      // object type choose: type 301 switches to SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB, and every
      // other type keeps the licensed-tab default. Example: ("", type 301) selects the resource
      // type tab; ("", type 100) stays on the licensed tab.
      if (szLinkRequestType != null && !szLinkRequestType.equals("")) {
         m_szLinkRequestType = szLinkRequestType;
      }
      else if (m_QueryObject.getObjectType() == 301) {
         // Type 301 has no licensed tab at all, because setLicensed skips it. This default points
         // it at a tab that setSystemResourceType actually builds.
         m_szLinkRequestType = VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB
            .getTabValueStr();
      }
      // Stored before initialize, although initialize itself uses its locale parameter. The
      // setters invoked later by getLayout depend on this field.
      m_Locale = locale;

      // Initialize the members
      initialize(locale);
      // initialize does not touch the converter, so creating it afterwards is harmless. It must
      // exist before getLayout, because several setters pass it on unchecked.
      m_UnitConverter = new UnitConverter(locale);
      Trace.logInfo(TRACE_CONTEXT, "Finished SoftwareTab"); //$NON-NLS-1$
   }

   /**
    * initialize method fills the various Vectors that are used in the properties panel
    */
   private void initialize(Locale locale) {
      // Initialize Vectors

      // Vector for Licensed Features
      if (m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_LICENSED_TAB.getTabValueStr())) {

         // Runs only for the licensed tab. Each Detail pairs a property key with a label resolved
         // in the given locale. The add order here is the order of the Vector handed to
         // FlexUtils.createDetails by getSoftwareInfoPanel.
         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.name.label", locale))); //$NON-NLS-1$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.type.licState.label", locale))); //$NON-NLS-1$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.type.featureState.label", locale))); //$NON-NLS-1$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.type.required.label", locale))); //$NON-NLS-1$

         m_LicenseDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.form.licensedFeatures.type.featureState.type.available.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.total.label", locale))); //$NON-NLS-1$

         m_LicenseDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_COMPANY_NAME.getKey(),
               0, "", VirtualizationUtils.getResourceValue("virtual.plugin.software.license.company.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         // On the type 200 path, setLicensed replaces a Calendar stored under this key with a
         // formatted date string before the panel is built. This row therefore normally receives
         // text rather than the Calendar.
         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.license.expiration.label", locale))); //$NON-NLS-1$
         m_LicenseDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_PRODUCT_CODE.getKey(),
               0, "", VirtualizationUtils.getResourceValue("virtual.plugin.software.license.productCode.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_SOCKETS.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.license.sockets.label", locale))); //$NON-NLS-1$

         m_LicenseDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_SERIAL.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.license.serial.label", locale))); //$NON-NLS-1$

         // These three rows go to m_LicenseFeaturesDetails for the type 100 path. setLicensed
         // rewrites the file-available value into an installed or not-present label before this
         // panel reads it.
         m_LicenseFeaturesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.sources.licServer.label", locale))); //$NON-NLS-1$

         m_LicenseFeaturesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.sources.hostLicFile.label", locale))); //$NON-NLS-1$

         m_LicenseFeaturesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_TYPE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.licensedFeatures.type.serverType.label", locale))); //$NON-NLS-1$

      }

      // Vector for License related (Licensed tab)
      if (m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_LICENSED_TAB.getTabValueStr())
         || m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_ADDONS_TAB
            .getTabValueStr())) {

         // Filled for both the licensed and the add-ons tab, because the type 100 licensed grid
         // and setLicenseAddOns both read m_LicenseCols. Each Column maps a row-map key to its
         // header label, in add order.
         m_LicenseCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey(),
            VirtualizationUtils.getResourceValue("virtual.plugin.name.label", locale))); //$NON-NLS-1$
         m_LicenseCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey(),
            VirtualizationUtils.getResourceValue("virtual.form.licensedFeatures.type.licState.label", locale))); //$NON-NLS-1$
         m_LicenseCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.licensedFeatures.type.featureState.label", locale))); //$NON-NLS-1$
         m_LicenseCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey(),
            VirtualizationUtils.getResourceValue("virtual.form.licensedFeatures.type.required.label", locale))); //$NON-NLS-1$
         m_LicenseCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey(),
            VirtualizationUtils.getResourceValue("virtual.form.licensedFeatures.type.available.label", locale))); //$NON-NLS-1$
         m_LicenseCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey(),
            VirtualizationUtils.getResourceValue("virtual.plugin.total.label", locale))); //$NON-NLS-1$
      }

      // Vector for DNS & Routing Services Settings (virtual server configuration page)
      if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_DNS_ROUTING_TAB
         .getTabValueStr())) {

         // The name row reads HOST_NAME. setDNSRouting copies the host's DNS name into that key
         // when present, so this row shows the DNS name rather than any other collected host name.
         m_DNSDetails.add(new Detail(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.name.label", locale))); //$NON-NLS-1$
         m_DNSDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.domain.label", locale))); //$NON-NLS-1$
         // The DHCP row is keyed to a raw boolean string, which setDNSRouting replaces with a
         // dynamic or static routing label before this panel is built.
         m_DNSServerDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.dns_Routing.dnsServers.method.label", locale))); //$NON-NLS-1$
         m_DNSServerDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_PRE_SERVER.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.dns_Routing.dnsServers.preferredDNS.label", locale))); //$NON-NLS-1$
         m_DNSServerDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_ALT_SERVER.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.dns_Routing.dnsServers.alternateDNS.label", locale))); //$NON-NLS-1$
         // Gateway rows form a separate Vector so they can appear as a separate titled panel,
         // though they read the same host map as the name and server rows.
         m_DNSGatewayDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_CONSOLE_GATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.dns_Routing.gateways.serviceConsole.label", locale))); //$NON-NLS-1$
         m_DNSGatewayDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_KERNEL_GATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.dns_Routing.gateways.vmKernel.label", locale))); //$NON-NLS-1$
      }

      // Vector for VM Start & Stop(virtual server configuration page)
      if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VM_START_STOP_TAB
         .getTabValueStr())) {

         // Host-level rows. setVMStartStop replaces the enabled flag with an enabled or disabled
         // label, and both delays with minute strings, before these rows are read.
         m_StartStopDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.vmStartShutdown.startShutVMs.label", locale))); //$NON-NLS-1$
         m_StartStopDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.startDelay.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_StartStopDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.shutDelay.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_StartStopDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_ACTION.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.form.vmStartShutdown.shutdownAction.label", locale))); //$NON-NLS-1$

         // Per-machine grid columns. Unlike the host rows, they include the machine name and the
         // start order, which setVMStartStop blanks when it is -1.
         m_StartStopCols.add(new Column(
            VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(),
            VirtualizationUtils.getResourceValue("virtual.unit.virtualmachine.label", locale))); //$NON-NLS-1$
         m_StartStopCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.list.startup.label", locale))); //$NON-NLS-1$
         m_StartStopCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.list.startupDelay.label", locale))); //$NON-NLS-1$
         m_StartStopCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_ACTION.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.list.shutdown.label", locale))); //$NON-NLS-1$
         m_StartStopCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.list.shutdownDelay.label", locale))); //$NON-NLS-1$
         m_StartStopCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_ORDER.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.vmStartShutdown.list.startupOrder.label", locale))); //$NON-NLS-1$
      }

      if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SECURITY_PROFILE_TAB
         .getTabValueStr())) {
         // Five firewall columns. setSecurityProfile rewrites only the enabled value into a label;
         // ports, protocols and the service label show the collected values unchanged.
         m_SecurityCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_LABEL.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.serverConfigSecurityProfile.firewallList.serviceName.label", locale))); //$NON-NLS-1$
         m_SecurityCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.serverConfigSecurityProfile.firewallList.enabled.label", locale))); //$NON-NLS-1$
         m_SecurityCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_IN_PORTS.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.serverConfigSecurityProfile.firewallList.incomingPorts.label", locale))); //$NON-NLS-1$
         m_SecurityCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_OUT_PORTS.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.serverConfigSecurityProfile.firewallList.outgoingPorts.label", locale))); //$NON-NLS-1$
         m_SecurityCols
            .add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_PROTOCOLS.getKey(),
               VirtualizationUtils.getResourceValue("virtual.form.serverConfigSecurityProfile.firewallList.protocols.label", locale))); //$NON-NLS-1$
      }

      // Vector for System Resource Allocation (virtual server configuration page)
      if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TAB
         .getTabValueStr())) {

         // Type 100 resource setup, only for the pool tab: two grid columns, four CPU rows in
         // m_ResourceDetails and four memory rows in m_ResourceMemDetails. createInfoPanelsElement
         // uses each Vector for its own pass.
         if (m_QueryObject.getObjectType() == 100) {

            m_ResourceCols
               .add(new Column(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(),
                  VirtualizationUtils.getResourceValue("virtual.form.serverConfigSysResourceAlloc.poolList.poolName.label", locale))); //$NON-NLS-1$
            m_ResourceCols.add(new Column(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(),
               VirtualizationUtils.getResourceValue("virtual.plugin.parent.label", locale))); //$NON-NLS-1$

            // The CPU limit row receives either the unlimited label or a processor-unit string,
            // because createInfoPanelsElement rewrites the raw limit before building the panel.
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.reservation.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.limit.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_SHARES.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.shares.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.expandable.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            // Memory rows reuse the reservation, limit, shares and expandable labels of the CPU
            // rows; only the keys differ. The memory limit is rewritten to a gigabyte string or
            // the unlimited label.
            m_ResourceMemDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.reservation.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceMemDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.limit.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceMemDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_SHARES.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.shares.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceMemDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.expandable.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }

      // Type 301 setup runs for either resource tab, so setSystemResource and
      // setSystemResourceType share these columns and rows. The object-type checks keep this block
      // and the type 100 block above mutually exclusive, so the shared Vectors receive only one
      // set per initialize call.
      if (m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TAB
            .getTabValueStr())
         || m_szLinkRequestType
            .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB
               .getTabValueStr())) {

         if (m_QueryObject.getObjectType() == 301) {

            m_ResourceCols
               .add(new Column(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(),
                  VirtualizationUtils.getResourceValue("virtual.form.serverConfigSysResourceAlloc.poolList.poolName.label", locale))); //$NON-NLS-1$
            // The second column reuses the PARENT key but labels it as a pool id.
            // setSystemResource and setSystemResourceType also use PARENT as the panel id for type
            // 301 grids.
            m_ResourceCols
               .add(new Column(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(),
                  VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.poolId.label", locale))); //$NON-NLS-1$

            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.desc.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.type.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_SUBTYPE.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.subtype.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.state.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.poolId.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

            // Limits and reservations of both kinds go into this one Vector, labelled capacity and
            // reserved, with the memory pair ahead of the CPU pair. createHyperVInfoPanelsElement
            // rewrites both limit values before the panel reads them.
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.capacity.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.reserved.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.capacity.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
            m_ResourceDetails
               .add(new Detail(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(),
                  0,
                  "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.reserved.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         }
      }

      // Vector for Virtualization Service Settings (host tab)
      if (m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VIRTUAL_SERVICE_TAB
            .getTabValueStr())) {

         // Four groups for the virtualization service tab, each becoming its own titled panel in
         // setVirtualizationService: service fields, paths, dates and the MAC address range, all
         // built from the same map.
         m_VirtualPathDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_DATA_ROOT.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.dataroot.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualPathDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_VIRTUAL_PATH.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.virtualdisk.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         // The MAC range rows form the fourth panel, which setVirtualizationService adds last.
         m_VirtualMacDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MAX_MAC_ADDR.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.maxMac.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualMacDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MIN_MAC_ADDR.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.minMac.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         // Date rows receive whatever text convertPropertyMapUnits leaves in the map;
         // setVirtualizationService does no separate date formatting.
         m_VirtualDateDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_INSTALL_DATE.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.installed.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualDateDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_LAST_UPDATED.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.updated.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$

         // The general group is added first in setVirtualizationService, so these four rows make
         // up the first panel of the stack entry.
         m_VirtualServiceDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_LABEL.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.service.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualServiceDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.title.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualServiceDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.desc.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
         m_VirtualServiceDetails
            .add(new Detail(
               VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_SYS_NAME.getKey(),
               0,
               "", VirtualizationUtils.getResourceValue("virtual.plugin.resourcePoolAllocDetails.sysname.label", locale))); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // Vector for Updates link related
      if (m_szLinkRequestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_UPDATE_TAB
         .getTabValueStr())) {

         // Five update rows. setUpdates passes the whole collected map to the panel, so these keys
         // are looked up at its top level.
         m_UpDatesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_PATCH_APPLIED.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.updates.applied.label", locale))); //$NON-NLS-1$
         m_UpDatesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_PATCH_HOST.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.updates.host.label", locale))); //$NON-NLS-1$
         m_UpDatesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_PATCH_NAME.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.updates.name.label", locale))); //$NON-NLS-1$
         m_UpDatesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_PATCH_VERSION.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.updates.version.label", locale))); //$NON-NLS-1$
         m_UpDatesDetails.add(new Detail(
            VSIConstantsInterface.KeyNamesEnum.HOST_SW_PATCH_APPLIED_DATE.getKey(),
            0, "", VirtualizationUtils.getResourceValue( //$NON-NLS-1$
               "virtual.plugin.software.updates.applied.date.label", locale))); //$NON-NLS-1$
      }

   }

   /**
    * Description : getLayout method builds the software info panels
    * 
    * @return Element
    * @throws VsiException
    */
   public Element getLayout() throws VsiException {

      // Creates a fresh document on every call. Each call therefore repeats the data collection
      // for the selected tab and returns a root owned by a new document.
      Trace.logInfo(TRACE_CONTEXT + "getLayout", "Create software view stack"); //$NON-NLS-1$ //$NON-NLS-2$
      // create the document and viewstack to hold the controls
      Document doc = XmlHelper.createDocument("viewstack"); //$NON-NLS-1$
      // The root element is the view stack. Each setter adds the entry for its own tab directly
      // under it.
      Element elementViewStack = doc.getDocumentElement();

      // Call order sets entry order. Setters whose type check fails add nothing, so type 100 gets
      // at most six entries (licensed, add-ons, DNS, start/stop, security, resource), type 200 at
      // most two (licensed, updates), type 301 at most three (resource type, resource, service),
      // and any other type an empty stack.
      setLicensed(doc, elementViewStack);
      setLicenseAddOns(doc, elementViewStack);
      setDNSRouting(doc, elementViewStack);
      setVMStartStop(doc, elementViewStack);
      setSecurityProfile(doc, elementViewStack);

      // Resource type precedes resource, so for type 301 the type tab comes before the pool tab.
      // Both write m_InfoPanelsElement and m_nNumPanels, but each reaches that code only when its
      // own tab is requested.
      setSystemResourceType(doc, elementViewStack);
      setSystemResource(doc, elementViewStack);
      setVirtualizationService(doc, elementViewStack);
      setUpdates(doc, elementViewStack);
      // The Document is not returned separately. It stays reachable as the owner document of this
      // element.
      return elementViewStack;
   }

   /**
    * setLicensed method sets property values for the license info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setLicensed(Document doc, Element elementViewStack) {
      Trace.logInfo(TRACE_CONTEXT, "Entering setLicensed()"); //$NON-NLS-1$

      Element elementLicense = null;
      // Get Types
      int nType = m_QueryObject.getObjectType();
      // Only types 100 and 200 have a licensed tab. Other types return before the placeholder
      // step, so they leave no slot at all in the stack.
      if (nType != 100
         && nType != 200) {
         Trace.logInfo(TRACE_CONTEXT,
            "Finished setLicenseAddOns. Not ESX Server or not a Xen Server"); //$NON-NLS-1$
         return;
      }

      String szLicense = VirtualizationUtils.getResourceValue(
         "virtual.navnode.management.serverConfig.licensed.label", m_Locale); //$NON-NLS-1$
      // The tab id is the numeric tab value as decimal text. The selection test below compares the
      // separate string form from getTabValueStr.
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_LICENSED_TAB.getTabValue());

      // For an unselected tab, an empty placeholder keeps this tab's slot with its id and label,
      // and no data is collected.
      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_LICENSED_TAB
            .getTabValueStr())) {
         Trace
            .logInfo(TRACE_CONTEXT + "setLicensed", "Licensed link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szLicense);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // Both type branches request this one topic, but read different shapes from the result. Type
      // 200 reads LICENSE FEATURES as a single PropertyMap; type 100 reads HOSTSYSTEM and LICENSE
      // FEATURES as lists.
      propTopic
         .add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_LICENSED_FEATURES);
      PropertyMap tPropMap = new PropertyMap();

      // try to collect data
      try {
         Trace
            .logInfo(TRACE_CONTEXT + "getLayout", "Collecting software license features topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException is caught around the collection. A runtime exception from
         // getPropertyMap leaves setLicensed and getLayout uncaught.
         tPropMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         // The collector's numeric error code becomes the first argument as text. Failures in the
         // later building steps pass the general error resource key in that position instead.
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szLicense,
            "Error"); //$NON-NLS-1$
         return;
      }
      // One title, in the disabled mode used by all software panels, is shared by the panel of
      // either branch.
      Title LicenseTitle = new Title(szLicense, "disabled"); //$NON-NLS-1$
      if (m_QueryObject.getObjectType() == 200) {
         Trace.logInfo(TRACE_CONTEXT + "setLicensed", "Processing Xen Server licensed features"); //$NON-NLS-1$ //$NON-NLS-2$
         // For type 200 the license data is one flat PropertyMap under LICENSE FEATURES, and it
         // feeds the info panel directly.
         PropertyMap propMap = (PropertyMap) tPropMap
            .getProperty("LICENSE FEATURES"); //$NON-NLS-1$

         // The expiry is formatted only when the key is present and holds a Calendar. Any other
         // value is left as collected and reaches the panel unchanged.
         if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE
            .getKey())
            && propMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE
               .getKey()) instanceof Calendar) {
            Calendar expiresTime = (Calendar) propMap
               .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE
                  .getKey());
            List locales = new ArrayList();
            locales.add(m_Locale);
            // getDateTime receives a one-element list holding m_Locale, so the date text follows
            // this request's locale.
            String dateTimeString = VirtualizationUtils.getDateTime(expiresTime, locales);

            Trace
               .logInfo(
                  TRACE_CONTEXT + "setLicensed", VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey() + "string date is :" + dateTimeString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Writing the string back into the collected map lets the expiry row in
            // m_LicenseDetails read display text instead of a Calendar.
            propMap
               .setProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey(),
                  dateTimeString);
         }

         try {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building Xen Server license link tab"); //$NON-NLS-1$ //$NON-NLS-2$
            // getSoftwareInfoPanel returns null for a null map or after an IOException. That null
            // is handed to appendElementToViewStack unchanged.
            elementLicense = getSoftwareInfoPanel(propMap, m_LicenseDetails, LicenseTitle);
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elementLicense, szTabId,
               szLicense, "InfoPanel"); //$NON-NLS-1$
         }
         catch (Exception e) {
            Trace.logError(TRACE_CONTEXT + "getLayout", //$NON-NLS-1$
               "Exception building Xen Server license link tab: " + e.toString()); //$NON-NLS-1$
            // Failures while building the panel or appending it show the general error label with
            // the exception's message, in place of the info panel.
            Element elmError = FlexUtils.getErrorElement(
               "virtual.plugin.error.general.label", "", e.getMessage(), m_Locale); //$NON-NLS-1$ //$NON-NLS-2$
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szLicense,
               "Error"); //$NON-NLS-1$
         }
      }
      else {
         Trace.logInfo(TRACE_CONTEXT + "setLicensed", "Processing VMWare licensed features"); //$NON-NLS-1$ //$NON-NLS-2$
         // Without a HOSTSYSTEM entry the type 100 path appends nothing, so the selected licensed
         // tab then has no entry in the stack.
         if (tPropMap.containsKey("HOSTSYSTEM")) { //$NON-NLS-1$
            try {
               Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building VMware licensed link tab"); //$NON-NLS-1$ //$NON-NLS-2$
               ArrayList tempList = (ArrayList) tPropMap
                  .getProperty("HOSTSYSTEM"); //$NON-NLS-1$
               // Only the first host map is read. An empty list makes get(0) throw
               // IndexOutOfBoundsException, which the catch below turns into an error entry.
               PropertyMap propMap = (PropertyMap) tempList.get(0);
               ArrayList contentList = new ArrayList();
               // Call the license features call to get the data collections
               ArrayList licenseList = new ArrayList();
               // licenseList stays the empty ArrayList created above when LICENSE FEATURES is
               // absent, so the grid is still built, with no rows.
               if (tPropMap
                  .containsKey("LICENSE FEATURES")) { //$NON-NLS-1$
                  licenseList = (ArrayList) tPropMap
                     .getProperty("LICENSE FEATURES"); //$NON-NLS-1$
               }

               // The file-available flag is cast to String and parsed. Boolean.parseBoolean is
               // true only for "true" in any case, so "TRUE" shows the installed label while
               // "yes", "1" or null show the not-present label.
               if (propMap
                  .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE
                     .getKey())) {
                  Boolean bValue = Boolean
                     .parseBoolean((String) propMap
                        .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE
                           .getKey()));
                  String szValue = (bValue)
                     ? VirtualizationUtils.getResourceValue("virtual.plugin.hostLicense.installed") //$NON-NLS-1$
                     : VirtualizationUtils.getResourceValue("virtual.plugin.hostLicense.notPresent"); //$NON-NLS-1$
                  propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey(), szValue);
               }

               // Resolves the same key as szLicense and serves as the grid title.
               String szLicenseTitle = VirtualizationUtils.getResourceValue(
                  "virtual.navnode.management.serverConfig.licensed.label", m_Locale); //$NON-NLS-1$

               // Content order is the stacked order: the license-source panel from the host map
               // first, the feature grid second.
               contentList.add(getSoftwareInfoPanel(propMap, m_LicenseFeaturesDetails, LicenseTitle));
               // Units in every license row map are converted in place before createDataGrid reads
               // the list.
               VirtualizationUtils.convertPropertyMapUnits(licenseList, m_UnitConverter);
               contentList.add(FlexUtils.createDataGrid(licenseList, szLicenseTitle, "", //$NON-NLS-1$
                  m_LicenseCols, new Vector()));

               // The whole contentList becomes one stack entry under this tab id, rather than one
               // entry per panel.
               FlexUtils.appendSingleStackElementToViewStack(doc, elementViewStack, contentList,
                  szTabId, szLicense);
            }
            catch (Exception ex) {
               Trace.logInfo(
                  TRACE_CONTEXT,
                  "Exception building VMware license link tab :" + ex.getMessage()); //$NON-NLS-1$
               // Any exception from casts, indexing or building replaces the whole tab with a
               // general error entry carrying the message.
               Element elmError = FlexUtils.getErrorElement(
                  "virtual.plugin.error.general.label", "", ex.getMessage(), m_Locale); //$NON-NLS-1$ //$NON-NLS-2$
               FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId,
                  szLicense, "Error"); //$NON-NLS-1$
            }
         }
      }// end else
      Trace.logInfo(TRACE_CONTEXT + "setLicensed", "Finished setLicensed"); //$NON-NLS-1$ //$NON-NLS-2$
   }// end setLicensed

   /**
    * setDNSRouting method sets property values for the DNS & routing info panels
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setDNSRouting(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Entering setDNSRouting"); //$NON-NLS-1$

      String szDNS = VirtualizationUtils.getResourceValue(
         "virtual.navnode.management.serverConfig.software.dns_routing.label", m_Locale); //$NON-NLS-1$
      // Label and tab id are resolved before the type check, though only type 100 goes on to use
      // them.
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_DNS_ROUTING_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 100) {
         // Only type 100 has a DNS and routing tab; other types leave no slot in the stack.
         Trace.logInfo(TRACE_CONTEXT, "Finished setSecurityProfile. Not ESX Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_DNS_ROUTING_TAB
            .getTabValueStr())) {
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         Trace
            .logInfo(TRACE_CONTEXT + "setDNSRouting", "DNS & Routing link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szDNS);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_DNS_ROUTING);
      PropertyMap propMap = new PropertyMap();
      // try to collect data
      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // The collected map replaces the empty one. Only VsiException is handled here; it turns
         // into an error entry carrying the collector's code.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         // return error element
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDNS,
            "Error"); //$NON-NLS-1$
         return;
      }

      // Three titles for three panels, all in disabled mode: name and domain, DNS servers,
      // gateways.
      Title DNSTitle = new Title(szDNS, "disabled"); //$NON-NLS-1$
      String szDNSServer = VirtualizationUtils.getResourceValue(
         "virtual.form.dns_Routing.dnsServers.section", m_Locale); //$NON-NLS-1$
      Title DNSServerTitle = new Title(szDNSServer, "disabled"); //$NON-NLS-1$
      String szDNSGateway = VirtualizationUtils.getResourceValue("virtual.form.dns_Routing.gateways.section", //$NON-NLS-1$
         m_Locale);
      Title DNSGatewayTitle = new Title(szDNSGateway, "disabled"); //$NON-NLS-1$
      Element elementDNS = null;
      // contentList holds the three panels in display order and becomes one stack entry.
      ArrayList contentList = new ArrayList();

      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building VMware DNS and Routing link tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // Get Host System Properties from the data collection
         if (propMap.containsKey("HOSTSYSTEM")) { //$NON-NLS-1$
            ArrayList dnsList = (ArrayList) propMap
               .getProperty("HOSTSYSTEM"); //$NON-NLS-1$
            // Only the first host map is read. All three panels are built from this same map, so
            // the rewrites below are visible in each of them.
            PropertyMap dpropMap = (PropertyMap) dnsList.get(0);
            // Copy the DNS name into the host name property
            if (dpropMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey()))
               dpropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), dpropMap
                  .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey()));

            // The DHCP flag becomes a label: "true" in any case gives the dynamic routing text,
            // and any other string, including null, gives the static text. These two lookups use
            // the overload without m_Locale.
            if (dpropMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED
                  .getKey())) {
               // get route
               String szValue = (String) dpropMap
                  .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED
                     .getKey());
               if (Boolean.parseBoolean(szValue)) {
                  szValue = VirtualizationUtils.getResourceValue("virtual.plugin.routing.dynamic"); //$NON-NLS-1$
               }
               else {
                  szValue = VirtualizationUtils.getResourceValue("virtual.plugin.routing.static"); //$NON-NLS-1$
               }
               dpropMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED
                  .getKey(), szValue);
            }
            // The first panel reads HOST_NAME, which now holds the DNS name whenever that key was
            // collected.
            elementDNS = getSoftwareInfoPanel(dpropMap, m_DNSDetails, DNSTitle);
            contentList.add(elementDNS);
            contentList.add(getSoftwareInfoPanel(dpropMap, m_DNSServerDetails, DNSServerTitle));
            contentList.add(getSoftwareInfoPanel(dpropMap, m_DNSGatewayDetails, DNSGatewayTitle));

            // Appended only inside the HOSTSYSTEM branch, so a collection without that entry
            // leaves the selected tab with no entry.
            FlexUtils.appendSingleStackElementToViewStack(doc, elementViewStack, contentList,
               szTabId, szDNS);
         }
      }
      catch (Exception e) {
         // Any exception while unwrapping or building replaces the tab with a general error entry
         // carrying the message.
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building VMware DNS and Routing link tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szDNS,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT + "setLicensed", "Finished setDNSRouting"); //$NON-NLS-1$ //$NON-NLS-2$
   }// end setDNSRouting

   /**
    * setVirtualizationService method properties for Virtualization service settings
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setVirtualizationService(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Entering setVirtualizationService"); //$NON-NLS-1$

      String szVirtual = VirtualizationUtils.getResourceValue(
         "virtual.navnode.management.serverConfig.software.virtualService.label", m_Locale); //$NON-NLS-1$
      // The tab id is the numeric tab value as text, as in the other setters.
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VIRTUAL_SERVICE_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 301) {
         // Only type 301 has a virtualization service tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT, "Finished setVirtualizationService. Not HyperVServer"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VIRTUAL_SERVICE_TAB
            .getTabValueStr())) {
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         Trace
            .logInfo(TRACE_CONTEXT + "setVirtualizationService", "Virtualization service link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szVirtual);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // One topic; its result is read from the VIRTUAL SERVICE SETTINGS entry below.
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VIRTUAL_SERVICE_SETTINGS);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         // do a data collection
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException is caught around the collection; its code becomes the error entry's
         // first argument.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT + "setVirtualizationService", "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szVirtual,
            "Error"); //$NON-NLS-1$
         return;
      }

      // setup various titles
      String szGeneral = VirtualizationUtils.getResourceValue( //$NON-NLS-1$
         "virtual.form.virtualization.service.general.label", m_Locale);
      // Four titles, one per panel, added below in the order general, path, dates, MAC.
      Title vTitle = new Title(szGeneral, "disabled"); //$NON-NLS-1$
      String szPath = VirtualizationUtils.getResourceValue("virtual.form.virtualization.service.pathinfo.label", m_Locale); //$NON-NLS-1$
      Title vPathTitle = new Title(szPath, "disabled"); //$NON-NLS-1$
      String szDate = VirtualizationUtils.getResourceValue("virtual.form.virtualization.service.timestamp.label", m_Locale); //$NON-NLS-1$
      Title vDateTitle = new Title(szDate, "disabled"); //$NON-NLS-1$
      String szMac = VirtualizationUtils.getResourceValue("virtual.form.virtualization.service.macaddr.label", m_Locale); //$NON-NLS-1$
      Title vMacTitle = new Title(szMac, "disabled"); //$NON-NLS-1$
      Element elementVirt = null;
      ArrayList contentList = new ArrayList();

      try {
         Trace
            .logInfo(TRACE_CONTEXT + "setVirtualizationService", "Building Hyper-V Virtualization service settings tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // Get Host System Properties from the data collection
         if (propMap
            .containsKey("VIRTUAL SERVICE SETTINGS")) { //$NON-NLS-1$
            ArrayList vList = (ArrayList) propMap
               .getProperty("VIRTUAL SERVICE SETTINGS"); //$NON-NLS-1$
            // Only the first settings map is used. An empty list throws in get(0), and the catch
            // below shows an error entry instead.
            PropertyMap vPropMap = (PropertyMap) vList.get(0);

            // Units are converted once, before any of the four panels reads the shared map.
            VirtualizationUtils.convertPropertyMapUnits(vPropMap, m_UnitConverter);
            elementVirt = getSoftwareInfoPanel(vPropMap, m_VirtualServiceDetails, vTitle);
            contentList.add(elementVirt);
            contentList.add(getSoftwareInfoPanel(vPropMap, m_VirtualPathDetails, vPathTitle));
            contentList.add(getSoftwareInfoPanel(vPropMap, m_VirtualDateDetails, vDateTitle));
            contentList.add(getSoftwareInfoPanel(vPropMap, m_VirtualMacDetails, vMacTitle));
            // All four panels form one stack entry. Without the VIRTUAL SERVICE SETTINGS key
            // nothing is appended for the selected tab.
            FlexUtils.appendSingleStackElementToViewStack(doc, elementViewStack, contentList,
               szTabId, szVirtual);
         }
      }
      catch (Exception e) {
         // Any exception while building the four panels replaces the tab with a general error
         // entry.
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building Hyper-V Virtualization Servicelink tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szVirtual,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT + "setVirtualizationService",
         "Finished setVirtualizationService"); //$NON-NLS-1$ //$NON-NLS-2$
   }// end setVirtualizationService

   /**
    * setVMStartStop method sets property values for the VM Start&Stop info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setVMStartStop(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Starting setVMStartStop"); //$NON-NLS-1$

      String szStartStop = VirtualizationUtils.getResourceValue(                                      //$NON-NLS-1$
         "virtual.deck.serverConfigVMStartShutdown.title", m_Locale);
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VM_START_STOP_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 100) {
         // Only type 100 has a start/stop tab; other types leave no slot in the stack.
         Trace.logInfo(TRACE_CONTEXT, "Finished setSecurityProfile. Not ESX Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_VM_START_STOP_TAB
            .getTabValueStr())) {
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         Trace
            .logInfo(TRACE_CONTEXT + "setVMStartStop", "Virtual machine start/stop link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szStartStop);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // One topic supplies both the HOSTSYSTEM host settings and the VMS START STOP per-machine
      // list.
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_VM_START_STOP);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         // do a data collection
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Collection failures become an error entry carrying the VsiException code; other
         // building failures are handled further down.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szStartStop,
            "Error"); //$NON-NLS-1$
         return;
      }

      // The tab label doubles as the host panel's title and, below, the grid's title.
      Title StartStopTitle = new Title(szStartStop, "disabled"); //$NON-NLS-1$

      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building VMware Startup/Shutdown link tab"); //$NON-NLS-1$ //$NON-NLS-2$

         // Get Host System Properties from the data collection
         if (propMap.containsKey("HOSTSYSTEM")) { //$NON-NLS-1$
            ArrayList startStopList = (ArrayList) propMap
               .getProperty("HOSTSYSTEM"); //$NON-NLS-1$
            // Only the first host map is read; its rewrites are local to the host panel.
            PropertyMap vmPropMap = (PropertyMap) startStopList.get(0);
            ArrayList vmContentList = new ArrayList();
            ArrayList vmList = new ArrayList();
            // Units are converted before the flag and delay rewrites, so the converter sees the
            // raw values for those keys.
            VirtualizationUtils.convertPropertyMapUnits(vmPropMap, m_UnitConverter);

            if (vmPropMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                  .getKey())) {
               // The value's text is parsed, so a Boolean object and the string "true" both count
               // as enabled. The raw flag is then replaced with the localized enabled or disabled
               // label.
               Boolean szEnabled = Boolean
                  .parseBoolean(vmPropMap
                     .getProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                           .getKey())
                     .toString());
               if (szEnabled) {
                  vmPropMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                           .getKey(),
                        VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                           "virtual.plugin.datalogging.enabled.label", m_Locale)); //$NON-NLS-1$
               }
               else {
                  vmPropMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                           .getKey(),
                        VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                           "virtual.plugin.datalogging.disabled.label", m_Locale)); //$NON-NLS-1$
               }
            }

            // convert the delays to minute strings
            if (vmPropMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                  .getKey())
               || vmPropMap
                  .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                     .getKey())) {
               // Entered when at least one delay key exists. Both values are read and both keys
               // are written with getMinuteString's result, so the other key is set even if it was
               // absent.
               String szStartDelay = (String) vmPropMap
                  .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                     .getKey());
               String szStopDelay = (String) vmPropMap
                  .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                     .getKey());
               vmPropMap.setProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey(),
                  VirtualizationUtils.getMinuteString(szStartDelay));
               vmPropMap
                  .setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey(),
                     VirtualizationUtils.getMinuteString(szStopDelay));
            }

            // The host panel is added first; the per-machine grid, if present, follows it in the
            // same stack entry.
            vmContentList.add(getSoftwareInfoPanel(vmPropMap, m_StartStopDetails, StartStopTitle));
            // Per virtual machine start/stop settings
            if (propMap
               .containsKey("VMS START STOP")) { //$NON-NLS-1$
               // Without VMS START STOP only the host panel is shown.
               vmList = (ArrayList) propMap
                  .getProperty("VMS START STOP"); //$NON-NLS-1$
               // The whole list is unit-converted first. The loop then rewrites each machine map
               // in place, and the grid is built from those same maps.
               VirtualizationUtils.convertPropertyMapUnits(vmList, m_UnitConverter);
               Iterator iv = vmList.iterator();
               while (iv.hasNext()) {
                  PropertyMap vPropMap = (PropertyMap) iv.next();
                  // set up order
                  if (vPropMap
                     .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_ORDER
                        .getKey())) {
                     String szValue = (String) vPropMap
                        .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_ORDER
                           .getKey());
                     // A start order of -1 shows as an empty cell; other values keep their
                     // original text. Example: "2" stays "2", "-1" becomes "". A non-numeric value
                     // makes parseInt throw NumberFormatException, and the outer catch turns the
                     // whole tab into an error entry.
                     if (Integer.parseInt(szValue) == -1) {
                        szValue = "";
                     }
                     vPropMap
                        .setProperty(
                           VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_ORDER.getKey(),
                           szValue);
                  }

                  if (vPropMap
                     .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                        .getKey())) {
                     // Same enabled-flag rewrite as for the host map, applied to each machine's
                     // row.
                     Boolean szEnabled = Boolean
                        .parseBoolean(vPropMap
                           .getProperty(
                              VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                                 .getKey())
                           .toString());
                     if (szEnabled) {
                        vPropMap
                           .setProperty(
                              VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                                 .getKey(),
                              VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                                 "virtual.plugin.datalogging.enabled.label", m_Locale)); //$NON-NLS-1$
                     }
                     else {
                        vPropMap
                           .setProperty(
                              VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED
                                 .getKey(),
                              VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                                 "virtual.plugin.datalogging.disabled.label", m_Locale)); //$NON-NLS-1$
                     }
                  }
                  // convert the delays to minute strings
                  if (vPropMap
                     .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                        .getKey())
                     || vPropMap
                        .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                           .getKey())) {
                     // Same delay rewrite as for the host: when either key is present, both are
                     // set from getMinuteString.
                     String szStartDelay = (String) vPropMap
                        .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC
                           .getKey());
                     String szStopDelay = (String) vPropMap
                        .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC
                           .getKey());
                     vPropMap.setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey(),
                        VirtualizationUtils.getMinuteString(szStartDelay));
                     vPropMap
                        .setProperty(
                           VSIConstantsInterface.KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey(),
                           VirtualizationUtils.getMinuteString(szStopDelay));
                  }
               }
               // The grid reads the rewritten row maps through m_StartStopCols. The empty Vector
               // means it has no linked info panels.
               vmContentList.add(FlexUtils.createDataGrid(vmList, szStartStop, "", //$NON-NLS-1$
                  m_StartStopCols, new Vector()));
            }
            // The host panel and the grid are appended as one stack entry for this tab.
            FlexUtils.appendSingleStackElementToViewStack(doc, elementViewStack, vmContentList,
               szTabId, szStartStop);
         }
      }
      catch (Exception e) {
         // Any exception in the host or per-machine rewrites replaces the whole tab with a general
         // error entry.
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building VMware startup/shutdown link tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szStartStop,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setVMStartStop"); //$NON-NLS-1$
   }// end setVMStartStop

   /**
    * setSecurityProfile method sets property values for the Security Profile
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    * @throws VsiException
    */
   private void setSecurityProfile(Document doc, Element elementViewStack) throws VsiException {

      Trace.logInfo(TRACE_CONTEXT, "Starting setSecurityProfile"); //$NON-NLS-1$

      String szSecurity = VirtualizationUtils.getResourceValue(
         "virtual.navnode.management.serverConfig.securityProfile.label", m_Locale); //$NON-NLS-1$
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SECURITY_PROFILE_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 100) {
         // Only type 100 has a security profile tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT, "Finished setSecurityProfile. Not ESX Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SECURITY_PROFILE_TAB
            .getTabValueStr())) {
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         Trace
            .logInfo(TRACE_CONTEXT + "setSecurityProfile", "Security profile link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szSecurity);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_SECURITY_PROFILE);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         // do a data collection
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException from this collection is caught here, becoming an error entry with its
         // code.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szSecurity,
            "Error"); //$NON-NLS-1$
         return;
      }

      Element elementSecurity = null;

      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building VMware Security profile link tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // Fill in general information
         if (propMap
            .containsKey("SECURITY PROFILE")) { //$NON-NLS-1$
            ArrayList securityList = (ArrayList) propMap
               .getProperty("SECURITY PROFILE"); //$NON-NLS-1$
            // Each firewall row map is rewritten in place, and the grid is then built from the
            // same list.
            Iterator i = securityList.iterator();
            while (i.hasNext()) {
               PropertyMap securityMap = (PropertyMap) i.next();
               // translate the enabled flag
               if (securityMap
                  .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED
                     .getKey())) {

                  // The value's text is parsed, so only "true" in any case shows the enabled
                  // label; anything else shows the disabled label.
                  Boolean szEnabled = Boolean.parseBoolean(securityMap.getProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED.getKey()).toString());
                  if (szEnabled) {
                     securityMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED
                        .getKey(), VirtualizationUtils.getResourceValue(
                        "virtual.plugin.datalogging.enabled.label", m_Locale)); //$NON-NLS-1$  
                  }
                  else {
                     securityMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_SECURITY_ENABLED
                        .getKey(), VirtualizationUtils.getResourceValue(
                        "virtual.plugin.datalogging.disabled.label", m_Locale)); //$NON-NLS-1$  
                  }
               }
            }
            // The grid has no linked info panels, as the empty Vector shows.
            elementSecurity = FlexUtils.createDataGrid(securityList, szSecurity, "", m_SecurityCols, //$NON-NLS-1$
               new Vector());
            // Appended as a single element of kind DataGridWDetailsPanel, not through the
            // single-stack helper. Without the SECURITY PROFILE key nothing is appended.
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elementSecurity, szTabId,
               szSecurity, "DataGridWDetailsPanel"); //$NON-NLS-1$
         }
      }
      catch (Exception e) {
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building VMware security profile link tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szSecurity,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setSecurityProfile"); //$NON-NLS-1$
   }// end setSecurityProfile

   /**
    * setLicenseAddOns method sets property values for the add ons info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setLicenseAddOns(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Starting setLicenseAddOns"); //$NON-NLS-1$

      String szAddon = VirtualizationUtils.getResourceValue(
         "virtual.form.licensedFeatures.addOns.section", m_Locale); //$NON-NLS-1$
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_ADDONS_TAB.getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 100) {
         // Only type 100 has an add-ons tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT, "Finished setLicenseAddOns. Not ESX Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_ADDONS_TAB.getTabValueStr())) {
         Trace.logInfo(TRACE_CONTEXT + "setLicensedAddOns", //$NON-NLS-1$
            "Add Ons link not selected return empty stack element"); //$NON-NLS-1$
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szAddon);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // This is the same topic setLicensed requests. This method reads only the LICENSE ADD ONS
      // entry of the result.
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_LICENSED_FEATURES);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         // Need to get map to call various property values from collection
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException is caught around the collection; its code becomes the error entry's
         // first argument.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szAddon,
            "Error"); //$NON-NLS-1$
         return;
      }

      // Unlike most setters here, a missing entry does not leave the tab out: the else branch
      // appends a general error entry with an empty message.
      if (propMap
         .containsKey("LICENSE ADD ONS")) { //$NON-NLS-1$
         Element elementAddOn = null;
         try {
            Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building VMware add ons link tab"); //$NON-NLS-1$ //$NON-NLS-2$
            // Fill in general information
            ArrayList addOnList = (ArrayList) propMap
               .getProperty("LICENSE ADD ONS"); //$NON-NLS-1$
            // Units in each add-on row are converted in place before the grid reads them.
            VirtualizationUtils.convertPropertyMapUnits(addOnList, m_UnitConverter);
            // Columns come from m_LicenseCols, which initialize fills for this tab as well as for
            // the licensed tab.
            elementAddOn = FlexUtils.createDataGrid(addOnList, szAddon, "", m_LicenseCols, //$NON-NLS-1$
               new Vector());
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elementAddOn, szTabId,
               szAddon, "DataGridWDetailsPanel"); //$NON-NLS-1$
         }
         catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT,
               "Exception building VMware add on link tab :" + e.getMessage()); //$NON-NLS-1$
            // Any exception while converting or building the grid becomes a general error entry
            // carrying the message.
            Element elmError = FlexUtils.getErrorElement(
               "virtual.plugin.error.general.label", "", e.getMessage(), m_Locale); //$NON-NLS-1$ //$NON-NLS-2$
            FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szAddon,
               "Error"); //$NON-NLS-1$
         }
      }
      else {
         // no add ons collected, show a general error
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", "", m_Locale); //$NON-NLS-1$ //$NON-NLS-2$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szAddon,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setLicenseAddOns"); //$NON-NLS-1$
   }// end setLicenseAddOn

   /**
    * setUpdates method sets property values for the updates info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setUpdates(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Starting setUpdates"); //$NON-NLS-1$

      String szUpDates = VirtualizationUtils.getResourceValue("virtual.control.update.label", m_Locale); //$NON-NLS-1$
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_UPDATE_TAB.getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 200) {
         // Only type 200 has an updates tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT, "Finished setUpdates"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_UPDATE_TAB.getTabValueStr())) {
         Trace.logInfo(TRACE_CONTEXT + "setUpdates", //$NON-NLS-1$
            "Updates link not selected return empty stack element"); //$NON-NLS-1$
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szUpDates);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_UPDATE);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         // Need to get map to call various property values from collection
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException from this collection is caught here; its code becomes the error
         // entry's first argument.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szUpDates,
            "Error"); //$NON-NLS-1$
         return;
      }

      Title UpDatesTitle = new Title(szUpDates, "disabled"); //$NON-NLS-1$
      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Building Xen Server update link tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // The top-level collected map goes straight to the panel, with no nested list unwrapped
         // and no values rewritten. The update keys must therefore sit at its top level.
         Element elementUpDates = getSoftwareInfoPanel(propMap, m_UpDatesDetails, UpDatesTitle);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elementUpDates, szTabId,
            szUpDates, "InfoPanel"); //$NON-NLS-1$
      }
      catch (Exception e) {
         Trace.logError(TRACE_CONTEXT + "getLayout", //$NON-NLS-1$
            "Exception building Xen Server license update tab: " + e.toString()); //$NON-NLS-1$
         // Any exception while building the panel becomes a general error entry in place of the
         // updates panel.
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szUpDates,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setUpdates"); //$NON-NLS-1$
   }// end setUpdates

   /**
    * setSystemResource method sets property values for the system resource info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setSystemResource(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Starting setSystemResource"); //$NON-NLS-1$

      String szResource = VirtualizationUtils.getResourceValue(
         "virtual.form.serverConfigSysResourceAlloc.sysResourcePools.section", m_Locale); //$NON-NLS-1$
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 100
         && m_QueryObject.getObjectType() != 301) {
         // Types 100 and 301 both have a resource pool tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT,
            "Finished setSystemResource. Not a ESX Server or Hyper-V Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TAB
            .getTabValueStr())) {
         Trace
            .logInfo(TRACE_CONTEXT + "setSystemResource", "System resource link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szResource);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // Two topics: RESOURCE ALLOC supplies the grid rows, and the drill topic supplies the maps
      // for the info panels.
      propTopic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_ALLOC);

      propTopic
         .add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException is caught around the collection; it yields an error entry with the
         // collector's code.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szResource,
            "Error"); //$NON-NLS-1$
         return;
      }

      Element elementResource = null;

      try {
         Trace
            .logInfo(TRACE_CONTEXT + "getLayout", "Building VMware system resource allocation link tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // Fill in general information
         if (propMap
            .containsKey("RESOURCE ALLOC")) { //$NON-NLS-1$
            ArrayList resourceList = (ArrayList) propMap
               .getProperty("RESOURCE ALLOC"); //$NON-NLS-1$
            // Fetched once RESOURCE ALLOC is present, with no containsKey check of its own. It
            // feeds the panel builders only, not the grid.
            ArrayList detailList = (ArrayList) propMap
               .getProperty("RESOURCE ALLOC DRILL"); //$NON-NLS-1$
            // vPanelIds lists the property keys that identify info panels, and it is passed with
            // the rows to createDataGrid.
            Vector vPanelIds = new Vector();
            // Build up the Resource Pool(s)s
            // Check if ESX or HyperV
            if (m_QueryObject.getObjectType() == 100) {
               // Type 100 uses two panel groups. The > 0 guard holds as long as the constant stays
               // positive.
               m_nNumPanels = RESOURCE_TAB_PANELS_ESX;
               if (m_nNumPanels > 0) {
                  String szCpuId = VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_NAME
                     .getKey();
                  String szMemoryId = VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_KEY
                     .getKey();
                  vPanelIds.add(szCpuId);
                  vPanelIds.add(szMemoryId);
                  // The same detail list is passed twice. The first pass builds CPU panels
                  // identified by NAME with m_ResourceDetails, and the second builds memory panels
                  // identified by KEY with m_ResourceMemDetails. Both passes mutate the same maps,
                  // so the memory pass sees maps the CPU pass already rewrote.
                  m_InfoPanelsElement = createInfoPanelsElement(detailList, detailList, szCpuId,
                     szMemoryId, VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                        "virtual.plugin.infopanel.resourcepool.details.label", m_Locale)); //$NON-NLS-1$
               }
            }
            if (m_QueryObject.getObjectType() == 301) {
               // Type 301 uses one panel group, identified by the PARENT key, built by
               // createHyperVInfoPanelsElement.
               m_nNumPanels = RESOURCE_TAB_PANELS_HYPERV;
               if (m_nNumPanels > 0) {
                  String szPoolId = VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT
                     .getKey();
                  vPanelIds.add(szPoolId);
                  m_InfoPanelsElement = createHyperVInfoPanelsElement(detailList, szPoolId,
                     VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                        "virtual.plugin.infopanel.resourcepool.details.label", m_Locale)); //$NON-NLS-1$
               }
            }

            // The grid uses m_ResourceCols, whose columns initialize chose by object type.
            elementResource = FlexUtils.createDataGrid(resourceList, szResource, "", //$NON-NLS-1$
               m_ResourceCols, vPanelIds);

            // Combine the data grid with the info panels
            Element resourceElement = FlexUtils.getDataGridWInfoPanelLayout(elementResource,
               m_InfoPanelsElement, m_szLayoutType, m_nNumPanels);

            // The combined layout, the grid alone and the panels element are all passed on.
            // m_InfoPanelsElement is null whenever the panel builder caught an exception, and that
            // null goes through unchanged.
            FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, resourceElement,
               elementResource, m_InfoPanelsElement, szTabId, szResource,
               "DataGridWDetailsPanel"); //$NON-NLS-1$
         }
      }
      catch (Exception e) {
         // Any exception while building the grid or layout replaces the tab with a general error
         // entry.
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building VMware system resource allocation link tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szResource,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setSystemResource"); //$NON-NLS-1$
   }// end setSystemResource

   /**
    * setSystemResourceType method sets property values for the system resource types info panel
    * 
    * @param doc - Document owning the view stack
    * @param elementViewStack - View stack the tab is appended to
    */
   private void setSystemResourceType(Document doc, Element elementViewStack) {

      Trace.logInfo(TRACE_CONTEXT, "Starting setSystemResourceType"); //$NON-NLS-1$

      String szResource = VirtualizationUtils.getResourceValue(
         "virtual.form.serverConfigSysResourceAlloc.sysResourcePoolType.label", m_Locale); //$NON-NLS-1$
      String szTabId = Integer
         .toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB
            .getTabValue());

      // Get Types
      if (m_QueryObject.getObjectType() != 301) {
         // Only type 301 has a resource type tab; other types leave no slot.
         Trace.logInfo(TRACE_CONTEXT, "Finished setSystemResource. Not Hyper-V Server"); //$NON-NLS-1$
         return;
      }

      if (!m_szLinkRequestType
         .equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB
            .getTabValueStr())) {
         Trace
            .logInfo(TRACE_CONTEXT + "setSystemResourceType", "System resource link not selected return empty stack element"); //$NON-NLS-1$ //$NON-NLS-2$
         // For an unselected tab, an empty placeholder keeps the slot, and no topic is collected.
         FlexUtils.appendEmptyElementToViewStack(doc, elementViewStack, szTabId, szResource);
         return;
      }

      // Define topics to collect
      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propTopic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
      // RESOURCE TYPE supplies the grid rows and the drill topic the panel maps, mirroring the two
      // topics of setSystemResource.
      propTopic
         .add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_TYPE);
      propTopic
         .add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL);
      PropertyMap propMap = new PropertyMap();

      // try to collect data
      try {
         Trace.logInfo(TRACE_CONTEXT + "getLayout", "Collecting software topics"); //$NON-NLS-1$ //$NON-NLS-2$
         // Only VsiException is caught around the collection; its code becomes the error entry's
         // first argument.
         propMap = VirtualizationUtils.getPropertyMap(m_QueryObject, propTopic);
      }
      catch (VsiException vsiEx) {
         Trace.logError(TRACE_CONTEXT, "Exception is :" + vsiEx.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement(Integer.toString(vsiEx.getErrorCode()), "", //$NON-NLS-1$
            vsiEx.getMessage(), m_Locale);
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szResource,
            "Error"); //$NON-NLS-1$
         return;
      }

      Element elementResource = null;

      try {
         Trace
            .logInfo(TRACE_CONTEXT + "getLayout", "Building HyperV system resource types link tab"); //$NON-NLS-1$ //$NON-NLS-2$
         // Fill in general information
         if (propMap
            .containsKey("RESOURCE TYPE")) { //$NON-NLS-1$
            ArrayList resourceList = (ArrayList) propMap
               .getProperty("RESOURCE TYPE"); //$NON-NLS-1$
            // The drill list is read unconditionally once RESOURCE TYPE is present, and it feeds
            // the info panels only.
            ArrayList detailList = (ArrayList) propMap
               .getProperty("RESOURCE TYPE DRILL"); //$NON-NLS-1$
            Vector vPanelIds = new Vector();
            // Build up the Resource Pool(s) info panels
            if (m_QueryObject.getObjectType() == 301) {
               // The early return above already rules out every other type, so this branch always
               // runs here: one panel group keyed by PARENT.
               m_nNumPanels = RESOURCE_TAB_PANELS_HYPERV;
               if (m_nNumPanels > 0) {
                  String szPoolId = VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT
                     .getKey();
                  vPanelIds.add(szPoolId);
                  // Reuses the type 301 builder and m_ResourceDetails, so resource type panels
                  // share the pool panels' row layout and value rewrites.
                  m_InfoPanelsElement = createHyperVInfoPanelsElement(detailList, szPoolId,
                     VirtualizationUtils.getResourceValue( //$NON-NLS-1$
                        "virtual.plugin.infopanel.resourcepool.details.label", m_Locale)); //$NON-NLS-1$
               }
            }

            // Grid columns are the type 301 set that initialize fills for either resource tab.
            elementResource = FlexUtils.createDataGrid(resourceList, szResource, "", //$NON-NLS-1$
               m_ResourceCols, vPanelIds);

            // Combine the data grid with the info panels
            Element resourceElement = FlexUtils.getDataGridWInfoPanelLayout(elementResource,
               m_InfoPanelsElement, m_szLayoutType, m_nNumPanels);

            // Appended with the grid and panels in the same way as in setSystemResource; a null
            // panels element is passed on unchanged.
            FlexUtils.appendElementToViewStackWDatagrid(doc, elementViewStack, resourceElement,
               elementResource, m_InfoPanelsElement, szTabId, szResource,
               "DataGridWDetailsPanel"); //$NON-NLS-1$
         }
      }
      catch (Exception e) {
         // Any exception while building the grid or layout replaces the tab with a general error
         // entry.
         Trace.logInfo(TRACE_CONTEXT,
            "Exception building VMware system resource allocation link tab :" + e.getMessage()); //$NON-NLS-1$
         Element elmError = FlexUtils.getErrorElement("virtual.plugin.error.general.label", //$NON-NLS-1$
            "", e.getMessage(), m_Locale); //$NON-NLS-1$
         FlexUtils.appendElementToViewStack(doc, elementViewStack, elmError, szTabId, szResource,
            "Error"); //$NON-NLS-1$
      }
      Trace.logInfo(TRACE_CONTEXT, "Finished setSystemResource"); //$NON-NLS-1$
   }// end setSystemResourceType

   /**
    * Method getSoftwareInfoPanel creates an appropriate Info Panel based on object creation
    * 
    * @param propMap - Property Map
    * @param details - The details to be displayed
    * @param title - The panel title
    * @return Element - The info panel Element
    */
   public Element getSoftwareInfoPanel(PropertyMap propMap, Vector details, Title title) {
      Trace.logInfo(TRACE_CONTEXT + "getSoftwareInfoPanel",
         "Create a software related info panel"); //$NON-NLS-1$ //$NON-NLS-2$
      Element element = null;
      try {
         // A null map skips creation and returns null. The unit GUID key is passed as the detail
         // id for every software panel, whereas the resource panels pass pool keys.
         if (propMap != null) {
            // Call createDetails to build the drill down panel
            element = FlexUtils.createDetails(propMap, title, VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey(), details);
         }
      }
      catch (IOException ioe) {
         // Only IOException is caught, and it is logged at info level; the method then returns
         // null rather than an error element.
         Trace.logInfo(TRACE_CONTEXT + "getSoftwareInfoPanel", "Exception: " + ioe.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Callers add this possibly null element to their content lists or append it as is.
      return element;
   }

   /**
    * Description : createInfoPanelsElement method creates the CPU and memory info panels for the
    * resource pools
    * 
    * @param vmList - Property maps used for the CPU info panels
    * @param hostList - Property maps used for the memory info panels
    * @param szDetailId - Property name identifying the CPU info panels
    * @param szHDetailId - Property name identifying the memory info panels
    * @param szInfoTitle - Title for the info panels
    * 
    * @return Element - An infoPanel element
    */
   private Element createInfoPanelsElement(ArrayList<PropertyMap> vmList,
         ArrayList<PropertyMap> hostList, String szDetailId, String szHDetailId, String szInfoTitle) {
      try {
         // A separate document is created for the panels. Its root, titled with szInfoTitle, is
         // what setSystemResource stores in m_InfoPanelsElement.
         Document doc = XmlHelper.createDocument("infopanels"); //$NON-NLS-1$
         Element elementInfoPanels = doc.getDocumentElement();
         // Title
         elementInfoPanels.setAttribute("title", szInfoTitle); //$NON-NLS-1$
         // Details
         Title cpuTitle = new Title(VirtualizationUtils.getResourceValue( //$NON-NLS-1$
            "virtual.plugin.cpu.label", m_Locale), "nodisplay"); //$NON-NLS-1$
         // Both panel titles use the nodisplay mode, unlike the disabled mode used by the software
         // panels.
         Title memTitle = new Title(VirtualizationUtils.getResourceValue( //$NON-NLS-1$
            "virtual.plugin.memory.label", m_Locale), "nodisplay"); //$NON-NLS-1$
         // CPU pass: for each map, the limits and the CPU expandable flag are rewritten, units
         // converted, and one details element built with m_ResourceDetails.
         for (int i = 0; i < vmList.size(); i++) {
            PropertyMap propMap = vmList.get(i);
            // check for unlimited settinggs
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ
                  .getKey())) {
               String limit = propMap.getProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey())
                  .toString();
               // The test is on the value's text, so -1 stored as a number or as a string both
               // become the unlimited label. Any other value goes through convertToProcessorUnit
               // with true as its second argument.
               limit = (limit.equals("-1")) ? //$NON-NLS-1$
                  VirtualizationUtils.getResourceValue("virtual.plugin.usage.unlimited", m_Locale) : //$NON-NLS-1$
                  VirtualizationUtils.convertToProcessorUnit(limit, true);
               propMap
                  .setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(),
                     limit);
            }
            // check for unlimited settinggs
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB
                  .getKey())) {
               String limit = propMap.getProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey())
                  .toString();
               // MB to GB: the value is divided by 1024 and formatted with at most two decimals.
               // Example: "2048" gives "2" and "1536" gives "1.5", each followed by a space and
               // the gigabyte label. A pattern-built DecimalFormat uses the JVM default locale for
               // separators, not m_Locale.
               DecimalFormat format = new DecimalFormat("#.##");
               limit = (limit.equals("-1")) ? VirtualizationUtils.getResourceValue(
                  "virtual.plugin.usage.unlimited", m_Locale) : format.format(Float
                  .parseFloat(limit) / 1024f) + " " //$NON-NLS-1$ 
                  + VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", m_Locale); //$NON-NLS-1$
               // A zero limit formats as "0" plus the label. Only when the whole text is exactly
               // "0 GB" is it reduced to a bare "0".
               if (limit.equals("0 GB")) {
                  limit = "0";
               }
               propMap
                  .setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),
                     limit);
            }

            // Conversion runs after both limits are rewritten, so convertPropertyMapUnits receives
            // display strings for those two keys.
            VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

            // check for expandable
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND
                  .getKey())) {
               // The value's text is parsed, so only "true" in any case gives the yes label;
               // anything else gives no.
               Boolean expand = Boolean
                  .parseBoolean(propMap
                     .getProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey())
                     .toString());
               if (expand) {
                  propMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.yes", m_Locale)); //$NON-NLS-1$
               }
               else {
                  propMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.no", m_Locale)); //$NON-NLS-1$
               }
            }

            // The CPU title and szDetailId (NAME in setSystemResource) identify this panel. A null
            // result is skipped rather than appended.
            Element elementDetails = FlexUtils.createDetails(propMap, cpuTitle, szDetailId,
               m_ResourceDetails);
            if (elementDetails != null) {
               // The details element belongs to another document. adoptNode moves it into this
               // one, because DOM appendChild rejects a node owned by another document with
               // WRONG_DOCUMENT_ERR.
               doc.adoptNode(elementDetails);
               elementInfoPanels.appendChild(elementDetails);
            }
         }
         // Memory pass. In setSystemResource hostList is the same list as vmList, so these maps
         // already carry the CPU pass's limit and unit rewrites; only the memory expandable flag
         // is rewritten here.
         for (int i = 0; i < hostList.size(); i++) {
            PropertyMap propMap = hostList.get(i);
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND
                  .getKey())) {
               Boolean expand = Boolean
                  .parseBoolean(propMap
                     .getProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey())
                     .toString());
               if (expand) {
                  propMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.yes", m_Locale)); //$NON-NLS-1$
               }
               else {
                  propMap
                     .setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey(),
                        VirtualizationUtils.getResourceValue("virtual.plugin.expandable.no", m_Locale)); //$NON-NLS-1$
               }
            }
            // Memory panels use memTitle, szHDetailId (KEY in setSystemResource) and
            // m_ResourceMemDetails.
            Element elementDetails = FlexUtils.createDetails(propMap, memTitle, szHDetailId,
               m_ResourceMemDetails);
            if (elementDetails != null) {
               doc.adoptNode(elementDetails);
               elementInfoPanels.appendChild(elementDetails);
            }
         }
         // The root holds the CPU panels followed by the memory panels, in list order.
         return elementInfoPanels;
      }
      catch (Exception e) {
         // Any exception, such as a non-numeric memory limit in Float.parseFloat, discards every
         // panel built so far, and null is returned.
         Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
         return null;
      }
   }

   /**
    * Description : createHyperVInfoPanelsElement method creates an info panel element given the
    * list of property maps
    * 
    * @param resList - ArrayList of the property values for each info panel
    * @param szDetailId - Property name to make the title of the info panel
    * @param szInfoTitle - Title for the info apnel
    * @return Element - An infoPanel element
    */
   private Element createHyperVInfoPanelsElement(ArrayList<PropertyMap> resList,
         String szDetailId, String szInfoTitle) {
      try {
         // Separate infopanels document whose titled root is returned to either resource setter.
         Document doc = XmlHelper.createDocument("infopanels"); //$NON-NLS-1$
         Element elementInfoPanels = doc.getDocumentElement();
         // Title
         elementInfoPanels.setAttribute("title", szInfoTitle); //$NON-NLS-1$

         // A single title in nodisplay mode is used for every panel in the group.
         Title resTitle = new Title(VirtualizationUtils.getResourceValue( //$NON-NLS-1$
            "virtual.plugin.infopanel.info.label", m_Locale), "nodisplay"); //$NON-NLS-1$
         // For each map, limits, state and type are rewritten, units converted, and one details
         // element built with m_ResourceDetails.
         for (int i = 0; i < resList.size(); i++) {
            PropertyMap propMap = resList.get(i);

            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ
                  .getKey())) {
               String limit = propMap.getProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey())
                  .toString();
               // Same CPU limit rule as in createInfoPanelsElement: the text -1 gives the
               // unlimited label, and anything else goes through convertToProcessorUnit.
               limit = (limit.equals("-1")) ? //$NON-NLS-1$
                  VirtualizationUtils.getResourceValue("virtual.plugin.usage.unlimited", m_Locale) : //$NON-NLS-1$
                  VirtualizationUtils.convertToProcessorUnit(limit, true);
               propMap
                  .setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(),
                     limit);
            }
            // check for unlimited settinggs
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB
                  .getKey())) {
               String limit = propMap.getProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey())
                  .toString();
               // Same MB-to-GB rule: divide by 1024 and format with at most two decimals plus the
               // gigabyte label, with -1 as unlimited. Example: "512" gives "0.5" and the label.
               DecimalFormat format = new DecimalFormat("#.##");
               limit = (limit.equals("-1")) ? //$NON-NLS-1$
                  VirtualizationUtils.getResourceValue("virtual.plugin.usage.unlimited", m_Locale) : //$NON-NLS-1$
                  format.format(Float.parseFloat(limit) / 1024f) + " " //$NON-NLS-1$
                     + VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", m_Locale); //$NON-NLS-1$
               // Only the exact text "0 GB" collapses to a bare "0".
               if (limit.equals("0 GB")) {
                  limit = "0";
               }
               propMap
               .setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),
                     limit);
            }

            // State and type arrive as raw values. Their text is used as a resource key and
            // replaced with the translation for m_Locale.
            if (propMap
               .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey())) {
               propMap.setProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey(),
                  VirtualizationUtils.getTranslatedResourceValue(propMap.getProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey()).toString(),
                     m_Locale));
            }
            if (propMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE
               .getKey())) {
               propMap.setProperty(
                  VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE.getKey(),
                  VirtualizationUtils.getTranslatedResourceValue(propMap.getProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE.getKey()).toString(),
                     m_Locale));
            }
            // Units are converted after the limit, state and type rewrites, so the converter
            // receives those keys as display strings.
            VirtualizationUtils.convertPropertyMapUnits(propMap, m_UnitConverter);

            // szDetailId (PARENT in both resource setters) identifies each panel. A null result is
            // skipped.
            Element elementDetails = FlexUtils.createDetails(propMap, resTitle, szDetailId,
               m_ResourceDetails);
            if (elementDetails != null) {
               // Adoption is required before appending, since the details element is owned by a
               // different document.
               doc.adoptNode(elementDetails);
               elementInfoPanels.appendChild(elementDetails);
            }
         }
         // The root holds one panel per map that produced a non-null details element, in list
         // order.
         return elementInfoPanels;
      }
      catch (Exception e) {
         Trace.logInfo(TRACE_CONTEXT + "createInfoPanelsElement", "Exception: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
         // Any exception, including a non-numeric memory limit, drops the whole panel group; the
         // caller stores the returned null.
         return null;
      }
   }

}
