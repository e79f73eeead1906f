package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Copies what the target sends back to the client of an {@link IPv6ProxyClient}
 *  until either side closes or the client is stopped.
 */
class TargetReader extends Thread {
    private final IPv6ProxyClient client;

    TargetReader( IPv6ProxyClient client ) {
        this.client = client;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            OutputStream out = client.clientSocket.getOutputStream();
            int n;
            while (!client.stopped && (n = client.input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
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
