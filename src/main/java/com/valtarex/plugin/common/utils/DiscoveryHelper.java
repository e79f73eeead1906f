/*
 * Decides during configured discovery whether an appliance should be skipped, and probes its TCP
 * ports. preDiscovery rejects appliances that report board info, then connects to ports 3871 and
 * 3502. After that it asks the appliance for its model over AvTransFacade. On failure it either
 * resets the certificate and retries (handshake failure while replacing a unit), or retries with
 * avctDefaultCert forced to 1024. Failures are kept in two instance fields that
 * isApplianceHandShakeError and isApplianceHandShakeErrorDesc read, so those calls belong on the
 * same instance after preDiscovery. Port results are cached in the caller's info map under keys
 * built from the port text, so each port is probed once per map; PortTester runs each single
 * check.
 */
package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.lib.util.OS;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class DiscoveryHelper
{
    private static final Logger logger = LoggerUtil.getLogger();

    /**
     * Read from the system property DiscoverHelper.PRESCAN_TIMEOUT with a default of 2000; used as
     * both the TCP connect timeout and the socket read timeout.
     */
    private static final int PRESCAN_TIMEOUT = Integer.getInteger("DiscoverHelper.PRESCAN_TIMEOUT", 2 * 1000);

    private static final String NNM_ALTERPATH_PRODUCT_DOMAIN =
        "com.valtarex.alterpath.product.nmm.common.discoveryinfoMap";

    private static final String ALTERPATH_BOARD_INFO = "alterpathBoardInfo";

    private static final String GSP_MODEL = "com.valtarex.gsp.model";

    public static final String GSP_APPLIANCE_IP = "com.valtarex.gsp.model.ip";

    private static final String GSP_MODEL_ERROR = "MODEL_ERROR";
    
    /**
     * Set only when the retry after a replacement handshake failure also fails; holds the first
     * exception, not the retry's.
     */
    private Throwable preDiscoveryFailedException;
    /**
     * Set when the first model exchange fails for any other reason; neither field is cleared by
     * this class, so values persist across preDiscovery calls on one instance.
     */
    private Throwable preDiscoveryFailedException2048;
    
    /**
     * Check if we are connecting to an old appliance by read "boardInfo" field in Discovery info
     * 
     * @param discoveryInfo - the discovery map that came in discover packet
     * @return true if the board info is present and not blank
     */
    public boolean isOldAppliance(Map discoveryInfo)
    {
        Map alterpathMap = (Map) discoveryInfo.get(NNM_ALTERPATH_PRODUCT_DOMAIN);
        if (alterpathMap != null) {
            String boardInfo = (String) alterpathMap.get(ALTERPATH_BOARD_INFO);
            if (boardInfo != null) {
                // Whitespace-only board info counts as absent, so " " returns false.
                boardInfo = boardInfo.trim();
                if (boardInfo.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * return true if remote unit is not supported or if unit info 
     * is not available.
     * 
     * Check the remote unit info by get and parse the 
     * model info. If issues are found, return true. Save 
     * the model obtained from the device into the info map.
     * 
     * Log with proper levels according to issues found. 
     * 
     * @param entityMap
     * @param supportedModels
     * @param info
     * @return true if discovery should be skipped
     */
    public boolean preDiscovery(Map entityMap, String[] supportedModels, Map info)
    {
        boolean skipDiscovery = false;
        
        String szClassification = (String) entityMap.get("AvctClassification");
        // Only configured discovery is screened; any other classification returns false without
        // probing.
        if ("avctConfiguredDiscovery".equals(szClassification)) {
            boolean oldAppliance = isOldAppliance(info);

            if (oldAppliance) {
                skipDiscovery = true;
            }else{
                // Besides the verdict, this writes the port results and the resolved IP into info.
                boolean connectionFailed = checkADSAP2andHTTPSPorts(entityMap, info);
                if (connectionFailed) {
                    skipDiscovery = true;
                }else{
                    // A missing oid becomes 0 and is written back into entityMap;
                    // DSViewCertificateAndKeyProvider maps a zero oid to a global bundle.
                    Long oid = (Long) entityMap.get("AvctOid");
                    if (oid == null) {
                        oid = new Long(0L);
                        entityMap.put("AvctOid", oid);
                    }
                    // A model already stored in info skips the whole exchange, including the
                    // fallbacks.
                    String model = (String) info.get(GSP_MODEL);
                    if (model == null) {
                        AvTransFacade avtf = AvTransFacade.getInstance();
                        try {
                            Map rspMap = avtf.exchangeDocument(entityMap, "dsview.preDiscovery", "get", 60000);
                            model = (String)rspMap.get("model");
                            if (model == null) {
                                model = GSP_MODEL_ERROR;
                            }
                            // On success the certificate is pushed when replacing a unit, and the
                            // address is then recorded with "2048" so later certificate selection
                            // for it uses the 2048 global material.
                            pushCertificateIfRequired(entityMap);
                            entityMap.put("avctDefaultCert","2048");
                            String ipAddress = (String)entityMap.get("AvctAddress");
                            DSViewHelper.getInstance().setToApplianceMap(ipAddress, entityMap);                             

                        } catch (Throwable ex) {
                            
                            // Only an SSLHandshakeException carried as the cause, during a
                            // replacement, takes the re-init path. addCertificateAndOid is called
                            // with null and the exchange is retried once.
                            if (ex.getCause() instanceof SSLHandshakeException && "avctFilePushReasonReplacement".equals(entityMap.get("AvctDiscoverReason"))) {
                                try {
                                    //re init cert
                                    DSViewHelper.getInstance().addCertificateAndOid(entityMap, null);
                                    Map rspMap = avtf.exchangeDocument(entityMap, "dsview.preDiscovery", "get", 60000);
                                    model = (String)rspMap.get("model");
                                    if (model == null) {
                                        model = GSP_MODEL_ERROR;
                                    }
                                } catch (DSViewException e) {
                                    preDiscoveryFailedException = ex;
                                    model = GSP_MODEL_ERROR;
                                    // When WARNING is not loggable the failure goes out at SEVERE
                                    // without the stack trace; otherwise at WARNING with it.
                                    if (!logger.isLoggable(Level.WARNING)) {
                                        logger.log(Level.SEVERE, "find cause not working... could not read appliance model " + entityMap.get("AvctAddress"));
                                    } else {
                                        logger.log(Level.WARNING, "find cause not working... could not read appliance model " + entityMap.get("AvctAddress"), ex);
                                    }
                                }
                            } else {
                                // Any other failure, for example a timeout, falls back to
                                // preDiscoveryNew, which tags the address with "1024" before
                                // retrying.
                                preDiscoveryFailedException2048 = ex;
                                model = preDiscoveryNew(entityMap);
                                if (model == null)
                                    model = GSP_MODEL_ERROR;
                                if (!logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.SEVERE, "could not read appliance model " + entityMap.get("AvctAddress"));
                                } else {
                                    logger.log(Level.WARNING, "could not read appliance model " + entityMap.get("AvctAddress"));
                                }
                            }
                        }

                        //Set the final model info into device configuration
                        info.put(GSP_MODEL, model);
                    }

                    // Matching is exact and case-sensitive: model "ACS" against a list holding
                    // only "ACS8000" skips discovery.
                    if (!GSP_MODEL_ERROR.equals(model)) {
                        boolean supportedModel = false;
                        for (int i = 0; i < supportedModels.length; i++) {
                            if (model.equals(supportedModels[i])) {
                                supportedModel = true;
                                break;
                            }
                        }

                        if (!supportedModel)
                            skipDiscovery = true;
                    } else {
                        skipDiscovery = true;
                    }
                }
            }
        }
        

        return skipDiscovery;
    }
    
	private void pushCertificateIfRequired(Map entityMap) throws DSViewException {
		// Acts only for a replacement whose stored unit certificate is neither global certificate.
		// The unit's oid and certificate are registered, and its certificate and key are pushed
		// into the appliance. A 5 second pause follows before the model is read.
		if ("avctFilePushReasonReplacement".equals(entityMap
				.get("AvctDiscoverReason"))) {
			DSViewHelper dsvh = DSViewHelper.getInstance();
			Map replacedUnitMap = dsvh.getDatabaseUnitMapByOid(entityMap);
			if (replacedUnitMap != null) {
				X509Certificate cert = (X509Certificate) replacedUnitMap
						.get("AvctUnitCertificate");
				if (!dsvh.getApplianceGlobalCertificate().equals(cert) && !dsvh.getApplianceGlobalCertificate2048().equals(cert)) {
					PrivateKey key = (PrivateKey) replacedUnitMap
							.get("AvctUnitCertificatePrivateKey");
					dsvh.addCertificateAndOid(entityMap, replacedUnitMap);
					dsvh.setCertificatesInAppliance(entityMap, cert, key);
					// since it takes some time to set the certs in the
					// appliance, we must sleep otherwise we won't be able to
					// get the basic model info.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException iex) {
						logger.log(Level.FINEST, "error in sleep", iex);
					}
				}
			}
		}
	}
	
	/**
	 * The field is only assigned after its cause was already checked to be an
	 * SSLHandshakeException, so this is true whenever that field is set.
	 */
	public boolean isApplianceHandShakeError() {
		boolean result = false;
		if (preDiscoveryFailedException != null) {
			return preDiscoveryFailedException.getCause() instanceof SSLHandshakeException;
		}
		return result;
	}
	

	/**
	 * Holds at most one key; the replacement-retry failure takes precedence over the 2048 failure.
	 */
	public Map<String, String> isApplianceHandShakeErrorDesc() {
		Map<String, String> resultMap = new HashMap<String, String>();
		if (preDiscoveryFailedException != null) {
			resultMap.put("preDiscoveryFailedException", "true");
		} else if (preDiscoveryFailedException2048 != null) {
			resultMap.put("preDiscoveryFailedException2048", "true");
		}
		return resultMap;
	}
    
    
    /**
     * Port 3502 is probed only when 3871 answers; true means one of them was found closed.
     */
    public static boolean checkADSAP2andHTTPSPorts(Map entityMap, Map info)
    {
        boolean connectionFailed = false;
        String address = (String) entityMap.get("AvctAddress");
        if (!isPortAvailable(address, "TCP/3871", info)) {
            logger.info(address + " does not answer to ADSAP2 (3871)");
            connectionFailed = true;
        }else if (!isPortAvailable(address, "TCP/3502", info)){
            logger.info(address + " does not answer to HTTPS (port 3502)");
            connectionFailed = true;
        }
        
        return connectionFailed;
    }

    /**
     * <p>
     * Tests a port to see if it should receive connections. Returns false only if the port was found closed.
     */
    public static boolean isPortAvailable(String szHost, String szPort, Map results)
    {
        // A null cached result (neither open nor closed) counts as available; a UDP port whose
        // send succeeds ends up that way.
        prescan(szHost, results, szPort);
        Boolean ret =
            (Boolean) results.get("Avct" + Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase());
        return ret == null ? true : ret.booleanValue();
    }

    private static void prescan(String szHost, Map results, String szPort)
    {
        List portTesters = null;

        if (portTesters == null) {
            // An existing key, even with a null value, prevents a second probe of the same port
            // for this map.
            if (!results.containsKey("Avct" + Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase())) {
                PortTester pt = new PortTester(szPort, false);
                pt.checkHost(szHost);
                updateResults(pt, results);
            }
            return;
        }

        if (results.containsKey("AvctPrescanComplete")) {
            return;
        }
        results.put("AvctPrescanComplete", null);

        // initiate all port checks
        for (Iterator iter = portTesters.iterator(); iter.hasNext();) {
            PortTester pt = (PortTester) iter.next();
            pt.checkHost(szHost);
        }

        // check results
        for (Iterator iter = portTesters.iterator(); iter.hasNext();) {
            PortTester pt = (PortTester) iter.next();
            updateResults(pt, results);
        }

    }

    private static void updateResults(PortTester pt, Map results)
    {
        Boolean val = null;
        if (pt.isOpen()) {
            val = Boolean.TRUE;
            // The resolved remote IP is recorded only when a connection succeeded.
            results.put(GSP_APPLIANCE_IP, pt.m_remoteIpAddress);
        } else if (pt.isClosed()) {
            val = Boolean.FALSE;
        }

        String szPort = pt.getPort();
        // Key example: "TCP/3871" becomes "AvctTcp/3871".
        results.put("Avct" + Character.toUpperCase(szPort.charAt(0)) + szPort.substring(1).toLowerCase(), val);
    }

    /**
     * <p>
     * Tests for a single port.
     */
    private static class PortTester implements Runnable
    {
        private final String m_szPort;

        private final Thread m_thread;

        /**
         * m_open and m_closed both false means the result is unknown.
         */
        private boolean m_open;

        private boolean m_closed;

        /**
         * Set by checkHost and cleared by the worker thread; isOpen and isClosed block while it is
         * true.
         */
        private boolean m_waiting;

        private boolean m_kill;

        private String m_szHost;
        
        private String m_remoteIpAddress;

        /**
         * With async the constructor starts a daemon, minimum-priority worker thread that waits
         * for checkHost; this class only creates synchronous testers.
         */
        public PortTester(String szPort, boolean async)
        {
            m_szPort = szPort;
            if (async) {
                m_thread = new Thread(this);
                m_thread.setDaemon(true);
                m_thread.setName("PortTester[" + m_szPort + "]");
                m_thread.setPriority(Thread.MIN_PRIORITY);
                m_thread.start();
            } else
                m_thread = null;
        }

        /**
         * <p>
         * Answers the port that this instance is associated.
         */
        public String getPort()
        {
            return m_szPort;
        }

        /**
         * <p>
         * Verifies that calling connect() on a socket will succeed (instead of blocking), provided that this loopback address is reachable.
         * </p>
         */
        private void verifyTcpOutgoingConnectionsUnblocked() throws IOException
        {
            // The class lock serializes this across all testers. It listens on an ephemeral
            // loopback port, connects two non-blocking channels to it and accepts each pending
            // connection; the 10 second accept timeout is swallowed, and every socket is closed in
            // finally.
            synchronized (DiscoveryHelper.class) {
                ServerSocket ss = null;
                SocketChannel s1 = null;
                SocketChannel s2 = null;

                try {
                    InetAddress lh = InetAddress.getByName("127.0.0.1");
                    ss = new ServerSocket(0, 10, lh);
                    ss.setSoTimeout(10000); // 10 seconds

                    s1 = SocketChannel.open();
                    s1.configureBlocking(false);
                    if (!s1.connect(new InetSocketAddress(lh, ss.getLocalPort()))) {
                        ss.accept();
                        s1.finishConnect();
                    }
                    s2 = SocketChannel.open();
                    s2.configureBlocking(false);
                    if (!s2.connect(new InetSocketAddress(lh, ss.getLocalPort()))) {
                        ss.accept();
                        s2.finishConnect();
                    }

                } catch (SocketTimeoutException ste) {
                    // looks like the stack is misbehaving - reset our sockets
                } finally {
                    try {
                        ss.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        s1.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        s2.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        /**
         * <p>
         * Internal work method that performs the actual port test.
         */
        private void internalCheckHost(String szHost)
        {
            // Ports are written "TCP/nnnn" or "UDP/nnnn", with the prefix matched
            // case-insensitively and the number parsed from index 4; other prefixes leave both
            // flags false.
            if (m_szPort.toUpperCase().startsWith("TCP/")) {
                Socket socket = new Socket();
                try {
                    if (OS.isWindows()) {
                        verifyTcpOutgoingConnectionsUnblocked();
                    }
                    socket.setSoTimeout(PRESCAN_TIMEOUT);
                    socket.setReuseAddress(true);
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(szHost, Integer.parseInt(m_szPort.substring(4))), PRESCAN_TIMEOUT);
                    m_remoteIpAddress = socket.getInetAddress().getHostAddress();
                    m_open = true;
                } catch (IOException ioe) {
                    // Any IOException, refusal or timeout alike, marks the port closed.
                    m_closed = true;
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignore) {
                    }
                }
            } else if (m_szPort.toUpperCase().startsWith("UDP/")) {
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                    ds.connect(new InetSocketAddress(szHost, Integer.parseInt(m_szPort.substring(4))));
                    // a byte array of size 1 because we are only interested in failed transmits
                    ds.send(new DatagramPacket(new byte[] { 1 }, 1));

                } catch (IOException ioe) {
                    m_closed = true;
                } finally {
                    try {
                        ds.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        /**
         * <p>
         * Checks the prescribed host for this port. If this port has been initialized as an asynchronous port tester, then this method will cause the check to be
         * initiated on a thread of its own.
         */
        public void checkHost(String szHost)
        {
            // Flags are reset first so a reused tester cannot report a previous host's result.
            m_open = false;
            m_closed = false;

            if (m_thread == null) {
                internalCheckHost(szHost);
            } else {
                // In async mode the host is handed to the worker and it is woken; results are read
                // later through isOpen or isClosed.
                synchronized (this) {
                    m_waiting = true;
                    m_szHost = szHost;
                    this.notifyAll();
                }
            }
        }

        /**
         * <p>
         * Answers true if this port should receive connections on this host.
         */
        public boolean isOpen()
        {
            synchronized (this) {
                // Polls in 100 ms waits until the worker clears m_waiting; in synchronous mode
                // m_waiting is never set, so this returns at once.
                while (m_waiting) {
                    try {
                        this.wait(100);
                    } catch (InterruptedException ignore) {
                    }
                }
                return m_open;
            }
        }

        /**
         * <p>
         * Answers true if this port should <em>not</em> receive connections on this host.
         */
        public boolean isClosed()
        {
            synchronized (this) {
                while (m_waiting) {
                    try {
                        this.wait(100);
                    } catch (InterruptedException ignore) {
                    }
                }
                return m_closed;
            }
        }

        /**
         * <p>
         * Performs the port test asynchronously.
         * </p>
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            while (true) {
                synchronized (this) {
                    // The check runs while holding this monitor, so waiting readers resume only
                    // after it ends; the finally clears m_waiting even if the check throws.
                    while (!m_kill && !m_waiting) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    if (m_kill) {
                        break;
                    }
                    try {
                        internalCheckHost(m_szHost);
                    } finally {
                        m_waiting = false;
                        this.notifyAll();
                    }
                }
            }
        }

        /**
         * <p>
         * Terminates this instance's internal thread if used in asynchronous mode.
         */
        public void shutdown()
        {
            if (m_thread != null) {
                synchronized (this) {
                    // The worker sees m_kill on its next wake and leaves its loop; for synchronous
                    // testers this method does nothing.
                    m_kill = true;
                    this.notifyAll();
                }
            }
        }
    }
    
	private String preDiscoveryNew(Map entityMap) {
		// The initial "ACS" is always replaced, by the reply's model or by MODEL_ERROR on any
		// failure.
		String model = "ACS";
		AvTransFacade avtf = AvTransFacade.getInstance();
		try {
			
			// Overwrites the entity's avctDefaultCert and records the address as "1024" before the
			// exchange, so certificate selection for this retry uses 1024 material.
			entityMap.put("avctDefaultCert","1024");
			String ipAddress = (String)entityMap.get("AvctAddress");

			DSViewHelper.getInstance().setToApplianceMap(ipAddress, entityMap);                             
			
			Map rspMap = avtf.exchangeDocument(entityMap,
					"dsview.preDiscovery",
					"get",
					60000);
			model = (String) rspMap.get("model");
			if (model == null) {
				model = GSP_MODEL_ERROR;
			}

		} catch (Throwable ex) {
			model = GSP_MODEL_ERROR;
		}

		return model;
	}

}
