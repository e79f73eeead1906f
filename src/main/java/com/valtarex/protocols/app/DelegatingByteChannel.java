/*
 * Wraps a ByteChannel and forwards write, read, isOpen and close to it unchanged, returning its
 * results and letting its exceptions propagate.
 */
package com.valtarex.protocols.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 *  A channel that delegates all IO operations to a ByteChannel.
 */
final class DelegatingByteChannel implements ByteChannel {
    /**
     * The wrapped channel, fixed at construction and package-private so code in this package can
     * reach it directly.
     */
    final ByteChannel channel;

    DelegatingByteChannel(ByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        return channel.read(buffer);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
