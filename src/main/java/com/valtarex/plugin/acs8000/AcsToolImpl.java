/*
 * Tells the host which tools to offer for an appliance or one of its targets, and answers tool
 * setup requests for serial sessions. getToolList tells appliance queries from target queries by
 * comparing the two info maps. Appliance queries get a fixed list of deck tools plus SSH; target
 * queries get a serial viewer when the first connection's protocol is supported. performToolSetup
 * checks HTML5 support with the appliance, then resolves the port, a dial-up connection and a
 * pre-authorized certificate, and replies with status, channel port and certificate.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSSHRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSerialRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.ssl.CertificatesAndKey;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.MindtermUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see com.valtarex.dsview.external.nmmapi.ToolInterface
 */
public class AcsToolImpl implements ToolInterface
{
	/**
	 * Protocols that make a target eligible for the serial viewer; the constructor fills in four.
	 */
	private Set supportedProtocols;

	private static final String TRACE_CONTEXT = "AcsToolImpl";
	private static Logger logger = LoggerUtil.getLogger();

	public AcsToolImpl(AcsAddOn addOn)
	{
		supportedProtocols = new HashSet();
		supportedProtocols.add("ssh");
		supportedProtocols.add("telnet-ssh");
		supportedProtocols.add("telnet-ssh-rawmode");
		supportedProtocols.add("ssh-rawmode");
	}

	/**
	 * @see com.valtarex.dsview.external.nmmapi.ToolInterface#getToolList(java.util.Map,
	 *      java.util.Map)
	 */
	public List getToolList(Map applianceInfo,
			Map targetInfo)
	{
		List toolList = Collections.EMPTY_LIST;
		// Map.equals compares entries, so a request counts as an appliance query when both maps
		// hold the same key/value pairs.
		if (applianceInfo.equals(targetInfo))
		{
			// if this is an appliance then we have the appliance tools to return
			toolList = getApplianceTools();
		}
		else
		{
			// if it's a target, then we have a serial tool to return
			toolList = getTargetTools(applianceInfo, targetInfo);
		}

		logger.info("toolList = " + toolList);

		return toolList;
	}

	private List getApplianceTools()
	{
		// Seven entries result: six deck redirections, then SSH, each classified
		// "avctNmmToolData".
		ArrayList toolList = new ArrayList();

		// Manage Power Devices
		HashMap toolInfo1 = new HashMap();
		toolInfo1.put("AvctClassification",
			"avctNmmToolData");
		toolInfo1.put("avctToolRedirect", new DeckRedirection(
			"managePowerDevicesTool"));
		toolInfo1.put("avctTool", "managePowerDevicesTool");
		toolList.add(toolInfo1);

		// Shutdown Appliance
		HashMap toolInfo2 = new HashMap();
		toolInfo2.put("AvctClassification",
			"avctNmmToolData");
		toolInfo2.put("avctToolRedirect", new DeckRedirection(
			"shutdownTool"));
		toolInfo2.put("avctTool", "shutdownTool");
		toolList.add(toolInfo2);

		// Factory Default Appliance
		HashMap toolInfo3 = new HashMap();
		toolInfo3.put("AvctClassification",
			"avctNmmToolData");
		toolInfo3.put("avctToolRedirect", new DeckRedirection(
			"factorydefaultTool"));
		toolInfo3.put("avctTool", "factorydefaultTool");
		toolList.add(toolInfo3);

		// Flash Update
		HashMap toolInfo4 = new HashMap();
		toolInfo4.put("AvctClassification",
			"avctNmmToolData");
		toolInfo4.put("avctToolRedirect", new DeckRedirection(
			"flashUpdateTool"));
		toolInfo4.put("avctTool", "flashUpdateTool");
		toolList.add(toolInfo4);
		
		// Https Certs Generate
		HashMap toolInfo5 = new HashMap();
		toolInfo5.put("AvctClassification",
			"avctNmmToolData");
		toolInfo5.put("avctToolRedirect", new DeckRedirection(
			"httpsCertsGenerateTool"));
		toolInfo5.put("avctTool", "httpsCertsGenerateTool");
		toolList.add(toolInfo5);
		
		// Config Integrity MD5
		HashMap toolInfo6 = new HashMap();
		toolInfo6.put("AvctClassification",
			"avctNmmToolData");
		toolInfo6.put("avctToolRedirect", new DeckRedirection(
			"configIntegrityMD5Tool"));
		toolInfo6.put("avctTool", "configIntegrityMD5Tool");
		toolList.add(toolInfo6);

		// SSH access to the appliance itself, offered alongside the deck tools.
		Map viewerInfo1 =
				new HashMap();
			viewerInfo1.put("AvctClassification",
					"avctNmmToolData");
			viewerInfo1.put("avctToolRedirect", new AvctSSHRedirection("SSH"));
			viewerInfo1.put("avctTool", "SSH");
			toolList.add(viewerInfo1);
		
		return toolList;
	}

