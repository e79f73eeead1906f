package com.valtarex.plugin.common.ssl;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.Map;

/**
 * provides the dsview certificates and key for an appliance.
 */

public interface CertificateAndKeyProvider 
{
    /**
     * Used to look up the certificate and private key for one appliance map.
     */
    CertificatesAndKey getCertificatesAndKey(Map applianceMap)
        throws DSViewException;
}
