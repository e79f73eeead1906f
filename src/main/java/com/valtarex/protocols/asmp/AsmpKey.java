package com.valtarex.protocols.asmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The key of a pooled ASMP session: the appliance address and either a user name and
 * password or a client key with its certificate and the trusted appliance certificate.
 */
public class AsmpKey
{
    private final String address;

    private final String username;

    private final String password;

    private final PrivateKey privateKey;

    private final X509Certificate clientCertificate;

    private final X509Certificate trustedCertificate;

    public AsmpKey(String address, String username, String password)
    {
        this(address, username, password, null, null, null);
    }

    public AsmpKey(String address, PrivateKey privateKey, X509Certificate clientCertificate,
                   X509Certificate trustedCertificate)
    {
        this(address, null, null, privateKey, clientCertificate, trustedCertificate);
    }

    private AsmpKey(String address, String username, String password, PrivateKey privateKey,
                    X509Certificate clientCertificate, X509Certificate trustedCertificate)
    {
        this.address = address;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Decided by the private key alone; the certificates are not checked.
     */
    public boolean isCertificateBased()
    {
        return privateKey != null;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public X509Certificate getClientCertificate()
    {
        return clientCertificate;
    }

    public X509Certificate getTrustedCertificate()
    {
        return trustedCertificate;
    }

    /**
     * Compares all six fields. Two keys for one address with different credentials are therefore
     * distinct pool keys and get separate sessions.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof AsmpKey))
            return false;
        AsmpKey key = (AsmpKey) other;
        return same(address, key.address) && same(username, key.username)
            && same(password, key.password) && same(privateKey, key.privateKey)
            && same(clientCertificate, key.clientCertificate)
            && same(trustedCertificate, key.trustedCertificate);
    }

    /**
     * Hashes on the address only, which is consistent with equals because equal keys share the
     * address. Keys differing only in credentials share a bucket.
     */
    public int hashCode()
    {
        return address == null ? 0 : address.hashCode();
    }

    private static boolean same(Object a, Object b)
    {
        // Null-safe equality; two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
