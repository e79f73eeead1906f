package com.valtarex.plugin.virtualization.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FlexHelperUtils
 * This class provides Flex helper methods.
 */
public class FlexHelperUtils {

    private static final String TRACE_CONTEXT = "VirtualPlugin.FlexHelperUtils::";

    /**
     * getTabsNames(Locale locale)
     * This method loops through the ServerSettingsTabsEnum, and return a XML rep of the tabs information needed by
     * Flex.
     * <xmp>
     *  <root>
     *   <tabresources>
     *        <tab>
     *          <idx>0</idx>
     *          <label>...</label>
     *        </tab>
     *    </tabresources>
     *   <responseType>tabresources</responseType>
     * </root>
     * </xmp>
     *
     * @param locale the locale
     * @return XML Document representing the tab's properties
     * @throws IOException an exception
     */
    public static Element getTabNames(Locale locale) throws IOException {
        // Any failure while building the tab document is turned into an error element, so callers
        // get an element back rather than an exception from this block.
        try {

            Trace.logInfo(TRACE_CONTEXT, "Create blank XML document");

            // Create blank XML Document in memory
            Document doc = XmlHelper.createDocument("root");
            doc.setXmlVersion("1.0");
            doc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

            Element elementRoot = doc.getDocumentElement();

            Element elementTabs = XmlHelper.createChildElement(elementRoot, "tabresources");

            // responseType is added as a sibling of tabresources under root, as the layout in the
            // method comment shows.
            XmlHelper.createChildValue(elementRoot, "responseType", "tabresources");

            for (VirtualizationConstants.ServerSettingsTabsEnum tabEntry : VirtualizationConstants.ServerSettingsTabsEnum.values()) {

                Element elementTab = XmlHelper.createChildElement(elementTabs, "tab");
                // idx holds the tab's own value from the enum, not its position in the loop.
                XmlHelper.createChildValue(elementTab, "idx", tabEntry.getTabValue() + "");
                XmlHelper.createChildValue(elementTab, "label", tabEntry.getTabLabel(locale));
            }

            StringWriter stringDoc = new StringWriter();
            // The document is written out only so the trace below can log it; the element returned
            // is the one built in memory.
            XmlHelper.writeDocument(doc, stringDoc);

            Trace.logFine(TRACE_CONTEXT, "getTabsNames() " + "Returning XML Document with Tabs information" + stringDoc.toString());

            return doc.getDocumentElement();
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
            // The failure is reported to Flex as error code 3 with the localized errors.db message
            // and no details element.
            return createXmlError(3, VirtualizationUtils.getResourceValue("errors.db", locale), null);
        }

    }

    /**
     * This function creates an XML error node which can be thrown back
     * to Flex to notify something has gone wrong.
     *
     * @param nErrorCode the error code
     * @param szMsg      user readable error message
     * @param szDetails  technical error details
     * @return Element representing an xml error
     * @throws IOException exception
     */
    public static Element createXmlError(int nErrorCode, String szMsg, String szDetails) throws IOException {
        // szMsg must not be null, because it is upper-cased here for the log before it is used.
        Trace.logError("FlexHelperUtils:createXmlError", "CODE=" + nErrorCode + "MESSAGE=" + szMsg.toUpperCase());
        Document doc = XmlHelper.createDocument("root");
        Element elementRoot = doc.getDocumentElement();
        Element elementError = XmlHelper.createChildElement(elementRoot, "error");
        XmlHelper.createChildValue(elementError, "code", String.valueOf(nErrorCode));
        XmlHelper.createChildValue(elementError, "message", XmlHelper.escapeText(szMsg));
        // The details element is added only when szDetails is not null.
        if (szDetails != null) {
            XmlHelper.createChildValue(elementError, "details", XmlHelper.escapeText(szDetails));
        }
        return doc.getDocumentElement();
    }

}
