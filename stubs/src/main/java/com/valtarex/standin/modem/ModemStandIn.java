// The modem stand-in (README "Modem stand-in"): the server's modem, the telephone line and the
// appliances' modems are devices and are not rebuilt. It takes Hayes commands on a TCP line, rings
// the appliance stand-in plugged in at the number dialled, and while the PPP link it logs in is up
// carries the appliance's ports at the link's remote address.
package com.valtarex.standin.modem;

import com.valtarex.standin.appliance.ApplianceStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ModemStandIn &lt;address&gt; &lt;number&gt; &lt;appliance address&gt; [http]: the modem on
 * &lt;address&gt;:3300 with an appliance stand-in plugged in at that number. "ATD[T|P]&lt;prefix&gt;,&lt;number&gt;"
 * answers "CONNECT" or "NO CARRIER", other "AT" commands "OK". Once connected the caller logs in with
 * "PPP &lt;PAP|CHAP&gt; &lt;local address&gt; &lt;remote address&gt; &lt;user&gt; &lt;password&gt;"; the
 * appliance's modem checks it (ApplianceSettings.dialIn) and the line answers "UP" or "DOWN
 * &lt;reason&gt;". The link, the appliance's avtrans and ADSAP2 ports at the remote address, lasts
 * until the caller closes the line.
 */
public class ModemStandIn {
    public static final int PORT = 3300;
    static final int[] LINK_PORTS = { ApplianceStandIn.AVTRANS_PORT, ApplianceStandIn.ADSAP2_PORT };

    private final String address;
    private final Map<String, ApplianceStandIn> lines = new ConcurrentHashMap<String, ApplianceStandIn>();
    private final Set<Socket> calls = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    public ModemStandIn(String address) {
        this.address = address;
    }

    /** Plugs the appliance's modem in at the number. */
    public void plug(String number, ApplianceStandIn appliance) {
        lines.put(number, appliance);
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(PORT, 10, InetAddress.getByName(address));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket line = server.accept();
                    calls.add(line);
                    daemon(() -> call(line), "modem stand-in call");
                } catch (IOException ex) {
                    // closed by stop()
                }
            }
        }, "modem stand-in " + address + ":" + PORT);
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Socket line : calls) {
            line.close();
        }
    }

    private static void daemon(Runnable run, String name) {
        Thread t = new Thread(run, name);
        t.setDaemon(true);
        t.start();
    }

    private static void say(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void call(Socket line) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = line.getOutputStream();
            for (String command; (command = in.readLine()) != null;) {
                command = command.trim();
                String upper = command.toUpperCase(Locale.ROOT);
                if (upper.length() == 0) {
                    continue;
                } else if (!upper.startsWith("AT")) {
                    say(out, "ERROR");
                } else if (upper.startsWith("ATD")) {
                    // Only the digits after the last comma are kept as the number, so a prefix
                    // before a comma is dropped. A Hayes modem instead dials the whole string and
                    // takes each comma as a pause.
                    String number = command.substring(command.lastIndexOf(',') + 1).replaceAll("[^0-9]", "");
                    ApplianceStandIn appliance = lines.get(number);
                    if (appliance == null) {
                        say(out, "NO CARRIER");
                    } else {
                        // The reported speed here is always 33600, unlike a real modem, which
                        // reports the rate it negotiated.
                        say(out, "CONNECT 33600");
                        link(in, out, appliance);
                        return;
                    }
                } else {
                    // Every other "AT" command answers "OK", even an unknown one, unlike a Hayes
                    // modem, which answers "ERROR" to a command it does not recognise.
                    say(out, "OK");
                }
            }
        } catch (IOException ex) {
            // the caller hung up
        } finally {
            calls.remove(line);
            try {
                line.close();
            } catch (IOException ex) {
                // already gone
            }
        }
    }

    private void link(BufferedReader in, OutputStream out, ApplianceStandIn appliance) throws IOException {
        String login = in.readLine();
        String[] f = login == null ? new String[0] : login.trim().split(" ", 6);
        if (f.length < 5 || !"PPP".equals(f[0])) {
            say(out, "DOWN no PPP login");
            return;
        }
        String refusal = appliance.settings.dialIn(f[1], f[3], f[4], f.length > 5 ? f[5] : "");
        if (refusal != null) {
            say(out, "DOWN " + refusal);
            return;
        }
        List<ServerSocket> ends = new ArrayList<ServerSocket>();
        try {
            for (int port : LINK_PORTS) {
                ends.add(carry(f[3], port, appliance.getAddress()));
            }
            say(out, "UP");
            while (in.read() >= 0) {
                // the link lasts until the caller hangs up
            }
        } finally {
            for (ServerSocket end : ends) {
                end.close();
            }
        }
    }

    /** Takes connections at the link's remote address and joins each to the appliance's port. */
    private static ServerSocket carry(String at, int port, String to) throws IOException {
        ServerSocket end = new ServerSocket(port, 10, InetAddress.getByName(at));
        daemon(() -> {
            while (!end.isClosed()) {
                try {
                    Socket near = end.accept();
                    Socket far = new Socket(to, port);
                    daemon(() -> pump(near, far), "modem stand-in link");
                    daemon(() -> pump(far, near), "modem stand-in link");
                } catch (IOException ex) {
                    // the link is down
                }
            }
        }, "modem stand-in link " + at + ":" + port);
        return end;
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ex) {
            // one side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ex) {
                // already gone
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ModemStandIn <address> <number> <appliance address> [http]");
            System.exit(2);
        }
        ApplianceStandIn appliance = new ApplianceStandIn(args[2], args.length < 4 || !"http".equals(args[3]));
        appliance.start();
        ModemStandIn modem = new ModemStandIn(args[0]);
        modem.plug(args[1], appliance);
        modem.start();
        System.out.println("modem stand-in at " + args[0] + ":" + PORT + ", appliance stand-in " + args[2] + " at " + args[1]);
        Thread.currentThread().join();
    }
}
