package com.valtarex.protocols.snmp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ordered list of variable bindings of an SNMP request or response.
 * Indexes start at 0; an index outside the list gives ExceptionInvalidIndex.
 */
public class VarBindList
{
    private final Vector varbinds = new Vector();

    public VarBindList()
    {
    }

    /**
     * Bindings stay in insertion order. Vector accepts null, and a null added here comes back from
     * varbindAt as null.
     */
    public void addVarBind(VarBind varbind)
    {
        varbinds.addElement(varbind);
    }

    public int size()
    {
        return varbinds.size();
    }

    public VarBind varbindAt(int index) throws ExceptionInvalidIndex
    {
        // The check is done here so that callers get ExceptionInvalidIndex rather than
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= varbinds.size())
            throw new ExceptionInvalidIndex();
        return (VarBind) varbinds.elementAt(index);
    }

    public void removeVarBindAt(int index) throws ExceptionInvalidIndex
    {
        if (index < 0 || index >= varbinds.size())
            throw new ExceptionInvalidIndex();
        // Later bindings shift down by one, so indexes that callers hold for them move.
        varbinds.removeElementAt(index);
    }

    public Enumeration varbinds()
    {
        return varbinds.elements();
    }
}
