package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The IPv6 port forwarder of the app package, between loopback sockets. */
class IPv6ProxyServerTest {

    @Test
    void forwardsBytesBothWaysAndClosesTheTargetWhenTheClientCloses() throws Exception {
        // Port 0 lets the system pick a free port for the target.
        try (ServerSocket target = new ServerSocket(0)) {
            int targetPort = target.getLocalPort();
            IPv6ProxyServer forwarder = new IPv6ProxyServer("127.0.0.1", targetPort, 5000);
            // ask for the port only once the server listens: getPort must not miss the wake-up
            while (forwarder.serverSocket == null)
                Thread.sleep(10);
            // An extra margin on top of the null check before getPort is called.
            Thread.sleep(200);
            // getPort runs in another thread and fails after 5 s instead of hanging the test.
            int port = assertTimeoutPreemptively(Duration.ofSeconds(5), forwarder::getPort);
            // the target port is taken here, so the forwarder listens on the next free one
            assertTrue(port > targetPort);

            try (Socket client = new Socket("127.0.0.1", port);
                 Socket served = target.accept()) {
                client.getOutputStream().write(new byte[] {1, 2, 3});
                byte[] request = new byte[3];
                new DataInputStream(served.getInputStream()).readFully(request);
                assertArrayEquals(new byte[] {1, 2, 3}, request);

                served.getOutputStream().write(new byte[] {9, 8});
                byte[] reply = new byte[2];
                new DataInputStream(client.getInputStream()).readFully(reply);
                assertArrayEquals(new byte[] {9, 8}, reply);

                // Closing the client must close the forwarded leg, so the target reads end of
                // stream (-1). The 5 s timeout turns a hang into a failure.
                client.close();
                served.setSoTimeout(5000);
                assertEquals(-1, served.getInputStream().read());
            } finally {
                // The forwarder is stopped in finally, so its listener is released even when an
                // assertion fails.
                forwarder.stop();
            }
        }
    }
}
