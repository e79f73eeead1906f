/*
 * Carries all plugin traffic to an appliance over Commons HttpClient and plain sockets. The
 * constructor picks the certificate provider, registers the "https" protocol for the whole JVM and
 * builds one pooled client with an idle-connection reaper thread. shutdown stops both. XML
 * documents are POSTed to plugin/avtrans. Files go up and down through plugin/fileTransfer, with
 * metadata in request headers. Socket probes report the local and remote addresses and whether the
 * appliance is reachable. Every call reads the host from the "AvctAddress" map entry and the port
 * from getCommunicationPort. A non-200 status becomes IOException and a socket read timeout
 * becomes TimeoutException.
 */
package com.valtarex.plugin.common.ssl;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.ExtendedPropertiesHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.protocols.socket.IPv6Socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;

/**
 * the class responsible for talk with appiance
 */

public final class ApplianceCommunication implements ApplianceCommunicationInterface
{
    /**
     * Worked out once at class load from the lowercased os.name; "Windows 10" contains "win" and
     * gives true. It only chooses the socket type in getLocalIPAddress.
     */
    private static boolean isWindowsOs = System.getProperty("os.name")
            .toLowerCase().indexOf("win") != -1;
    private final static String AVTRANS_HANDLER_PATH = "plugin/avtrans";
    private final static String AVTRANS_FILE_HANDLER_PATH = "plugin/fileTransfer";

    private static Logger logger = LoggerUtil.getLogger();
    private HttpClient httpClient = null;
    private IdleConnectionTimeoutThread idleTimeoutThread;
    private CertificateAndKeyProvider certAndKeyProvider;
    /**
     * The scheme prepareURL puts in front of every URL; the constructor switches it to "http"
     * through a system property.
     */
    private String protocol = "https";
	/**
	 * Connect timeout in milliseconds, shared by the connection pool and the probe sockets.
	 */
	private static int CONNECTION_TIMEOUT = 5000;

    /*
     * only framework may instantiate this class
     */
    ApplianceCommunication()
    {
        // Default provider, replaced when the system property "<this class
        // name>.certAndKeyProvider" names a class. That class is loaded through this class's
        // loader and built with newInstance, so it needs an accessible no-argument constructor.
        CertificateAndKeyProvider provider = new DSViewCertificateAndKeyProvider();
        
        String className = System.getProperty(getClass().getName() + ".certAndKeyProvider");
        if (className != null) {
            try {
                Class cls = Class.forName(className, true, getClass().getClassLoader());
                provider = (CertificateAndKeyProvider)cls.newInstance();
            } catch(RuntimeException ex) {
                // Runtime exceptions are rethrown as they are and checked ones are wrapped, so a
                // bad provider class stops construction instead of falling back to the default.
                throw ex;
            } catch(Exception ex) {
                throw new RuntimeException("could not create provider " + className, ex);
            }
        }

        String useHttp = System.getProperty(getClass().getName() + ".useHttp");
        // Only "true" after trimming counts, and the check is case-sensitive: " true " selects
        // http, while "TRUE" keeps https.
        if ((useHttp != null) && useHttp.trim().equals("true")) {
            protocol = "http";
        }

        this.certAndKeyProvider = provider;

		ProtocolSocketFactory sockFac = new DSViewSecureProtocolSocketFactory();
		Protocol https = new Protocol("https", sockFac, 3502);
		// registerProtocol writes to a static registry, so every HttpClient https request in this
		// JVM uses this socket factory, with 3502 as the default port.
		Protocol.registerProtocol("https", https);

        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        // No more than 6 connections at once to one appliance; the total across appliances is not
        // capped.
        params.setDefaultMaxConnectionsPerHost(6);
        params.setMaxTotalConnections(Integer.MAX_VALUE);
        params.setConnectionTimeout(CONNECTION_TIMEOUT);
        connectionManager.setParams(params);

        // The reaper wakes every 30 s and closes pooled connections that have been idle longer
        // than 180 s.
        idleTimeoutThread = new IdleConnectionTimeoutThread();
        idleTimeoutThread.addConnectionManager(connectionManager);
        idleTimeoutThread.setTimeoutInterval(30000);
        idleTimeoutThread.setConnectionTimeout(180000);
        idleTimeoutThread.start();

        httpClient = new HttpClient(connectionManager);
    }
    
