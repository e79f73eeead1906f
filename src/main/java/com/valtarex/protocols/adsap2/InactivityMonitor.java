package com.valtarex.protocols.adsap2;

import com.valtarex.lib.util.ThreadContinuous;

/**
 * Stops the connections of an {@link Adsap2Server} that were idle longer than the timeout. The
 * server suspends it while it has no connection.
 */
class InactivityMonitor extends ThreadContinuous {

  private final Adsap2Server server;

  InactivityMonitor(Adsap2Server server, long timeout) {
    super(timeout);
    this.server = server;
    // As a daemon thread, the monitor never keeps the JVM running on its own.
    setDaemon(true);
  }

  @Override
  protected void performTask() {
    // The check itself lives in the server. This thread only triggers it.
    Adsap2Server.checkConnectionsOf(server);
  }
}
