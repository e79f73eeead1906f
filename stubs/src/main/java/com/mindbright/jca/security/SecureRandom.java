// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.jca.security;

/** A random generator started from the given seed (the JDK's generator). */
public class SecureRandom extends java.security.SecureRandom {
    public SecureRandom(byte[] seed) {
        super(seed);
    }
}
