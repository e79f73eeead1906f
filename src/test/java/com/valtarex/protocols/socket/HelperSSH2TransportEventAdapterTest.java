package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;

import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;

/**
 * The SSH leg of SSHHelper.getSshServerPubKeyCertificate: its transport steps against an SSH
 * server on 127.0.0.1, the adapter keeping the server's RSA host key from the key exchange.
 */
class HelperSSH2TransportEventAdapterTest {

    static {
        // the old BouncyCastle that j2ssh-maverick brings lacks what sshd wants from it
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    @Test
    void theKeyExchangeHandsTheServersRsaHostKeyToTheAdapter() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair hostKey = generator.generateKeyPair();
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back with getPort.
        server.setPort(0);
        // The host key is fixed here so its modulus and exponent can be compared with what the
        // adapter kept.
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Every password is refused: only the key exchange is needed, never a login.
        server.setPasswordAuthenticator((user, password, session) -> false);
        server.start();
        try {
            Socket socket = new Socket("127.0.0.1", server.getPort());
            SSH2Transport transport = new SSH2Transport(socket, new SSH2Preferences(new Properties()), null);
            HelperSSH2TransportEventAdapter adapter = new HelperSSH2TransportEventAdapter();
            transport.setEventHandler(adapter);
            transport.boot();
            // The host key reaches the adapter during key exchange, so it is read only after this
            // returns.
            transport.waitForKEXComplete();
            transport.normalDisconnect("done");

            // The adapter's key is a Mindbright type and the expected key a JCA type, so modulus
            // and exponent are compared instead of the objects.
            RSAPublicKey key = (RSAPublicKey) adapter.getPublicKey();
            java.security.interfaces.RSAPublicKey expected = (java.security.interfaces.RSAPublicKey) hostKey.getPublic();
            assertEquals(expected.getModulus(), key.getModulus());
            assertEquals(expected.getPublicExponent(), key.getPublicExponent());
        } finally {
            server.stop(true);
        }
    }
}
