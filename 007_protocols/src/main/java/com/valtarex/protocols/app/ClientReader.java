package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Copies what the client sends to the target of an {@link IPv6ProxyClient}
 *  until either side closes or the client is stopped.
 */
class ClientReader extends Thread {
    private final IPv6ProxyClient client;

    ClientReader( IPv6ProxyClient client ) {
        this.client = client;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = client.clientSocket.getInputStream();
            int n;
            while (!client.stopped && (n = in.read(buffer)) != -1) {
                client.output.write(buffer, 0, n);
                client.output.flush();
            }
        }
        catch (IOException e) {
            // a closed socket ends the copy
        }
        finally {
            IPv6ProxyClient.closeClientSockets(client);
        }
    }
}
