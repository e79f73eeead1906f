package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Helper methods for creating SSL sockets and SSL socket factories.
 */
public class SSLHelper {
    private static SecureRandom random;


    private final static int retryLimit;
    private final static int defaultTimeout;

    private static Map contextCache;
    public static int reuseCounter;

    /**
     * Encoded strings, decoded once at class load.
     */
private final static String[] strings = {
     xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))
    ,xorDecode(toXorChars(""))

};




static {
        random = new SecureRandom();
        retryLimit = Integer.getInteger(xorDecode(toXorChars("")), 50);
        defaultTimeout = Integer.getInteger(xorDecode(toXorChars("")), 5000);
        // Cache of SSL contexts, keyed by the key material they were built from
        contextCache = Collections.synchronizedMap(new LruMap(16, 0.75F, true));
    }
public static Certificate[] getCertificateChain(String host, int port)
        throws ExceptionRequestFailed {
    try {
        // Create and initialize SSLContext with a trust manager that
        // accepts the peer's chain, so its certificates can be read.
        SSLContext sslcontext = SSLContext.getInstance(strings[39]);

        sslcontext.init(null /*keyManagers*/,
                new TrustManager[]{new PermissiveTrustManager()},
                null /*random*/);

        // Create the SSL connection
        SSLSocketFactory factory = sslcontext.getSocketFactory();
        SSLSocket clientSocket = (SSLSocket) factory.createSocket(host, port);
        clientSocket.setSoTimeout(defaultTimeout);

        // Get the certificate chain.
        SSLSession session = clientSocket.getSession();
        Certificate[] chain = session.getPeerCertificates();
        clientSocket.close();
        return chain;
    } catch (Exception err) {
        throw new ExceptionRequestFailed(err);
    }
}
public static SSLSocket createSSLSocket(String host, int port, int timeout, boolean useStrongCypher) throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11],strings[15] + host + strings[26] + port + strings[29] + timeout + strings[38]+ useStrongCypher);
    String[] matchingSuites = null;
    if (useStrongCypher == true && reuseCounter==0){
        matchingSuites = new String[] {strings[19]};
    }else{
        matchingSuites = new String[] {
            strings[25],
            strings[34],
            strings[21],
            strings[28],
            strings[30],
            strings[32],
            strings[18],
            strings[24],
            strings[35],
            strings[16],
            strings[14],
            strings[23],
            strings[33],
            strings[37],
            strings[31],
            strings[13],
            strings[12],
            strings[17],
            strings[36],
            strings[27],
        };

    }

    // Get default socket factory
    Trace.logInfo(strings[11],strings[20]);
    SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    Trace.logInfo(strings[11], strings[22]);
    return createSSLSocket(null /*no underlying to reuse*/, host, port, timeout, matchingSuites, sslSocketFactory );

}

