package com.valtarex.plugin.common.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The certificate and private key the DSView server presents to one appliance.
 */
public class CertificatesAndKey
{
    private X509Certificate dsviewCert;
    private PrivateKey dsviewKey;

    /**
     * Either value may be null; loadDSViewCertificateAndKey builds a pair with a null key when no
     * key is found.
     */
    public CertificatesAndKey(X509Certificate dsviewCert, PrivateKey dsviewKey)
    {
        this.dsviewCert = dsviewCert;
        this.dsviewKey = dsviewKey;
    }

    public X509Certificate getDSViewCert()
    {
        return dsviewCert;
    }

    public PrivateKey getDSViewKey()
    {
        return dsviewKey;
    }
}
