/*
 * Supplies one fixed private key and certificate chain to a TLS engine, whatever alias, key type,
 * issuer list or socket the engine passes. Every alias query returns the same static alias, and
 * both getters ignore their alias argument, so any name the engine sends back yields the same key
 * material. The alias is built once at class load by the character helpers at the end of the
 * class. The LruMap taken by the package-level constructor is not stored.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * X509KeyManager that always returns the private key and cert chain used to create this object.
 */
class ClientKeyManager implements X509KeyManager {
    /**
     * Computed once when the class loads and shared by all instances. The four alias methods
     * return it unchanged.
     */
    private static final String alias = fromXorChars(toXorChars("")); //$NON-NLS-1$

    /**
     * Kept as given by the constructor, with no copy. A null here is turned into an empty array by
     * getCertificateChain.
     */
    private X509Certificate[] certificateChain;

    /**
     * Returned as is, so a null passed to the constructor reaches the TLS engine as null.
     */
    private PrivateKey privateKey;

    /**
     * Constructs a client key manager
     * 
     * @param privateKey the private key to return
     * @param certificateChain the certificate chain to return
     */
    private ClientKeyManager(PrivateKey privateKey, X509Certificate[] certificateChain) {
        // Neither argument is checked or copied, so the caller must not change the chain array
        // afterwards.
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    // package-level constructor; the last argument is not used
    ClientKeyManager(PrivateKey privateKey, X509Certificate[] certificateChain, LruMap unused) {
        // Delegates to the private constructor, and the LruMap argument is ignored.
        this(privateKey, certificateChain);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    @Override
    public X509Certificate[] getCertificateChain(String aliasName) {
        // A null chain becomes a new empty array on each call, so callers never see null from this
        // method.
        if (certificateChain == null) {
            X509Certificate[] result = new X509Certificate[0];
            return result;
        }
        return certificateChain;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
     */
    @Override
    public PrivateKey getPrivateKey(String aliasName) {
        // The alias is ignored, so any name, including one the engine did not get from this class,
        // returns the same key.
        return privateKey;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[],
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Key types, issuers and socket are all ignored, so the same alias is chosen for every
        // handshake.
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String,
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // The server side gets the same alias as the client side, so one instance can act for
        // either role.
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // A new one-element array is built on each call, so a caller changing it does not affect
        // later results.
        return new String[] { alias };
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    /**
     * Only a one-character string is transformed, and other lengths come back unchanged as a char
     * array.
     */
    private static char[] toXorChars(String str)
    {
        char[] strArray = str.toCharArray();
        if(strArray.length == 1)
        {
            strArray[0] = (char) (0x15 ^ strArray[0]);
        }
        else
        {
            return strArray;
        }
        return strArray;
    }

    /**
     * Each character is XORed with one of five constants picked by index modulo 5, so index 5 uses
     * the first constant again. The array is changed in place and the resulting String is
     * interned.
     */
    private static String fromXorChars(char[] strArray)
    {
        int max = strArray.length;
        String retValue;
        for (int i = 0; i < max; i++)
        {
            switch (i % 5)
            {
                case 0:  strArray[i] = (char) (0x3C ^ strArray[i]);
                         break;
                        
                case 1:  strArray[i] = (char) (0x38 ^ strArray[i]);
                         break;
                        
                case 2:  strArray[i] = (char) (0x0B ^ strArray[i]);
                         break;
                        
                case 3:  strArray[i] = (char) (0x1F ^ strArray[i]);
                         break;
                        
                default:  strArray[i] = (char) (0x15 ^ strArray[i]);
                         break;
            }
        }
        retValue = new String(strArray);
        return retValue.intern();
    }

}