	private List getTargetTools(Map applianceInfo,
		Map targetInfo)
	{
		ArrayList viewerList = new ArrayList();

		// add the viewer only if the protocol matches
		List list = (List)targetInfo.get("AvctAConnections");
		String protocol = null;
		// Only the first connection's protocol is read; with an empty list the protocol stays
		// null, the HashSet does not contain null, and an empty list is returned.
		if (list.size() > 0)
		{
			Map connection = (Map)list.get(0);
			protocol =
				ExtendedPropertiesHelper.getInstance().getProperty(connection,
					"connectionProtocol");
		}

		if (supportedProtocols.contains(protocol))
		{
			Map viewerInfo1 =
				new HashMap();
			viewerInfo1.put("AvctClassification",
				"avctNmmToolData");
			viewerInfo1.put("avctToolRedirect", new AvctSerialRedirection());
			viewerInfo1.put("avctTool", "avctSerial");
			viewerList.add(viewerInfo1);
		}

		return viewerList;
	}

	private String getPortName(Map unitMap) throws DSViewException
	{
		// Takes the identifier of the first connection only; with no connections it throws, and
		// performToolSetup turns that into "avctUnavailable".
		List connections = (List)unitMap.get("AvctZConnections");
		String portId = null;
		if (connections.size() > 0)
		{
			Map connectionMap = (Map)connections.get(0);
			portId = (String)connectionMap.get("AvctIdentifier");
			logger.log(Level.INFO, "port: " + portId);
			return portId;
		}
		else
		{
			throw new DSViewException("could not find port number");
		}
	}

