/*
 * Answers the host's tool questions for virtualization units: which tool types are supported,
 * which tools to list for a unit, and what setup data to return when a tool is launched.
 * getToolList picks appliance tools when the target is the appliance itself or a virtualEsx unit,
 * and otherwise picks target viewers by the appliance's unit type. performToolSetup either returns
 * an SSH certificate reply or, for VM console requests, builds a QueryObject with the chosen
 * credentials and hands it to buildMKSReplyMap, which queries VsiPortal and copies console fields
 * into the reply map. In the console path, errors become an avctError map or an empty result
 * instead of escaping.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.BrowserRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.VirtualizationBrowserRedirection;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolImpl implements ToolInterface, DSViewConstantsInterface
{
    private static final String TRACE_CONTEXT = "VirtualPlugin.ToolImpl::";

    /**
     * Plugin that owns this handler; it is passed to VirtualizationUtils.getQueryObject when
     * console credentials are built.
     */
    private VirtualPlugin m_Nmm;

    public ToolImpl(VirtualPlugin nmm)
    {
        m_Nmm = nmm;
    }

    @Override
    public boolean isToolSupported(String szToolType, Map entityMap)
            throws DSViewException {
    	
        // Only the exact strings avctSshTool and viClient are supported, and entityMap is not
        // consulted, so the answer depends on the tool type alone.
        return ("avctSshTool".equals(szToolType) || "viClient"
                .equals(szToolType));
    }
    @Override
    public boolean isToolSupportedByTarget(String szToolType,
    		Map controllerMap, Map targetMap, Map propertiesMap)
    	throws DSViewException {
    	
    	// The controller and property maps are ignored, so support by a target is the same as
    	// plain support for the tool type.
    	return isToolSupported(szToolType, targetMap);
    }

    @Override
    public List getToolList(Map applianceMap, Map targetMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "getToolList", "appliance map = "
                + applianceMap.get("AvctName") + " target = "
                + targetMap.get("AvctName"));
        
		// This immutable empty list is returned when any lookup below fails: a missing or non-Long
		// AvctOid, a missing AvctType, or a failure inside getApplianceTools. Callers must not add
		// to it.
		List toolList = Collections.EMPTY_LIST;

		try {
			String m_ApplianceOid = ((Long) applianceMap.get("AvctOid"))
					.toString();
			String m_TargetOid = ((Long) targetMap.get("AvctOid")).toString();

			String targetType = targetMap
					.get("AvctType").toString();
			String applianceType = applianceMap.get("AvctType").toString();

			// Appliance tools are listed when the target is the appliance itself or any virtualEsx
			// unit. For example, appliance oid 5 with target oid 5 gives the viClient entry, while
			// target oid 9 of another type goes to getTargetTools, which is keyed on the
			// appliance's type, not the target's.
			if (m_ApplianceOid.equals(m_TargetOid)
					|| ("virtualEsx"
							.equalsIgnoreCase(targetType))) {
				toolList = getApplianceTools(applianceMap);
			} else {
				int ownerType = VirtualizationUtils
						.getIntUnitType(applianceType);
				toolList = getTargetTools(targetMap, ownerType);
			}
		} catch (Exception e) {
			Trace.logError("virtualizationPlugin:getToolList",
					"got exception: " + e);
		}
		return toolList;
	}

    /**
     * Builds a one-entry list holding the viClient tool. The browser redirect uses the appliance's
     * AvctUnitProtocolWI, AvctAddress and AvctPortWI when all three are present and the port is
     * not blank. Otherwise it uses the URL from getVirtualizationURL, which is computed up front
     * either way.
     */
    private List getApplianceTools(Map applianceMap) {
		// Add the tool to the list
		ArrayList viewerList = new ArrayList();

		Map browserOption = new HashMap();
		browserOption.put("resizable", "yes");

		String szUrl = VirtualizationUtils.getVirtualizationURL(applianceMap);
		
        // create map with required data for the viClient toolType
        Map esxClient = new HashMap();
        esxClient.put("AvctClassification", "avctNmmToolData");
        // AvctExtendedProperties must be present; a null map throws here, and the catch in
        // getToolList turns that into an empty tool list.
        Map unitExtensionMap = (Map)applianceMap.get("AvctExtendedProperties");
        String protocol = (String)unitExtensionMap.get("AvctUnitProtocolWI");
		String serverAddress = (String)applianceMap.get("AvctAddress");
		String port = (String)unitExtensionMap.get("AvctPortWI");
		if( protocol != null && serverAddress != null && port != null && port.trim().length() > 0){
			// The port must parse as an integer. A value such as abc throws NumberFormatException,
			// which getToolList catches, so no tools are listed at all.
			esxClient.put("avctToolRedirect", new BrowserRedirection(protocol, serverAddress, Integer.parseInt(port), "", null, browserOption));
		}else{
			// Fallback taken when the protocol, address or port is missing, or when the port is
			// only whitespace.
			esxClient.put("avctToolRedirect", new BrowserRedirection(
	                szUrl, null, browserOption));
		}
		esxClient.put("avctTool", "viClient");

		viewerList.add(esxClient);

		return viewerList;
	}

    /**
     * Returns viewers only for owner type 100: two browser-based entries, vmwareViewer and
     * html5VmwareViewer, with the same 600 by 600 resizable, scrollable window that differ only in
     * the viewer key. Any other type yields an empty but modifiable list.
     */
    private List getTargetTools(Map targetMap, int ownerType)
    {
    	// Add the tool to the list
		ArrayList viewerList = new ArrayList();
		Map browserOption = null;
		Map browserOption2 = null;
		Map vmViewer = null;
		Map vmViewer2 = null;
        switch(ownerType)
        {
            case 100:
    	        // add the tool to the list
        		browserOption = new HashMap();
	            browserOption.put("resizable", "1");
	    		browserOption.put("scrollbars", "1");
	    		browserOption.put("width", "600");
	    		browserOption.put("height", "600");
	    		browserOption.put("viewer", "vmwareViewer");
		    	 
		        vmViewer = new HashMap();
		        vmViewer.put("AvctClassification", "avctNmmToolData");        
		        vmViewer.put("avctToolRedirect", new VirtualizationBrowserRedirection(browserOption));
		        vmViewer.put("avctTool", "vmwareViewer");
	    	
	            viewerList.add(vmViewer);
	
	            
	            // The second viewer gets a map of its own, so each redirection is given its own
	            // viewer value.
	            vmViewer2 = new HashMap();
	            browserOption2 = new HashMap();
	            browserOption2.put("resizable", "1");
	            browserOption2.put("scrollbars", "1");
	            browserOption2.put("width", "600");
	            browserOption2.put("height", "600");
		        browserOption2.put("viewer", "html5VmwareViewer");
		        vmViewer2.put("AvctClassification", "avctNmmToolData");
		        vmViewer2.put("avctToolRedirect", new VirtualizationBrowserRedirection(browserOption2));
		        vmViewer2.put("avctTool", "html5VmwareViewer");
		        viewerList.add(vmViewer2);
    		    break;
	    	default:
    		    break;
    	}
    	return viewerList;
    }

    @SuppressWarnings({"rawtypes", "all"})
    @Override   
    public Map performToolSetup(Map controllerMap, Map targetMap,
            Map propertiesMap)
    {
        Trace.logInfo(TRACE_CONTEXT + "performToolSetup", "controller name = "
                + controllerMap.get("AvctName") + " target = "
                + targetMap.get("AvctName"));
        Map returnMap = new HashMap();
        
		// The SSH branch runs before the try. A missing AvctName or AvctAddress, or a failure in
		// getSshServerCertificate, therefore reaches the caller as an exception. The certificate
		// is always fetched on port 22.
		if ("avctSshTool".equals((String) propertiesMap.get("subToolType")))
		{
			Trace.logInfo(TRACE_CONTEXT + "performToolSetup", "ssh session");
			returnMap.put("AvctClassification", "avctToolSetupReply");
	
			returnMap.put("AvctType", "avctSsh");

			returnMap.put("avctSessionStatus", "avctNoError");
			returnMap.put("avctToolSetupReplySshServerCert",
					VirtualizationUtils.getSshServerCertificate(
							targetMap.get("AvctName").toString(), targetMap
									.get("AvctAddress").toString(), 22));
			return returnMap;
		}

		try {			
    		QueryObject mksInfo = new QueryObject();
			Object isVMConsole = propertiesMap.get("avctToolSetupVmConsole");
			String hostServer = null;            

            // Boolean.parseBoolean accepts only true, in any case. A value such as yes or 1 skips
            // the console path and returns the empty returnMap.
            if(isVMConsole != null && (Boolean.parseBoolean(isVMConsole.toString()))){
				

                boolean useDsviewCredentials = VirtualizationUtils.useDsviewCredentials(controllerMap);
                
				// When useDsviewCredentials is true, the query object is used as returned and
				// hostServer stays null. Otherwise the block below may replace its account and
				// sets hostServer.
				mksInfo = VirtualizationUtils.getQueryObject(m_Nmm, controllerMap, targetMap, useDsviewCredentials);
				if( !useDsviewCredentials )
				{
					// The impersonation event gets three arguments: the target user, the target
					// name and the account about to be used. A logging failure is only traced, so
					// setup continues.
					String[] arrayOfArgs = new String[3];
			        arrayOfArgs[0] = VirtualizationUtils.getUsername(targetMap);
			        arrayOfArgs[1] = targetMap.get("AvctName") + "";
			        arrayOfArgs[2] = mksInfo.getUserName();
			        try {
						VirtualizationUtils.logEvent("vmImpersonationEvent", VirtualizationUtils.getUsername(targetMap), targetMap, arrayOfArgs);
					} catch (Exception ex) {
			            Trace.logError(TRACE_CONTEXT, "performToolSetup() Log event vmImpersonationEvent failed");
					}
					// The controller's AvctExtendedProperties must be present. Without it, the
					// NullPointerException lands in the general catch and becomes an avctError
					// reply.
					Map unitExtMap = (Map)controllerMap.get("AvctExtendedProperties");
					Trace.logInfo(TRACE_CONTEXT, "performToolSetup() About to get username and pw from unit map");
					// a host of a vCenter holds no account: the vCenter's, taken above, stays
					if (unitExtMap.get("AvctUserName") != null) {
						mksInfo.setUserName(unitExtMap.get("AvctUserName") + "");
						mksInfo.setPassword(unitExtMap.get("AvctPassword") + "");
					}
					Map targetExtMap = (Map) targetMap.get("AvctExtendedProperties");
					Trace.logInfo(TRACE_CONTEXT, "performToolSetup() About to get hostServer target map " + targetExtMap);
					// vm parent name
					hostServer = targetExtMap.get("AvctVmParentName") + "";
					Trace.logInfo(TRACE_CONTEXT, "performToolSetup() hostServer " + hostServer);
				}


				Trace.logInfo(TRACE_CONTEXT, "performToolSetup() About to get information from vsi");
				return buildMKSReplyMap(mksInfo, hostServer);
            }
			
		} catch (VsiException vsie) {
			// The target name is the single argument formatted into the localized message chosen
			// by getErrorMessage.
			Object[] strings = { targetMap.get("AvctName").toString() };
			Map errors = new HashMap();
			if (vsie.getErrorCode() == 8) {
			}
			errors.put("avctError", VirtualizationUtils
					.getFormattedMessage(VirtualizationUtils
							.getErrorMessage(vsie), strings));
			StringBuilder errMessage = new StringBuilder();
			errMessage.append("Failed to retrieve MKS information for controllerMap name = ");
			errMessage.append(targetMap.get("AvctName")).append(" target = ");
			errMessage.append(targetMap.get("AvctName")).append(" VSI Error: ");
			errMessage.append(errors.get("avctError"));
			Trace.logError(TRACE_CONTEXT + "performToolSetup", errMessage
					.toString());
			return errors;
		} catch (Exception e) {
			
			Trace.logError(TRACE_CONTEXT + "performToolSetup",
								"Failed to retrieve MKS information for controllerMap name = "
									+ targetMap.get("AvctName")     + " target = "
									+  targetMap.get("AvctName")
									+  " Error: " + e.getMessage());
			Object[] strings = {targetMap.get("AvctName").toString()};
			Map errors = new HashMap();
			// getMessage may return null, so avctError can hold null.
			errors.put("avctError", e.getMessage());
			StringBuilder errMessage = new StringBuilder();
			errMessage.append("Failed to retrieve MKS information for controllerMap name = ");
			errMessage.append(targetMap.get("AvctName")).append(" target = ");
			errMessage.append(targetMap.get("AvctName")).append(" VSI Error: ");
			errMessage.append(errors.get("avctError"));
			Trace.logError(TRACE_CONTEXT + "performToolSetup",
					errMessage.toString());
			return errors;
		}
		// Reached only when the console flag is absent or not true, so the map is still empty
		// here.
		return returnMap;
	}

    /**
     * Queries VsiPortal for the console topic and copies the result into a reply classified as
     * avctToolSetupReply. Only VsiException leaves this method; any other failure is traced and
     * turned into an empty map.
     */
    private Map buildMKSReplyMap(QueryObject qoInfo, String hostServer) throws Exception{
        Trace.logInfo(TRACE_CONTEXT, "performToolSetup() START: hostServer=" + hostServer);
        try {
        	Map resp = new HashMap();
            ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topic = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
            topic.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_VM_CONSOLE);
            QueryObject mksInfo = VsiPortal.collectData(qoInfo, topic);
            resp
                .put("AvctClassification", "avctToolSetupReply");
            
            PropertyMap mksConnInfo = mksInfo.getPropertyMap();
            // For object type 302, the host address is the hostServer argument, and the domain,
            // object id and unit name come from the request qoInfo, not from the returned object.
            // Only the connect port is read from the PropertyMap, so a null map throws here and
            // yields the empty map.
            if(mksInfo.getObjectType() == 302){
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup() hyperv vm: About to process resp");
                // process the the host address process should be different if
                // this is hyperv vm.
                resp.put("avctHostAddress", hostServer);
                resp.put("avctHostRemoteConnectPort",
                                mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_HOST_REMOTE_CONNECT_PORT.getKey()));
                resp.put("avctHostDomain", qoInfo.getDomainName());
                resp.put("avctVmUUID", qoInfo.getObjectId());
                resp.put("avctVmName", qoInfo.getUnitName());
            }
            else{
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup() vmware vm: About to process resp");
                // format check
                if(mksConnInfo == null || mksConnInfo.isEmpty()){
                    throw new Exception("Mks data info is empty or invalid.");
                }
	            resp.put("avctHostAddress",
	                    mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_HOST_ADDRESS.getKey()));
	            resp.put("avctVmID",
	                    mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_ID.getKey()));
	            resp.put("avctDatacenter",
	                    mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_DATACENTER.getKey()));
                resp.put("avctAuthPort",
                        mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_AUTH_PORT.getKey()));
                resp.put("avctCfgPath",
                        mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_PATH.getKey()));
                resp.put("avctTicket",
                        mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_TICKET.getKey()));
                resp.put("avctToken",
                        mksConnInfo.get(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_TOKEN.getKey()));
            }
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup() END");
            return resp;
        }
        catch(Exception e){
            Trace.logError(TRACE_CONTEXT + "buildMKSReplyMap", 
                    "Failed to retrieve MKS information for user = " + qoInfo.getUserName()
                    + " and vm device at " + qoInfo.getAddress()
                    + " Error: " + e.getMessage());

            // Rethrowing VsiException lets performToolSetup report it as a localized avctError.
            // Any other failure yields an immutable empty map, which performToolSetup returns
            // unchanged, with no avctError key.
            if(e instanceof VsiException){
                throw e;
            }
            else{
            	return Collections.EMPTY_MAP;
            }
        }

    }

}
