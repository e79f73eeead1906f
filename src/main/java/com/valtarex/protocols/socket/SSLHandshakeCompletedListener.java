package com.valtarex.protocols.socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Remembers that the TLS handshake of the socket it listens to has completed.
 */
class SSLHandshakeCompletedListener implements HandshakeCompletedListener
{
    private volatile boolean handshakeCompleted = false;

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        handshakeCompleted = true;
    }

    boolean isHandshakeCompleted()
    {
        return handshakeCompleted;
    }
}