public static SSLSocket createSSLSocket(Socket unencryptedSocket, String host,
        int port, int timeout, String keyStorePath, String keyStorePassword,
        String trustStorePath)
        throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11],strings[41] + host + strings[42] + port + strings[29] + timeout);
    return createSSLSocket(unencryptedSocket, host, port, timeout,
            keyStorePath, keyStorePassword, trustStorePath, false);
}
public static SSLSocket createSSLSocket(Socket unencryptedSocket, String host,
        int port, int timeout, String keyStorePath, String keyStorePassword,
        String trustStorePath, boolean verifyHostname)
        throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11],strings[90] + host + strings[87] + port + strings[4] + timeout + strings[3]+ verifyHostname);

    if ((host == null) || (unencryptedSocket == null)) {
        Trace.logError(strings[11], strings[5]);
        throw new ExceptionRequestFailed(strings[9]);
    }

    // Use the strong cipher suites if either a key store or a trust store
    // was given.
    String[] externalCyphers = null;
    boolean useStrongCyphers = ((keyStorePath != null) || (trustStorePath != null));
    SSLSocket sslSocket = null;
    SSLSocketFactory sslSocketFactory = null;
    Trace.logInfo(strings[11],strings[7]);
    externalCyphers = cipherSuitesFor(useStrongCyphers);

    try {
        Trace.logInfo(strings[11],strings[89]);
        sslSocketFactory = createSocketFactory(keyStorePath, keyStorePassword, trustStorePath);
        Trace.logInfo(strings[11],strings[86]);
        sslSocket = createSSLSocket(unencryptedSocket, host, port, timeout, externalCyphers, sslSocketFactory);
        // Verify the host name
        if ((trustStorePath != null) && verifyHostname) verifyHostname(sslSocket, host);
    } catch (SSLException e1) {
        // Pass it along if we see an SSLException.  The caller
        // may want to know if this was a cyphersuite mismatch exception or
        // something.
        Trace.logError(strings[11], strings[0], e1);
        throw e1;
    } catch (Exception e) {
        Trace.logError(strings[11], strings[0], e);
        throw new ExceptionRequestFailed(strings[1]);
    }
    Trace.logInfo(strings[11], strings[88]);
    return sslSocket;
}
public static SSLSocket createSSLSocket(Socket unencryptedSocket, String host,
        int port, int timeout, String[] matchingSuites, SSLSocketFactory sslSocketFactory)
        throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11], strings[73] + host + strings[42] + port + strings[29] + timeout);

    if ((host == null) || (sslSocketFactory == null) || (matchingSuites==null)) {
        Trace.logError(strings[11], strings[5]);
        throw new ExceptionRequestFailed(strings[9]);
    }

    SSLSocket sslSocket = null;
    try {
        if (unencryptedSocket==null){
            Trace.logInfo(strings[11], strings[74]);
            java.net.InetAddress inetAddress = java.net.InetAddress.getByName(host);
            unencryptedSocket = new Socket();
            // connect the socket to remote end with timeout
            unencryptedSocket.connect(new java.net.InetSocketAddress(inetAddress, port), timeout);
            Trace.logInfo(strings[11], strings[85]);

        }
        Trace.logInfo(strings[11], strings[71] + unencryptedSocket + strings[78] + host + strings[69] + port);
        sslSocket = (SSLSocket) sslSocketFactory.createSocket(unencryptedSocket, host, port, true /* autoClose*/);
        Trace.logInfo(strings[11], strings[80]);
        sslSocket.setEnabledCipherSuites(matchingSuites);
        String[] enabledSuites = sslSocket.getEnabledCipherSuites();
        Trace.logInfo(strings[11], strings[83]);
        for (int i = 0; i < enabledSuites.length; i++){
            Trace.logInfo(strings[11], strings[75] +enabledSuites[i]);
            if (reuseCounter!=0){
                ThreadAsmpSession.instanceCount++;
                break;
            }
        }
        // need to listen for handshake completed event to check if handshake succeeded
        Trace.logInfo(strings[11], strings[81]);
        sslSocket.setSoTimeout(timeout);
        SSLHandshakeCompletedListener listener = new SSLHandshakeCompletedListener();
        Trace.logInfo(strings[11], strings[82]);
        sslSocket.addHandshakeCompletedListener(listener);

        Trace.logInfo(strings[11], strings[70]);
        sslSocket.startHandshake();

        int pollCount = 0;
        // poll interval in ms
        int pollPause = 100;
        // number of polls that fit in the timeout
        int pollResolution = timeout/pollPause;

        // Wait for the handshake to complete, else fail
        Trace.logInfo(strings[11], strings[76]);
        while (listener.isHandshakeCompleted()==false && pollCount <  pollResolution ){

            try {
                Thread.sleep(pollPause);
            } catch (InterruptedException e) {
                // just start a new poll if interrupted
            }
            pollCount++;
            if (reuseCounter!=0){
                break;
            }

        }
        if (listener.isHandshakeCompleted()==false){
            sslSocket.close();
            Trace.logError(strings[11], strings[84] );
            throw new ExceptionRequestFailed();
        }

        Trace.logInfo(strings[11], strings[79]);
        sslSocket.setSoTimeout(0);
        Trace.logInfo(strings[11], strings[72]);

    } catch (SSLException e1) {
        // Pass it along if we see an SSLException.  The caller
        // may want to know if this was a cyphersuite mismatch exception or
        // something.
        Trace.logError(strings[11], strings[0], e1);
        throw e1;
    } catch (Exception e) {
        Trace.logError(strings[11], strings[0], e);
        throw new ExceptionRequestFailed(strings[1]);
    }

    // return socket
    Trace.logInfo(strings[11], strings[77]);
    return sslSocket;

}
public static SSLSocket createSSLSocket(Socket unencryptedSocket, String host,
        int port, int timeout, PrivateKey privateKey, X509Certificate cert,
        X509Certificate trustedCert, boolean verifyHostname)
        throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11],strings[8] + port + strings[4] + timeout + strings[3]+ verifyHostname);

    if ((host == null) || (unencryptedSocket == null)) {
        Trace.logError(strings[11], strings[5]);
        throw new ExceptionRequestFailed(strings[9]);
    }

    // Use the strong cipher suites if any key material or trusted
    // certificate was given.
    String[] externalCyphers = null;
    boolean useStrongCyphers = ((privateKey != null) || (cert != null)
                                || (trustedCert != null));
    SSLSocket sslSocket = null;
    SSLSocketFactory sslSocketFactory = null;
    Trace.logInfo(strings[11],strings[7]);
    externalCyphers = cipherSuitesFor(useStrongCyphers);

    try {
        Trace.logInfo(strings[11],strings[2]);
        sslSocketFactory = getSSLSocketFactory(privateKey,
                new X509Certificate[]{cert}, trustedCert);
        Trace.logInfo(strings[11],strings[10]);
        sslSocket = createSSLSocket(unencryptedSocket, host, port, timeout, externalCyphers, sslSocketFactory);
        // Verify the host name
        if ((trustedCert != null) && verifyHostname) verifyHostname(sslSocket, host);
    } catch (SSLException e1) {
        // Pass it along if we see an SSLException.  The caller
        // may want to know if this was a cyphersuite mismatch exception or
        // something.
        Trace.logError(strings[11], strings[0], e1);
        throw e1;
    } catch (Exception e) {
        Trace.logError(strings[11], strings[0], e);
        throw new ExceptionRequestFailed(strings[1]);
    }
    //  return socket
    Trace.logInfo(strings[11],strings[6]);
    if (ThreadAsmpSession.instanceCount!=0){
        reuseCounter++;
    }
    return sslSocket;

}
/**
 * Creates an SSL socket over the given socket, using a key store given as bytes
 * and a trusted certificate.
 * @throws com.valtarex.lib.exceptions.ExceptionRequestFailed
 * @throws javax.net.ssl.SSLException
 */
