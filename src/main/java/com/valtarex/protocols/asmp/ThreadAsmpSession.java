package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ObserverHint;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.IPv6Socket;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;

/**
 * <p>Title: ThreadAsmpSession</p>
 *
 * <p>Description: This class is used to hold an ASMP session. It implements
 * all of the ASMP requests. Calling any of the ASMP methods is a blocking
 * request, and will block until the response is received or the timeout is
 * reached.</p>
 *
 */
public class ThreadAsmpSession extends ThreadContinuous
{
    /**
     * This constructor uses the default connect timeout, the default setup
     * timeout, and the default SSL connect timeout.  This constructor does
     * not use SSL.  No retries will occur in the event of connect failure.
     * @param ipAddress the IP address of the ASMP server
     * @see #DEFAULT_TCP_CONNECTION_TIMEOUT DEFAULT_TCP_CONNECTION_TIMEOUT
     * @see #DEFAULT_SESSION_SETUP_TIMEOUT DEFAULT_SESSION_SETUP_TIMEOUT
     * @see #DEFAULT_SSL_CONNECTION_TIMEOUT DEFAULT_SSL_CONNECTION_TIMEOUT
     */
    public ThreadAsmpSession(InetAddress ipAddress)
    {
        this(ipAddress, false, DEFAULT_SSL_CONNECTION_TIMEOUT);
    }

    /**
     * This constructor uses the default connect timeout, the default setup
     * timeout.  This constructor allows you to specify SSL enabled or not, and
     * alows you to specify a SSL connect timeout. No retries will occur
     * in the event of connect failure.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param sslConnectionTimeout the SSL connect timeout
     * @see #DEFAULT_TCP_CONNECTION_TIMEOUT DEFAULT_TCP_CONNECTION_TIMEOUT
     * @see #DEFAULT_SESSION_SETUP_TIMEOUT DEFAULT_SESSION_SETUP_TIMEOUT
     * @see #DEFAULT_SSL_CONNECTION_TIMEOUT DEFAULT_SSL_CONNECTION_TIMEOUT
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        int sslConnectionTimeout)
    {
        this(ipAddress, sslConnection, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
             DEFAULT_SESSION_SETUP_TIMEOUT, sslConnectionTimeout, 
             (String) null, (String) null, (String) null, DEFAULT_TCP_CONNECTION_RETRIES, DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * This constructor uses the default connect timeout, the default setup
     * timeout.  This constructor allows you to specify SSL enabled or not, and
     * alows you to specify a SSL connect timeout.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param sslConnectionTimeout the SSL connect timeout
     * @param connectRetries server control socket connection retries
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @see #DEFAULT_TCP_CONNECTION_TIMEOUT DEFAULT_TCP_CONNECTION_TIMEOUT
     * @see #DEFAULT_SESSION_SETUP_TIMEOUT DEFAULT_SESSION_SETUP_TIMEOUT
     * @see #DEFAULT_SSL_CONNECTION_TIMEOUT DEFAULT_SSL_CONNECTION_TIMEOUT
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        int sslConnectionTimeout, int connectRetries, int connectRetryDelay)
    {
        this(ipAddress, sslConnection, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
             DEFAULT_SESSION_SETUP_TIMEOUT, sslConnectionTimeout, 
             (String) null, (String) null, (String) null, connectRetries, connectRetryDelay, false);
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility.  This constructor
     * will use no retries in the case of connect failures.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout  the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout)
    {
        this(ipAddress, sslConnection, backwardCompatible, connectTimeout,
             setupTimeout, sslConnectionTimeout, (String) null, (String) null, (String) null,  
             DEFAULT_TCP_CONNECTION_RETRIES, DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility. If the keystore
     * parameters are not null, then mutually authenticated SSL will
     * be performed using the keystore information. This constructor
     * will use no retries in the case of connect failures.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     * @param keyStore the key store
     * @param keyStorePassword the key store password
     * @param keyPassword the key password
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout, String keyStore, String keyStorePassword,
        String keyPassword)
    {
        this(ipAddress, sslConnection, backwardCompatible, connectTimeout,
             setupTimeout, sslConnectionTimeout, keyStore, keyStorePassword,
             keyPassword, DEFAULT_TCP_CONNECTION_RETRIES, 
             DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility. If the keystore
     * parameters are not null, then mutually authenticated SSL will
     * be performed using the keystore information.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     * @param keyStore the key store
     * @param keyStorePassword the key store password
     * @param keyPassword the key password
     * @param connectRetries server control socket connection retries
     * @param connectRetryDelay delay in milliseconds between connection retries
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout, String keyStore, String keyStorePassword,
        String keyPassword, int connectRetries, int connectRetryDelay)
    {
        this(ipAddress, sslConnection, backwardCompatible, connectTimeout,
             setupTimeout, sslConnectionTimeout, keyStore, keyStorePassword,
             keyPassword, connectRetries, 
             connectRetryDelay, false);
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility. If the keystore or
     * certificate parameters are not null, then mutually authenticated SSL 
     * will be performed using the client keys/certificates and certificates
     * of trusted entities in the keystore. You may also choose
     * to verify certificates. If you choose to verify certificates and
     * the verification fails, then the connection will also fail.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     * @param keyStore the name of the JKS key store file or PKCS12 file.
     * @param keyStorePassword if the key store is a JKS file, this is the
     * key store password. Otherwise, this is the ALIAS under which the
     * key/certificates exist.
     * @param keyPassword if the key store is a JKS file, this is the
     * key password. Otherwise, this is the keystore password.
     * @param connectRetries server control socket connection retries
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @param verifyCertificates verify the server certificate
     * @see com.valtarex.protocols.socket.SSLHelper SSLHelper
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout, String keyStore, String keyStorePassword,
        String keyPassword, int connectRetries, int connectRetryDelay, boolean verifyCertificates)
    {
        super(5);
        Trace.logFine(STRINGS[28],
                                    STRINGS[30] + ipAddress 
            + STRINGS[27] + sslConnection 
            + STRINGS[40] + backwardCompatible 
            + STRINGS[31] + connectTimeout 
            + STRINGS[33] + setupTimeout 
            + STRINGS[34] + sslConnectionTimeout 
            + STRINGS[25] + keyStore 
            + STRINGS[32] + (keyStorePassword == null ? null : "****") 
            + STRINGS[35] + (keyPassword == null ? null : "****") 
            + STRINGS[36] + connectRetries
            + STRINGS[38] + connectRetryDelay 
            + STRINGS[37] + verifyCertificates);

        // treat null or empty strings the same
        if ((keyStore != null) && (keyStore.trim().length() == 0))
        {
            keyStore = null;
        }
        // treat null or empty strings the same
        if ((keyStorePassword != null) && (keyStorePassword.trim().length() == 0))
        {
            keyStorePassword = null;
        }
        // treat null or empty strings the same
        if ((keyPassword != null) && (keyPassword.trim().length() == 0))
        {
            keyPassword = null;
        }
        
        String propertyValue = System.getProperty(STRINGS[39]);
        useIPv6 = (propertyValue.toLowerCase().indexOf(STRINGS[29]) != -1);
        
        this.targetAddress = ipAddress;
        setupComplete = false;
        sslEnabled = sslConnection;
        this.backwardCompatible = backwardCompatible;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.setupTimeout = setupTimeout;
        this.targetHostAddress = ipAddress.getHostAddress();
        this.sslConnectionTimeout = sslConnectionTimeout;
        this.keyStoreFile = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.keyPassword = keyPassword;
        this.verifyCertificates = verifyCertificates;
        this.setName(STRINGS[26] + this.targetHostAddress.toString() + "");
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility. If the key or
     * certificate parameters are not null, then mutually authenticated SSL 
     * will be performed using the client keys/certificates. You may also choose
     * to verify certificates. If you choose to verify certificates and
     * the verification fails, then the connection will also fail.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     * @param clientPrivateKey the client private key, or null if no authentication
     * of the client is required
     * @param clientCertificate the client certificate, or null if not authentication
     * of the client key is required.
     * @param trustedCertificate the certificate which the server certificate
     * must match. if NULL, then the server certificate must be in the trust 
     * store of the client to be verified
     * @param connectRetries server control socket connection retries
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @param verifyCertificates verify the server certificate
     * @see com.valtarex.protocols.socket.SSLHelper SSLHelper
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout, PrivateKey clientPrivateKey, 
        X509Certificate clientCertificate, X509Certificate trustedCertificate, 
        int connectRetries, int connectRetryDelay, boolean verifyCertificates)
    {
        super(5);
        Trace.logFine(STRINGS[28],
                                    STRINGS[30] + ipAddress 
            + STRINGS[27] + sslConnection 
            + STRINGS[40] + backwardCompatible 
            + STRINGS[31] + connectTimeout 
            + STRINGS[33] + setupTimeout 
            + STRINGS[34] + sslConnectionTimeout 
            + STRINGS[143] + (clientPrivateKey == null ? null : clientPrivateKey.getAlgorithm()) 
            + STRINGS[142] + clientCertificate 
            + STRINGS[45] + trustedCertificate 
            + STRINGS[36] + connectRetries
            + STRINGS[38] + connectRetryDelay 
            + STRINGS[37] + verifyCertificates);

        this.targetAddress = ipAddress;
        setupComplete = false;
        sslEnabled = sslConnection;
        this.backwardCompatible = backwardCompatible;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.setupTimeout = setupTimeout;
        this.targetHostAddress = ipAddress.getHostAddress();
        this.sslConnectionTimeout = sslConnectionTimeout;
        this.clientPrivateKey = clientPrivateKey;
        this.clientCertificate = clientCertificate;
        this.serverCertificate = trustedCertificate;
        this.verifyCertificates = verifyCertificates;
        
        String propertyValue = System.getProperty(STRINGS[39]);
        useIPv6 = (propertyValue.toLowerCase().indexOf(STRINGS[29]) != -1);
        
        this.setName(STRINGS[26] + this.targetHostAddress.toString() + "");
    }

    /**
     * This constructor requires that you pass a value for each of the timeouts.
     * This constructor allows you to specify SSL enabled or not, and allows
     * you to turn on support for backward compatibility. If the
     * certificate parameters are not null, then mutually authenticated SSL 
     * will be performed using the client keys/certificates. You may also choose
     * to verify certificates. If you choose to verify certificates and
     * the verification fails, then the connection will also fail.
     * @param ipAddress the IP address of the ASMP server
     * @param sslConnection if SSL enabled or not
     * @param backwardCompatible backward compatability support enabled or not
     * @param connectTimeout the timeout for establishing a connection
     * @param setupTimeout the timeout for establishing a session
     * @param sslConnectionTimeout the SSL connect timeout
     * @param clientCertificateAlias the client private key alias, or null
     * if client authentication is not performed.
     * @param clientCertificateData the client private key and certificate
     * data, or null if client authentication is not performed.
     * @param trustedCertificate the certificate which the server certificate
     * must match. if NULL, then the server certificate must be in the trust 
     * store of the client to be verified
     * @param connectRetries server control socket connection retries
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @param verifyCertificates verify the server certificate
     * @see com.valtarex.protocols.socket.SSLHelper SSLHelper
     */
    public ThreadAsmpSession(InetAddress ipAddress, boolean sslConnection,
        boolean backwardCompatible, int connectTimeout, int setupTimeout,
        int sslConnectionTimeout, String clientCertificateAlias, 
        byte[] clientCertificateData, X509Certificate trustedCertificate, 
        int connectRetries, int connectRetryDelay, boolean verifyCertificates)
    {
        super(5);
        Trace.logFine(STRINGS[28],
                                    STRINGS[30] + ipAddress 
            + STRINGS[27] + sslConnection 
            + STRINGS[40] + backwardCompatible 
            + STRINGS[31] + connectTimeout 
            + STRINGS[33] + setupTimeout 
            + STRINGS[34] + sslConnectionTimeout 
            + STRINGS[47] + clientCertificateAlias 
            + STRINGS[46] + clientCertificateData 
            + STRINGS[45] + trustedCertificate 
            + STRINGS[36] + connectRetries
            + STRINGS[38] + connectRetryDelay 
            + STRINGS[37] + verifyCertificates);

        this.targetAddress = ipAddress;
        setupComplete = false;
        sslEnabled = sslConnection;
        this.backwardCompatible = backwardCompatible;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.setupTimeout = setupTimeout;
        this.targetHostAddress = ipAddress.getHostAddress();
        this.sslConnectionTimeout = sslConnectionTimeout;
        this.certificateAlias = clientCertificateAlias;
        this.certificateData = clientCertificateData;
        this.serverCertificate = trustedCertificate;
        this.verifyCertificates = verifyCertificates;
        
        String propertyValue = System.getProperty(STRINGS[39]);
        useIPv6 = (propertyValue.toLowerCase().indexOf(STRINGS[29]) != -1);
        
        this.setName(STRINGS[26] + this.targetHostAddress.toString() + "");
    }

