package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 *  A Socket view of the blocking SocketChannel of an open tunnel.  The
 *  streams go through a {@link DelegatingByteChannel}, so reading and writing
 *  from two threads do not block each other on the channel's blocking lock.
 */
class ChannelSocket extends Socket
{
    /**
     * The base Socket is never connected, so the overrides below answer from this channel instead.
     */
    private final SocketChannel channel;
    private final InputStream in;
    private final OutputStream out;

    /**
     * The second argument is ignored. Both streams are built once here and shared by every caller
     * of the getters.
     */
    ChannelSocket(SocketChannel channel, Object unused)
    {
        this.channel = channel;
        DelegatingByteChannel delegate = new DelegatingByteChannel(channel);
        in = Channels.newInputStream(delegate);
        out = Channels.newOutputStream(delegate);
    }

    @Override
    public InputStream getInputStream()
    {
        return in;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return out;
    }

    /**
     * The channel is closed first, so reads or writes blocked on it end. The base socket is closed
     * after it so that it counts as closed too.
     */
    @Override
    public synchronized void close() throws IOException
    {
        channel.close();
        super.close();
    }

    @Override
    public boolean isConnected()
    {
        return channel.isConnected();
    }

    @Override
    public boolean isClosed()
    {
        return !channel.isOpen();
    }

    @Override
    public InetAddress getInetAddress()
    {
        return channel.socket().getInetAddress();
    }

    @Override
    public int getPort()
    {
        return channel.socket().getPort();
    }

    @Override
    public int getLocalPort()
    {
        return channel.socket().getLocalPort();
    }
}
