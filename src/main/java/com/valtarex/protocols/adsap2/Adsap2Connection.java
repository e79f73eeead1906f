package com.valtarex.protocols.adsap2;

import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

/**
 * One appliance connection of an {@link Adsap2Server}. The accepted socket becomes the server side
 * of a TLS session that asks for the appliance's certificate; then each request is answered by
 * the server's request handler until the appliance closes, a request fails or the connection is
 * stopped. The connection registers itself with the server and runs in its own thread.
 */
class Adsap2Connection extends Thread {

  private final Adsap2Server server;
  private final Socket socket;
  private SSLSocket sslSocket = null;
  /**
   * Starts at construction time so a new connection does not look idle. It is refreshed after each
   * handled request and read through getLastActivityTime.
   */
  private volatile long lastActivityTime = System.currentTimeMillis();
  private volatile boolean stopped = false;

  Adsap2Connection(Adsap2Server server, Socket socket) {
    this.server = server;
    this.socket = socket;
    setDaemon(true);
    // Registered before the thread starts, so the server knows the connection even if run ends at
    // once. The finally block in run removes it.
    server.addConnection(this);
    start();
  }

  long getLastActivityTime() {
    return lastActivityTime;
  }

  /**
   * May be called from another thread. Closing the sockets makes a blocked read in run throw,
   * which ends the loop.
   */
  void stopConnection() {
    stopped = true;
    try {
      if (sslSocket != null) {
        sslSocket.close();
      }
      socket.close();
    } catch (IOException e) {
      // closed already
    }
  }

  @Override
  public void run() {
    try {
      String clientAddress = socket.getInetAddress().getHostAddress();
      // the server side of the session uses the server's first key and chain
      PrivateKey key = (PrivateKey) Adsap2Server.getPrivateKeys(server).get(0);
      X509Certificate[] chain = (X509Certificate[]) Adsap2Server.getCertificateChains(server).get(0);
      X509Certificate[] trusted = server.requestHandler.getCertificates(clientAddress);
      // The true argument makes closing sslSocket also close the accepted socket.
      sslSocket = (SSLSocket) SSLHelper.getSSLSocketFactory(key, chain, trusted)
          .createSocket(socket, clientAddress, socket.getPort(), true);
      sslSocket.setUseClientMode(false);
      sslSocket.setNeedClientAuth(true);
      sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
      Adsap2Session session = new Adsap2Session(sslSocket);
      session.startSession();
      while (!stopped) {
        session.processRequest(server.requestHandler);
        lastActivityTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      // the appliance closed, a request failed or the connection was stopped
    } finally {
      stopConnection();
      server.removeConnection(this);
    }
  }
}
