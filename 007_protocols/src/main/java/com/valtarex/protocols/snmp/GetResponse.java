package com.valtarex.protocols.snmp;

/**
 * A decoded SNMP GetResponse PDU: request id, error status, error index and bindings.
 */
public class GetResponse
{
    private final VarBindList varBindList;

    private final int requestId;

    private final int errorStatus;

    private final int errorIndex;

    public GetResponse(VarBindList varBindList, int requestId, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.requestId = requestId;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }
}
