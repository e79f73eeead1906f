package com.valtarex.plugin.common.ssl;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets to the appliances. The DSView certificate and key presented to an appliance come
 * from the communication's CertificateAndKeyProvider, chosen by the appliance map that the
 * exchange hands over under "dsview.param"; without one, or without an oid in it (a unit not yet
 * enrolled), the map holds only the address (oid 0, the shared certificate). Appliance
 * certificates are self-signed and are accepted as they are.
 */
public class DSViewSecureProtocolSocketFactory implements SecureProtocolSocketFactory
{
    private static final char[] KEY_PASSWORD = "dsview".toCharArray();

    /**
     * the host parameters of the exchange running on this thread; the connection parameters that
     * httpclient hands to createSocket do not carry them
     */
    private static final ThreadLocal<HttpParams> exchangeParams = new ThreadLocal<HttpParams>();

    public DSViewSecureProtocolSocketFactory()
    {
    }

    /**
     * Call on the thread that opens the connection, before it opens it. The value stays on the
     * thread until replaced, so createSocket checks the address before using it.
     */
    static void setHostParams(HttpParams params)
    {
        exchangeParams.set(params);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException
    {
        // A plain connect comes first so the connection timeout applies; TLS is then layered over
        // the connected socket.
        Socket socket = new Socket();
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, localPort));
        }
        // A timeout of 0 makes Socket.connect wait without limit.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        socket.connect(new InetSocketAddress(host, port), timeout);
        HttpParams hostParams = exchangeParams.get();
        Map appliance = (Map) (hostParams == null ? null : hostParams.getParameter("dsview.param"));
        // A map left by another exchange on this thread, or one for another host or without an
        // oid, is ignored; oid 0 selects the shared certificate.
        if (appliance == null || !host.equals(appliance.get("AvctAddress")) || appliance.get("AvctOid") == null) {
            appliance = new HashMap();
            appliance.put("AvctAddress", host);
            appliance.put("AvctOid", new Long(0));
        }
        // autoClose true: closing the TLS socket also closes the plain one underneath.
        return getSocketFactory(appliance).createSocket(socket, host, port, true);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException
    {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return createSocket(host, port, null, 0, null);
    }

    /**
     * No exchange map reaches this path, so the shared certificate is always presented here.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException
    {
        Map appliance = new HashMap();
        appliance.put("AvctAddress", host);
        appliance.put("AvctOid", new Long(0));
        return getSocketFactory(appliance).createSocket(socket, host, port, autoClose);
    }

    /**
     * A new SSLContext is built for every connection because the key presented depends on the
     * appliance.
     */
    private SSLSocketFactory getSocketFactory(Map appliance) throws IOException
    {
        ApplianceCommunication comm = (ApplianceCommunication) ApplianceCommunicationFactory.getInstance();
        try {
            CertificatesAndKey cnk = comm.getCertAndKeyProvider().getCertificatesAndKey(appliance);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty keystore; setKeyEntry fails on a keystore that was
            // never loaded.
            keys.load(null, null);
            keys.setKeyEntry("dsview", cnk.getDSViewKey(), KEY_PASSWORD, new Certificate[] {cnk.getDSViewCert()});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // This must be the password the entry was stored under, or the key cannot be
            // recovered.
            kmf.init(keys, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[] {new AcceptingTrustManager()}, null);
            return context.getSocketFactory();
        } catch (DSViewException ex) {
            throw new IOException("no DSView certificate for appliance " + appliance.get("AvctAddress"), ex);
        } catch (GeneralSecurityException ex) {
            throw new IOException("cannot set up TLS for appliance " + appliance.get("AvctAddress"), ex);
        }
    }

    private static class AcceptingTrustManager implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
