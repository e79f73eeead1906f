/*
 * Drives the cards of a wizard that adds a blade chassis, ties it to a KVM appliance and redirects
 * blade KVM sessions. populateCard runs before a card is shown and picks its work by card id: it
 * fills drop-downs with appliances, target devices or Dell enclosures, read from the DSView
 * repository and filtered to the user's active zone. The executeNextOn handlers run when a card is
 * submitted: they validate, record errors on the ControllerData, and either set a card id or fall
 * back to the default transition. Target and enclosure submissions go through mergeTarget, which
 * rewires repository connections and writes them back in batches. Other methods rely on m_dsview
 * and sUnitType, which only initialize sets.
 */
package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.bladechassis.common.BladeChassisConstants;
import com.valtarex.plugin.bladechassis.utils.BladesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wizard controller used for adding and managing blade chassis units and attaching them to
 * KVM appliances.
 */
public class BladeChassisWizardController extends WizardController {
    /**
     * DSView handle, null until initialize runs; the repository queries and updates made directly
     * in this class go through it.
     */
    protected DSViewInterface m_dsview = null;
    private static final String TRACE_CONTEXT = "BladesPlugin.BladeChassisWizardController::";

    /**
     * Unit type taken from the wizard's aux data key "AvctUnitType". It picks the resource label,
     * the default blade count and whether the generic properties card comes next.
     */
    String sUnitType = null;
    int iUnitType = 0;

    /**
     * Binds the DSView handle from the add-on context and reads the unit type. sUnitType stays
     * null if the aux map has no such key, and executeNextOnAddChassisProperties calls equals on
     * it, so the key must be present.
     */
    public void initialize() {
        m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
        // set the unit type now
        sUnitType = (String) getControllerData().getAuxDataMap().get("AvctUnitType");
    }

    /**
     * Returns the OID of the zone the current user has active. The list builders and mergeTarget
     * use it to skip units whose AvctUnitZoneOid names a different zone.
     */
    public static long getUserActiveZone() {
        long userZoneOid = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getUserActiveZoneOid();
        return userZoneOid;
    }

    /**
     * Fills the current card only while the controller holds no errors. The first chain of card
     * ids sets labels or the blade list, and the second builds selection lists, so one call runs
     * at most one branch of each chain.
     */
    public void populateCard() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getDeckForm();
        String szCardID = cd.getCardId();
        long userZoneOid = getUserActiveZone();

