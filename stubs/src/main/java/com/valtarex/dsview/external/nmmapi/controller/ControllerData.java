// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.*;

public class ControllerData {
    public String getDeckId() { return null; }
    public String getCardId() { return null; }
    public void setCardId(String cardId) { }
    public String getControlId() { return null; }
    public String getFormId() { return null; }
    public FormData getCardForm() { return null; }
    public FormData getDeckForm() { return null; }
    public Map getControllerEntityMap() { return null; }
    public Map getTargetEntityMap() { return null; }
    public List getTargetResourceList() { return null; }
    public Map getAuxDataMap() { return null; }
    public int getErrorCount() { return 0; }
    public void addError(String propertyName, String message) { }
    public void performDefaultCardValidation() { }
    public void performDefaultCardTransition() { }
    public void redirect(com.valtarex.dsview.external.nmmapi.redirection.Redirection r) { }
}
