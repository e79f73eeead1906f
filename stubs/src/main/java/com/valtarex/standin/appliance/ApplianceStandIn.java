// The appliance stand-in (README "Appliance stand-in"): the appliance is a device and is not
// rebuilt. It answers the add-on's avtrans documents on /plugin/avtrans and moves files on
// /plugin/fileTransfer at its own address, port 3502 (HTTPS, or HTTP), accepts connections on
// 3871 (ADSAP2) and keeps its state in memory (ApplianceState).
package com.valtarex.standin.appliance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.valtarex.dsview.host.MemoryUtilityService;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jdom.Element;

/**
 * ApplianceStandIn &lt;address&gt; [http]: serves one stand-in appliance at that address until
 * stopped. Each avtrans path is answered by an Exchange registered with answer(); a session id
 * comes from a "dsview.login" exchange and is valid until the appliance reboots (error code 1).
 */
public class ApplianceStandIn {
    public static final int AVTRANS_PORT = 3502;
    public static final int ADSAP2_PORT = 3871;
    public static final int INVALID_SESSION = 1;

    /** The answer to one avtrans path: the answer's payload, or a StandInError. */
    public interface Exchange {
        Map answer(String action, Map payload, List<String> pathVars) throws StandInError;
    }

    private final String address;
    private final boolean https;
    private final ApplianceState state = new ApplianceState();
    private final Map<String, Exchange> exchanges = new HashMap<String, Exchange>();
    public final ApplianceSettings settings = new ApplianceSettings(this);
    private final Set<String> sessions = new HashSet<String>();
    private final AvTransDocumentHelper helper = new AvTransDocumentHelper();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile X509Certificate clientCertificate;
    private HttpServer server;
    private ServerSocket adsap2;
    private ExecutorService executor;

    public ApplianceStandIn(String address, boolean https) {
        this.address = address;
        this.https = https;
        answer("dsview.preDiscovery", (a, p, v) -> one("model", state.model));
        answer("dsview.discovery", (a, p, v) -> state.discovery());
        answer("dsview.getIndicators", (a, p, v) -> state.indicators());
        answer("dsview.getData", (a, p, v) -> state.versions());
        answer("dsview.addUnit", (a, p, v) -> {
            Map answer = one("applianceVersion", state.appVersion);
            answer.put("minPluginRequired", state.minPluginRequired);
            return answer;
        });
        answer("dsview.pushNames", (a, p, v) -> state.pushNames((List) p.get("names")));
        answer("dsview.getPowerData", (a, p, v) -> state.powerData((String) p.get("pduId"), null));
        answer("dsview.getOutletPowerData", (a, p, v) -> state.powerData((String) p.get("pduId"), (String) p.get("outletNum")));
        answer("dsview.powerControl", (a, p, v) -> state.powerControl((String) p.get("pduId"), (String) p.get("outletNum"),
                (String) p.get("operation")));
        answer("dsview.pduApplyTemplateOperation.valtarex_template", (a, p, v) -> state.pduTemplate(p));
        answer("units.overview", (a, p, v) -> {
            state.reboot();
            synchronized (sessions) {
                sessions.clear();
            }
            return new HashMap();
        });
        answer("SecurityFIPS", (a, p, v) -> {
            state.fips = "true".equals(p.get("fipsModeOper"));
            return new HashMap();
        });
        answer("dsview.ipchange", (a, p, v) -> state.ipChange(a, p));
        for (String path : new String[] { "dsview.backupRestore_saveconf", "dsview.backupRestore_restoreconf",
                "dsview.backupRestore_removeconf" }) {
            answer(path, (a, p, v) -> state.backup(path, p));
        }
        for (String what : new String[] { "appliance_firmware", "pdu_firmware", "pkcs12file" }) {
            answer("dsview." + what + "_prepareToUpload", (a, p, v) -> state.prepareToUpload(what));
        }
        answer("dsview.appliance_firmware_cancel", (a, p, v) -> { state.releaseUpload(); return new HashMap(); });
        answer("dsview.pdu_firmware_cancel", (a, p, v) -> { state.releaseUpload(); return new HashMap(); });
        answer("dsview.appliance_firmware_install", (a, p, v) -> state.installFirmware(p, false));
        answer("dsview.pdu_firmware_install", (a, p, v) -> state.installFirmware(p, true));
        answer("dsview.pkcs12file_toSave", (a, p, v) -> state.savePkcs12(p));
        answer("dsview.pushPullTemplate", (a, p, v) -> state.template(a, p));
        answer("dsview.statusInformation", (a, p, v) -> state.statusInformation());
        answer("dsview.connectionStatusInformation", (a, p, v) -> state.connectionStatus((List) p.get("connectionStatusRow")));
        answer("dsview.sessionInformation", (a, p, v) -> state.sessionInformation((String) p.get("portId")));
        answer("dsview.disconnectSession", (a, p, v) -> state.disconnectSession((String) p.get("AvctId")));
        answer("events", (a, p, v) -> state.events());
        answer("units.event_notification.events.multievent_edit", (a, p, v) -> state.multiEventEdit(p));
        answer("events.settings", (a, p, v) -> state.eventSettings(v, p));
        answer("dsview.securityMode", (a, p, v) -> state.securityMode(a));
        answer("dsview.certificateKeySize", (a, p, v) -> state.certificateKeySize());
        answer("dsview.enableAllPorts", (a, p, v) -> state.enableAllPorts(p));
        answer("dsview.setAllPortsAuthentication", (a, p, v) -> state.setAllPortsAuthentication(p));
        answer("dsview.addToKnownHosts", (a, p, v) -> state.addToKnownHosts(p));
        answer("dsview.onlyAddToKnownHosts", (a, p, v) -> state.addToKnownHosts(p));
        answer("dsview.removeFromKnownHosts", (a, p, v) -> state.removeFromKnownHosts(p));
        answer("dsview.serverProperties", (a, p, v) -> state.serverProperties(p));
    }

