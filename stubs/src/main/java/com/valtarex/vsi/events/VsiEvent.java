/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. An event the backend
 * raises to its observers: what happened, when, by whom, to which object of which server.
 */
package com.valtarex.vsi.events;

import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;

import java.util.Calendar;

public class VsiEvent {

    private final VsiEventType m_eventType;
    private final Calendar m_createdTime = Calendar.getInstance();
    private final QueryObject m_queryObject;
    private final String m_userName;
    private String m_reason;
    private String m_operation;
    private String m_ownerName;
    private String m_ownerAddress;
    private String m_fromHostName;
    private String m_toHostName;
    private String m_vmName;
    private String m_unitOwnerId;
    private String m_ipAddress;

    /** qo names the server (address) and the object (id, type, unit name). */
    public VsiEvent(VsiEventType eventType, QueryObject qo, String userName) {
        m_eventType = eventType;
        m_queryObject = qo;
        m_userName = userName;
    }

    /** A failure's reason, "VSI" and the error code. */
    public VsiEvent reason(String reason) { m_reason = reason; return this; }
    public VsiEvent operation(String operation) { m_operation = operation; return this; }
    /** The host (name, server address) that holds or held the object. */
    public VsiEvent owner(String name, String address) { m_ownerName = name; m_ownerAddress = address; return this; }
    public VsiEvent hosts(String from, String to) { m_fromHostName = from; m_toHostName = to; return this; }
    /** A virtual machine's name, id and address after a change. */
    public VsiEvent vm(String name, String id, String ipAddress) { m_vmName = name; m_unitOwnerId = id; m_ipAddress = ipAddress; return this; }

    public VsiEventType getEventType() { return m_eventType; }
    public Calendar getCreatedTime() { return m_createdTime; }
    public QueryObject getQueryObject() { return m_queryObject; }
    public String getUserName() { return m_userName; }
    public String getReason() { return m_reason; }
    public String getOperation() { return m_operation; }
    public String getOwnerName() { return m_ownerName; }
    public String getOwnerAddress() { return m_ownerAddress; }
    public String getFromHostName() { return m_fromHostName; }
    public String getToHostName() { return m_toHostName; }
    public String getVmName() { return m_vmName; }
    public String getUnitOwnerId() { return m_unitOwnerId; }
    public String getIpAddress() { return m_ipAddress; }

    @Override
    public String toString() {
        return "VsiEvent[" + m_eventType + " " + m_queryObject.getUnitName() + " on " + m_queryObject.getAddress()
                + " by " + m_userName + (m_reason == null ? "" : " reason " + m_reason) + "]";
    }
}
