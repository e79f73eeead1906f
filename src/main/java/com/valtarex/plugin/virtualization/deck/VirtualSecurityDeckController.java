/*
 * Loads, shows and saves the security settings of a virtualization unit: its stored credentials
 * and its access method, meaning port and protocol. initialize rewrites the card id when the
 * target has a parent server, and populateCard then picks the notice text and copies the unit's
 * stored extended properties into the form, never into password prompts. executeSave validates the
 * submitted form, writes every non-empty value back as extended properties through the repository
 * service and then tells VsiPortal about the change. A credentials change is tested with a trial
 * login and then applied with a forced relogin. An access-method change connects a new service
 * manager, removes the old system and activates the new one.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Card controller for the security deck; it works through the ControllerData of its base class and
 * the m_dsview repository service.
 */
public class VirtualSecurityDeckController extends VirtualDeckController {

    /**
     * Prefix for every Trace context in this class; each call appends a method name.
     */
    private final static String TRACE_CONTEXT = "VirtualPlugin.VirtualSecurityDeckController::";

    @Override
    public void initialize() {
        super.initialize();
        // Runs after the base initialization so that the card id it may rewrite is the one
        // populateCard later reads.
        checkESXManagedByVC();
    }

    public void executeSave() {
        Trace.logInfo(TRACE_CONTEXT + "executeSave", " executeSave entered");

        ControllerData cd = getControllerData();
        // Default validation runs first; its result is only read through getErrorCount further
        // down, and with any error nothing is saved.
        cd.performDefaultCardValidation();

        QueryObject qoOld = null, qoNew = null;
        boolean newServiceCreated = false;

        Map controllerData = cd.getControllerEntityMap();
        if (controllerData == null) {
            Trace.logInfo(TRACE_CONTEXT + "executeSave", "executeSave DEBUG controllerData is null");
            return;
        }

        // The unit oid is the key for both the repository update and the VSI lookups; without it
        // the save is dropped without an error page.
        Long unitOid = (Long) controllerData.get("AvctOid");
        if (unitOid == null) {
            Trace.logInfo(TRACE_CONTEXT + "executeSave", "executeSave DEBUG unit oid is null ");
            return;
        }

        Map unitExtensionMap = new HashMap();

        if (cd.getErrorCount() == 0) {
            FormData fd = cd.getCardForm();
            String szFormId = cd.getFormId();

            if (szFormId.equals(VirtualizationConstants.CardEnum.FORM_UPDATEACCESSMETHODS.getCardId())) {
                // Both objects are built from the stored unit; only qoNew is then overwritten with
                // the form's port and protocol, so qoOld keeps the values in use before the save.
                qoOld = getVSIQueryObject(unitOid.longValue());
                qoNew = getVSIQueryObject(unitOid.longValue());
                newServiceCreated = updateVSIServiceManager(qoOld, qoNew, fd);

                // Reject when the stored access method cannot be read, or when the port or
                // protocol changed but no new service manager was connected. An unchanged access
                // method falls through and just saves the form values.
                if (qoOld == null || (newServiceCreated == false && isAccessMethodModified(qoOld, qoNew))) {
                    VirtualDiscoverHelper.createErrorPage(cd, null,
                            "virtual.error.form.updateAccessMethods.updateFail.label", cd.getCardId(), "");
                    return;
                }

            } else if (szFormId.equals(VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId())) {
                // Each check creates its own error page before returning false, so a plain return
                // is enough here.
                if (isCredentialsFormValid() == false) {
                    return;
                }

                if (isCredentialsValid() == false) {
                    return;
                }
            }

            // Runs for every form, including the access-methods form with an unchanged access
            // method, so the other form values are always stored.
            setUnitExtensionMap(fd, unitExtensionMap);
            if (updateUnitExtensionData(unitOid, unitExtensionMap) == false) {
                // A failed repository update shows an error page but does not return, so the VSI
                // steps below still run.
                VirtualDiscoverHelper.createErrorPage(cd, "",
                        "virtual.error.form.updateCredential.credentialSettingsFail.label", cd.getCardId(), "");
            }

            if (szFormId.equals(VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId())) {
                try {
                    // Runs after the repository update because updateVsiCredentials reads the unit
                    // back from the repository, so the relogin uses the values just saved.
                    updateVsiCredentials((Long) controllerData.get("AvctOid"));
                } catch (DSViewException de) {
                    Trace.logInfo(TRACE_CONTEXT + "executeSave", "got dsview exception trying to update vsi credentials: " + de);
                    VirtualDiscoverHelper.createErrorPage(cd, "",
                            "virtual.error.form.updateCredential.credentialVsiSettingsFail.label", cd.getCardId(), "");
                } catch (VsiException ve) {
                    Trace.logInfo(TRACE_CONTEXT + "executeSave", "got vsi exception trying to update vsi credentials: " + ve);
                    VirtualDiscoverHelper.createErrorPage(cd, "",
                            "virtual.error.form.updateCredential.credentialVsiSettingsFail.label", cd.getCardId(), "");
                }
            } else if (newServiceCreated) {
                // The old system is removed before the new one is activated; qoNew is non-null
                // here because newServiceCreated is only true after a successful connect.
                if (qoOld != null) {
                    VsiPortal.removeSystem(qoOld);
                }                
                
                try {
                    VsiPortal.activateSystem(qoNew);
                } catch (VsiException ve) {
                    // Protocol type 2 is logged as http and every other value as https, the same
                    // mapping updateVSIServiceManager writes.
                    Trace
                            .logInfo(TRACE_CONTEXT + "executeSave", "got vsi exception trying to activate new vsi service manager at: "
                                    + (qoNew.getProtocolType() == 2 ? "http" : "https") + qoNew.getAddress() + ":" + qoNew.getPort()
                                    + ".Error: " + ve);
                    VirtualDiscoverHelper.createErrorPage(cd, null,
                            "virtual.error.form.updateAccessMethods.eventListenerStatupFail.label", cd.getCardId(), "");
                }
            }            
        }
    }

