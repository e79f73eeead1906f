// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.*;

/** Base of the add-ons' deck and wizard controllers; see DeckSession for the order of the calls. */
public class BaseController {
    private ControllerData controllerData;

    public void setControllerData(ControllerData cd) { controllerData = cd; }

    protected ControllerData getControllerData() { return controllerData; }

    public void initialize() { }

    /**
     * Fills each empty field of the card from the same-named entry of the target entity (or of the
     * controller entity), or of that entity's extended properties.
     */
    public void populateCard() {
        FormData fd = controllerData.getCardForm();
        for (Object o : fd.getPropertyNames()) {
            String name = (String) o;
            String value = fd.getPropertyValue(name);
            if (value != null && value.length() > 0) {
                continue;
            }
            for (Map entity : new Map[] { controllerData.getTargetEntityMap(), controllerData.getControllerEntityMap() }) {
                Object found = entity == null ? null : entity.get(name);
                Object ext = entity == null ? null : entity.get("AvctExtendedProperties");
                if (found == null && ext instanceof Map) {
                    found = ((Map) ext).get(name);
                }
                if (found instanceof String || found instanceof Number || found instanceof Boolean) {
                    fd.setPropertyValue(name, found.toString());
                    break;
                }
            }
        }
    }

    /** True: the host makes a new instance for each request; false keeps one for the deck session. */
    public boolean isStateless() { return true; }
}
