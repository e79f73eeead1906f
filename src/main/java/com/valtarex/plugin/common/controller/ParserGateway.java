package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Carries the fields of a form to and from the appliance. With the stub enabled nothing is sent
 * and the answers are empty.
 */
public class ParserGateway
{
    /**
     * This flag is static, so enabling the stub affects every caller in the JVM.
     */
    private static boolean stub = false;

    public static void enableStub(boolean enable)
    {
        stub = enable;
    }

    /**
     * Sends the values with the action to the path.
     *
     * @return the errors of the answer: "error" (field to Text) and the global error list
     */
    public static Map actionOnFields(Map unit, String path, List pathVars, Map values, String action, Map options)
        throws DSViewException
    {
        Map errors = new HashMap();
        if (stub) {
            // With the stub the error map is empty, so callers treat every save as having
            // succeeded.
            return errors;
        }
        Map paths = new HashMap();
        paths.put("path", path);
        paths.put("pathvar", pathVars);
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(unit, paths, action, values, 60000, options);
        // Only these three keys are copied. A key missing from the answer is left out, not put as
        // null.
        String[] keys = {"error", AvTransDocument.AVTRANS_ERROR, AvTransDocument.AVTRANS_IS_WARNING};
        for (int i = 0; i < keys.length; i++) {
            if (rspMap.get(keys[i]) != null) {
                errors.put(keys[i], rspMap.get(keys[i]));
            }
        }
        return errors;
    }

    /**
     * Reads the named properties (all when propertyNames is null) from the path.
     *
     * @param options sent with the request
     * @param optionsOut receives the options of the answer's properties
     */
    public static Map getValues(Map unit, String path, List propertyNames, Map options, Map optionsOut)
        throws DSViewException
    {
        Map values = new HashMap();
        if (stub) {
            return values;
        }
        Map paths = new HashMap();
        paths.put("path", path);
        // options must not be null. Passing a copy keeps the exchange from changing the caller's
        // map.
        Map rspMap = AvTransFacade.getInstance().exchangeDocument(unit, paths, "get", new HashMap(options), 60000, optionsOut);
        for (Iterator i = rspMap.keySet().iterator(); i.hasNext();) {
            Object name = i.next();
            // Answer entries outside propertyNames are dropped.
            if (propertyNames == null || propertyNames.contains(name)) {
                values.put(name, rspMap.get(name));
            }
        }
        return values;
    }
}
