package com.valtarex.protocols.asxr;

import com.valtarex.protocols.socket.SSLHelper;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.axis.MessageContext;
import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.transport.http.HTTPSender;
import org.apache.axis.transport.http.SocketHolder;

/**
 * The Axis transport of the ASXR services: HTTP over TLS, authenticated with the client key and
 * certificate chain of the credentials and trusting the credentials' trusted certificates.
 */
public class AsxrTransportSender extends HTTPSender
{
    private AsxrCredentials credentials;

    public AsxrTransportSender(AsxrCredentials credentials)
    {
        this.credentials = credentials;
    }

    @Override
    protected void getSocket(SocketHolder sockHolder, MessageContext msgContext, String protocol,
            String host, int port, int timeout, StringBuffer otherHeaders, BooleanHolder useFullURL)
            throws Exception
    {
        // A new socket factory is built for every socket from the client key, the certificate
        // chain and the trusted certificates.
        Socket socket = SSLHelper.getSSLSocketFactory(credentials.getClientKey(),
                credentials.getClientCertificateChain(), credentials.getTrustedCertificates())
                .createSocket();
        // The socket is created unconnected so a connect timeout can be applied. Socket.connect
        // treats 0 as no limit, so a non-positive timeout waits indefinitely.
        socket.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout : 0);
        sockHolder.setSocket(socket);
    }
}