    /**
     * Builds the query object from the stored unit, passing false as the last argument of
     * getQueryObject, and forces a fresh connection so reloginSystem logs in again with the saved
     * credentials; both exception types go back to executeSave.
     */
    private void updateVsiCredentials(Long unitOid) throws DSViewException, VsiException {

        Map unitMap = getCurrentUnitMap(unitOid);

        QueryObject qo = VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), unitMap, unitMap, false);
        qo.setForceConnection(true);
        VsiPortal.reloginSystem(qo);
    }

    /**
     * Only checks that the password and its confirmation match; on mismatch the error page is tied
     * to the AvctPassword prompt on the update-credential card.
     */
    private boolean isCredentialsFormValid() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getDeckForm();
        if (passwordConfirmed(fd) == false) {
            VirtualDiscoverHelper.createErrorPage(cd, "AvctPassword",
                    "virtual.error.form.updateCredential.passwordMismatch.label",
                    VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId(), "");
            return false;
        }
        return true;
    }

    /**
     * Copies each form property whose name and value are both non-empty into unitExtensionMap,
     * leaving out AvctPasswordConfirm. An empty password field is never put in the map, and
     * neither is any other empty field.
     */
    private void setUnitExtensionMap(FormData fd, Map unitExtensionMap) {
        Iterator iter = fd.getPropertyNames().iterator();
        while (iter.hasNext()) {
            String szProperty = (String) iter.next();
            String szValue = fd.getPropertyValue(szProperty);
            if (VirtualizationUtils.isStringEmpty(szValue) == false && VirtualizationUtils.isStringEmpty(szProperty) == false
                    && szProperty.equals("AvctPasswordConfirm") == false) {
                if (szProperty.equals("AvctPassword")) {
                    if (VirtualizationUtils.isStringEmpty(szValue) == true) {
                        continue;
                    }
                }
                unitExtensionMap.put(szProperty, szValue);
            }
        }

    }

    /**
     * Checks only when both prompts are present on the form. Both values null passes, "abc" and
     * "abc" passes, null and "abc" fails, and "abc" and null fails because equals returns false
     * for null.
     */
    private boolean passwordConfirmed(FormData formData) {
        Set propNames = formData.getPropertyNames();
        if (propNames.contains("AvctPassword") && propNames.contains("AvctPasswordConfirm")) {
            String szPassword = formData.getPropertyValue("AvctPassword");
            String szPasswordConfirm = formData.getPropertyValue("AvctPasswordConfirm");
            if (szPassword != null || szPasswordConfirm != null) {
                if (szPassword == null || szPassword.equals(szPasswordConfirm) == false) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends a partial avctUnit element keyed by oid whose AvctExtendedProperties is the map built
     * from the form; a DSViewException is logged and turned into false.
     */
    private boolean updateUnitExtensionData(Long unitOid, Map unitExtensionMap) {

        boolean bUpdated = true;
        try {
            Map updatedUnitMap = new HashMap();
            updatedUnitMap.put("AvctClassification", "avctUnit");
            updatedUnitMap.put("AvctOid", unitOid);
            updatedUnitMap.put("AvctExtendedProperties", unitExtensionMap);
            m_dsview.getRepositoryService().updateElement(updatedUnitMap);
        } catch (DSViewException ds) {
            Trace.logInfo(TRACE_CONTEXT + "updateUnitExtensionData", "update unit extension property failed.");
            bUpdated = false;
        }

        return bUpdated;
    }

    /**
     * Expects AvctType in the target map; its value picks the Xen branches, and the card id,
     * possibly rewritten here or in checkESXManagedByVC, picks which population path runs.
     */
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT + "populatecard", " populateCard called ");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map targetMap = cd.getTargetEntityMap();
        Trace.logInfo(TRACE_CONTEXT + "populatecard", " Target Map " + targetMap.size());
        String m_sUnitType = (String) targetMap.get("AvctType");
        String cardId = cd.getCardId();

        // For a Xen unit the AvctUseDsview prompt is hidden on the credential card, and the
        // generic access-methods card is switched to its Xen variant before the branches below
        // compare card ids.
        if (m_sUnitType.equalsIgnoreCase("virtualXen")) {
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId())) {
                hidePrompt(fd, "AvctUseDsview");
            }
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_ACCESS_METHODS.getCardId()))
                cd.setCardId(VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_XEN.getCardId());
        }

        try {

            // These cards get the notice where their id calls for it and then get stored values
            // copied into their prompts.
            if (cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId())
                    || cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATEACCESSMETHODS.getCardId())
                    || cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_VC_ESX.getCardId())) {
                // On the VC/ESX access-methods card a Xen unit is moved to the Xen security card
                // id before the notice is built.
                if (cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_VC_ESX.getCardId())) {
                    if (m_sUnitType.equalsIgnoreCase("virtualXen")) {
                        cd.setCardId(VirtualizationConstants.CardEnum.UPDATE_SECURITY_XEN.getCardId());
                    }
                    populateUpdateSecurityVC_ESX();
                }

                if (cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_XEN.getCardId())) {
                    populateUpdateSecurityVC_ESX();
                }

                // Each early return below leaves the form as it is, without an error page, when
                // there is nothing to copy.
                Set propertyNames = fd.getPropertyNames();
                if (propertyNames == null)
                    return;

                Map controllerMap = cd.getControllerEntityMap();
                if (VirtualizationUtils.isMapEmpty(controllerMap))
                    return;

                Long lUnitOid = (Long) controllerMap.get("AvctOid");
                if (lUnitOid == null) {
                    Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard invalid unit oid.");
                    return;
                }

                Map unitMap = getCurrentUnitMap(lUnitOid);
                Map unitExtensionMap = null;
                if (VirtualizationUtils.isMapEmpty(unitMap) == false)
                    unitExtensionMap = (Map) unitMap.get("AvctExtendedProperties");

                if (VirtualizationUtils.isMapEmpty(unitExtensionMap) == true) {
                    Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard invalid unit extension properties.");
                    return;
                }

                String currCardId = cd.getCardId();
                Trace.logInfo(TRACE_CONTEXT + "populateCard", "currCardId = " + currCardId);
                // Any card whose id contains "certificate", ignoring case, is returned before any
                // stored values are copied.
                int index = currCardId.toLowerCase().indexOf("certificate");
                Trace.logInfo(TRACE_CONTEXT + "populateCard", "currCardId = " + currCardId);
                if (index > -1)
                    return;

                Iterator iter = propertyNames.iterator();
                while (iter.hasNext()) {
                    String szKey = (String) iter.next();
                    String szPropClass = fd.getPromptClassification(szKey);
                    Object value = unitExtensionMap.get(szKey);
                    // Only String values are copied, and never into a prompt classified as
                    // password, so stored passwords are not sent back to the page.
                    if (value != null && value instanceof String && szPropClass.equalsIgnoreCase("password") == false)
                        fd.setPropertyValue(szKey, (String) value);
                }
            } else if (cd.getCardId().equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_SECURITY_VC_ESX.getCardId())) {
                // The VC/ESX security card only gets the notice text, with no stored values.
                populateUpdateSecurityVC_ESX();
            } else if (VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_XEN.getCardId().equalsIgnoreCase(cd.getCardId())) {
                // Reached only when the card id is the Xen access-methods id and matched none of
                // the ids above, so values are copied without the notice.
                populateAccessMethodValuesOnly(fd, cd);
            }

        } catch (Exception ex) {
            // Any exception during population is logged with the card id and shown as a general
            // error page carrying the exception message.
            Trace.logError(TRACE_CONTEXT + "populateCard()", "CardId: " + cd.getCardId() + " Error Message: " + ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", cd.getCardId(),
                    ex.getMessage());
        }
    }

    /**
     * The copy step of populateCard on its own, without the notice or the certificate check; it
     * logs under the populateCard context.
     */
    protected void populateAccessMethodValuesOnly(FormData fd, ControllerData cd) {
        Set propertyNames = fd.getPropertyNames();
        if (propertyNames == null)
            return;

        Map controllerMap = cd.getControllerEntityMap();
        if (VirtualizationUtils.isMapEmpty(controllerMap))
            return;

        Long lUnitOid = (Long) controllerMap.get("AvctOid");
        if (lUnitOid == null) {
            Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard invalid unit oid.");
            return;
        }

        Map unitMap = getCurrentUnitMap(lUnitOid);
        Map unitExtensionMap = null;
        if (VirtualizationUtils.isMapEmpty(unitMap) == false)
            unitExtensionMap = (Map) unitMap.get("AvctExtendedProperties");

        if (VirtualizationUtils.isMapEmpty(unitExtensionMap) == true) {
            Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard invalid unit extension properties.");
            return;
        }
        
        Iterator iter = propertyNames.iterator();
        while (iter.hasNext()) {
            String szKey = (String) iter.next();
            String szPropClass = fd.getPromptClassification(szKey);
            Object value = unitExtensionMap.get(szKey);
            if (value != null && value instanceof String && szPropClass.equalsIgnoreCase("password") == false)
                fd.setPropertyValue(szKey, (String) value);
        }        

    }

    /**
     * Builds the notice for cards of a unit that has a parent server and writes it into the
     * UPDATE_CREDENTIAL_NOTE property of the card form.
     */
    public void populateUpdateSecurityVC_ESX() {

        String deckId = getControllerData().getDeckId();
        String szNavNodeValue = null;
        String szResourceValue = "";
        Map targetMap = getControllerData().getTargetEntityMap();
        Trace.logInfo(TRACE_CONTEXT + "populatecard", " Target Map " + targetMap.size());
        String m_sUnitType = (String) targetMap.get("AvctType");

        // The navigation label follows the deck id; a deck id other than certificate, access
        // methods or update credential leaves it null.
        if (deckId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_CERTIFICATE.getCardId()))
            szNavNodeValue = VirtualizationUtils.getResourceValue("virtual.plugin.certificate.label");
        else if (deckId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATEACCESSMETHODS.getCardId()))
            szNavNodeValue = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.security.accessMethods.label");
        else if (deckId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATECREDENTIAL.getCardId()))
            szNavNodeValue = VirtualizationUtils.getResourceValue("virtual.navnode.management.serverSettings.security.updateCredential.label");

        // A Xen unit gets the member notice only when its extended properties name a parent server
        // and otherwise keeps an empty template; every other unit type gets the VC/ESX notice.
        if (m_sUnitType.equalsIgnoreCase("virtualXen")) {
            Map extProps = (Map) targetMap.get("AvctExtendedProperties");
            if (extProps != null && extProps.containsKey("AvctParentServer")) {
                szResourceValue = VirtualizationUtils.getResourceValue("virtual.form.updateSecurityXEN_Mem.notice.label");                
            }
        } else {
            szResourceValue = VirtualizationUtils.getResourceValue("virtual.form.updateSecurityVC_ESX.notice.label");
        }
        
        // Template values in order: parent server address, navigation label, then the localized
        // type of the unit found at that address, or "" when none is found.
        String valuesToReplace[] = { getParentServer(), szNavNodeValue, getParentType(getParentServer()) };
        String szMessage = VirtualizationUtils.getFormattedMessage(szResourceValue, valuesToReplace);
        getControllerData().getCardForm().setPropertyValue(VirtualizationConstants.FormPropEnum.UPDATE_CREDENTIAL_NOTE.getId(), szMessage);
    }
    
    /**
     * Queries the repository for the avctUnit whose AvctOid matches. On DSViewException it returns
     * the immutable empty map, so callers get null for every key and must not write to the result.
     */
    protected Map getCurrentUnitMap(Long lUnitOid) {
        try {
            Map filterMap = new HashMap();
            filterMap.put("AvctOid", lUnitOid);

            Map queryMap = new HashMap();
            queryMap.put("AvctClassification", "avctQueryFilter");
            queryMap.put("AvctQueryClassification", "avctUnit");
            queryMap.put("AvctQueryAttributes", filterMap);

            return m_dsview.getRepositoryService().getElement(queryMap);
        } catch (DSViewException dse) {
            Trace.logInfo(TRACE_CONTEXT + "getCurrentUnitMap", "getCurrentUnitMap DSView Exception caught.");
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * With a parent server, the access-methods form id becomes the VC/ESX access-methods id and
     * every other card id becomes the VC/ESX security id; without one, the card id is left as it
     * is.
     */
    public void checkESXManagedByVC() {
        ControllerData cd = getControllerData();
        if (VirtualizationUtils.isStringEmpty(getParentServer()) == false) {
            String cardId = cd.getCardId();
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_UPDATEACCESSMETHODS.getCardId())) 
                cd.setCardId(VirtualizationConstants.CardEnum.UPDATE_ACCESSMETHODS_VC_ESX.getCardId());
            else
                cd.setCardId(VirtualizationConstants.CardEnum.UPDATE_SECURITY_VC_ESX.getCardId());
        }
    }

    /**
     * Returns "" when the target has no extended properties or no AvctParentServer entry, which
     * checkESXManagedByVC treats as having no parent.
     */
    private String getParentServer() {
        Map targetExtMap = (Map) getControllerData().getTargetEntityMap().get("AvctExtendedProperties");
        if (VirtualizationUtils.isMapEmpty(targetExtMap) == false && targetExtMap.containsKey("AvctParentServer")) {
            return (String) targetExtMap.get("AvctParentServer");
        }
        return "";
    }

    /**
     * Looks up units whose AvctAddress equals the parent address, takes the first match and
     * returns its localized type. No match, no AvctType or any Throwable gives "".
     */
    private String getParentType(String parentIp) {
        Map filterMap = new HashMap(1);
        filterMap.put("AvctAddress", parentIp);

        try {
            List listOfUnits = VirtualizationUtils.getUnitsFromDb(filterMap);
            Map unitMap = null;
            if (listOfUnits != null && listOfUnits.size() > 0)
                unitMap = (Map) listOfUnits.get(0);
            if (unitMap != null && unitMap.containsKey("AvctType"))
                return VirtualizationUtils.getLocalizedStringUnitType(unitMap.get(
                        "AvctType").toString());
        } catch (Throwable t) {
            Trace.logError("VirtualSecurityDeckController", "::handleIpAddressChangegot error getting unit from database: " + t);
        }

        return "";
    }

    /**
     * Combines the credentials just typed in the deck form with the target's stored address, type,
     * port and protocol. A missing or empty AvctPort (Hyper-V, VMM) leaves the default port; a
     * non-numeric one makes this throw.
     */
    private QueryObject getVSIQueryObject() {
        // Credentials come from the deck form, the same form isCredentialsFormValid checks, while
        // address, type, port and protocol come from the target.
        FormData deckFd = getControllerData().getDeckForm();
        Map targetMap = getControllerData().getTargetEntityMap();

        String userName = deckFd.getPropertyValue("AvctUserName");
        String password = deckFd.getPropertyValue("AvctPassword");
        String ip = (String) targetMap.get("AvctAddress");
        int iUnitType = VirtualizationUtils.getIntUnitType((String) targetMap.get("AvctType"));
        Map extendedMap = (Map) targetMap.get("AvctExtendedProperties");
        String port = (String) extendedMap.get("AvctPort");
        int iPort = (port != null) && !port.isEmpty() ? Integer.parseInt(port) : 0;
        int iProtocol = VirtualizationUtils.getIntProtocol((String) extendedMap.get("AvctUnitProtocol"));

        return new QueryObject(iUnitType, iPort, ip, iProtocol, userName, password);
    }

    /**
     * Tries a login with the typed credentials before anything is saved. On VsiException the error
     * page key is built from the error code, so code 5 gives "virtual.vsi.error.5".
     */
    private boolean isCredentialsValid() {
        QueryObject qo = getVSIQueryObject();
        int errorCode;
        ControllerData cd = getControllerData();

        try {
            VsiPortal.testLogin(qo);
            return true;
        } catch (VsiException vsiEx) {
            errorCode = vsiEx.getErrorCode();
            Trace.logError(TRACE_CONTEXT + "isCredentialValid()", VirtualizationUtils.getErrorMessage(vsiEx)
                    + ", VSI Error Message:" + vsiEx.getMessage());
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.vsi.error." + errorCode, cd.getCardId(), "");
        }
        return false;
    }

    /**
     * Builds the query object from the stored unit. AvctUseDsview is read with
     * Boolean.parseBoolean, so "true" in any case gives true and a missing or other value gives
     * false. Returns null when getQueryObject throws, which executeSave treats as a failed update.
     */
    private QueryObject getVSIQueryObject(long unitOid) {
        Map unitMap = getCurrentUnitMap(unitOid);
        Map unitExtMap = (Map) unitMap.get("AvctExtendedProperties");
        if (unitExtMap == null)
            unitExtMap = new HashMap();
        boolean useDSViewCredentials = Boolean
                .parseBoolean(unitExtMap.get("AvctUseDsview") == null ? "false" : unitExtMap.get(
                        "AvctUseDsview").toString());
        try {
            return VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), unitMap, unitMap, useDSViewCredentials);
        } catch (DSViewException dsie) {
            Trace.logError(TRACE_CONTEXT + "getVSIQueryObject", " Failed to get current VSI object for " + unitOid + ".Error:"
                    + dsie.getMessage());
            return null;
        }
    }

    /**
     * True when port or protocol differ, so port 443 stored and 8443 entered gives true.
     */
    private boolean webserviceAccessMethodModified(QueryObject qoOld, QueryObject qoNew) {
        if (qoOld.getPort() != qoNew.getPort() || qoOld.getProtocolType() != qoNew.getProtocolType())
            return true;

        return false;
    }

    /**
     * Connects a service manager for qo. On VsiException it logs the URL it tried, with type 2
     * shown as http, and returns false.
     */
    private boolean createNewServiceManager(QueryObject qo) {
        try {
            VsiPortal.connectSystem(qo);
            return true;
        } catch (VsiException vsie) {
            Trace.logError(TRACE_CONTEXT + "createNewServiceManager", " Failed to create a new service manager for "
                    + (qo.getProtocolType() == 2 ? "http" : "https") + "://" + qo.getAddress() + ":" + qo.getPort()
                    + ".Error:" + vsie.getMessage());
        }

        return false;
    }

    /**
     * Writes the form's port and protocol into qoNew even when it then returns false, which lets
     * executeSave compare the two objects afterwards. "http" in any case maps to type 2 and
     * anything else to 1, so "HTTPS" with "443" gives type 1 on port 443. An unchanged access
     * method or a non-numeric port returns false without connecting.
     */
    private boolean updateVSIServiceManager(QueryObject qoOld, QueryObject qoNew, FormData fd) {
        if (qoOld == null || qoNew == null)
            return false;

        try {
            qoNew.setPort(Integer.parseInt(fd.getPropertyValue("AvctPort")));
            qoNew.setProtocolType(Integer.parseInt((fd.getPropertyValue("AvctUnitProtocol").equalsIgnoreCase("http")) ? "2"
                    : "1"));
            if (isAccessMethodModified(qoOld, qoNew) == false)
                return false;
        } catch (NumberFormatException nfe) {
            Trace.logError(TRACE_CONTEXT + "updateVSIServiceManager",
                    " Failed to update new QueryObject for new service manager for .Error:" + nfe.getMessage());
            return false;
        }

        return createNewServiceManager(qoNew);

    }

    /**
     * False only when both port and protocol match, so port 443 over type 1 against port 443 over
     * type 2 counts as modified.
     */
    private boolean isAccessMethodModified(QueryObject qoOld, QueryObject qoNew) {
        if (qoNew.getPort() == qoOld.getPort() && qoNew.getProtocolType() == qoOld.getProtocolType())
            return false;

        return true;
    }

    /**
     * Puts the HIDE_PROMPT marker into the map returned by getPropertyOptionsMap when there is
     * one; otherwise the marker becomes the property's value.
     */
    private void hidePrompt(FormData fd, String szProperty) {
        String szHidePrompt = "HIDE_PROMPT";
        Map mapOptions = fd.getPropertyOptionsMap(szProperty);
        if (mapOptions != null) {
            mapOptions.put(szHidePrompt, szHidePrompt);
        }
        else {
            fd.setPropertyValue(szProperty, szHidePrompt);
        }

    }

    /**
     * Same as hidePrompt, but with the HIDE_PROMPT_AND_SECTION_LABEL marker.
     */
    private void hidePromptAndSectionLabel(FormData fd, String szProperty) {
        String szHidePrompt = "HIDE_PROMPT_AND_SECTION_LABEL";
        Map mapOptions = fd.getPropertyOptionsMap(szProperty);
        if (mapOptions != null) {
            mapOptions.put(szHidePrompt, szHidePrompt);
        }
        else {
            fd.setPropertyValue(szProperty, szHidePrompt);
        }
    }
}
