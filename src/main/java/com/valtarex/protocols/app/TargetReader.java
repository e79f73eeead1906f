package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Copies what the target sends back to the client of an {@link IPv6ProxyClient}
 *  until either side closes or the client is stopped.
 */
class TargetReader extends ClientReader {

    TargetReader( IPv6ProxyClient client ) {
        super(client);
    }

    @Override
    InputStream source() {
        // This reads from the client's input field. sink() writes to the client socket's output
        // stream, fetched on each call.
        return client.input;
    }

    @Override
    OutputStream sink() throws IOException {
        return client.clientSocket.getOutputStream();
    }
}
