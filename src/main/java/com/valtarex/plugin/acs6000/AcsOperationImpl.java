/*
 * Decides which device operations are offered for each managed element, and carries out those
 * operations through the appliance document exchange. The constructor fills fixed sets of
 * operation ids: some by role (appliance, monitoring, power) and some by PDU model, for both the
 * PDU and its outlets. The support checks read these sets, and the categories and model type in
 * the entity map choose which set is consulted. performOperationWithStatus is the main entry. It
 * handles the certificate key-size change and the PDU template apply itself, and for any other
 * operation it rechecks support before calling performOperation. The sets are filled once in the
 * constructor and are only read after that.
 */
package com.valtarex.plugin.acs6000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.acs8000.AcsAddOn;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.Text;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * OperationInterface implementation for ACS of DSView
 */

public class AcsOperationImpl implements OperationInterface {
    private static Logger logger = LoggerUtil.getLogger();
    private AcsAddOn m_acsAddOn;
    /**
     * Union of applianceOperations, monitorOperations and powerOperations, copied in the
     * constructor. isOperationSupported checks only this set.
     */
    private Set supportedOperations = new HashSet();
    private Set applianceOperations = new HashSet();
    private Set monitorOperations = new HashSet();
    private Set outletMonitorOperations = new HashSet();
    private Set powerOperations = new HashSet();
    private Set thirdparty_powerOperations = new HashSet();
    /**
     * Maps a PDU model id (the entity's AvctType) to one of the *_pdu sets. Many models share the
     * same Set instance, so adding an id to, say, spc_pdu changes every model mapped to it.
     */
    private HashMap pduOperations = new HashMap();
    /**
     * Same model-id keys as pduOperations, but mapped to the *_outlet sets. The avctPm10xx models
     * have no entry here.
     */
    private HashMap outletOperations = new HashMap();
    private Set cyclades_pdu = new HashSet();
    private Set cyclades_outlet = new HashSet();
    private Set servertech_pdu = new HashSet();
    private Set servertech_outlet = new HashSet();
    private Set spc_pdu = new HashSet();
    private Set spc_outlet = new HashSet();
    private Set pm1000_pdu = new HashSet();
    private Set pm2000_pdu = new HashSet();
    private Set pm2000_outlet = new HashSet();
    private Set pm3000_pdu = new HashSet();
    private Set pm3000_outlet = new HashSet();
    private Set enp_pdu = new HashSet();
    private Set enp_outlet = new HashSet();

