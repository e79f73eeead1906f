package com.valtarex.plugin.common;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Appliance discovery and address configuration over AIDP (UDP 3211): by IPv4 broadcast on a
 * network, or by IPv6 multicast to a scope's group. Models are matched by the AIDP codes of
 * the add-on property "models.codes" (name,code pairs).
 */
public class AidpHelper
{
    private static Logger logger = LoggerUtil.getLogger();

    /**
     * configuration() combines each mode with the address family to pick the AIDP mode code.
     */
    public enum Mode { STATIC, DYNAMIC }

    /**
     * @param scope "local", "site", "organization" or "global"
     */
    public static String getAIDPMulticastAddress(String scope)
    {
        // Any other scope, including null, "site" and "organization", gets the OL group.
        if ("local".equals(scope)) {
            return Aidp.AIDP_MULTICAST_GROUP_LL;
        }
        if ("global".equals(scope)) {
            return Aidp.AIDP_MULTICAST_GROUP_GL;
        }
        return Aidp.AIDP_MULTICAST_GROUP_OL;
    }

    private static String modelCode(String model) throws AidpException
    {
        try {
            List<String> codes = Arrays.asList(NMMProperties.getInstance().getProperty("models.codes").split(","));
            // the add-appliance wizard passes the unit type ("avctACS8000"), discovery by range the model
            int i = codes.indexOf(model != null && model.startsWith("avct") ? model.substring(4) : model);
            // Names must sit at even positions, each followed by its code. For example, "A,7,B,9"
            // and model "avctB" give "9". Only codes are trimmed, so names must have no spaces
            // around the commas. An unknown model gives null.
            return i >= 0 && i % 2 == 0 && i + 1 < codes.size() ? codes.get(i + 1).trim() : null;
        } catch (ApplicationException ex) {
            throw new AidpException("no model codes", ex);
        }
    }

    private static boolean inNetwork(InetAddress address, InetAddress network, int prefixBits)
    {
        byte[] a = address.getAddress();
        byte[] n = network.getAddress();
        if (a.length != n.length) {
            return false;
        }
        int shift = a.length * 8 - prefixBits;
        return new BigInteger(1, a).shiftRight(shift).equals(new BigInteger(1, n).shiftRight(shift));
    }

    public static List<AidpDiscoverInfo> discoverConfiguredIPv6(String group, String network, int prefixBits,
        String[] models) throws AidpException
    {
        List<AidpDiscoverInfo> found = new ArrayList<AidpDiscoverInfo>();
        try {
            InetAddress net = InetAddress.getByName(network);
            List<String> codes = new ArrayList<String>();
            // An unknown model adds null, which matches no answer instead of failing the search.
            for (String model : models) {
                codes.add(modelCode(model));
            }
            for (AidpDiscoverInfo di : new AidpSession(InetAddress.getByName(group)).discoverIPV6()) {
                if (di.getIpAddress() != null && codes.contains(String.valueOf(di.getModel()))
                    && inNetwork(di.getIpAddress().getInetAddress(), net, prefixBits)) {
                    found.add(di);
                }
            }
        } catch (IOException ex) {
            throw new AidpException("AIDP discovery in " + network + "/" + prefixBits + " failed", ex);
        }
        return found;
    }

    /**
     * @param mask the IPv4 network mask, or null for an IPv6 (multicast) search
     * @return the AidpDiscoverInfo of each appliance of that model found
     */
    public static List discover(String searchAddress, String mask, String modelType) throws AidpException
    {
        String code = modelCode(modelType);
        AidpSession session = session(searchAddress, mask);
        List found = new ArrayList();
        try {
            // A non-null mask means an IPv4 broadcast search; null means the IPv6 search.
            for (AidpDiscoverInfo di : mask != null ? session.discover() : session.discoverIPV6()) {
                // When modelType has no code, nothing equals null and the result is empty.
                if (String.valueOf(di.getModel()).equals(code)) {
                    found.add(di);
                }
            }
        } catch (IOException ex) {
            throw new AidpException("AIDP discovery at " + searchAddress + " failed", ex);
        }
        return found;
    }

    public static boolean isIpAlive(String ip, int tries, String logNote)
    {
        // Tries of 0 or less return false without probing. Each try waits up to 2000 ms, so 3
        // tries take up to about 6 s. An unknown host counts as a failed try.
        for (int i = 0; i < tries; i++) {
            try {
                if (InetAddress.getByName(ip).isReachable(2000)) {
                    return true;
                }
            } catch (IOException ex) {
                logger.info("no answer from " + ip + " " + logNote);
            }
        }
        return false;
    }

