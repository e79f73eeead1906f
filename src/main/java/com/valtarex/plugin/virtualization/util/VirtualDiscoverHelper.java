/*
 * Wraps RepositoryService lookups of the DSView interface for the virtualization plugin: each
 * lookup builds a classification map, either a query filter with AvctQueryAttributes or a search
 * filter with AvctSearchFields and AvctSearchString, and passes it to getElement or getElements.
 * The certificate helpers fetch a host's X509 certificate over TLS, convert it to bytes, and then
 * either store it in the property table under the host name and group "certificate" or
 * Base64-encode it. updateTopology chains several helpers: it locates a unit by address, checks
 * its owner and type, runs discovery through the plugin's ConfigManagementInterface and asks the
 * repository to update topology. Most methods catch DSViewException, log it and return false, null
 * or an immutable empty collection. setCertificateToPropertyTable and getCertificateElement let it
 * propagate.
 */
package com.valtarex.plugin.virtualization.util;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.protocols.socket.SSLHelper;
import com.valtarex.vsi.common.VirtualMachine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Contains helper methods for discovering virtual units.
 */
public class VirtualDiscoverHelper{
	
	/**
	 * Prefix for trace contexts; it ends with a dot so that a method name can be appended, and
	 * getAHttpsCert and encodeBase64X509CertificateToString put the caller's own context in front
	 * of it.
	 */
	private static final String TRACE_CONTEXT = "Virtualization.VirtualDiscoverHelper.";

	/**
	 * Records a localized error message on the controller data and then sets the card id to show.
	 */
	public static void createErrorPage(ControllerData cd, 
			String szErrorProp, String szErrorKey, String szCardId, String szDefaultValue){
		String szErrorMessage = null;

		// Both branches replace the fallback with the general error label whenever szErrorKey is
		// empty, so a caller's non-empty default is used only when a key is also given; with key
		// "k" and default "X", "X" is the fallback for looking up "k".
		if (VirtualizationUtils.isStringEmpty(szDefaultValue) && VirtualizationUtils.isStringEmpty(szErrorKey)){
			Trace.logError(TRACE_CONTEXT+"createErrorPage", szDefaultValue);
			szDefaultValue = VirtualizationUtils.getResourceValue("virtual.plugin.error.general.label");
		} else if (VirtualizationUtils.isStringEmpty(szErrorKey)){
			szDefaultValue = VirtualizationUtils.getResourceValue("virtual.plugin.error.general.label");
		}
		szErrorMessage = VirtualizationUtils.getResourceValue(szErrorKey, szDefaultValue);
		// A result that isStringEmpty reports as empty is stored as an empty string instead.
		cd.addError(szErrorProp, VirtualizationUtils.isStringEmpty(szErrorMessage)?""
				: szErrorMessage );
		cd.setCardId(szCardId);
	}
	/**
	 * Retrieves the certificate chain of the peer through SSLHelper.getCertificateChain
	 * and returns its first certificate if it is an X509 certificate.
	 * It is used for retrieving certificates from either a VirtualCenter or from an ESX.
	 * 
	 * @param szHost Hostname of the host we want to establish a TLS handshake with
	 * @param szPort Port of the host we want to establish a TLS handshake with
	 * @param szTraceContext prefix for trace messages
	 * @return Certificate of the host/port specified
	 * If any Exception is caught, it will be logged, and a null value will be returned.
	 */
	public static X509Certificate getAHttpsCert(String szHost, String szPort
			, String szTraceContext){
		X509Certificate x509Cert = null;
		try {
			// A non-numeric port makes Integer.parseInt throw NumberFormatException; the broad
			// catch below turns it, like any failure of SSLHelper, into a logged null result.
			int nPort = Integer.parseInt(szPort);
			Certificate[] certChain = SSLHelper.getCertificateChain(
					szHost, nPort);

			if (certChain != null && certChain.length > 0) {
				// Only index 0 of the chain is considered; the rest of the chain is ignored.
				Certificate aCert = certChain[0];
				if (aCert instanceof X509Certificate) {
					x509Cert =(X509Certificate)aCert;
				} else {
					Trace.logInfo(szTraceContext+TRACE_CONTEXT
							, "getAHttpsCert certificates are not X509certificate.");
				}
			} else {
				Trace.logInfo(szTraceContext+TRACE_CONTEXT+"getAHttpsCert"
						, "Unable to retrieve certificate chain object" +
						"from SSLHelper.getCertificateChain for host="+szHost
						+" port="+szPort);
			}
		} catch (Exception e) {
			Trace.logError(szTraceContext+"getAHttpsCert", "Error retrieving X509Certificate object for" 
					+" host="+szHost+" port="+szPort+"\nError Message:"+e.getMessage());
		}
		// Non-null only when a non-empty chain came back and its first entry is an
		// X509Certificate.
		return x509Cert;
	}

