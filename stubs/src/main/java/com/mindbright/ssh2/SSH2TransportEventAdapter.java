// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.ssh2;

/** Receives the events of an SSH transport; by default every server host key is accepted. */
public class SSH2TransportEventAdapter {
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature serverHostKey) {
        return true;
    }
}
