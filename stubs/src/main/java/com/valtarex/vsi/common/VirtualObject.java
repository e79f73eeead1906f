/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. An object of a
 * server's inventory as discovered: a snapshot, which cleanup() lets go of.
 */
package com.valtarex.vsi.common;

public abstract class VirtualObject {

    private final String m_id;
    private final String m_name;
    private final String m_ip;

    VirtualObject(String id, String name, String ip) {
        m_id = id;
        m_name = name;
        m_ip = ip;
    }

    public String getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    /** The address, "" when the server does not know it. */
    public String getIP() {
        return m_ip;
    }

    /** Drops the snapshot's child objects. */
    public void cleanup() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_id + " " + m_name + " " + m_ip + "]";
    }
}
