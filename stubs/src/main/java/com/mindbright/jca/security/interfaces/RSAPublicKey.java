// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.jca.security.interfaces;

import java.math.BigInteger;

import com.mindbright.jca.security.PublicKey;

/** An RSA public key: modulus and public exponent. */
public interface RSAPublicKey extends PublicKey {
    BigInteger getModulus();

    BigInteger getPublicExponent();
}
