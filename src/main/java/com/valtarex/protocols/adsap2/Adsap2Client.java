/*
 * Adsap2Client manages one client-authenticated SSL session to a server and sends request/reply
 * messages over it. Connection settings are fixed through setters that refuse changes while a
 * session is active. establishSession marks the session active first, builds an SSL socket through
 * SSLHelper and wraps it in an Adsap2Session. Each public request method builds a request object
 * and passes it to sendRequest. On an I/O failure sendRequest tears the session down and rebuilds
 * it, up to maxRetries times. Log messages and property names come from a table of strings built
 * at class initialization by decodeString.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The active flag guards configuration: setters fail while it is true, and establishSession only
 * proceeds if it can move it from false to true.
 */
public class Adsap2Client implements InterfaceAdsap2
{
    private InetAddress serverAddress = null;
    /**
     * Default port; setServerPort can replace it while no session is active.
     */
    private int serverPort = 3871;
    /**
     * Defaults to ADSAP2_CIPHERS inherited from InterfaceAdsap2.
     */
    private String[] ciphers = ADSAP2_CIPHERS;
    private PrivateKey privateKey = null;
    private X509Certificate[] clientCertificates = null;
    private X509Certificate[] trustedCertificates = null;
    /**
     * Read from a system property when each instance is created; Integer.parseInt throws
     * NumberFormatException if the property holds non-numeric text.
     */
    private int timeout = Integer.parseInt( System.getProperty(
            encodedStrings[26], encodedStrings[24] ) );
    /**
     * Assigned in the static block further down, which runs after encodedStrings is built because
     * static initializers run in textual order.
     */
    private static final int maxRetries;
    private boolean sessionActive = false;
    private SSLSocket socket = null;
    private Adsap2Session session = null;

    public Adsap2Client( InetAddress address, PrivateKey privateKey,
            X509Certificate[] clientCertificates,
            X509Certificate[] trustedCertificates )
    {
        // The key and client certificates are stored directly, while address and trusted
        // certificates go through their setters; on a new instance no session is active, so those
        // setters' guard passes.
        this.privateKey = privateKey;
        this.clientCertificates = clientCertificates;
        try {
            setServerAddress( address );
            setTrustedCertificates( trustedCertificates );
        } catch( ExceptionRequestFailed e ) {
            // A setter failure is only logged, so the constructor never throws
            // ExceptionRequestFailed.
            Trace.logError( encodedStrings[0], encodedStrings[25], e );
        }
    }

    public synchronized boolean isSessionActive()
    {
        return sessionActive;
    }

    private synchronized boolean updateSessionState( boolean newStatus )
    {
        // Setting true is a check-and-set under this object's monitor, so two threads calling
        // establishSession cannot both see false and both start a session.
        if( newStatus ) { // if we are setting it to true
            if( isSessionActive() ) {
                // if it is already true, do not overwrite
                Trace.logError( encodedStrings[0], encodedStrings[18] );
                // Returning false makes establishSession log and throw without touching the
                // existing socket or session.
                return false;
            } else {
                sessionActive = true;
                if( !Adsap2Message.breakAfterFirst ) {
                    return true;
                }
            }
        }
        // Make changes, set always to false
        sessionActive = false;
        // set can always be called on false, so always return true
        return true;
    }

    public synchronized void setServerAddress( InetAddress serverAddress )
            throws ExceptionRequestFailed
    {
        // can't change at this time
        if( isSessionActive() ) {
            Trace.logError( encodedStrings[0], encodedStrings[1] );
            throw new ExceptionRequestFailed();
        }
        this.serverAddress = serverAddress;
    }

    public synchronized void setTrustedCertificates(
            X509Certificate[] trustedCertificates )
            throws ExceptionRequestFailed
    {
        // can't change at this time
        if( isSessionActive() ) {
            Trace.logError( encodedStrings[0], encodedStrings[21] );
            throw new ExceptionRequestFailed();
        }
        // May stay null; establishSession does not require trusted certificates and passes
        // whatever is stored to SSLHelper.
        this.trustedCertificates = trustedCertificates;
    }

    public synchronized void setServerPort( int serverPort )
            throws ExceptionRequestFailed
    {
        // can't change at this time
        if( isSessionActive() ) {
            Trace.logError( encodedStrings[0], encodedStrings[17] );
            throw new ExceptionRequestFailed();
        }
        this.serverPort = serverPort;
    }

