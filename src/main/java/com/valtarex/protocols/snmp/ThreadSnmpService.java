/*
 * Process-wide access point that keeps at most one SnmpServiceThread in a static field. startup
 * creates the thread if absent. shutdown clears the field before stopping the old thread, so new
 * requests fail at once. request forwards to the current thread, or marks the request with status
 * 101 when there is none. A shared DatagramSocket is also stored through package-private
 * accessors.
 */
package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * snmp service, uses singleton pattern
 *
 */
public class ThreadSnmpService
{
    public static final int MAX_DATAGRAM = 8192;
    public static final int SNMP_REQUEST_PORT = 161;
    public static final int SNMP_TRAP_PORT = 162;

    private static SnmpServiceThread serviceThread;

    private static ThreadSnmpService instance = new ThreadSnmpService();

    private static DatagramSocket m_socket;

    private ThreadSnmpService() { }

    public static ThreadSnmpService getInstance()
    {
        return instance;
    }

    /**
     * start up the snmp service
     *
     * @throws SocketException if the service thread could not be created
     */
    public synchronized static void startup()
        throws SocketException
    {
        // Synchronized together with shutdown, so repeated or concurrent calls create only one
        // thread.
        if (getInstance().serviceThread == null)
            getInstance().serviceThread = new SnmpServiceThread();
    }

    /**
     * shut down the snmp service
     *
     */
    public synchronized static void shutdown()
    {
        if (getInstance().serviceThread != null)
        {
            SnmpServiceThread oldThread = getInstance().serviceThread;
            // Cleared before stopping so that request() sees null right away. The stop waits up to
            // 8000 ms, and any exception from it is ignored.
            getInstance().serviceThread = null;
            try
            {
                oldThread.stopThreadAndWait( 8000L );
            } catch (Exception x) {
            }
        }
    }

    public boolean request(SnmpRequest req)
    {
        // Copied to a local so that a concurrent shutdown cannot null the field between the check
        // and the call.
        SnmpServiceThread service = getInstance().serviceThread;
        if (service == null)
        {
            // Status 101 maps to a fixed text in SnmpRequest.getErrorStatusMessage.
            req.setErrorStatus( 101 );
            return false;
        }

        return service.request(req);
    }

    /**
     * Returns the socket just stored, so a caller can assign and use it in one expression.
     */
    static DatagramSocket setSocket(DatagramSocket socket) {
        m_socket = socket;
        return m_socket;
    }

    static DatagramSocket getSocket() {
        return m_socket;
    }

}
