// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.ssh2;

/** Version names of the SSH package. */
public class SSH2 {
    private SSH2() {
    }

    public static String getPackageVersion(String name, int major, int minor, String extra) {
        return name + "_" + major + "." + minor + (extra == null || extra.length() == 0 ? "" : " " + extra);
    }
}
