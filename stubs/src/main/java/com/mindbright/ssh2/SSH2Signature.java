// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.ssh2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;

/** The server host key of a key exchange, read from its SSH wire form (RFC 4253 6.6). */
public class SSH2Signature {
    private final PublicKey publicKey;

    SSH2Signature(byte[] blob) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        String type = new String(field(in), "US-ASCII");
        if (type.equals("ssh-rsa")) {
            final BigInteger e = new BigInteger(field(in));
            final BigInteger n = new BigInteger(field(in));
            publicKey = new RSAPublicKey() {
                public BigInteger getModulus() {
                    return n;
                }

                public BigInteger getPublicExponent() {
                    return e;
                }
            };
        } else {
            // Other key types, ssh-dss too, get a bare key here; MindTerm decodes DSA keys.
            publicKey = new PublicKey() {
            };
        }
    }

    private static byte[] field(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
