/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A host (ESX,
 * Hyper-V or a Xen pool's master or member) with its virtual machines.
 */
package com.valtarex.vsi.common;

import java.util.ArrayList;
import java.util.Vector;

public class HostSystem extends VirtualObject {

    private final ArrayList<String> m_ipList = new ArrayList<String>();
    private final String m_state;
    private final int m_type;
    private final boolean m_embedded;
    private final boolean m_master;
    private final Vector<VirtualMachine> m_virtualMachines = new Vector<VirtualMachine>();

    HostSystem(String id, String name, String ip, String state, int type, boolean embedded, boolean master) {
        super(id, name, ip);
        m_ipList.add(getIP());
        m_state = state;
        m_type = type;
        m_embedded = embedded;
        m_master = master;
    }

    public ArrayList getIpList() {
        return m_ipList;
    }

    /** "connected", "notResponding", ... */
    public String getState() {
        return m_state;
    }

    /** 100 ESX, 200 Xen, 301 Hyper-V. */
    public int getType() {
        return m_type;
    }

    public boolean isEmbedded() {
        return m_embedded;
    }

    /** True for the master of a Xen pool. */
    public boolean isMaster() {
        return m_master;
    }

    public Vector getVirtualMachines() {
        return m_virtualMachines;
    }

    public int virtualMachines() {
        return m_virtualMachines.size();
    }

    @Override
    public void cleanup() {
        m_virtualMachines.clear();
    }
}
