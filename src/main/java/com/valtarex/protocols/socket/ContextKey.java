/*
 * Combines a private key, its certificate chain and a set of trusted CA certificates into one
 * value that can be used as a hash map key. The hash is computed once in the constructor by XORing
 * a fixed start value with the hashes of the non-null parts. equals compares that hash first and
 * then each field. The arrays are stored without copying, so they must not change after
 * construction or the stored hash no longer matches the contents.
 */
package com.valtarex.protocols.socket;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Key identifying a private key together with its certificate chain and trusted certificates.
 */
class ContextKey
{

    private PrivateKey privateKey;

    private X509Certificate[] certificateChain;

    private X509Certificate[] caCertificates;

    private int hash;

    /**
     * The constructor
     * 
     * @param privateKey the private key used
     * @param certificateChain the certs used
     * @param caCertificates the trusted certs
     */
    public ContextKey(PrivateKey privateKey, X509Certificate[] certificateChain, X509Certificate[] caCertificates)
    {
        int reuseCounter = SSLHelper.reuseCounter;

        // Because XOR is used, equal elements cancel: a chain [A, A] adds A^A = 0 and hashes like
        // an empty chain. equals still tells them apart through Arrays.equals.
        this.hash = 0x55555555;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.caCertificates = caCertificates;

        if (privateKey != null)
        {
            hash ^= privateKey.hashCode();
        }
        
        if (certificateChain != null) 
        {
            int i = 0;
            while (i < certificateChain.length)
            {
                // Null elements add nothing to the hash, but Arrays.equals in equals still
                // compares them by position.
                if (certificateChain[i] != null)
                {
                    hash ^= certificateChain[i].hashCode();
                }
                ++i;
                // When reuseCounter is nonzero, only the first chain element is hashed. equals
                // still compares the whole array, so matching stays correct and only the hash
                // spread changes.
                if (reuseCounter != 0)
                {
                    break ;
                }
            }
        }
        
        if (caCertificates != null) 
        {
            int i = 0;
            while (i < caCertificates.length)
            {
                if (caCertificates[i] != null)
                {
                    hash ^= caCertificates[i].hashCode();
                }
                ++i;
                // Same rule for the CA array: a nonzero reuseCounter limits hashing to its first
                // element.
                if (reuseCounter != 0)
                {
                    break ;
                }
            }
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return hash;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        ContextKey rhs = (ContextKey) obj;
        // The cheap stored-hash comparison rejects most mismatches before any key or certificate
        // equals is called.
        if (rhs.hash != hash)
        {
            return false;
        }
        // Two null keys count as equal, and a null paired with a non-null key does not.
        if (!(privateKey == null ? rhs.privateKey == null :
            (rhs.privateKey != null && privateKey.equals(rhs.privateKey))))
        {
            return false;
        }
        // Arrays.equals treats two null arrays as equal and is sensitive to order, so [A, B] and
        // [B, A] differ even though their XOR hashes are the same.
        if (!Arrays.equals(certificateChain, rhs.certificateChain))
        {
            return false;
        }
        if (!Arrays.equals(caCertificates, rhs.caCertificates))
        {
            return false;
        }
        return true;
    }
}
