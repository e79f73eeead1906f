/*
 * Sends SNMP get, getNext and set requests over a ThreadAsmpSession and wraps each outcome in an
 * AsmpSnmpResponse. Every public method ends in sendRequest, and the single-VarBind forms first
 * wrap their argument in a new one-element list. A failed request is logged and reported with the
 * REQUEST_TIMEOUT status rather than thrown, so callers check the status in the response.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper {

    private static final String[] messages = new String[] {
            decode(toChars("")),
            decode(toChars("")) };

    private AsmpSnmpHelper() {
        // no instances of this class
    }

    public static AsmpSnmpResponse get(VarBindList vbl, ThreadAsmpSession s) {
        return sendRequest(vbl, s, AsnObject.SNMP_PDU_GET);
    }

    /**
     * Builds a new one-element list around the binding and delegates to the list form.
     */
    public static AsmpSnmpResponse get(VarBind vb, ThreadAsmpSession s) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        return get(vbl, s);
    }

    public static AsmpSnmpResponse getNext(VarBindList vbl, ThreadAsmpSession s) {
        return sendRequest(vbl, s, AsnObject.SNMP_PDU_GETNEXT);
    }

    public static AsmpSnmpResponse getNext(VarBind vb, ThreadAsmpSession s) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        return getNext(vbl, s);
    }

    public static AsmpSnmpResponse set(VarBindList vbl, ThreadAsmpSession s) {
        return sendRequest(vbl, s, AsnObject.SNMP_PDU_SET);
    }

    public static AsmpSnmpResponse set(VarBind vb, ThreadAsmpSession s) {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind(vb);
        // Calls sendRequest directly rather than the list overload, with the same result.
        return sendRequest(vbl, s, AsnObject.SNMP_PDU_SET);
    }

    private static AsmpSnmpResponse sendRequest(VarBindList vbl,
            ThreadAsmpSession session, int operation) {
        AsmpSnmpResponse response;
        int error = -1;
        SnmpRequest request = null;

        try {
            // operation is the AsnObject PDU type chosen by the public method: GET, GETNEXT or
            // SET.
            request = new SnmpRequest(vbl, null, null, operation, 0, 0);
            // The status the session returns becomes the response status unchanged, paired with
            // the request's error index.
            error = session.snmpRequest(request);

            VarBindList resultVbl = null;
            // With no response available the result list stays null, so a response can carry a
            // status but no bindings.
            if (request.isResponseAvailable()) {
                resultVbl = request.getVarBindList();
            }
            response = new AsmpSnmpResponse(resultVbl, error, request
                    .getErrorIndex());
        } catch (ExceptionRequestFailed e) {
            // Only ExceptionRequestFailed is caught here. It becomes REQUEST_TIMEOUT with a null
            // list, while any other exception reaches the caller.
            Trace.logError(messages[1], messages[0], e);
            response = new AsmpSnmpResponse(null,
                    AsmpErrorStatus.REQUEST_TIMEOUT, request.getErrorIndex());
        }
        return response;
    }

    /**
     * A one-character string is XORed with a fixed value here. Others are only split into chars.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 9;
        return cs;
    }

    /**
     * XORs each character with one of five keys chosen by index modulo 5, then interns the
     * resulting text.
     */
    private static String decode(char[] cs) {
        int t = cs.length;
        while (t-- > 0)
            cs[t] ^= t % 5 == 0 ? 100 : (t % 5 == 1 ? 109
                    : (t % 5 == 2 ? 61 : (t % 5 == 3 ? 27 : 9)));
        return new String(cs).intern();
    }
}
