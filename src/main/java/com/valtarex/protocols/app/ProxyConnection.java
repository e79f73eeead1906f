/*
 * Relays a TCP stream between a client socket and an outgoing socket, after a packet handshake. A
 * client connection built by the first constructor reads packets until a command-1 packet names a
 * session id that is still in the server's session map and not expired. It then opens a second
 * connection, built by the second constructor, to that session's host and port. The outgoing
 * connection is built on the client's base write buffer and read buffer, so the two sides work on
 * shared buffers. After the connect completes, each side's handle moves data through the
 * superclass and updates the peer's interest ops, and closing either side closes the other.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class ProxyConnection extends SocketAttachment
{
    /**
     * Log and label strings built once at class load, each passed through encodeChars then
     * decodeString; call sites below pick them by index 0 to 8.
     */
    private static final String[] encodedStrings = {
        decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))
    };
    /**
     * False only on the outgoing side until completeConnect succeeds; handle uses it together with
     * the OP_CONNECT bit to decide whether a connect must be finished first.
     */
    private boolean connected;
    /**
     * Set at construction and on each complete handshake packet; checkForTimeOut measures idleness
     * from this value.
     */
    private long lastActivity;
    private ProxyServer proxyServer;
    /**
     * Non-null while the connection is in handshake mode and null in relay mode; the outgoing side
     * never sets it, so it always relays.
     */
    private ProxyPacket pendingPacket;
    private ProxyConnection peer;

    public ProxyConnection(ProxyServer proxyServer, SocketChannel socketchannel)
        throws IOException
    {
        // Flipping a fresh buffer sets its limit to 0, so both buffers start with no readable
        // data.
        super(socketchannel, proxyServer.getSelector(), proxyServer.getLock(), (ByteBuffer)ByteBuffer.allocateDirect(2048).flip(), (ByteBuffer)ByteBuffer.allocateDirect(2048).flip());
        connected = true;
        lastActivity = System.currentTimeMillis();
        this.proxyServer = proxyServer;
        proxyServer.getPendingConnections().add(this);
        pendingPacket = new ProxyPacket();
        // Runs one handshake step at once, reading whatever bytes the client has already sent.
        handle();
    }

    public ProxyConnection(ProxyServer proxyServer, SocketChannel socketchannel, ProxyConnection proxyconnection)
        throws IOException
    {
        super(socketchannel, proxyServer.getSelector(), proxyServer.getLock(), proxyconnection.getBaseWriteBuffer(), proxyconnection.getReadBuffer());
        connected = true;
        lastActivity = System.currentTimeMillis();
        this.proxyServer = proxyServer;
        // Ends up false, so the first handle call with OP_CONNECT interest runs completeConnect
        // before any relaying.
        connected = false;
        peer = proxyconnection;
        // Links the pair in both directions; the client's own peer field is set again by its
        // caller.
        proxyconnection.peer = this;
    }

    /**
     * Only connections without a peer can time out. With lastActivity 1000 and a timeout of 30000,
     * l = 31001 gives 1001 > 1000, so the connection is logged, closed, and true is returned.
     */
    public boolean checkForTimeOut(long l)
    {
        if(peer == null && l - ProxyServer.OPEN_TUNNEL_TIMEOUT > lastActivity)
        {
            Trace.logError(encodedStrings[8], encodedStrings[7] + toString());
            close();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        // The result is also stored as the value in the server's connection map once a tunnel is
        // up.
        if(peer == null)
            return channel.socket().getRemoteSocketAddress() + encodedStrings[6];
        else
            return channel.socket().getRemoteSocketAddress() + encodedStrings[5] + peer.channel.socket().getRemoteSocketAddress();
    }

    private void completeConnect()
    {
        // Reply 129 field 1 carries {0, 0} on success and an empty array on failure.
        ProxyPacket proxypacket = new ProxyPacket(129);
        try
        {
            // A connect still in progress counts as a failure and takes the catch path below.
            if(!channel.finishConnect())
                throw new IOException();
            // stop waiting for OP_CONNECT
            key.interestOps(key.interestOps() & ~8);
            proxypacket.addField(1, new byte[] {
                0, 0
            });
            peer.write(proxypacket.toByteArray());
            proxyServer.getConnectionMap().put(this, toString());
            connected = true;
        }
        catch(IOException ioexception)
        {
            proxypacket.addField(1, new byte[0]);
            try
            {
                peer.write(proxypacket.toByteArray());
            }
            catch(Exception exception) { }
            // The client goes back to handshake mode and may send another request. Unlinking both
            // sides first means close() shuts only this outgoing socket.
            peer.pendingPacket = new ProxyPacket();
            peer.peer = null;
            peer = null;
            close();
        }
    }

    @Override
    public void close()
    {
        try
        {
            proxyServer.getConnectionMap().remove(this);
        }
        catch(Exception exception) { }
        super.close();
        // Clearing peer before the call ends the mutual recursion: the peer's close calls back
        // into this one, which finds peer null and stops.
        ProxyConnection proxyconnection = peer;
        peer = null;
        if(proxyconnection != null)
            proxyconnection.close();
    }

    @Override
    public void handle()
        throws IOException
    {
        // Only the outgoing side reaches this, because the client side is constructed with
        // connected true.
        if(!connected && (key.interestOps() & 8) != 0)
            completeConnect();
        try
        {
            if(pendingPacket != null)
            {
                onWritable();
                pendingPacket.read(channel);
                if(pendingPacket.isComplete())
                {
                    lastActivity = System.currentTimeMillis();
                    if(pendingPacket.isValid())
                    {
                        if(pendingPacket.getCmd() == 1)
                        {
                            byte field[] = pendingPacket.getField(1);
                            // Field 1 is read as a big-endian two's-complement number, so {0x01,
                            // 0x00} gives 256. An empty field makes BigInteger throw, and the
                            // outer catch then closes the connection.
                            Long sessionId = new Long(new BigInteger(field).longValue());
                            ProxyServer.Session session;
                            // remove makes each session id usable once, and an expired entry is
                            // still removed from the map.
                            synchronized(proxyServer.getSessionMap())
                            {
                                session = (ProxyServer.Session)proxyServer.getSessionMap().remove(sessionId);
                                if(session != null && session.isExpired())
                                    session = null;
                            }
                            if(session == null)
                            {
                                // Unknown or expired session: reply {1, 1} and reset the packet so
                                // the client can try again.
                                ProxyPacket proxypacket = new ProxyPacket(129);
                                proxypacket.addField(1, new byte[] {
                                    1, 1
                                });
                                write(proxypacket.toByteArray());
                                pendingPacket = new ProxyPacket();
                            } else
                            {
                                // Leaving the pending list and nulling pendingPacket switches this
                                // side into relay mode.
                                proxyServer.getPendingConnections().remove(this);
                                pendingPacket = null;
                                SocketChannel socketchannel = SocketChannel.open();
                                socketchannel.socket().setTcpNoDelay(true);
                                socketchannel.socket().setKeepAlive(true);
                                ProxyConnection proxyconnection = new ProxyConnection(proxyServer, socketchannel, this);
                                peer = proxyconnection;
                                // wait for OP_CONNECT on the outgoing side
                                proxyconnection.key.interestOps(proxyconnection.key.interestOps() | 8);
                                try
                                {
                                    socketchannel.connect(new InetSocketAddress(session.getHost(), session.getPort()));
                                }
                                catch(Exception exception)
                                {
                                    Trace.logError(encodedStrings[2], encodedStrings[3], exception);
                                    // Connect failure: unlink first so closing the outgoing side
                                    // leaves the client open, then reply with an empty field and
                                    // return to handshake mode.
                                    proxyconnection.peer = null;
                                    proxyconnection.close();
                                    ProxyPacket errorPacket = new ProxyPacket(129);
                                    errorPacket.addField(1, new byte[0]);
                                    write(errorPacket.toByteArray());
                                    pendingPacket = new ProxyPacket();
                                    peer = null;
                                }
                            }
                        } else
                        {
                            Trace.logError(encodedStrings[2], encodedStrings[1]);
                            close();
                        }
                    } else
                    {
                        Trace.logError(encodedStrings[2], encodedStrings[4]);
                        close();
                    }
                }
            } else
            {
                // Buffer states are sampled before super.handle so that only transitions are
                // reported: the read buffer going from empty to holding data, and the write buffer
                // going from holding data to empty.
                boolean readWasEmpty = ProxyHelper.isEmpty(getReadBuffer());
                boolean writeHadData = ProxyHelper.hasData(getBaseWriteBuffer());
                super.handle();
                if(readWasEmpty && ProxyHelper.hasData(getReadBuffer()))
                    ProxyHelper.notifyDataReceived(this, peer);
                if(writeHadData && ProxyHelper.isEmpty(getBaseWriteBuffer()))
                    ProxyHelper.notifyDataSent(this, peer);
                // The peer shares these buffers, so its read and write interest must follow the
                // changes made here.
                if(peer != null)
                {
                    peer.updateWriteInterest();
                    peer.updateReadInterest();
                }
            }
        }
        catch(Exception exception)
        {
            // Any failure in either mode, including a bad session id field, ends in close(), which
            // also closes the peer.
            Trace.logError(encodedStrings[2], encodedStrings[0], exception);
            close();
        }
    }

    /**
     * A one-character string has its character XORed with 0x7e; longer or empty strings pass
     * through unchanged.
     */
    private static char[] encodeChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x7e);
        return chars;
    }

    // XORs the characters with a repeating five-value key
    private static String decodeString(char chars[] )
    {
        // Changes the passed array in place; the key value for each character depends only on i %
        // 5.
        for(int i = 0; i < (chars = chars).length; i++)
            chars[i] = (char)(chars[i] ^ (char)(i % 5 <= 1 ? (i % 5 == 0 ? 37 : 10) : ((i % 5 <= 2 ? 90 : i % 5 <= 3 ? 127 : 126))));

        return (new String(chars)).intern();
    }


}