    /**
     * Each field is nulled after shutdown, so a second call does nothing; the client is gone
     * afterwards, so requests need a new instance.
     */
    public void shutdown()
    {
        if (idleTimeoutThread != null) {
            idleTimeoutThread.shutdown();
            idleTimeoutThread = null;
        }

        if (httpClient != null) {
            MultiThreadedHttpConnectionManager connManager = 
                (MultiThreadedHttpConnectionManager)httpClient.getHttpConnectionManager();
            connManager.shutdown();
            httpClient = null;
        }
    }

    private String prepareURL(String ipAddress, int port, String handlerPath)
    {
        if (ipAddress.indexOf(':') >= 0) {
            ipAddress = "[" + ipAddress + "]";
        }

        return protocol + "://" + ipAddress + ":" + port +
            "/" + handlerPath;
    }

    CertificatesAndKey getCertificatesAndKey(Map applianceMap)
        throws DSViewException
    {
        // Fetches a fresh result from the provider on each call; nothing is cached here.
        return certAndKeyProvider.getCertificatesAndKey(applianceMap);
    }

    /*
     * (non-Javadoc)
     * @see com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface#getDSViewCertificateForAppliance(java.util.Map)
     */
    @Override
    public X509Certificate getDSViewCertificateForAppliance(Map applianceMap) 
    {
        CertificatesAndKey cnk = null;
        try{
        	cnk = getCertificatesAndKey(applianceMap);
        }catch(DSViewException msg){
        	logger.fine("Exception >>>>>"+msg);
        }
        return cnk.getDSViewCert();
    }

    /*
     * (non-Javadoc)
     * @see com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface#getDSViewPrivateKeyForAppliance(java.util.Map)
     */
    @Override
    public PrivateKey getDSViewPrivateKeyForAppliance(Map applianceMap)
    {
        CertificatesAndKey cnk = null;
        try {
        	cnk = getCertificatesAndKey(applianceMap);
        }catch(DSViewException msg){
        	logger.fine("Exception >>>>>"+msg);
        }
    	return cnk.getDSViewKey();
    }

    /*
     * (non-Javadoc)
     * @see com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface#exchangeDocument(java.util.Map, java.lang.String, int)
     */
    @Override
    public String exchangeDocument(Map applianceMap, String document, int timeout)
        throws IOException, TimeoutException
    {
    	String ipAddress = (String)applianceMap.get("AvctAddress");
    	int port = getCommunicationPort(applianceMap);
        PostMethod httpPost = new PostMethod(prepareURL(ipAddress, port, AVTRANS_HANDLER_PATH));
        // The socket read timeout and the "requestTimeout" header both carry the caller's timeout
        // in milliseconds.
        httpPost.getParams().setSoTimeout(timeout);
        // Encoded as UTF-8 to match the charset given in the Content-type header.
        byte[] body = document.getBytes("UTF-8");
        httpPost.setRequestEntity(new ByteArrayRequestEntity(body));
        httpPost.setRequestHeader("Content-type", "text/xml; charset=UTF-8");
        httpPost.setRequestHeader("requestTimeout", Integer.toString(timeout));
    	HostConfiguration hc = new HostConfiguration();
        HostParams hp = new HostParams();
        Object obj = applianceMap;
        // Sets "dsview.param" to the appliance map, which the socket factory reads to choose the
        // certificate and key presented to this appliance.
        hp.setParameter("dsview.param", obj);
        hc.setParams(hp);
        // The same host params are also handed to the socket factory through its static setter,
        // besides being attached to hc.
        DSViewSecureProtocolSocketFactory.setHostParams(hp);
        hc.setHost(ipAddress, port);
        try {
            httpClient.executeMethod(hc, httpPost);
            if (httpPost.getStatusCode() != 200) {
                throw new IOException("http request failure: " +
                        httpPost.getStatusLine());
            }

            // The body is read before the finally block releases the connection back to the pool.
            return httpPost.getResponseBodyAsString();
        } catch(SocketTimeoutException ex) {
            throw new TimeoutException(
                "timeout exchanging document with appliance " + 
                ipAddress, ex);
        } finally {
            httpPost.releaseConnection();
        }
    }

