package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/** Call-backs of an {@link Adsap2Server}: it asks them whom to trust and how to answer. */
public interface InterfaceAdsap2RequestHandler {

  /** The certificates trusted for the appliance at the given address, or null to trust any. */
  X509Certificate[] getCertificates(String applianceId);

  /** Called once when the server has stopped. */
  void serverStopped();

  /** Answers one request of the appliance at the given address. */
  Adsap2Message handleRequest(String applianceId, Adsap2Message request)
      throws ExceptionRequestFailed, ExceptionNotSupported;
}
