/*
 * Builds and saves the certificate cards of a deck by comparing the certificate stored in a unit
 * record with the one the unit's host presents over https. populateCard either hands the
 * update-security card to populateUpdateSecurityVC_ESX or, for the certificate deck, loads the
 * unit record and passes it to populateCertificateCard. That method switches the card id to one of
 * several views and writes Base64 certificate strings into deck form fields. executeUpdate later
 * reads one of those same fields back for the submitted form, so the property names written here
 * and read there must stay in step. It stores the decoded certificate and a private key in the
 * unit record through the repository service.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VirtualServerCertificateDeckController extends VirtualSecurityDeckController {
    
    /**
     * Prefix for every Trace call here; populateCertificateNotMatch and
     * populateServerNotAvailableCertificate append their own method name to it.
     */
    private static final String TRACE_CONTEXT =
        "VirtualPlugin.VirtualServerCertificateDeckController::";

    
    /*
     * The deck card holds the actual certificate in string format.
     * 1. Convert the certificate string into X509Certificate; if no string is
     *    present, fetch the certificate from the host over https.
     * 2. Store it in the unit record under AvctUnitCertificate together with
     *    its private key.
     */
    public void executeUpdate() {
        Trace.logInfo(TRACE_CONTEXT, "executeUpdate called.");
        
        ControllerData cd = getControllerData();
        String szFormId = cd.getFormId();
        // The controller entity map supplies the unit oid, address, extended properties and any
        // stored private key used below.
        Map unitMap = cd.getControllerEntityMap();     
        Long lUnitOid = (Long) unitMap.get("AvctOid");
        String szCert = null;

        // The form id picks the deck property to read: the new-certificate form reads what
        // populateNewCertificate wrote, and the edit form reads what populateCertificateMatch or
        // populateCertificateNotMatch wrote. Any other form id leaves szCert null, so the
        // certificate is fetched from the host instead.
        if (szFormId.equals(VirtualizationConstants.FormPropEnum.CERT_EDIT_NEW.getId())) {
            szCert = cd.getDeckForm().getPropertyValue("AvctVirtualNewActualCert");
        }
        else if (szFormId.equals(VirtualizationConstants.FormPropEnum.CERT_EDIT.getId())) {
            szCert = cd.getDeckForm().getPropertyValue("AvctVirtualActualCert");
        }
        X509Certificate cert = null;
        try {
            if (szCert != null) {            
                byte[] abyCert = m_dsview.getUtilityService().decodeBase64(szCert);
                // If decoding yields null, cert stays null and the final check skips the update
                // without showing an error page.
                if (abyCert != null) {
                    cert = m_dsview.getUtilityService().getAX509Certificate(abyCert);            
                }
            }
            else {
                // Fallback path: with a missing host or port, cert stays null and the method ends
                // without an update or an error page.
                String szHost = (String) unitMap.get("AvctAddress");
                String szPort = null;
                
                Map unitExtensionMap = 
                    (Map) unitMap.get("AvctExtendedProperties");
                if (!VirtualizationUtils.isMapEmpty(unitExtensionMap)) {
                    szPort = (String) unitExtensionMap.
                        get("AvctPort");
                }
                if (szHost != null && szPort != null) {
                    cert = VirtualDiscoverHelper.getAHttpsCert(szHost, szPort, TRACE_CONTEXT);  
                    // Only a failed live fetch shows the invalidX509 error, and it returns before
                    // any key is looked up or generated.
                    if (cert == null) {
                        VirtualDiscoverHelper.createErrorPage(getControllerData(), null,
                                "virtual.plugin.certificate.invalidX509.error", 
                                getControllerData().getCardId(), "");
                        
                        return;
                    }
                }
            }
        }
        catch (DSViewException dse) {
            // A decode or conversion failure reuses the save-failed message rather than a decoding
            // message, and ends the update.
            Trace.logInfo(TRACE_CONTEXT, " can't decode cert string to x.509 cert ");
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null,
                    "virtual.plugin.form.addUserCertificateSaveToDatabaseFailed.label",
                    getControllerData().getCardId(), "");
            
            return;
        }
        
        // The key is resolved before the null check, so with no stored key a fresh key pair is
        // generated on this path even when nothing is saved.
        PrivateKey certKey = getCertPrivateKey(unitMap);
        // Both the oid and a certificate are required; if either is null, nothing is written.
        if (lUnitOid != null && cert != null) {
            updateUnitCertficate(lUnitOid, cert, certKey);
        } 
    }

    /*
     * return the unit's stored private key, or a newly generated one if the unit has none.
     */
    private PrivateKey getCertPrivateKey(Map unitMap) {
        PrivateKey certKey =(PrivateKey) 
            unitMap.get("AvctUnitCertificatePrivateKey");
        
        // With no stored key, only the private half of a new pair is kept. It reaches the record
        // only if updateUnitCertficate later writes it.
        if (certKey == null) {
            KeyPair pair = PKIHelper.getKeyPair();
            certKey = pair.getPrivate();            
        }

        return certKey;
    }

    /*
     * update an existent unit's record_data with X509Certificate and private key.
     * @params lUnitOid, the objectIdentifier of unit
     * @param cert, actual X509Certificate.
     * 
     */
    private void updateUnitCertficate(Long lUnitOid, X509Certificate cert, PrivateKey certKey) {
        try {
            // The map holds only the classification and oid that identify the unit, plus the two
            // certificate entries to write.
            Map updatedUnitMap = new HashMap();
            updatedUnitMap.put("AvctClassification", "avctUnit");
            updatedUnitMap.put("AvctOid", lUnitOid);
            updatedUnitMap.put("AvctUnitCertificate", cert);
            updatedUnitMap.put("AvctUnitCertificatePrivateKey", certKey);

            m_dsview.getRepositoryService().updateElement(updatedUnitMap);
        }
        catch (DSViewException ds) { 
            // A repository failure is logged and shown as an error page, and no exception leaves
            // this method.
            Trace.logInfo(TRACE_CONTEXT, "update unit extension property failed.");
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null,
                    "virtual.plugin.form.addUserCertificateSaveToDatabaseFailed.label",
                    getControllerData().getCardId(), "");
        }
    }

    /*
     * This is the entry point to handle the update security page and the certificate cards.
     * @see com.valtarex.dsview.external.nmmapi.controller.BaseController#populateCard()
     */
    @Override
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT, " populateCard called ");
        
        ControllerData cd = getControllerData();

        FormData fd = cd.getCardForm();

        // Both ids are trimmed before the case-insensitive comparisons below, so surrounding
        // whitespace does not affect matching.
        String deckId = cd.getDeckId().trim();
        String cardId = cd.getCardId().trim();

        // The update-security card is handled first, whatever the deck id is.
        if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.UPDATE_SECURITY_VC_ESX.getCardId())) {
            populateUpdateSecurityVC_ESX();
            
            return;
        }

        if (deckId.equalsIgnoreCase(VirtualizationConstants.CardEnum.FORM_CERTIFICATE.getCardId())) {
            
            Set propertyNames = fd.getPropertyNames();
            // A card form with no property names is left unchanged.
            if (propertyNames == null) {              
                return;
            }
            
            Map controllerMap = cd.getControllerEntityMap();
            if (VirtualizationUtils.isMapEmpty(controllerMap)) { 
                return;
            }

            Long lUnitOid = (Long) controllerMap.get("AvctOid");            
            if (lUnitOid == null) {
                Trace.logInfo(TRACE_CONTEXT, " populateCard invalid unit oid.");
                return;
            }
            
            // The record is looked up again by oid. Its extended properties must be non-empty
            // because getActualCertificate reads the port from them without its own check.
            Map unitMap = getCurrentUnitMap(lUnitOid);
            Map unitExtensionMap = null;
            if (!VirtualizationUtils.isMapEmpty(unitMap)) {
                unitExtensionMap = (Map) unitMap.get("AvctExtendedProperties");                
            }
            if (VirtualizationUtils.isMapEmpty(unitExtensionMap)) {
                Trace.logInfo(TRACE_CONTEXT, " populateCard invalid unit extension properties.");
                return;
            }
            
            String currCardId = cd.getCardId();
            Trace.logInfo(TRACE_CONTEXT, "currCardId = " + currCardId);
            // This is a case-insensitive substring test. For example, "viewCertificate" lowercases
            // to "viewcertificate", indexOf returns 4, and the card is populated; cards without
            // the word are left untouched.
            int index = currCardId.toLowerCase().indexOf("certificate");
            if (index > -1) {
                populateCertificateCard(fd, cd, unitMap);
                
                return;
            }            
        }
    }
    
    private void populateCertificateCard(FormData fd, ControllerData cd, Map unitMap) {
        // Non-https units switch to the no-https card before any network fetch is attempted.
        if (!isHttpsRequest(unitMap)) {
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTNOHTTPSREQUEST.getCardId());
            Trace.logInfo(TRACE_CONTEXT, " is not a https request.");
            
            return;
        }
        
        X509Certificate cert = (X509Certificate) 
            unitMap.get("AvctUnitCertificate");
        
        // The live certificate is fetched from the host every time the card is populated; null
        // means the host returned nothing usable.
        X509Certificate actualCert = getActualCertificate(unitMap);        
        
        //empty cert
        if (cert == null && actualCert == null) {
            // The stored and live certificates are compared in four cases: neither present, only
            // live (new host), only stored (server down), or both present. With both present,
            // equals decides between the matching and differing views;
            // java.security.cert.Certificate compares encoded forms.
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTNOCERTINFOAVAILABLE.getCardId());
        }
        // New host, record cert is empty.
        else if (cert == null && actualCert != null) {
            
            Trace.logInfo(TRACE_CONTEXT, 
                    "record cert == null && actualcert != null ");
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTVIEWNEWCERTIFICATE.getCardId());
            populateNewCertificate(cd, actualCert);
        }
        else if (cert != null && actualCert == null) {
            
            Trace.logInfo(TRACE_CONTEXT, 
                    "record cert != null && actualcert == null ");
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTVIEWSERVERDOWNCERTIFICATE.getCardId());
            populateServerNotAvailableCertificate(cd, cert);
        }
        //Certificate match
        else if (actualCert.equals(cert)) {
            
            // Both certificates are non-null here, since every null combination was handled by the
            // earlier branches.
            Trace.logInfo(TRACE_CONTEXT, 
                    "record cert == actualcert ");
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTVIEWCERTIFICATE.getCardId());
            populateCertificateMatch(cd, cert, actualCert);
        }
        else if (!actualCert.equals(cert)) {
            
            Trace.logInfo(TRACE_CONTEXT, 
                    "record cert != actualcert ");
            cd.setCardId(VirtualizationConstants.CardEnum.AVCTVIEWCERTIFICATEDIFF.getCardId());
            populateCertificateNotMatch(cd, cert, actualCert);
        }
    }
    
    /*
     * populate controllerData with new actual certificate in string,
     * the property name of the form field is "AvctVirtualNewActualCert".
     * @params cd - controllerData of this card.
     *         actualCert - actual certificate.  
     */
    private void populateNewCertificate(ControllerData cd, X509Certificate actualCert) {
        // The string goes into the deck form, not the card form, because executeUpdate reads it
        // from the deck form when the new-certificate form is submitted.
        Trace.logInfo(TRACE_CONTEXT, "populateNewCertificate called ");
        String szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(actualCert, m_dsview, TRACE_CONTEXT);
        // An empty encoding leaves the field unset, so a later update for this form falls back to
        // fetching from the host.
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            cd.getDeckForm().
                setPropertyValue("AvctVirtualNewActualCert", szCert);            
        }
    }
    
    /*
     * populate controllerData with record certificate and actual certificate in string in the case
     * of two certificates are getting matched. The property names of the form fields are
     * "AvctVirtualRecordCert" and "AvctVirtualActualCert", respectively.
     * @params cd - controllerData of this card.
     *         recordCert - certificate recorded in hypervisor's record
     *         value.
     *         actualCert - actual certificate.  
     */
    private void populateCertificateMatch(ControllerData cd, 
            X509Certificate recordCert, X509Certificate actualCert) {        
        // Each certificate is encoded and written separately. One field can be set while the other
        // stays empty if only one encoding succeeds.
        FormData fd = cd.getDeckForm();        
        String szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(recordCert, m_dsview, TRACE_CONTEXT);
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            fd.setPropertyValue("AvctVirtualRecordCert", szCert);            
        }        
        szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(actualCert, m_dsview, TRACE_CONTEXT);
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            fd.setPropertyValue("AvctVirtualActualCert", szCert);
        }
        
    }
    
    /*
     * populate controllerData with record certificate and actual certificate in string in the case
     * of certificates are not getting matched. The property names of the form fields are
     * "AvctVirtualRecordCert" and "AvctVirtualActualCert", respectively. 
     * @params cd - controllerData of this card.
     *         recordCert - certificate recorded in hypervisor's record
     *         value.
     *         actualCert - actual certificate.   
     */
    private void populateCertificateNotMatch(ControllerData cd, 
            X509Certificate recordCert, X509Certificate actualCert) {
        // The method name is appended to the context so these log lines can be told apart from the
        // shared prefix.
        Trace.logInfo(TRACE_CONTEXT + "populateCertificateNotMatch", 
                "populateCertificateNotMatch called.");
        FormData fd = cd.getDeckForm();
        
        String szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(recordCert, m_dsview, TRACE_CONTEXT);
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            fd.setPropertyValue("AvctVirtualRecordCert", szCert);            
        }
        szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(actualCert, m_dsview, TRACE_CONTEXT);
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            fd.setPropertyValue("AvctVirtualActualCert", szCert);
        }
        // After both fields are filled, an error message about the mismatch is attached to the
        // record-certificate field of the current card.
        VirtualDiscoverHelper.createErrorPage(cd, "AvctVirtualRecordCert", 
                "virtual.plugin.form.viewCertificateCertNotMatch.label", cd.getCardId(), "");            
    }
    
    /*
     * populate controllerData with recordCert in the case actual certificate is empty. 
     * @params cd - controllerData of this card.
     *         recordCert - certificate recorded in hypervisor's record
     *         value.  
     */
    private void populateServerNotAvailableCertificate(
            ControllerData cd, X509Certificate recordCert) {
        
        FormData fd = cd.getDeckForm();
        
        String szCert = VirtualDiscoverHelper.
            encodeBase64X509CertificateToString(recordCert, m_dsview, TRACE_CONTEXT);
        if (!VirtualizationUtils.isStringEmpty(szCert)) {
            // The server-down view stores the recorded certificate under the CERT_SERVER_DOWN
            // property id rather than the record or actual property names.
            fd.setPropertyValue(VirtualizationConstants.FormPropEnum.CERT_SERVER_DOWN.getId(), szCert);            
        }
        else {
            // An empty encoding is only logged; the card still shows, without certificate text.
            Trace.logError(TRACE_CONTEXT + "populateServerNotAvailableCertificate", 
                    "Certificate is empty");
        }        
    }
    
    /*
     * check the protocol of request, true if Https, 
     * false otherwise.
     */
    private boolean isHttpsRequest(Map unitMap) {
        Map unitExtensionMap = (Map) unitMap.
            get("AvctExtendedProperties");
        // A missing or empty extended-properties map counts as not https.
        if (VirtualizationUtils.isMapEmpty(unitExtensionMap)) {
            return false;
        }
        String szProtocol = (String) unitExtensionMap.get("AvctUnitProtocol");
        // The protocol is compared case-insensitively: "HTTPS" and "https" return true, while
        // "http" or an empty value returns false.
        if (!VirtualizationUtils.isStringEmpty(szProtocol) && 
                szProtocol.equalsIgnoreCase("https")) {
            
            return true;
        }
       
        return false;
    }
    
    
    /*
     * return actual Certificate.
     */
    private X509Certificate getActualCertificate(Map unitMap) {
        
        // The host comes from the top-level record, but the port comes from the extended
        // properties, which the caller has already checked are non-empty.
        String szHost = (String) unitMap.get("AvctAddress");
        
        Map unitExtensionMap = (Map) unitMap.
        get("AvctExtendedProperties");
    
        String szPort = (String) unitExtensionMap.
                get("AvctPort");
        // Whatever getAHttpsCert returns, including null, is passed straight back;
        // populateCertificateCard treats null as no live certificate.
        X509Certificate actualCert = VirtualDiscoverHelper.
            getAHttpsCert(szHost, szPort, TRACE_CONTEXT);
        
        return actualCert;
    }
    
}
