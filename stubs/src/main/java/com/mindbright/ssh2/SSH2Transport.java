// Stand-in of the MindTerm SSH library (com.mindbright.*), which no registry serves: only the members SSHHelper and HelperSSH2TransportEventAdapter call; the SSH transport is handed on to the served jsch. See README "Stand-ins".
package com.mindbright.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.mindbright.util.SecureRandomAndPad;

/**
 * An SSH-2 client transport over a connected socket. boot() starts the protocol (done by jsch);
 * during the key exchange the event handler decides on the server's host key, and
 * waitForKEXComplete() returns once that key exchange has ended.
 */
public class SSH2Transport {
    /** The host key algorithms the transport offers: RSA ones, then DSA. */
    private static final String HOST_KEY_ALGORITHMS = "rsa-sha2-512,rsa-sha2-256,ssh-rsa,ssh-dss";

    private final Socket socket;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private Session session;
    private boolean kexDone = false;

    public SSH2Transport(Socket socket, SSH2Preferences preferences, SecureRandomAndPad random) {
        // jsch uses its own settings and random source
        this.socket = socket;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void boot() throws IOException {
        try {
            session = new JSch().getSession(System.getProperty("user.name"),
                socket.getInetAddress().getHostAddress(), socket.getPort());
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setConfig("server_host_key", HOST_KEY_ALGORITHMS);
        session.setSocketFactory(new SocketFactory() {
            public Socket createSocket(String host, int port) {
                return socket;
            }

            public InputStream getInputStream(Socket s) throws IOException {
                return s.getInputStream();
            }

            public OutputStream getOutputStream(Socket s) throws IOException {
                return s.getOutputStream();
            }
        });
        session.setHostKeyRepository(new KexHostKeys());
        Thread thread = new Thread("SSH2Transport " + socket.getInetAddress()) {
            public void run() {
                try {
                    session.connect();
                } catch (JSchException e) {
                    // after the key exchange only the user authentication is left, which this
                    // transport does not do; before it, the key exchange failed
                } finally {
                    kexEnded();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns once the handler has decided on the host key, before jsch ends the key exchange;
     * MindTerm's waits until the key exchange is complete.
     */
    public synchronized void waitForKEXComplete() {
        while (session != null && !kexDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized void kexEnded() {
        kexDone = true;
        notifyAll();
    }

    /**
     * The description is dropped in this stub; MindTerm sends it to the server with its disconnect
     * message.
     */
    public void normalDisconnect(String description) {
        if (session != null) {
            session.disconnect();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Hands the host key of the key exchange to the event handler. */
    private final class KexHostKeys implements HostKeyRepository {
        public int check(String host, byte[] key) {
            boolean accepted;
            try {
                accepted = eventHandler.kexAuthenticateHost(SSH2Transport.this, new SSH2Signature(key));
            } catch (IOException e) {
                accepted = false;
            }
            kexEnded();
            return accepted ? OK : CHANGED;
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return "SSH2Transport";
        }

        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