    public synchronized void setTimeout( int timeout )
            throws ExceptionRequestFailed
    {
        // can't change at this time
        if( isSessionActive() ) {
            Trace.logError( encodedStrings[0], encodedStrings[16] );
            throw new ExceptionRequestFailed();
        }
        // Applied both when creating the socket and as the read timeout via setSoTimeout on the
        // next establishSession.
        this.timeout = timeout;
    }

    public synchronized void setCiphers( String[] ciphers )
            throws ExceptionRequestFailed
    {
        // can't change at this time
        if( isSessionActive() ) {
            Trace.logError( encodedStrings[0], encodedStrings[23] );
            throw new ExceptionRequestFailed();
        }
        // The array reference is stored as given, so later changes to the caller's array are seen
        // on the next establishSession.
        this.ciphers = ciphers;
    }

    // method that actually creates the SSL session
    public void establishSession() throws ExceptionRequestFailed, IOException
    {
        // Not synchronized as a whole; only the state flip in updateSessionState is atomic, so the
        // flag is set before any slow network work starts.
        SSLSocketFactory factory;
        // first, update the state of the session
        if( !updateSessionState( true ) ) {
            Trace.logError( encodedStrings[0], encodedStrings[3] );
            throw new ExceptionRequestFailed();
        }
        // Checked after the flag is set, so the flag must be cleared again before throwing, or
        // every setter and later establishSession would keep failing.
        if( serverAddress == null || privateKey == null
                || clientCertificates == null ) {
            Trace.logError( encodedStrings[0], encodedStrings[5] );
            updateSessionState( false );
            throw new ExceptionRequestFailed();
        }
        try {
            Trace.logInfo( encodedStrings[0], encodedStrings[4] );
            factory = SSLHelper.getSSLSocketFactory( privateKey,
                    clientCertificates, trustedCertificates );
            // The address is passed as its textual IP, so no host-name lookup happens at connect
            // time.
            socket = SSLHelper.createSSLSocket( null,
                    serverAddress.getHostAddress(), serverPort, timeout,
                    ciphers, factory );
        } catch( IOException e ) {
            // log and rethrow
            Trace.logError( encodedStrings[0], encodedStrings[2], e );
            // Every failure path clears the flag before rethrowing, leaving the client
            // reconfigurable and ready for another attempt.
            updateSessionState( false );
            throw e;
        } catch( ExceptionRequestFailed e ) {
            // log and rethrow
            Trace.logError( encodedStrings[0], encodedStrings[2], e );
            updateSessionState( false );
            throw e;
        }
        Trace.logInfo( encodedStrings[0], encodedStrings[6] );
        // With a positive timeout, reads on the socket block at most that many milliseconds before
        // throwing SocketTimeoutException; zero means reads wait indefinitely.
        socket.setSoTimeout( timeout );
        // need to create the I/O streams
        session = new Adsap2Session( socket );
        // session is assigned before startSession, so sendRequest sees it as soon as it exists.
        session.startSession();
    }

