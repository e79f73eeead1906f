package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS client sockets of SSLHelper against a TLS echo server on 127.0.0.1. */
class SSLHelperTest {

    /**
     * A single TLS 1.3 suite, so the test can check that exactly the given suites are enabled.
     */
    private static final String[] SUITES = { "TLS_AES_128_GCM_SHA256" };

    private static KeyStore serverKeys;
    private static X509Certificate serverCert;
    private static X509Certificate otherCert;

    @TempDir
    static File dir;

    /**
     * Makes a new self-signed RSA key pair with the JDK's keytool and loads the PKCS12 file. The
     * output is read to its end before waitFor so a full pipe cannot block keytool, and exit code
     * 0 is required.
     */
    private static KeyStore keyStore(String alias) throws Exception {
        File file = new File(dir, alias + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret")
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    @BeforeAll
    static void keys() throws Exception {
        // Two unrelated self-signed certificates: trusting only "other" must make the server's
        // certificate fail.
        serverKeys = keyStore("server");
        serverCert = (X509Certificate) serverKeys.getCertificate("server");
        otherCert = (X509Certificate) keyStore("other").getCertificate("other");
    }

    /** Starts a server that answers one connection by echoing one byte; returns its port. */
    private static int echoServer(TrustManager serverTrust, boolean wantClientAuth) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // A null trust manager array makes JSSE use its default.
        context.init(kmf.getKeyManagers(), serverTrust == null ? null : new TrustManager[] { serverTrust }, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setWantClientAuth(wantClientAuth);
        Thread t = new Thread(() -> {
            // The server socket is closed after its one connection.
            try (SSLServerSocket s = server; SSLSocket c = (SSLSocket) s.accept()) {
                c.getOutputStream().write(c.getInputStream().read());
                c.getOutputStream().flush();
            } catch (Exception e) {
                // the client gave up on the handshake
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private static SSLSocketFactory trusting(X509Certificate cert) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The client trusts exactly the one certificate given.
        context.init(null, new TrustManager[] { new CertTrustManager(new X509Certificate[] { cert }, null) }, null);
        return context.getSocketFactory();
    }

    private static void assertEcho(SSLSocket socket) throws Exception {
        try (SSLSocket s = socket) {
            s.getOutputStream().write(42);
            s.getOutputStream().flush();
            assertEquals(42, s.getInputStream().read());
        }
    }

    @Test
    void aSocketToATrustedServerCompletesItsHandshake() throws Exception {
        int port = echoServer(null, false);
        SSLSocket socket = SSLHelper.createSSLSocket(null, "127.0.0.1", port, 5000, SUITES, trusting(serverCert));
        assertArrayEquals(SUITES, socket.getEnabledCipherSuites());
        // The first peer certificate is the server's own.
        assertEquals(serverCert, socket.getSession().getPeerCertificates()[0]);
        assertEcho(socket);
    }

    @Test
    void aServerWithAnotherCertificateIsRefused() throws Exception {
        int port = echoServer(null, false);
        // The refusal surfaces from createSSLSocket itself, so the handshake runs inside it.
        assertThrows(SSLException.class,
            () -> SSLHelper.createSSLSocket(null, "127.0.0.1", port, 5000, SUITES, trusting(otherCert)));
    }

    @Test
    void aTrustAllManagerCanAskForClientCertificates() throws Exception {
        // JSSE builds the certificate request from getAcceptedIssuers(), which must not be null
        int port = echoServer(new CertTrustManager(null, null), true);
        assertEcho(SSLHelper.createSSLSocket(null, "127.0.0.1", port, 5000, SUITES, trusting(serverCert)));
    }
}
