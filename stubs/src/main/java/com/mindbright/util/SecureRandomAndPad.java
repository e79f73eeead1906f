// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.util;

import java.security.SecureRandom;

/** The random source of an SSH transport, with a second generator for packet padding. */
public class SecureRandomAndPad extends SecureRandom {
    private final SecureRandom random;
    private final SecureRandom pad = new SecureRandom();

    public SecureRandomAndPad(SecureRandom random) {
        this.random = random;
    }

    public void setSeed(byte[] seed) {
        if (random != null) {
            random.setSeed(seed);
        }
    }

    public void setPadSeed(byte[] seed) {
        pad.setSeed(seed);
    }

    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
