package com.valtarex.protocols.socket;

/**
 * A trust manager that accepts every peer: a {@link CertTrustManager} given no certificates.
 * It is used only to read the certificate chain a peer presents (SSLHelper.getCertificateChain),
 * never to trust a session.
 */
class PermissiveTrustManager extends CertTrustManager
{
    PermissiveTrustManager()
    {
        // A null array leaves no trusted certificates, so every chain passes.
        super(null, null);
    }
}
