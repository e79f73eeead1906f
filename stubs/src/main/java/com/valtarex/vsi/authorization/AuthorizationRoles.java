/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A server's roles and
 * the descriptions of the privileges they hold.
 */
package com.valtarex.vsi.authorization;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthorizationRoles {

    private final ArrayList<Role> m_roles = new ArrayList<Role>();
    private final HashMap<String, PrivilegeDescription> m_privileges = new HashMap<String, PrivilegeDescription>();

    public ArrayList<Role> getRoles() {
        return m_roles;
    }

    /** Privilege id to its description. */
    public HashMap<String, PrivilegeDescription> getPrivilegeMap() {
        return m_privileges;
    }

    public boolean existsByName(String name) {
        return getRoleByName(name) != null;
    }

    public Role getRoleByName(String name) {
        for (Role role : m_roles) {
            if (role.getName().equals(name)) {
                return role;
            }
        }
        return null;
    }
}
