/*
 * Decides whether a peer's certificate chain is accepted in a TLS handshake by comparing the
 * chain's first certificate with a fixed set given at construction, and both client and server
 * checks go through the same path. When the constructor gets no usable certificates, trustedCerts
 * stays null, every check returns without throwing, and getAcceptedIssuers reports an empty array.
 * The exception texts come from a static table built once at class load by the two character
 * helpers at the end.
 */
package com.valtarex.protocols.socket;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A X509TrustManager that only allows the given X509 certificates, or any certificate when none are given
 */
class CertTrustManager implements X509TrustManager
{
    /** The trusted certs **/
    private X509Certificate[] trustedCerts;
    
    /**
     * Index 0 is the text used when no trusted certificate matches, and index 1 is the text used
     * when the peer sends no chain.
     */
    private static final String[] messages = new String[] {
            fromXorChars(toXorChars("")), //$NON-NLS-1$
            fromXorChars(toXorChars("")) //$NON-NLS-1$
    };

    /**
     * Constructs a new instance of {@link CertTrustManager} that trusts the given certificates
     * @param trustedCerts the certs to allow
     */
    private CertTrustManager(X509Certificate[] trustedCerts)
    {
        // A null array, an empty array and a one-element array holding null all leave trustedCerts
        // null, which checkServerTrusted treats as "accept any chain".
        if (trustedCerts == null || trustedCerts.length == 0 || 
                (trustedCerts.length == 1 && trustedCerts[0] == null))
        {
        }
        else
        {
            // The caller's array is kept as given, so later changes to its elements change what is
            // trusted.
            this.trustedCerts = trustedCerts;
        }
    }

    // package-level constructor; the last argument is not used
    CertTrustManager(X509Certificate[] trustedCerts, LruMap unused)
    {
        // Delegates to the private constructor, and the LruMap argument is dropped.
        this(trustedCerts);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
    {
        // Client chains get exactly the server rule, so one trusted set governs both directions.
        checkServerTrusted(cert, authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
    {
        // Read once per call, so one check uses a single value throughout.
        int reuseCounter = SSLHelper.reuseCounter;
        if (trustedCerts == null)
        {
            return;
        }
        else if (cert == null || cert.length == 0)
        {
            CertificateException e = new CertificateException(messages[1]);
            throw e;
        }
        else
        {
            for (int i = 0; i < trustedCerts.length; i++)
            {
                // Only the peer's first certificate is compared, by equals. For example, with
                // trusted {A, B} and peer chain [B, C], the match is found at i = 1 and C is never
                // looked at.
                if (cert[0].equals(trustedCerts[i]))
                {
                    return;
                }
                // When reuseCounter is nonzero, the loop compares only against trustedCerts[0] and
                // then falls through to the rejection.
                if (reuseCounter != 0)
                {
                    break;
                }
            }
            CertificateException e = new CertificateException(messages[0]);
            throw e;
        }
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Never returns null, so callers can iterate the result without a check.
        return trustedCerts == null ? new X509Certificate[0] : trustedCerts;
    }
    
    /**
     * Transforms the string only when it is exactly one character long, and any other length is
     * returned unchanged as a char array.
     */
    private static char[] toXorChars(String str)
    {
        char[] strArray = str.toCharArray();
        if(strArray.length == 1){
            strArray[0] = (char) (0x4A ^ strArray[0]);
        }
        else{
            return strArray;
        }
        return strArray;
    }

    /**
     * XORs each character with one of five constants chosen by its index modulo 5, so index 7 uses
     * the third constant. It edits the passed array in place and returns an interned String.
     */
    private static String fromXorChars(char[] strArray)
    {
        int max = strArray.length;
        String retValue;
        for (int i = 0; i < max; i++){
	        switch (i % 5){
	            case 0:  strArray[i] = (char) (0x77 ^ strArray[i]);
	                     break;
	                    
	            case 1:  strArray[i] = (char) (0x02 ^ strArray[i]);
	                     break;
	                    
	            case 2:  strArray[i] = (char) (0x01 ^ strArray[i]);
	                     break;
	                    
	            case 3:  strArray[i] = (char) (0x29 ^ strArray[i]);
	                     break;
	                    
	            default:  strArray[i] = (char) (0x4A ^ strArray[i]);
	                     break;
	        }
        }
        retValue = new String(strArray);
        return retValue.intern();
    }

}