    public synchronized void stopSession() throws ExceptionRequestFailed,
            IOException
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[22] );
        // Cleared first, so the client counts as inactive even if close then throws.
        updateSessionState( false ); // set session to false
        if( socket != null ) { // if there is a socket
            // Skipped when no socket was ever created, so stopSession can be called on an
            // unconnected client.
            socket.close();
        }
        socket = null;
        // With session null, sendRequest refuses further requests until establishSession runs
        // again.
        session = null;
    }

    public Adsap2StatusReply setCertificates(
            X509Certificate serverCertificate, X509Certificate CACertificate,
            PrivateKey serverPrivateKey ) throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[20] );
        Adsap2SetCertificatesRequest request = Adsap2SetCertificatesRequest
                .createSetCertificatesRequest( serverCertificate,
                        CACertificate, serverPrivateKey );
        Trace.logInfo( encodedStrings[0], encodedStrings[19] );
        // The cast throws ClassCastException if the session answers with a different message type.
        return (Adsap2StatusReply) sendRequest( request );
    }

    public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[28] );
        Adsap2ClearCertificatesRequest request = Adsap2ClearCertificatesRequest
                .createClearCertificatesRequest();
        Trace.logInfo( encodedStrings[0], encodedStrings[27] );
        // Same build, log, send pattern as setCertificates but without arguments.
        return (Adsap2StatusReply) sendRequest( request );
    }

    public Adsap2PreauthorizeReply preAuthorize(
            X509Certificate clientCertificate ) throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[15] );
        Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest
                .createPreauthorizeRequest( clientCertificate );
        Trace.logInfo( encodedStrings[0], encodedStrings[14] );
        // The reply is cast to the preauthorize reply type; another type raises
        // ClassCastException.
        return (Adsap2PreauthorizeReply) sendRequest( request );
    }

    public Adsap2AuthorizeReply authorize( X509Certificate clientCertificate )
            throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[13] );
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
                .createAuthorizeRequest( clientCertificate );
        Trace.logInfo( encodedStrings[0], encodedStrings[12] );
        // The three authorize overloads differ only in how the request is built; all return
        // through the same send and cast.
        return (Adsap2AuthorizeReply) sendRequest( request );
    }

    public Adsap2AuthorizeReply authorize(
            String clearTextClientCert, PublicKey publicKey,
            String clearTextCAcert, String[] ciphers )
            throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[13] );
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
                .createAuthorizeRequest( clearTextClientCert, publicKey,
                        clearTextCAcert, ciphers );
        Trace.logInfo( encodedStrings[0], encodedStrings[12] );
        // This overload builds the request from PEM-like certificate text, a public key and a
        // cipher list.
        return (Adsap2AuthorizeReply) sendRequest( request );
    }

    public Adsap2AuthorizeReply authorize(
            String clearTextClientCert, String clearTextCAcert,
            String modulus, String[] ciphers ) throws ExceptionRequestFailed
    {
        Trace.logInfo( encodedStrings[0], encodedStrings[13] );
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
                .createAuthorizeRequest( clearTextClientCert, clearTextCAcert,
                        modulus, ciphers );
        Trace.logInfo( encodedStrings[0], encodedStrings[12] );
        // This overload passes the key as a modulus string instead of a PublicKey.
        return (Adsap2AuthorizeReply) sendRequest( request );
    }

    // method that actually sends the request
    private Adsap2Message sendRequest( Adsap2Message request )
            throws ExceptionRequestFailed
    {
        Adsap2Message reply = null;
        Trace.logInfo( encodedStrings[0], encodedStrings[8] );
        // Fails at once if no session was established or the last one was stopped.
        if( session == null ) {
            Trace.logError( encodedStrings[0], encodedStrings[11] );
            throw new ExceptionRequestFailed();
        }
        int retry;
        // With maxRetries 1: attempt at retry 0 fails, the session is stopped, 0 >= 1 is false,
        // the session is rebuilt; attempt at retry 1 fails, 1 >= 1 is true, so the call throws
        // after two attempts in total.
        for( retry = 0; true; retry++ ) {
            try {
                // actually send the request
                reply = session.performRequest( request );
                return reply;
            } catch( IOException e ) {
                Trace.logError( encodedStrings[0], encodedStrings[7], e );
                try {
                    // The broken session is stopped first so establishSession can set the active
                    // flag again.
                    stopSession(); // clean things up
                } catch( Exception e2 ) {
                    Trace.logError( encodedStrings[0], encodedStrings[10], e2 );
                }
                if( retry >= maxRetries ) { // too many errors, bail
                    // The IOException is not chained, so callers see only ExceptionRequestFailed.
                    throw new ExceptionRequestFailed();
                }
                try { // try to establish the session
                    establishSession();
                } catch( Exception e3 ) // could be IO or ERF
                {
                    Trace.logError( encodedStrings[0], encodedStrings[9], e3 );
                    // If reconnecting fails the loop ends here instead of retrying the reconnect.
                    throw new ExceptionRequestFailed();
                }
            } // end catch
        } // end for loop
    }

    /**
     * Entries are referenced by index throughout the class, so their order must stay fixed.
     */
    private static final String encodedStrings[] = {
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) ),
            decodeString( toXoredChars( "" ) )
    };

    static {
        // Integer.getInteger reads a system property and falls back to 1 when it is absent or not
        // an integer.
        maxRetries = Integer.getInteger(
                decodeString( toXoredChars( "" ) ), 1 ).intValue();
    }

    private static char[] toXoredChars( String str )
    {
        char[] charHolder = str.toCharArray();
        int length = charHolder.length;
        // Only one-character strings are changed here; longer strings pass through untouched to
        // decodeString.
        if( length == 1 ) {
            charHolder[0] ^= 50;
        }
        return charHolder;
    }

    private static String decodeString( char[] source )
    {
        for( int i = 0, length = source.length; length > i; i++ ) {
            // Each character is XORed with one of five fixed values chosen by its position modulo
            // 5, so positions 0, 5, 10 share a value, 1, 6, 11 share the next, and so on.
            source[i] ^= (0 == i % 5) ? 86 : (1 == i % 5) ? 49
                    : (2 == i % 5) ? 91 : (3 == i % 5) ? 80 : 50;
        }
        // Interning makes equal results share one String instance.
        return new String( source ).intern();
    }
}
