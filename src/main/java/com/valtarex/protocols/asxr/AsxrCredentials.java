package com.valtarex.protocols.asxr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Credentials for an ASXR service, including the IP address or name of the server and the client key
 * and certificate chain to use for authentication.
 */
public class AsxrCredentials
{
    private String host;
    private PrivateKey clientKey;
    private X509Certificate[] clientCertificateChain;
    private X509Certificate[] trustedCertificates;

    
    /**
     * Constructor.
     * @param host the IP address or name of the ASXR server.
     * @param clientKey the client private key to use for authentication when connecting to the
     * ASXR service.
     * @param clientCertificateChain the client certificate chain to use for authentication when
     * connecting to the ASXR service.
     * @param trustedCertificates the certificates trusted for SSL login to the device. When a connection is
     * made to the server, its certificate will be checked against this list.
     */
    public AsxrCredentials(
            String host,
            PrivateKey clientKey,
            X509Certificate[] clientCertificateChain,
            X509Certificate[] trustedCertificates
            )
    {
        this.host = host;
        this.clientKey = clientKey;
        this.clientCertificateChain = clientCertificateChain;
        this.trustedCertificates = trustedCertificates;
    }

    
    /**
     * Indicates whether some other object is "equal to" this one.
     * 
     * @param obj the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof AsxrCredentials))
            return false;

        AsxrCredentials credentials = (AsxrCredentials)obj;
        
        return ((credentials.host == null) ? (host == null) : (host != null && host.equals(credentials.host))) &&
               Arrays.equals(clientCertificateChain, credentials.clientCertificateChain) &&
               Arrays.equals(trustedCertificates, credentials.trustedCertificates) &&
               ((credentials.clientKey == null) ? (clientKey == null) : (clientKey != null && clientKey.equals(credentials.clientKey)));
    }
    
    
    /**
     * Returns a hash code for this AsxrCredentials.
     * 
     * @return a hash code value for this object.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hashValue = 0x43298073;
        
        if(host != null)
            hashValue ^= host.hashCode();
        
        if(clientKey != null)
            hashValue ^= clientKey.hashCode();
        
        if(clientCertificateChain != null)
        {
            for(int i = 0; i < clientCertificateChain.length; i ++)
            {
                if(clientCertificateChain[i] != null)
                    hashValue ^= clientCertificateChain[i].hashCode();
            }
        }
        
        if(trustedCertificates != null)
        {
            for(int i = 0; i < trustedCertificates.length; i ++)
            {
                if(trustedCertificates[i] != null)
                    hashValue ^= trustedCertificates[i].hashCode();
            }
        }
        
        return hashValue;
    }
        
        
    /**
     * Gets the target host. 
     * @return the IP address or name of the ASXR service.
     */
    public String getHost()
    {
        return host;
    }
    
    
    /**
     * Gets the client private key.
     * @return the client private key to use when connecting to the ASXR service. 
     */
    public PrivateKey getClientKey()
    {
        return clientKey;
    }
    
    
    /**
     * Gets the certificate chain for the client private key.
     * @return the client certificate chain to use when connecting to the ASXR service. 
     */
    public X509Certificate[] getClientCertificateChain()
    {
        return clientCertificateChain;
    }


    /**
     * Gets the the certificates trusted for SSL login to the device.
     * @return the trusted certificate chain. 
     */
    public X509Certificate[] getTrustedCertificates()
    {
        return trustedCertificates;
    }

    
}
