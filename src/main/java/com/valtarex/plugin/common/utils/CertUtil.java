package com.valtarex.plugin.common.utils;

import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Key size of a unit's certificate.
 */
public class CertUtil
{
    /**
     * @return the RSA key length of AvctUnitCertificate, else AvctCertificateKeySize, else 1024
     */
    public static int getCertificateKeySize(Map unit)
    {
        X509Certificate cert = (X509Certificate) unit.get("AvctUnitCertificate");
        if (cert != null && cert.getPublicKey() instanceof RSAPublicKey) {
            // The modulus bit length, e.g. 2048 for a 2048-bit key. A key that is not RSA falls
            // through to the recorded size.
            return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
        }
        Integer size = (Integer) unit.get("AvctCertificateKeySize");
        // 1024 when the unit records neither a certificate nor a size.
        return size != null ? size.intValue() : 1024;
    }
}
