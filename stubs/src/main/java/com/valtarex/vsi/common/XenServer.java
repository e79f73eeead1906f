/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A Xen pool: its
 * master and its other members.
 */
package com.valtarex.vsi.common;

import java.util.Vector;

public class XenServer extends VirtualObject {

    private final HostSystem m_master;
    private final Vector<HostSystem> m_hosts = new Vector<HostSystem>();

    XenServer(String id, String name, HostSystem master) {
        super(id, name, master.getIP());
        m_master = master;
    }

    public HostSystem getMaster() {
        return m_master;
    }

    /** The members other than the master. */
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
