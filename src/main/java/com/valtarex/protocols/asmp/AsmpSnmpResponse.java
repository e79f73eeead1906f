package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * The outcome of an SNMP operation carried over an ASMP session.
 */
public class AsmpSnmpResponse extends SnmpResponse
{
    /**
     * Passes the varbind list and the SNMP error status and index straight to the base response.
     */
    public AsmpSnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        super(varBindList, errorStatus, errorIndex);
    }
}