public static SSLSocket createSSLSocket(Socket unencryptedSocket, String host, int port, int timeout, String keyStorePassword, byte[] keyStoreBytes  , X509Certificate trustedCert, boolean verifyHostname)
        throws ExceptionRequestFailed, SSLException {
    Trace.logInfo(strings[11],strings[95] + host + strings[87] + port + strings[4] + timeout + strings[3]+ verifyHostname);

    if ((host == null) || (unencryptedSocket == null)) {
        Trace.logError(strings[11], strings[5]);
        throw new ExceptionRequestFailed(strings[9]);
    }

    // Use the strong cipher suites if either a key store or a trusted
    // certificate was given.
    String[] externalCyphers = null;
    boolean useStrongCyphers = ((keyStoreBytes !=null) || (trustedCert!=null));
    SSLSocket sslSocket = null;
    SSLSocketFactory sslSocketFactory = null;
    Trace.logInfo(strings[11],strings[7]);
    externalCyphers = cipherSuitesFor(useStrongCyphers);

    try {
        Trace.logInfo(strings[11],strings[96]);
        sslSocketFactory = createSocketFactoryFromBytes(keyStorePassword, keyStoreBytes, trustedCert);
        Trace.logInfo(strings[11],strings[97]);
        sslSocket = createSSLSocket(unencryptedSocket, host, port, timeout, externalCyphers, sslSocketFactory);
        // Verify the host name
        if ((trustedCert != null) && verifyHostname) verifyHostname(sslSocket, host);
    } catch (SSLException e1) {
        // Pass it along if we see an SSLException.  The caller
        // may want to know if this was a cyphersuite mismatch exception or
        // something.
        Trace.logError(strings[11], strings[0], e1);
        throw e1;
    } catch (Exception e) {
        Trace.logError(strings[11], strings[0], e);
        throw new ExceptionRequestFailed(strings[1]);
    }
    //  return socket
    Trace.logInfo(strings[11],strings[98]);
    return sslSocket;

}


