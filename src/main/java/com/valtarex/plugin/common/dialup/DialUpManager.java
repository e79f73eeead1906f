package com.valtarex.plugin.common.dialup;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reaches appliances over a dial-up (PPP) link when their network is down. The dial-up settings
 * of each appliance are kept by the DSView dial-up manager service. The server's modem takes
 * Hayes commands on a line at the address the setting
 * "com.valtarex.plugin.common.dialup.DialUpManager.modem" gives ("host:port", default
 * 127.0.0.1:3300); once connected, the line is logged in with
 * "PPP &lt;PAP|CHAP&gt; &lt;local address&gt; &lt;remote address&gt; &lt;user&gt; &lt;password&gt;"
 * and answers "UP" or "DOWN &lt;reason&gt;". The link lasts until the line is closed.
 */
public class DialUpManager
{
    /**
     * Read with System.getProperty on every dial, so a changed setting applies to the next link;
     * the value is split at ':' into host and port.
     */
    public static final String MODEM = DialUpManager.class.getName() + ".modem";
    /**
     * Milliseconds; it is both the connect timeout to the modem and the read timeout for each
     * answer, so one step can wait up to a minute.
     */
    private static final int DIAL_TIMEOUT = 60000;

    private static Logger logger = LoggerUtil.getLogger();
    private static DialUpManager instance = new DialUpManager();

    private boolean useDialUp = false;
    /** the open links, by the appliance's own address */
    private final Map<String, Socket> links = new HashMap<String, Socket>();

    private DialUpManager()
    {
    }

    public static DialUpManager getInstance()
    {
        return instance;
    }

    public synchronized void setUseDialUp(boolean useDialUp)
    {
        this.useDialUp = useDialUp;
    }

    /**
     * The appliance was heard from over its network: its dial-up link, if one is open, is hung up.
     */
    public void primaryNetworkUp(Map unit)
    {
        hangUp((String) unit.get("AvctAddress"));
    }

    /**
     * Never returns null: a missing configuration or a service failure gives an empty map, which
     * dial then rejects as dial-up not enabled.
     */
    public Map loadDialUpConfiguration(Map unit)
    {
        try {
            Map config = DSViewHelper.getInstance().getDSViewInterface().getDialupManagerService().getDialConfiguration(unit);
            return config == null ? new HashMap() : config;
        } catch (DSViewException ex) {
            logger.warning("no dial-up configuration for " + unit.get("AvctAddress") + ": " + ex.getMessage());
            return new HashMap();
        }
    }

    /**
     * @return the address to reach the appliance at: its own while its network is up, else the
     *         remote address of its dial-up link
     */
    public String establishDialConnectionIfNecessary(Map unit) throws IOException
    {
        if (ApplianceCommunicationFactory.getInstance().isPrimaryNetworkUp(unit)) {
            return (String) unit.get("AvctAddress");
        }
        synchronized (this) {
            if (!useDialUp) {
                throw new IOException("appliance " + unit.get("AvctAddress") + " is not reachable and dial-up is off");
            }
        }
        return dial(unit, loadDialUpConfiguration(unit));
    }

    /**
     * Dials the appliance and checks that it answers over the link; a link made for the test is
     * hung up again.
     *
     * @return null when a dial-up session to the appliance can be made, else why not
     */
    public String testDialupSession(Map unit) throws DSViewException
    {
        String address = (String) unit.get("AvctAddress");
        // Records whether a link was open before the test, so that only a link the test made
        // itself is hung up and a link already in use stays up.
        boolean open;
        synchronized (links) {
            open = links.containsKey(address);
        }
        try {
            Map linked = new HashMap(unit);
            // A copy with the link's remote address, so the reachability probe goes over the link
            // and the caller's map is left unchanged.
            linked.put("AvctAddress", dial(unit, loadDialUpConfiguration(unit)));
            if (!ApplianceCommunicationFactory.getInstance().isPrimaryNetworkUp(linked)) {
                return "the appliance does not answer over the dial-up link";
            }
            return null;
        } catch (IOException ex) {
            return ex.getMessage();
        } finally {
            if (!open) {
                hangUp(address);
            }
        }
    }

