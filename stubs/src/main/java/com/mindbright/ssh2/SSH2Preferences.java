// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.ssh2;

import java.util.Properties;

/** The settings of an SSH transport (the jsch transport keeps its own defaults). */
public class SSH2Preferences {
    private final Properties properties;

    public SSH2Preferences(Properties properties) {
        this.properties = properties;
    }
}