	/**
	 * Add certificate to the DSView property table if not exist. 
	 * Otherwise, update it.
	 * Calls getCertificateElement() and then RepositoryService.addElement(Map)
	 * or RepositoryService.updateElement(Map)
	 * @throws DSViewException if the certificate or host is null
	 */
	public static void setCertificateToPropertyTable(X509Certificate cert, String szHost
			, DSViewInterface dsview) throws DSViewException{

		Trace.logInfo("setCertificateToProerptyTable", "Performing PropertyTableAdd...");
		// Both cert and host must be non-null; otherwise the else branch logs and throws
		// DSViewException before the repository is touched.
		if (cert != null && szHost != null){
			byte[] abyCert = null;
			abyCert = dsview.getUtilityService()
			.translateOneCertificateToByteArray(cert);
			Trace.logInfo("setCertificateToProerptyTable", "DEBUG 1");

			RepositoryService rs = dsview.getRepositoryService();
			Trace.logInfo("setCertificateToProerptyTable", "DEBUG 2");

			// getCertificateElement returns Collections.EMPTY_MAP when nothing matches, so the
			// isMapEmpty test below chooses between update and add.
			Map getElementMap = getCertificateElement(szHost, rs);
			Trace.logInfo("setCertificateToProerptyTable"
					, " getElementMap == null? "+(getElementMap == null));
			if (!VirtualizationUtils.isMapEmpty(getElementMap)){
				//There is this existing certificate element, do updateElement
				Long oid = (Long)getElementMap.get("AvctOid");
				// The update is addressed by AvctOid, and only AvctPropertyValue is supplied, so
				// the stored name and group are not rewritten.
				Map updateMap = new HashMap();
				updateMap.put("AvctClassification",
				"avctPropertyTable");
				updateMap.put("AvctOid", oid);
				updateMap.put("AvctPropertyValue", abyCert);
				rs.updateElement(updateMap);

			} else {
				//There is no existing certificate... do addElement
				Map addMap = new HashMap();
				// The new row carries name = host and group "certificate", the same pair
				// getCertificateElement filters on, so a later call for the same host takes the
				// update branch.
				addMap.put("AvctClassification",
				"avctPropertyTable");
				addMap.put("AvctPropertyName", szHost);
				addMap.put("AvctPropertyGroup", "certificate");
				addMap.put("AvctPropertyValue", abyCert);
				rs.addElement(addMap);
			}
		} else {
			Trace.logInfo("setCertificateToProerptyTable"
					, "Either certificate is NULL or host is NULL. ");
			throw new DSViewException("Either certificate is NULL or host is NULL. ");
		}
	}

	/**
	 * Retrieve existing certificate element for host and group
	 * @param szHost
	 * @param rs
	 * @throws DSViewException 
	 */
	public static Map getCertificateElement(String szHost, RepositoryService rs) throws DSViewException{

		// Both attributes must match: AvctPropertyName equal to the host and AvctPropertyGroup
		// equal to "certificate".
		Map filterMap = new HashMap();
		filterMap.put("AvctPropertyName", szHost);
		filterMap.put("AvctPropertyGroup", "certificate");
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification",
		"avctQueryFilter");
		queryMap.put("AvctQueryClassification",
				"avctPropertyTable");
		queryMap.put("AvctQueryAttributes", filterMap);
		List returnList = rs.getElements(queryMap);