    /**
     * Builds every operation-id set and then fills the two model maps. The maps keep references to
     * the sets, not copies, so the content of each set at lookup time is what counts.
     */
    public AcsOperationImpl(AcsAddOn acsAddOn) {
        m_acsAddOn = acsAddOn;

        applianceOperations.add("avctReboot");
        applianceOperations.add("avctDelete");
        applianceOperations.add("avctResync");
        applianceOperations.add("avctCertificateKeySizeChange");
        applianceOperations.add("avctEnableFIPS140");
        applianceOperations.add("avctDisableFIPS140");
        applianceOperations.add("pduApplyTemplateOperation");

        monitorOperations.add("avctDataMonitoring");
        monitorOperations.add("avctEnvironmentalMonitoring");
        monitorOperations.add("avctPowerMonitoring");

        outletMonitorOperations.add("avctDataMonitoring");
        outletMonitorOperations.add("avctPowerMonitoring");

        powerOperations.add("avctPowerOn");
        powerOperations.add("avctPowerOff");
        powerOperations.add("avctPowerCycle");
        powerOperations.add("avctPowerLock");
        powerOperations.add("avctPowerUnlock");
        powerOperations.add("avctPowerControl");

        thirdparty_powerOperations.add("avctPowerOn");
        thirdparty_powerOperations.add("avctPowerOff");
        thirdparty_powerOperations.add("avctPowerCycle");
        thirdparty_powerOperations.add("avctPowerControl");

        // addAll copies the elements present at this moment. An id added to powerOperations after
        // this line would not reach supportedOperations.
        supportedOperations.addAll(applianceOperations);
        supportedOperations.addAll(monitorOperations);
        supportedOperations.addAll(powerOperations);

        // Cyclades PDU supports power, monitoring and template operations
        cyclades_pdu.add("avctPowerOn");
        cyclades_pdu.add("avctPowerOff");
        cyclades_pdu.add("avctPowerCycle");
        cyclades_pdu.add("avctPowerLock");
        cyclades_pdu.add("avctPowerUnlock");
        cyclades_pdu.add("avctPowerControl");
        cyclades_pdu.add("avctDataMonitoring");
        cyclades_pdu.add("avctEnvironmentalMonitoring");
        cyclades_pdu.add("avctPowerMonitoring");
        cyclades_pdu.add("pduApplyTemplateOperation");

        // Cyclades outlet supports only Power IP operations;
        cyclades_outlet.add("avctPowerOn");
        cyclades_outlet.add("avctPowerOff");
        cyclades_outlet.add("avctPowerCycle");
        cyclades_outlet.add("avctPowerLock");
        cyclades_outlet.add("avctPowerUnlock");
        cyclades_outlet.add("avctPowerControl");

        // Server Tech PDU supports power and monitoring operations
        servertech_pdu.add("avctPowerOn");
        servertech_pdu.add("avctPowerOff");
        servertech_pdu.add("avctPowerCycle");
        servertech_pdu.add("avctPowerControl");
        servertech_pdu.add("avctDataMonitoring");
        servertech_pdu.add("avctEnvironmentalMonitoring");
        servertech_pdu.add("avctPowerMonitoring");

        // Server Tech outlet supports majority of Power IP operations;
        servertech_outlet.add("avctPowerOn");
        servertech_outlet.add("avctPowerOff");
        servertech_outlet.add("avctPowerCycle");
        servertech_outlet.add("avctPowerControl");

        // Standard Power Control PDU supports power, monitoring and template operations
        spc_pdu.add("avctPowerOn");
        spc_pdu.add("avctPowerOff");
        spc_pdu.add("avctPowerCycle");
        spc_pdu.add("avctPowerControl");
        spc_pdu.add("avctDataMonitoring");
        spc_pdu.add("avctEnvironmentalMonitoring");
        spc_pdu.add("avctPowerMonitoring");
        spc_pdu.add("pduApplyTemplateOperation");

        // Standard Power Control only supports Power IP operations;
        spc_outlet.add("avctPowerOn");
        spc_outlet.add("avctPowerOff");
        spc_outlet.add("avctPowerCycle");
        spc_outlet.add("avctPowerControl");

        // Power Mouse 1000 PDU supports only monitoring and template operations
        pm1000_pdu.add("avctDataMonitoring");
        pm1000_pdu.add("avctEnvironmentalMonitoring");
        pm1000_pdu.add("avctPowerMonitoring");
        pm1000_pdu.add("pduApplyTemplateOperation");

        // PowerMouse 2000 PDU supports only monitoring and template operations
        pm2000_pdu.add("avctDataMonitoring");
        pm2000_pdu.add("avctEnvironmentalMonitoring");
        pm2000_pdu.add("avctPowerMonitoring");

        // PowerMouse 2000 Outlet supports only monitoring operations
        pm2000_outlet.add("avctDataMonitoring");
        pm2000_outlet.add("avctEnvironmentalMonitoring");
        pm2000_outlet.add("avctPowerMonitoring");

        // This belongs to pm2000_pdu even though it sits after the outlet block. pm2000_pdu ends
        // with four ids (three monitoring plus template), while pm2000_outlet keeps three.
        pm2000_pdu.add("pduApplyTemplateOperation");

        // PowerMouse 3000 PDU supports: power, data, env, power monitoring
        pm3000_pdu.add("avctPowerOn");
        pm3000_pdu.add("avctPowerOff");
        pm3000_pdu.add("avctPowerCycle");
        pm3000_pdu.add("avctPowerLock");
        pm3000_pdu.add("avctPowerUnlock");
        pm3000_pdu.add("avctPowerControl");
        pm3000_pdu.add("avctDataMonitoring");
        pm3000_pdu.add("avctEnvironmentalMonitoring");
        pm3000_pdu.add("avctPowerMonitoring");
        pm3000_pdu.add("pduApplyTemplateOperation");

        // PM3000 Outlet supports all power operations, plus Data, Env Monitoring and Power Monitoring
        pm3000_outlet.add("avctPowerOn");
        pm3000_outlet.add("avctPowerOff");
        pm3000_outlet.add("avctPowerCycle");
        pm3000_outlet.add("avctPowerLock");
        pm3000_outlet.add("avctPowerUnlock");
        pm3000_outlet.add("avctPowerControl");
        pm3000_outlet.add("avctDataMonitoring");
        pm3000_outlet.add("avctEnvironmentalMonitoring");
        pm3000_outlet.add("avctPowerMonitoring");

        // ENP PDU supports all power and monitoring operations
        enp_pdu.add("avctPowerOn");
        enp_pdu.add("avctPowerOff");
        enp_pdu.add("avctPowerCycle");
        enp_pdu.add("avctPowerLock");
        enp_pdu.add("avctPowerUnlock");
        enp_pdu.add("avctPowerControl");
        enp_pdu.add("avctDataMonitoring");
        enp_pdu.add("avctEnvironmentalMonitoring");
        enp_pdu.add("avctPowerMonitoring");
        
        // ENP outlet supports all power and monitoring operations
        enp_outlet.add("avctPowerOn");
        enp_outlet.add("avctPowerOff");
        enp_outlet.add("avctPowerCycle");
        enp_outlet.add("avctPowerLock");
        enp_outlet.add("avctPowerUnlock");
        enp_outlet.add("avctPowerControl");
        enp_outlet.add("avctDataMonitoring");
        enp_outlet.add("avctEnvironmentalMonitoring");
        enp_outlet.add("avctPowerMonitoring");

        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm10", cyclades_pdu);
        pduOperations.put("avctPm20", cyclades_pdu);
        pduOperations.put("avctPm42", cyclades_pdu);
        // The avctPm10xx models appear only in pduOperations, so target checks for them find no
        // outlet set.
        pduOperations.put("avctPm1010", pm1000_pdu);
        pduOperations.put("avctPm1020", pm1000_pdu);
        pduOperations.put("avctPm1024", pm1000_pdu);
        pduOperations.put("avctPm2003", pm2000_pdu);
        pduOperations.put("avctPm2006", pm2000_pdu);
        pduOperations.put("avctPm2010", pm2000_pdu);
        pduOperations.put("avctPm2020", pm2000_pdu);
        pduOperations.put("avctPm2024", pm2000_pdu);
        pduOperations.put("avctPm3003", pm3000_pdu);
        pduOperations.put("avctPm3006", pm3000_pdu);
        pduOperations.put("avctPm3010", pm3000_pdu);
        pduOperations.put("avctPm3020", pm3000_pdu);
        pduOperations.put("avctPm3024", pm3000_pdu);

        // SPC PDU's
        pduOperations.put("avctSpc400", spc_pdu);
        pduOperations.put("avctSpc800_810", spc_pdu);
        pduOperations.put("avctSpc1600_1610", spc_pdu);

        // Generic Powerman Data IP SpC PDU's here
        pduOperations.put("avctGenericSpc", spc_pdu);

        // Generic SNMP server tech PDU's go here
        pduOperations.put("avctGenericPmdServerTech", servertech_pdu);

        // Liebert PMD PDU's go here
        pduOperations.put("avctLiebertMPHNB", enp_pdu);
        pduOperations.put("avctLiebertMPHNC", enp_pdu);
        pduOperations.put("avctLiebertMPX", enp_pdu);
        
        // ENP PDU's go here
        pduOperations.put("avctENPMPH2B", enp_pdu);
        pduOperations.put("avctENPMPH2C", enp_pdu);
        pduOperations.put("avctENPMPH2R", enp_pdu);
        pduOperations.put("avctENPMPH2M", enp_pdu);

        outletOperations.put("avctPm8", cyclades_outlet);
        outletOperations.put("avctPm10", cyclades_outlet);
        outletOperations.put("avctPm20", cyclades_outlet);
        outletOperations.put("avctPm42", cyclades_outlet);

        outletOperations.put("avctPm2003", pm2000_outlet);
        outletOperations.put("avctPm2006", pm2000_outlet);
        outletOperations.put("avctPm2010", pm2000_outlet);
        outletOperations.put("avctPm2020", pm2000_outlet);
        outletOperations.put("avctPm2024", pm2000_outlet);

        outletOperations.put("avctPm3003", pm3000_outlet);
        outletOperations.put("avctPm3006", pm3000_outlet);
        outletOperations.put("avctPm3010", pm3000_outlet);
        outletOperations.put("avctPm3020", pm3000_outlet);
        outletOperations.put("avctPm3024", pm3000_outlet);

        outletOperations.put("avctSpc400", spc_outlet);
        outletOperations.put("avctSpc800_810", spc_outlet);
        outletOperations.put("avctSpc1600_1610", spc_outlet);

        // Generic Powerman Data IP SpC PDU's here
        outletOperations.put("avctGenericSpc", spc_outlet);

        // Generic SNMP server tech PDU's go here
        outletOperations.put("avctGenericPmdServerTech", servertech_outlet);

        // Liebert PMD PDU's go here
        outletOperations.put("avctLiebertMPHNB", enp_outlet);
        outletOperations.put("avctLiebertMPHNC", enp_outlet);
        outletOperations.put("avctLiebertMPX", enp_outlet);
        
        // ENP PDU's go here
        outletOperations.put("avctENPMPH2B", enp_outlet);
        outletOperations.put("avctENPMPH2C", enp_outlet);
        outletOperations.put("avctENPMPH2R", enp_outlet);
        outletOperations.put("avctENPMPH2M", enp_outlet);
    }

