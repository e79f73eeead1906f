package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** Key of the {@link Adsap2ConnectionPool}: the appliance address and the key material of the session. */
public class Adsap2Key {

  /**
   * The arrays are stored as given, not copied. Changing one after the key is in the pool changes
   * its hash.
   */
  private final String address;
  private final PrivateKey privateKey;
  private final X509Certificate[] clientCertificateChain;
  private final X509Certificate[] trustedCertificateChain;

  public Adsap2Key(String address, PrivateKey privateKey,
      X509Certificate[] clientCertificateChain, X509Certificate[] trustedCertificateChain) {
    this.address = address;
    this.privateKey = privateKey;
    this.clientCertificateChain = clientCertificateChain;
    this.trustedCertificateChain = trustedCertificateChain;
  }

  public String getAddress() {
    return address;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public X509Certificate[] getClientCertificateChain() {
    return clientCertificateChain;
  }

  public X509Certificate[] getTrustedCertificateChain() {
    return trustedCertificateChain;
  }

  /**
   * Keys match only when the addresses, the private keys and both chains are equal element by
   * element. Arrays.equals treats two null chains as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Adsap2Key)) {
      return false;
    }
    Adsap2Key key = (Adsap2Key) obj;
    return (address == null ? key.address == null : address.equals(key.address))
        && (privateKey == null ? key.privateKey == null : privateKey.equals(key.privateKey))
        && Arrays.equals(clientCertificateChain, key.clientCertificateChain)
        && Arrays.equals(trustedCertificateChain, key.trustedCertificateChain);
  }

  /**
   * Built from the same four parts as equals, so equal keys hash alike.
   */
  @Override
  public int hashCode() {
    return (address == null ? 0 : address.hashCode())
        ^ (privateKey == null ? 0 : privateKey.hashCode())
        ^ Arrays.hashCode(clientCertificateChain) ^ Arrays.hashCode(trustedCertificateChain);
  }
}