		if (!VirtualizationUtils.isListEmpty(returnList)){
			// When several rows match, only the first element returned by getElements is used.
			return (Map)returnList.get(0);
		}
		// Collections.EMPTY_MAP is immutable, so callers must not put entries into the returned
		// map.
		return Collections.EMPTY_MAP;
	}

	/**
	 * Converts the certificate to bytes with the utility service and Base64-encodes them. It
	 * returns null for a null certificate, when the byte array comes back null, or when a
	 * DSViewException is raised, which is logged. Exceptions of other types are not caught here.
	 */
	public static String encodeBase64X509CertificateToString(X509Certificate cert, DSViewInterface dsview
			, String szTraceContext){
		String szCert = null;
		try{
			byte[] abyCert = null;
			if (cert != null) {
				abyCert =dsview.getUtilityService()
				.translateOneCertificateToByteArray(cert);
				if (abyCert != null){
					szCert = dsview.getUtilityService()
					.encodeAsBase64(abyCert);
				}
			}
		}catch (DSViewException dse){
			Trace.logError(szTraceContext+TRACE_CONTEXT
					+"encodeBase64X509CertificateToString", dse.getMessage());
		}
		return szCert;
	}
	/**
	 * Checks whether unit elements exist that match the AvctAddress and Unit type
	 * @param ipAddress
	 * @param szUnitType
	 * @param m_dsview
	 * @return true or false
	 */
	public static boolean isIpExistsInDSView(String ipAddress
			, String szUnitType, DSViewInterface m_dsview) {
		try {
			Trace.logInfo(TRACE_CONTEXT, "isIpExistsInDSView: IP Address= "
					+ipAddress+" unitType= "+szUnitType);
			// An exact-match query filter on both AvctType and AvctAddress, unlike the
			// avctSearchFilter maps that getResultMap builds.
			Map filterMap = new HashMap();
			filterMap.put("AvctType", szUnitType);
			filterMap.put("AvctAddress", ipAddress);
			Map queryMap = new HashMap();
			queryMap.put("AvctClassification",
			"avctQueryFilter");
			queryMap.put("AvctQueryClassification",
					"avctUnit");
			queryMap.put("AvctQueryAttributes", filterMap);

			Trace.logInfo(TRACE_CONTEXT, "isIpExistsInDSView: queryMap="
					+queryMap.toString());
			RepositoryService rs = m_dsview.getRepositoryService();
			List resultList = rs.getElements(queryMap);

			// Any number of matches above zero gives true; the count is only traced.
			if (resultList != null && resultList.size() > 0) {
				Trace.logInfo(TRACE_CONTEXT, "isIpExistsInDSView: resultsMap Size: "
						+resultList.size());
				return true;
			} else {
				Trace.logInfo(TRACE_CONTEXT, "isIpExistsInDSView: resultsMap is NULL");
				return false;
			}
		} catch (DSViewException dse) {
			Trace.logInfo(TRACE_CONTEXT+ "isIpExistsInDSView",
			"getCurrentUnitMap DSView Exception caught.");
		}

		// Reached only after a DSViewException, so a false result does not tell the caller whether
		// the unit is absent or the lookup failed.
		return false;
	}

	/**
	 * Finds the unit whose searchItemName field matches searchValue through getResultMap, then
	 * queries avctConnection elements whose A end (useIp true) or Z end (useIp false) is that unit
	 * map. It returns an immutable empty list when the unit is not found or on DSViewException;
	 * otherwise the repository's list is returned directly.
	 */
	public static List getAllConnections(String searchItemName, String searchValue
			, DSViewInterface m_dsview, boolean useIp){

		try{

			Trace.logInfo("Virtualization.VirtualDiscoverHelpder::getAllConnections()",
			"Retrieving all connection for search Item Name= " + searchItemName + "=" + searchValue);
			Map resultMap = getResultMap("avctUnit", searchItemName, searchValue, m_dsview);
			// getResultMap reports empty arguments and lookup failures as an empty map, so both
			// cases end here without a connection query.
			if (VirtualizationUtils.isMapEmpty(resultMap)){
				Trace.logInfo("Virtualization.VirtualDiscoverHelpder::getAllConnections()",
						"Exiting retrieving all connection for search Item Name= " + searchItemName + "=" + searchValue
						+ ". Returning empty list");
				return Collections.EMPTY_LIST;
			} else {
				Map filterMap = new HashMap();
				if(useIp){
					// The whole unit map, not just an id, is the filter value for the chosen
					// connection end.
					filterMap.put("AvctAEnd", resultMap);
				}else{
					filterMap.put("AvctZEnd", resultMap);
				}
				Map queryMap = new HashMap();
				queryMap.put("AvctClassification",
				"avctQueryFilter");
				queryMap.put("AvctQueryClassification",
						"avctConnection");
				queryMap.put("AvctQueryAttributes", filterMap);
				RepositoryService rs = m_dsview.getRepositoryService();
				List connectionsList = rs.getElements(queryMap);
				return connectionsList;
			}
		} catch(DSViewException dse){
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getAllConnections"
					, "Unable to retrieve list of connections for "
					+searchItemName+"="+searchValue+"\nMessage="+dse.getMessage());
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * This function uses searchItemName(usually AvctAddress) and searchValue to find the Valtarex Map 
	 * item. The query is performed on querClassification that is supplied.
	 * @param searchClassification
	 * @param szSearchFieldName
	 * @param szSearchValue
	 * @param m_dsview
	 */
	public static Map getResultMap(String searchClassification, String szSearchFieldName, String szSearchValue
			, DSViewInterface m_dsview){
		Map resultMap = null;
		// Any empty argument returns the immutable empty map without a repository call.
		if (VirtualizationUtils.isStringEmpty(szSearchFieldName) || 
				VirtualizationUtils.isStringEmpty(szSearchValue) ||
				VirtualizationUtils.isStringEmpty(searchClassification)){
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getResultMap"
					, "Returning empty map due to null values in szSearchFieldName, " +
							"szSearchValue and searchClassification");
			return Collections.EMPTY_MAP;
		}
		try {

			// The search filter takes a list of field names; here it holds only the one given
			// field.
			List searchFieldList = new ArrayList();
			searchFieldList.add(szSearchFieldName);
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getResultMap",
					"Search Classification="+searchClassification+
					" FieldName="+szSearchFieldName+" SearchValue="+szSearchValue);
			Map searchMap = new HashMap();
			searchMap.put("AvctClassification",
			"avctSearchFilter");
			searchMap.put("AvctSearchClassification",
					searchClassification);
			searchMap.put("AvctSearchFields",
					searchFieldList);
			searchMap.put("AvctSearchString",
					szSearchValue);
			RepositoryService rs1 = m_dsview.getRepositoryService();
			// Whatever getElement returns is passed on unchanged, while the guard and the catch
			// return an immutable empty map, so callers such as updateTopology check for both null
			// and empty.
			resultMap = rs1.getElement(searchMap);
		} catch (DSViewException dse) {
			Trace.logError("Virtualization.VirtualDiscoverHelper."+"getResultMap",
					"could not find the map for FieldName="+szSearchFieldName+" FieldValue="+szSearchValue
					+"\nError Message="+dse.getMessage());
			return Collections.EMPTY_MAP;
		}
		return resultMap;
	}

	/**
	 * This function looks for the given field name and value in the searchClassification and returns 
	 * the result list
	 * @param searchClassification
	 * @param szSearchFieldName
	 * @param szSearchValue
	 * @param m_dsview
	 */
	public static List getResultList(String searchClassification, String szSearchFieldName, String szSearchValue
			, DSViewInterface m_dsview){
		List resultList = null;
		// Same guard and search map as getResultMap, but getElements returns every match as a list
		// instead of one element.
		if (VirtualizationUtils.isStringEmpty(szSearchFieldName) || 
				VirtualizationUtils.isStringEmpty(szSearchValue) ||
				VirtualizationUtils.isStringEmpty(searchClassification)){
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getResultList"
					, "Returning empty list due to null values in szSearchFieldName, " +
							"szSearchValue and searchClassification");
			return Collections.EMPTY_LIST;
		}
		try {

			List searchFieldList = new ArrayList();
			searchFieldList.add(szSearchFieldName);
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getResultList",
					"Search Classification="+searchClassification+
					" FieldName="+szSearchFieldName+" SearchValue="+szSearchValue);
			Map searchMap = new HashMap();
			searchMap.put("AvctClassification",
			"avctSearchFilter");
			searchMap.put("AvctSearchClassification",
					searchClassification);
			searchMap.put("AvctSearchFields",
					searchFieldList);
			searchMap.put("AvctSearchString",
					szSearchValue);
			RepositoryService rs1 = m_dsview.getRepositoryService();
			// On success the repository's list is returned directly; the guard and the catch give
			// the immutable empty list.
			resultList = rs1.getElements(searchMap);
		} catch (DSViewException dse) {
			Trace.logError("Virtualization.VirtualDiscoverHelper."+"getResultList",
					"could not retrieve the list for FieldName="+szSearchFieldName+" FieldValue="+szSearchValue
					+"\nError Message="+dse.getMessage());
			return Collections.EMPTY_LIST;
		}
		return resultList;
	}
	
	/**
	 * Checks License for VM connection
	 * @param connMap
	 * @param m_dsview
	 * @return true if the connection is licensed
	 * 		   false if it is not licensed
	 */
	public static boolean isVirtualMachineLicensed(Map connMap
			, DSViewInterface m_dsview){
		boolean bLicensed = false;
		// The license descriptor names the virtual add-on license type; the license manager checks
		// connMap against it.
		Map licenseMap = new HashMap();
		licenseMap.put("AvctClassification",
				"avctLicense");
		licenseMap.put("AvctLicenseType",
		"avctLicenseTypeAddonVirtual");
		try {
			// Any exception, not only DSViewException, is logged and leaves bLicensed false, so a
			// failed check reads as unlicensed.
			bLicensed = m_dsview.getLicenseManagerService()
			.isLicensed(licenseMap,connMap);
		} catch (Exception ex) {
			Trace.logError("Virtualization.VirtualDiscoverHelper."
					+"isVirtualMachineLicensed", ex.getMessage());
		}
		return bLicensed;
	}
	
	/**
	 * Checks Server's address to make sure it is valide
	 * @param serverAddress e.g. "192.168.234.123"
	 * @return false if it is valid address
	 * 		   true if it is invalid address
	 */
	public static boolean isServerAddressInvalid(String serverAddress){
		// An address that isStringEmpty reports as empty counts as invalid, before any resolution
		// is tried.
		if(VirtualizationUtils.isStringEmpty(serverAddress)){
			Trace.logError("Virtualization.VirtualDiscoverHelper.isServerAddressInvalid",
			"Server address is null or empty string.");
			return true;
		}
		
		try{
			// InetAddress.getByName only checks the format of a literal IP address and otherwise
			// resolves the name, which can block on DNS. Only UnknownHostException is caught, and
			// the trimmed string is used only for this resolution.
			InetAddress.getByName(serverAddress.trim());
		}catch (UnknownHostException uhe){
			Trace.logError("Virtualization.VirtualDiscoverHelper.isServerAddressInvalid"
					, "Failed to get IP address for Server "+serverAddress
					+ ".Error: " +uhe.getMessage());
			return true;
		}
		if (!(serverAddress.startsWith("https")
				|| serverAddress.startsWith("http"))){
		    return false;
		 }
		return true;
	}

	/**
	 * Parse the VM connection id string built to Map
	 * 
	 * @param nameKey
	 * @return connMap
	 */
	public static Map parseVMConnectionIdMap(String nameKey) {
		Map connMap;
		// Splits on '|'; StringTokenizer skips empty tokens, so "a||b" counts as two. With exactly
		// three tokens the third is used, otherwise the second: "a|b|p,t,i" and "a|p,t,i" both use
		// "p,t,i". An input with fewer than two tokens makes nextToken throw
		// NoSuchElementException, which is not caught.
		StringTokenizer st1 = new StringTokenizer(nameKey, "|");
		
		if (st1.countTokens() == 3) {
			st1.nextToken();
			st1.nextToken();
			String level2 = st1.nextToken();
			connMap = getVMConnectionMap(level2);
		} else {
			st1.nextToken();
			String level1 = st1.nextToken();
			connMap = getVMConnectionMap(level1);
		}
		return connMap;
	}
	
	/**
	 * Get the connectionMap from the basic VM connection string
	 * 
	 * @param connectionKey
	 */
	private static Map getVMConnectionMap(String connectionKey) {
		// Needs at least three comma-separated parts, in the order A end port, type, identifier;
		// extra parts are ignored and missing ones raise NoSuchElementException. Example:
		// "3,virtualMachine,42" gives AvctAEndPort "3", AvctType "virtualMachine" and
		// AvctIdentifier "42", all stored as strings.
		Map connMap = new HashMap(3);
		StringTokenizer st1 = new StringTokenizer(connectionKey, ",");
		connMap.put("AvctAEndPort", st1.nextToken());
		connMap.put("AvctType", st1.nextToken());
		connMap.put("AvctIdentifier", st1.nextToken());
		return connMap;
	}
	
	/**
	 * Update topology for VC and ESX units based on IP address passed in
	 * @param serverAddress
	 */
	public synchronized static void updateTopology(String serverAddress){
		String szTraceContext = "Virtualization.VirtualDiscoverHelper.updateTopology()";
		try {
			// The method is static synchronized on the class and is the only such method here, so
			// at most one topology update runs at a time.
			DSViewInterface t_dsview = NmmAddonContextFactory.getNmmAddonContextFactory()
			.getNmmAddonContext().getDSView();
			
			ConfigManagementInterface configImpl = VirtualPlugin.getInstance()
			.getConfigManagementInterface();
			// A missing handle ends the call with only a trace entry; the outer catch also logs
			// every exception, so the method never throws to its caller.
			if (t_dsview == null || configImpl == null) {
				Trace.logError(szTraceContext,
				"DSView or ConfigManagement object is null. Could not perform update topology on "
				+serverAddress);
				return;
			}
			
			// The search result is only the starting candidate; the loop below replaces it with
			// any unit at this address whose AvctType is "virtualCenter", and the last such unit
			// found wins.
			Map unitMap = VirtualDiscoverHelper.getResultMap(
					"avctUnit", "AvctAddress"
					, serverAddress, t_dsview);
			
			//get all the units by IP, DS and create/edit flag doesn't 
			//matter here, only care about the type of unit.
			List unitsFound = VirtualizationUtils.getUnitsByIp(serverAddress);
			Iterator iter = unitsFound.iterator();
			while (iter.hasNext()){
				Map m = (Map)iter.next();
				if (!VirtualizationUtils.isMapEmpty(m)){
					if (m.get("AvctType").equals("virtualCenter")){
						unitMap = m;
					}
				}
			}
			
			// Null or empty here means that neither the search nor the scan by IP produced a unit.
			if (unitMap == null || VirtualizationUtils.isMapEmpty(unitMap)){
				Trace.logError(szTraceContext, "Could not find unit map for "+serverAddress
						+" There are "+unitsFound.size()+" units in the database with this address");
				return;
			}
			
			// Only units whose AvctServerOid equals the oid of the current DSView server are
			// updated; units owned by another server are skipped with a trace entry.
			if (((Long)unitMap.get("AvctServerOid")).longValue() != VirtualizationUtils
					.getCurrentDSViewOid().longValue()){
				Trace.logInfo(szTraceContext, "Incorrect owner, No topology update perform for "+serverAddress);
				return;
			}
			String szUnitType = (String)unitMap.get("AvctType");
			// A case-insensitive check against the four virtual host types; a unit of any other
			// type is traced and nothing is updated.
			if (!szUnitType.equalsIgnoreCase("virtualCenter")
					&& !szUnitType.equalsIgnoreCase("virtualEsx") 
					&& !szUnitType.equalsIgnoreCase("virtualXen")
					&& !szUnitType.equalsIgnoreCase("virtualVmm")){
				Trace.logInfo(szTraceContext, 
				"Unit type is other than VC or ESX or XEN or VMM. Unit type found is "
				+szUnitType+" and the IP Address is "+serverAddress);
			}else{
				Map unitExtMap = (Map)unitMap.get("AvctExtendedProperties");
				// A unit whose extended properties contain AvctParentServer is skipped, so
				// discovery and the update run only for units without that key.
				if(!unitExtMap.containsKey("AvctParentServer")){
					// Discovery receives the unit map and an immutable empty map, and only the
					// first element of its result is passed to the topology update.
					List discoveredUnits = configImpl
					.discovery(unitMap, Collections.EMPTY_MAP);
					if (!VirtualizationUtils.isListEmpty(discoveredUnits)){
						Map elementMap = (Map)discoveredUnits.get(0);
						//set the updateTopology properties
						Map propertiesMap = new HashMap();
						// All three topology-update options are set to true on every call.
						propertiesMap.put("AvctClassification", "avctTopologyUpdateProperties");
						propertiesMap.put("AvctRemoveOfflineConnections", new Boolean(true));
						propertiesMap.put("AvctDeleteUnitsNoConnections", new Boolean(true));
						propertiesMap.put("AvctMergeUnitsByName", new Boolean(true));
						t_dsview.getRepositoryService().updateTopology(elementMap, propertiesMap);
						Trace.logInfo(szTraceContext
								, "Update topology successfully ran on unit address "+serverAddress);
					}else {
						Trace.logError(szTraceContext, "Discovery method returned empty list for "+serverAddress);
					}
				}else {
					Trace.logInfo(szTraceContext, "Not performing updateTopology due to PARENT Server found for "
							+serverAddress);
				}
			}
		} catch (Exception ex) {
			Trace.logError(szTraceContext, "Error occured while updating the topology.\nError Message: "
					+ex.getMessage());
		}
	}
	
	/**
	 * This function uses AvctAddress and Unit Guid to find the Valtarex unit Map.
	 * It will perform the query on AvctUnit class.
	 * @param unitAddress
	 * @param m_dsview
	 */
	public static Map getESXUnitMap(String unitAddress, DSViewInterface m_dsview, String szType, String szUnitOid){
		Map unitMap = Collections.EMPTY_MAP;
		try {
			Trace.logInfo("Virtualization.VirtualDiscoverHelpder::getUnitMap", "Searching Unit Address=" + unitAddress);
			Map filterMap = new HashMap();
			// An exact filter on address and type; the GUID is matched in code afterwards, since
			// it sits inside the extended properties.
			filterMap.put("AvctAddress", unitAddress);
			filterMap.put("AvctType", szType);
			Map queryMap = new HashMap();
			queryMap.put("AvctClassification",
			"avctQueryFilter");
			queryMap.put("AvctQueryClassification",
					"avctUnit");
			queryMap.put("AvctQueryAttributes", filterMap);

			RepositoryService rs = m_dsview.getRepositoryService();

			List esxFound = rs.getElements(queryMap);
			Trace.logInfo("Virtualization", "VirtualDiscoverHelpder::getUnitMap() found "
			+esxFound.size()+" ESX with Unit Address="+unitAddress);
			Iterator iter = esxFound.iterator();
			while (iter.hasNext()){
				unitMap = (Map)iter.next();
				// Elements that are null or lack AvctExtendedProperties are passed over.
				if(unitMap != null && unitMap.containsKey("AvctExtendedProperties")){
					Map extProps = (Map)unitMap.get("AvctExtendedProperties");
					// The stored GUID is turned into text by concatenation and compared without
					// regard to case, so a GUID stored as another type still matches its string
					// form. szUnitOid must be non-null, because a NullPointerException here is not
					// caught.
					if (extProps.containsKey("AvctUnitGuid")
							&& szUnitOid.equalsIgnoreCase(extProps.get("AvctUnitGuid")+"")){
						return unitMap;
					}
				}
			}
		} catch (DSViewException dse) {
			Trace.logInfo("Virtualization.VirtualDiscoverHelper."+"getAllConnections",
					"Unable to find unit map for "
					+" Unit Address="+unitAddress+"\nError Message="+dse.getMessage());
		}
		// Reached when no element has a matching GUID, including an empty result, or after a
		// DSViewException; a map is returned only from the GUID match inside the loop.
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Returns the first unit map found for any of the given addresses.
	 */
	public static Map getESXUnitMap(ArrayList addresses, DSViewInterface m_dsview, String szType, String szUnitOid){
		Map unitMap = Collections.EMPTY_MAP;
		Trace.logInfo("Virtualization.VirtualDiscoverHelpder::getUnitMap", "Searching Unit for Addresses=" + addresses.toString());
		// Addresses are tried in list order and the first non-empty match wins; each entry is cast
		// to String, so any other element type raises ClassCastException.
		Iterator ipIter = addresses.iterator();
		while (ipIter.hasNext()){
			Object ipValue = ipIter.next();
			unitMap = getESXUnitMap((String)ipValue, m_dsview, szType, szUnitOid);
			if (unitMap != null && !unitMap.isEmpty()){
				return unitMap;
			}
		}
		// Also the result for an empty address list, since the loop body never runs.
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Checks whether virtual machines exist that match the name and type = virtualMachine
	 * @param t_virtualMachine
	 * @param m_dsview
	 * @return true or false
	 */
	public static boolean isVirtualMachineInDsview(VirtualMachine t_virtualMachine, DSViewInterface m_dsview) {
		try {
			// Only the exact AvctName and the type "virtualMachine" are matched, so any virtual
			// machine unit with that name counts, whichever host it belongs to.
			Map searchFieldMap = new HashMap();
			searchFieldMap.put("AvctName", t_virtualMachine.getName());
			searchFieldMap.put("AvctType", "virtualMachine");
			Map queryMap = new HashMap();
			queryMap
			.put("AvctClassification",
			"avctQueryFilter");
			queryMap.put("AvctQueryClassification",
			"avctUnit");
			queryMap.put("AvctQueryAttributes", searchFieldMap);

			RepositoryService rs = m_dsview.getRepositoryService();
			List resultList = rs.getElements(queryMap);

			if (resultList != null && resultList.size() > 0) {
				Trace.logInfo(TRACE_CONTEXT, "isVirtualMachineInDSView: resultsMap Size: "
						+resultList.size() + " for virtualMachine: "+t_virtualMachine.toString());
				return true;
			} else {
				Trace.logInfo(TRACE_CONTEXT, "isVirtualMachineInDSView: resultsMap is NULL for virtualMachine: "
						+t_virtualMachine.toString());
				return false;
			}
		} catch (DSViewException dse) {
			Trace.logInfo(TRACE_CONTEXT,
			"isVirtualMachineInDSView() getCurrentUnitMap DSView Exception caught.ERROR: ###"+dse.getMessage()+"### for virtualMachine: "+t_virtualMachine.toString());	
		}
		// Reached only after a DSViewException; a null t_virtualMachine would instead throw
		// NullPointerException from getName, which is not caught.
		return false;
	}
}