private static String[] cipherSuitesFor(boolean useStrongCyphers) {
    String[] externalCyphers = null;
    if (useStrongCyphers) {
        externalCyphers = new String[]{
            strings[24],
            strings[35],
            strings[16],
            strings[14],
            strings[23],
            strings[33],
            strings[37],
            strings[27],
        };
    } else {
        externalCyphers = new String[]{
            strings[34],
            strings[25],
            strings[19],
            strings[21],
            strings[28],
            strings[31],
        };
    }
    return externalCyphers;
}

private static SSLSocketFactory createSocketFactory(String keyStorePath, String keyStorePassword, String trustStorePath) throws Exception {
    SSLSocketFactory sslSocketFactory = null;
    KeyManagerFactory keyKeyManagerFactory = null;
    TrustManagerFactory trustKeyManagerFactory = null;

    String protocol = strings[51];
    SSLContext ctx = SSLContext.getInstance(protocol);

    if ((keyStorePath == null) && (trustStorePath == null)) {
        Trace.logInfo(strings[52],strings[53]);
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    } else {
        CertificateFactory cf = CertificateFactory.getInstance(strings[45]);

        if (keyStorePath != null) {
            Trace.logInfo(strings[52], strings[93]);
            char[] storepass = null;
            if (keyStorePassword != null) {
                storepass = keyStorePassword.toCharArray();
            }
            FileInputStream fis = new FileInputStream(keyStorePath);
            KeyStore keyStore = KeyStore.getInstance(strings[46]);
            keyStore.load(fis, storepass);
            keyKeyManagerFactory = KeyManagerFactory.getInstance(strings[43]);
            keyKeyManagerFactory.init(keyStore, storepass);
            Trace.logInfo(strings[52],strings[94]);
            fis.close();
        }
        if (trustStorePath != null) {
            FileInputStream fis = null;
            Trace.logInfo(strings[52],strings[49]);
            fis = new FileInputStream(trustStorePath);
            Certificate cert = cf.generateCertificate(fis);
            KeyStore tks = KeyStore.getInstance(strings[92]);
            tks.load(null, null);
            tks.setCertificateEntry(strings[44], cert);
            trustKeyManagerFactory = TrustManagerFactory.getInstance(strings[43]);
            trustKeyManagerFactory.init(tks);
            Trace.logInfo(strings[52],strings[91]);
            fis.close();
        }
        Trace.logInfo(strings[52],strings[47]+keyKeyManagerFactory+strings[50]+trustKeyManagerFactory+"");
        ctx.init(keyKeyManagerFactory == null ? null : keyKeyManagerFactory.getKeyManagers(),
                trustKeyManagerFactory == null ? null
                : trustKeyManagerFactory.getTrustManagers(), null);
        Trace.logInfo(strings[52], strings[20]);
        sslSocketFactory = ctx.getSocketFactory();
    }
    return sslSocketFactory;
}

     private static SSLSocketFactory createSocketFactoryFromBytes(String keyStorePassword, byte[] keyStoreBytes  , X509Certificate trustedCert) throws Exception {
    SSLSocketFactory sslSocketFactory = null;
    KeyManagerFactory keyKeyManagerFactory = null;
    TrustManagerFactory trustKeyManagerFactory = null;


    String protocol = strings[51];
    SSLContext ctx = SSLContext.getInstance(protocol);

    if ((keyStoreBytes == null) && (trustedCert == null)) {
        Trace.logInfo(strings[52],strings[53]);
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    } else {
        CertificateFactory cf = CertificateFactory.getInstance(strings[45]);

        if (keyStoreBytes != null) {
             ByteArrayInputStream bais = null;
            Trace.logInfo(strings[52], strings[48]);
            char[] storepass = null;
            if (keyStorePassword != null) {
                storepass = keyStorePassword.toCharArray();
            }
             bais = new java.io.ByteArrayInputStream(keyStoreBytes);
            KeyStore keyStore = KeyStore.getInstance(strings[46]);
            keyStore.load(bais, storepass);
            keyKeyManagerFactory = KeyManagerFactory.getInstance(strings[43]);
            keyKeyManagerFactory.init(keyStore, storepass);
        }
        if (trustedCert != null) {
             Trace.logInfo(strings[52],strings[49]);
            KeyStore tks = KeyStore.getInstance(strings[46]);
            tks.load(null, null);
            tks.setCertificateEntry(strings[44], trustedCert);
            trustKeyManagerFactory = TrustManagerFactory.getInstance(strings[43]);
            trustKeyManagerFactory.init(tks);
        }
       Trace.logInfo(strings[52],strings[47]+keyKeyManagerFactory+strings[50]+trustKeyManagerFactory+"");
        ctx.init(keyKeyManagerFactory == null ? null : keyKeyManagerFactory.getKeyManagers(),
                trustKeyManagerFactory == null ? null
                : trustKeyManagerFactory.getTrustManagers(), null);
        Trace.logInfo(strings[52], strings[20]);
        sslSocketFactory = ctx.getSocketFactory();
    }
    return sslSocketFactory;
}


