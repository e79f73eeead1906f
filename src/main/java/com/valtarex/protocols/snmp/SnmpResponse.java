package com.valtarex.protocols.snmp;

/**
 * The outcome of an SNMP operation: the returned variable bindings, the error status
 * (0 = noError) and the 1-based index of the binding the error is about.
 */
public class SnmpResponse
{
    private final VarBindList varBindList;

    private final int errorStatus;

    private final int errorIndex;

    public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    /**
     * Looks only at the error status. The binding list can be null, so check it separately.
     */
    public boolean hasError()
    {
        return errorStatus != 0;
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
