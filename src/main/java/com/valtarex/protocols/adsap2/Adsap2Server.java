/*
 * Runs a TCP accept loop on its own thread and hands each accepted socket to a new
 * Adsap2Connection, which joins and leaves the shared connection list through addConnection and
 * removeConnection. Port, ciphers, timeout, handler and key material are set before startService,
 * and every setter refuses while the service is active. startService launches run on the service
 * thread and waits on the AcceptMonitor, which run signals after binding (startupComplete) and
 * again when it ends (executionComplete). stopService ends the loop by clearing the service
 * thread, closing the socket and joining. An InactivityMonitor, suspended while the list is empty,
 * reaches checkInactiveConnections through checkConnectionsOf.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Server implements InterfaceAdsap2, Runnable {

  InterfaceAdsap2RequestHandler requestHandler = null;
  /**
   * Parallel to certificateChains: the key at index i belongs with the chain at index i, which is
   * why the list constructor rejects lists of different sizes.
   */
  private ArrayList<PrivateKey> privateKeys = null;
  private ArrayList<X509Certificate[]> certificateChains = null;
  private int port = 3871;
  private String[] ciphers = ADSAP2_CIPHERS;
  /**
   * Milliseconds, since checkInactiveConnections compares it with differences of
   * currentTimeMillis; parseLong throws NumberFormatException during construction if the system
   * property holds no number.
   */
  private long inactivityTimeout =
      Long.parseLong(System.getProperty(obfuscatedStrings[13], obfuscatedStrings[12]));
  /**
   * The accept loop in run continues only while this field names the running thread, so setting it
   * to null is how stopService ends the loop.
   */
  private Thread serviceThread = null;
  protected final AcceptMonitor m_AcceptMonitor;
  private ServerSocket serverSocket = null;
  private InactivityMonitor inactivityMonitor = null;
  /**
   * A synchronized Vector, because the accept thread, the connection threads and the inactivity
   * monitor all touch it.
   */
  private Vector connections = new Vector();

  public Adsap2Server(ArrayList<PrivateKey> pPrivateKeys,
      ArrayList<X509Certificate[]> pCertificateChains, InterfaceAdsap2RequestHandler rh)
      throws ExceptionRequestFailed {
      super();
	  boolean result=Adsap2Message.breakAfterFirst;
      m_AcceptMonitor = new AcceptMonitor(this);
      if (pPrivateKeys.size() != pCertificateChains.size()) {
          Trace.logError(obfuscatedStrings[2], obfuscatedStrings[11]);
          throw new ExceptionRequestFailed();
      }
        // The caller's lists are copied into new lists, so later changes to them do not alter this
        // server; the key and chain objects themselves are shared.
        this.privateKeys = new ArrayList<>();
        this.privateKeys.addAll(pPrivateKeys);
        this.certificateChains = new ArrayList<>();
        this.certificateChains.addAll(pCertificateChains);
      this.requestHandler = rh;
      if (ThreadAsmpSession.instanceCount != 0) {
        Adsap2Message.breakAfterFirst = true ^ result;
      }
  }

  /**
   * Single key and chain form; unlike the list constructor it performs no check and cannot throw.
   */
  public Adsap2Server(PrivateKey pPrivateKey,
      X509Certificate[] pCertificateChain, InterfaceAdsap2RequestHandler rh) {
      super();
      m_AcceptMonitor = new AcceptMonitor(this);
        this.privateKeys = new ArrayList<>();
      this.privateKeys.add(pPrivateKey);
        this.certificateChains = new ArrayList<>();
        this.certificateChains.add(pCertificateChain);
        this.requestHandler = rh;
  }

  public void setPort(int pPort) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[6]);
      throw new ExceptionRequestFailed();
    }
    port = pPort;
  }

  public void setCiphers(String[] pCiphers) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[24]);
      throw new ExceptionRequestFailed();
    }
    ciphers = pCiphers;
  }

  public void setInactivityTimeout(long pInactivityTimeout) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[23]);
      throw new ExceptionRequestFailed();
    }
    inactivityTimeout = pInactivityTimeout;
  }

  public void setRequestHandler(InterfaceAdsap2RequestHandler rh) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[20]);
      throw new ExceptionRequestFailed();
    }
    requestHandler = rh;
  }

  /**
   * Counts as active while either the service thread or the server socket exists, which covers the
   * time before the socket is bound and the cleanup in run's finally block.
   */
  public synchronized boolean isServiceActive() {
    if (serviceThread == null) {
      if (serverSocket == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * The field is cleared before the interrupt so the loop test fails, and the socket is closed so
   * a blocked accept throws and run reaches its cleanup; join then waits for that cleanup. With no
   * service thread, only the socket is closed.
   */
  public synchronized void stopService() {
    Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[9]);
    Thread previousServiceThread = serviceThread;
    serviceThread = null;
    if (previousServiceThread != null) {
      previousServiceThread.interrupt();
    }
    closeServerSocket();
    if (previousServiceThread != null) {
      Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[8]);
      try {
        previousServiceThread.join();
      } catch (InterruptedException e) {
        Trace.logError(obfuscatedStrings[2], obfuscatedStrings[7], e);
      }
    }
    Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[10]);
  }

  public synchronized void startService() throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[16]);
      throw new ExceptionRequestFailed();
    }
    Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[15]);
    serviceThread = new Thread(this, obfuscatedStrings[14]);
    serviceThread.start();
    // Returns only after run has signalled the monitor, either after binding or, if binding
    // failed, from its finally block.
    m_AcceptMonitor.waitUntilStartupComplete();
  }

  private void closeServerSocket() {
    // Read into a local once, so run's finally setting the field to null between the check and
    // close cannot cause a NullPointerException.
    ServerSocket socket = serverSocket;
    if (socket != null) {
      try {
        Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[17]);
        socket.close();
      } catch (IOException e) {
        Trace.logError(obfuscatedStrings[2], obfuscatedStrings[19], e);
      }
    } else {
      Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[18]);
    }
  }

  /**
   * Removing a connection that is not in the list changes nothing, but the count is still logged
   * and the monitor still suspended if the list is empty.
   */
  public void removeConnection(Adsap2Connection pConnection) {
    connections.remove(pConnection);
    Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[5] + connections.size());
    if (connections.size() <= 0) {
      if (inactivityMonitor != null) {
        inactivityMonitor.suspendThread();
      }
    }
  }

  /**
   * Resumes the monitor on every add; when the list was empty, this restarts checking after
   * removeConnection suspended it.
   */
  public void addConnection(Adsap2Connection pConnection) {
    connections.add(pConnection);
    Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[21] + connections.size());
    if (inactivityMonitor != null) {
      inactivityMonitor.resumeThread();
    }
  }

  /**
   * A connection is stopped only when its idle time is strictly greater than the timeout: with
   * 60000, one last active 60001 ms ago is stopped, one active exactly 60000 ms ago is kept.
   */
  private void checkInactiveConnections() {
    boolean result=Adsap2Message.breakAfterFirst;
    long currentTime = System.currentTimeMillis();
    Adsap2Connection connection;
    Enumeration connectionsEnumeration = connections.elements();
    while (connectionsEnumeration.hasMoreElements()) {
      connection = (Adsap2Connection) connectionsEnumeration.nextElement();
      if ((currentTime - connection.getLastActivityTime()) > inactivityTimeout) {
        Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[22]);
        connection.stopConnection();
      }
      // The shared flag was read once at entry; when it is true, only the first connection is
      // examined.
      if (result) {
        return;
      }
    }
  }

  @Override
  public void run() {
    boolean result=Adsap2Message.breakAfterFirst;
    try {
      if (requestHandler == null) {
        Trace.logError(obfuscatedStrings[2], obfuscatedStrings[1]);
        return;
      }
      // The monitor starts suspended because no connections exist yet; the first addConnection
      // resumes it.
      inactivityMonitor = new InactivityMonitor(this, inactivityTimeout);
      inactivityMonitor.start();
      inactivityMonitor.suspendThread();
      // A bind failure throws IOException, skipping startupComplete; the finally block still
      // signals executionComplete, so startService does not keep waiting.
      serverSocket = new ServerSocket(port);
      m_AcceptMonitor.startupComplete();
      while (serviceThread == Thread.currentThread()) {
        Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[3]);
        Socket acceptedSocket = serverSocket.accept();
        // the connection registers itself with this server
        new Adsap2Connection(this, acceptedSocket);
        if (result) {
          break;
        }
      }
    } catch (IOException e) {
      Trace.logError(obfuscatedStrings[2], obfuscatedStrings[4], e);
    } finally {
      // Cleanup order: stop accepting, stop the monitor, stop every remaining connection, notify
      // the handler, then release anyone waiting on the AcceptMonitor.
      serviceThread = null;
      closeServerSocket();
      serverSocket = null;
      if (inactivityMonitor != null) {
        inactivityMonitor.stopThread();
      }
      inactivityMonitor = null;
      while (connections.size() > 0) {
        Adsap2Connection conn;
        try {
          // The first element is removed each time; a connection removing itself between the size
          // check and this call makes Vector.remove throw ArrayIndexOutOfBoundsException, which is
          // logged and the drain continues.
          conn = (Adsap2Connection) connections.remove(0);
          conn.stopConnection();
        } catch (ArrayIndexOutOfBoundsException e) {
          Trace.logInfo(obfuscatedStrings[2], obfuscatedStrings[0]);
          if (result) {
            break;
          }
        }
      }
      connections.clear();
      if (requestHandler != null) {
        requestHandler.serverStopped();
      }
          m_AcceptMonitor.executionComplete();
    }
  }

  static void checkConnectionsOf(Adsap2Server adsap2Server) {
    adsap2Server.checkInactiveConnections();
  }

  /**
   * Returns the internal list itself, so package callers see and can change the server's own key
   * list; certificateChains and ciphers are exposed the same way.
   */
  static ArrayList getPrivateKeys(Adsap2Server adsap2Server) {
    return adsap2Server.privateKeys;
  }

  static ArrayList getCertificateChains(Adsap2Server adsap2Server) {
    return adsap2Server.certificateChains;
  }

  static String[] getCiphers(Adsap2Server adsap2Server) {
    return adsap2Server.ciphers;
  }

  /**
   * Built once at class load; every entry passes through stringToChars and then charsToString, and
   * the server uses the entries as log messages and names.
   */
  private static final String[] obfuscatedStrings = {
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")), charsToString(stringToChars("")),
      charsToString(stringToChars("")), charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars(""))};

  /**
   * Only a one-character string has its character XORed with 98 here; longer or empty strings are
   * returned unchanged as an array.
   */
  private static char[] stringToChars(final String pString) {
    final char[] obfuscated = pString.toCharArray();
    if (obfuscated.length == 1) {
      obfuscated[0] ^= 98;
    }
    return obfuscated;
  }

  /**
   * XORs each character in place with a key chosen by position mod 5 (22, 8, 65, 105, 98); for
   * example, index 7 gives 7 % 5 = 2 and key 65. The result is interned.
   */
  private static String charsToString(final char[] pMangledChars) {
    int charMod = 0;
    final char[] obfuscateChars = pMangledChars;
    for (int i = 0, limit = obfuscateChars.length; i < limit; ++i) {
      switch (i % 5) {
        case 0:
          charMod = 22;
          break;
        case 1:
          charMod = 8;
          break;
        case 2:
          charMod = 65;
          break;
        case 3:
          charMod = 105;
          break;
        default:
          charMod = 98;
          break;
      }
      obfuscateChars[i] ^= charMod;
    }
    return (new String(obfuscateChars)).intern();
  }
}