	/**
	 * @see com.valtarex.dsview.external.nmmapi.ToolInterface#performToolSetup(java.util.Map,
	 *      java.util.Map, java.util.Map)
	 */
	public Map performToolSetup(Map controllerMap,
		Map targetMap, Map propertiesMap)
	{
		Map map = new HashMap();
		DSViewHelper dsviewHelper = DSViewHelper.getInstance();

		// Requests with any other classification get an empty reply map.
		if ("avctToolSetup".equals(propertiesMap
			.get("AvctClassification")))
		{
			map.put("AvctClassification", "avctToolSetupReply");
			Boolean preAuthAction =
				"avctToolSetupPreAuth"
					.equals(propertiesMap.get("avctToolSetup"));
			// Both flags come from the same "avctToolSetup" value, so at most one of them is true.
			Boolean html5SerialAction = false;
			html5SerialAction = "HTML5SerialViewer".equals(propertiesMap.get("avctToolSetup"));

			// Just an additional check in case we receive the html5SerialAction on a version that is not suppose to
			if(html5SerialAction){
				String msg = "DSView HTML5 serial session requested";                       
				Trace.logInfo(TRACE_CONTEXT+".performToolSetup()", msg);
				try {
					AvTransFacade avtf = AvTransFacade.getInstance();
					// Asks the appliance for its version, passing 60000 as the exchange's timeout
					// argument.
					Map rspMap = avtf.exchangeDocument(controllerMap, "dsview.addUnit", "get", 60000);
					String app_version = (String) rspMap.get("applianceVersion");	
					if(app_version != null && Utils.compareVersion(app_version,"2.3.0.0") < 0){
						msg = "Appliance does not support DSView HTML5 serial session";
						//make sure we do not authorize
						html5SerialAction = false;              	
						Trace.logInfo(TRACE_CONTEXT+".performToolSetup()", msg);
						//specific message back to target
						map.put("avctSessionStatus", "avctNotSupported");
					} else {
						Trace.logInfo(TRACE_CONTEXT+".performToolSetup()", "DSView HTML5 serial session authorized");
						// Include flag indicating we handle HTML
						map.put("PluginSupportsHTML5Processing", "true");
					}
				}  catch (Exception e) {
					// Any failure while asking also refuses HTML5. When preAuthAction is false the
					// block below is skipped and the reply carries only "avctNotSupported".
					msg = "Could not retrieve firmware version from the appliance";
					//make sure we do not authorize
					html5SerialAction = false;              	
					Trace.logError(TRACE_CONTEXT+".performToolSetup()", msg);
					//specific message back to target
					map.put("avctSessionStatus", "avctNotSupported");
				}
			}
			if (preAuthAction || html5SerialAction)
			{
				// extra debugging code that prints out bubblebabble on the
				// management server
				String ipAddress = (String)controllerMap.get("AvctAddress");
				String user =
					(String)propertiesMap.get(("avctToolSetupUser"));
				printApplianceBubbleBabble(controllerMap);

				// this is not actually a viewer pre-auth. this is a
				// pre-authorization of the port access
				propertiesMap.put("AvctType",
					"avctSerial");

				// Check to see if this is a pre-auth for the session button to
				// start the Serial Viewer
				// If not, then get the port name as this is preAuth for viewer
				// pre-auth
				String port = null;
				// When "subToolType" is present, no port is looked up and null goes to the
				// certificate helper.
				if (!(propertiesMap.containsKey("subToolType")))
				{
					try
					{
						port = getPortName(controllerMap);
					}
					catch (DSViewException ex)
					{
						logger.log(Level.SEVERE, "error getting port name", ex);
						map.put("avctSessionStatus",
							"avctUnavailable");
						return map;
					}
				}

				try
				{
					// Replaces the address read from the controller map with the one the dial-up
					// manager returns.
					ipAddress =
						DialUpManager.getInstance().establishDialConnectionIfNecessary(
							controllerMap);
				}
				catch (IOException ex)
				{
					logger.log(Level.SEVERE, "error checking or establishing a dial-up connection", ex);
					map.put("avctSessionStatus", "avctUnavailable");
					return map;
				}

				// The appliance certificate is passed on to the helper together with the address,
				// user and port.
				X509Certificate applianceCert = (X509Certificate)controllerMap.get("AvctUnitCertificate");

				CertificatesAndKey certAndKey;
				try
				{
					certAndKey =
						dsviewHelper.getPreAuthorizedApplianceCertificate(ipAddress,controllerMap, user, true, port, propertiesMap,
							applianceCert);
					}
				catch (Exception ex)
				{
					// Every failure path returns "avctUnavailable" with no certificate or channel
					// entries.
					logger.log(Level.SEVERE, "error in preauthorization", ex);
					map.put("avctSessionStatus",
						"avctUnavailable");
					return map;
				}

				// success
				map.put("avctSessionStatus",
					"avctNoError");

				// tell the farside of the session about the serial
				// protocol we are using to access the port
				map.put("AvctType",
					"avctSerial");

				// the port information only matters for serial sessions
				Map channel = new HashMap();
				Map channelSerial = new HashMap();
				if(html5SerialAction){
					// HTML5 sessions use port 443 and SSH sessions port 22; both are marked
					// encrypted.
					channelSerial.put("avctSessionChannelPort", 443);
				}else{
					channelSerial.put("avctSessionChannelPort", 22);
				}
				channelSerial.put("avctSessionChannelEncrypted",
					Boolean.TRUE);
				channel.put("avctSessionChannelSerial", channelSerial);
				map.put("avctSessionChannel", channel);

				map.put("avctToolSetupReplyCert", certAndKey.getDSViewCert());
				
				// The pair combines the public key of the returned certificate with the private
				// key returned alongside it.
				map.put("avctToolSetupReplyKeyPair", new KeyPair(
						certAndKey.getDSViewCert().getPublicKey(),
						certAndKey.getDSViewKey()));
				
			}
		}

		return map;
	}

	private void printApplianceBubbleBabble(Map unitMap)
	{
		// The signature and bubble-babble string are computed only when FINEST logging is on, and
		// any error is logged at that level too.
		if (logger.isLoggable(Level.FINEST))
		{
			try
			{
				X509Certificate cert =
					(X509Certificate)unitMap.get("AvctUnitCertificate");
				PrivateKey key =
					(PrivateKey)unitMap.get("AvctUnitCertificatePrivateKey");

				byte[] signature = MindtermUtil.generateSignature(key, cert);

				String bubbleBabble = MindtermUtil.calculateBubbleBabble(signature);
				logger.finest("bubbleBabble caculated from keys in database: " + bubbleBabble);
			}
			catch (Exception ex)
			{
				logger.log(Level.FINEST, "error printing bubbleBabble", ex);

			}
		}
	}

    @Override
    public boolean isToolSupported(String toolName, Map applianceInfo) throws DSViewException {
        // Always reports unsupported, whatever tool or appliance is asked about.
        return false;
    }

    @Override
    public boolean isToolSupportedByTarget(String toolName, Map applianceInfo, Map targetInfo, Map portInfo) throws DSViewException {
        // Always false for any tool, target or port.
        return false;
    }
}
