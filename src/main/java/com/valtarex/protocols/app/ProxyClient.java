/*
 * Client end of a tunnel over one TCP connection. The constructor connects, wraps the channel in a
 * SocketAttachment and starts a worker thread that drives a selector. Callers then use openSocket
 * or openServerSocket, which send an OPEN_TUNNEL_REQUEST and block on this object's monitor until
 * readPacket, on the worker, stores the OPEN_TUNNEL_REPLY and notifies them. On success in client
 * mode, the raw channel is handed to the caller and the worker stops. In server mode, a local
 * listener accepts one connection, and bytes are then pumped both ways by ProxyHelper.pump. A
 * second request after a success throws.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class ProxyClient implements Runnable
{
    private static final String[] strings = {
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars("")),
            decodeString(decodeToChars(""))
};
    /**
     * Starting capacity of the primary attachment's two direct buffers; ProxyHelper doubles
     * buffers up to its own 262144 limit.
     */
    public static final int INITIAL_BUFFER_SIZE = 2048;
    public static final int MAX_BUFFER_SIZE = 262144;
    /**
     * Longest single select wait in milliseconds; stop also calls wakeup, so the worker need not
     * sit out the full wait.
     */
    public static final long SELECT_TIMEOUT = 60000;    

    // returns port for server socket - blocks until
    // the tunnel reply or an error arrives
    public int openServerSocket(long timeout) throws IOException
    {
        // Must be set before the request goes out, because readPacket reads it on the worker
        // thread when the reply arrives.
        serverMode = true;

        requestTunnel(timeout);

        // Stays null when the reply carried a non-zero status, since readPacket only opens the
        // listener on status 0; getLastStatusCode then gives the code.
        if(serverChannel == null)
            return -1;

        // The listener was bound to port 0 in readPacket, so this is the port the system picked.
        return serverChannel.socket().getLocalPort();

    }

    // returns a socket running over the tunnel
    public Socket openSocket(long timeout) throws IOException
    {
        serverMode = false;

        requestTunnel(timeout); // blocks here

        // Null when the reply status was non-zero, since only a zero status moves the channel out
        // of primary.
        if(dataChannel == null)
            return null; // unsuccessful tunnel opening

        // Wraps the channel that readPacket took from the worker and switched back to blocking
        // mode.
        return new ChannelSocket(dataChannel, null);
    }

    // ----------------------------------------------------------------
    // Get status value from most recent OPEN_TUNNEL_REPLY message
    public int getLastStatusCode()
    {
        // Two status bytes read big-endian, e.g. 0x01,0x02 gives 258; 0 means the tunnel opened.
        return lastStatusCode;
    }

    // ----------------------------------------------------------------
    // signal remote side to open a tunnel for a client
    private final void requestTunnel(long timeout) throws IOException
    {

        // opentunnel requests must be serialized for a given
        // connection
        synchronized(requestLock)
        {
            // tunnelOpen is set by readPacket and never cleared here, so every request after a
            // successful one fails.
            if(tunnelOpen)
            {
                // multiple open requests cannot be supported!
                Trace.logError(strings[1], strings[4]);
                throw new IOException(strings[4]);
            }

            // tunnel is not open... make request

            // send the open tunnel request
            ProxyPacket req = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);

            // session id field is sent empty
            req.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID, new byte[] {});

            // This monitor is shared with readPacket and with run's finally block, which both
            // notify on it.
            synchronized(this)
            {
                // wait for reply access protected by a simple
                // monitor - inbound packets come in on another
                // thread
                ProxyPacket prevPak = lastPacket; // prev cmd, if
                // any
                primary.write(req.toByteArray()); // send the packet
                long deadline = System.currentTimeMillis() + timeout;
                // Keeps waiting while the worker is alive, no new OPEN_TUNNEL_REPLY is stored and
                // the deadline has not passed. A timeout of 0 or less sets no deadline.
                while(worker != null && (lastPacket == prevPak || lastPacket.getCmd() != AppConstants.OPEN_TUNNEL_REPLY)
                        && (timeout <= 0 || System.currentTimeMillis() < deadline))
                    try
                    {
                        // Each wait is capped at the whole timeout, while the deadline in the
                        // condition bounds the total across repeated wakeups.
                        wait(timeout >= 0 ? timeout : 0);
                    }
                    catch(InterruptedException ioex)
                    {}

                // expect that monitor is notified by worker
                // thread
                if(lastPacket == prevPak || lastPacket.getCmd() != AppConstants.OPEN_TUNNEL_REPLY)
                {
                    Trace.logError(strings[1], strings[0] + worker + strings[2]);
                    throw new IOException(strings[3]);
                }

                // check lastPackets cmd status
                byte data[] = lastPacket.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS);

                // Builds a 16-bit big-endian value, e.g. bytes 0x00,0x05 give 5.
                lastStatusCode = ((data[0] & 0xff)<<8) + (data[1] & 0xff);
            }

        }
    }

    // Constructors
    public ProxyClient(String serverIP, int serverPort, int timeout) throws IOException
    {
        this.timeout = timeout;

        System.getProperty(strings[15]);

        SocketChannel serverSocketChannel = SocketChannel.open();
        Socket serverSocket = serverSocketChannel.socket();
        serverSocket.setTcpNoDelay(true);
        serverSocket.setKeepAlive(true);
        // Blocking mode makes the connect below finish before it returns, so finishConnect only
        // confirms the result.
        serverSocketChannel.configureBlocking(true); // blocking mode
        // during setup

        // tcp socket timeout for socket conn
        if(timeout != 0)
            serverSocket.setSoTimeout(timeout);

        // A timeout of 0 here means the connect waits without limit.
        serverSocket.connect(new InetSocketAddress(serverIP, serverPort), timeout);

        if(!serverSocketChannel.finishConnect())
        {
            throw new IOException(strings[16]);
        }

        selector = Selector.open();

        // Flipping a fresh buffer sets its position and limit to 0, so both buffers start with
        // nothing to read.
        primary = new SocketAttachment(serverSocketChannel, selector, selectorLock, (ByteBuffer)ByteBuffer.allocateDirect(INITIAL_BUFFER_SIZE).flip(), (ByteBuffer)ByteBuffer.allocateDirect(INITIAL_BUFFER_SIZE).flip());

        worker = new Thread(this, strings[14] + serverIP + "" + serverPort + "");
        worker.start();

    }

    // stop the worker thread, which then closes the channels
    public void stop()
    {
        Trace.logInfo(strings[5], strings[6]);

        // Clearing worker first fails both run's loop test and requestTunnel's wait test.
        // notifyAll wakes requesters, and interrupt plus wakeup pull the worker out of select.
        // readPacket also calls this from the worker itself.
        Thread t = worker;
        worker = null;
        synchronized(this)
        {
            notifyAll();
        }
        if(t != null)
            t.interrupt();
        if(selector != null)
            selector.wakeup();
    }

    @Override
    public void run()
    {
        int select = 1;
        try
        {
            // The loop ends once worker no longer names this thread, for example after stop.
            while(worker == Thread.currentThread())
            {
                int prev = select;
                synchronized(selectorLock)
                {}
                long ts = System.currentTimeMillis();
                select = selector.select(SELECT_TIMEOUT);
                long tsEnd = System.currentTimeMillis();

                Iterator iterator = selector.selectedKeys().iterator();
                while(iterator.hasNext())
                {
                    SelectionKey key = (SelectionKey)iterator.next();
                    // Removing each key keeps it from being handled again unless the next select
                    // reports it ready.
                    iterator.remove();
                    Object attachment = key.attachment();

                    SelectableChannel channel = key.channel();
                    // Only the listener that readPacket opens in server mode is a
                    // ServerSocketChannel here.
                    if(channel instanceof ServerSocketChannel)
                    {

                        ServerSocketChannel serverSocketChannel = (ServerSocketChannel)channel;

                        SocketChannel clientChannel = serverSocketChannel.accept();

                        if(clientChannel != null)
                        {
                            Socket clientSocket = clientChannel.socket();
                            clientSocket.setTcpNoDelay(true);
                            clientSocket.setKeepAlive(true);
                            // The new end is built over primary's buffers, so the two ends share
                            // them. This matches growBuffer, which gives in's grown read buffer to
                            // out as its write buffer.
                            secondary = new SocketAttachment(clientChannel, selector, selectorLock, primary.getBaseWriteBuffer(), primary.getReadBuffer());
                            // Cancelling the key and closing the listener limits server mode to a
                            // single accepted connection.
                            key.cancel();
                            serverChannel.close();
                        }
                    }
                    else if(!tunnelOpen)
                    {
                        // Until a reply opens the tunnel, any ready key belongs to primary, and
                        // its bytes are parsed as protocol packets.
                        readPacket();
                    }
                    else
                    {
                        // Once the tunnel is open, bytes are pumped from whichever end is ready
                        // toward the other.
                        if(attachment == primary)
                            ProxyHelper.pump(primary, secondary);
                        else if(attachment == secondary)
                            ProxyHelper.pump(secondary, primary);
                    }
                }

                // two empty selects in a row that returned at once -
                // reregister the sockets w/a new selector
                if(select == 0 && prev == 0 && ts + 10 > tsEnd)
                {
                    Trace.logInfo(strings[10], strings[13]);
                    Selector newSelector = Selector.open();

                    for(Iterator iter = selector.keys().iterator(); iter.hasNext();)
                    {
                        SelectionKey key = (SelectionKey)iter.next();
                        Object attachment = key.attachment();

                        // Attachment keys re-register through their own register method; the rest
                        // keep their interest ops and attachment on the new selector.
                        if(attachment instanceof SocketAttachment)
                        {
                            SocketAttachment sock = (SocketAttachment)attachment;

                            sock.register(newSelector);
                        }
                        else
                            // 1st registration presumed to be server
                            // socket channel
                            key.channel().register(newSelector, key.interestOps(), key.attachment());
                    }

                    selector.close();
                    selector = newSelector;
                    // Resetting to 1 stops the next pass from counting as a second empty select
                    // right away.
                    select = 1;
                }
            }
        }
        catch(IOException ioex)
        {
            Trace.logError(strings[10], strings[12], ioex);
            // dont rethrow - will close channels
        }
        finally // close connections
        {
            Trace.logInfo(strings[10], strings[11]);
            try
            {
                // Each close sits in its own try, so a failure, including secondary still being
                // null, does not skip the rest.
                primary.close();
            }
            catch(Exception ioex)
            {}
            try
            {
                secondary.close();
            }
            catch(Exception ioex)
            {}
            try
            {
                selector.close();
            }
            catch(Exception ioex)
            {}
            // Clearing worker and notifying makes any waiting requestTunnel leave its loop and
            // throw.
            worker = null;

            synchronized(this)
            {
                notifyAll();
            }

        }

    }

    /**
     * Feeds bytes from primary into the reused packet object. Only when a complete packet is read
     * does this method publish it or, if it is invalid, stop the worker; a partial packet waits
     * for the next select.
     */
    private void readPacket() throws IOException
    {
        primary.onWritable();
        // read the packet from the data channel
        packet.read(primary.channel);

        // if a complete packet is read... handle the contents
        if(packet.isComplete())
        {
            if(packet.isValid())
            {
                synchronized(this) // synch with requester
                {
                    // The same packet object is stored here; waiters see it only after this block
                    // releases the monitor.
                    lastPacket = packet; // store the incoming packet
                    notifyAll();

                    // check for open tunnel reply - open server socket (server mode)
                    // or hand the data channel over (client mode)
                    if(lastPacket.getCmd() == AppConstants.OPEN_TUNNEL_REPLY)
                    {
                        // check status, if ok...
                        if(lastPacket.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS)[0] == 0
                                && lastPacket.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS)[1] == 0)
                        {
                            // 0 = successful
                            tunnelOpen = true;

                            if(serverMode)
                            {

                                // The listener is non-blocking and bound to port 0, so the system
                                // picks a free port, and it is registered with a null attachment.
                                // The selector rebuild in run relies on that null attachment.
                                serverChannel = ServerSocketChannel.open();
                                serverChannel.configureBlocking(false);

                                // listen on a free local port
                                serverChannel.socket().bind(new InetSocketAddress(strings[9], 0));
                                serverChannel.register(selector, SelectionKey.OP_ACCEPT, null);

                            }
                            else
                            {
                                // take the channel over and stop this worker
                                dataChannel = primary.channel;
                                primary.channel = null;
                                primary.close();
                                dataChannel.socket().setTcpNoDelay(false);
                                dataChannel.configureBlocking(true);
                                stop();

                            }
                        }
                    }
                } // sync(this)
            }
            else
            {
                // packet invalid
                Trace.logError(strings[7], strings[8]);
                // Stopping the worker closes the channels and wakes any waiting requester, which
                // then throws.
                stop();
            }
        } // else continue to read/wait
    }

    /**
     * Only a one-character string is changed, by XOR with 43.
     */
    private static char[] decodeToChars(String value)
    {
        char[] chars = value.toCharArray();
        if(chars.length== 1)
            chars[0] ^= 43;
        return chars;
    }

    /**
     * XORs each character in place with 104, 47, 122 or 104 for indexes 0–3 mod 5 and 43 for index
     * 4 mod 5, then interns the string.
     */
    private static String decodeString(char value[])
    {
        for(int i = 0, l = value.length; i < l; i++)
        {
            int mask = 0;
            switch(i %5)
            {
            default:
                mask = 43;
                break;

            case 0:
                mask = 104;
                break;

            case 1:
                mask = 47;
                break;

            case 2:
                mask = 122;
                break;

            case 3:
                mask = 104;
                break;

            }
            value[i] ^= mask;
        }

        return (new String(value)).intern();
    }

    // Attributes
    private ProxyPacket packet = new ProxyPacket();
    /**
     * Set only in readPacket under this object's monitor; requestTunnel compares it against its
     * earlier value to spot a new reply.
     */
    private ProxyPacket lastPacket = null;

    /**
     * Attachment for the tunnel server connection; secondary is set only after a server-mode
     * accept and stays null otherwise.
     */
    private SocketAttachment primary;
    private SocketAttachment secondary;

    private Thread worker;

    private ServerSocketChannel serverChannel;
    private SocketChannel dataChannel;

    private int lastStatusCode = 0;

    private boolean serverMode = false;
    /**
     * Switches run from packet parsing to byte pumping, and blocks any further requestTunnel.
     */
    private boolean tunnelOpen = false;

    private Selector selector = null;

    /**
     * requestLock serializes whole tunnel requests, while this object's monitor guards only the
     * hand-off of the reply.
     */
    private Object requestLock = new Object();
    private Object selectorLock = new Object();
    private int timeout;
}
