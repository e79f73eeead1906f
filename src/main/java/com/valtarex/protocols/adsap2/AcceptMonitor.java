package com.valtarex.protocols.adsap2;

/**
 * Lets {@link Adsap2Server#startService()} wait until its service thread listens, or has ended
 * without listening. Each run of the service thread signals once.
 */
class AcceptMonitor {

  private int signalledRuns = 0;
  private int waitedRuns = 0;
  private boolean signalled = false;

  AcceptMonitor(Adsap2Server server) {
  }

  /**
   * Blocks until the service thread has signalled for as many runs as have been waited on. An
   * interrupt ends the wait early and keeps the interrupt flag set.
   */
  synchronized void waitUntilStartupComplete() {
    // Signals are counted, so a run that signalled before this call still releases it.
    waitedRuns++;
    try {
      while (signalledRuns < waitedRuns) {
        wait();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The server socket is bound. */
  synchronized void startupComplete() {
    signal();
  }

  /** The service thread ends. */
  synchronized void executionComplete() {
    signal();
    // Re-arms for the next run. If startupComplete already signalled in this run, the signal above
    // did nothing.
    signalled = false;
  }

  private void signal() {
    if (!signalled) {
      signalled = true;
      signalledRuns++;
      notifyAll();
    }
  }
}