        if (cd.getErrorCount() == 0) {
            if (szCardID.equals("addChassisProperties")) {
                populatePropertiesCard(fd);
            }
            else if (szCardID.equals("addGenericChassisProperties")) {
                populateGenericPropertiesCard(fd);
            }
            else if (szCardID.equals("doResyncKvm")) {
                // On the resync card the chassis's connected blades are listed so the user can see
                // what will be redirected.
                populateBladesList();
            }

            /*
             * Choose DSR: Populate the KVM appliance pull-down list.
             */
            if ("chooseDSR".equals(szCardID)) {
                List catList = null;
                List<Map> dsrList = null;
                Map qfilterAttributesMap = null;
                HashMap qfilterQueryAttributes = null;

                // create a category to filter the data
                qfilterAttributesMap = new HashMap();
                // The attribute filter asks for units whose AvctCategory holds the appliance
                // category. The outer map marks this as a query filter over avctUnit and wraps
                // that attribute filter.
                catList = new ArrayList();
                catList.add("avctCategoryAppliance");
                qfilterAttributesMap.put("AvctCategory", catList);

                // set the attributes to set in the query object
                qfilterQueryAttributes = new HashMap();
                qfilterQueryAttributes.put("AvctClassification", "avctQueryFilter");
                qfilterQueryAttributes.put("AvctQueryClassification", "avctUnit");
                qfilterQueryAttributes.put("AvctQueryAttributes", qfilterAttributesMap);
                List<Map> dsrUnits = new ArrayList<Map>(0);
                try {
                    dsrList = m_dsview.getRepositoryService().getElements(qfilterQueryAttributes);
                    Map dsrUnitListInfo = Collections.emptyMap();
                    for (Map unit : dsrList) {
                        // Only units that BladesHelper classes as KVM appliances are offered.
                        if (!BladesHelper.isKvmAppliance(unit)) {
                            continue;
                        }
                        // Zone rule: a unit with no AvctUnitZoneOid is kept, and one whose zone
                        // differs from the user's is skipped. With user zone 5, a unit in zone 7
                        // is dropped, while a unit in zone 5 or with no zone is kept.
                        Long unitZone = userZoneOid;
                        if (unit != null) {
                            unitZone = (Long) unit.get("AvctUnitZoneOid");
                        }

                        if ((unitZone != null) && (unitZone.longValue() != userZoneOid)) {
                            continue;
                        }
                        // Only the OID and name are copied, which is all the drop-down needs.
                        dsrUnitListInfo = new HashMap();
                        dsrUnitListInfo.put("AvctOid", unit.get("AvctOid"));
                        dsrUnitListInfo.put("AvctName", unit.get("AvctName"));
                        dsrUnits.add(dsrUnitListInfo);
                    }
                    // When no appliance qualifies, the wizard goes to the "failed" card with the
                    // no-DSR message and the options map is left as it was.
                    if ((dsrUnits == null) || dsrUnits.isEmpty()) {
                        cd.setCardId("failed");
                        cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.nodsr"));
                        return;
                    }
                }
                catch (com.valtarex.dsview.external.nmmapi.DSViewException ex) {
                    cd.setCardId("failed");
                    cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dsr.listnotfound"));
                }

                String szDsrName = null;
                Long lDsrKey = null;
                try {
                    // The options are cleared before refilling so a revisited card does not keep
                    // earlier entries. Any exception here, such as a form without a "dsrUnits"
                    // widget, sends the wizard to "failed".
                    fd.getPropertyOptionsMap("dsrUnits").clear();
                }
                catch (Exception ex) {
                    cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.htmlobject.undefined"));
                    cd.setCardId("failed");
                    return;
                }
                for (Iterator it = dsrUnits.iterator(); it.hasNext();) {
                    Map entry = (Map) it.next();
                    szDsrName = (String) entry.get("AvctName");
                    lDsrKey = (Long) entry.get("AvctOid");
                    // The option key is the OID as a decimal string and the value is the name.
                    // Later cards read the chosen key back through getPropertyValue("dsrUnits")
                    // and parse it as a Long.
                    fd.getPropertyOptionsMap("dsrUnits").put(lDsrKey.toString(), szDsrName);
                }
            }
            else if ("chooseTargetsGeneric".equals(szCardID)
                    || "chooseTargetsIBM".equals(szCardID)) {
                // The appliance chosen on the chooseDSR card arrives as its OID string. It must be
                // a decimal number for new Long to accept it.
                String szDsrOid = cd.getDeckForm().getPropertyValue("dsrUnits");
                List<Map> connectionList = null;
                List<Map> targetUnits = new ArrayList<Map>(0);
                try {
                    // Each returned connection's AvctZEnd map is the connected unit that is tested
                    // below.
                    connectionList = BladesHelper.getZendConnections(new Long(szDsrOid));
                    Map unitInfo = Collections.emptyMap();
                    for (Map entry : connectionList) {
                        Object connectedUnit = entry.get("AvctZEnd");
                        if ((connectedUnit != null)) {
                            // AvctCategory may be either a list or a single string. The unit is
                            // kept when either form names the target-device category.
                            Object categories = ((Map) connectedUnit).get("AvctCategory");
                            if (!((categories instanceof List) && (((List) categories).contains("avctCategoryTargetDevice"))
                                    || ((categories instanceof String) && "avctCategoryTargetDevice".equals(categories)))) {
                                continue;
                            }
                            // Same zone rule as for appliances: a missing zone passes, and a
                            // different zone is skipped.
                            Long unitZone = userZoneOid;
                            if (connectedUnit != null) {
                                unitZone = (Long) ((Map) connectedUnit).get("AvctUnitZoneOid");
                            }
                            if ((unitZone != null) && (unitZone.longValue() != userZoneOid)) {
                                continue;
                            }
                            unitInfo = new HashMap();
                            unitInfo.put("AvctOid", ((Map) connectedUnit).get("AvctOid"));
                            unitInfo.put("AvctName", ((Map) connectedUnit).get("AvctName"));
                            targetUnits.add(unitInfo);
                        }
                    }

                    // An empty result sends the wizard to "failed" with the no-target message
                    // before the options are touched.
                    if ((targetUnits == null) || targetUnits.isEmpty()) {
                        cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.notarget"));
                        cd.setCardId("failed");
                        return;
                    }
                }
                catch (com.valtarex.dsview.external.nmmapi.DSViewException ex) {
                    cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dsr.unretrievable"));
                    cd.setCardId("failed");
                    return;
                }

                String szTargetName = null;
                String szKey = null;

                try {
                    // The target options are cleared for the same reason as the appliance list,
                    // and a missing widget also ends at "failed".
                    fd.getPropertyOptionsMap("targetUnits").clear();
                }
                catch (Exception ex) {
                    cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.htmlobject.undefined"));
                    cd.setCardId("failed");
                    return;
                }

                for (Iterator it = targetUnits.iterator(); it.hasNext();) {
                    Map entry = (Map) it.next();
                    // The key is built from the Long's value, so OID 1234 becomes "1234", matching
                    // how the chosen value is parsed on submit.
                    szKey = Long.toString(((Long) entry.get("AvctOid")).longValue());
                    szTargetName = (String) entry.get("AvctName");
                    fd.getPropertyOptionsMap("targetUnits").put(szKey, szTargetName);
                }

            }
            else if ("chooseEnclosure".equals(szCardID)) {
                String szDsrOid = cd.getDeckForm().getPropertyValue("dsrUnits");
                List<Map> connectionList = null;
                // Builds a repository query for connections whose A-end is the chosen appliance,
                // identified by its OID and unit classification.
                Map dsrUnit = new HashMap();
                dsrUnit.put("AvctOid", new Long(szDsrOid));
                dsrUnit.put("AvctClassification", "avctUnit");

                Map qLinkIdAttributes = new HashMap(); // Map to search related Connections
                qLinkIdAttributes.put("AvctAEnd", dsrUnit);

                Map qlinkQueryAttributes = new HashMap(); // Query attributes
                qlinkQueryAttributes.put("AvctClassification", "avctQueryFilter");
                qlinkQueryAttributes.put("AvctQueryClassification", "avctConnection");
                qlinkQueryAttributes.put("AvctQueryAttributes", qLinkIdAttributes);
                List<Map> enclosureUnits = new ArrayList<Map>(0);
                try {
                    connectionList = m_dsview.getRepositoryService().getElements(qlinkQueryAttributes);
                    Map unitInfo = Collections.emptyMap();
                    for (Map entry : connectionList) {
                        Object connectedUnit = entry.get("AvctZEnd");
                        // Only Z-end units of type avctDellBlade are offered as enclosures. The
                        // zone rule then applies as in the other lists.
                        if ((connectedUnit != null)
                                && ((Map) connectedUnit).get("AvctType").equals("avctDellBlade")) {
                            Long unitZone = userZoneOid;
                            if (connectedUnit != null) {
                                unitZone = (Long) ((Map) connectedUnit).get("AvctUnitZoneOid");
                            }

                            if ((unitZone != null) && (unitZone.longValue() != userZoneOid)) {
                                continue;
                            }

                            unitInfo = new HashMap();
                            unitInfo.put("AvctOid", ((Map) connectedUnit).get("AvctOid"));
                            unitInfo.put("AvctName", ((Map) connectedUnit).get("AvctName"));
                            enclosureUnits.add(unitInfo);
                        }
                    }

                    // No enclosure in the user's zone sends the wizard to "failed" with the
                    // enclosure-not-found message.
                    if ((enclosureUnits == null) || enclosureUnits.isEmpty()) {
                        cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dellenclosure.notfound"));
                        cd.setCardId("failed");
                        return;
                    }
                }
                catch (com.valtarex.dsview.external.nmmapi.DSViewException ex) {
                    cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dsr.unretrievable"));
                    cd.setCardId("failed");
                    return;
                }

                String szTargetName = null;
                String szKey = null;
                // The enclosure options are added without clearing the map first. An OID already
                // present is overwritten under the same key.
                for (Iterator it = enclosureUnits.iterator(); it.hasNext();) {
                    Map entry = (Map) it.next();
                    szKey = Long.toString(((Long) entry.get("AvctOid")).longValue());
                    szTargetName = (String) entry.get("AvctName");
                    fd.getPropertyOptionsMap("enclosureUnits").put(szKey, szTargetName);
                }
            }
        }
    }

    /**
     * Looks up the display label under "unit.<type>.label" (for example
     * "unit.GenericBladeChassis.label") and formats it as argument 0 of the prompt shown in
     * configSettingsLabel.
     */
    private void populatePropertiesCard(FormData deckFd) {
        String szChassisType = BladesHelper.getResourceValue("unit." + sUnitType + ".label");
        Object[] args = { szChassisType };
        deckFd.setPropertyValue("configSettingsLabel", BladesHelper
                .getFormattedMessage(
                        BladesHelper.getResourceValue("form.addNumberBladesProperties.labelPrompt.label"), args));
    }

    /**
     * Sets the same kind of prompt as populatePropertiesCard but from the generic resource key,
     * then fills and preselects the blade-count drop-down.
     */
    private void populateGenericPropertiesCard(FormData deckFd) {
        String szChassisType = BladesHelper.getResourceValue("unit." + sUnitType + ".label");
        Object[] args = { szChassisType };
        deckFd
                .setPropertyValue(
                        "configSettingsLabel",
                        BladesHelper.getFormattedMessage(
                                BladesHelper.getResourceValue("form.addGenericNumberBladesProperties.labelPrompt.label"),
                                args));
        // The options run from "0" to "30" inclusive, 31 entries, and each key equals its label.
        Map options = new HashMap();
        for (int i = 0; i <= 30; i++) {
            String szValue = "" + i;
            options.put(szValue, szValue);
        }

        deckFd.getPropertyOptionsMap(BladeChassisConstants.FormPropEnum.BLADES_TOTAL.getId()).putAll(options);
        // Preselects the default count for this unit type as a string. The value needs to be one
        // of the 0–30 keys to match an option.
        deckFd.setPropertyValue(BladeChassisConstants.FormPropEnum.BLADES_TOTAL.getId(), "" + BladeChassisConstants
                .getChassisNumberOfBlades(sUnitType));
    }

    /**
     * Lists every unit at the Z-end of the chassis's connections as an OID-to-name option. The
     * chassis is the wizard's controller entity.
     */
    protected void populateBladesList() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getDeckForm();
        Map controller = cd.getControllerEntityMap();

        // The options are keyed by OID string, so two connections to the same unit produce one
        // entry.
        Map blades = new HashMap();
        try {

            List<Map> connectionList = BladesHelper.getZendConnections((Long) controller.get("AvctOid"));
            for (Map entry : connectionList) {
                Map unitObj = (Map) entry.get("AvctZEnd");
                if (unitObj != null) {
                    Long oid = (Long) unitObj.get("AvctOid");
                    String name = (String) unitObj.get("AvctName");
                    blades.put(oid.toString(), name);
                }
            }
        }
        catch (Exception ex) {
        }

        // If the lookup throws, the entries gathered before the exception are still added. putAll
        // merges into the existing options and does not clear them.
        fd.getPropertyOptionsMap("bladesListPrompt").putAll(blades);
    }

    /**
     * Called when the chassis properties card is submitted. Rejects an address that already
     * exists and then navigates directly to the next card.
     */
    public void executeNextOnAddChassisProperties() {
        ControllerData cd = getControllerData();

        // default validate - validate controls by widgetId
        cd.performDefaultCardValidation();
        // The address entered on the card is checked for an existing unit with that name and type.
        String ip = cd.getDeckForm().getPropertyValue("AvctAddress");

        // The duplicate check runs before the error-count test, so the repository is queried even
        // when validation failed. Its result is acted on only once validation has passed.
        boolean bIPExists = BladesHelper.isNameExistsInDSView(ip, sUnitType,m_dsview);

        if (cd.getErrorCount() != 0) {
            return;
        }

        if (bIPExists) {

            // createErrorPage receives the field id, the message key, the current card id and the
            // resolved message, and the handler returns without a transition.
            BladesHelper.createErrorPage(cd, "AvctAddress", "form.addBladesProperties.duplicate.bladesAddress.error",
                    cd.getCardId(), BladesHelper
                            .getResourceValue("form.addBladesProperties.duplicate.bladesAddress.error"));
            return;
        }

        // a generic blade chassis goes on to the generic properties card
        if (sUnitType.equals("GenericBladeChassis")) {
            // Generic chassis jump straight to the generic properties card, where the blade count
            // is chosen; other types use the default transition.
            cd.setCardId("addGenericChassisProperties");
        }
        else {
            // this will take us to the right card
            cd.performDefaultCardTransition();
        }
    }

    /**
     * Called when the generic chassis properties card is submitted.
     */
    public void executeNextOnAddGenericChassisProperties() {
        // Unlike the other submit handlers, this one runs no default card validation. With errors
        // already recorded, no transition call is made.
        ControllerData cd = getControllerData();

        // now execute the rules for this card.
        if (cd.getErrorCount() == 0) {
            // this will take us to the right card
            cd.performDefaultCardTransition();
        }
    }

    /**
     * Called when the enclosure card is submitted. Merges the chosen Dell enclosure into the
     * chassis.
     */
    public void executeNextOnChooseEnclosure() {
        ControllerData cd = getControllerData();

        // default validate - validate controls by widgetId
        cd.performDefaultCardValidation();

        // now execute the rules for this card.
        if (cd.getErrorCount() == 0) {
            Map controllerMap = null;
            controllerMap = cd.getControllerEntityMap();
            Long lTargetOid = null;
            Long lUnitOid = null;
            try {
                // The chosen enclosure comes back as the OID string that populateCard stored as
                // its option key.
                lTargetOid = Long.valueOf(cd.getDeckForm().getPropertyValue("enclosureUnits"));
                lUnitOid = (Long) controllerMap.get("AvctOid");
                String szDsrOid = cd.getDeckForm().getPropertyValue("dsrUnits");

                StringBuffer sbErrMesg = new StringBuffer();
                StringBuffer sbDestCard = new StringBuffer();

                // "dell" selects mergeTarget's enclosure branch, which moves the enclosure's
                // connections onto the chassis.
                mergeTarget(lUnitOid, lTargetOid, "dell", szDsrOid, sbErrMesg, sbDestCard);
                if (sbErrMesg.length() > 0) {
                    cd.addError(null, sbErrMesg.toString());
                }

                // A card id set by mergeTarget replaces the current one, and
                // performDefaultCardTransition is still called below afterwards.
                if (sbDestCard.length() > 0) {
                    cd.setCardId(sbDestCard.toString());
                }
            }
            catch (DSViewException ex) {
                // A DSViewException reaching here is reported with its message appended, and the
                // return skips the default transition.
                cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.merge.error.dellenclosure") + " " + ex.getMessage());
                cd.setCardId("failed");
                return;
            }
        }

        // go to the next card
        cd.performDefaultCardTransition();
    }

    /**
     * Called when the IBM target card is submitted.
     */
    public void executeNextOnChooseTargetsIBM() {

        // "ibm" is not "dell", so mergeTarget takes the generic path. "IBM" completes the error
        // key "wizard.mesg.merge.error.IBM".
        this.ChooseTargets("ibm", "IBM");
    }

    /**
     * Called when the generic target card is submitted.
     */
    public void executeNextOnChooseTargetsGeneric() {

        // The generic chassis also takes mergeTarget's generic path, and "Generic" gives the error
        // key "wizard.mesg.merge.error.Generic".
        this.ChooseTargets("GenericBladeChassis", "Generic");
    }

    /**
     * Redirects KVM sessions of every blade connected to the chassis. Fails if no KVM appliance
     * is upstream from the chassis.
     */
    public void executeNextOnDoResyncKvm() {
        ControllerData cd = getControllerData();
        Map controller = cd.getControllerEntityMap();

        // Without a KVM appliance upstream there is no session to redirect, so the wizard goes to
        // "kvmFailed" without touching any unit.
        if (!BladesHelper.hasKvmUpstream(controller)) {
            cd.addError(null, BladesHelper.getResourceValue("form.resyncKvmWizard.noKvmAppliance.error"));
            cd.setCardId("kvmFailed");
            return;
        }

        // set the KVM redirect on every connected blade
        try {
            // One update map per blade is gathered here, and all are sent in a single
            // updateElements call. Any exception other than DSViewException skips the update and
            // still reaches the default transition with no error recorded.
            List<Map> elementList = new ArrayList<Map>();
            List<Map> connectionList = BladesHelper.getZendConnections((Long) controller.get("AvctOid"));
            for (Map entry : connectionList) {
                Map unitObj = (Map) entry.get("AvctZEnd");
                if (unitObj != null) {
                    // The current unit map is fetched for each blade, and a blade with no map or
                    // an empty map is skipped.
                    Map tgtMap = BladesHelper.getCurrentUnitMap((Long) unitObj.get("AvctOid"));
                    if ((tgtMap != null) && (!tgtMap.isEmpty())) {
                        // The blade's existing extended properties are kept and the redirect key
                        // is added to them, so the whole property map is written back.
                        Map unitExtensionMap = (Map) tgtMap.get("AvctExtendedProperties");
                        if (unitExtensionMap == null) {
                            unitExtensionMap = new HashMap();
                        }
                        unitExtensionMap.put("KVMConnectionRedirect", "kvmSession");

                        // build the targets list
                        HashMap unitMap = new HashMap();
                        unitMap.put("AvctClassification", "avctUnit");
                        unitMap.put("AvctOid", ((Long) tgtMap.get("AvctOid")));
                        unitMap.put("AvctExtendedProperties", unitExtensionMap);
                        elementList.add(unitMap);
                    }
                }
            }

            // perform the updates
            m_dsview.getRepositoryService().updateElements(Collections.unmodifiableList(elementList));

        }
        catch (com.valtarex.dsview.external.nmmapi.DSViewException dex) {
            // A failed repository update sends the wizard to "kvmFailed", and the return skips the
            // default transition.
            cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.unitupdate.error"));
            cd.setCardId("kvmFailed");
            return;
        }
        catch (Exception ex) {
        }

        // go to the next card
        cd.performDefaultCardTransition();
    }

    /**
     * Called when a choose target card is submitted. Merges the chosen target into the chassis.
     */

    public void ChooseTargets(String szChassisType, String szLabel) {
        Map controllerMap = null;

        ControllerData cd = getControllerData();

        // default validate - validate controls by widgetId
        cd.performDefaultCardValidation();

        // now execute the rules for this card.
        if (cd.getErrorCount() == 0) {
            // The controller entity is the chassis, whose OID becomes the merge destination.
            controllerMap = cd.getControllerEntityMap();
            Long lTargetOid = null;
            Long lUnitOid = null;
            try {
                // The chosen target's OID string from the chooseTargets card is parsed back to a
                // Long.
                lTargetOid = Long.valueOf(cd.getDeckForm().getPropertyValue("targetUnits"));
                lUnitOid = (Long) controllerMap.get("AvctOid");
                String szDsrOid = cd.getDeckForm().getPropertyValue("dsrUnits");

                StringBuffer sbErrMesg = new StringBuffer();
                StringBuffer sbDestCard = new StringBuffer();

                // The chassis type passed in decides whether mergeTarget takes the Dell enclosure
                // path or the generic path.
                mergeTarget(lUnitOid, lTargetOid, szChassisType, szDsrOid, sbErrMesg, sbDestCard);
                if (sbErrMesg.length() > 0) {
                    cd.addError(null, sbErrMesg.toString());
                }

                if (sbDestCard.length() > 0) {
                    cd.setCardId(sbDestCard.toString());
                }
            }
            catch (DSViewException ex) {
                // Unlike the enclosure handler, this path records the error without setting a card
                // id, then returns before the transition.
                cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.merge.error." + szLabel) + " " + ex.getMessage());
                return;
            }
        }

        // go to the next card
        cd.performDefaultCardTransition();
    }

    /**
     * Moves the KVM connection of the chosen target onto the chassis. Errors are reported
     * through sbErrMesg, and sbDestCard receives the card to go to on failure.
     */
    private void mergeTarget(Long lChassisID, Long lTargetID, String szChassisType, String szDsrOid, StringBuffer sbErrMesg,
            StringBuffer sbDestCard) throws DSViewException {
        try {
            // The user's zone limits which of the appliance's connections can match the chosen
            // target.
            long userZoneOid = getUserActiveZone();
            // The chosen appliance's connections are scanned for the one whose Z-end is the
            // target. lkvmId below is that connection's OID.
            List<Map> connectionList = BladesHelper.getZendConnections(new Long(szDsrOid));
            boolean found = false;
            Map connData = null;
            for (Map entry : connectionList) {
                Object connectedUnit = entry.get("AvctZEnd");

                // Connections with no Z-end unit cannot match and are skipped.
                if (connectedUnit == null) {
                    continue;
                }

                // Same zone rule as the list builders, so only a target that was offered in the
                // list can be matched.
                Long unitZone = userZoneOid;
                if (connectedUnit != null) {
                    unitZone = (Long) ((Map) connectedUnit).get("AvctUnitZoneOid");
                    if ((unitZone != null) && (unitZone.longValue() != userZoneOid)) {
                        continue;
                    }
                }
                // Matching is by OID value. The first match ends the scan, and connData keeps that
                // connection.
                if (lTargetID.longValue() == ((Long) ((Map) connectedUnit).get("AvctOid")).longValue()) {
                    found = true;
                    connData = entry;
                    break;
                }
            }
            // When the target is not among the appliance's connections, nothing is updated and the
            // caller is told to go to "failed".
            if (!found) {
                sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.dbconnection.noinfo"));
                sbDestCard.append("failed");
                return;
            }

            // This is the appliance-to-target link. Both branches below re-point its Z-end at the
            // chassis.
            Long lkvmId = (Long) connData.get("AvctOid");

            // A bare reference to the chassis (classification and OID), used as a filter in
            // connection queries.
            Map chassisUnitMap = new HashMap();
            chassisUnitMap.put("AvctClassification", "avctUnit");
            chassisUnitMap.put("AvctOid", lChassisID);

            List<Map> connList = null;
            // Updates collected here are sent separately from elementList in the generic path. In
            // the Dell path, everything goes in this list.
            List updateList = new ArrayList();
            if ("dell".equals(szChassisType)) {
                try {
                    List<Map> unitList = null;

                    HashMap filterMap = new HashMap();
                    filterMap.put("AvctOid", lChassisID);

                    HashMap queryMap = new HashMap();
                    queryMap.put("AvctClassification", "avctQueryFilter");
                    queryMap.put("AvctQueryClassification", "avctUnit");
                    queryMap.put("AvctQueryAttributes", filterMap);
                    // The chassis unit is looked up by OID, and only a null result is acted on.
                    unitList = m_dsview.getRepositoryService().getElements(queryMap);

                    if (unitList == null) {
                        sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.noblades"));
                        sbDestCard.append("failed");
                        return;
                    }

                    // Find the connection that ends at the chassis.

                    filterMap = new HashMap();
                    filterMap.put("AvctZEnd", chassisUnitMap);

                    queryMap = new HashMap();
                    queryMap.put("AvctClassification", "avctQueryFilter");
                    queryMap.put("AvctQueryClassification", "avctConnection");
                    queryMap.put("AvctQueryAttributes", filterMap);
                    connList = m_dsview.getRepositoryService().getElements(queryMap);
                    // Only the first connection ending at the chassis is changed. Its A-end is set
                    // to the chassis OID and it is flagged for resync with "true".
                    if (!connList.isEmpty()) {
                        connData = connList.get(0);
                        Long lConnOid = (Long) connData.get("AvctOid");

                        // Point that connection's A-end at the chassis and flag it for resync.
                        Map unitConnMap = new HashMap();
                        unitConnMap.put("AvctClassification", "avctConnection");
                        unitConnMap.put("AvctOid", lConnOid);
                        unitConnMap.put("AvctAEnd", lChassisID);

                        Map unitExtendedProps = new HashMap();
                        unitExtendedProps.put("avctResync", "true");
                        unitConnMap.put("AvctExtendedProperties", unitExtendedProps);
                        updateList.add(unitConnMap);
                    }

                    // A bare reference to the chosen enclosure, used to find the connections that
                    // start at it.
                    Map enclosureUnit = new HashMap();
                    enclosureUnit.put("AvctOid", lTargetID);
                    enclosureUnit.put("AvctClassification", "avctUnit");

                    List<Map> enclosureConnList = null;

                    filterMap = new HashMap();
                    filterMap.put("AvctAEnd", enclosureUnit);

                    queryMap = new HashMap();
                    queryMap.put("AvctClassification", "avctQueryFilter");
                    queryMap.put("AvctQueryClassification", "avctConnection");
                    queryMap.put("AvctQueryAttributes", filterMap);
                    enclosureConnList = m_dsview.getRepositoryService().getElements(queryMap);

                    // Each connection leaving the enclosure is moved to start at the chassis. The
                    // unit at its far end is then recategorized.
                    for (Map entry : enclosureConnList) {
                        Map unitMap = null;
                        unitMap = new HashMap();
                        unitMap.put("AvctClassification", "avctConnection");
                        unitMap.put("AvctOid", (Long) entry.get("AvctOid"));
                        unitMap.put("AvctAEnd", lChassisID);
                        updateList.add(unitMap);

                        Map unitObj = (Map) entry.get("AvctZEnd");
                        if (unitObj != null) {

                            // Mark the unit behind the enclosure as a card.
                            unitMap = new HashMap();
                            unitMap.put("AvctClassification", "avctUnit");
                            unitMap.put("AvctOid", (Long) unitObj.get("AvctOid"));
                            unitMap.put("AvctCategory", "avctCategoryCard");
                            updateList.add(unitMap);
                        }
                    }

                    // The appliance link's Z-end moves to the chassis with resync "false",
                    // mirroring the generic path.
                    Map unitConnMap = new HashMap();
                    unitConnMap.put("AvctClassification", "avctConnection");
                    unitConnMap.put("AvctOid", lkvmId);
                    unitConnMap.put("AvctZEnd", lChassisID);

                    Map unitExtendedProps = new HashMap();
                    unitExtendedProps.put("avctResync", "false");

                    unitConnMap.put("AvctExtendedProperties", unitExtendedProps);
                    updateList.add(unitConnMap);

                    // All Dell changes go out in one batch, in order: the chassis connection, the
                    // enclosure connections with their units, then the appliance link.
                    m_dsview.getRepositoryService().updateElements(Collections.unmodifiableList(updateList));
                }
                catch (com.valtarex.dsview.external.nmmapi.DSViewException ex) {
                    sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.unitupdate.error"));
                    sbDestCard.append("failed");
                    return;
                }
                // The Dell branch ends here, so none of the generic steps below run for it.
                return;
            }

            // Detach the first KVM connection starting at the chassis.
            connList = BladesHelper.getAendConnections(lChassisID);
            for (Map uc : connList) {
                String connType = (String) uc.get("AvctType");
                if (connType.equalsIgnoreCase("avctKvm")) {
                    Long lConnOid = (Long) uc.get("AvctOid");
                    Map unitConnMap = new HashMap();
                    unitConnMap.put("AvctClassification", "avctConnection");
                    unitConnMap.put("AvctOid", lConnOid);
                    unitConnMap.put("AvctZEnd", new Long(-1));
                    updateList.add(unitConnMap);
                    // This update is applied with the others, only after the blade check further
                    // down passes.
                    break;
                }
            }

            // Detach every KVM connection of the chassis and attach the chosen one to it.
            List<Map> elementList = new ArrayList<Map>();
            // The connections are queried again, and every KVM connection from the chassis is
            // then cleared as well.
            connectionList = BladesHelper.getAendConnections(lChassisID);
            // Each KVM connection from the chassis gets its Z-end set to -1 in elementList, the
            // same value the loop above uses.
            for (Map entry : connectionList) {
                String connType = (String) entry.get("AvctType");
                if (connType.equalsIgnoreCase("avctKvm")) {
                    Map mPrevChassisConninfo = new HashMap();
                    mPrevChassisConninfo.put("AvctClassification", "avctConnection");
                    mPrevChassisConninfo.put("AvctOid", (Long) entry.get("AvctOid"));
                    mPrevChassisConninfo.put("AvctZEnd", new Long(-1));
                    elementList.add(mPrevChassisConninfo);
                }
            }

            // The chosen appliance link is re-pointed at the chassis with resync "false". It goes
            // after the detach entries in the same list.
            Map mChassisConninfo = new HashMap();
            mChassisConninfo.put("AvctClassification", "avctConnection");
            mChassisConninfo.put("AvctOid", lkvmId);
            mChassisConninfo.put("AvctZEnd", lChassisID);
            Map unitExtendedProps = new HashMap();
            unitExtendedProps.put("avctResync", "false");
            mChassisConninfo.put("AvctExtendedProperties", unitExtendedProps);
            elementList.add(mChassisConninfo);
            try {
                // Each blade behind the chassis gets the KVM session redirect, built the same way
                // as in executeNextOnDoResyncKvm.
                connectionList = BladesHelper.getZendConnections(lChassisID);
                found = false;
                for (Map entry : connectionList) {
                    Map unitObj = (Map) entry.get("AvctZEnd");
                    if (unitObj != null) {
                        Map tgtMap = BladesHelper.getCurrentUnitMap((Long) unitObj.get("AvctOid"));
                        if ((tgtMap != null) && (!tgtMap.isEmpty())) {
                            found = true;

                            Map unitExtensionMap = (Map) tgtMap.get("AvctExtendedProperties");
                            if (unitExtensionMap == null) {
                                unitExtensionMap = new HashMap();
                            }
                            unitExtensionMap.put("KVMConnectionRedirect", "kvmSession");

                            // build the targets list
                            HashMap unitMap = new HashMap();
                            unitMap.put("AvctClassification", "avctUnit");
                            unitMap.put("AvctOid", ((Long) tgtMap.get("AvctOid")));
                            unitMap.put("AvctExtendedProperties", unitExtensionMap);
                            elementList.add(unitMap);
                        }
                    }
                }
                // When no connected unit has a current map, neither list is written and the merge
                // reports that there are no blades.
                if (!found) {
                    sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.noblades"));
                    sbDestCard.append("failed");
                    return;
                }
                // perform the updates
                if (!updateList.isEmpty()) {
                    // The single detach from updateList is sent first, then elementList in a
                    // separate call.
                    m_dsview.getRepositoryService().updateElements(Collections.unmodifiableList(updateList));
                }
                m_dsview.getRepositoryService().updateElements(elementList);
            }

            catch (com.valtarex.dsview.external.nmmapi.DSViewException ex) {
                // This message is a literal string rather than a resource lookup.
                sbErrMesg.append("Unable to retrieve connection list/blade unit Info.");
                sbDestCard.append("failed");
                return;
            }

        }
        catch (com.valtarex.dsview.external.nmmapi.DSViewException ds) {
            // Covers repository failures outside the inner try blocks, such as reading the
            // appliance's or the chassis's connections.
            sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.dbdata.unretrievable"));
            sbDestCard.append("failed");
            return;
        }
        catch (Exception ex) {
            // Any other exception, such as a non-numeric szDsrOid or an unexpected value type in a
            // map, is reported as a general merge error and sends the wizard to "failed".
            sbErrMesg.append(BladesHelper.getResourceValue("wizard.mesg.merge.error"));
            sbDestCard.append("failed");
        }
        return;
    }
}
