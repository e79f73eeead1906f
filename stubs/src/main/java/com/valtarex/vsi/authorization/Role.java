/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A server role and
 * the ids of its privileges.
 */
package com.valtarex.vsi.authorization;

import java.util.ArrayList;

public class Role {

    private final String m_name;
    private final boolean m_system;
    private final ArrayList<String> m_privileges;

    public Role(String name, boolean system, ArrayList<String> privileges) {
        m_name = name;
        m_system = system;
        m_privileges = privileges;
    }

    public String getName() { return m_name; }
    /** True for a built-in role. */
    public boolean isSystem() { return m_system; }
    public ArrayList<String> getPrivileges() { return m_privileges; }
}
