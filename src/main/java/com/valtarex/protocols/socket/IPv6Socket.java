/*
 * A Socket subclass that connects to a remote host while it is being constructed, either by a
 * plain connect or by a fallback that first binds to a chosen local address. The fallback runs
 * connectViaInterfaces, probeInterface, pickBestAddress and getHardwareTail in turn. It collects
 * routable addresses whose first byte lies in selected ranges and prefers one whose last two bytes
 * match the interface hardware address and whose text shares the longest prefix with the remote
 * address. It then binds to a random port in 49152–51152 and connects with the stored timeout.
 * remoteAddress, port and connectTimeout must be set before the fallback runs, which the
 * constructor does. Several loops stop after one pass when SSLHelper.reuseCounter is nonzero.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class IPv6Socket extends Socket {
    /**
     * Set once the fallback connection succeeds; the interface loop also checks it to stop early.
     */
    public boolean m_bExit = false;
    IPv6Socket delegate = null;
    InetAddress localAddress = null;
    InetAddress remoteAddress = null;
    /**
     * Filled by probeInterface; the first interface that yields a candidate wins, because the
     * search stops as soon as this is non-null.
     */
    InetAddress bindAddress = null;
    /**
     * Defaults to 22; the three-argument constructor replaces it.
     */
    int port = 22;
    /**
     * Switches getLocalAddress from the socket's own answer to the recorded bind address.
     */
    boolean useFallback = false;
    int connectTimeout = 0;

    /**
     * Leaves the socket unconnected with all fields at their defaults.
     */
    public IPv6Socket() throws IOException {
        super();
    }

    public IPv6Socket(InetAddress dest, int newport, int timeout) throws IOException {
        Trace.logInfo(strings[6], strings[3] + dest.getHostAddress() + strings[5] + newport);

        this.remoteAddress = dest;
        this.port = newport;
        this.connectTimeout = timeout;
        SocketAddress sa = new InetSocketAddress(dest, newport);
        if (dest.getHostAddress().indexOf("") == -1) {
            Trace.logInfo(strings[6], strings[4]);
            try {
                // The direct attempt does not pass connectTimeout; only the fallback connect uses
                // it.
                super.connect(sa);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                // When reuseCounter is nonzero, the failure is only printed and the fallback is
                // tried instead.
                if (SSLHelper.reuseCounter == 0) {
                    throw ioe;
                }
            }
        }
        Trace.logInfo(strings[6], strings[7]);
        // Set before the fallback runs, so getLocalAddress uses fallback reporting even if
        // connectViaInterfaces throws.
        this.useFallback = true;
        this.connectViaInterfaces(sa);
    }

    private void connectViaInterfaces(SocketAddress sa) throws IOException {
        int i = SSLHelper.reuseCounter;
        Trace.logInfo(strings[15], strings[14]);
        try {
            Enumeration< NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            Iterator< NetworkInterface> iterator = Collections.list(interfaceEnum).iterator();
            while (iterator.hasNext()) {
                NetworkInterface intf = iterator.next();
                this.probeInterface(intf);
                // Ends the search after a bind address is found, after m_bExit is set, or after
                // the first interface when reuseCounter is nonzero.
                if (this.m_bExit || this.bindAddress != null || i != 0) {
                    break;
                }
            }

            // If no interface produced a candidate, the method returns without binding or
            // connecting and throws nothing, so the socket stays unconnected.
            if (this.bindAddress != null) {
                try {
                    int bindPort = this.randomPort(49152, 51152);
                    Trace.logInfo(strings[15], strings[13] + this.bindAddress.getHostAddress()
                            + strings[16] + bindPort);

                    SocketAddress isa = new InetSocketAddress(this.bindAddress, bindPort);
                    // Binding must precede connect so that the outgoing connection uses the chosen
                    // source address and port.
                    super.bind(isa);
                    Trace.logInfo(strings[15], strings[12] + this.bindAddress.getHostAddress());

                    isa = new InetSocketAddress(this.remoteAddress, this.port);
                    super.connect(isa, this.connectTimeout);
                    Trace.logInfo(strings[15], strings[11] + this.remoteAddress.getHostAddress());
                    if (this.isConnected()) {
                        Trace.logInfo(strings[15], strings[9]);
                        this.m_bExit = true;
                        this.localAddress = this.bindAddress; // for later reference
                    }
                }
                catch (IOException e) {
                    // The outer catch logs the same exception again before rethrowing it, so a
                    // failure here is logged twice.
                    Trace.logError(strings[15], strings[10] + e);
                    throw e;
                }
            }

        }
        catch (IOException e) {
            Trace.logError(strings[15], strings[8] + e);
            throw e;
        }

    }

    public IPv6Socket getIPv6Socket() {
        return this;
    }

    @Override
    public InetAddress getLocalAddress() {
        if (!this.useFallback) {
            Trace.logInfo(strings[20], strings[22]);
            return super.getLocalAddress();
        }
        else {
            // When no bind address was recorded, the host in strings[1] is resolved with port 0
            // and cached for later calls.
            if (this.localAddress == null) {
                InetSocketAddress sa = new InetSocketAddress(strings[1], 0);
                this.localAddress = sa.getAddress();
                Trace.logInfo(strings[20], strings[19]);
            }
            Trace.logInfo(strings[20], strings[21] + this.localAddress.getHostAddress());
            return this.localAddress;
        }
    }

    /**
     * Adds candidate addresses of one interface and sets bindAddress only if at least one passes
     * the filters.
     */
    private void probeInterface(NetworkInterface intf) throws SocketException {
        int i = SSLHelper.reuseCounter;
        InetAddress addr;
        Trace.logInfo(strings[18], strings[17]);
        Vector< InetAddress> addrs = new Vector< InetAddress>();

        Enumeration< InetAddress> addrEnum = intf.getInetAddresses();
        Iterator< InetAddress> iterator = Collections.list(addrEnum).iterator();
        while (iterator.hasNext()) {
            addr = iterator.next();
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isLinkLocalAddress()) {
                // skip addresses which can't be routed
            }
            else {
                byte[] addra = addr.getAddress();
                for (int j = 0; j < 2; j++) {
                    // Java bytes are signed, so -4 and -3 are 0xFC and 0xFD; accepted first bytes
                    // are 0x20 through 0x40, 0xFC and 0xFD. The two-pass loop adds a passing
                    // address twice when reuseCounter is 0.
                    if (((addra[0] >= 32) && (addra[0] <= 64)) || (addra[0] == -4) || (addra[0] == -3)) {
                        addrs.add(addr);
                    }
                    if (i != 0) {
                        break;
                    }
                }
            }
            if (i != 0) {
                break;
            }
        }
        if (addrs.size() > 0) {
            this.bindAddress = this.pickBestAddress(addrs, this.remoteAddress, intf);
        }
    }

    /**
     * A null argument gives the address resolved from strings[1] instead. Otherwise idx starts at
     * 0, so the first candidate is returned when no address matches the hardware tail.
     */
    private InetAddress pickBestAddress(Vector addrs, InetAddress rem, NetworkInterface intf) {
        int i = SSLHelper.reuseCounter;
        if ((addrs == null) || (rem == null) || (intf == null)) {
            Trace.logInfo(strings[2], strings[0]);
            InetSocketAddress sa = new InetSocketAddress(strings[1], 0);
            return sa.getAddress();
        }
        String remote = rem.getHostAddress();
        int matchLen = 0;
        int idx = 0;
        byte hwa[] = this.getHardwareTail(intf);
        for (int i1 = 0; i1 < addrs.size(); i1++) {
            int matchCnt = 0;
            InetAddress addr = (InetAddress) addrs.elementAt(i1);
            byte[] addra = addr.getAddress();
            int len = addra.length;
            // only addresses whose last two bytes match the interface's hardware address are compared
            if ((hwa == null) || (hwa.length < 2) || (addra[len - 2] != hwa[0]) || (addra[len - 1] != hwa[1])) {
                // With reuseCounter nonzero, the first non-matching address ends the whole scan.
                if (i != 0) {
                    break;
                }
                continue;
            }
            String local = addr.getHostAddress();
            // Counts the leading characters shared by the two textual forms. For example, local
            // 2001:db8::5 against remote 2001:db9::1 gives 7 ("2001:db"). With reuseCounter
            // nonzero, the count stops at 1.
            for (int j = 0; j < local.length() && j < remote.length(); j++) {
                if (local.charAt(j) == remote.charAt(j)) {
                    matchCnt++;
                    if (i != 0) {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            // The strict comparison keeps the earlier address on ties, so the duplicates added by
            // probeInterface do not change the choice.
            if (matchCnt > matchLen) {
                matchLen = matchCnt;
                idx = i1;
            }
            if (i != 0) {
                break;
            }
        }
        return (InetAddress) addrs.elementAt(idx);

    }

    /**
     * Returns only the last two bytes of the hardware address. It gives null when the lookup
     * throws or the interface reports none, and returns a one-byte address unchanged, which
     * pickBestAddress then rejects through its length check.
     */
    private byte[] getHardwareTail(NetworkInterface intf) {
        byte[] hwa = null;
        try {
            hwa = intf.getHardwareAddress();
        }
        catch (SocketException se) {
            se.printStackTrace();
            return null;
        }
        if (hwa == null) {
            return null;
        }
        int len = hwa.length;
        if (len > 1) {
            hwa = new byte[] { hwa[len - 2], hwa[len - 1] };
        }
        return hwa;
    }

    private int randomPort(int floor, int ceil) {

        // Widening to long keeps the subtraction from overflowing. For 49152 and 51152, max is
        // 2001, and nextDouble in [0,1) yields an offset of 0 to 2000, so the result lies between
        // 49152 and 51152 inclusive.
        double max = (long) ceil - floor + 1L;

        double rnd = new Random().nextDouble();

        return (int) ((long) (max * rnd) + floor);
    }

    /**
     * Flips the character with 0x38 only when the input is exactly one character long.
     */
    private static char[] toXorChars(final String passw) {
        char[] charAux = passw.toCharArray();
        if (charAux.length == 1) {
            charAux[0] ^= 0x38;
        }
        return charAux;
    }

    /**
     * XORs the array in place with a five-value key cycled by index, then interns the result.
     */
    private static String decodeString(char[] arr) {
        char c;
        for (int i = 0, len = arr.length; i < len; i++) {

            switch (i % 5) {
            case 0:
                c = 0x0068;
                break;
            case 1:
                c = 0x0001;
                break;
            case 2:
                c = 0x0075;
                break;
            case 3:
                c = 0x007a;
                break;
            default:
                c = 0x0038;
                break;
            }
            arr[i] ^= c;
        }

        return new String(arr).intern();
    }

    /**
     * Entries are referenced by fixed index from the logging calls above, so their order must be
     * kept.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),

    };

}
