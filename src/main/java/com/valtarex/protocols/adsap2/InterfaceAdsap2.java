package com.valtarex.protocols.adsap2;

import javax.net.ssl.SSLSocketFactory;

/** What the ADSAP2 client, server and messages share. */
public interface InterfaceAdsap2 {

  /** The cipher suites of ADSAP2 sessions: those the Java runtime enables by default. */
  String[] ADSAP2_CIPHERS =
      ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
}
