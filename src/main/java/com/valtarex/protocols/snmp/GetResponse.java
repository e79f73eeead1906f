package com.valtarex.protocols.snmp;

/**
 * A decoded SNMP GetResponse PDU: the response with the id of the request it answers.
 */
public class GetResponse extends SnmpResponse
{
    private final int requestId;

    public GetResponse(VarBindList varBindList, int requestId, int errorStatus, int errorIndex)
    {
        // Error status and index are kept by the base class; only the request id is stored here.
        super(varBindList, errorStatus, errorIndex);
        this.requestId = requestId;
    }

    public int getRequestId()
    {
        return requestId;
    }
}
