/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. One privilege of a
 * server's catalogue.
 */
package com.valtarex.vsi.authorization;

public class PrivilegeDescription {

    private final String m_name;
    private final String m_group;
    private final String m_summary;

    public PrivilegeDescription(String name, String group, String summary) {
        m_name = name;
        m_group = group;
        m_summary = summary;
    }

    public String getName() { return m_name; }
    public String getGroup() { return m_group; }
    public String getSummary() { return m_summary; }
}