    /**
     * Checks only the global union. For example, "avctPowerLock" returns true, while an id found
     * only in outletMonitorOperations-style sets but not in the union returns false and is logged
     * at info level.
     */
    @Override
    public boolean isOperationSupported(String szOperationId) throws DSViewException {
        if (!supportedOperations.contains(szOperationId)) {
            logger.info("operation '" + szOperationId + "' is NOT supported");
            return false;
        }
        else {
            logger.fine("operation '" + szOperationId + "' is supported");
            return true;
        }
    }

    /**
     * Acts on at most one path. Reboot and the two FIPS ids use the if/else chain, and only ids in
     * powerOperations reach the helper at the end. Ids such as avctDelete, avctResync or the
     * monitoring ids match neither path and do nothing here.
     */
    @Override
    public void performOperation(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException {
        // Reads both maps before any check, so controllerMap and targetMap must be non-null.
        logger.info("performOperation " + controllerMap.get("AvctAddress") + " " + szOperationId + " target=" + targetMap.get("AvctName"));
        if ("avctReboot".equals(szOperationId)) {
            AvTransFacade facade = AvTransFacade.getInstance();
            // Reboot is a "reboot" action on the "units.overview" document with no payload,
            // passing 60000 as the last argument, like the other exchanges in this class.
            facade.exchangeDocument(controllerMap, "units.overview", "reboot",
                    60000);
        }
        else if ("avctEnableFIPS140".equals(szOperationId)) {
            AvTransFacade facade = AvTransFacade.getInstance();
            Map payload = new HashMap();
            // The flag is sent as the string "true", not a Boolean. The disable branch below sends
            // "false" the same way.
            payload.put("fipsModeOper", "true");
            facade.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload,
                    60000);
        }
        else if ("avctDisableFIPS140".equals(szOperationId)) {
            AvTransFacade facade = AvTransFacade.getInstance();
            Map payload = new HashMap();
            payload.put("fipsModeOper", "false");
            facade.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload,
                    60000);
        }
        // Separate if rather than an else: none of the ids handled above are in powerOperations,
        // so the two paths never both run.
        if (powerOperations.contains(szOperationId))
            PowerDataHelper.executeIPDUOperations(controllerMap, targetMap, szOperationId);
    }

    /**
     * Support checks by unit type are not provided; always returns false.
     *
     * @throws com.valtarex.dsview.external.nmmapi.DSViewException
     *          exception
     */
    @Override
    public boolean isOperationSupportedByUnitType(String szOperationId, String szUnitType) throws DSViewException {
        return false;
    }

    /**
     * @param szOperationId operation id
     * @param entityMap     entity map entity map
     * @throws com.valtarex.dsview.external.nmmapi.DSViewException
     *          exception
     */

    @Override
    public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException {

        logger.info("isOperationSupportedByElement " + entityMap.get("AvctAddress") + " " + szOperationId);
        if (entityMap != null) {
            // AvctCategory must hold an ArrayList (or be absent), otherwise this cast throws
            // ClassCastException. Categories are tested in order: appliance first, then
            // cascade/PDU, then target. An entity carrying several categories is judged by the
            // first match.
            ArrayList<String> categoryArray = (ArrayList<String>) entityMap.get("AvctCategory");
            if (categoryArray != null) {
                if (categoryArray.contains("avctCategoryAppliance")) {
                    if (applianceOperations.contains(szOperationId)) {
                        // The FIPS ids need a live "dsview.addUnit" get on every check, so each
                        // call costs a round trip to the appliance.
                        if (("avctEnableFIPS140".compareTo(szOperationId) == 0)
                                || ("avctDisableFIPS140".compareTo(szOperationId) == 0)) {
                            AvTransFacade avtf = AvTransFacade.getInstance();
                            Map rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get",
                                    60000);
                            String appVersion = (String) rspMap.get("applianceVersion");
                            if (appVersion != null
                                    && Utils.compareVersion(appVersion, "2.4.0.0") >= 0) {
                                return true;
                            }
                            return false;
                        }
                        // Same version query as the FIPS check, but with a strict comparison.
                        if ("avctCertificateKeySizeChange".compareTo(szOperationId) == 0) {
                            AvTransFacade avtf = AvTransFacade.getInstance();
                            Map rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get",
                                    60000);
                            String appVersion = (String) rspMap.get("applianceVersion");
                            if (appVersion != null
                                    && Utils.compareVersion(appVersion, "2.4.0.11") > 0) {
                                return true;
                            }
                            return false;
                        }
                        // The remaining appliance ids (reboot, delete, resync, template apply) are
                        // offered on any appliance without a query.
                        return true;
                    }
                    else if (powerOperations.contains(szOperationId)) {
                        return true;
                    }
                }
                else if (categoryArray.contains("avctCategoryCascadeDevice")
                        || categoryArray.contains("avctCategoryPdu")) {
                    // AvctType is the model key looked up in pduOperations. A null type skips the
                    // lookup and ends in false.
                    String pduModel = (String) entityMap.get("AvctType");
                    if (pduModel != null) {
                        // Power ids need an extra check that the PDU has ports. Without ports, the
                        // answer is false whatever the model map holds.
                        if (powerOperations.contains(szOperationId)) {
                            if (PowerDataHelper.doesPduHavePorts(entityMap))
                                return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel, pduOperations);
                            else
                                return false;
                        }
                        // Monitoring and template ids go straight to the model lookup, with no
                        // port check.
                        return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel, pduOperations);
                    }
                }
                else if (categoryArray.contains("avctCategoryTargetDevice")) {
                    // Target devices (outlets) are judged against outletOperations instead of
                    // pduOperations.
                    return PowerDataHelper.isOperationSupportedByTarget(szOperationId, entityMap, outletOperations);
                }
            }
        }
        // Reached when the entity has no category list, no matching category, no AvctType, or an
        // appliance id outside both appliance and power sets.
        return false;
    }

    /**
     * @param entityMap     entity map
     * @param targetMap     target map
     * @param configMap     Map of configuration data used by the operation.
     * @param szOperationId operation id
     * @return May be null if nothing is returned to the interface
     * @throws com.valtarex.dsview.external.nmmapi.DSViewException
     *          exception
     */
    public Map performOperationWithStatus(Map entityMap, Map targetMap, Map configMap, String szOperationId)
            throws DSViewException {
        // Stays null unless the key-size branch fills it, so callers must accept a null result for
        // ordinary operations.
        Map returnMap = null;
        if ("avctCertificateKeySizeChange".equals(szOperationId)) {
            // avctOperationData must contain an Integer avctUnitCertificateNewKeySize and a
            // Boolean avctSecureMode. A missing value fails when it is unboxed, before any
            // appliance call.
            Map dataMap = (Map) configMap.get("avctOperationData");

            // The current size comes from the entity's present certificate. It is compared only to
            // refuse a no-op change, for example 2048 to 2048.
            int currentKeySize = CertUtil.getCertificateKeySize(entityMap);
            int newKeySize = (Integer) dataMap.get("avctUnitCertificateNewKeySize");
            boolean secureMode = (Boolean) dataMap.get("avctSecureMode");
            // Refuses the change unless secure mode is set, so no key is generated in that case.
            if (!secureMode) {
                throw new DSViewException("Non secure mode change not change key size");
            }
            // Equal sizes are rejected with an exception rather than an empty result, so the
            // caller sees why nothing happened.
            if (currentKeySize == newKeySize) {
                throw new DSViewException("Key size are equal, no need to do anything");
            }

            DSViewHelper dsvh = DSViewHelper.getInstance();

            X509Certificate cert = null;
            // The existing certificate is read before the new one is made, and is passed along
            // with it so the appliance reset receives both.
            X509Certificate oldCert = (X509Certificate) entityMap.get("AvctUnitCertificate");
            PrivateKey key = null;
            KeyPair keyPair = null;

            if (secureMode) {
                UtilityService utilityService = dsvh.getDSViewInterface().getUtilityService();
                // perform the certificate generation
                keyPair = utilityService.generateKeyPair(newKeySize);
                key = keyPair.getPrivate();
                Map extensions = new HashMap();

                // The signed certificate carries a single extension entry under the key shown,
                // valued from generateKnownHostsKey for this entity. The subject passed in is the
                // entity's AvctAddress.
                extensions.put("1.2.3", dsvh.generateKnownHostsKey(entityMap));
                cert = utilityService
                        .generateSignedCertificate((String) entityMap.get("AvctAddress"), keyPair, extensions);
                // Writes into the caller's entityMap, so the new key size stays visible on that
                // map after this call returns.
                entityMap.put("avctUnitCertificateNewKeySize", newKeySize);
                dsvh.resetCertificatesInAppliance(entityMap, cert, key, oldCert);
            }

            // The result is always marked as a unit classification. The certificate and private
            // key are added only when a certificate was produced.
            returnMap = new HashMap();
            returnMap.put("AvctClassification", "avctUnit");
            if (cert != null) {
                returnMap.put("AvctUnitCertificate", cert);
                returnMap.put("AvctUnitCertificatePrivateKey", key);
            }

            return returnMap;
        }
        else if ("pduApplyTemplateOperation".equals(szOperationId)) {
            // Template apply returns its own status map directly and skips the support check used
            // for other ids.
            return performPduApplyTemplateOperation(entityMap, targetMap, configMap);
        }

        // Any other id runs only if the element check passes. Unsupported ids are skipped without
        // error, and the result is null.
        if (isOperationSupportedByElement(szOperationId, entityMap))
            performOperation(entityMap, targetMap, szOperationId);
        return returnMap;
    }

    /**
     * The action is "save" which triggers "dsview.pduApplyTemplateOperation.valtarex_template"
     * action to execute in the appliance. It returns a map containing validation errors if
     * encountered else it returns a map indicating successful operation status.
     *
     * @param entityMap PDU node map
     * @param targetMap target map
     * @param configMap Map of configuration data used by the operation.
     * @return The error message map or the success map.
     * @throws com.valtarex.dsview.external.nmmapi.DSViewException
     *          exception
     */
    private Map performPduApplyTemplateOperation(Map entityMap, Map targetMap, Map configMap) throws DSViewException {
        // The payload is the caller's avctOperationData map, changed in place: pdu_id is added and
        // "N/A" or incomplete selections are removed from it.
        Map payload = (Map) configMap.get("avctOperationData");
        String pdu_id = (String) targetMap.get("AvctName");
        Map returnMap = new HashMap();
        String errorMsgs = "";

        // Added before the cleanup, so the payload always holds at least pdu_id. The size test
        // below relies on that.
        payload.put("pdu_id", pdu_id);

        //clean all the select with N/A value
        if ("N/A".equals(payload.get("cyclades_pdu_display"))) {
            payload.remove("cyclades_pdu_display");
        }
        // A predefined voltage with no chosen value ("N/A") removes both the selector and its
        // value.
        if ("cyclades_predefined".equals((String) payload.get("cyclades_nominal_voltage"))
                && "N/A".equals(payload.get("cyclades_predefined_nominal"))) {
            payload.remove("cyclades_nominal_voltage");
            payload.remove("cyclades_predefined_nominal");
        }
        // A custom voltage with no custom value removes only the selector. The missing value key
        // was never present.
        if ("cyclades_custom".equals((String) payload.get("cyclades_nominal_voltage"))
                && null == payload.get("cyclades_custom_nominal")) {
            payload.remove("cyclades_nominal_voltage");
        }
        // Size 1 means only pdu_id is left, so there is nothing to apply. For example, a payload
        // of only cyclades_pdu_display "N/A" becomes {pdu_id} and returns an empty map with no
        // AvctStatus. The test counts keys and does not check which key remains.
        if (payload.size() == 1) {
            return returnMap;
        }

        AvTransFacade avtf = AvTransFacade.getInstance();
        Map rspMap = null;

        // Exchange failures are turned into an avctFailure map instead of being thrown. A
        // DSViewException reports its message, and any other exception reports its toString().
        try {
            rspMap = avtf.exchangeDocument(entityMap, "dsview.pduApplyTemplateOperation.valtarex_template", "save", payload,
                    60000);
        }
        catch (DSViewException dsve) {
            dsve.printStackTrace();
            errorMsgs = "Failed to communicate with the appliance, caught a DSViewException:" + dsve.getMessage();
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", errorMsgs);
            return returnMap;
        }
        catch (Exception e) {
             errorMsgs = "Failed to communicate with the appliance, caught an Exception:" + e.toString();
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", errorMsgs);
            return returnMap;
        }


        ArrayList errors = null;
        if (rspMap != null) {
            // The error list is read before the size test but used only in the full-response
            // branch.
            errors = (ArrayList) rspMap.get("com.valtarex.gsp.global.error");
            //A response with only a few key-values means the firmware version doesn't support this operation.
            if (rspMap.size() <= 3) {
                rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get",
                        60000);
                String appVersion = (String) rspMap.get("applianceVersion");
                if (appVersion != null && Utils.compareVersion(appVersion, "2.4.0.11") < 0) {
                    errorMsgs = "This appliance should be upgraded to verson 2.4.0.11 or after. Current firmware verson:" + appVersion;
                }

                returnMap.put("AvctStatus", "avctFailure");
                returnMap.put("avctFailureMessage", errorMsgs);
            }
            else {
                // Success is decided only by the absence of the global error list.
                // avctFailureMessage is still put below, as an empty string on success.
                if (null == errors) {
                    returnMap.put("AvctStatus", "avctSuccess");
                }
                else {
                    returnMap.put("AvctStatus", "avctFailure");
                    for (int i = 0; i < errors.size(); i++) {
                        // Each error is a Text. Its label key is resolved through
                        // StandardController resources and, when it has arguments, filled in with
                        // MessageFormat. For example, a label with one argument "Outlet {0}
                        // invalid" and argument "3" gives "Outlet 3 invalid". Each message ends
                        // with a newline.
                        Text text = (Text) errors.get(i);
                        String errorLocalizedString = StandardController.getStringFromResources(text
                                .getLabel_key());
                        if (text.hasArgument()) {
                            errorLocalizedString = MessageFormat.format(errorLocalizedString, text.toArrayArgument());
                        }
                        errorMsgs = errorMsgs + errorLocalizedString + "\n";
                    }
                    // If every resolved label was empty, a generic message is used so the failure
                    // still carries text.
                    if (errorMsgs.equals("")) {
                        errorMsgs = "This operation has one or more errors";
                    }
                    else {
                        //Strip off Appliance "page" info.
                        errorMsgs = errorMsgs.replace("This page contains one or more errors",
                                "This operation contains one or more errors");
                    }
                }
                returnMap.put("avctFailureMessage", errorMsgs);
            }
        }
        else {
            // A null response is reported as a failure with a fixed message rather than being
            // thrown.
            returnMap.put("AvctStatus", "avctFailure");
            returnMap.put("avctFailureMessage", "Response map is null");
        }

        return returnMap;
    }
}