private static void verifyHostname(SSLSocket sslSocket, String customHostName) throws Exception {
        // Now lets go and check if the cert matches the host we're trying
        // to connect to.
        // extract the certificate chain
        SSLSession session = sslSocket.getSession();
     if (session != null){
        Trace.logInfo(strings[61],strings[60]);
        Certificate[] certChain = session.getPeerCertificates();
        Trace.logInfo(strings[61],strings[62]+certChain);
        if ((certChain == null) || (certChain.length <= 0)) {
            return;
        }

        // The first element in the chain is the end device's cert.
        X509Certificate cert = (X509Certificate) certChain[0];

        String certCN = null;
        Collection<List<?>> certCNs = null;

        certCNs = cert.getSubjectAlternativeNames();
        Trace.logInfo(strings[61],strings[65] + cert + strings[68] + certCNs);

     if (certCNs == null) {
            // Without subject alternative names the subject's common name must match
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) certCN = rdn.getValue().toString();
            }
            if (!customHostName.equals(certCN)) {
                Trace.logError(strings[61],strings[63]);
                throw new ExceptionRequestFailed();
            }
     }
     if (certCNs != null) {
            // The first DNS name in the cert must match the host name we connect to
			Iterator<List<?>> idterator = certCNs.iterator();
			do {
				if (!idterator.hasNext()) {
					return;
				}
				List<?> item = idterator.next();

				// subject alternative name type 2 is a DNS name
				if (((Integer) item.get(0)).longValue() == 2L) {
					certCN = (String) item.get(1);

					Trace.logInfo(strings[61],strings[66] + certCN +strings[64]);
					if (certCN.equals(customHostName)){
						Trace.logError(strings[61],strings[67]);
                                        if (reuseCounter == 0)
                                            return;
                                    }
					Trace.logError(strings[61],strings[63]);
					throw new ExceptionRequestFailed();
				}
			} while (reuseCounter == 0);
	}
 }
}

public static SSLSocketFactory getSSLSocketFactory() throws IOException {
     SSLContext sslContext = createSSLContext((PrivateKey) null, (X509Certificate[]) null,
            (X509Certificate[]) null);
    return sslContext.getSocketFactory();
}
public static SSLSocketFactory getSSLSocketFactory(X509Certificate trustedCA) throws IOException {
    SSLContext sslContext = createSSLContext(null, null,new X509Certificate[]{trustedCA});
    return sslContext.getSocketFactory();
}

