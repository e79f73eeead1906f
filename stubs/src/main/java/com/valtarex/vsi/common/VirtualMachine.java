/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A virtual machine.
 */
package com.valtarex.vsi.common;

public class VirtualMachine extends VirtualObject {

    private final String m_guestId;

    VirtualMachine(String id, String name, String ip, String guestId) {
        super(id, name, ip);
        m_guestId = guestId;
    }

    /** The guest operating system id, e.g. "win2000ProGuest". */
    public String getGuestId() {
        return m_guestId;
    }
}
