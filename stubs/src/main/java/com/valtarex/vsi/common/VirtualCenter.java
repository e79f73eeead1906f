/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A management server
 * (vCenter, VMM) with the hosts it manages.
 */
package com.valtarex.vsi.common;

import java.util.Vector;

public class VirtualCenter extends VirtualObject {

    private final Vector<HostSystem> m_hosts = new Vector<HostSystem>();

    VirtualCenter(String id, String name, String ip) {
        super(id, name, ip);
    }

    public Vector getHosts() {
        return m_hosts;
    }

    public int hosts() {
        return m_hosts.size();
    }

    @Override
    public void cleanup() {
        m_hosts.clear();
    }
}
