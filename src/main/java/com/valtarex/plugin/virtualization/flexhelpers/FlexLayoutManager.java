package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlexLayoutManager {
	private static final String TRACE_CONTEXT = "VirtualPlugin.FlexLayoutManager::";
	private Locale m_Locale = null;

	public static final String MANAGED_REQUEST = "manageRequest";
	public static final String UNMANAGED_REQUEST = "unmanageRequest";
	public static final String ENABLE_LOGGING_REQUEST = "enableLoggingRequest";
	public static final String DISABLE_LOGGING_REQUEST = "disableLoggingRequest";
	public static final String EXPORT_DLS_KEY_REQUEST = "exportDlsKeyRequest";
	public static final String DATE_FILTER_REQUEST = "dateFilterRequest";

	public FlexLayoutManager(Locale locale) {
		m_Locale = locale;
	}

	/**
	 * Return a document that defines a layout for the specified tab of the flex
	 * UI.
	 * 
	 * @param szUnitOid
	 *            OID of the unit.
	 * @param requestType
	 *            The type of tab to return the layout for.
	 * @param szLinkRequestType
	 *            (optional) When the selected tab contains a linkbar, indicates
	 *            the type of link that is selected
	 * @param szDate
	 *            (optional) Filter specified date
	 * @param szTime
	 *            (optional) Filter specified time
	 * @return Document containing the layout for the specified flex tab, or an
	 *         error document if the request type is not recognized
	 * @throws Exception
	 *             if the tab layout could not be created
	 */
	public Document getLayout(String szUnitOid, String requestType, String szLinkRequestType, String szDate,
			String szTime) throws Exception {
		Trace.logInfo(TRACE_CONTEXT + "getLayout", "Start getLayout");

		Document doc = null;
		Element elementResponse = null;
		Element elementLayout = null; // Tab layout specified by request type
		Element elementRoot = null;

		try {
			// The root element serves as both the response element and the layout parent.
			// elementResponse and elementRoot point to the same node, so responseType, controls,
			// linkbar and layout all become siblings under root.
			doc = createRootDocument();
			elementResponse = doc.getDocumentElement();

			// Add the response type to the response
			XmlHelper.createChildValue(elementResponse, "responseType", requestType);

			elementRoot = doc.getDocumentElement();

			elementLayout = null;

			// Request types are compared with equals on requestType, so a null requestType throws
			// NullPointerException. The generic catch below logs and rethrows it.
			if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.GENERAL_TAB.getTabValueStr())) {
				// Create the General Layout
				elementLayout = new GeneralTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType
					.equals(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_ESX_TAB.getTabValueStr())
					|| requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_HOSTS_TAB
							.getTabValueStr())
					|| requestType
							.equals(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_HYPERV_TAB.getTabValueStr())) {
				elementLayout = new HostedHostsTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.TASKS_TAB.getTabValueStr())) {

				Element elmControls = getDateFilterControls();
				if (elmControls != null) {
					// adoptNode is needed because the controls element was built in its own
					// document; DOM refuses to append a node owned by another document. The
					// control block goes under root as a sibling of responseType, ahead of the tab
					// layout, which is only appended after the if/else chain.
					doc.adoptNode(elmControls);
					elementResponse.appendChild(elmControls);
				}

				elementLayout = new TasksTab(szUnitOid, m_Locale, szDate, szTime).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.CLUSTERS_TAB.getTabValueStr())) {
				elementLayout = new ClustersTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType
					.equals(VirtualizationConstants.ServerSettingsTabsEnum.RESOURCES_TAB.getTabValueStr())) {
				elementLayout = new ResourcesTab(szUnitOid, m_Locale, szLinkRequestType).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.DATACENTERS_TAB
					.getTabValueStr())) {
				elementLayout = new DataCentersTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.RESOURCE_POOLS_TAB
					.getTabValueStr())) {
				elementLayout = new ResourcePoolsTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_TAB.getTabValueStr())) {

				// The hardware, software and alarms tabs each add an empty linkbar element with a
				// vertical layout before their own layout. szLinkRequestType selects which link of
				// that bar the tab builds.
				Element layoutInfo = XmlHelper.createChildElement(elementRoot, "linkbar");
				layoutInfo.setAttribute("layout", "vertical");

				elementLayout = new HardwareTab(szUnitOid, m_Locale, szLinkRequestType).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_TAB.getTabValueStr())) {

				Element layoutInfo = XmlHelper.createChildElement(elementRoot, "linkbar");
				layoutInfo.setAttribute("layout", "vertical");

				elementLayout = new SoftwareTab(szUnitOid, m_Locale, szLinkRequestType).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.ALARMS_TAB.getTabValueStr())) {
				Element layoutInfo = XmlHelper.createChildElement(elementRoot, "linkbar");
				layoutInfo.setAttribute("layout", "vertical");

				elementLayout = new AlarmsTab(szUnitOid, m_Locale, szLinkRequestType).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.DATA_LOGGING_TAB
					.getTabValueStr())) {
				Element elmControls = getDataLoggingControls();
				if (elmControls != null) {
					doc.adoptNode(elmControls);
					elementResponse.appendChild(elmControls);
				}

				elementLayout = new DataLoggingTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValueStr())) {
				Element elmControls = getHostedVMsControls();
				if (elmControls != null) {
					doc.adoptNode(elmControls);
					elementResponse.appendChild(elmControls);
				}

				elementLayout = new HostedVmTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.VM_SUMMARY_TAB
					.getTabValueStr())) {
				Element elmControls = getVmGeneralControls(szUnitOid);
				if (elmControls != null) {
					doc.adoptNode(elmControls);
					elementResponse.appendChild(elmControls);
				}

				elementLayout = new VmGeneralTab(szUnitOid, m_Locale).getLayout();
			} else if (requestType.equals(VirtualizationConstants.ServerSettingsTabsEnum.EVENTS_TAB.getTabValueStr())) {
				Element elmControls = getDateFilterControls();
				if (elmControls != null) {
					doc.adoptNode(elmControls);
					elementResponse.appendChild(elmControls);
				}

				elementLayout = new EventsTab(szUnitOid, m_Locale, szDate, szTime).getLayout();
			} else {
				// Could not create layout for the specified request
				Document docError = createXmlError("virtual.plugin.error.general.label", "", "", m_Locale);

				Trace.logInfo(TRACE_CONTEXT + "getLayout", "End getLayout");
				return docError;
			}
		} catch (VsiException vsiEx) {
			// Both handlers log and rethrow the same exception unchanged. VsiException is caught
			// first only to log its message instead of its toString.
			Trace.logError(TRACE_CONTEXT + "getGeneral",
					"Error creating tab: VsiException: " + vsiEx.getMessage());
			throw vsiEx;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getGeneral", "Error creating tab: Error: " + e.toString());
			throw e;
		}

		// Every branch that reaches here has set elementLayout, because the unmatched case returns
		// early with an error document. A tab class that returns null would make adoptNode or
		// appendChild fail outside the try block, so that failure is neither logged nor wrapped.
		doc.adoptNode(elementLayout);
		elementRoot.appendChild(elementLayout);

		Trace.logInfo(TRACE_CONTEXT + "getLayout", "End getLayout");
		return doc;
	}

	/**
	 * Return an element containing a control to filter by date
	 * 
	 * @return control to filter by date
	 */
	public Element getDateFilterControls() {
		Trace.logInfo(TRACE_CONTEXT + "", "Start getEventControls");

		Document docControls = null;
		Element elementControls = null;

		try {
			docControls = XmlHelper.createDocument("controls");
			elementControls = docControls.getDocumentElement();
			// numButtons is set by hand and must match the number of button children appended
			// below.
			elementControls.setAttribute("numButtons", "1");

			FilterDetails filterDetails = new FilterDetails(
					VirtualizationUtils.getResourceValue("virtual.plugin.dateFilter.label", m_Locale),
					VirtualizationUtils.getResourceValue("virtual.form.dateFilter.dateField.label", m_Locale),
					VirtualizationUtils.getResourceValue("virtual.form.dateFilter.timeField.label", m_Locale),
					VirtualizationUtils.getResourceValue("virtual.control.applyFilter.label", m_Locale),
					VirtualizationUtils.getResourceValue("virtual.control.cancel.label", m_Locale));

			Element eDateFilter = getFilterButtonElement("1",
					VirtualizationUtils.getResourceValue("virtual.control.dateFilter.label", m_Locale), filterDetails);

			docControls.adoptNode(eDateFilter);
			elementControls.appendChild(eDateFilter);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getEventControls", "Error creating event controls: Error: "
					+ e.toString());
		}

		Trace.logInfo(TRACE_CONTEXT + "", "Finished getEventControls");

		return elementControls;
	}

	/**
	 * Return an element containing buttons to control a Virtual Machine
	 * 
	 * @param szUnitOid
	 *            OID of the unit
	 * 
	 * @return buttons to control a Virtual Machine
	 */
	public Element getVmGeneralControls(String szUnitOid) {
		Trace.logInfo(TRACE_CONTEXT + "", "Start getVmGeneralControls");

		Document docControls = null;
		Element elementControls = null;

		try {
			docControls = XmlHelper.createDocument("controls");
			elementControls = docControls.getDocumentElement();
			elementControls.setAttribute("numButtons", "1");

			Element eExportDLSKey = getButtonElement("1", VirtualizationUtils.getResourceValue(
					"virtual.control.vm.exportDLSKey.label", m_Locale), EXPORT_DLS_KEY_REQUEST, null, szUnitOid, "");

			docControls.adoptNode(eExportDLSKey);
			elementControls.appendChild(eExportDLSKey);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getVmGeneral",
					"Error creating virtual machine general tab: Error: " + e.toString());
		}

		Trace.logInfo(TRACE_CONTEXT + "getDataLoggingControls", "Finished getVmGeneralControls");

		return elementControls;
	}

	/**
	 * Return an element containing buttons to manage and unmanage hosted
	 * Virtual Machines
	 * 
	 * @return buttons to manage and unmanage hosted Virtual Machines
	 */
	public Element getHostedVMsControls() {
		Trace.logInfo(TRACE_CONTEXT + "getDataLoggingControls", "Start getHostedVMsControls");

		Document docControls = null;
		Element elementControls = null;

		try {
			docControls = XmlHelper.createDocument("controls");
			elementControls = docControls.getDocumentElement();
			elementControls.setAttribute("numButtons", "2");
			// bfield names the VM data field the client reads for each row. Each button carries a
			// bvalue, which pairs it with one value of that field.
			elementControls.setAttribute("bfield", VSIConstantsInterface.KeyNamesEnum.VM_IS_MANAGED.getKey());

			Alert manageAlert = new Alert(VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.managed.warning", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.continue.message", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.yes", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.no", m_Locale));

			// The manage button carries the "no" value as its bvalue, and the unmanage button
			// carries the "yes" value. Swapping them swaps which VMs each button is paired with.
			Element elementManage = getButtonElement(
					"1",
					VirtualizationUtils.getResourceValue("virtual.plugin.control.manageVm.label", m_Locale),
					MANAGED_REQUEST, manageAlert, "", VirtualizationUtils.getResourceValue(
							"virtual.plugin.hostedVms.available.no", m_Locale));

			docControls.adoptNode(elementManage);
			elementControls.appendChild(elementManage);

			Alert unmanageAlert = new Alert(VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.unmanaged.warning", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.continue.message", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.yes", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.no", m_Locale));

			Element elementUnmanage = getButtonElement("2",
					VirtualizationUtils.getResourceValue("virtual.plugin.control.unmanageVm.label", m_Locale),
					UNMANAGED_REQUEST, unmanageAlert, "", VirtualizationUtils.getResourceValue(
							"virtual.plugin.hostedVms.available.yes", m_Locale));

			docControls.adoptNode(elementUnmanage);
			elementControls.appendChild(elementUnmanage);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getHostedVMsControls",
					"Error creating hosted vms controls: Error: " + e.toString());
		}

		Trace.logInfo(TRACE_CONTEXT + "getDataLoggingControls", "Finished getDataLoggingControls");

		return elementControls;
	}

	/**
	 * Return an element containing buttons to enable and disable data logging
	 * 
	 * @return buttons to enable and disable data logging
	 */
	public Element getDataLoggingControls() {
		Trace.logInfo(TRACE_CONTEXT + "getDataLoggingControls", "Start getDataLoggingControls");

		Document docControls = null;
		Element elementControls = null;

		try {
			docControls = XmlHelper.createDocument("controls");
			elementControls = docControls.getDocumentElement();
			elementControls.setAttribute("numButtons", "2");
			elementControls.setAttribute("bfield", DataLoggingTab.DATALOG_STATUS);

			Alert enableAlert = new Alert(VirtualizationUtils.getResourceValue(
					"virtual.plugin.datalogging.enable.warning", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.continue.message", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.yes", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.no", m_Locale));

			// Enable carries the "disabled" label as its bvalue, and disable carries the "enabled"
			// label. Each button is paired with the status opposite to its action. These are
			// localized labels, so they must match the status text produced for the same locale.
			Element eEnableLogging = getButtonElement("1",
					VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.enabled.label", m_Locale),
					ENABLE_LOGGING_REQUEST, enableAlert, "", VirtualizationUtils.getResourceValue(
							"virtual.plugin.datalogging.disabled.label", m_Locale));

			docControls.adoptNode(eEnableLogging);
			elementControls.appendChild(eEnableLogging);

			Alert disableAlert = new Alert(VirtualizationUtils.getResourceValue(
					"virtual.plugin.datalogging.disable.warning", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.continue.message", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.yes", m_Locale), VirtualizationUtils.getResourceValue(
					"virtual.plugin.hostedVms.available.no", m_Locale));

			Element eDisableLogging = getButtonElement(
					"2",
					VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.disabled.label", m_Locale),
					DISABLE_LOGGING_REQUEST, disableAlert, "", VirtualizationUtils.getResourceValue(
							"virtual.plugin.datalogging.enabled.label", m_Locale));

			docControls.adoptNode(eDisableLogging);
			elementControls.appendChild(eDisableLogging);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getDataLogging",
					"Error creating data logging controls: Error: " + e.toString());
		}

		Trace.logInfo(TRACE_CONTEXT + "getDataLoggingControls", "Finished getDataLoggingControls");

		return elementControls;
	}

	/**
	 * Return a button element that contains all attributes necessary to create
	 * a button
	 * 
	 * @param szId
	 *            button id
	 * @param szLabel
	 *            button label
	 * @param szRequestType
	 *            request type sent when the button is clicked
	 * @param alert
	 *            controls the dialog that appears when a button is pressed
	 * @param szUnitOid
	 *            OID of the unit, or empty for none
	 * @param szButtonValue
	 *            value for the button bvalue tag
	 * @return button element that contains all the attributes required to create
	 *         a button
	 */
	private Element getButtonElement(String szId, String szLabel, String szRequestType, Alert alert, String szUnitOid,
			String szButtonValue) {
		Element elementButton = null;
		try {
			Document doc = XmlHelper.createDocument("button");
			elementButton = doc.getDocumentElement();
			elementButton.setAttribute("id", szId);
			XmlHelper.createChildValue(elementButton, "label", szLabel);
			// A non-empty szUnitOid adds an oid attribute to requestType so the request names the
			// unit. Otherwise requestType is plain text.
			if (!szUnitOid.isEmpty()) {
				Element requestType = XmlHelper.createChildValueElement(elementButton, "requestType", szRequestType);
				requestType.setAttribute("oid", szUnitOid);
			} else {
				XmlHelper.createChildValue(elementButton, "requestType", szRequestType);
			}
			XmlHelper.createChildValue(elementButton, "bvalue", szButtonValue);

			// A null alert means no confirmation element is added to the button.
			if (alert != null) {
				Document docAlert = XmlHelper.createDocument("alert");
				Element elementAlert = docAlert.getDocumentElement();
				XmlHelper.createChildValue(elementAlert, "warning", alert.getWarning());
				XmlHelper.createChildValue(elementAlert, "message", alert.getMessage());
				XmlHelper.createChildValue(elementAlert, "yes", alert.getYes());
				XmlHelper.createChildValue(elementAlert, "no", alert.getNo());

				doc.adoptNode(elementAlert);
				elementButton.appendChild(elementAlert);
			}
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getButtonElement", "Failed to create button: " + szId + "  Error:"
					+ e.toString());
		}

		return elementButton;
	}

	/**
	 * Return a button element that contains all attributes necessary to create a
	 * filter button
	 * 
	 * @param szId
	 *            button id
	 * @param szLabel
	 *            button label
	 * @param filter
	 *            filter information
	 * @return button element that contains all the attributes required to create
	 *         a button
	 */
	private Element getFilterButtonElement(String szId, String szLabel, FilterDetails filter) {
		Element elementButton = null;

		try {
			Document doc = XmlHelper.createDocument("button");
			elementButton = doc.getDocumentElement();

			elementButton.setAttribute("id", szId);
			elementButton.setAttribute("type", "filter");
			XmlHelper.createChildValue(elementButton, "label", szLabel);

			Document docFilter = XmlHelper.createDocument("filterdetails");
			Element elementFilter = docFilter.getDocumentElement();
			elementFilter.setAttribute("type", "date");
			XmlHelper.createChildValue(elementFilter, "caption", filter.getCaption());
			XmlHelper.createChildValue(elementFilter, "datelabel", filter.getDateLabel());
			XmlHelper.createChildValue(elementFilter, "timelabel", filter.getTimeLabel());
			XmlHelper.createChildValue(elementFilter, "apply", filter.getApplyLabel());
			XmlHelper.createChildValue(elementFilter, "cancel", filter.getCancelLabel());

			doc.adoptNode(elementFilter);
			elementButton.appendChild(elementFilter);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getFilterButtonElement", "Failed to create button: " + szId + "  Error:"
					+ e.toString());
		}

		return elementButton;
	}

	/**
	 * Create the root document that frames constructed content
	 * 
	 * @return Document that frames constructed flex UI content
	 */
	private Document createRootDocument() {
		// createProcessingInstruction only creates a node and never inserts it, so the returned
		// document does not contain this instruction.
		Document doc = XmlHelper.createDocument("root");
		doc.setXmlVersion("1.0");
		doc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");
		return doc;
	}

	/**
	 * Alert letting the user know how to get the newly generated DLS key file
	 * 
	 * @param filename
	 *            name of the generated DLS key file
	 * @return Document containing the alert
	 */
	public Document getExportDLSAlert(String filename) {
		Document doc = createRootDocument();

		Element elementResponse = doc.getDocumentElement();
		XmlHelper.createChildValue(elementResponse, "responseType",
				EXPORT_DLS_KEY_REQUEST);

		Document docAlert = XmlHelper.createDocument("alert");
		Element elementAlert = docAlert.getDocumentElement();
		XmlHelper.createChildValue(elementAlert, "warning",
				VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.exportDls.notice", m_Locale) + ""
						+ filename);
		XmlHelper.createChildValue(elementAlert, "message", VirtualizationUtils.getResourceValue(
				"virtual.plugin.ok.continue.message", m_Locale));
		XmlHelper.createChildValue(elementAlert, "ok", VirtualizationUtils.getResourceValue(
				"virtual.plugin.ok.message", m_Locale));

		doc.adoptNode(elementAlert);
		elementResponse.appendChild(elementAlert);

		// This is the same document as doc, since elementResponse is its root element.
		return elementResponse.getOwnerDocument();
	}

	/**
	 * Alert letting the user know there was an error generating the DLS key.
	 * 
	 * @return Document containing the alert
	 */
	public Document getExportDLSAlertError() {
		Document doc = createRootDocument();

		Element elementResponse = doc.getDocumentElement();
		XmlHelper.createChildValue(elementResponse, "responseType",
				EXPORT_DLS_KEY_REQUEST);

		Document docAlert = XmlHelper.createDocument("alert");
		Element elementAlert = docAlert.getDocumentElement();
		XmlHelper.createChildValue(elementAlert, "warning",
				VirtualizationUtils.getResourceValue("virtual.plugin.datalogging.exportDls.error", m_Locale));
		XmlHelper.createChildValue(elementAlert, "message", VirtualizationUtils.getResourceValue(
				"virtual.plugin.ok.continue.message", m_Locale));
		XmlHelper.createChildValue(elementAlert, "ok", VirtualizationUtils.getResourceValue(
				"virtual.plugin.ok.message", m_Locale));

		doc.adoptNode(elementAlert);
		elementResponse.appendChild(elementAlert);

		return elementResponse.getOwnerDocument();
	}

	/**
	 * Create an xml document containing the error message to display.
	 * 
	 * @param szErrorKey
	 *            Resource bundle key specifying the error message to display
	 * @param szDefaultValue
	 *            Default error message to display if the key could not be found
	 * @param szDetails
	 *            (Optional) Further details describing the error
	 * @param locale
	 *            Locale used to determine the language to use for error
	 *            messages.
	 * 
	 * @return Xml document containing the error message.
	 */
	public static Document createXmlError(final String szErrorKey, final String szDefaultValue, final String szDetails,
			final Locale locale) {
		Trace.logInfo(TRACE_CONTEXT + "createXmlError", "Start createXmlError");
		Trace.logFine(
				TRACE_CONTEXT + "createXmlError",
				"ErrorKey=" + szErrorKey + " DefaultValue=" + szDefaultValue + "Details=" + szDetails + " Locale="
						+ locale.toString());

		String szErrorMessage = null;

		String szDefault = szDefaultValue;
		// Both branches do the same thing. Whenever szErrorKey is empty, the general error text
		// becomes the fallback, and any given szDefaultValue is ignored. szDefaultValue is used
		// only when a key is supplied.
		if (VirtualizationUtils.isStringEmpty(szDefault) && VirtualizationUtils.isStringEmpty(szErrorKey)) {
			// If both the error message and the key to the error
			// message are empty, use the general error message
			szDefault = VirtualizationUtils.getResourceValue("virtual.plugin.error.general.label", locale);
		} else if (VirtualizationUtils.isStringEmpty(szErrorKey)) {
			// If there is no key to the error message, use the general
			// error message
			szDefault = VirtualizationUtils.getResourceValue("virtual.plugin.error.general.label", locale);
		}

		// The fallback text is returned when the key is missing from the resource bundle.
		szErrorMessage = VirtualizationUtils.getResourceValue(szErrorKey, szDefault, locale);

		Document doc = null;
		Element eResponse = null;

		try {
			doc = XmlHelper.createDocument("root");
			eResponse = doc.getDocumentElement();

			Document docErr = XmlHelper.createDocument("error");
			Element eError = docErr.getDocumentElement();
			XmlHelper.createChildValue(eError, "message", szErrorMessage);

			// A details element is written only for non-null, non-empty details.
			if ((szDetails != null) && (!szDetails.equals(""))) {
				XmlHelper.createChildValue(eError, "details", szDetails);
			}

			doc.adoptNode(eError);
			eResponse.appendChild(eError);
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "createXmlError", "Failed to create XML error response for " + szErrorKey
					+ ". Error: " + e.toString());
		}

		Trace.logInfo(TRACE_CONTEXT + "createXmlError", "Finished createXmlError");

		return doc;
	}
}