    private static Map one(String key, Object value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            // already gone
        }
    }

    /** Registers (or replaces) the answer to an avtrans path. */
    public void answer(String path, Exchange exchange) {
        exchanges.put(path, exchange);
    }

    public ApplianceState getState() {
        return state;
    }

    /** "&lt;path&gt; &lt;action&gt;" of every avtrans request answered, in order. */
    public List<String> getRequests() {
        return requests;
    }

    /** The certificate the add-on presented on the last HTTPS request. */
    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public String getAddress() {
        return address;
    }

    public synchronized void start() throws Exception {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(address), AVTRANS_PORT);
        if (https) {
            HttpsServer secure = HttpsServer.create(at, 0);
            final SSLContext context = serverContext();
            secure.setHttpsConfigurator(new HttpsConfigurator(context) {
                public void configure(HttpsParameters params) {
                    SSLParameters ssl = context.getDefaultSSLParameters();
                    ssl.setNeedClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            server = secure;
        } else {
            server = HttpServer.create(at, 0);
        }
        server.createContext("/plugin/avtrans", this::avtrans);
        server.createContext("/plugin/fileTransfer", this::fileTransfer);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        adsap2 = new ServerSocket(ADSAP2_PORT, 10, InetAddress.getByName(address));
        Thread acceptor = new Thread(() -> {
            while (!adsap2.isClosed()) {
                try {
                    close(adsap2.accept());
                } catch (IOException ex) {
                    // closed by stop()
                }
            }
        }, "appliance stand-in " + address + ":" + ADSAP2_PORT);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            adsap2.close();
            server = null;
        }
    }

    /** Its own key and a certificate from the stand-in host's CA; client certificates are all accepted. */
    private SSLContext serverContext() throws Exception {
        MemoryUtilityService utility = new MemoryUtilityService();
        KeyPair keys = utility.generateKeyPair(2048);
        X509Certificate cert = utility.generateSignedCertificate(address, keys, null);
        char[] password = "appliance".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("appliance", keys.getPrivate(), password, new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }

            public void checkServerTrusted(X509Certificate[] chain, String authType) { }

            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        return context;
    }

    private void noteClient(HttpExchange exchange) {
        if (exchange instanceof HttpsExchange) {
            try {
                clientCertificate = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            } catch (IOException ex) {
                clientCertificate = null;
            }
        }
    }

    private boolean validSession(String sid) {
        synchronized (sessions) {
            return sid != null && sessions.contains(sid);
        }
    }

    private void avtrans(HttpExchange exchange) throws IOException {
        noteClient(exchange);
        AvTransDocument answer = new AvTransDocument();
        try {
            AvTransDocument request = helper.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = request.getActionPath().getText();
            List<String> pathVars = new ArrayList<String>();
            for (Object o : request.getActionPath().getChildren(AvTransDocument.ELEMENT_PATHVAR)) {
                pathVars.add(((Element) o).getText());
            }
            requests.add(path + " " + request.getActionType());
            answer.setActionPath(helper.createPath(path, null));
            answer.setActionType(request.getActionType());
            answer.setSource("appliance");
            if ("dsview.login".equals(path)) {
                String sid = UUID.randomUUID().toString();
                synchronized (sessions) {
                    sessions.add(sid);
                }
                answer.setSession(sid);
            } else if (!validSession(request.getSession())) {
                throw new StandInError(INVALID_SESSION, null, "invalid session id");
            } else {
                Exchange handler = exchanges.get(path);
                if (handler == null) {
                    throw new StandInError("unknown path " + path);
                }
                answer.setSession(request.getSession());
                Map payload = helper.convert(request.getPayload(), null);
                answer.setPayload(helper.convert(handler.answer(request.getActionType(), payload, pathVars)));
            }
        } catch (StandInError ex) {
            Element error = new Element(AvTransDocument.ELEMENT_ERROR);
            error.setAttribute(AvTransDocument.ATTRIBUTE_CODE, String.valueOf(ex.code));
            error.setAttribute(AvTransDocument.ATTRIBUTE_LABEL, ex.getMessage());
            if (ex.labelKey != null) {
                error.setAttribute(AvTransDocument.ATTRIBUTE_LABEL_KEY, ex.labelKey);
            }
            for (String arg : ex.args) {
                error.addContent(new Element(AvTransDocument.ELEMENT_ARG).setText(arg));
            }
            answer.setGlobalError(error);
            try {
                answer.setPayload(ex.answer == null ? null : helper.convert(ex.answer));
            } catch (ParseException unreadable) {
                answer.setPayload(null);
            }
        } catch (Exception ex) {
            reply(exchange, 400, ex.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, helper.serialize(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** POST stores the body, GET returns a stored file; both need a valid SID header. */
    private void fileTransfer(HttpExchange exchange) throws IOException {
        noteClient(exchange);
        String type = exchange.getRequestHeaders().getFirst("fileType");
        String name = exchange.getRequestHeaders().getFirst("filename");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!validSession(exchange.getRequestHeaders().getFirst("SID"))) {
            reply(exchange, 403, new byte[0]);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            synchronized (state) {
                state.files.put(type + "/" + name, body);
            }
            reply(exchange, 200, new byte[0]);
        } else {
            try {
                reply(exchange, 200, state.file(Integer.parseInt(type), name));
            } catch (StandInError | NumberFormatException ex) {
                reply(exchange, 404, new byte[0]);
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ApplianceStandIn <address> [http]");
            System.exit(2);
        }
        boolean secure = args.length < 2 || !"http".equals(args[1]);
        ApplianceStandIn appliance = new ApplianceStandIn(args[0], secure);
        appliance.start();
        System.out.println("appliance stand-in at " + (secure ? "https" : "http") + "://" + args[0] + ":" + AVTRANS_PORT
                + ", ADSAP2 " + args[0] + ":" + ADSAP2_PORT);
        Thread.currentThread().join();
    }
}
