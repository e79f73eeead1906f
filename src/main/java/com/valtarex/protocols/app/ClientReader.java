package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Copies what the client sends to the target of an {@link IPv6ProxyClient}
 *  until either side closes or the client is stopped.
 */
class ClientReader extends Thread {
    final IPv6ProxyClient client;

    ClientReader( IPv6ProxyClient client ) {
        this.client = client;
        // A daemon thread, so an open copy never keeps the JVM alive.
        setDaemon(true);
    }

    InputStream source() throws IOException {
        return client.clientSocket.getInputStream();
    }

    OutputStream sink() throws IOException {
        return client.output;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = source();
            OutputStream out = sink();
            int n;
            // stopped is checked only between reads. A read that is blocked ends only when a
            // socket is closed.
            while (!client.stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
        catch (IOException e) {
            // a closed socket ends the copy
        }
        finally {
            // However the copy ends, both the client and target sockets are closed.
            IPv6ProxyClient.closeClientSockets(client);
        }
    }
}
