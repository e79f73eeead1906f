/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. The session of a
 * system's connection.
 */
package com.valtarex.vsi.common;

public class ServiceManager {

    /** Logs in again with the connection's stored credentials (after the server restarted). */
    public void loginReset(QueryWrapper wrapper) throws VsiException {
        synchronized (Inventory.class) {
            VsiPortal.login(wrapper.getQueryObject());
        }
    }
}