    @Override
    public void uploadFile(Map applianceMap, String sid, String fileName,
            FileType type, InputStream in, int timeout)
        throws IOException, TimeoutException
    {
        // No length is given here, and the entity is cleaned up in finally whether sendFile
        // succeeds or fails.
        InputStreamRequestEntity entity = new InputStreamRequestEntity(in);
            
        try {
        	int port = getCommunicationPort(applianceMap);
            sendFile(applianceMap, sid, fileName, port, entity, timeout, type);
        } finally {
        	entity.cleanUp();
        }
    }

    @Override
    public void uploadFile(Map applianceMap, String sid, String fileName,
			FileType type, InputStream in, long size, int timeout)
			throws IOException, TimeoutException {
		// Same upload with a known body length, passed to the entity together with the stream.
		RequestEntity entity = new InputStreamRequestEntity(in, size);
		int port = getCommunicationPort(applianceMap);
		sendFile(applianceMap, sid, fileName, port, entity, timeout, type);
	}

    /**
     * Unlike exchangeDocument, no HostConfiguration is passed, so the target comes from the URL
     * alone. The file type travels as its number, e.g. PKCS12_CERT is sent as "2".
     */
    private void sendFile(Map applianceMap, String sid, String fileName,
            int port, RequestEntity entity, int timeout, FileType type)
        throws IOException, TimeoutException
    {
    	String ipAddress = (String)applianceMap.get("AvctAddress");
        PostMethod httpPost = new PostMethod(prepareURL(ipAddress, port,AVTRANS_FILE_HANDLER_PATH));
        httpPost.getParams().setSoTimeout(timeout);
        httpPost.setRequestHeader("fileType", Integer.toString(type.getValue()));
        httpPost.setRequestHeader("requestTimeout", Integer.toString(timeout));
        httpPost.setRequestHeader("SID", sid);
        httpPost.setRequestHeader("filename", fileName);
        httpPost.setRequestEntity(entity);

        try {
            httpClient.executeMethod(httpPost);
            if (httpPost.getStatusCode() != 200) {
                throw new IOException("http request failure: " +
                        httpPost.getStatusLine());
            }
        } catch(SocketTimeoutException ex) {
            throw new TimeoutException("timeout uploading file to appliance " 
                + ipAddress, ex);
        } finally {
            httpPost.releaseConnection();
        }
    }

    @Override
    public InputStream downloadFile(Map applianceMap, String sid, String fileName,
    									FileType type, int timeout)
    	throws IOException, TimeoutException
    {
    	String ipAddress = (String)applianceMap.get("AvctAddress");
    	int port = getCommunicationPort(applianceMap);
        GetMethod httpGet = new GetMethod(prepareURL(ipAddress, port, AVTRANS_FILE_HANDLER_PATH));
        httpGet.getParams().setSoTimeout(timeout);
        httpGet.setRequestHeader("fileType", Integer.toString(type.getValue()));
        httpGet.setRequestHeader("requestTimeout", Integer.toString(timeout));
        httpGet.setRequestHeader("SID", sid);
        httpGet.setRequestHeader("filename", fileName);

        // the connection stays open for the returned stream unless something failed
        boolean problem = true;
        InputStream retVal = null;
        try {
        	httpClient.executeMethod(httpGet);
       	
        	if (httpGet.getStatusCode() != 200) {
        		throw new IOException("http request failure: " +
                   httpGet.getStatusLine());
            }
        
        	// Built only after the status check, so a non-200 response never hands out a stream.
        	retVal = new HttpClientResponseBodyInputStream(httpGet);

        	logger.fine("content length = [" + httpGet.getResponseContentLength() + "]");
        	logger.fine("status code = " + httpGet.getStatusCode());
        	logger.fine("is aborted = " + httpGet.isAborted());

        	Header[] headers = httpGet.getResponseHeaders();

        	for (int ii = 0; ii < headers.length; ii++) {
        		logger.fine("headers[" + ii + "]=" + headers[ii]);
        	}

        	// Cleared only once every step has passed; a timeout, a non-200 status or any other
        	// exception leaves it true, so finally releases the connection.
        	problem = false;
        } catch(SocketTimeoutException ex) {
            throw new TimeoutException(
                "timeout downloading file from appliance " + 
                ipAddress, ex);
        } finally {
            if (problem) {
                httpGet.releaseConnection();
            }
        }

        return retVal;
    }
    
