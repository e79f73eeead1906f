/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. Names a server
 * (address, credentials, access method) and an object on it, and carries a property map: filters
 * going in, collected data coming back.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.collection.PropertyMap;

public class QueryObject {

    private String m_address;
    private String m_userName;
    private String m_password;
    private String m_domainName;
    private String m_objectId;
    private int m_objectType;
    private int m_referenceType;
    private int m_port;
    private int m_protocolType;
    private String m_unitName;
    private boolean m_poolCollect;
    private boolean m_forceConnection;
    private PropertyMap m_propertyMap = new PropertyMap();

    public QueryObject() {
    }

    /** A server reached with a domain account (Hyper-V, VMM). */
    public QueryObject(int type, String address, String user, String password, String domain) {
        m_objectType = type;
        m_referenceType = type;
        m_address = address;
        m_userName = user;
        m_password = password;
        m_domainName = domain;
    }

    /** A server reached over a web service (vCenter, ESX, Xen); protocol 1 https, 2 http. */
    public QueryObject(int type, int port, String address, int protocol, String user, String password) {
        m_objectType = type;
        m_referenceType = type;
        m_port = port;
        m_address = address;
        m_protocolType = protocol;
        m_userName = user;
        m_password = password;
    }

    /** The same server and object with an empty property map. */
    QueryObject copy() {
        QueryObject qo = new QueryObject();
        qo.m_address = m_address;
        qo.m_userName = m_userName;
        qo.m_password = m_password;
        qo.m_domainName = m_domainName;
        qo.m_objectId = m_objectId;
        qo.m_objectType = m_objectType;
        qo.m_referenceType = m_referenceType;
        qo.m_port = m_port;
        qo.m_protocolType = m_protocolType;
        qo.m_unitName = m_unitName;
        qo.m_poolCollect = m_poolCollect;
        qo.m_forceConnection = m_forceConnection;
        return qo;
    }

    /** Forgets the password and the property map. */
    public void clean() {
        m_password = null;
        m_propertyMap = new PropertyMap();
    }

    public String getAddress() { return m_address; }
    public void setAddress(String address) { m_address = address; }
    public String getUserName() { return m_userName; }
    public void setUserName(String userName) { m_userName = userName; }
    String getPassword() { return m_password; }
    public void setPassword(String password) { m_password = password; }
    public String getDomainName() { return m_domainName; }
    public void setDomainName(String domainName) { m_domainName = domainName; }
    public String getObjectId() { return m_objectId; }
    public void setObjectId(String objectId) { m_objectId = objectId; }
    public int getObjectType() { return m_objectType; }
    public void setObjectType(int objectType) { m_objectType = objectType; }
    public int getReferenceType() { return m_referenceType; }
    public void setReferenceType(int referenceType) { m_referenceType = referenceType; }
    public int getPort() { return m_port; }
    public void setPort(int port) { m_port = port; }
    public int getProtocolType() { return m_protocolType; }
    public void setProtocolType(int protocolType) { m_protocolType = protocolType; }
    public String getUnitName() { return m_unitName; }
    public void setUnitName(String unitName) { m_unitName = unitName; }
    public boolean isPoolCollect() { return m_poolCollect; }
    public void setPoolCollect(boolean poolCollect) { m_poolCollect = poolCollect; }
    public void setForceConnection(boolean forceConnection) { m_forceConnection = forceConnection; }
    public PropertyMap getPropertyMap() { return m_propertyMap; }
    public void setPropertyMap(PropertyMap propertyMap) { m_propertyMap = propertyMap; }

    @Override
    public String toString() {
        return "QueryObject[" + m_userName + "@" + m_address + ":" + m_port + " protocol " + m_protocolType
                + ", object " + m_objectId + " (" + m_unitName + ") type " + m_objectType + " in " + m_referenceType + "]";
    }
}