    private static AidpSession session(String search, String maskOrPrefix) throws AidpException
    {
        try {
            // A network session is built only for an IPv4 search address with a dotted mask. A
            // prefix length such as "64" or an IPv6 address targets the address itself.
            return search.indexOf(':') < 0 && maskOrPrefix != null && maskOrPrefix.indexOf('.') > 0
                ? new AidpSession(IpAddress.getLong(search), IpAddress.getLong(maskOrPrefix))
                : new AidpSession(InetAddress.getByName(search));
        } catch (IOException ex) {
            throw new AidpException("bad search address " + search, ex);
        } catch (ExceptionInvalidArgument ex) {
            throw new AidpException("bad search address " + search, ex);
        }
    }

    private static int configuration(String ip, String maskOrPrefix, Mode mode)
    {
        // A colon in ip, or a mask without a dot (a prefix length), means IPv6. A null ip with a
        // null mask means IPv4.
        boolean ipv6 = (ip != null && ip.indexOf(':') >= 0) || (maskOrPrefix != null && maskOrPrefix.indexOf('.') < 0);
        if (mode == Mode.STATIC) {
            return ipv6 ? AidpDiscoverInfo.MODE_STATIC_IPV6 : AidpDiscoverInfo.MODE_STATIC_IPV4;
        }
        return ipv6 ? AidpDiscoverInfo.MODE_DYNAMIC_IPV6 : AidpDiscoverInfo.MODE_DYNAMIC_IPV4;
    }

    private static AidpDiscoverInfo device(int model, String mac, String ip, String maskOrPrefix, String gw)
        throws AidpException
    {
        try {
            boolean ipv4Mask = maskOrPrefix != null && maskOrPrefix.indexOf('.') > 0;
            AidpDiscoverInfo di = new AidpDiscoverInfo(model, new MacAddress(mac),
                ip == null || ip.length() == 0 ? null : new IpAddress(ip),
                ipv4Mask ? new IpAddress(maskOrPrefix) : null,
                gw == null || gw.length() == 0 ? null : new IpAddress(gw));
            // A non-numeric prefix raises NumberFormatException, which is not turned into
            // AidpException.
            if (!ipv4Mask && maskOrPrefix != null && maskOrPrefix.length() > 0) {
                di.setNetworkPrefixLength(Integer.parseInt(maskOrPrefix.trim()));
            }
            return di;
        } catch (ExceptionInvalidArgument ex) {
            throw new AidpException("bad address settings for " + mac, ex);
        }
    }

    /**
     * Asks the appliance whether it would take the settings; throws when it would not.
     *
     * @param search where the request goes; null (IPv4) sends it to the network of ip
     */
    public static void testIpConfiguration(String search, int model, String mac, String ip, String maskOrPrefix,
        String gw, Mode mode) throws AidpException
    {
        int result = session(search == null ? ip : search, maskOrPrefix).testIpConfiguration(configuration(ip, maskOrPrefix, mode),
            device(model, mac, ip, maskOrPrefix, gw));
        // Any nonzero result is a refusal, and its code is kept in the message.
        if (result != 0) {
            throw new AidpException("the appliance " + mac + " refused the settings (" + result + ")");
        }
    }

    /**
     * Sets the appliance's address.
     *
     * @return for DYNAMIC, the address the appliance got, or null when it is not found again
     */
    public static String setIpConfiguration(String search, int model, String mac, String ip, String maskOrPrefix,
        String gw, Mode mode) throws AidpException
    {
        search = search == null ? ip : search;
        AidpSession session = session(search, maskOrPrefix);
        int result = session.setIpConfiguration(configuration(ip, maskOrPrefix, mode), device(model, mac, ip, maskOrPrefix, gw));
        if (result != 0) {
            throw new AidpException("the appliance " + mac + " refused the settings (" + result + ")");
        }
        // For STATIC the requested address is returned unchanged, without checking the appliance.
        if (mode != Mode.DYNAMIC) {
            return ip;
        }
        try {
            // Searches again on the same session and matches the appliance by MAC, ignoring case.
            // A discovery error is only logged and gives null.
            AidpDiscoverInfo[] answers = search.indexOf(':') < 0 ? session.discover() : session.discoverIPV6();
            for (AidpDiscoverInfo di : answers) {
                if (di.getMacAddress() != null && di.getMacAddress().getString().equalsIgnoreCase(mac)
                    && di.getIpAddress() != null) {
                    return di.getIpAddress().toString();
                }
            }
        } catch (IOException ex) {
            logger.warning("appliance " + mac + " not found again: " + ex.getMessage());
        }
        return null;
    }
}
