/*
 * Binds one ThreadAsmpSession to the AbstractMibAccess get, getNext and set operations, forwarding
 * each to the matching AsmpSnmpHelper method with that session.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.AbstractMibAccess;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpMibAccess extends AbstractMibAccess {

    private ThreadAsmpSession session;

    /**
     * Public mutable flag read by AsmpConnectionPool.clearByAddress; a nonzero value makes that
     * method stop after the first map entry.
     */
    public static int stopAfterFirst;

    public AsmpMibAccess(ThreadAsmpSession s) {
        this.session = s;
    }

    @Override
    protected SnmpResponse get(VarBindList vbl) {
        return AsmpSnmpHelper.get(vbl, session);
    }

    @Override
    protected SnmpResponse getNext(VarBindList vbl) {
        return AsmpSnmpHelper.getNext(vbl, session);
    }

    @Override
    protected SnmpResponse set(VarBindList vbl) {
        return AsmpSnmpHelper.set(vbl, session);
    }

    public ThreadAsmpSession getSession() {
        return session;
    }

}
