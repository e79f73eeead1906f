/*
 * Serves the plugin's web requests. It reads the servlet request and response from the request
 * map, parses an optional XML body and the query parameters, then dispatches on the requestType
 * parameter. getTabResources returns tab name resources, and actionRequest runs a manage,
 * unmanage, logging or DLS key export action named inside the XML body. Any other type returns a
 * layout document from FlexLayoutManager. Replies, including the error documents built in the two
 * catch blocks, go out through sendDocument as UTF-8 XML.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.WebRequestInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualLogger;
import com.valtarex.plugin.virtualization.common.VirtualManager;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.flexhelpers.FlexLayoutManager;
import com.valtarex.plugin.virtualization.util.FlexHelperUtils;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.common.VsiException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VIRTWebRequestImpl implements WebRequestInterface
{
    private static final String TRACE_CONTEXT = "VIRTWebRequestImpl::";
    private static final String XMLRPC_REQUEST = "text/vnd.valtarex-xml-rpc-request;charset=utf-8";
    private static final String XMLRPC_RESPONSE = "text/vnd.valtarex-xml-rpc-response;charset=utf-8";
    /**
     * Child element of the XML body that names the action, such as manageRequest or
     * exportDlsKeyRequest.
     */
    public static final String KEY_REQUEST_TYPE = "requestType";
    /**
     * Child element of the XML body holding the comma-separated oids that the action applies to.
     */
    public static final String KEY_SOURCE_OIDS = "sourceOids";
    public static final String KEY_SOURCE_OID = "sourceOid";

    /**
     * Value of the requestType query parameter that selects the XML-driven action path; it is
     * matched case-sensitively, unlike getTabResources.
     */
    public static final String ACTION_REQUEST_TYPE = "actionRequest";

    @Override
    public void webRequest(Map requestMap) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "Start webRequest");
        HttpServletRequest request =
                (HttpServletRequest)requestMap.get("AvctWebRequestServletRequest");
        HttpServletResponse response =
                (HttpServletResponse)requestMap.get("AvctWebRequestServletResponse");
        Locale userLocale = null;
        Document xmlDoc = null;
        Element eRequest = null;
        try{    // Get user locale
            userLocale = request.getLocale();
            Trace.logFine(TRACE_CONTEXT + "webRequest", "Locale: " + userLocale.toString());

            // Built once per request with the user's locale and reused for the layout and export
            // alert replies.
            FlexLayoutManager flexMgr = new FlexLayoutManager(userLocale);

            // Retreive Xml Attachment
            try{
                Trace.logInfo(TRACE_CONTEXT + "webRequest", "Reading XML attachment");
                // A missing or malformed XML body is only traced: eRequest stays null, which
                // matters only for actionRequest.
                xmlDoc = XmlHelper.readDocument(request.getReader());
                eRequest = xmlDoc.getDocumentElement();
            }
            catch (Exception e){
                Trace.logError(TRACE_CONTEXT + "webRequest", "XML attachment not present. Error:" + e.toString());
            }

            // Retrieve parameters
            Map<String, String> paramMap = getParameters(request);
            // requestType must be present. Without it, the equalsIgnoreCase call below throws
            // NullPointerException, and the general catch sends the localized general error.
            String requestType = paramMap.get("requestType");
            String szLinkRequestType = paramMap.get("linkRequestType");
            String sourceOid = paramMap.get("oid");
            String szDate = paramMap.get("sdate");
            String szTime = paramMap.get("stime");
            Trace.logFine(TRACE_CONTEXT + "webRequest", "Parameters: requestType=" + requestType
                                + " Oid=" + sourceOid + " Parameters:" + paramMap.toString());

            // Handle request / send document
            if (requestType.equalsIgnoreCase("getTabResources")){
                // Get tab name resource bundles
                sendDocument(FlexHelperUtils.getTabNames(userLocale).getOwnerDocument(), response);
            }
            else if(requestType.equals(ACTION_REQUEST_TYPE)){

                // When actionRequest arrives without a usable XML body, this branch is skipped and
                // nothing is written to the response.
                if(eRequest != null){
                    String szRequestType = XmlHelper.getChildValue(eRequest, KEY_REQUEST_TYPE);
                    Trace.logInfo(TRACE_CONTEXT, "Action Request Type=" + szRequestType);
                    // call the request
                    String szOids = XmlHelper.getChildValue(eRequest, KEY_SOURCE_OIDS);
                    Trace.logInfo(TRACE_CONTEXT + "webRequest", "Action Rquest szOid= :" + szOids);
                    // The oids are split before the action is chosen. A missing sourceOids element
                    // throws inside StringTokenizer, and the general error is sent even for an
                    // unknown action name.
                    ArrayList<String> listOids = parseOids(szOids);
                    // The four list-based actions share the closing reply, which echoes the action
                    // name back through actionResponse.
                    if (szRequestType.equals("manageRequest")) {
                        VirtualManager manager = new VirtualManager();
                        manager.executeManageOnHostedVMs(listOids);
                    } 
                    else if (szRequestType.equals("unmanageRequest")) {
                        VirtualManager manager = new VirtualManager();
                        manager.executeUnManageOnHostedVMs(listOids);
                    } 
                    else if (szRequestType.equals("enableLoggingRequest")) {
                        VirtualLogger logger = new VirtualLogger();
                        logger.executeLoggedOnHostedVMs(listOids);
                    } 
                    else if (szRequestType.equals("disableLoggingRequest")) {
                        VirtualLogger logger = new VirtualLogger();
                        logger.executeUnLoggedOnHostedVMs(listOids);
                    }
                    else if (szRequestType.equals("exportDlsKeyRequest")) {
                        VirtualLogger logger = new VirtualLogger();
						// The export action takes the raw comma-separated string rather than the
						// parsed list. It answers with its own alert document, where a null
						// filename selects the error alert, and then returns so that no
						// actionResponse follows.
						String filename = logger.executeExportDLSKey(szOids,
								userLocale);
						if (filename != null) {
							sendDocument(flexMgr.getExportDLSAlert(filename),
									response);
						} else {
							sendDocument(flexMgr.getExportDLSAlertError(),
									response);
						}
						return;
                    }
                    else{
                        // An unknown action name gets the general error document and returns
                        // before the shared actionResponse reply.
                        Trace.logInfo(TRACE_CONTEXT, "Invalid action request type");
                        //return an error
						Document docError = FlexLayoutManager.createXmlError(
								"virtual.plugin.error.general.label",
								"",
								"", userLocale);
                        sendDocument(docError, response);
                        return;
                    }
                    // Now send the reply
                    sendDocument(actionResponse(szRequestType), response);
                }
            }
            else{
                // Any other requestType is a layout request. The oid, link type, sdate and stime
                // parameters are passed through unchanged, and any of them may be null.
                sendDocument(flexMgr.getLayout(sourceOid, requestType, szLinkRequestType, szDate, szTime), response);
            }
            
        } catch (VsiException vsiEx) {
        	Trace.logError(TRACE_CONTEXT + "webRequest","VSI Exception: "+ vsiEx.toString());
    		// The numeric VSI error code is sent as the error document's first argument and the
    		// exception message as its third, so the client receives the raw code.
    		Document docError = FlexLayoutManager.createXmlError(
					Integer.toString(vsiEx.getErrorCode()),
					"",
					vsiEx.getMessage(), userLocale);
            sendDocument(docError, response);
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT,"::webRequest() General exception " + ex.getMessage());
			Document docError = FlexLayoutManager.createXmlError(
					"virtual.plugin.error.general.label",
					"",
					VirtualizationUtils
							.getResourceValue(
									"virtual.plugin.error.generalTab.message",
									userLocale), userLocale);
        	sendDocument(docError, response);
        }

        Trace.logInfo(TRACE_CONTEXT, "Finished webRequest");
    }

    /**
     * Splits on commas with StringTokenizer, which skips empty tokens and does not trim. So 12,,34
     * gives 12 and 34, 12, 34 keeps a leading space on the second oid, and an empty string gives
     * an empty list.
     */
    private ArrayList<String> parseOids(String szOids){
        ArrayList<String>listOids = new ArrayList<String>();
        // Now parse the comma separated oids
        StringTokenizer st = new StringTokenizer(szOids, ",");
        while(st.hasMoreTokens()){
            listOids.add(st.nextToken());
        }
        return listOids;
    }

    /**
     * Serializes the document to a string first so it can be traced, then writes it to the
     * response stream as UTF-8. The flush is needed because the BufferedWriter holds the text.
     * Only IOException is handled here; other exceptions propagate to the caller.
     */
    private void sendDocument(Document document, HttpServletResponse response){
        Trace.logInfo(TRACE_CONTEXT + "sendDocument","Start sendDocument");
        try{
            StringWriter stringDoc = new StringWriter();
            XmlHelper.writeDocument(document, stringDoc);
            Trace.logFine(TRACE_CONTEXT + "sendDocument", "Writing xml: " + stringDoc.toString());
            Writer writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(),
                            Charset.forName("UTF-8")));
            // Send document
            writer.write(stringDoc.toString());
            writer.flush();
        }
        catch(IOException ex){
            Trace.logError(TRACE_CONTEXT + "sendDocument", "Unable to send document: "
                        + " IOException: " + ex.toString());
        }
        Trace.logInfo(TRACE_CONTEXT + "sendDocument","Finished sendDocument");
    }

    /**
     * Builds a document whose root element carries the action name under responseType. If building
     * fails, the error is traced and the null or partly built document is still returned.
     */
    private Document actionResponse(String responseType){
        Trace.logInfo(TRACE_CONTEXT + "actionResponse", "Start actionResponse. ResponseType=" + responseType);
        Document doc = null;
        Element eResponse = null;

        try{
            // create document
            doc = XmlHelper.createDocument("root");
            eResponse = doc.getDocumentElement();
            XmlHelper.createChildValue(eResponse, "responseType", responseType);
        }
        catch(Exception e){
            Trace.logError(TRACE_CONTEXT + "actionResponse", "Failed to create action response for "
                        + responseType + ". Error: " + e.toString());
        }

        Trace.logInfo(TRACE_CONTEXT + "actionResponse", "Finished actionResponse");
        return doc;
    }

    /**
     * Maps each request parameter name to a single value; HttpServletRequest.getParameter gives
     * the first value when a name repeats. A request without parameters yields an empty map.
     */
    private Map<String, String> getParameters(HttpServletRequest request){
        Map<String, String> pMap = new HashMap<String, String>();
        String key = "";
        for(Enumeration keys = request.getParameterNames(); keys.hasMoreElements(); ){
            key = (String)keys.nextElement();
            pMap.put(key, request.getParameter(key));
        }
        return pMap;
    }

}