    /**
     * @return the remote address of the appliance's link, dialled unless it is open
     */
    private String dial(Map unit, Map config) throws IOException
    {
        String address = (String) unit.get("AvctAddress");
        // Only an Integer 1 enables dial-up; a missing value, or a 1 of any other type, counts as
        // off.
        if (!Integer.valueOf(1).equals(config.get("AvctUnitModemMode"))) {
            throw new IOException("dial-up is not enabled for " + address);
        }
        String number = (String) config.get("AvctUnitModemNumber1");
        String local = (String) config.get("AvctUnitModemSessionIp");
        String remote = (String) config.get("AvctUnitModemSessionRemoteIp");
        if (number == null || number.length() == 0 || local == null || remote == null) {
            throw new IOException("the dial-up number or session addresses of " + address + " are not set");
        }
        // The whole dial runs under this lock, so dials to different appliances wait for each
        // other, and hangUp waits as well.
        synchronized (links) {
            if (links.containsKey(address)) {
                return remote;
            }
            String prefix = (String) config.get("AvctServerDialupPrefix");
            String[] modem = System.getProperty(MODEM, "127.0.0.1:3300").split(":");
            Socket line = new Socket();
            try {
                line.connect(new InetSocketAddress(modem[0], Integer.parseInt(modem[1])), DIAL_TIMEOUT);
                line.setSoTimeout(DIAL_TIMEOUT);
                BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = line.getOutputStream();
                command(in, out, "ATZ", "OK");
                // The Hayes pause character follows the prefix: prefix "9" and number "5551234"
                // give "ATDT9,5551234".
                command(in, out, "ATDT" + (prefix == null || prefix.length() == 0 ? "" : prefix + ",") + number, "CONNECT");
                Object auth = config.get("AvctUnitModemPPPAuth");
                Object password = config.get("AvctUnitModemPPPPassword");
                // An auth value of Integer 1 selects CHAP and anything else selects PAP; a missing
                // password is sent as an empty field.
                command(in, out, "PPP " + (Integer.valueOf(1).equals(auth) ? "CHAP" : "PAP") + " " + local + " " + remote + " "
                    + config.get("AvctUnitModemPPPUsername") + " " + (password == null ? "" : password), "UP");
                // Recorded only after "UP"; the socket stays open because closing it ends the
                // link.
                links.put(address, line);
                logger.info("dial-up link to " + address + " is up at " + remote);
                return remote;
            } catch (IOException ex) {
                line.close();
                throw ex;
            } catch (RuntimeException ex) {
                line.close();
                throw new IOException("bad modem setting " + System.getProperty(MODEM), ex);
            }
        }
    }

    /**
     * Sends the command ended by CR and reads the first non-blank line. The answer only has to
     * start with the expected word, so "CONNECT 9600" passes for "CONNECT". End of stream counts
     * as NO CARRIER.
     */
    private static void command(BufferedReader in, OutputStream out, String command, String expected) throws IOException
    {
        out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String answer;
        do {
            answer = in.readLine();
        } while (answer != null && answer.trim().length() == 0);
        if (answer == null || !answer.trim().startsWith(expected)) {
            // Only the first word of the command goes into the message, so the password in the PPP
            // line never appears in it.
            throw new IOException("dial-up failed at " + command.split(" ")[0] + ": " + (answer == null ? "NO CARRIER" : answer.trim()));
        }
    }

    private void hangUp(String address)
    {
        Socket line;
        synchronized (links) {
            line = links.remove(address);
        }
        if (line != null) {
            try {
                line.close();
            } catch (IOException ex) {
                logger.fine("hanging up " + address + ": " + ex.getMessage());
            }
            logger.info("dial-up link to " + address + " hung up");
        }
    }
}