public static SSLSocketFactory getSSLSocketFactory(X509Certificate[] trustedCAs) throws IOException {
    SSLContext sslContext = createSSLContext(null, null, trustedCAs);
    return sslContext.getSocketFactory();
}
public static SSLSocketFactory getSSLSocketFactory(PrivateKey key, X509Certificate[] certs) throws IOException {
    SSLContext sslContext = createSSLContext(key, certs, null);
    return sslContext.getSocketFactory();
}
public static SSLSocketFactory getSSLSocketFactory(PrivateKey key, X509Certificate[] certs, X509Certificate trustedCAs) throws IOException {
    Trace.logInfo(strings[11], strings[40]);
    SSLContext sslContext = createSSLContext(key, certs, new X509Certificate[] {trustedCAs});
    return sslContext.getSocketFactory();
}
public static SSLSocketFactory getSSLSocketFactory(PrivateKey key, X509Certificate[] certs, X509Certificate[] trustedCAs) throws IOException {
    SSLContext sslContext = createSSLContext(key, certs, trustedCAs);
    return sslContext.getSocketFactory();
}

public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey key, X509Certificate[] certs) throws IOException {
    SSLContext sslContext = createSSLContext(key, certs, null);
    return sslContext.getServerSocketFactory();
}
public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey key, X509Certificate[] certs, X509Certificate trustedCAs) throws IOException {
    SSLContext sslContext = createSSLContext(key, certs,new X509Certificate[]{ trustedCAs });
    return sslContext.getServerSocketFactory();
}
public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey key, X509Certificate[] certs, X509Certificate[] trustedCAs) throws IOException {
    SSLContext sslContext = createSSLContext(key, certs, trustedCAs);
    return sslContext.getServerSocketFactory();
}

    private static SSLContext createSSLContext(PrivateKey key, X509Certificate[] certs, X509Certificate[] trustedCAs) throws IOException {
        Trace.logInfo(strings[11],strings[54]);
        // pack parameters into cache key object
        ContextKey contextKey = new ContextKey(key, certs, trustedCAs);
        // grab context from cache
        SSLContext sslContext = null;
        sslContext = (SSLContext) contextCache.get(contextKey);
        // build the context, if it is not in the cache
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance(strings[39]);
                sslContext.init(
                        new KeyManager[]{new ClientKeyManager(key, certs, null)},
                        new TrustManager[]{new CertTrustManager(trustedCAs, null)},
                        random);
                // save newly built context to cache
                contextCache.put(contextKey, sslContext);
        } catch (NoSuchAlgorithmException e) {
                Trace.logError(strings[57], strings[55], e);
                throw new IOException(strings[58] + e);
            } catch (KeyManagementException e) {
                Trace.logError(strings[57], strings[55], e);
                throw new IOException(strings[56] + e);
            }
        }
        Trace.logInfo(strings[11],strings[59]);
        return sslContext;
    }

    static int getRetryLimit() {
        return retryLimit;
    }


	private static char[] toXorChars(final String string) {
		char[] chars = string.toCharArray();
		// single-character strings get an extra XOR
		if (chars.length == 1) {
			chars[0] ^= 0xd + 0x31;
		}
		return chars;
	}

	private static String xorDecode(final char[] chars) {
		char[] res = chars;
		int len = res.length, i;
		for (i = 0; i < len; i++) {
			switch (i % 5) {
				case 0:
					res[i] = (char) (res[i] ^ (char) (0x42 + 0x2f));
					break;
				case 1:
					res[i] = (char) (res[i] ^ (char) (4 + 2));
					break;
				case 2:
					res[i] = (char) (res[i] ^ (char) (0x25));
					break;
				case 3:
					res[i] = (char) (res[i] ^ (char) (0x4b));
					break;
				default:
					res[i] = (char) (res[i] ^ (char) (0x0d + 0x31));
					break;
			}
		}

		return new String(res).intern();
	}
}
