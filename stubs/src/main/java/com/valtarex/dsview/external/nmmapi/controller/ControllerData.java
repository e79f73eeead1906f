// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import com.valtarex.dsview.external.nmmapi.redirection.Redirection;

import java.util.*;

/**
 * What the host hands a controller for one request of a deck session: the deck and card, the
 * control pressed, the forms, the entities the deck was opened on, and the errors of this request.
 */
public class ControllerData {
    private final DeckSession session;
    private final String controlId;
    private final String formId;
    private final List<String[]> errors = new ArrayList<String[]>();

    ControllerData(DeckSession session, String controlId) {
        this.session = session;
        this.controlId = controlId;
        this.formId = session.cardId;
    }

    List<String[]> errors() {
        return errors;
    }

    public String getDeckId() { return session.deckId; }

    public String getCardId() { return session.cardId; }

    public void setCardId(String cardId) { session.cardId = cardId; }

    public String getControlId() { return controlId; }

    /** The card whose form was sent with this request. */
    public String getFormId() { return formId; }

    public FormData getCardForm() { return session.cardForm(session.cardId); }

    public FormData getDeckForm() { return session.deckForm; }

    public Map getControllerEntityMap() { return session.controllerEntity; }

    public Map getTargetEntityMap() { return session.targetEntity; }

    public List getTargetResourceList() { return session.targetResources; }

    public Map getAuxDataMap() { return session.auxData; }

    public int getErrorCount() { return errors.size(); }

    /** A null property name is an error of the whole card. */
    public void addError(String propertyName, String message) {
        errors.add(new String[] { propertyName, message });
    }

    /** Adds an error for each required field of the current card that has no value. */
    public void performDefaultCardValidation() {
        for (String field : session.requiredFields(session.cardId)) {
            String value = session.deckForm.getPropertyValue(field);
            if (value == null || value.trim().length() == 0) {
                addError(field, field + " is required");
            }
        }
    }

    /**
     * Moves on to the card that follows the current one in the deck definition (for the control
     * "back", the one before it), unless errors are pending.
     */
    public void performDefaultCardTransition() {
        if (errors.isEmpty()) {
            session.cardId = "back".equals(controlId) ? session.previousCard(session.cardId) : session.nextCard(session.cardId);
        }
    }

    public void redirect(Redirection r) { session.redirection = r; }
}
