/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. The connection of a
 * registered system: its credentials and its service manager.
 */
package com.valtarex.vsi.common;

public class QueryWrapper {

    private final QueryObject m_queryObject;
    private final ServiceManager m_serviceManager = new ServiceManager();

    QueryWrapper(QueryObject queryObject) {
        m_queryObject = queryObject;
    }

    public ServiceManager getServiceManager() {
        return m_serviceManager;
    }

    QueryObject getQueryObject() {
        return m_queryObject;
    }
}