    public CertificateAndKeyProvider getCertAndKeyProvider()
    {
        return certAndKeyProvider;
    }
    
    /**
     * Uses 3502 unless the "configurationPort" property is set, e.g. "443" gives 443; a value that
     * is not a number makes parseInt throw NumberFormatException.
     */
    private int getCommunicationPort(Map map) 
    {
		int port = 3502;

        String val = ExtendedPropertiesHelper.getInstance().
             getProperty(map, "configurationPort");
		
		if (val != null) {
			port  = Integer.parseInt(val);
		}

		return port;
    }
    
    @Override
    public String getRemoteIPAddress(Map map)
    {
    	String ipAddress = (String)map.get("AvctAddress");
        Socket s = null;

        try {
            s = new Socket();
            SocketAddress sa = new InetSocketAddress(ipAddress, getCommunicationPort(map));
            // Connects within CONNECTION_TIMEOUT and reports the numeric address actually reached,
            // so a host name resolves to its IP string.
            s.connect(sa, CONNECTION_TIMEOUT);
            InetSocketAddress rsa = (InetSocketAddress)s.getRemoteSocketAddress();
            return rsa.getAddress().getHostAddress();
        } catch(UnknownHostException ex) {
            // Both failure kinds are wrapped in an unchecked exception that names the target
            // address.
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        } catch(IOException ex) {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        } finally {
            if (s != null) {
                // closes the streams if they exist
                try { 
                    s.close(); 
                } catch(IOException ex) { 
                    logger.log(Level.WARNING, "error closing socket (no propagated)", ex);
                }
            }
        }             
    }

    @Override
    public String getLocalIPAddress(Map map)
    {
    	String ipAddress = (String)map.get("AvctAddress");
        Object o = null;
        try {
            InetSocketAddress sa = new InetSocketAddress(ipAddress, getCommunicationPort(map));
            // On Windows an IPv6Socket is used and connected in its constructor; elsewhere a plain
            // unconnected Socket is used.
            if (isWindowsOs) {
                // allows IPv6 resolution
                o = new IPv6Socket(sa.getAddress(), sa.getPort(), CONNECTION_TIMEOUT);
            } else {
                o = new Socket();
            }

            if (!((Socket)o).isConnected()) {
                // IPv6 does the connect on its constructor
                // IPv4 needs to do it now
                ((Socket)o).connect(sa, CONNECTION_TIMEOUT);
            }
            
            // Returns the local interface address the operating system chose for the route to the
            // appliance.
            return ((Socket)o).getLocalAddress().getHostAddress();
        } catch(UnknownHostException ex) {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        } catch(IOException ex) {
            throw new RuntimeException("unable to connect to " + ipAddress, ex);
        } finally {
            if (o != null) {
                // closes the streams if they exist
                try { 
                    ((Socket)o).close(); 
                } catch(IOException ex) { 
                    logger.log(Level.WARNING, "error closing socket (no propagated)", ex);
                }
            }
        }             
    }

    @Override
    public boolean isPrimaryNetworkUp(Map map)
    {
        boolean isPrimaryNetworkUp = false;

        try {
            // Uses a 10000 ms connect timeout; any exception from the probe means false.
            testSocket(map, 10000);
            isPrimaryNetworkUp = true;
        } catch(Exception ex) {
            // The stack trace is logged only when FINE is enabled; otherwise a short warning
            // without it is written.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, 
                    "error checking primary network connection", ex);
            } else {
                logger.log(Level.WARNING, 
                    "error checking primary network connection");
            }
        }
            
        return isPrimaryNetworkUp;
    }

    private void testSocket(Map map, int timeout) throws Exception 
    {
    	String ipAddress = (String)map.get("AvctAddress");
        // test primary network
        Socket socket = new Socket();
        int port = getCommunicationPort(map);
        // If connect throws, the exception goes to the caller. After a successful connect, the
        // socket is closed in finally once the chosen local address has been logged.
        socket.connect(new InetSocketAddress(ipAddress, port), timeout);
        try {
            String address = socket.getLocalAddress().getHostAddress();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("connection to " + ipAddress + 
                    " established thru " + address);
            }
        } finally {
            socket.close();
        }
    }
}