    /**
     * Selects IPv6 sockets; set from a system property.
     */
    boolean useIPv6 = false;
    
    public boolean startSession() throws IOException
    {
        setSessionStatus(SESSION_CREATION_INPROGRESS);
        try
        {
            Trace.logFine(STRINGS[102],
                STRINGS[96] + targetHostAddress 
                + STRINGS[101] + Asmp.ASMP_PORT 
                + STRINGS[92] + connectTimeout);
            if (useIPv6)
            {
                controlSocket = connectV6(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), connectTimeout, connectRetries, connectRetryDelay);
            }
            else
            {
                controlSocket = connect(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), connectTimeout, connectRetries, connectRetryDelay);
            }
            Trace.logFine(STRINGS[102], STRINGS[84]);
            OutputStream out = controlSocket.getOutputStream();
            InputStream in = controlSocket.getInputStream();
            DataInputStream dis = new DataInputStream(in);
            // Okay, create the Transmit thread
            Trace.logFine(STRINGS[102], STRINGS[98]);
            transmitThread = new ThreadAsmpTx(targetHostAddress, out);
            transmitThread.start();
            // next create the receive thread
            Trace.logFine(STRINGS[102], STRINGS[99]);
            receiveThread = new ThreadAsmpRx(this, dis);
            receiveThread.start();
            receiveThread.setSleepTime(200);
            this.start();
            // send the session setup request
            int mode = (sslEnabled ? 1 : 2);
            int sessionSetupStatus = sendSessionSetup(controlSocket, mode, setupTimeout);
            setupComplete = true;
            if (sslEnabled)
            {
                try
                {
                    Trace.logFine(STRINGS[102], STRINGS[76]);
                    receiveThread.stopThreadAndWait(8000);
                    Trace.logFine(STRINGS[102], STRINGS[78]);
                    transmitThread.stopThreadAndWait(8000);
                }
                catch (ExceptionInvalidArgument e)
                {
                    Trace.logError(STRINGS[102], STRINGS[95]);
                }
            }
            else
            {
                receiveThread.setSleepTime(5);
            }
            if (sessionSetupStatus != 0)
            {
                Trace.logError(STRINGS[102], STRINGS[90] + sessionSetupStatus);
                if ((sslEnabled == false) || (backwardCompatible == false))
                {
                    setSessionStatus(SESSION_FAILED);
                    throw new java.io.IOException();
                }
                else
                {
                    Trace.logFine(STRINGS[102], STRINGS[91]);
                }
            }
            // plain connection: fetch the version and log in with empty credentials
            if (sslEnabled == false)
            {
                int loginStatus;

                this.fetchVersion();
                loginStatus = login("", "");
                if (loginStatus != 0)
                {
                    Trace.logFine(STRINGS[102], STRINGS[97] + loginStatus);
                    setSessionStatus(SESSION_FAILED);
                    throw new java.io.IOException();
                }
            }
        }
        catch (SocketTimeoutException ste)
        {
            Trace.logError(STRINGS[102], STRINGS[103], ste);
            setSessionStatus(SESSION_FAILED);
            throw new java.io.IOException();
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(STRINGS[102], STRINGS[93]);
            setSessionStatus(SESSION_FAILED);
            throw new java.io.IOException();
        }
        catch (java.io.IOException e)
        {
            if (setupCanceled)
            {
                setSessionStatus(SESSION_CANCELED);
                return false;
            }
            else
            {
                setSessionStatus(SESSION_FAILED);
                throw new java.io.IOException();
            }
        }
        if (setupCanceled)
        {
            setSessionStatus(SESSION_CANCELED);
            return false;
        }
        if (sslEnabled)
        {
            try
            {
                Trace.logFine(STRINGS[102], STRINGS[88]);
                if ((certificateAlias != null) || (certificateData != null))
                {
                    // we use PKCS #12 style keystore files
                    dataSocket = SSLHelper.createSSLSocket(
                        controlSocket, targetHostAddress,
                        Asmp.ASMP_PORT, sslConnectionTimeout,
                        certificateAlias, certificateData, serverCertificate, verifyCertificates);
                }
                else if ((clientPrivateKey != null) || (serverCertificate != null) || (clientCertificate != null))
                {
                    // mutual authentication
                    dataSocket = SSLHelper.createSSLSocket(
                        controlSocket, targetHostAddress,
                        Asmp.ASMP_PORT, sslConnectionTimeout,
                        clientPrivateKey, clientCertificate, serverCertificate, verifyCertificates);
                }
                else
                {
                    dataSocket = SSLHelper.createSSLSocket(
                                   controlSocket, targetHostAddress,
                                   Asmp.ASMP_PORT, sslConnectionTimeout,
                                   keyStoreFile, keyStorePassword, keyPassword, verifyCertificates);
                }
                OutputStream out = dataSocket.getOutputStream();
                InputStream in = dataSocket.getInputStream();
                DataInputStream dis = new DataInputStream(in);
                // Okay, create the Transmit thread
                Trace.logFine(STRINGS[102], STRINGS[100]);
                transmitThread = new ThreadAsmpTx(targetHostAddress, out);
                transmitThread.start();
                // next create the receive thread
                Trace.logFine(STRINGS[102], STRINGS[85]);
                receiveThread = new ThreadAsmpRx(this, dis);
                receiveThread.start();
                this.fetchVersion();
                if ((keyStoreFile != null) || (clientCertificate != null) || (certificateData != null))
                {
                    // bind with empty credentials
                    int loginStatus = login("", "");
                    if (loginStatus != 0)
                    {
                        Trace.logFine(STRINGS[102], STRINGS[97] + loginStatus);
                        setSessionStatus(SESSION_FAILED);
                        throw new java.io.IOException();
                    }
                }
            }
            catch (SSLException e)
            {
                Trace.logError(STRINGS[102], STRINGS[86], e);
                setSessionStatus(SESSION_FAILED);
                throw new java.io.IOException();
            }
            catch (ExceptionRequestFailed eRequestFailed)
            {
                Trace.logError(STRINGS[102], STRINGS[86], eRequestFailed);
                setSessionStatus(SESSION_FAILED);
                throw new java.io.IOException();
            }
            Trace.logFine(STRINGS[102], STRINGS[94]);
        }
        else
        {
            if (useIPv6)
            {
                dataSocket = (IPv6Socket)controlSocket;
            }
            else
            {
                dataSocket = controlSocket;
            }
        }
        Trace.logFine(STRINGS[102], STRINGS[87]);
        keepAliveThread = new KeepAliveThread(this);
        keepAliveThread.setName(STRINGS[89] + targetHostAddress.toString() + "");
        keepAliveThread.start();
        setSessionStatus(SESSION_OPERATIONAL);
        return setupComplete;
    }

    private void fetchVersion() throws ExceptionRequestFailed
    {
        StringBuffer sb = new StringBuffer();

        int status = this.versionRequest(sb);
        if (status == 0)
        {
            Trace.logFine(STRINGS[148], STRINGS[146]);
            version = sb.toString();
        }
        else
        {
            Trace.logFine(STRINGS[148], STRINGS[149] + status + "");
            version = STRINGS[144];
        }
        Trace.logFine(STRINGS[148], STRINGS[147] + version);
        StringTokenizer st = new StringTokenizer(version, "");
        try
        {
            if (st.hasMoreElements())
            {
                majorVersion = Integer.parseInt(st.nextToken());
                minorVersion = 0;
            }
            else
            {
                majorVersion = -1;
                minorVersion = -1;
            }
            if (st.hasMoreElements())
            {
                minorVersion = Integer.parseInt(st.nextToken());
            }
        }
        catch (NumberFormatException nfe)
        {
            Trace.logError(STRINGS[148], STRINGS[145], nfe);
            majorVersion = -1;
            minorVersion = -1;
        }
    }

    /**
     * This method can be used to cancel a connection attempt.
     */
    public void cancelSessionSetup()
    {
        synchronized(this)
        {
            setupCanceled = true;
        }
    }

    /**
     * Helper method to see if the setup has been canceled.
     * @return true if setup canceled
     */
    protected boolean hasSetupBeenCanceled()
    {
        synchronized(this)
        {
            return setupCanceled;
        }
    }

    /**
     * Sets the session status. Once the session has ended (failed, canceled,
     * lost or closed), another ending status is ignored.
     * @param status the new status
     */
    protected void setSessionStatus(int status)
    {
        synchronized(this)
        {
            int currentStatus = getSessionStatus();
            if ((status == SESSION_FAILED) || (status == SESSION_CANCELED) ||
                (status == SESSION_CONNECTION_LOST) || (status == SESSION_CLOSED))
            {
                if ((currentStatus == SESSION_FAILED) || (currentStatus == SESSION_CANCELED) ||
                    (currentStatus == SESSION_CONNECTION_LOST) || (currentStatus == SESSION_CLOSED))
                {
                    return;
                }
            }
            sessionStatus = status;
        }
    }
    
    /**
     * This method can be used to query the status of the session
     * @return one of the SESSION_ status values
     */
    public int getSessionStatus()
    {
        synchronized(this)
        {
            return sessionStatus;
        }
    }
    
    /**
     * Helper method to connect to the ASMP control port using an IPv6 socket.
     * @param socketAddress the internet socket address
     * @param connectTimeout timeout in milliseconds for each connect attempt
     * @param connectRetries connection retries in the event of failure
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @return the socket
     * @throws IOException in the event of failure
     */
    protected IPv6Socket connectV6(SocketAddress socketAddress, int connectTimeout, 
            int connectRetries, int connectRetryDelay) throws IOException
    {
        int connectionAttempts = 0;
        Trace.logFine(STRINGS[129], STRINGS[140]);
        while (connectionAttempts <= connectRetries)
        {
            if (hasSetupBeenCanceled())
            {
                break;
            }
            connectionAttempts++;
            // A new IPv6 socket must be created for each loop through this method.
            try
            {
                IPv6Socket socket = new IPv6Socket(((InetSocketAddress) socketAddress).getAddress(), ((InetSocketAddress) socketAddress).getPort(), connectTimeout);
                     
                Trace.logFine(STRINGS[129], STRINGS[141]);
                return socket;
            }
            catch (Exception ex)
            {
                try
                {
                    Thread.sleep(connectRetryDelay);
                }
                catch (InterruptedException e)
                {
                    Trace.logError(STRINGS[129], STRINGS[128], e);
                    throw new IOException();
                }
                Trace.logError(STRINGS[129], STRINGS[126], ex);
                if ((connectionAttempts <= connectRetries) && (!hasSetupBeenCanceled()))
                {
                    try
                    {
                        Thread.sleep(connectRetryDelay);
                    }
                    catch (InterruptedException e)
                    {
                        Trace.logError(STRINGS[129], STRINGS[128], e);
                        throw new IOException();
                    }
                }
                else
                {
                    throw new IOException();
                }
            }
        }
        throw new IOException();
    }
    
    /**
     * Helper method to connect to the ASMP control port.
     * @param socketAddress the socket address
     * @param connectTimeout timeout in milliseconds for each connect attempt
     * @param connectRetries connection retries in the event of failure
     * @param connectRetryDelay delay in milliseconds between connection retries
     * @return the socket
     * @throws java.io.IOException in the event of failure
     */
    protected Socket connect(SocketAddress socketAddress, int connectTimeout,
        int connectRetries, int connectRetryDelay) throws IOException
    {
        int connectionAttempts = 0;
        Trace.logFine(STRINGS[129], STRINGS[127]);
        while (connectionAttempts <= connectRetries)
        {
            if (hasSetupBeenCanceled())
            {
                break;
            }
            connectionAttempts++;
            Socket socket = new Socket();
            Trace.logFine(STRINGS[129], STRINGS[124]);
            try
            {
                socket.connect(socketAddress, connectTimeout);
                Trace.logFine(STRINGS[129], STRINGS[125]);
                return socket;
            }
            catch (java.io.IOException ioe)
            {
                try
                {
                    Thread.sleep(connectRetryDelay);
                }
                catch (InterruptedException e)
                {
                    Trace.logError(STRINGS[129], STRINGS[128], e);
                    throw new IOException();
                }
                Trace.logError(STRINGS[129], STRINGS[126], ioe);
                if ((connectionAttempts <= connectRetries) && (!hasSetupBeenCanceled()))
                {
                    try
                    {
                        Thread.sleep(connectRetryDelay);
                    }
                    catch (InterruptedException e)
                    {
                        Trace.logError(STRINGS[129], STRINGS[128], e);
                        throw new IOException();
                    }
                }
                else
                {
                    throw new IOException();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Sends the session setup request, blocking until the response
     * is received.
     * @param socket the socket to/from the ASMP server
     * @param mode the command mode
     * @param timeout timeout in milliseconds
     * @return the session setup return status
     * @throws ExceptionRequestFailed in the event of failure
     */
    protected int sendSessionSetup(Socket socket, int mode, int timeout) throws
        ExceptionRequestFailed
    {
        try
        {
            Trace.logFine(STRINGS[52],
                                        STRINGS[54] + mode);

            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  write the protocol mode
            dos.writeByte(1);
            dos.writeShort(2);
            dos.writeShort(mode);
            //  write end of message tlv
            dos.writeByte(255);

            byte[] bindRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(bindRequestBytes,
                48, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[52], STRINGS[53]);
            int requestStatus = sendRequest(request, timeout);
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logFine(STRINGS[52], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            int responseCode = 4097;
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    responseCode = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[52],
                                        STRINGS[55] + responseCode);
            return responseCode;
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
    }

    @Override
    public void start()
    {
        if (this.isAlive())
        {
            return;
        }
        super.start();
    }

    /**
     * This is the executive method for this thread. It is called repeatedly
     * with the designated sleep time between each call.
     */
    protected void performTask()
    {
        try
        {
            Assert.isNotEventDispatchThread();
            AsmpRequest requestResponse = receiveThread.takeRequest();
            Trace.logFine(STRINGS[163], STRINGS[160]);
            if (requestResponse.getCommandID() == 255)
            {
                this.dispatchNotification(requestResponse);
            }
            else
            {
                synchronized(this.pendingRequests)
                {
                    Trace.logFine(STRINGS[163], STRINGS[161]);
                    int size = pendingRequests.size();
                    Trace.logFine(STRINGS[163], STRINGS[158] + size);
                    for (int i = 0; i < size; i++)
                    {
                        AsmpRequest request = (AsmpRequest) pendingRequests.
                                               elementAt(i);
                        Trace.logFine(STRINGS[163], STRINGS[157] + request.getSequence() +
                                "" + STRINGS[159] + requestResponse.getSequence() + "");
                        if (request.getSequence() == requestResponse.getSequence())
                        {
                            Trace.logFine(STRINGS[163], STRINGS[165]);
                            synchronized(request)
                            {
                                Trace.logFine(STRINGS[163], STRINGS[164]);
                                request.setResponse(requestResponse);
                                Trace.logFine(STRINGS[163], STRINGS[162]);
                                request.notify();
                            }
                            return;
                        }
                    }
                }
            }
        }
        catch (ExceptionNoValue e)
        {
            // error getting data from packet, drop it
        }
    }

    /**
     * Stops the helper threads and closes the socket.
     */
    protected void cleanup()
    {
        setSessionStatus(SESSION_CLOSED);
        try
        {
            Trace.logFine(STRINGS[77],
                                        STRINGS[79]);
            // shutdown keep alive thread
            Trace.logFine(STRINGS[77], STRINGS[82]);
            if (keepAliveThread != null)
            {
                keepAliveThread.stopThreadAndWait(8000);
            }
            // shutdown transmit thread
            Trace.logFine(STRINGS[77], STRINGS[78]);
            if (transmitThread != null)
            {
                transmitThread.stopThreadAndWait(8000);
            }
            if (dataSocket != null)
            {
                // close the socket
                Trace.logFine(STRINGS[77], STRINGS[81]);
                dataSocket.close();
                Trace.logFine(STRINGS[77], STRINGS[80]);
            }
            else
            {
                Trace.logFine(STRINGS[77], STRINGS[83]);
                // a session that failed during setup still holds its control socket
                if (controlSocket != null)
                    controlSocket.close();
            }
            dataSocket = null;
            // stop the Receive thread
            Trace.logFine(STRINGS[77], STRINGS[76]);
            if (receiveThread != null)
            {
                receiveThread.stopThreadAndWait(8000);
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * Helper method to get the next unused request ID. Wraps around if
     * the last ID is used.
     * @return the next unused request ID
     */
    synchronized private int nextRequestId()
    {
        if (requestCounter == 0xFFFF)
        {
            requestCounter = 0;
        }
        return ++requestCounter;
    }

    /**
     * Private method used to send a request to the ASMP server, and to wait
     * for the asynchronous reply to be received.
     * @param request the request to perform
     * @param timeout timeout in milliseconds
     * @return the status
     * @throws ExceptionRequestFailed in the event of failure
     */
    private int sendRequest(AsmpRequest request, int timeout) throws
        ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread();

        if (request == null)
        {
            return 256;
        }
        if (timeout <= 0)
        {
            return 256;
        }
        if (transmitThread == null)
        {
            // can't do anything on shutdown
            throw new ExceptionRequestFailed();
        }
        try
        {
            synchronized(request)
            {
                this.pendingRequests.add(request);
                Trace.logFine(STRINGS[168], STRINGS[166] +
                                            this.pendingRequests.size());
                transmitThread.enqueue(request);
                request.wait(timeout);
                if (request.getState() == 2)
                {
                    return 0;
                }
                return 4096;
            }
        }
        catch (InterruptedException e)
        {
            setSessionStatus(SESSION_FAILED);
            throw new ExceptionRequestFailed();
        }
        catch (IOException ioe)
        {
            setSessionStatus(SESSION_FAILED);
            throw new ExceptionRequestFailed();
        }
        finally
        {
            Trace.logFine(STRINGS[168],
                                        STRINGS[167]);
            synchronized(this.pendingRequests)
            {
                // remove this request from the list
                this.pendingRequests.removeElement(request);
            }
        }
    }

    // public methods for making ASMP requests

    /**
     * This method is used to log in to the ASMP server.  Blocks
     * until a response is received or a timeout occurs. The time delay
     * for this method to complete is determined by the session login
     * timeout.
     * @param userName the user name
     * @param password the password
     * @return the error status, 0 if none
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#LOGIN_TIMEOUT LOGIN_TIMEOUT
     */
    public int login(String userName, String password) throws
        ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread();
        int returnStatus = 4097;
        try
        {
            Trace.logFine(STRINGS[15],
                                        STRINGS[17] + userName);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  encode the field values,
            //  write out the user name
            byte[] b_username = userName.getBytes(STRINGS[14]);
            dos.writeByte(1);
            dos.writeShort(b_username.length);
            dos.write(b_username);
            //  write out the password
            byte[] b_password = password.getBytes(STRINGS[14]);
            dos.writeByte(2);
            dos.writeShort(b_password.length);
            dos.write(b_password);
            //  write end of message tlv
            dos.writeByte(255);
            byte[] bindRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(bindRequestBytes,
                1, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[15], STRINGS[11]);
            int requestStatus = sendRequest(request, getIntProperty(LOGIN_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[15], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[15], STRINGS[13] + returnStatus);
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method is used to log out of the session with the ASMP server.
     * @return the return status, or 0 if no error
     * @throws ExceptionRequestFailed in the event of failure
     */
    public int logout() throws ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread();
        logoutRequested = true;
        int returnStatus = 4097;
        try
        {
            Trace.logFine(STRINGS[22],
                                        STRINGS[21]);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  write end of message tlv
            dos.writeByte(255);
            byte[] logoutRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(logoutRequestBytes,
                2, this.nextRequestId());
            Trace.logFine(STRINGS[22], STRINGS[18]);
            int requestStatus = this.sendRequest(request, getIntProperty(LOGOUT_TIMEOUT, STRINGS[19]));
            if (requestStatus != 0)
            {
                Trace.logFine(STRINGS[22], STRINGS[20]);
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[22], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            // walk each tlv in the response, looking for the return status
            // tlv, ignoring all others
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[22], STRINGS[24] +
                                        returnStatus);
        }
        catch (IOException ioe)
        {
            Trace.logError(STRINGS[22], STRINGS[23], ioe);
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * Performs an SNMP request.  The result is placed into the SNMP
     * request object. This is a blocking call until the response is
     * received or a timeout occurs.  The time delay for this method
     * to complete is determined by the session SNMP timeout.
     *
     * @param request the SNMP request, the results are placed here
     * @return the SNMP error status, or 0 if no error
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#SNMP_TIMEOUT SNMP_TIMEOUT
     */
    public int snmpRequest(SnmpRequest request) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  walk through the varbindlist
            VarBindList varBindList = request.getVarBindList();
            if (Trace.isTraceEnabled())
            {
                Trace.logFine(STRINGS[178],
                                            STRINGS[174] + request.getRequestType() + STRINGS[173]);
                for (int index = 0; index < varBindList.size(); index++)
                {
                    try
                    {
                        VarBind varBind = varBindList.varbindAt(index);
                        Trace.logFine(STRINGS[178],
                                                    STRINGS[175] + index +
                            STRINGS[176] +
                            varBind.getName() + STRINGS[177] +
                            varBind.getStringValue() + "");
                    }
                    catch (Exception ex)
                    {
                        Trace.logError(STRINGS[178],
                                        STRINGS[184] +
                                       index + "",
                                       ex);
                    }
                }
            }
            for (int index = 0; index < varBindList.size(); index++)
            {
                byte[] varBindBytes = ThreadAsmpSession.
                    encodeAsmpAidpVarBindField(varBindList.varbindAt(
                        index));
                dos.writeByte(1);
                dos.writeShort(varBindBytes.length);
                dos.write(varBindBytes);
            }
            // fast sets carry the user name from version 3 on
            if ((request.getRequestType() == AsnObject.SNMP_PDU_SET) &&
                (this.getMajorVersion() >= 3))
            {
                String username = request.getUsername();
                if (username == null || username.length() <= 0)
                {
                    username = this.getUsername();
                }
                if (username == null)
                {
                    username = "";
                }
                byte[] b_username = username.getBytes();
                dos.writeByte(2);
                dos.writeShort(b_username.length);
                dos.write(b_username);
            }
            // write end of message tlv
            dos.writeByte(255);
            byte[] getRequestBytes = baos.toByteArray();
            AsmpRequest asmpRequest;
            if (request.getRequestType() == AsnObject.SNMP_PDU_GET)
            {
                Trace.logFine(STRINGS[178], STRINGS[181]);
                asmpRequest = new AsmpRequest(getRequestBytes,
                    16, this.nextRequestId());
            }
            else if (request.getRequestType() ==
                     161)
            {
                Trace.logFine(STRINGS[178], STRINGS[182]);
                asmpRequest = new AsmpRequest(getRequestBytes,
                    17, this.nextRequestId());
            }
            else if (request.getRequestType() ==
                     AsnObject.SNMP_PDU_SET)
            {
                Trace.logFine(STRINGS[178], STRINGS[172]);
                asmpRequest = new AsmpRequest(getRequestBytes,
                    18, this.nextRequestId());
            }
            else
            {
                // request type is not handled, return general error
                Trace.logError(STRINGS[178], STRINGS[171]);
                request.setErrorStatus(5);
                return 256;
            }
            // see if the request went through
            Trace.logFine(STRINGS[178],
                                        STRINGS[179]);
            int requestStatus = sendRequest(asmpRequest, getIntProperty(SNMP_TIMEOUT, STRINGS[106]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = asmpRequest.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[178], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            int type = 0, errorIndex = 0;
            int errorStatus = 4097;
            VarBindList varBindListReponse = new VarBindList();
            while (true)
            {
                type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    errorStatus = dis.readUnsignedShort();
                }
                else if (type == 2)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    errorIndex = dis.readUnsignedShort();
                }
                else if (type == 3)
                {
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                    try
                    {
                        varBindListReponse.addVarBind(ThreadAsmpSession.
                            decodeAsmpAidpVarBindField(b));
                    }
                    catch (Exception ex)
                    {
                        request.setErrorStatus(5);
                        return 5;
                    }
                }
                else
                {
                    // this tlv isn't interesting, read it, throw it out,
                    // and go on.
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                }
            }
            // dump the varbindlist
            if (Trace.isTraceEnabled())
            {
                Trace.logFine(STRINGS[178],
                                            STRINGS[185] +
                    errorStatus + STRINGS[173] + STRINGS[183] +
                    errorIndex + "");
                for (int index = 0; index < varBindListReponse.size(); index++)
                {
                    try
                    {
                        VarBind varBind = varBindListReponse.varbindAt(index);
                        Trace.logFine(STRINGS[178],
                                                    STRINGS[175] + index +
                            STRINGS[176] +
                            varBind.getName() + STRINGS[177] +
                            varBind.getStringValue() + "");
                    }
                    catch (Exception e)
                    {
                        Trace.logFine(STRINGS[178],
                                                    STRINGS[184] +
                                       index + "");
                    }
                }
            }
            GetResponse response = new GetResponse(varBindListReponse,
                request.getRequestId(), errorStatus, errorIndex);
            request.setResponse(response);
            Trace.logFine(STRINGS[178], STRINGS[180] + errorStatus);
            if (errorStatus != 0)
            {
                if (errorStatus < 256)
                {
                    request.setErrorStatus(errorStatus);
                    return errorStatus;
                }
                request.setErrorStatus(5);
            }
            return errorStatus;
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        catch (ExceptionInvalidIndex ii)
        {
            Trace.logError(STRINGS[178],
                STRINGS[171], ii);
            request.setErrorStatus(5);
            return 4096;
        }
        catch (ExceptionNoValue nv)
        {
            Trace.logError(STRINGS[178],
                STRINGS[171], nv);
            request.setErrorStatus(5);
            return 4096;
        }
    }

    /**
     * Requests the ASMP version of the server.
     * @param versionString receives the version string on success
     * @return the error status, 0 if none
     * @throws ExceptionRequestFailed if the buffer is null or the request fails
     */
    public int versionRequest(StringBuffer versionString) throws ExceptionRequestFailed
    {
        if (versionString == null)
        {
            Trace.logError(STRINGS[107], STRINGS[110]);
            throw new ExceptionRequestFailed();
        }
        try
        {
            Assert.isNotEventDispatchThread();
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] b_version = STRINGS[109].getBytes();
            dos.writeByte(1);
            dos.writeShort(b_version.length);
            dos.write(b_version);
            // write end of message tlv
            dos.writeByte(255);
            byte[] versionRequestBytes = baos.toByteArray();
            Trace.logFine(STRINGS[107], STRINGS[105]);
            AsmpRequest request = new AsmpRequest(versionRequestBytes,
                49, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[107], STRINGS[104]);
            int requestStatus = sendRequest(request, getIntProperty(VERSION_TIMEOUT, STRINGS[106]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[107], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            int type, returnStatus = 4097;
            String gotVersionString = null;
            while (true)
            {
                type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                }
                else if (type == 2)
                {
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                    gotVersionString = new String(b);
                }
                else
                {
                    // this tlv isn't interesting, read it, throw it out,
                    // and go on.
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                }
            }
            if (returnStatus == 0)
            {
                if (gotVersionString == null)
                {
                    // couldn't find the version error
                    Trace.logError(STRINGS[107],
                        STRINGS[108]);
                    returnStatus = 4097;
                }
                else
                {
                    Trace.logFine(STRINGS[107],
                                                STRINGS[112] + gotVersionString + "");
                    versionString.replace(0, versionString.length(),
                                          gotVersionString);
                }
            }
            Trace.logFine(STRINGS[107], STRINGS[111] + returnStatus);
            return returnStatus;
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Decodes an ASMP VarBind TLV.
     * @param data the bytes to decode
     * @return the decoded VarBind
     * @throws ExceptionRequestFailed in the event of failure
     */
    public static VarBind decodeAsmpAidpVarBindField(byte[] data) throws
        ExceptionRequestFailed
    {
        int type, length;
        try
        {
            VarBind varBind = new VarBind();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // get the name field
            type = dis.readUnsignedByte();
            if (type != 6)
            {
                Trace.logError(STRINGS[132], STRINGS[133]);
                throw new ExceptionRequestFailed();
            }
            length = dis.readUnsignedShort();
            // read the value for each oid
            int oidLen = length / 4;
            int[] oidArray = new int[oidLen];
            String name = "";
            for (int index = 0; index < oidLen; index++)
            {
                int e = dis.readInt();
                if (name.length() > 0)
                {
                    name += "";
                }
                name += e;
            }
            varBind.setName(name);
            // get the value field
            type = dis.readUnsignedByte();
            length = dis.readUnsignedShort();
            switch (type)
            {
            case 65:
            case 66:
            case 67:
                // we got an unsigned
                varBind.setUnsignedValue(dis.readInt(), type);
                break;

            case 2:
                // we got an integer
                varBind.setIntegerValue(dis.readInt());
                break;

            case 4:
                // we got a string
                byte[] sBuffer = new byte[length];
                dis.readFully(sBuffer);
                varBind.setOctetStringValue(sBuffer);
                break;

            case 6:
                // we got an object identifier
                oidLen = length / 4;
                oidArray = new int[oidLen];
                for (int index = 0; index < oidLen; index++)
                {
                    oidArray[index] = dis.readInt();
                }
                varBind.setOidValue(oidArray);
                break;

            case 64:
                // we got an IP address
                if (length != 4)
                {
                    Trace.logError(STRINGS[132], STRINGS[130]);
                    throw new ExceptionRequestFailed();
                }
                sBuffer = new byte[length];
                dis.readFully(sBuffer);
                varBind.setIpAddressValue(new IpAddress(sBuffer));
                break;

            default:
                varBind.setNullValue();
            }
            return varBind;
        }
        catch (Exception ex)
        {
            Trace.logError(STRINGS[132], STRINGS[131] + ex,
                                        ex);
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Encodes a VarBind into a series of TLV bytes.
     * @param vb the VarBind to encode
     * @return the encoded bytes
     * @throws ExceptionNoValue if the VarBind has no value
     */
    public static byte[] encodeAsmpAidpVarBindField(VarBind vb) throws
        ExceptionNoValue
    {
        try
        {
            ByteArrayOutputStream baos = new java.io.
                                         ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // encode the field values,
            // write out the name
            int[] oidArray = vb.getOidName().getOidValue();
            dos.writeByte(6);
            dos.writeShort(oidArray.length * 4);
            for (int index = 0; index < oidArray.length; index++)
            {
                dos.writeInt(oidArray[index]);
            }
            // write out the value
            switch (vb.getSyntax())
            {
            case 65:
            case 66:
            case 67:
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(4);
                // write out the unsigned integer
                dos.writeInt((int) vb.getUnsignedValue());
                break;

            case 2:
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(4);
                // write out the integer
                dos.writeInt(vb.getIntegerValue());
                break;

            case 4:
                byte[] sBuffer = vb.getOctetStringValue();
                if (sBuffer == null)
                {
                    dos.writeByte((byte) vb.getSyntax());
                    dos.writeShort(0);
                    break;
                }
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(sBuffer.length);
                dos.write(sBuffer);
                break;

            case 6:
                // we got an object identifier
                oidArray = vb.getOidValue();
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(oidArray.length * 4);
                for (int index = 0; index < oidArray.length; index++)
                {
                    dos.writeInt(oidArray[index]);
                }
                break;

            case 64:
                // we got an IP address
                byte[] ipAddressBytes = vb.getIpAddressValue().getBytes();
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(ipAddressBytes.length);
                dos.write(ipAddressBytes);
                break;

            default:
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(0);
            }
            return baos.toByteArray();
        }
        catch (Exception ex)
        {
            Trace.logError(STRINGS[151], STRINGS[150] +
                            ex);
            throw new ExceptionNoValue();
        }
    }

    /**
     * This method makes an ASMP request to open a file for storage on the ASMP
     * server.  The file name names the file to create on the ASMP bridge, the
     * file size specifies how large the file image is (in bytes), and the file
     * type specifies what kind of file is being written.
     * @param info the file information
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#OPEN_WRITE_TIMEOUT OPEN_WRITE_TIMEOUT
     */
    public int openWrite(AsmpFileInfo info) throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            String fileName = info.getFilename();
            long fileSize = info.getFileSize();
            int fileType = info.getFileType();
            Trace.logFine(STRINGS[138],
                                        STRINGS[135] + fileName);
            Trace.logFine(STRINGS[138],
                                        STRINGS[134] + fileSize);
            Trace.logFine(STRINGS[138],
                                        STRINGS[137] + fileType);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write out the file name
            dos.writeByte(1);
            dos.writeShort(fileName.length());
            dos.writeBytes(fileName);
            // write out the file size
            dos.writeByte(2);
            dos.writeShort(4);
            dos.writeInt((int) fileSize);
            // write file type
            dos.writeByte(3);
            dos.writeShort(2);
            dos.writeShort(fileType);
            // write end of message tlv
            dos.writeByte(255);
            byte[] openWriteRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(openWriteRequestBytes,
                32, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[138], STRINGS[136]);
            int requestStatus = this.sendRequest(request, getIntProperty(OPEN_WRITE_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logFine(STRINGS[138], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //   walk the tlvs in this response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[138], STRINGS[139] + returnStatus);
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method writes a block of data to the file opened earlier.  For each
     * call of this method, a block of data needs to be provided to the ASMP
     * bridge.  The block number is used to specify the order in which
     * individual blocks should be placed in the file.  The data array contains
     * the data for the current block.
     * @param fileData the file data
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#WRITE_TIMEOUT WRITE_TIMEOUT
     */
    public int write(AsmpFileData fileData) throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logFine(STRINGS[57],
                                        STRINGS[59] + fileData.getBlockNumber());
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  write out the block number
            dos.writeByte(1);
            dos.writeShort(2);
            dos.writeShort((short) fileData.getBlockNumber());
            // write out the data
            byte[] data = fileData.getData();
            dos.writeByte(2);
            dos.writeShort(data.length);
            dos.write(data);
            // write end of message tlv
            dos.writeByte(255);
            byte[] writeRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(writeRequestBytes,
                33, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[57], STRINGS[56]);
            int requestStatus = this.sendRequest(request, getIntProperty(WRITE_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logFine(STRINGS[57], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //  walk the tlv in the response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[57],
                                        STRINGS[58] +
                                       returnStatus);
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method makes an ASMP request to close a file that was open for
     * writing on the ASMP server.
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#CLOSE_WRITE_TIMEOUT CLOSE_WRITE_TIMEOUT
     */
    public int closeWrite() throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logFine(STRINGS[115], STRINGS[117]);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // no TLV for close write
            // write end of message tlv
            dos.writeByte(255);
            byte[] closeWriteRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(closeWriteRequestBytes,
                34, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[115], STRINGS[116]);
            int requestStatus = this.sendRequest(request, getIntProperty(CLOSE_WRITE_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logFine(STRINGS[115], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //  walk the tlv in the response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out,
                // and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[115],
                                        STRINGS[113] +
                                       returnStatus);
        }
        catch (IOException ioe)
        {
            Trace.logError(STRINGS[28], STRINGS[114], ioe);
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method makes an ASMP request to open a file for reading on the ASMP
     * server.  The file size reported by the server is stored in the file
     * information.
     * @param info the file information
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#OPEN_READ_TIMEOUT OPEN_READ_TIMEOUT
     */
    public int openRead(AsmpFileInfo info) throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            String fileName = info.getFilename();
            Trace.logFine(STRINGS[156],
                                        STRINGS[152] + fileName);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  write out the file name
            dos.writeByte(1);
            dos.writeShort(fileName.length());
            dos.writeBytes(fileName);
            // no file size or filetype for open read
            // write end of message tlv
            dos.writeByte(255);
            byte[] openReadRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(openReadRequestBytes,
                35, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[156],
                                        STRINGS[155]);
            int requestStatus = this.sendRequest(request, getIntProperty(OPEN_READ_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[156], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //  walk the tlv in the response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                else if (type == 2)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    // get the file size
                    info.setFileSize(dis.readInt());
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[156],
                                        STRINGS[154] +
                                       returnStatus);
        }
        catch (IOException ioe)
        {
            Trace.logError(STRINGS[156], STRINGS[153], ioe);
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method reads a block of data from the file opened earlier.  For
     * each call of this method, a block of data is returned to the application
     * using the ASMP protocol.  The block number is used to specify the order
     * in which individual blocks should be placed in the file.  The data array
     * is filled by the image data for the requested block.
     * @param fileData the file data
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#READ_TIMEOUT READ_TIMEOUT
     */
    public int read(AsmpFileData fileData) throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logFine(STRINGS[121],
                                        STRINGS[119] + fileData.getBlockNumber());
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            //  write out the block number
            dos.writeByte(1);
            dos.writeShort(2);
            dos.writeShort(fileData.getBlockNumber());
            // write end of message tlv
            dos.writeByte(255);
            byte[] readRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(readRequestBytes,
                36, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[121],
                                        STRINGS[120]);
            int requestStatus = this.sendRequest(request, getIntProperty(READ_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[121], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //  walk the tlv in the response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                else if (type == 2)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    int blocknumber = dis.readUnsignedShort();
                    fileData.setBlockNumber(blocknumber);
                    continue;
                }
                else if (type == 3)
                {
                    // read the data from the tlv
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                    fileData.setData(b);
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[121],
                                        STRINGS[118] +
                                       returnStatus);
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * This method makes an ASMP request to close a file that was open for
     * reading on the ASMP server.
     * @return the error status
     * @throws ExceptionRequestFailed in the event of failure
     * @see com.valtarex.protocols.asmp.ThreadAsmpSession#CLOSE_READ_TIMEOUT CLOSE_READ_TIMEOUT
     */
    public int closeRead() throws ExceptionRequestFailed
    {
        int returnStatus = 4097;
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logFine(STRINGS[43],
                                        STRINGS[42]);
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // no TLV for close read
            // write end of message tlv
            dos.writeByte(255);
            byte[] closeReadRequestBytes = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(closeReadRequestBytes,
                37, this.nextRequestId());
            // see if the request went through
            Trace.logFine(STRINGS[43], STRINGS[41]);
            int requestStatus = this.sendRequest(request, getIntProperty(CLOSE_READ_TIMEOUT, STRINGS[16]));
            if (requestStatus != 0)
            {
                return requestStatus;
            }
            byte[] responseBytes = request.getData();
            if (responseBytes == null)
            {
                // this should not happen
                Trace.logError(STRINGS[43], STRINGS[12]);
                return 4097;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(
                responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            //  walk the tlv in the response
            while (true)
            {
                int type = dis.readUnsignedByte();
                if (type == 255)
                {
                    break;
                }
                else if (type == 1)
                {
                    // read and ignore the length
                    dis.readUnsignedShort();
                    returnStatus = dis.readUnsignedShort();
                    continue;
                }
                // this tlv isn't interesting, read it, throw it out, and go on.
                int length = dis.readUnsignedShort();
                byte[] b = new byte[length];
                dis.readFully(b);
            }
            Trace.logFine(STRINGS[43],
                                        STRINGS[44] +
                                       returnStatus);
        }
        catch (IOException ioe)
        {
            throw new ExceptionRequestFailed();
        }
        return returnStatus;
    }

    /**
     * Adds an observer to this object that is notified when a notification
     * is received or when the session is shut down.
     * @param anObserver the observer
     * @see #notifyObserverConnectionLost(String) notifyObserverConnectionLost
     */
    public void addObserver(Observer anObserver)
    {
        Trace.logFine(STRINGS[69], STRINGS[122]);
        observable.addObserver(anObserver);
        Trace.logFine(STRINGS[69],
                                    STRINGS[123] +
                                   observable.countObservers());
    }

    /**
     * Removes an observer from this object.
     * @param anObserver observer
     */
    public void removeObserver(Observer anObserver)
    {
        Trace.logFine(STRINGS[69],
                                    STRINGS[169]);
        observable.deleteObserver(anObserver);
        Trace.logFine(STRINGS[69],
                                    STRINGS[170] +
                                   observable.countObservers());
    }

    /**
     * Helper method to dispatch a notification to the listeners.
     * @param notificationRequest the notification
     */
    private void dispatchNotification(AsmpRequest notificationRequest)
    {
        synchronized(this.observable)
        {
            try
            {
                Assert.isNotEventDispatchThread();
                Trace.logFine(STRINGS[69], STRINGS[64]);
                byte[] responseBytes = notificationRequest.getData();
                if (responseBytes == null)
                {
                    // this should not happen
                    Trace.logError(STRINGS[69], STRINGS[71]);
                    return;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(
                    responseBytes);
                DataInputStream dis = new DataInputStream(bais);
                Trace.logFine(STRINGS[69], STRINGS[66]);
                int notification = 0;
                String message = "";
                int port = 0;
                while (true)
                {
                    int type = dis.readUnsignedByte();
                    if (type == 255)
                    {
                        break;
                    }
                    else if (type == 1)
                    {
                        Trace.logFine(STRINGS[69], STRINGS[72]);
                        int length = dis.readUnsignedShort();
                        notification = dis.readUnsignedShort();
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[63] +
                            length);
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[67] +
                                           notification);
                        continue;
                    }
                    else if (type == 2)
                    {
                        Trace.logFine(STRINGS[69], STRINGS[65]);
                        int length = dis.readUnsignedShort();
                        byte[] b = new byte[length];
                        dis.readFully(b);
                        message = new String(b, STRINGS[14]);
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[63] +
                            length);
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[61] +
                            message);
                        continue;
                    }
                    else if (type == 3)
                    {
                        Trace.logFine(STRINGS[69], STRINGS[73]);
                        int length = dis.readUnsignedShort();
                        port = dis.readUnsignedShort();
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[63] +
                            length);
                        Trace.logFine(STRINGS[69],
                                                    STRINGS[68] +
                                           port);
                        continue;
                    }
                    Trace.logFine(STRINGS[69],
                                                STRINGS[62] + type);
                    // this tlv isn't interesting, read it, throw it out,
                    // and go on.
                    int length = dis.readUnsignedShort();
                    byte[] b = new byte[length];
                    dis.readFully(b);
                }
                if ((notification == 1) &&
                    (port > 0))
                {
                    Trace.logFine(STRINGS[69], STRINGS[60]);
                    ObserverHint observerHint = new ObserverHint(1, new Integer(port));
                    observable.notifyObservers(observerHint);
                    Trace.logFine(STRINGS[69],
                                                observable.countObservers() +
                        STRINGS[7]);
                    observersNotified = true;
                }
                else if ((notification == 1) &&
                         (message.length() > 0))
                {
                    Trace.logFine(STRINGS[69], STRINGS[75]);
                    ObserverHint observerHint = new ObserverHint(1, message);
                    observable.notifyObservers(observerHint);
                    Trace.logFine(STRINGS[69],
                                                observable.countObservers() +
                        STRINGS[7]);
                    observersNotified = true;
                }
                else
                {
                    // should not happen
                    Trace.logError(STRINGS[69], STRINGS[74]);
                }
            }
            catch (Exception ex)
            {
                Trace.logError(STRINGS[69], STRINGS[70], ex);
            }
        }
    }

    /**
     * This method is used to notify all of the observers that the connection
     * has been lost
     * @param reason the reason
     */
    public void notifyObserverConnectionLost(String reason)
    {
        synchronized(observable)
        {
            if (sslEnabled && backwardCompatible && !setupComplete)
            {
                Trace.logFine(STRINGS[0], STRINGS[8]);
                try
                {
                    // abort all pending requests
                    abortRequests();
                    // open a new connection to the control port
                    Trace.logFine(STRINGS[0], STRINGS[5]);
                    if (useIPv6)
                    {
                        controlSocket = new IPv6Socket();
                    }
                    else
                    {
                        controlSocket = new Socket();
                    }
                    controlSocket.connect(new InetSocketAddress(targetAddress,
                        Asmp.ASMP_PORT), connectTimeout);
                    Trace.logFine(STRINGS[0],
                                                STRINGS[4]);
                    receiveThread.stopThread();
                    transmitThread.stopThread();
                    return;
                }
                catch (IOException ex)
                {
                    Trace.logError(STRINGS[0],
                                                STRINGS[3],
                                                ex);
                    setSessionStatus(SESSION_CONNECTION_LOST);
                    this.stopThread();
                    return;
                }
            }
            // abort all pending requests
            abortRequests();
            // check to see if we're performing a logout
            if (logoutRequested)
            {
                Trace.logFine(STRINGS[0], STRINGS[6]);
                setSessionStatus(SESSION_CLOSED);
                this.stopThread();
                return;
            }
            Trace.logFine(STRINGS[0], STRINGS[1]);
            if (observersNotified)
            {
                Trace.logFine(STRINGS[0], STRINGS[2]);
            }
            else
            {
                observersNotified = true;
                ObserverHint observerHint = new ObserverHint(2, reason);
                observable.notifyObservers(observerHint);
                Trace.logFine(STRINGS[0],
                                            this.observable.countObservers() +
                    STRINGS[7]);
            }
            setSessionStatus(SESSION_CONNECTION_LOST);
            this.stopThread();
        }
    }

    /**
     * This method will wake all pending requests so that they don't block
     * the user any further.
     */
    protected void abortRequests()
    {
        synchronized(this.pendingRequests)
        {
            int size = pendingRequests.size();
            Trace.logFine(STRINGS[50],
                                        STRINGS[49] + size);
            for (int i = 0; i < size; i++)
            {
                AsmpRequest request = (AsmpRequest) pendingRequests.
                                       elementAt(i);
                synchronized(request)
                {
                    Trace.logFine(STRINGS[50],
                                                STRINGS[48] +
                                               request.getCommandID() +
                        STRINGS[51]);
                    request.notify();
                }
            }
        }
    }

    /**
     * Returns the local IP address of the socket.
     * @return the local host address, or null if not connected
     */
    public InetAddress getLocalIpAddress()
    {
        InetAddress addr = null;
        if (dataSocket != null)
        {
            addr = dataSocket.getLocalAddress();
            Trace.logFine(STRINGS[10],
                                        STRINGS[9] +
                                           addr.getHostName() + "" + addr.getHostAddress());
        }
        return addr;
    }

    /**
     * Returns the target address for this session.
     * @return the address of the ASMP server
     */
    public InetAddress getTargetAddress()
    {
        return targetAddress;
    }

    /**
     * Returns the user name associated with this session.
     * @return the user name, or null if no user name is associated with the
     * session
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Sets the user name associated with this session.
     * @param name the user name
     */
    public void setUsername(String name)
    {
        username = name;
    }

    /**
     * Gets the ASMP version of the ASMP server
     * @return the version string
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Gets the major portion of the version, or
     * -1 if not determined.
     * @return the major version
     */
    public int getMajorVersion()
    {
        return majorVersion;
    }

    /**
     * Gets the minor portion of the version, or
     * -1 if not determined.
     * @return the minor version
     */
    public int getMinorVersion()
    {
        return minorVersion;
    }

    /**
     * Tests if the session setup is complete to the point
     * where further communcations must be with the 'data'
     * socket, not the 'control' socket.
     * @return true/false
     */
    public boolean isSessionSetupComplete()
    {
        return setupComplete;
    }

    /**
     * Tests to see if we are running in backwards compatible mode.
     * @return true/false
     */
    public boolean isBackwardCompatible()
    {
        return backwardCompatible;
    }

    /**
     * Tests to see if the SSL connection flag is enabled.
     * @return true/false
     */
    public boolean isSslConnection()
    {
        return sslEnabled;
    }

    /**
     * Sets a property for this object
     * @param key the key string
     * @param value the value string
     */
    public void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
    }

    /**
     * Gets a property as an integer
     * @param key the key string
     * @param defValue the default value as a string
     * @return the integer representation of the value
     */
    public int getIntProperty(String key, String defValue)
    {
        return new Integer(properties.getProperty(key, defValue).
                           trim()).intValue();
    }

    /**
     * The properties for this object
     */
    private Properties properties = new Properties();

    /**
     * The map for this object
     */
    private Map sessionMap = new HashMap();

    /**
     * Gets a map for this object
     * @return the map for this object
     */
    public Map getSessionMap()
    {
        return sessionMap;
    }

    /**
     * Used by the keep alive thread to get the next request ID.
     * @param session the session
     * @return the next request ID
     */
    static int nextRequestId(ThreadAsmpSession session)
    {
        return session.nextRequestId();
    }

    /**
     * Used by the keep alive thread to send a request and wait for its reply.
     * @param session the session
     * @param request the request
     * @param timeout timeout in milliseconds
     * @return the status
     * @throws ExceptionRequestFailed in the event of failure
     */
    static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeout) throws
        ExceptionRequestFailed
    {
        return session.sendRequest(request, timeout);
    }

    /**
     * The default connection timeout in milliseconds
     */
    public final static int DEFAULT_TCP_CONNECTION_TIMEOUT = 5000;

    /**
     * The default session setup timeout in milliseconds
     */
    public final static int DEFAULT_SESSION_SETUP_TIMEOUT = 5000;

    /**
     * The default SSL connect timeout in milliseconds
     */
    public final static int DEFAULT_SSL_CONNECTION_TIMEOUT = 30000;

    /**
     * The default TCP connection retries
     */
    public final static int DEFAULT_TCP_CONNECTION_RETRIES = 0;

    /**
     * The default TCP connection retry delay
     */
    public final static int DEFAULT_TCP_CONNECTION_RETRY_DELAY = 500;

    /**
     * This is the property name for controling the login timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String LOGIN_TIMEOUT;

    /**
     * This is the property name for controling the logout timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String LOGOUT_TIMEOUT;

    /**
     * This is the property name for controling the SNMP timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String SNMP_TIMEOUT;

    /**
     * This is the property name for controling the version info timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String VERSION_TIMEOUT;

    /**
     * This is the property name for controling the open write timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String OPEN_WRITE_TIMEOUT;

    /**
     * This is the property name for controling the write timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String WRITE_TIMEOUT;

    /**
     * This is the property name for controling the close write timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String CLOSE_WRITE_TIMEOUT;

    /**
     * This is the property name for controling the open read timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String OPEN_READ_TIMEOUT;

    /**
     * This is the property name for controling the read timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String READ_TIMEOUT;

    /**
     * This is the property name for controling the close read timeout for the ASMP session.
     * @see #getIntProperty(java.lang.String, java.lang.String)
     */
    public final static String CLOSE_READ_TIMEOUT;

    /**
     * This is the property name for the keep alive setting of the ASMP session.
     */
    public final static String KEEP_ALIVE;

    /**
     * The session is not established
     */
    static public final int SESSION_NOT_ESTABLISHED = 0;

    /**
     * The session is creation is in progress
     */
    static public final int SESSION_CREATION_INPROGRESS = 1;

    /**
     * The session is created and operational
     */
    static public final int SESSION_OPERATIONAL = 2;

    /**
     * The session is creation failed
     */
    static public final int SESSION_FAILED = 3;

    /**
     * The session is is canceled
     */
    static public final int SESSION_CANCELED = 4;

    /**
     * The session was disconnected
     */
    static public final int SESSION_CONNECTION_LOST = 5;

    /**
     * The session was closed
     */
    static public final int SESSION_CLOSED = 6;

    /**
     * The resource bundle of this package
     */
    static ResourceBundle resourceBundle;

    /**
     * The encoded strings used by this class
     */
    private static final String[] STRINGS;

    /**
     * This is the list of pending requests for this session
     */
    private BlockingQueue pendingRequests = new BlockingQueue();

    /**
     * The keep alive thread
     */
    private KeepAliveThread keepAliveThread;

    /**
     * This is the counter for the request ID's of this session
     */
    private int requestCounter = 0;

    /**
     * This flag is not used.
     */
    private boolean unusedFlag = false;

    /**
     * Flag to indicate if the observers have been notified
     */
    private boolean observersNotified = false;

    /**
     * Flag to indicate if we logged out of this session
     */
    private boolean logoutRequested = false;

    /**
     * This flag indicates that the session setup process
     * is complete, and any future communications
     * have to be with the 'data' socket.
     */
    private boolean setupComplete = false;

    /**
     * This flag indicates that we are backwards compatible
     */
    private boolean backwardCompatible = false;

    /**
     * This value indicates that we have SSL enabled for this session
     */
    private boolean sslEnabled = false;

    /**
     * The observers of this session
     */
    private SessionObservable observable = new SessionObservable(this);

    /**
     * This flag indicates that the session setup process
     * was canceled.
     */
    private boolean setupCanceled = false;

    /**
     * This flag indicates whether or not certificates should be verified
     * by the client.
     */
    private boolean verifyCertificates = false;

    /**
     * The user name associated with this session
     */
    private String username = null;

    /**
     * The version of the ASMP server
     */
    private String version = null;

    /**
     * The major portion
     */
    private int majorVersion = -1;

    /**
     * The minor portion
     */
    private int minorVersion = -1;

    /**
     * This holds the session status
     */
    private int sessionStatus = SESSION_NOT_ESTABLISHED;

    /**
     * This is the socket to the ASMP server
     */
    private Socket controlSocket = null;

    /**
     * This is the socket used for communication once the session
     * setup is complete.
     */
    private Socket dataSocket = null;

    /**
     * This is the TCP connection timeout
     */
    private int connectTimeout;

    /**
     * The TCP connection retries
     */
    private int connectRetries;

    /**
     * The delay in milliseconds between TCP connection retries
     */
    private int connectRetryDelay;
    
    /**
     * This is the ASMP setup timeout
     */
    private int setupTimeout;

    /**
     * This is the target host's IP address
     */
    InetAddress targetAddress;

    /**
     * This is the target host's IP address text representation
     */
    private String targetHostAddress;

    /**
     * This is the SSL connect timeout
     */
    private int sslConnectionTimeout;

    /**
     * This is the key store file
     */
    private String keyStoreFile;

    /**
     * This is the key store password
     */
    private String keyStorePassword;

    /**
     * This is the key password
     */
    private String keyPassword;
    
    /**
     * The client private key
     */
    private PrivateKey clientPrivateKey = null;

    /**
     * The client certificate
     */
    private X509Certificate clientCertificate = null;

    /**
     * The certificate which the server certificate must match
     */
    private X509Certificate serverCertificate = null;

    /**
     * The raw data of the private key and certificate chain
     * for client side certificates
     */
    private byte[] certificateData = null;

    /**
     * The alias of the private key and certificate chain
     * in a PKCS#12 style Key Store file
     */
    private String certificateAlias = null;

    /**
     * This thread is used to transmit data to the ASMP server
     */
    private ThreadAsmpTx transmitThread;

    /**
     * This is a thread to receive data from the ASMP server
     */
    private ThreadAsmpRx receiveThread;

    static
    {
        String[] table = new String[186];
        READ_TIMEOUT = decodeChars(prepareChars(""));
        OPEN_READ_TIMEOUT = decodeChars(prepareChars(""));
        WRITE_TIMEOUT = decodeChars(prepareChars(""));
        CLOSE_WRITE_TIMEOUT = decodeChars(prepareChars(""));
        KEEP_ALIVE = decodeChars(prepareChars(""));
        SNMP_TIMEOUT = decodeChars(prepareChars(""));
        OPEN_WRITE_TIMEOUT = decodeChars(prepareChars(""));
        CLOSE_READ_TIMEOUT = decodeChars(prepareChars(""));
        LOGOUT_TIMEOUT = decodeChars(prepareChars(""));
        VERSION_TIMEOUT = decodeChars(prepareChars(""));
        LOGIN_TIMEOUT = decodeChars(prepareChars(""));
        table[0] = decodeChars(prepareChars(""));
        table[1] = decodeChars(prepareChars(""));
        table[2] = decodeChars(prepareChars(""));
        table[3] = decodeChars(prepareChars(""));
        table[4] = decodeChars(prepareChars(""));
        table[5] = decodeChars(prepareChars(""));
        table[6] = decodeChars(prepareChars(""));
        table[7] = decodeChars(prepareChars(""));
        table[8] = decodeChars(prepareChars(""));
        table[9] = decodeChars(prepareChars(""));
        table[10] = decodeChars(prepareChars(""));
        table[11] = decodeChars(prepareChars(""));
        table[12] = decodeChars(prepareChars(""));
        table[13] = decodeChars(prepareChars(""));
        table[14] = decodeChars(prepareChars(""));
        table[15] = decodeChars(prepareChars(""));
        table[16] = decodeChars(prepareChars(""));
        table[17] = decodeChars(prepareChars(""));
        table[18] = decodeChars(prepareChars(""));
        table[19] = decodeChars(prepareChars(""));
        table[20] = decodeChars(prepareChars(""));
        table[21] = decodeChars(prepareChars(""));
        table[22] = decodeChars(prepareChars(""));
        table[23] = decodeChars(prepareChars(""));
        table[24] = decodeChars(prepareChars(""));
        table[25] = decodeChars(prepareChars(""));
        table[26] = decodeChars(prepareChars(""));
        table[27] = decodeChars(prepareChars(""));
        table[28] = decodeChars(prepareChars(""));
        table[29] = decodeChars(prepareChars(""));
        table[30] = decodeChars(prepareChars(""));
        table[31] = decodeChars(prepareChars(""));
        table[32] = decodeChars(prepareChars(""));
        table[33] = decodeChars(prepareChars(""));
        table[34] = decodeChars(prepareChars(""));
        table[35] = decodeChars(prepareChars(""));
        table[36] = decodeChars(prepareChars(""));
        table[37] = decodeChars(prepareChars(""));
        table[38] = decodeChars(prepareChars(""));
        table[39] = decodeChars(prepareChars(""));
        table[40] = decodeChars(prepareChars(""));
        table[41] = decodeChars(prepareChars(""));
        table[42] = decodeChars(prepareChars(""));
        table[43] = decodeChars(prepareChars(""));
        table[44] = decodeChars(prepareChars(""));
        table[45] = decodeChars(prepareChars(""));
        table[46] = decodeChars(prepareChars(""));
        table[47] = decodeChars(prepareChars(""));
        table[48] = decodeChars(prepareChars(""));
        table[49] = decodeChars(prepareChars(""));
        table[50] = decodeChars(prepareChars(""));
        table[51] = decodeChars(prepareChars(""));
        table[52] = decodeChars(prepareChars(""));
        table[53] = decodeChars(prepareChars(""));
        table[54] = decodeChars(prepareChars(""));
        table[55] = decodeChars(prepareChars(""));
        table[56] = decodeChars(prepareChars(""));
        table[57] = decodeChars(prepareChars(""));
        table[58] = decodeChars(prepareChars(""));
        table[59] = decodeChars(prepareChars(""));
        table[60] = decodeChars(prepareChars(""));
        table[61] = decodeChars(prepareChars(""));
        table[62] = decodeChars(prepareChars(""));
        table[63] = decodeChars(prepareChars(""));
        table[64] = decodeChars(prepareChars(""));
        table[65] = decodeChars(prepareChars(""));
        table[66] = decodeChars(prepareChars(""));
        table[67] = decodeChars(prepareChars(""));
        table[68] = decodeChars(prepareChars(""));
        table[69] = decodeChars(prepareChars(""));
        table[70] = decodeChars(prepareChars(""));
        table[71] = decodeChars(prepareChars(""));
        table[72] = decodeChars(prepareChars(""));
        table[73] = decodeChars(prepareChars(""));
        table[74] = decodeChars(prepareChars(""));
        table[75] = decodeChars(prepareChars(""));
        table[76] = decodeChars(prepareChars(""));
        table[77] = decodeChars(prepareChars(""));
        table[78] = decodeChars(prepareChars(""));
        table[79] = decodeChars(prepareChars(""));
        table[80] = decodeChars(prepareChars(""));
        table[81] = decodeChars(prepareChars(""));
        table[82] = decodeChars(prepareChars(""));
        table[83] = decodeChars(prepareChars(""));
        table[84] = decodeChars(prepareChars(""));
        table[85] = decodeChars(prepareChars(""));
        table[86] = decodeChars(prepareChars(""));
        table[87] = decodeChars(prepareChars(""));
        table[88] = decodeChars(prepareChars(""));
        table[89] = decodeChars(prepareChars(""));
        table[90] = decodeChars(prepareChars(""));
        table[91] = decodeChars(prepareChars(""));
        table[92] = decodeChars(prepareChars(""));
        table[93] = decodeChars(prepareChars(""));
        table[94] = decodeChars(prepareChars(""));
        table[95] = decodeChars(prepareChars(""));
        table[96] = decodeChars(prepareChars(""));
        table[97] = decodeChars(prepareChars(""));
        table[98] = decodeChars(prepareChars(""));
        table[99] = decodeChars(prepareChars(""));
        table[100] = decodeChars(prepareChars(""));
        table[101] = decodeChars(prepareChars(""));
        table[102] = decodeChars(prepareChars(""));
        table[103] = decodeChars(prepareChars(""));
        table[104] = decodeChars(prepareChars(""));
        table[105] = decodeChars(prepareChars(""));
        table[106] = decodeChars(prepareChars(""));
        table[107] = decodeChars(prepareChars(""));
        table[108] = decodeChars(prepareChars(""));
        table[109] = decodeChars(prepareChars(""));
        table[110] = decodeChars(prepareChars(""));
        table[111] = decodeChars(prepareChars(""));
        table[112] = decodeChars(prepareChars(""));
        table[113] = decodeChars(prepareChars(""));
        table[114] = decodeChars(prepareChars(""));
        table[115] = decodeChars(prepareChars(""));
        table[116] = decodeChars(prepareChars(""));
        table[117] = decodeChars(prepareChars(""));
        table[118] = decodeChars(prepareChars(""));
        table[119] = decodeChars(prepareChars(""));
        table[120] = decodeChars(prepareChars(""));
        table[121] = decodeChars(prepareChars(""));
        table[122] = decodeChars(prepareChars(""));
        table[123] = decodeChars(prepareChars(""));
        table[124] = decodeChars(prepareChars(""));
        table[125] = decodeChars(prepareChars(""));
        table[126] = decodeChars(prepareChars(""));
        table[127] = decodeChars(prepareChars(""));
        table[128] = decodeChars(prepareChars(""));
        table[129] = decodeChars(prepareChars(""));
        table[130] = decodeChars(prepareChars(""));
        table[131] = decodeChars(prepareChars(""));
        table[132] = decodeChars(prepareChars(""));
        table[133] = decodeChars(prepareChars(""));
        table[134] = decodeChars(prepareChars(""));
        table[135] = decodeChars(prepareChars(""));
        table[136] = decodeChars(prepareChars(""));
        table[137] = decodeChars(prepareChars(""));
        table[138] = decodeChars(prepareChars(""));
        table[139] = decodeChars(prepareChars(""));
        table[140] = decodeChars(prepareChars(""));
        table[141] = decodeChars(prepareChars(""));
        table[142] = decodeChars(prepareChars(""));
        table[143] = decodeChars(prepareChars(""));
        table[144] = decodeChars(prepareChars(""));
        table[145] = decodeChars(prepareChars(""));
        table[146] = decodeChars(prepareChars(""));
        table[147] = decodeChars(prepareChars(""));
        table[148] = decodeChars(prepareChars(""));
        table[149] = decodeChars(prepareChars(""));
        table[150] = decodeChars(prepareChars(""));
        table[151] = decodeChars(prepareChars(""));
        table[152] = decodeChars(prepareChars(""));
        table[153] = decodeChars(prepareChars(""));
        table[154] = decodeChars(prepareChars(""));
        table[155] = decodeChars(prepareChars(""));
        table[156] = decodeChars(prepareChars(""));
        table[157] = decodeChars(prepareChars(""));
        table[158] = decodeChars(prepareChars(""));
        table[159] = decodeChars(prepareChars(""));
        table[160] = decodeChars(prepareChars(""));
        table[161] = decodeChars(prepareChars(""));
        table[162] = decodeChars(prepareChars(""));
        table[163] = decodeChars(prepareChars(""));
        table[164] = decodeChars(prepareChars(""));
        table[165] = decodeChars(prepareChars(""));
        table[166] = decodeChars(prepareChars(""));
        table[167] = decodeChars(prepareChars(""));
        table[168] = decodeChars(prepareChars(""));
        table[169] = decodeChars(prepareChars(""));
        table[170] = decodeChars(prepareChars(""));
        table[171] = decodeChars(prepareChars(""));
        table[172] = decodeChars(prepareChars(""));
        table[173] = decodeChars(prepareChars(""));
        table[174] = decodeChars(prepareChars(""));
        table[175] = decodeChars(prepareChars(""));
        table[176] = decodeChars(prepareChars(""));
        table[177] = decodeChars(prepareChars(""));
        table[178] = decodeChars(prepareChars(""));
        table[179] = decodeChars(prepareChars(""));
        table[180] = decodeChars(prepareChars(""));
        table[181] = decodeChars(prepareChars(""));
        table[182] = decodeChars(prepareChars(""));
        table[183] = decodeChars(prepareChars(""));
        table[184] = decodeChars(prepareChars(""));
        table[185] = decodeChars(prepareChars(""));
        STRINGS = table;
        resourceBundle = ResourceBundle.getBundle(decodeChars(prepareChars("")));
    }

    /**
     * First step of decoding an encoded string.
     * @param s the encoded string
     * @return the characters to decode
     */
    private static char[] prepareChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x56;
        }
        return chars;
    }

    /**
     * Decodes the characters with a repeating five value xor key.
     * @param chars the characters to decode, changed in place
     * @return the decoded, interned string
     */
    private static String decodeChars(char[] chars)
    {
        int length = chars.length;
        for (int index = 0; length > index; index++)
        {
            char c = chars[index];
            int key;
            switch (index % 5)
            {
            case 0:
                key = 20;
                break;
            case 1:
                key = 116;
                break;
            case 2:
                key = 53;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 86;
                break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
