/*
 * Runs a non-blocking TCP listener on its own thread, which the constructor starts, with one
 * selector that accepts sockets and passes ready keys to the ProxyConnection attached to them.
 * Each pass of the run loop selects for up to ten seconds and dispatches the selected keys. It
 * rebuilds the selector after two immediate empty selects, then sweeps pending connections and
 * expired sessions. Other threads create sessions through createSession, so both sides lock the
 * session map. stop clears the thread field, which ends the loop, and the finally block closes the
 * server socket, the selector and every connection.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 *  An instance of the nio proxy server.  This server listens on a single TCP
 *  port for proxy connections.
 *
 *  <p>Each proxy instance controls its own selector and thread, so multiple
 *  proxy instances can be run in one process on separate TCP ports.</p>
 *
 *  <p>Cleanup is performed in the run loop:</p>
 *  <ul>
 *  <li>Pending connections that timed out are removed.</li>
 *  <li>Expired sessions are removed.</li>
 *  </ul>
 */
public class ProxyServer implements Runnable {
    /** One hour. */
    public static final long SESSION_TIMEOUT = 1000 * 60 * 60;
    /** Defaults to five seconds. */
    public static final long OPEN_TUNNEL_TIMEOUT = Long.parseLong(
            System.getProperty(decodeString(
                                   encodeChars("")), Long.toString(5000)));
    /** Ten seconds. */
    public static final long SELECT_TIMEOUT = 1000 * 10;
    /** 2K, the starting buffer size for all proxy buffers. */
    public static final int INITIAL_BUFFER_SIZE = 2048;
    /** 256K. */
    public static final int MAX_BUFFER_SIZE = 4096 * 64;
    /** The random generator used to generate session tokens. */
    private SecureRandom random;
    /** The port this server is listening on. */
    private int port;
    /**
     * Only the thread stored here keeps the run loop going; stop sets it to null, so the loop
     * exits at its next check and isRunning reports false.
     */
    private Thread thread;
    /**
     * Session objects keyed by their Long id, guarded by synchronizing on the map itself in
     * createSession and in the expiry sweep.
     */
    private HashMap sessions = new HashMap();
    /**
     * Keyed by ProxyConnection objects, since the shutdown loop in run casts each key back to one
     * and closes it.
     */
    private HashMap connections = new HashMap();
    /**
     * Connections still waiting; each loop pass calls checkForTimeOut with the current time on
     * every entry and drops those for which it returns true.
     */
    private HashSet pendingConnections = new HashSet();
    private Selector selector = null;
    /**
     * Monitor handed out by getLock; run takes and releases it before each select, so a thread
     * holding it delays the next select.
     */
    private Object lock = new Object();
    private static final String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
    };

    /**
     *  Create a whole new proxy server on the given port.
     */
    public ProxyServer(int port) {
        this.port = port;
        // The thread starts before the constructor returns, so port must be assigned first;
        // opening and binding happen later on that thread, and an IOException there is only
        // logged.
        this.thread = new Thread(this, strings[9]);
        this.thread.start();
    }

    /**
     *  Determine if this server is running.
     */
    public boolean isRunning() {
        return this.thread != null;
    }

    /**
     *  Stops this proxy server.
     */
    public void stop() {
        // Copying to a local before clearing lets stop run twice or from the loop thread itself;
        // interrupting a thread blocked in select makes select return, so the loop sees the
        // cleared field.
        Thread oldthread = thread;
        thread = null;
        if (oldthread != null) {
            oldthread.interrupt();
        }
    }

    /**
     *  Fetches the active connections.
     */
    public Iterator getActiveConnections() {
        return this.connections.values().iterator();
    }

    public Iterator getSessions() {
        return this.sessions.values().iterator();
    }

    @Override
    public void run() {
        Trace.logInfo(strings[3], strings[2]);
        ServerSocketChannel server = null;
        try {
            Trace.logInfo(strings[3], strings[5]);
            selector = Selector.open();
            server = ServerSocketChannel.open();
            server.configureBlocking(false);
            // The server channel has a null attachment; the dispatch below recognises it by
            // identity with server, not by attachment.
            server.register(selector, SelectionKey.OP_ACCEPT, null);
            server.socket().bind(new InetSocketAddress(port));
            Trace.logInfo(strings[3], strings[0]);
            boolean lastZeroRet = false;
            boolean zeroRet;
            while (this.thread == Thread.currentThread()) {
                // The empty block waits for any thread holding the lock, such as one that has
                // woken the selector to change interest ops, before select is entered again.
                synchronized (ProxyServer.this.lock) {
                }
                long start = System.currentTimeMillis();
                int n = selector.select(SELECT_TIMEOUT);
                zeroRet = (n == 0);
                long stop = System.currentTimeMillis();
                for (Iterator i = selector.selectedKeys().iterator();
                        i.hasNext();) {
                    SelectionKey key = (SelectionKey) i.next();
                    // The selector never clears its selected set, so without this removal the same
                    // key would be handled again after the next select.
                    i.remove();
                    Object attachedObj = null;
                    try {
                        SelectableChannel soc = key.channel();
                        attachedObj = key.attachment();

                        if (soc == server) {
                            Trace.logInfo(strings[3], strings[1]);
                            SocketChannel sc = ((ServerSocketChannel) soc)
                                .accept();
                            if (sc != null) {
                                Trace.logInfo(strings[3], strings[4]);
                                sc.socket().setTcpNoDelay(true);
                                sc.socket().setKeepAlive(true);
                                new ProxyConnection(this, sc);
                            }
                        } else if (attachedObj != null) {
                            ((ProxyConnection) attachedObj).handle();
                        } else {
                            try {
                                // A client key with no attachment, for example after
                                // SocketAttachment.close detached it, is cancelled so the selector
                                // stops reporting it.
                                key.cancel();
                            } catch (Exception e) {
                                // don't care about any exception
                            }
                        }
                    } catch (Exception ex) {
                        // An exception from one key closes only that connection, so one failing
                        // client does not end the loop.
                        if (attachedObj != null
                                && attachedObj instanceof ProxyConnection) {
                            ((ProxyConnection) attachedObj).close();
                        } else {
                            // a failed accept drops that connection only
                            Trace.logError(strings[3], strings[6], ex);
                        }
                    }
                }

                // two immediate empty selects in a row: rebuild the selector
                if (zeroRet && lastZeroRet) {
                    // Counts as a spurious wakeup only when select returned in under 10 ms: with
                    // start 1000 and stop 1005, 1010 > 1005 and the selector is rebuilt, while a
                    // full timeout never triggers it.
                    if (start + 10 > stop) {
                        Trace.logInfo(strings[3], strings[8]);
                        Selector rebuilt_selector = Selector.open();
                        for (Iterator i = selector.keys().iterator();
                                i.hasNext();) {
                            SelectionKey key = (SelectionKey) i.next();
                            Object o = key.attachment();
                            // SocketAttachment objects re-register themselves, cancelling their
                            // old key and recomputing interest from their buffers; other channels,
                            // including the server, keep their interest ops and attachment.
                            if (o instanceof SocketAttachment) {
                                SocketAttachment conn = (SocketAttachment) o;
                                conn.register(rebuilt_selector);
                            } else {
                                SelectableChannel chan = key.channel();
                                chan.register(rebuilt_selector,
                                        key.interestOps(),
                                        key.attachment());
                            }
                        }
                        // The old selector is closed only after every channel is registered with
                        // the new one, and later selects and getSelector use the new one.
                        selector.close();
                        selector = rebuilt_selector;
                        zeroRet = false;
                    }
                }
                lastZeroRet = zeroRet;

                long current = System.currentTimeMillis();
                for (Iterator i = this.pendingConnections.iterator();
                        i.hasNext();) {
                    ProxyConnection pending = (ProxyConnection) i.next();
                    if (pending.checkForTimeOut(current)) {
                        i.remove();
                    }
                }

                // Same monitor as createSession, so no session is added while this iterator
                // removes expired ones.
                synchronized (this.sessions) {
                    for (Iterator i = this.sessions.values().iterator();
                            i.hasNext();) {
                        Session session = (Session) i.next();
                        if (session.isExpired()) {
                            i.remove();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Trace.logInfo(strings[3], strings[6]);
        } finally {
            Trace.logInfo(strings[3], strings[7]);
            stop();
            // Catching Exception here also covers server or selector still being null when opening
            // them failed.
            try {
                server.close();
            } catch (Exception e) {
                // don't care about any exception
            }
            try {
                selector.close();
            } catch (Exception e) {
                // don't care about any exception
            }
            // close() removes the connection from the map: iterate over a copy
            for (Iterator i = new ArrayList(connections.keySet()).iterator(); i.hasNext();) {
                ProxyConnection conn = (ProxyConnection) i.next();
                conn.close();
            }
        }
    }

    /**
     *  Creates a session with a random unique id.  The SecureRandom instance
     *  is created when first needed.
     */
    public long createSession(String host, int port) {
        // Locking the session map serialises lazy creation of the SecureRandom, the uniqueness
        // check and the insert against other callers and the expiry sweep.
        synchronized (this.sessions) {
            if (this.random == null) {
                try {
                    // A missing algorithm is logged and rethrown unchecked, leaving random null,
                    // so a later call tries again.
                    this.random = SecureRandom.getInstance(strings[11]);
                } catch (NoSuchAlgorithmException e) {
                    Trace.logError(strings[10], strings[12], e);
                    throw new RuntimeException(e);
                }
            }
            Long id = new Long(random.nextLong());
            while (this.sessions.containsKey(id)) {
                id = new Long(random.nextLong());
            }
            this.sessions.put(id, new Session(id, host, port));
            return id.longValue();
        }
    }
    /**
     *  Represents a proxy session.
     */
    public class Session {
        /** The target host of this session. */
        private String host;
        private int port;
        private long expiry;
        private long id;

        /**
         *  Creates a session that expires after {@link #SESSION_TIMEOUT}.
         */
        private Session(long id, String address, int port) {
            // Expiry is set once and never extended: a session created at time t is valid through
            // t plus 3,600,000 ms and is expired only once the clock passes that.
            this.expiry = System.currentTimeMillis() + SESSION_TIMEOUT;
            this.id = id;
            this.host = address;
            this.port = port;
        }

        /**
         *  Returns the unique session id.
         */
        public long getId() {
            return id;
        }

        public int getPort() {
            return port;
        }

        public String getHost() {
            return host;
        }

        public boolean isExpired() {
            return this.expiry < System.currentTimeMillis();
        }
    }

    /**
     *  Returns the underlying selector.
     */
    Selector getSelector() {
        return this.selector;
    }

    Object getLock() {
        return this.lock;
    }

    HashSet getPendingConnections() {
        return this.pendingConnections;
    }

    HashMap getConnectionMap() {
        return this.connections;
    }

    HashMap getSessionMap() {
        return this.sessions;
    }

    private static char[] encodeChars(String s) {
        char[] rtc = s.toCharArray();
        if (rtc.length == 1) {
            rtc[0] = (char) (rtc[0] ^ 67);
        }
        return rtc;
    }

    private static String decodeString(char[] strs) {
        char[] decodedString = new char[strs.length];
        for (int i = 0, len = decodedString.length; i < len; i++) {
            switch (i  % 5) {
            case 0 :
                decodedString[i] = (char) (strs[i] ^  20);
                break;
            case 1 :
                decodedString[i] = (char) (strs[i] ^  105);
                break;
            case 2 :
                decodedString[i] = (char) (strs[i] ^  60);
                break;
            case 3 :
                decodedString[i] = (char) (strs[i] ^  43);
                break;
            default :
                decodedString[i] = (char) (strs[i] ^  67);
            }
        }
        return new String(decodedString).intern();
    }
}
